package com.belvetec.ang.dto.entities

/** Подписка: ссылка и расписание обновления; requestHeaders — JSON-объект HTTP-заголовков. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var updateInterval: Int = 0,
    var requestHeaders: String? = null,
)
