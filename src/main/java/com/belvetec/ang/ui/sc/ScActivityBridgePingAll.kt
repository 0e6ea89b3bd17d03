/*
 * Measures every server in our subscription, then clears the pinging flag and emits a pings event,
 * even when measuring fails or there is no subscription.
 */
package com.belvetec.ang.ui.sc

import com.belvetec.ang.handler.MmkvManager
import org.json.JSONObject

internal suspend fun pingAll(activity: ScActivity) {
    runCatching {
        val sub = activity.ourSub()
        val guids = sub?.let { MmkvManager.decodeServerList(it.guid) } ?: return@runCatching
        if (guids.isNotEmpty()) activity.measureAll(guids)
    }
    activity.pinging = false
    activity.emit(JSONObject().put("type", "pings"))
}
