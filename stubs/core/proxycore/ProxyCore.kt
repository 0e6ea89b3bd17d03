/*
 * Stand-in for the native proxy core library (an Xray-based .so with Go bindings) that the real app
 * bundles; no registry serves it. It moves no traffic: it checks that a config is JSON with a
 * "proxy" outbound, keeps the running state between start and stop, and measures a delay as the
 * time to open a TCP connection to the proxy outbound's address and port.
 */
package proxycore

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

object ProxyCore {
    @Volatile
    var isRunning = false
        private set

    fun initEnv(assetPath: String) {}

    /** null when started, else the reason. */
    fun start(config: String): String? {
        if (runCatching { proxyAddress(config) }.isFailure) return "конфигурация ядра без исходящего proxy"
        isRunning = true
        return null
    }

    fun stop() {
        isRunning = false
    }

    /** ms (at least 1), -1 when the proxy server can't be reached within a few seconds. */
    fun measureDelay(config: String, url: String): Long = try {
        val address = proxyAddress(config)
        val t0 = System.nanoTime()
        Socket().use { it.connect(address, 3000) }
        maxOf(1L, (System.nanoTime() - t0) / 1_000_000)
    } catch (_: Exception) {
        -1L
    }

    private fun proxyAddress(config: String): InetSocketAddress {
        val outbounds = JSONObject(config).getJSONArray("outbounds")
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.optString("tag") == "proxy" }
        val settings = proxy.getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        return InetSocketAddress(server.getString("address"), server.getInt("port"))
    }
}
