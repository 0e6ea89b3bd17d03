/*
 * Downloads a subscription and turns each vless or trojan link in it into a ProfileItem tagged
 * with the subscription guid. updateConfigViaSub runs fetch, then decodeBase64, then parseLink on
 * each line. It hands the result to MmkvManager.replaceServers only when the result is not empty.
 * The network calls block, so SubscriptionUpdater runs this on its own thread.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionUpdateResult
import com.belvetec.ang.util.LogUtil
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

object AngConfigManager {
    private val SCHEMES = setOf("vless", "trojan")

    /** Загружает подписку и заменяет её серверы; при сбое загрузки старые серверы остаются. */
    fun updateConfigViaSub(sub: SubscriptionCache): SubscriptionUpdateResult {
        val body = try {
            fetch(sub.subscription.url, sub.subscription.requestHeaders)
        } catch (e: Exception) {
            LogUtil.e("AngConfigManager", "подписка не загружена: ${e.message}", e)
            return SubscriptionUpdateResult(0)
        }
        // Lines that fail to parse are dropped, so a body with no valid links yields zero profiles
        // and leaves the stored servers untouched.
        val profiles = decodeBase64(body).lines().mapNotNull { parseLink(it.trim(), sub.guid) }
        if (profiles.isNotEmpty()) MmkvManager.replaceServers(sub.guid, profiles)
        return SubscriptionUpdateResult(profiles.size)
    }

    private fun fetch(url: String, headers: String?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        // requestHeaders is a JSON object, for example {"x-hwid":"abc"} sets header x-hwid to abc;
        // invalid JSON throws here and counts as a failed download.
        headers?.let { JSONObject(it) }?.let { h -> h.keys().forEach { conn.setRequestProperty(it, h.optString(it)) } }
        try {
            // Any status other than 200 becomes an IOException, which updateConfigViaSub catches.
            if (conn.responseCode != 200) throw IOException("сервер ответил ${conn.responseCode}")
            return conn.inputStream.use { it.bufferedReader().readText() }
        } finally { conn.disconnect() }
    }

    /** base64 (обычный или url-safe, с '=' или без) → текст; иначе — текст как есть. */
    private fun decodeBase64(text: String): String = try {
        // Whitespace is stripped first so line-wrapped base64 still decodes; a plain list of links
        // contains ':' and therefore falls back to the original text.
        val s = text.filterNot(Char::isWhitespace).replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(s))
    } catch (_: IllegalArgumentException) {
        text
    }

    /** Ссылка scheme://user@host:port?params#remarks (vless, trojan). */
    private fun parseLink(line: String, subId: String): ProfileItem? = try {
        val uri = URI(line)
        val scheme = uri.scheme?.lowercase()
        // Host, a positive port and user info are required; a link without an explicit port gets
        // -1 from URI and is skipped.
        if (scheme !in SCHEMES || uri.host == null || uri.port <= 0 || uri.userInfo.isNullOrEmpty()) null
        else ProfileItem(
            remarks = uri.fragment?.takeIf { it.isNotBlank() } ?: uri.host,
            protocol = scheme!!,
            server = uri.host.removeSurrounding("[", "]"),
            port = uri.port,
            password = uri.userInfo,
            params = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                // Limit 2 keeps '=' inside values, so pbk=ab= stays ab=; pieces without '=' are
                // dropped, and a repeated key keeps its last value.
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            },
            subscriptionId = subId,
        )
    } catch (_: Exception) {
        null
    }
}
