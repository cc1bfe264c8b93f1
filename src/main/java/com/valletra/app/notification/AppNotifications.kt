/*
 * Registers the channel that digest notifications post to. Android keeps the user's settings for
 * an existing channel ID, so calling this again is harmless.
 */
package com.valletra.app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object AppNotifications {
    const val CHANNEL_ID = "valletra_digest"

    fun ensureChannel(context: Context) {
        // Without a notification manager, no channel is created and the method returns silently.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ValleTra 更新提醒",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "每天中午和晚上拉取最新采集摘要"
        }
        manager.createNotificationChannel(channel)
    }
}
