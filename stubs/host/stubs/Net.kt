/*
 * Stand-in for DNS and TLS of the app's hosts (host side: tests and console). None of the app's
 * https hosts exists here: this sends each routed host[:port] to a local stub server over plain
 * http, with no change to the app's code. A host taken off fails as an unknown host.
 */
package stubs

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

object Net {
    // One map for the JVM: every Robolectric sandbox class loader sees the same routes.
    @Suppress("UNCHECKED_CAST")
    private val routes = System.getProperties()
        .computeIfAbsent("stubs.routes") { ConcurrentHashMap<String, Int>() } as MutableMap<String, Int>

    init {
        if (System.getProperties().putIfAbsent("stubs.https", "on") == null)
            URL.setURLStreamHandlerFactory { if (it == "https") Https(routes) else null }
    }

    fun route(authority: String, port: Int) {
        routes[authority] = port
    }

    fun off(authority: String) {
        routes.remove(authority)
    }

    private class Https(val routes: Map<String, Int>) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = routes[if (u.port == -1) u.host else "${u.host}:${u.port}"] ?: throw UnknownHostException(u.host)
            return URL("http", "127.0.0.1", port, u.file).openConnection()
        }
    }
}
