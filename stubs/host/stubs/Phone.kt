/*
 * Stand-in for the phone around the app (host side: tests and console): Android's launch of
 * ScActivity from the manifest, the starts and stops of the app's service, the VPN consent screen
 * (answered "allowed"), three other launcher apps, the boot broadcast, and time passing for the
 * main looper and for background work.
 */
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.belvetec.ang.service.ScVpnService
import com.belvetec.ang.ui.sc.ScActivity
import org.robolectric.Robolectric
import proxycore.ProxyCore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object Phone {
    /** Other launcher apps: one from RU_DIRECT, one from NEED_VPN, one from neither. */
    val APPS = mapOf("ru.sberbankmobile" to "СберБанк", "org.telegram.messenger" to "Telegram", "org.example.notes" to "Заметки")

    /** Android's VPN consent screen. */
    val CONSENT = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")

    val app get() = RuntimeEnvironment.getApplication()
    var activity: ActivityController<ScActivity>? = null
    var service: ServiceController<ScVpnService>? = null
    @Volatile var log: (String) -> Unit = {}
    /** The activities that the app started (pump takes them from Robolectric). */
    val started = CopyOnWriteArrayList<Intent>()

    /** A new phone for each test: objects that outlive Robolectric's app are cleared. */
    fun reset() {
        runCatching { service?.destroy() } // its watchdog stops too
        activity = null; service = null; started.clear()
        ShadowVpnService.setPrepareResult(Intent().setComponent(CONSENT))
        Page.reset(); Servers.reset(); ProxyCore.stop(); ShadowVpnBuilder.last = null
        // Its own device id, so the account server does not take it for an earlier test's phone.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    fun installApps() {
        val pm = shadowOf(app.packageManager)
        for ((pkg, label) in APPS) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            val cn = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(cn)
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            pm.setApplicationIcon(pkg, ColorDrawable(0xFF2E7D32.toInt()))
        }
    }

    /** Android starts ScActivity as the launcher does, or with the intent given. */
    fun launch(intent: Intent? = null): ScActivity {
        val i = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(ScActivity::class.java, i).setup().also { activity = it }.get()
    }

    val web: WebView get() = activity!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    val bridge: ScActivity.Bridge get() = shadowOf(web).getJavascriptInterface("SCNative") as ScActivity.Bridge

    /** The page finished loading. */
    fun loaded() = shadowOf(web).webViewClient.onPageFinished(web, web.url)

    fun boot() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))

    /** One round: the main looper's due work, then what Android does with started activities and services. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            started += i
            log("activity " + listOfNotNull(i.action, i.data, i.component?.flattenToShortString()).joinToString(" "))
        }
        val a = activity?.get()
        if (a != null) shadowOf(a).nextStartedActivityForResult?.takeIf { it.intent.component == CONSENT }?.let {
            log("VPN consent: allowed")
            shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            log("service ${i.action?.substringAfterLast('.')}")
            val s = service ?: Robolectric.buildService(ScVpnService::class.java, i).create().also { service = it }
            // Every start gets flags 0 and start id 0, unlike Android, which gives each start of a
            // service a new start id.
            s.withIntent(i).startCommand(0, 0)
            if (shadowOf(s.get()).isStoppedBySelf) {
                s.destroy(); service = null
                log("service stopped")
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [done] holds; false after [ms] of real time. */
    fun await(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            pump()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** [seconds] pass, for the main looper's clock and for background work. */
    fun wait(seconds: Double) {
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pump()
        }
        pump()
    }

    /** Background work has settled: nothing new for a while (console). */
    fun settle(ms: Long = 300) {
        var quiet = 0L
        var last = Page.events.size
        while (quiet < ms) {
            pump()
            Thread.sleep(50)
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
            }
            quiet = if (busy || Page.events.size != last) 0 else quiet + 50
            last = Page.events.size
        }
    }
}
