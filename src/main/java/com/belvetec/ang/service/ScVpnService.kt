/*
 * Runs the connection as an Android VpnService driven by start and stop intents. startCore
 * rebuilds the config for the selected server, opens the TUN interface when VPN mode is on, starts
 * the core and arms ScWatchdog. The watchdog's callback calls startCore again, and stopCore undoes
 * these steps. Each outcome is broadcast to the screen through MessageHelper, and a receiver
 * answers the screen's status queries.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ScWatchdog
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils

/** VPN-сервис: конфигурация выбранного сервера, TUN (в режиме VPN), ядро и отчёт экрану. */
class ScVpnService : VpnService() {
    companion object {
        const val ACTION_START = "com.siberiaconnect.vpn.action.start"
        const val ACTION_STOP = "com.siberiaconnect.vpn.action.stop"
    }

    private var tun: ParcelFileDescriptor? = null
    /**
     * The watchdog restarts through the same synchronized startCore, so its restarts never overlap
     * a start from onStartCommand.
     */
    private val watchdog = ScWatchdog { startCore() }

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 1 — экран спрашивает состояние ядра.
            if (intent?.getIntExtra("key", 0) == 1)
                MessageHelper.sendMsg2UI(this@ScVpnService, if (CoreNativeManager.isRunning()) 11 else 12, "")
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, msgReceiver, IntentFilter(MessageHelper.ACTION_SERVICE), Utils.receiverFlags())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent other than a stop, including a null one, starts or restarts the core.
        if (intent?.action == ACTION_STOP) {
            stopCore()
            stopSelf()
        } else if (!startCore()) {
            stopSelf()
        }
        // Not sticky, so the system does not restart a killed service with a null intent.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the VPN is revoked, so the core and TUN are shut down.
     */
    override fun onRevoke() {
        stopCore()
        stopSelf()
    }

    override fun onDestroy() {
        // Skipped when nothing is running, so a plain destroy sends no stopped code 41.
        if (CoreNativeManager.isRunning()) stopCore()
        unregisterReceiver(msgReceiver)
        super.onDestroy()
    }

    /** (Пере)запуск ядра на выбранном сервере. */
    @Synchronized
    private fun startCore(): Boolean {
        // Stopping first turns a repeated start into a clean restart and keeps the watchdog off a
        // core that is being replaced.
        watchdog.stop()
        CoreNativeManager.stopCore()
        val config = CoreConfigManager.getV2rayConfig(this, MmkvManager.getSelectServer().orEmpty())
        val error = when {
            !config.status -> "Нет конфигурации сервера"
            // In proxy-only mode no TUN is opened, and the core serves only the local socks port.
            SettingsManager.isVpnMode() && !establishTun() -> "Не удалось создать VPN-интерфейс"
            else -> CoreNativeManager.startCore(config.content)
        }
        // error is null only when the core started; a failure closes any TUN and reports code 32
        // with the reason.
        if (error != null) {
            LogUtil.e("ScVpnService", "запуск не удался: $error")
            closeTun()
            MessageHelper.sendMsg2UI(this, 32, error)
            return false
        }
        watchdog.start()
        watchdog.kick()
        MessageHelper.sendMsg2UI(this, 31, "")
        return true
    }

    private fun stopCore() {
        watchdog.stop()
        CoreNativeManager.stopCore()
        closeTun()
        MessageHelper.sendMsg2UI(this, 41, "")
    }

    private fun establishTun(): Boolean {
        val builder = Builder().setSession("Siberia Connect").setMtu(1500)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        // Раздельный режим: с pref_bypass_apps выбранные приложения идут напрямую, иначе только они — через VPN.
        if (MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)) {
            val bypass = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
            // A package that cannot be added is logged and skipped rather than failing the whole
            // interface.
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().forEach {
                try {
                    if (bypass) builder.addDisallowedApplication(it) else builder.addAllowedApplication(it)
                } catch (e: Exception) {
                    LogUtil.e("ScVpnService", "приложение $it: ${e.message}", e)
                }
            }
        }
        // establish returns null when the app is not prepared as the VPN; the new interface is
        // obtained before the old one is closed.
        val fd = builder.establish() ?: return false
        closeTun()
        tun = fd
        return true
    }

    private fun closeTun() {
        try { tun?.close() } catch (_: Exception) { }
        tun = null
    }
}
