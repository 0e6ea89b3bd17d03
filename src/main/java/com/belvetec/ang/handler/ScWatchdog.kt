/*
 * Watches the selected server of one subscription, matched by remarks and ScLock.isOurSub, and
 * switches to the fastest other server when it stops answering. start loops tick each minute after
 * a minute's wait, kick runs one tick, and stop cancels both through their shared scope. A failure
 * is confirmed by a second probe before the others are probed in parallel, and lastFailover limits
 * switches to one per three minutes.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScWatchdog(private val reload: () -> Boolean) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var lastFailover = 0L

    fun start() {
        stop()
        job = scope.launch {
            delay(60_000)
            while (isActive) {
                // Catching here keeps one failing tick from ending the loop.
                try { tick() } catch (e: Throwable) { LogUtil.e("ScWatchdog", "tick: ${e.message}", e) }
                delay(60_000)
            }
        }
    }

    // разовая проверка через 8 секунд, ошибки игнорируются
    fun kick() {
        scope.launch {
            delay(8_000)
            try { tick() } catch (_: Throwable) {}
        }
    }

    fun stop() {
        // Also cancels a pending kick(), so no check runs after a stop.
        scope.coroutineContext.cancelChildren()
        job = null
    }

    private fun measure(ctx: Context, guid: String): Long {
        val cfg = CoreConfigManager.getV2rayConfig4Speedtest(ctx, guid)
        // A config that fails to build yields -1, so tick treats it like an unreachable server.
        return if (cfg.status) CoreNativeManager.measureOutboundDelay(cfg.content, SettingsManager.getDelayTestUrl()) else -1L
    }

    private suspend fun tick() {
        val ctx = AngApplication.application
        // A missing "auto" preference counts as enabled.
        if (!ctx.getSharedPreferences("sc_app", Context.MODE_PRIVATE).getBoolean("auto", true)) return
        val sub = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.remarks == "Siberia Connect" && ScLock.isOurSub(it) } ?: return
        val servers = MmkvManager.decodeServerList(sub.guid)
        // With fewer than two servers there is nothing to switch to.
        if (servers.size < 2) return
        val active = MmkvManager.getSelectServer() ?: return
        // Only a delay above 0 counts as alive; 0 and negatives count as failure.
        if (measure(ctx, active) > 0) return
        delay(15_000)
        if (measure(ctx, active) > 0) return
        // Example: a switch 120000 ms ago gives 120000 < 180000, so no second switch yet.
        if (System.currentTimeMillis() - lastFailover < 180_000) return
        val rest = servers.filter { it != active }
        val results = rest.map { g -> scope.async { g to measure(ctx, g) } }.awaitAll()
        // Ties keep the earliest server in list order; if none answer, the selection stays.
        val best = results.filter { it.second > 0 }.minByOrNull { it.second } ?: return
        // Checked again under the lock, so that of two overlapping ticks (kick and loop) only one
        // switches.
        synchronized(this) {
            if (System.currentTimeMillis() - lastFailover < 180_000) return
            lastFailover = System.currentTimeMillis()
        }
        LogUtil.i("ScWatchdog", "сервер не отвечает, переключаюсь (${best.second} мс)")
        MmkvManager.setSelectServer(best.first)
        // The Boolean result of reload is ignored.
        reload()
    }
}
