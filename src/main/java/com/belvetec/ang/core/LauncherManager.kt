/*
 * Turns start and stop requests into intents for ScVpnService, which does the actual work in
 * onStartCommand. Only starting is gated by ScLock on the selected server guid, which may be null.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ScLock
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.ScVpnService

/** Запуск, остановка и перезапуск VPN-сервиса на выбранном сервере. */
object LauncherManager {
    fun startService(ctx: Context) {
        // Чужой или ручной сервер не запускается: экран получает отказ (32).
        if (!ScLock.canRun(MmkvManager.getSelectServer())) {
            MessageHelper.sendMsg2UI(ctx, 32, ScLock.DENIED_RUN)
            return
        }
        ctx.startService(Intent(ctx, ScVpnService::class.java).setAction(ScVpnService.ACTION_START))
    }

    fun stopService(ctx: Context) {
        ctx.startService(Intent(ctx, ScVpnService::class.java).setAction(ScVpnService.ACTION_STOP))
    }

    /**
     * A second start intent is enough to restart, because the service's startCore stops the
     * running core before starting again.
     */
    fun restartService(ctx: Context) = startService(ctx)
}
