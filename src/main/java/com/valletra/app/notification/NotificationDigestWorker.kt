/*
 * Runs one digest check: it fetches the latest digest through the app container's repository,
 * posts it as a notification when its id differs from the stored one, records that id, and then
 * re-arms the daily slots. An IOException or HttpException from the fetch returns retry straight
 * away, so in that case nothing is posted and the slots are not re-armed by this run.
 */
package com.valletra.app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valletra.app.R
import com.valletra.app.appContainer
import java.io.IOException
import retrofit2.HttpException

/** Runs at each daily slot: posts the latest digest unless it was posted already. */
class NotificationDigestWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repository = applicationContext.appContainer.repository
        // newDigest yields null when the fetched id equals the stored id, which is how a digest is
        // posted only once.
        val digest = try {
            repository.newDigest()
        } catch (e: IOException) {
            return Result.retry()
        } catch (e: HttpException) {
            return Result.retry()
        }
        if (digest != null) {
            val notification = Notification.Builder(applicationContext, AppNotifications.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(digest.title)
                .setContentText(digest.summary)
                .build()
            // The notification id comes from the digest id's hash, so posting the same digest
            // again replaces it instead of adding one, and markNotified still runs when the
            // manager lookup returns null.
            applicationContext.getSystemService(NotificationManager::class.java)
                ?.notify(digest.id.hashCode(), notification)
            repository.markNotified(digest)
        }
        // The slots are one-time works, so each run arms the next ones.
        DailyNotificationScheduler.schedule(applicationContext)
        return Result.success()
    }
}
