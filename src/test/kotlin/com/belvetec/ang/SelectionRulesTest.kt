/*
 * Checks how servers are chosen, with each proxy's delay fixed by the test: ShadowDelays replaces
 * the core's measurement, four non-answering servers are stored before each test, and the auto
 * pick, the single ping run and one watchdog tick are run against those delays.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ScWatchdog
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import proxycore.ProxyCore
import stubs.*

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["proxycore"], shadows = [SelectionRulesTest.ShadowDelays::class])
class SelectionRulesTest {
    /** The core's delay measurement: takes and returns the ms that the test gives each proxy address. */
    @Implements(ProxyCore::class)
    class ShadowDelays {
        companion object { val ms = HashMap<String, Long>() }

        @Implementation
        fun measureDelay(config: String, url: String) = ms.entries.first { "\"${it.key}\"" in config }.value.also { Thread.sleep(maxOf(0, it)) }
    }

    /** Runs on IO, and delay() returns at once. */
    @OptIn(InternalCoroutinesApi::class)
    private object NoWait : CoroutineDispatcher(), Delay {
        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.IO.dispatch(context, block)
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) = continuation.resume(Unit)
    }

    private lateinit var g: List<String>

    @Before
    fun setUp() {
        Phone.reset()
        Net.off("app-host.example")
        Phone.launch()
        Phone.bridge.setSub(Servers.newKey((20..23).map { Servers.Proxy("S$it", it, open = false) }))
        assertTrue(Phone.await { Page.events("sub").isNotEmpty() })
        g = MmkvManager.decodeServerList(MmkvManager.decodeSubscriptions()[0].guid)
    }

    // Value i goes to address 127.0.0.(20+i), so the delays line up with g by index.
    private fun delays(vararg ms: Long) = ms.forEachIndexed { i, d -> ShadowDelays.ms["127.0.0.${20 + i}"] = d }

    @Test
    fun pickAutoTakesFirstServerWithinMaxOf20msAnd15PercentOfBest() {
        // The best answering delay b sets the limit max(b+20, 1.15b). For 231, 230, 200, -1: b =
        // 200, the limit is 230, and the first server within it is index 1. For -1, -1, 70, 50: b
        // = 50, the limit is 70, index 2. With none answering, the choice from the case before,
        // index 2, stays.
        for ((ms, want) in listOf(listOf(231L, 230, 200, -1) to 1, listOf(-1L, -1, 70, 50) to 2, listOf(-1L, -1, -1, -1) to 2)) {
            delays(*ms.toLongArray())
            runBlocking { Phone.activity!!.get().pickAuto() }
            assertEquals(g[want], MmkvManager.getSelectServer())
        }
    }

    @Test
    fun pingAllRunsOneMeasurementAtATime() {
        delays(500, 500, 500, 500)
        // The second call comes while the first run's 500 ms measurements are under way; a single
        // pings event, still single after 0.3 s more, shows that the call was dropped, not queued.
        Phone.bridge.pingAll()
        Phone.bridge.pingAll()
        assertTrue(Phone.await { Page.events("pings").isNotEmpty() })
        Phone.wait(0.3)
        assertEquals(1, Page.events("pings").size)
        Phone.bridge.pingAll()
        assertTrue(Phone.await { Page.events("pings").size == 2 })
    }

    @Test
    fun watchdogSwitchesToFastestAnsweringServerOnlyInAutoMode() {
        var reloads = 0
        val w = ScWatchdog { reloads++; true }
        // Through reflection the private suspend tick takes a Continuation; invoking it inside
        // suspendCoroutineUninterceptedOrReturn runs one tick within runBlocking, with NoWait
        // skipping its delays.
        val tick = ScWatchdog::class.java.getDeclaredMethod("tick", Continuation::class.java).apply { isAccessible = true }
        fun check(auto: Boolean, vararg ms: Long) {
            Phone.bridge.setAutoMode(auto)
            delays(*ms)
            runBlocking(NoWait) { suspendCoroutineUninterceptedOrReturn<Any?> { tick.invoke(w, it) } }
        }
        MmkvManager.setSelectServer(g[0])
        // Auto mode with nothing answering, then manual mode with S22 fastest: neither switches
        // the server nor reloads.
        check(true, -1, -1, -1, -1)
        check(false, -1, 50, 10, -1)
        assertEquals(0 to g[0], reloads to MmkvManager.getSelectServer())
        check(true, -1, 50, 10, -1)
        assertEquals(1 to g[2], reloads to MmkvManager.getSelectServer())
    }

    @Test
    fun stoppedWatchdogKeepsNoPendingCheck() {
        val w = ScWatchdog { true }
        w.start()
        w.kick()
        w.stop()
        val scope = ScWatchdog::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(w) as CoroutineScope
        assertTrue(scope.coroutineContext.job.children.none { it.isActive })
    }
}
