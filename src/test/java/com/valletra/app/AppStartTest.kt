/*
 * Robolectric checks of app start-up. They confirm that the Application's container is what
 * appContainer returns, that exactly one notification channel exists with the expected id, name
 * and description, and that the manifest's label, icon and theme and the drawables resolve. They
 * also confirm that scheduling leaves one pending unique work per daily slot, delayed to its next
 * wall-clock time.
 */
package com.valletra.app

import android.app.NotificationManager
import androidx.work.WorkManager
import com.valletra.app.notification.DailyNotificationScheduler
import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startBuildsContainerChannelAndResources() {
        assertSame((app as ValletraAppApplication).container, app.appContainer)

        // single() fails when there are no channels or more than one, so this also proves no extra
        // channel was created.
        val channel = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single()
        assertEquals(listOf("valletra_digest", "ValleTra 更新提醒", "每天中午和晚上拉取最新采集摘要"),
            listOf(channel.id, channel.name, channel.description))

        assertEquals("ValleTra", app.getString(R.string.app_name))
        assertEquals(listOf(R.string.app_name, R.mipmap.ic_launcher, R.style.Theme_ValleTra),
            app.applicationInfo.run { listOf(labelRes, icon, theme) })
        // getDrawable throws when a resource can't be loaded, so this loop passes only if both
        // drawables load.
        listOf(R.drawable.ic_notification, R.mipmap.ic_launcher_round).forEach { app.getDrawable(it) }
    }

    @Test
    fun eachSlotIsOneWorkDelayedToItsNextTime() {
        DailyNotificationScheduler.schedule(app)
        // Each slot name is paired with its expected hour and minute.
        for ((name, time) in listOf("midday" to (12 to 20), "night" to (21 to 30))) {
            // Each unique work may keep finished entries, so only the single unfinished one is
            // checked.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("valletra-notify-$name").get()
                .single { !it.state.isFinished }
            // A delay between one millisecond and one day means the work targets the next
            // occurrence of the slot, never a past one.
            assertTrue(work.initialDelayMillis in 1..Duration.ofDays(1).toMillis())
            // For example, at 13:00 the midday delay is about 23h20m, and adding it to now lands
            // on 12:20 the next day.
            val runsAt = LocalDateTime.now().plus(Duration.ofMillis(work.initialDelayMillis))
            assertEquals(time, runsAt.hour to runsAt.minute)
        }
    }
}
