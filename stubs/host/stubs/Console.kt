/*
 * The console (host side): starts the app under Robolectric from the manifest, ScActivity as Android
 * launches it, with the stub servers (Servers), and acts as the phone (Phone) and the page (Page).
 * Lines from standard input:
 *   NAME arg…   calls SCNative.NAME (strings; true/false for booleans) and prints "= <return value>"
 *   !wait N     N seconds pass        !loaded    the page finished loading
 *   !link URI   a deep link arrives   !back      Back is pressed
 *   !token T    the page stored a login token in localStorage sc_tok
 *   !boot       the phone booted      quit
 * It prints each event that the app sends to the page, each URL that the WebView loads, each
 * activity that the app starts and each start and stop of the app's service.
 */
package stubs

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.belvetec.ang.ui.sc.ScActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(ConsoleSession::class.java)
    result.failures.forEach { println("! ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ConsoleSession {
    @Test
    fun run() {
        Page.log = ::println
        Phone.log = ::println
        Phone.reset()
        println("demo key: ${Servers.newKey(name = "demo")}")
        Phone.installApps()
        Phone.launch()
        Phone.settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val name = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when (name) {
                "quit" -> break
                "!wait" -> Phone.wait(arg.toDouble())
                "!loaded" -> Phone.loaded()
                "!link" -> Phone.activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "!back" -> Phone.activity!!.get().onBackPressedDispatcher.onBackPressed()
                "!token" -> Page.localStorage["sc_tok"] = arg
                "!boot" -> Phone.boot()
                else -> call(name, if (arg.isEmpty()) emptyList() else arg.split(Regex("\\s+")))
            }
            Phone.settle()
        }
    }

    private fun call(name: String, args: List<String>) {
        val m = ScActivity.Bridge::class.java.methods.firstOrNull {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return println("? SCNative has no $name with ${args.size} arguments")
        val values = m.parameterTypes.zip(args).map { (t, a) -> if (t == Boolean::class.javaPrimitiveType) a.toBoolean() else a }
        val result = m.invoke(Phone.bridge, *values.toTypedArray())
        println("= ${if (m.returnType == Void.TYPE) "" else result}")
    }
}
