/*
 * Reads and writes named settings through MmkvManager and supplies their defaults: the delay-test
 * URL, routing rulesets kept as a JSON array string, and VPN mode.
 */
package com.belvetec.ang.handler

import org.json.JSONArray

object SettingsManager {
    const val PREF_VPN_MODE = "pref_vpn_mode"
    const val PREF_DELAY_TEST_URL = "pref_delay_test_url"
    private const val PREF_ROUTING_RULESETS = "pref_routing_rulesets"
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    /** URL проверки задержки; пусто — по умолчанию. */
    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString(PREF_DELAY_TEST_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL

    /** Заменяет правила маршрутизации JSON-массивом [{remarks, outboundTag, domain|ip|port|network|protocol}]. */
    fun resetRoutingRulesets(json: String) {
        // Parsing first means invalid JSON throws before anything is saved.
        MmkvManager.encodeSettings(PREF_ROUTING_RULESETS, JSONArray(json).toString())
    }

    /**
     * If nothing has been saved this yields an empty array, and getV2rayConfig then builds no
     * rules.
     */
    fun routingRulesets(): JSONArray =
        JSONArray(MmkvManager.decodeSettingsString(PREF_ROUTING_RULESETS) ?: "[]")

    /** VPN (TUN) или только локальный прокси; по умолчанию VPN. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsBool(PREF_VPN_MODE, true)
}
