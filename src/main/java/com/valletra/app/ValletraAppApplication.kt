/*
 * Holds the shared media headers, cache sizes and media-URL test, plus the Application class. At
 * startup it builds the container, creates the notification channel and schedules the daily
 * digests.
 */
package com.valletra.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.valletra.app.notification.AppNotifications
import com.valletra.app.notification.DailyNotificationScheduler

internal const val APP_BILIBILI_REFERER = "https://www.bilibili.com/"
internal const val APP_MEDIA_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 ValleTraApp/1.0"

internal const val APP_HTTP_CACHE_BYTES = 2L * 1024L * 1024L * 1024L
internal const val APP_VIDEO_CACHE_BYTES = 1024L * 1024L * 1024L

/**
 * The extension can appear anywhere in the lowercased URL, so "X.MP4?t=1" and query strings
 * containing ".png" both count as media.
 */
internal fun looksLikeMediaUrl(url: String): Boolean {
    val normalized = url.lowercase()
    return listOf(
        ".jpg",
        ".jpeg",
        ".png",
        ".webp",
        ".gif",
        ".bmp",
        ".avif",
        ".svg",
        ".mp4",
        ".webm",
        ".m3u8",
        ".mov",
        ".m4v"
    ).any(normalized::contains)
}

/**
 * Reading this before onCreate has set the container throws UninitializedPropertyAccessException.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as ValletraAppApplication).container

/**
 * Named in the manifest. Also hands WorkManager its configuration, so that WorkManager starts
 * on first use.
 */
class ValletraAppApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The container must exist before anything reads appContainer, so it is created first.
        container = AppContainer(this)
        AppNotifications.ensureChannel(this)
        // This runs on every process start, and each run replaces the pending digest jobs.
        DailyNotificationScheduler.schedule(this)
    }
}
