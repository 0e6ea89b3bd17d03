/*
 * Tests the shell around the web page: the home URL and its single fallback, Back, which links
 * leave the WebView, toasts for what cannot open, bridge info and the clipboard, stats, the
 * settings screen, and downloading and installing an update. Each test starts with the app
 * launched and home requested; tearDown puts back the stub update file and removes install
 * permission. nav hands the WebView client a main-frame GET with a gesture and returns true when
 * the app keeps the link out of the WebView.
 */
package com.belvetec.ang

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.Switch
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.settings.SettingsActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proxycore.ProxyCore
import stubs.Page
import stubs.Phone
import stubs.Servers
import stubs.ShadowVpnBuilder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val home = "https://primary.example/app/?native=1"
    /**
     * Kept so tearDown can restore the update file that one test swaps out.
     */
    private val apk = Servers.apk

    @Before
    fun setUp() {
        Phone.reset()
        Phone.installApps()
        Phone.launch()
        assertTrue(Phone.await { Page.urls.isNotEmpty() })
    }

    @After
    fun tearDown() {
        Servers.apk = apk
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(false)
    }

    /**
     * Started intents that view a URI: external links and the installer hand-off.
     */
    private fun views() = Phone.started.filter { it.action == Intent.ACTION_VIEW }
    private fun started(action: String) = Phone.await { Phone.started.any { it.action == action } }
    private fun update(stage: String) = Page.events("update").filter { it.optString("stage") == stage }
    private fun nav(url: String) = shadowOf(Phone.web).webViewClient.shouldOverrideUrlLoading(Phone.web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    /**
     * Stores a fresh key, connects, and returns once the bridge reports running.
     */
    private fun connect() {
        Phone.bridge.setSub(Servers.newKey())
        assertTrue(Phone.await { Page.events("sub").isNotEmpty() })
        Phone.bridge.connect()
        assertTrue(Phone.await { Phone.bridge.isRunning() })
    }

    @Test
    fun homeFallsBackOnceAfterThreeSeconds() {
        // No fallback by 2.9 s; after another 3.5 s there is exactly one fallback load.
        Phone.wait(2.9)
        assertEquals(listOf(home), Page.urls)
        Phone.wait(3.5)
        assertEquals(listOf(home, "https://fallback.example:9443/app/?native=1"), Page.urls)
    }

    @Test
    fun loadedHomeCancelsFallbackAndOnlyPrimaryErrorFallsBackOnce() {
        // A loaded page stops the 3 s fallback; an error on a URL other than home changes nothing,
        // and two errors on home add only one fallback.
        Phone.loaded()
        Phone.wait(3.5)
        val c = shadowOf(Phone.web).webViewClient
        c.onReceivedError(Phone.web, -2, "", "https://other.example/app/")
        assertEquals(listOf(home), Page.urls)
        repeat(2) { c.onReceivedError(Phone.web, -2, "", home) }
        assertEquals(listOf(home, "https://fallback.example:9443/app/?native=1"), Page.urls)
    }

    @Test
    fun backGoesToPageElseToBackground() {
        val a = Phone.activity!!.get()
        // Page.back is the page's answer to Back: with "1" the page handled it, with "0" the task
        // goes to the background without finishing.
        Page.back = "1"
        a.onBackPressedDispatcher.onBackPressed()
        Phone.pump()
        assertFalse(shadowOf(a).isTaskMovedToBack || a.isFinishing)
        Page.back = "0"
        a.onBackPressedDispatcher.onBackPressed()
        Phone.pump()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun linksStayOnAllowedHostsElseOpenExternally() {
        // The primary and fallback hosts stay in the WebView; another host or a tg link is taken
        // out and opened by an ACTION_VIEW intent, as is openExternal.
        assertFalse(nav("https://primary.example/app/x") || nav("https://fallback.example:9443/app/"))
        assertTrue(nav("https://other.example/") && nav("tg://resolve?domain=x"))
        Phone.bridge.openExternal("https://t.me/x")
        assertTrue(Phone.await { views().size == 3 })
        assertEquals(setOf("https://other.example/", "tg://resolve?domain=x", "https://t.me/x"), views().map { it.dataString }.toSet())
    }

    @Test
    fun whatCannotOpenGivesToasts() {
        // With activity checks on, Robolectric finds no activity for these intents, so both fail
        // and each ends in a toast.
        shadowOf(Phone.app).checkActivities(true)
        Phone.bridge.openExternal("https://t.me/x")
        Phone.bridge.vpnSettings()
        assertTrue(Phone.await { Page.events("toast").size == 2 })
        assertEquals(listOf("Не удалось открыть ссылку", "Открой Настройки → VPN вручную"), Page.events("toast").map { it.getString("text") })
    }

    @Test
    fun infoAndClipboard() {
        val b = Phone.bridge
        assertEquals("https://fallback.example:9443/app/", b.apiFallback())
        assertEquals("1.2.3", b.version())
        assertTrue(b.deviceId().matches(Regex("and-[0-9a-f]{24}")) && b.deviceId() == b.deviceId())
        assertFalse(b.isRunning())
        assertEquals("", b.pasteText())
        b.copyText("ключ 1")
        assertEquals("ключ 1", b.pasteText())
    }

    @Test
    fun statsGiveTrafficAndConnectionStart() {
        val t0 = System.currentTimeMillis()
        connect()
        val s = JSONObject(Phone.bridge.stats())
        assertTrue(s.getLong("rx") >= 0 && s.getLong("tx") >= 0)
        // since lies between the time before connect and now, and now is within 1 s of the current
        // time.
        assertTrue(s.getLong("since") in t0..s.getLong("now"))
        assertTrue(System.currentTimeMillis() - s.getLong("now") in 0..1000)
    }

    @Test
    fun vpnSettingsOpen() {
        Phone.bridge.vpnSettings()
        assertTrue(started(Settings.ACTION_VPN_SETTINGS))
    }

    @Test
    fun advancedSettingsSetProxyOnlyModeAndDelayUrl() {
        Phone.bridge.advanced()
        assertTrue(Phone.await { Phone.started.any { it.component?.className == SettingsActivity::class.java.name } })
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Views are found by position in the content's first child: the switch at 0 and the text
        // field at 2.
        val root = s.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (root.getChildAt(0) as Switch).performClick()
        (root.getChildAt(2) as EditText).setText(" https://delay.example/204 ")
        s.pause()
        // After pause, the switch has turned VPN mode off and the delay URL is stored trimmed.
        assertFalse(SettingsManager.isVpnMode())
        assertEquals("https://delay.example/204", SettingsManager.getDelayTestUrl())
        // In proxy-only mode, a connect runs the core with no VPN builder and no consent screen.
        connect()
        assertTrue(ProxyCore.isRunning)
        assertNull(ShadowVpnBuilder.last)
        assertFalse(Phone.started.any { it.component == Phone.CONSENT })
    }

    @Test
    fun updateIsDownloadedCheckedAndHandedToInstaller() {
        // With install permission, the file goes straight to the installer through a content URI
        // with read permission, serving the same bytes as the stub APK.
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(true)
        Phone.bridge.installUpdate()
        assertTrue(started(Intent.ACTION_VIEW))
        val i = views().single()
        assertEquals("content://com.siberiaconnect.vpn.scupdate/upd/SiberiaConnect.apk", i.dataString)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk.readBytes(), Phone.app.contentResolver.openInputStream(i.data!!)!!.readBytes())
        assertEquals(100, update("download").last().getInt("pct"))
    }

    @Test
    fun updateOfOtherPackageOrNotApkIsRejectedAndDeleted() {
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(true)
        // The bytes of s in UTF-16LE are read as Latin-1, one char per byte, so a string replace
        // edits the raw entry bytes.
        fun u(s: String) = String(s.toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1)
        val other = File.createTempFile("other", ".apk").apply { deleteOnExit() }
        // Copies the stub APK entry by entry with the package name changed in those bytes, making
        // an APK of another package.
        ZipOutputStream(other.outputStream()).use { o ->
            ZipFile(apk).use { z ->
                for (e in z.entries()) {
                    o.putNextEntry(ZipEntry(e.name))
                    o.write(String(z.getInputStream(e).readBytes(), Charsets.ISO_8859_1)
                        .replace(u("siberiaconnect.vpn"), u("siberiaconnect.vpx")).toByteArray(Charsets.ISO_8859_1))
                }
            }
        }
        // Another package, then a file that is not an APK: each must add one error event, start no
        // installer and leave the download folder empty.
        for ((n, f) in listOf(other, File("pom.xml")).withIndex()) {
            Servers.apk = f
            Phone.bridge.installUpdate()
            assertTrue(Phone.await { update("error").size == n + 1 })
            Thread.sleep(100)
        }
        assertEquals(0, views().size)
        assertEquals(0, File(Phone.app.cacheDir, "upd").list()!!.size)
    }

    @Test
    fun updateWithoutInstallPermissionAsksAndInstallsOnReturn() {
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(false)
        Phone.bridge.installUpdate()
        assertTrue(started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        assertTrue(Phone.started.any { it.dataString == "package:com.siberiaconnect.vpn" })
        assertEquals(1, update("perm").size)
        // A resume while permission is still refused installs nothing; after granting, only the
        // next resume hands the file to the installer.
        Phone.activity!!.pause().resume()
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(true)
        Phone.wait(0.5)
        assertEquals(0, views().size)
        Phone.activity!!.pause().resume()
        assertTrue(started(Intent.ACTION_VIEW))
    }
}
