/*
 * Robolectric tests that drive ScActivity end to end through stubs. Phone launches the activity
 * and exposes the page bridge, and Page records loaded urls, events, scripts and localStorage.
 * Servers holds fake accounts and keys, and Net.off makes a host fail. Each test starts from
 * Phone.reset with no server accounts, and it waits on results with Phone.await.
 */
package com.belvetec.ang

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.sc.ScActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Net
import stubs.Page
import stubs.Phone
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val home = ScActivity.PRIMARY_HOME
    private val act get() = Phone.activity!!.get()
    private val acc get() = act.account

    @Before
    fun setUp() {
        Phone.reset()
        Phone.installApps()
        Servers.accounts.clear()
    }

    /**
     * A launch counts as done only once the page has loaded a url, so every test begins on a
     * loaded page.
     */
    private fun start(i: Intent? = null) {
        Page.urls.clear()
        Phone.launch(i)
        assertTrue(Phone.await { Page.urls.isNotEmpty() })
    }

    /**
     * Counting sub events before the call makes sure the returned event answers this setSub call
     * and not an earlier one.
     */
    private fun sub(url: String): JSONObject {
        val n = Page.events("sub").size
        Phone.bridge.setSub(url)
        assertTrue(Phone.await { Page.events("sub").size > n })
        return Page.events("sub").last()
    }

    private fun list() = MmkvManager.decodeServerList(act.ourSub()!!.guid)
    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse("siberiaconnect://$s"))
    /**
     * Destroying the old activity first lets the next launch run its startup from scratch.
     */
    private fun relaunch(i: Intent? = null) { Phone.activity!!.pause().stop().destroy(); start(i) }

    @Test
    fun guestRegistersBeforeHomeAndRetriesAfterNetworkFailure() {
        // With the app host off, the first launch cannot register and leaves the token empty;
        // after Servers.reset, a relaunch registers, loads home once, stores the key url on mirror
        // a and selects one of its servers.
        Net.off("app-host.example")
        start()
        assertEquals("", acc.token)
        Servers.reset()
        relaunch()
        assertTrue(Phone.bridge.hasSub())
        assertEquals(home, Page.urls.single())
        assertEquals("https://mirror-a.example:2096/sub/" + Servers.account(acc.token).key, Phone.bridge.subUrl())
        assertTrue(MmkvManager.getSelectServer() in list())
    }

    @Test
    fun subscriptionKeyIsStoredAndFailsOver() {
        Net.off("app-host.example")
        start()
        val url = Servers.newKey()
        // An http copy of a valid key is refused, and nothing is stored.
        assertEquals("Это не ключ Siberia Connect", sub(url.replace("https", "http")).getString("error"))
        assertEquals("", Phone.bridge.subUrl())
        // With mirror a off the key still works, and the stored url moves to mirror c with the
        // same path.
        Net.off("mirror-a.example:2096")
        assertTrue(sub(url).getBoolean("ok"))
        assertEquals(url.replace("mirror-a.example:2096", "mirror-c.example:9443"), Phone.bridge.subUrl())
        assertEquals(Phone.bridge.deviceId(), JSONObject(act.ourSub()!!.subscription.requestHeaders!!).getString("x-hwid"))
        val l = list()
        // The key yields three servers, and the first one is selected automatically.
        assertEquals(listOf(3, l[0]), listOf(l.size, MmkvManager.getSelectServer()))
        Phone.bridge.select(l[1])
        Servers.reset()
        // Submitting the same key again restores its url and keeps the server the user picked.
        assertTrue(sub(url).getBoolean("ok") && Phone.bridge.hasSub())
        assertEquals(listOf(url, l[1]), listOf(Phone.bridge.subUrl(), MmkvManager.getSelectServer()))
        val r = sub(Servers.newKey(limit = 0))
        assertFalse(r.getBoolean("ok"))
        assertEquals("Сервер не принял ключ — проверь лимит устройств", r.getString("error"))
    }

    @Test
    fun subscriptionUpdatesOnSchedule() {
        Net.off("app-host.example")
        start()
        val url = Servers.newKey()
        sub(url)
        val s = act.ourSub()!!
        assertTrue(s.subscription.autoUpdate)
        val am = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single()
        // 60 minutes times 60,000 ms matches syncOne with updateInterval 60.
        assertEquals(60 * 60_000L, alarm.intervalMs)
        // Cutting the key to one server and firing the alarm shows that the scheduled refresh
        // replaces the stored servers.
        Servers.keys[url.substringAfterLast('/')]!!.servers = Servers.demo.take(1)
        am.fireAlarm(alarm)
        assertTrue(Phone.await { MmkvManager.decodeServerList(s.guid).size == 1 })
    }

    @Test
    fun connectAsksAccountFirst() {
        start()
        val tok = acc.token
        val own = Phone.bridge.subUrl()
        // Both expired and blocked stop the connect with one more account event, an error state
        // and no service, and only expired opens the plans page.
        for ((n, state) in listOf("expired", "blocked").withIndex()) {
            Servers.account(tok).state = state
            Page.scripts.clear()
            Phone.bridge.connect()
            assertTrue(Phone.await { Page.events("account").size == n + 1 })
            Phone.settle()
            assertEquals(listOf(state, "error"), listOf(Phone.bridge.account(), Page.events("state").last().getString("state")))
            assertEquals(state == "expired", "try{go('plans')}catch(e){}" in Page.scripts)
            assertNull(Phone.service)
        }
        sub(Servers.newKey())
        // relogin makes connect register again, giving a new token and the subscription url back
        // to own.
        Servers.account(tok).state = "relogin"
        Phone.bridge.connect()
        assertTrue(Phone.await { Phone.bridge.subUrl() == own && acc.token != tok })
        Phone.settle()
        val alt = own.replace("mirror-a.example:2096", "mirror-c.example:9443")
        sub(alt)
        Phone.bridge.connect()
        Phone.settle()
        assertEquals(alt, Phone.bridge.subUrl())
    }

    @Test
    fun telegramLinkOpensBot() {
        start()
        val seen = mutableListOf<String>()
        Phone.log = { seen += it }
        Phone.bridge.linkTelegram()
        assertTrue(Phone.await { Page.events("toast").isNotEmpty() })
        // The code shown in the toast must appear as the start parameter of the bot link the phone
        // opened.
        val code = Page.events("toast")[0].getString("text").substringAfter("отправь ему /link ")
        assertTrue("activity android.intent.action.VIEW https://t.me/SiberiaConnectBot?start=$code" in seen)
        // With an empty token no link is made, and the user is asked to sign in.
        acc.adopt("")
        Phone.bridge.linkTelegram()
        assertTrue(Phone.await { Page.events("toast").size == 2 })
        assertEquals("Сначала войди в приложение", Page.events("toast")[1].getString("text"))
    }

    @Test
    fun tokenSyncsWithPage() {
        start()
        val tok = acc.token
        // The first load gives the page the account token; afterwards an emptied sc_tok clears the
        // account token, and a new value is adopted.
        Phone.loaded()
        assertTrue(Phone.await { Page.localStorage["sc_tok"] == tok })
        Page.localStorage.clear()
        Phone.loaded()
        assertTrue(Phone.await { acc.token.isEmpty() })
        Page.localStorage["sc_tok"] = "page-token"
        Phone.loaded()
        assertTrue(Phone.await { acc.token == "page-token" })
    }

    @Test
    fun deepLinkLoadsHomeWithCode() {
        // A valid login code loads home with dla=code, and a later auth link adds dl=code; a code
        // containing '!' is ignored, and home loads plain.
        start(link("login?token=Code_1234"))
        assertEquals("$home&dla=Code_1234", Page.urls.single())
        Page.localStorage["sc_tok"] = "page-token"
        Phone.loaded()
        assertTrue(Phone.await { acc.token == "page-token" })
        Phone.activity!!.newIntent(link("auth?c=Code-5678"))
        assertEquals("$home&dl=Code-5678", Page.urls.last())
        relaunch(link("login?token=bad!code"))
        assertEquals(home, Page.urls.single())
    }
}
