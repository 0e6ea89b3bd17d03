/*
 * Stand-ins for the app's servers (host side: tests and console), on one local HTTP server that Net
 * routes every app host to:
 * - account API (app-host.example/app/api/v1/): device, status, link; accounts live in memory;
 * - subscription panel (/sub/<key> on the mirror hosts): the key's vless:// links in base64, only
 *   placeholders at 127.0.0.1 for devices (x-hwid) past the key's limit, 404 for an unknown key;
 * - update download (primary.example/app/dl/SiberiaConnect.apk): the apk that aapt built;
 * - the proxy servers that the panel hands out: listening sockets on 127.0.0.2 and up.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object Servers {
    val HOSTS = listOf(
        "app-host.example", "primary.example", "fallback.example:9443",
        "mirror-a.example:2096", "mirror-b.example", "mirror-c.example:9443",
    )

    class Proxy(val name: String, n: Int, open: Boolean = true) {
        private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.$n"))
        val host: String = socket.inetAddress.hostAddress
        val port = socket.localPort

        init {
            if (open) thread(isDaemon = true, name = "proxy-$host") {
                // Each connection is accepted and closed at once, so no proxy protocol is spoken,
                // unlike a real VLESS server, which keeps the connection and relays traffic.
                runCatching { while (true) socket.accept().close() }
            } else close()
        }

        fun close() = socket.close()
    }

    class Key(val limit: Int, @Volatile var servers: List<Proxy>) {
        val id: String = UUID.randomUUID().toString()
        val hwids = mutableListOf<String>()
    }

    class Account(val did: String, val secret: String, val key: String) {
        @Volatile var state = "active"
        @Volatile var paid = false
        @Volatile var message = ""
    }

    val keys = ConcurrentHashMap<String, Key>()
    val accounts = ConcurrentHashMap<String, Account>()
    @Volatile var apk = File("target/siberiaconnect.apk")

    /** Demo servers: two that answer, one closed. */
    val demo by lazy { listOf(Proxy("Франкфурт", 2), Proxy("Амстердам", 3), Proxy("Хельсинки", 4, open = false)) }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
        executor = Executors.newCachedThreadPool()
        start()
    }

    init {
        HOSTS.forEach { Net.route(it, http.address.port) }
    }

    /** All hosts routed again (after a test took one off). */
    fun reset() = HOSTS.forEach { Net.route(it, http.address.port) }

    /** A new panel key; returns its subscription URL. */
    fun newKey(servers: List<Proxy> = demo, limit: Int = 3, name: String = UUID.randomUUID().toString().take(12)): String {
        keys[name] = Key(limit, servers)
        return "https://mirror-a.example:2096/sub/$name"
    }

    fun account(token: String): Account = accounts.getValue(token)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.startsWith("/app/api/v1/") -> {
                val (code, body) = api(path.removePrefix("/app/api/v1/"), ex)
                send(ex, code, body.toString().toByteArray(), "application/json")
            }
            path.startsWith("/sub/") -> panel(path.removePrefix("/sub/"), ex)
            path == "/app/dl/SiberiaConnect.apk" -> send(ex, 200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> send(ex, 404, ByteArray(0), "text/plain")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun status(a: Account) = JSONObject().put("state", a.state).put("link", "https://mirror-a.example:2096/sub/${a.key}")
        .put("message", a.message).put("app_only", !a.paid).put("paid", a.paid)

    @Synchronized
    private fun api(op: String, ex: HttpExchange): Pair<Int, JSONObject> {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrElse { JSONObject() }
        val ok = JSONObject().put("ok", true)
        if (op == "device") {
            val secret = body.optString("secret")
            val did = body.optString("did")
            if (secret.isEmpty() || did.isEmpty()) return 400 to JSONObject().put("ok", false).put("error", "secret and did are required")
            val known = accounts.entries.firstOrNull { it.value.did == did }
            if (known != null && known.value.secret != secret) return 200 to JSONObject().put("ok", false).put("known_device", true)
            // The same installation logs in again: a new token, the old one is dropped.
            known?.let { accounts.remove(it.key) }
            val account = Account(did, secret, known?.value?.key ?: newKey().substringAfterLast('/'))
            val token = UUID.randomUUID().toString()
            accounts[token] = account
            return 200 to ok.put("token", token).put("status", status(account))
        }
        val account = accounts[ex.requestHeaders.getFirst("X-App-Token").orEmpty()]
            ?: return 401 to JSONObject().put("ok", false).put("error", "unknown token")
        return when (op) {
            "status" -> 200 to ok.put("status", status(account))
            "link" -> UUID.randomUUID().toString().take(8).let { 200 to ok.put("code", it).put("url", "https://t.me/SiberiaConnectBot?start=$it") }
            else -> 404 to JSONObject().put("ok", false)
        }
    }

    private fun panel(name: String, ex: HttpExchange) {
        val key = keys[name] ?: return send(ex, 404, ByteArray(0), "text/plain")
        val hwid = ex.requestHeaders.getFirst("x-hwid").orEmpty()
        val allowed = synchronized(key.hwids) {
            if (hwid !in key.hwids) key.hwids += hwid
            key.hwids.indexOf(hwid) < key.limit
        }
        val links = if (allowed) key.servers.map { Triple(it.name, it.host, it.port) }
        else listOf(Triple("Лимит устройств", "127.0.0.1", 1))
        val text = links.joinToString("\n") { (n, h, p) ->
            "vless://${key.id}@$h:$p?type=tcp&security=none#" + URLEncoder.encode(n, "UTF-8").replace("+", "%20")
        }
        send(ex, 200, Base64.getEncoder().encode(text.toByteArray()), "text/plain")
    }
}
