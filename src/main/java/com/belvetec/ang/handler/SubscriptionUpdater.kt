/*
 * Schedules one repeating alarm per subscription and refreshes that subscription when the alarm
 * fires. syncOne and the alarm identify the subscription by its guid in the intent data.
 * UpdateReceiver reads the guid back and runs AngConfigManager.updateConfigViaSub on a background
 * thread.
 */
package com.belvetec.ang.handler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.belvetec.ang.dto.entities.SubscriptionCache

/** Периодическое обновление подписок по AlarmManager. */
object SubscriptionUpdater {

    /** Ставит (autoUpdate) или снимает обновление подписки каждые updateInterval минут. */
    fun syncOne(context: Context, guid: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The request code is always 0, so only the guid in the data URI keeps one subscription's
        // alarm apart from another's, for both setting and cancel.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, UpdateReceiver::class.java).setData(Uri.fromParts("sub", guid, null)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val item = MmkvManager.decodeSubscription(guid)
        if (item != null && item.autoUpdate && item.updateInterval > 0) {
            // Minutes become milliseconds, so 60 gives 3,600,000 ms, and the first firing comes
            // one period from now.
            val period = item.updateInterval * 60_000L
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, period, pi)
        } else {
            am.cancel(pi)
        }
    }

    class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val guid = intent.data?.schemeSpecificPart ?: return
            val item = MmkvManager.decodeSubscription(guid) ?: return
            // goAsync keeps the broadcast alive while the download runs, and finish is called even
            // if the update throws.
            val pending = goAsync()
            Thread {
                try {
                    AngConfigManager.updateConfigViaSub(SubscriptionCache(guid, item))
                } finally {
                    pending.finish()
                }
            }.start()
        }
    }
}
