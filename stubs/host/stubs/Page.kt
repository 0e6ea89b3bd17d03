/*
 * Stand-in for the remote web UI inside the WebView (host side): a Robolectric shadow of WebView,
 * listed in robolectric.properties. It keeps the page's localStorage, records the events that the
 * app sends to the page (window.scNative), answers the app's reads (sc_tok; scBack answers '0'
 * unless a test sets `back`) and logs each URL that the WebView loads.
 */
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Implements(WebView::class)
class Page : ShadowWebView() {
    companion object {
        val events = CopyOnWriteArrayList<JSONObject>()
        val urls = CopyOnWriteArrayList<String>()
        /** Other scripts the app ran, such as go('plans'). */
        val scripts = CopyOnWriteArrayList<String>()
        val localStorage = ConcurrentHashMap<String, String>()
        @Volatile var back = "0"
        @Volatile var log: (String) -> Unit = {}

        fun reset() {
            events.clear(); urls.clear(); scripts.clear(); localStorage.clear(); back = "0"
        }

        fun events(type: String) = events.filter { it.optString("type") == type }
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        urls += url
        log("load $url")
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // No JavaScript runs in this stub, unlike a real WebView: each script is matched by its
        // text, reads are answered from the stored values, and every other script gives the
        // callback "null".
        val answer = when {
            script.startsWith("window.scNative && window.scNative(") -> {
                val ev = JSONObject(script.substringAfter("window.scNative(").removeSuffix(")"))
                events += ev
                log("event $ev")
                null
            }
            "getItem('sc_tok')" in script -> JSONObject.quote(localStorage["sc_tok"] ?: "")
            "setItem('sc_tok'," in script -> {
                localStorage["sc_tok"] = JSONTokener(script.substringAfter("'sc_tok',")).nextValue() as String
                null
            }
            "scBack" in script -> JSONObject.quote(back)
            else -> { scripts += script; log("js $script"); null }
        }
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer ?: "null") }
    }
}
