package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionCache
import java.net.URI

/**
 * Основная блокировка доступа.
 *
 * Приложение подключается ТОЛЬКО к ключам из разрешённых подписок.
 * Подписка считается «нашей», если её URL указывает на один из разрешённых хостов.
 * Ключи из любых других источников (в т.ч. добавленные вручную) не запускаются.
 */
object ScLock {

    /** Включение блокировки. */
    val ENABLED = true

    /** Разрешённые хосты серверов. */
    val ALLOWED_HOSTS: Set<String> = setOf(
        "mirror-a.example",
        "mirror-b.example",
        "mirror-c.example"
    )

    /**
     * Запасные authority подписок, используемые в [subCandidates].
     * Формат: host[:port], запрашиваются по HTTPS.
     */
    val SUB_AUTHORITIES: List<String> = listOf(
        "mirror-a.example:2096",
        "mirror-c.example:9443"
    )

    /**
     * Список URL кандидатов для подписки: сначала исходный, затем — те же
     * путь/query на остальных authority из [SUB_AUTHORITIES]. Если authority исходного URL
     * не входит в [SUB_AUTHORITIES] — возвращается только он (без фейловера).
     */
    fun subCandidates(url: String?): List<String> {
        if (url.isNullOrBlank()) return emptyList()
        if (!isAllowedSubUrl(url)) return listOf(url)
        // An unparseable URL is still returned as the only candidate, so the caller tries it as
        // given.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return listOf(url)
        val authority = uri.rawAuthority ?: return listOf(url)
        // The match is exact on host and port, so "mirror-a.example" without ":2096" gets no
        // failover.
        if (SUB_AUTHORITIES.none { it == authority }) return listOf(url)
        val pathAndQuery = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
        return listOf(url) + SUB_AUTHORITIES
            .filter { it != authority }
            .map { "https://$it$pathAndQuery" }
    }

    /** true, если URL подписки ведёт на один из наших хостов по https и не содержит userinfo. */
    fun isAllowedSubUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val uri = URI(url.trim())
            // The port is not checked, so any port on an allowed host passes. A parse error gives
            // false.
            uri.scheme.equals("https", ignoreCase = true) &&
                ALLOWED_HOSTS.contains((uri.host ?: "").lowercase()) &&
                uri.userInfo == null
        }.getOrDefault(false)
    }

    /** Наша ли это подписка (по URL). */
    fun isOurSub(sub: SubscriptionCache?): Boolean {
        if (sub == null) return false
        return isAllowedSubUrl(sub.subscription.url)
    }

    /** Множество id наших подписок. */
    fun ourSubIds(): Set<String> {
        // Subscriptions are decoded again on every call.
        return MmkvManager.decodeSubscriptions()
            .filter { isOurSub(it) }
            .map { it.guid }
            .toSet()
    }

    /** Можно ли запустить профиль. */
    fun canRun(guid: String?): Boolean {
        // When disabled, any guid runs, even null.
        if (!ENABLED) return true
        if (guid.isNullOrEmpty()) return false
        val item = MmkvManager.decodeServerConfig(guid) ?: return false
        // Profiles with no subscription id, such as those added by hand, are refused.
        val subId = item.subscriptionId ?: return false
        return ourSubIds().contains(subId)
    }

    /** Имя подписки. */
    const val SUB_NAME = "Taiga Net"

    /** Сообщение об отказе для чужого ключа. */
    const val DENIED_KEY = "Это не ключ Taiga Net"

    /** Сообщение об отказе в запуске чужого сервера. */
    const val DENIED_RUN = "Можно подключаться только к серверам Taiga Net"
}
