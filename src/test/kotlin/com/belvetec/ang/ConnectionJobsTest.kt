/*
 * Drives the app the way its web page does, through the bridge, and checks connection behaviour:
 * core start and stop, the lock on foreign servers, the server list and choice, pings, auto-mode
 * retries, the watchdog, routing rules, direct apps and start on boot. Most tests open the app
 * with launch and a key of stub proxies, call the bridge, wait on the events the app sends to the
 * page, then read back stored settings and whether the core runs.
 */
package com.belvetec.ang

import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ScLock
import com.belvetec.ang.ui.sc.ScActivity
import kotlin.math.sign
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proxycore.ProxyCore
import stubs.*

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {
    @Before
    fun setUp() {
        Phone.reset()
        Phone.installApps()
    }

    private val b get() = Phone.bridge
    // State values of all state events in arrival order; counting "on" in it tells how many starts
    // happened, even when later events follow.
    private fun states() = Page.events("state").map { it.optString("state") }
    // Only the latest state event's error is read, so an older error cannot satisfy a new wait;
    // null before any state event.
    private fun error() = Page.events("state").lastOrNull()?.optString("error")
    // A restart adds one more "on", so on(k) with a higher k proves the core was started again,
    // not merely still running.
    private fun on(k: Int = 1) = assertTrue(Phone.await { states().count { it == "on" } >= k && ProxyCore.isRunning })
    private fun p(n: Int, open: Boolean = true) = Servers.Proxy("S$n", n, open)
    // The log is cleared, so what follows holds only the events of the newly launched activity.
    private fun reopen() { Phone.activity!!.pause().stop().destroy(); Page.events.clear(); Phone.launch() }

    /** The app opened with a key of [p] and no guest account; returns the servers' guids in list order. */
    private fun launch(vararg p: Servers.Proxy): List<String> {
        // With the app host off the routes, the app's requests to it fail as an unknown host.
        Net.off("app-host.example")
        Phone.launch()
        b.setSub(Servers.newKey(p.toList()))
        assertTrue(Phone.await { Page.events("sub").isNotEmpty() })
        // Guids of the key's one subscription in list order, so index i is the i-th proxy passed.
        return MmkvManager.decodeServerList(MmkvManager.decodeSubscriptions()[0].guid)
    }

    @Test
    fun connectStartsCoreReopenAsksStateDisconnectStops() {
        Net.off("app-host.example")
        Phone.launch()
        b.connect()
        assertTrue(Phone.await { error() == "Сначала обнови ключ" })
        Servers.reset()
        reopen()
        assertTrue(Phone.await { b.hasSub() })
        b.connect()
        on()
        assertEquals(listOf("connecting", "on"), states().distinct())
        assertTrue(ShadowVpnBuilder.last != null && JSONObject(b.stats()).getLong("since") > 0)
        reopen()
        // The reopened page, its log cleared, is told again that the connection is on.
        assertTrue(Phone.await { states().lastOrNull() == "on" })
        b.disconnect()
        assertTrue(Phone.await { states().last() == "off" && !ProxyCore.isRunning })
        assertEquals(0L, JSONObject(b.stats()).getLong("since"))
    }

    @Test
    fun lockRefusesServersOfOtherSubscriptionsAndHandAdded() {
        // One server of the launched key is copied into another subscription and into the list
        // hand with no subscription id; the lock must refuse both copies.
        val p = MmkvManager.decodeServerConfig(launch(p(10))[0])!!
        val other = MmkvManager.encodeSubscription("", SubscriptionItem(ScActivity.SUB_NAME, "https://other.example:2096/sub/x"))
        MmkvManager.replaceServers(other, listOf(p.copy(subscriptionId = other)))
        MmkvManager.replaceServers("hand", listOf(p.copy(subscriptionId = null)))
        for (g in MmkvManager.decodeServerList(other) + MmkvManager.decodeServerList("hand")) {
            Page.events.clear()
            b.select(g)
            b.connect()
            assertTrue(Phone.await { error() == ScLock.DENIED_RUN })
            assertTrue(!ProxyCore.isRunning && Phone.service == null)
        }
    }

    @Test
    fun serverListFlagsAndChoiceRestartOnlyOnChange() {
        val g = launch(p(10), p(11))
        // Rows as guid, selected, active, sign of ping; the first row is the auto entry with ping
        // 0, and a measured server gives 1.
        fun rows() = JSONArray(b.servers()).let { a -> (0 until a.length()).map { a.getJSONObject(it).run {
            "${optString("guid")} ${optBoolean("selected")} ${optBoolean("active")} ${optLong("ping").sign}" } } }
        b.connect()
        on()
        assertEquals(listOf("auto true false 0", "${g[0]} false true 1", "${g[1]} false false 1"), rows())
        b.select(g[1])
        on(2)
        // Selecting the server already chosen must not restart: after 0.3 s there are still two on
        // states.
        b.select(g[1])
        Phone.wait(0.3)
        assertEquals(2, states().count { it == "on" })
        assertFalse(b.autoMode())
        assertEquals(listOf("auto false false 0", "${g[0]} false false 1", "${g[1]} true true 1"), rows())
        b.setAutoMode(true)
        on(3)
        assertEquals(g[0], MmkvManager.getSelectServer())
        b.setSub(Servers.newKey(listOf(p(12))))
        assertTrue(Phone.await { Page.events("sub").size == 2 })
        assertEquals(1, JSONArray(b.servers()).length())
    }

    @Test
    fun pingAllMeasuresEveryServerAndStoresItsPing() {
        launch(p(10), p(11, open = false))
        b.pingAll()
        assertTrue(Phone.await { Page.events("pings").isNotEmpty() })
        val s = JSONArray(b.servers())
        assertTrue(s.getJSONObject(1).getLong("ping") > 0)
        // Index 0 is the auto row, so 1 and 2 are S10 and S11; the closed S11 stores -1.
        assertEquals(-1L, s.getJSONObject(2).getLong("ping"))
    }

    @Test
    fun failedStartInAutoModeRetriesAnotherServerOnceIn3Minutes() {
        val a = launch(p(10))[0]
        val sub = MmkvManager.decodeSubscriptions()[0].guid
        val cfg = MmkvManager.decodeServerConfig(a)!!
        MmkvManager.replaceServers(sub, listOf(cfg, cfg.copy(port = 70000))) // the core refuses port 70000
        val bad = MmkvManager.decodeServerList(sub)[1]
        b.setAutoStart(true)
        b.select(bad); b.setAutoMode(true); Phone.boot() // a start on the stored choice, with no pick
        on()
        // One toast: the failed start on bad was retried once on another server, which is now the
        // stored choice.
        assertEquals(listOf("Сервер не ответил — выбираю другой"), Page.events("toast").map { it.optString("text") })
        assertEquals(a, MmkvManager.getSelectServer())
        b.disconnect()
        assertTrue(Phone.await { states().last() == "off" })
        // Repeated within the same 3 minutes, the failure is not retried: the core's refusal
        // reaches the page as the error and no second toast appears.
        b.select(bad); b.setAutoMode(true); Phone.boot()
        assertTrue(Phone.await { error() == "конфигурация ядра без исходящего proxy" })
        assertTrue(Page.events("toast").size == 1 && !ProxyCore.isRunning)
    }

    @Test
    fun watchdogSwitchesToAnsweringServerWhenActiveStops() {
        val a = p(10)
        val g = launch(a, p(11, open = false), p(12))
        b.connect()
        on()
        assertEquals(g[0], MmkvManager.getSelectServer())
        // Closing S10 stops the active server answering; the watchdog must move to S12, past the
        // closed S11, and start the core again.
        a.close()
        assertTrue(Phone.await(30_000) { MmkvManager.getSelectServer() == g[2] })
        on(2)
    }

    @Test
    fun ruDirectStoresRulesAndRestartsCore() {
        val g = launch(p(10))[0]
        fun rules() = JSONObject(CoreConfigManager.getV2rayConfig(Phone.app, g).content).getJSONObject("routing").getJSONArray("rules")
        assertTrue(b.ruDirect())
        b.connect()
        on()
        // With RU direct there are 6 rules against 4, the extra ones carrying the ru geoip and
        // geosite entries; each toggle restarts the core.
        assertTrue(rules().length() == 6 && "geoip:ru" in rules().toString())
        b.setRuDirect(false)
        on(2)
        assertFalse(b.ruDirect())
        assertTrue(rules().length() == 4 && "geoip:ru" !in rules().toString())
        b.setRuDirect(true)
        on(3)
        assertTrue(rules().length() == 6 && "geosite:category-ru" in rules().toString())
    }

    @Test
    fun directAppsListedStoredAndKeptOutsideTunnel() {
        launch(p(10))
        assertTrue(Phone.await { MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.size == 2 })
        fun apps(): List<String> {
            Page.events.clear()
            b.loadApps()
            assertTrue(Phone.await { Page.events("apps").isNotEmpty() })
            val l = Page.events("apps")[0].getJSONArray("list")
            return (0 until l.length()).map { l.getJSONObject(it).run { "${optString("pkg")} ${optBoolean("sel")} ${optBoolean("rec")} ${optBoolean("vpn")}" } }
        }
        val (sber, tg, notes) = Phone.APPS.keys.toList()
        assertEquals(listOf("$sber true true false", "$notes true false false", "$tg false false true"), apps())
        b.setDirect(true, """["$notes"]""")
        // Selected apps come first: once only notes is chosen, the other default drops below it,
        // still marked rec.
        assertEquals(listOf("$notes true false false", "$sber false true false", "$tg false false true"), apps())
        assertEquals("""{"on":true,"count":1}""", b.directInfo())
        b.connect()
        on()
        assertEquals(listOf(notes), ShadowVpnBuilder.last!!.disallowed)
        b.setDirect(false, """["$notes"]""")
        on(2)
        assertTrue(ShadowVpnBuilder.last!!.run { disallowed.isEmpty() && allowed.isEmpty() })
    }

    @Test
    fun bootStartsVpnOnlyWhenAutoStartIsOn() {
        launch(p(10))
        b.setAutoStart(true)
        assertTrue(b.autoStart())
        Phone.boot()
        on()
        b.disconnect()
        assertTrue(Phone.await { Phone.service == null })
        b.setAutoStart(false)
        Phone.boot()
        // Nothing signals an ignored boot, so a short wait comes before the checks.
        Phone.wait(0.3)
        assertNull(Phone.service)
        assertFalse(ProxyCore.isRunning)
    }
}
