/*
 * Keeps this installation's server account token in SharedPreferences and obtains, checks and
 * links it through a JSON-over-HTTP API. A guest token comes from autoRegister, which sends a
 * random per-install secret plus the device id. status() sends the stored token, caches the
 * returned status in last and records whether the account is a guest; adopt() swaps in a token
 * from linking, and linkCode() asks the server for a link code. Every request goes through the
 * blocking post(), which reports any exception as code 0 and a null body. The prefs flags decide
 * later behaviour: auto_reg_done stops repeated guest registration, and token_from_install permits
 * re-registration when the server rejects the token.
 */
package com.belvetec.ang.ui.sc

import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * did is called on each device and status request, so its value is read at request time, not
 * cached here.
 */
class ScAccount(
    private val prefs: SharedPreferences,
    private val did: () -> String
) {
    companion object {
        private const val BASE = "https://app-host.example/app/api/v1/"
        private const val K_SECRET = "inst_secret"      // секрет установки
        private const val K_TOKEN = "auth_token"        // серверный токен
        private const val K_FROM_INSTALL = "token_from_install"
        private const val K_REG_DONE = "auto_reg_done"  // auto-register уже завершён
        private const val K_GUEST = "acc_guest"         // текущий token — гостевой?
        val BAD_STATES = setOf("expired", "blocked", "device_limit", "no_account")
    }

    /**
     * last is written by autoRegister, status and adopt; Volatile makes a write on one thread
     * visible to readers on another.
     */
    @Volatile
    var last: JSONObject? = null
        private set

    /**
     * An unset token reads as "", so every "no token" check in this class is an emptiness test.
     */
    val token: String get() = prefs.getString(K_TOKEN, "") ?: ""

    /** Токен можно заменить: он пуст или гостевой (app_only и не paid). */
    val replaceable: Boolean
        get() = token.isEmpty() || prefs.getBoolean(K_GUEST, false)

    /**
     * The account counts as a guest only when app_only is true and paid is false; a null status
     * leaves the stored flag unchanged.
     */
    private fun rememberKind(st: JSONObject?) {
        if (st == null) return
        prefs.edit().putBoolean(K_GUEST,
            st.optBoolean("app_only") && !st.optBoolean("paid")).apply()
    }

    /** Нужен ли гостевой вход: нет подписки, нет токена и авто-регистрация
     *  ещё не завершена. */
    fun needsAutoRegister(hasSub: Boolean): Boolean =
        !hasSub && token.isEmpty() && !prefs.getBoolean(K_REG_DONE, false)

    /** Секрет установки — base64url(32) без '='. */
    private fun secret(): String {
        // A stored value is reused only if it has at least 32 characters; 32 random bytes in
        // unpadded base64url give 43 characters, so a freshly generated secret always passes.
        prefs.getString(K_SECRET, null)?.takeIf { it.length >= 32 }?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val s = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        prefs.edit().putString(K_SECRET, s).apply()
        return s
    }

    /** POST JSON на BASE + path; при любой ошибке — 0 to null. */
    private fun post(path: String, body: JSONObject, auth: String? = null): Pair<Int, JSONObject?> {
        // Declared outside try so that finally can disconnect even when a later step throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(BASE + path).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (!auth.isNullOrEmpty()) conn.setRequestProperty("X-App-Token", auth)
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // For codes 400 and above the body comes from errorStream, so server error JSON (for
            // example the error field linkCode reads) still reaches callers.
            val raw = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.bufferedReader().readText() }.orEmpty()
            code to runCatching { JSONObject(raw) }.getOrNull()
        } catch (e: Exception) {
            // Timeouts (6 s connect, 8 s read) and any other exception all become code 0.
            0 to null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Гостевой аккаунт этой установки:
     * POST /device {secret, did, platform} → {ok, token, status}.
     */
    fun autoRegister(): Boolean {
        val (code, j) = post(
            "device", JSONObject().put("secret", secret()).put("did", did()).put("platform", "android")
        )
        if (code == 200 && j != null && j.optBoolean("ok")) {
            val t = j.optString("token")
            // An empty token fails without setting auto_reg_done, so the attempt can be repeated.
            if (t.isEmpty()) return false
            prefs.edit()
                .putString(K_TOKEN, t)
                .putBoolean(K_FROM_INSTALL, true)
                .putBoolean(K_REG_DONE, true)
                .apply()
            j.optJSONObject("status")?.let { st -> last = st; rememberKind(st) }
            return true
        }
        // 429, 400 или known_device — авто-попытка окончена;
        // сбой сети (code 0) — нет.
        if (code == 429 || code == 400 || j?.optBoolean("known_device") == true) {
            prefs.edit().putBoolean(K_REG_DONE, true).apply()
        }
        return false
    }

    /** Принять токен связки. */
    fun adopt(t: String) {
        val tt = t.trim()
        // Tokens longer than 100 characters, or equal to the current one, are ignored; an empty
        // string clears the token and also clears last.
        if (tt.length > 100 || tt == token) return
        // токен станет «не из установки», авто-регистрация больше не нужна
        prefs.edit()
            .putString(K_TOKEN, tt)
            .putBoolean(K_FROM_INSTALL, false)
            .putBoolean(K_REG_DONE, true)
            .putBoolean(K_GUEST, false)
            .apply()
        if (tt.isEmpty()) last = null
    }

    /** POST status с текущим токеном; null — статус не получен.
     *  Установочный токен при 401 или state "relogin" перерегистрируется. */
    fun status(): JSONObject? {
        if (token.isEmpty()) return null
        val (code, resp) = post(
            "status",
            JSONObject().put("did", did()).put("platform", "android"),
            token
        )
        // Read before autoRegister runs, because autoRegister sets this flag to true.
        val fromInstall = prefs.getBoolean(K_FROM_INSTALL, false)
        if (code == 401) {
            // After re-registration, last holds the new status, or the previous one if the
            // response carried none.
            if (fromInstall && autoRegister()) return last
            prefs.edit().putString(K_TOKEN, "").apply()
            return null
        }
        // A non-200 answer, an unparsable body or a missing status object returns null and leaves
        // last untouched.
        val j = (if (code == 200 && resp != null) resp.optJSONObject("status") else null)
            ?: return null
        if (j.optString("state") == "relogin" && fromInstall) {
            return if (autoRegister()) last else null
        }
        last = j
        rememberKind(j)
        return j
    }

    /** Код связки: (code, url) при успехе, иначе (null, причина). */
    fun linkCode(): Pair<String?, String> {
        if (token.isEmpty()) return null to "Сначала войди в приложение"
        val (code, j) = post("link", JSONObject(), token)
        if (code == 200 && j != null && j.optBoolean("ok"))
            return j.optString("code") to j.optString("url")
        // The server's error text is preferred; code 0 or a body without error falls back to the
        // no-connection message.
        return null to (j?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Нет связи с сервером")
    }
}
