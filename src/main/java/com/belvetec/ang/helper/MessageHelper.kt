/*
 * Sends broadcasts inside the app, each carrying an int code under the extra key and text under
 * the extra content. The screen listens on ACTION_ACTIVITY and ScVpnService listens on
 * ACTION_SERVICE.
 */
package com.belvetec.ang.helper

import android.content.Context
import android.content.Intent

/** Сообщения между экраном и VPN-сервисом (broadcast внутри приложения). */
object MessageHelper {
    const val ACTION_ACTIVITY = "com.siberiaconnect.vpn.action.activity"
    const val ACTION_SERVICE = "com.siberiaconnect.vpn.action.service"

    /** 1 — сообщи состояние, 2 — экран закрыт. */
    fun sendMsg2Service(ctx: Context, what: Int, content: String) = send(ctx, ACTION_SERVICE, what, content)

    /** 11/12 — запущено/не запущено, 31/32 — запуск удался/не удался (content — причина), 41 — остановлено. */
    fun sendMsg2UI(ctx: Context, what: Int, content: String) = send(ctx, ACTION_ACTIVITY, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: String) {
        // setPackage limits delivery to this app's own receivers.
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
    }
}
