/*
 * Starts the VPN after boot only when start-on-boot is on, going through LauncherManager so the
 * same ScLock check on the selected server applies.
 */
package com.belvetec.ang.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.MmkvManager

/** Запуск VPN после загрузки телефона, если включён автозапуск. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && MmkvManager.decodeStartOnBoot())
            LauncherManager.startService(context)
    }
}
