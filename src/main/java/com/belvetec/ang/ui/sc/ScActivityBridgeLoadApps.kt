/*
 * Emits the apps JSON. If that throws, it emits an apps-type message with the exception text
 * instead.
 */
package com.belvetec.ang.ui.sc

import org.json.JSONObject

@Suppress("TooGenericExceptionCaught")
internal suspend fun loadApps(activity: ScActivity) {
    activity.emit(try { activity.appsJson() } catch (e: Exception) { JSONObject().put("type", "apps").put("error", e.message ?: "Ошибка") })
}
