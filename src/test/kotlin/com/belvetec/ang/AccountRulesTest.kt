/*
 * Unit tests for ScLock's subscription-url rules and for ScAccount registration against the
 * Servers stub, without launching the activity.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.ScLock
import com.belvetec.ang.ui.sc.ScAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Net
import stubs.Phone
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before
    fun setUp() {
        Phone.reset()
        Servers.accounts.clear()
    }

    /**
     * Each did gets its own preferences file, and the lambda returns that did, so accounts within
     * one test share no stored state.
     */
    private fun account(did: String) = ScAccount(Phone.app.getSharedPreferences("t$did", 0)) { did }

    @Test
    fun onlyHttpsKeysOnOwnHostsAreAllowed() {
        for (u in listOf("https://mirror-b.example/sub/k", "HTTPS://Mirror-C.example:9443/sub/k?x=1"))
            assertTrue(u, ScLock.isAllowedSubUrl(u))
        // Rejected inputs are absent or blank values, http, foreign hosts, user info, a host that
        // only begins with a mirror name, and urls that put the mirror after '#@' or '\@'.
        for (u in listOf(null, " ", "http://mirror-a.example:2096/sub/k", "https://evil.example/sub/k",
            "https://u@mirror-a.example:2096/sub/k", "https://mirror-a.example.evil.example/k",
            "https://evil.example#@mirror-a.example/", "https://evil.example\\@mirror-a.example/", "mirror-a.example/sub/k"))
            assertFalse("$u", ScLock.isAllowedSubUrl(u))
    }

    @Test
    fun candidatesKeepPathAndQueryOnTheOtherMirror() {
        val a = "https://mirror-a.example:2096/sub/k?f=1"
        val c = "https://mirror-c.example:9443/sub/k?f=1"
        // Mirrors a and c on their ports swap with each other, keeping path and query and listing
        // the given url first; any other url stays alone, and a blank one gives none.
        assertEquals(listOf(a, c), ScLock.subCandidates(a))
        assertEquals(listOf(c, a), ScLock.subCandidates(c))
        for (u in listOf("https://mirror-b.example/sub/k", "https://mirror-a.example/sub/k", a.replace("https", "http")))
            assertEquals(listOf(u), ScLock.subCandidates(u))
        assertEquals(emptyList<String>(), ScLock.subCandidates(" "))
    }

    @Test
    fun onlyRefusalsEndAutoRegistration() {
        val net = account("net")
        Net.off("app-host.example")
        // A network failure keeps needsAutoRegister true, while a refusal, for an empty did or one
        // the server already knows, ends it.
        assertFalse(net.autoRegister())
        assertTrue(net.needsAutoRegister(false))
        Servers.reset()
        val bad = account("")
        assertFalse(bad.autoRegister() || bad.needsAutoRegister(false))
        Servers.accounts["old"] = Servers.Account("known", "other-secret", "k")
        val known = account("known")
        assertFalse(known.autoRegister() || known.needsAutoRegister(false))
        assertTrue(net.autoRegister() && net.token.isNotEmpty() && !net.needsAutoRegister(false))
    }

    @Test
    fun refusedInstallTokenRegistersAgainOthersAreDropped() {
        val a = account("st")
        // When the server forgets a replaceable token, status registers again, reports active and
        // gives a new token.
        assertTrue(a.autoRegister() && a.replaceable)
        val t = a.token
        Servers.accounts.remove(t)
        assertEquals("active", a.status()!!.getString("state"))
        assertNotEquals(t, a.token)
        // A paid token is no longer replaceable, and a foreign token the server refuses is cleared
        // while status returns null.
        Servers.account(a.token).paid = true
        a.status()
        assertFalse(a.replaceable)
        a.adopt("foreign")
        assertNull(a.status())
        assertEquals("", a.token)
    }
}
