/*
 * Enqueues one one-shot digest job for each slot, delayed until the next 12:20 or 21:30 local
 * time. Unique names with REPLACE mean a new call cancels each pending slot job, so jobs never
 * stack. Each job runs once, and nothing here schedules it again.
 */
package com.valletra.app.notification

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration
import java.time.LocalDateTime

object DailyNotificationScheduler {
    // Slot name to (hour, minute) of the daily notification time.
    private val slots = listOf(
        "midday" to Pair(12, 20),
        "night" to Pair(21, 30),
    )

    fun schedule(context: Context) {
        for ((name, time) in slots) {
            val request = OneTimeWorkRequestBuilder<NotificationDigestWorker>()
                .setInitialDelay(delayUntil(time.first, time.second))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "valletra-notify-$name",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }

    // Time from now to the next occurrence of hour:minute, today or tomorrow.
    private fun delayUntil(hour: Int, minute: Int): Duration {
        val now = LocalDateTime.now()
        var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // Equal counts as past. At exactly 12:20:00 the midday slot moves to tomorrow, while at
        // 12:19:00 the delay is one minute.
        if (!next.isAfter(now)) {
            next = next.plusDays(1)
        }
        return Duration.between(now, next)
    }
}
