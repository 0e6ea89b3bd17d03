/*
 * Stores app data in four private SharedPreferences files. SUB maps a subscription guid to
 * SubscriptionItem JSON, and PROFILE maps a server guid to ProfileItem JSON. SERVER_LIST maps a
 * subscription guid to a JSON array of its server guids, and SETTING holds the selected server and
 * plain settings. Every file is reached through AngApplication.application, so this object works
 * only after the Application's onCreate. All writes use apply, which returns before the disk write
 * finishes.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import java.util.UUID

/** Постоянное хранилище приложения: подписки, серверы и настройки (SharedPreferences, объекты — JSON). */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_START_ON_BOOT = "pref_start_on_boot"
    private val gson = Gson()

    private fun kv(name: String): SharedPreferences =
        AngApplication.application.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val subStorage get() = kv("SUB")
    private val profileStorage get() = kv("PROFILE")
    private val serverListStorage get() = kv("SERVER_LIST")
    private val settingsStorage get() = kv("SETTING")

    // ── Подписки ──

    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.all.mapNotNull { (guid, json) ->
            (json as? String)?.let { SubscriptionCache(guid, gson.fromJson(it, SubscriptionItem::class.java)) }
        }

    fun decodeSubscription(guid: String): SubscriptionItem? =
        subStorage.getString(guid, null)?.let { gson.fromJson(it, SubscriptionItem::class.java) }

    /** Сохраняет подписку; пустой guid — новая подписка. Возвращает её guid. */
    fun encodeSubscription(guid: String, item: SubscriptionItem): String {
        // An empty guid creates a new random UUID key; a non-empty guid overwrites that
        // subscription.
        val key = guid.ifEmpty { UUID.randomUUID().toString() }
        subStorage.edit().putString(key, gson.toJson(item)).apply()
        return key
    }

    // ── Серверы ──

    /** guid серверов подписки в её порядке. */
    fun decodeServerList(subId: String): MutableList<String> =
        serverListStorage.getString(subId, null)
            ?.let { gson.fromJson(it, Array<String>::class.java).toMutableList() } ?: mutableListOf()

    fun decodeServerConfig(guid: String): ProfileItem? =
        profileStorage.getString(guid, null)?.let { gson.fromJson(it, ProfileItem::class.java) }

    /** Заменяет серверы подписки; у неизменившегося сервера остаётся прежний guid. */
    fun replaceServers(subId: String, profiles: List<ProfileItem>) {
        // Old servers are indexed by their decoded profile, so a new profile equal in every field,
        // remarks and params included, keeps its old guid; for example, old [g1→A, g2→B] and new
        // [B, C] give [g2, fresh guid], and g1 goes away.
        val old = decodeServerList(subId).associateBy { decodeServerConfig(it) }
        val edit = profileStorage.edit()
        // All old entries are removed first, and kept guids are written again in the same editor,
        // so only the dropped servers disappear.
        old.values.forEach { edit.remove(it) }
        val guids = profiles.map { p ->
            (old[p] ?: UUID.randomUUID().toString()).also { edit.putString(it, gson.toJson(p)) }
        }
        edit.apply()
        // The guid list is rewritten in the new order even when every guid is kept.
        serverListStorage.edit().putString(subId, gson.toJson(guids)).apply()
    }

    /**
     * Null until a server has been selected.
     */
    fun getSelectServer(): String? = settingsStorage.getString(KEY_SELECTED_SERVER, null)

    fun setSelectServer(guid: String) {
        settingsStorage.edit().putString(KEY_SELECTED_SERVER, guid).apply()
    }

    // ── Настройки ──

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.edit().putBoolean(key, value).apply()
    }

    fun encodeSettings(key: String, value: String) {
        settingsStorage.edit().putString(key, value).apply()
    }

    fun encodeSettings(key: String, value: MutableSet<String>) {
        settingsStorage.edit().putStringSet(key, value).apply()
    }

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean =
        settingsStorage.getBoolean(key, defaultValue)

    fun decodeSettingsString(key: String): String? = settingsStorage.getString(key, null)

    /**
     * Returns a copy, so callers may change the set without touching the one SharedPreferences
     * handed out.
     */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? =
        settingsStorage.getStringSet(key, null)?.toMutableSet()

    fun decodeStartOnBoot(): Boolean = decodeSettingsBool(KEY_START_ON_BOOT, false)

    fun encodeStartOnBoot(startOnBoot: Boolean) = encodeSettings(KEY_START_ON_BOOT, startOnBoot)
}
