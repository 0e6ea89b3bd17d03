/*
 * Applies a subscription URL and emits its result. On any exception it emits a sub message with ok
 * false and the error text.
 */
package com.belvetec.ang.ui.sc

import org.json.JSONObject

@Suppress("TooGenericExceptionCaught")
internal suspend fun setSub(activity: ScActivity, url: String) {
    activity.emit(
        try {
            activity.applySubAny(url)
        } catch (e: Exception) {
            JSONObject().put("type", "sub").put("ok", false).put("error", e.message ?: "Ошибка")
        }
    )
}
