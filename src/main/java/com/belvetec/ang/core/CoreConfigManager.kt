/*
 * Builds Xray-format JSON configs from a stored server profile looked up by guid. Both builders
 * decode the profile through MmkvManager and return ConfigResult(false) when it is absent.
 * Otherwise both use outbound(), which turns the profile's protocol and query parameters into one
 * outbound tagged proxy. The speed-test variant holds only that outbound. The full variant adds a
 * local socks inbound, direct and block outbounds, and the routing rules read from
 * SettingsManager.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.entities.ConfigResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import org.json.JSONArray
import org.json.JSONObject

/** Конфигурация ядра (формат Xray) для сервера. */
object CoreConfigManager {
    /**
     * Port of the socks inbound in the full config, which listens only on the loopback address.
     */
    const val SOCKS_PORT = 10808

    /** Только исходящий proxy — для замера задержки. */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        return ConfigResult(true, JSONObject().put("outbounds", JSONArray().put(outbound(profile))).toString())
    }

    /** Полная конфигурация: локальный socks, proxy/direct/block и правила маршрутизации из настроек. */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val rulesets = SettingsManager.routingRulesets()
        val rules = JSONArray()
        for (i in 0 until rulesets.length()) {
            // Each rule is copied through its JSON text, so dropping remarks and adding type never
            // alter the array from routingRulesets; for example {remarks:Ads, outboundTag:block,
            // domain:[...]} becomes {outboundTag:block, domain:[...], type:field}.
            val rule = JSONObject(rulesets.getJSONObject(i).toString())
            rule.remove("remarks")
            rules.put(rule.put("type", "field"))
        }
        // The proxy outbound comes first, so traffic that no rule matches leaves through it;
        // sniffing on http and tls lets domain rules see the requested host name.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "socks").put("protocol", "socks")
                .put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                .put("settings", JSONObject().put("udp", true))
                .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))))
            .put("outbounds", JSONArray().put(outbound(profile))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
        return ConfigResult(true, config.toString())
    }

    private fun outbound(p: ProfileItem): JSONObject {
        val q = p.params
        // Trojan gets a servers entry carrying the password, while every other protocol gets a
        // vnext user whose id is the password, with encryption none and an empty flow by default.
        val settings = if (p.protocol == "trojan") {
            JSONObject().put("servers", JSONArray().put(JSONObject()
                .put("address", p.server).put("port", p.port).put("password", p.password)))
        } else {
            JSONObject().put("vnext", JSONArray().put(JSONObject()
                .put("address", p.server).put("port", p.port)
                .put("users", JSONArray().put(JSONObject().put("id", p.password)
                    .put("encryption", q["encryption"] ?: "none").put("flow", q["flow"] ?: "")))))
        }
        val network = q["type"] ?: "tcp"
        // A trojan link without a security parameter still gets tls, while other protocols get
        // none, and none adds no tls or reality block.
        val security = q["security"] ?: if (p.protocol == "trojan") "tls" else "none"
        val stream = JSONObject().put("network", network).put("security", security)
        // The server name falls back from sni to host to the server address, so host=h with no sni
        // gives serverName h.
        val sni = q["sni"] ?: q["host"] ?: p.server
        // For tls, alpn=h2,http/1.1 becomes the array [h2, http/1.1]; without alpn that key is
        // left out.
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", sni)
                .put("fingerprint", q["fp"] ?: "chrome")
                .apply { q["alpn"]?.let { put("alpn", JSONArray(it.split(','))) } })
            "reality" -> stream.put("realitySettings", JSONObject().put("serverName", sni)
                .put("fingerprint", q["fp"] ?: "chrome").put("publicKey", q["pbk"] ?: "")
                .put("shortId", q["sid"] ?: "").put("spiderX", q["spx"] ?: ""))
        }
        // Only ws and grpc get transport settings; tcp and any other type keep just the network
        // name.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", q["path"] ?: "/")
                .put("headers", JSONObject().put("Host", q["host"] ?: "")))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", q["serviceName"] ?: ""))
        }
        // Routing rules refer to this server by the tag proxy.
        return JSONObject().put("tag", "proxy").put("protocol", p.protocol)
            .put("settings", settings).put("streamSettings", stream)
    }
}
