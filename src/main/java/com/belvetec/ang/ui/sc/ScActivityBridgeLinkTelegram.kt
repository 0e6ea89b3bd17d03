/*
 * Gets a link code and URL from the account. Without a code, the second value is shown as a toast.
 * Otherwise a non-empty URL is opened and a toast gives the /link command.
 */
package com.belvetec.ang.ui.sc

import org.json.JSONObject

internal suspend fun linkTelegram(activity: ScActivity) {
    val (code, url) = activity.account.linkCode()
    if (code == null) {
        activity.emit(JSONObject().put("type", "toast").put("text", url))
        return
    }
    if (url.isNotEmpty()) activity.runOnUiThread { activity.openExternal(url) }
    activity.emit(
        JSONObject().put("type", "toast")
            .put("text", "Открыл бота. Если не открылся — отправь ему /link $code")
    )
}
