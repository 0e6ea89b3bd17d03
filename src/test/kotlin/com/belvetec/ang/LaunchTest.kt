/*
 * Checks the first launch: the home page load, the user agent and version the page sees, and the
 * defaults written to settings, then that a second launch keeps the values the user changed
 * instead of writing the defaults again.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.sc.ScActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Page
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() {
        Phone.reset()
        Phone.installApps()
    }

    @Test
    fun firstLaunchLoadsHomeAndStoresDefaultsOnce() {
        Phone.launch()
        assertTrue(RuntimeEnvironment.getApplication() === AngApplication.application)
        // The default direct app set is awaited together with the first URL rather than read at
        // once.
        assertTrue(Phone.await { Page.urls.isNotEmpty() && MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.isNotEmpty() == true })
        assertEquals("https://primary.example/app/?native=1", Page.urls[0])
        // The user agent ends with the app's token and the same version that the bridge reports.
        assertTrue(Phone.web.settings.userAgentString.endsWith(" SiberiaConnectApp/1.2.3"))
        assertEquals("1.2.3", Phone.bridge.version())
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy", false))
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
        assertTrue(MmkvManager.decodeSettingsBool("pref_speed_enabled", false))
        assertEquals(setOf("ru.sberbankmobile", "org.example.notes"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertEquals(JSONArray(ScActivity.RU_ROUTING).toString(), SettingsManager.routingRulesets().toString())

        // Each default is changed before relaunching; the checks after settle show that the second
        // launch left all three as changed.
        Phone.bridge.setDirect(true, """["org.example.notes"]""")
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        SettingsManager.resetRoutingRulesets(ScActivity.BASE_ROUTING)
        Phone.activity!!.pause().stop().destroy()
        Phone.launch()
        Phone.settle()
        assertEquals(setOf("org.example.notes"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertTrue(!MmkvManager.decodeSettingsBool("pref_speed_enabled", true))
        assertEquals(JSONArray(ScActivity.BASE_ROUTING).toString(), SettingsManager.routingRulesets().toString())
    }
}
