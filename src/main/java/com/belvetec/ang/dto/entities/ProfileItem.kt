package com.belvetec.ang.dto.entities

/**
 * Профиль сервера из ссылки вида scheme://user@host:port?params#remarks.
 * password — id (vless) или пароль (trojan); params — параметры транспорта и безопасности.
 */
data class ProfileItem(
    var remarks: String = "",
    var protocol: String = "",
    var server: String = "",
    var port: Int = 0,
    var password: String = "",
    var params: Map<String, String> = emptyMap(),
    var subscriptionId: String? = null,
)
