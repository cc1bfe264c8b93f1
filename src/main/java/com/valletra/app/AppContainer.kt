/*
 * Builds the app's shared objects: an OkHttp client with a disk cache and two media interceptors,
 * a Retrofit API on a logging copy of that client, the repository, and a Media3 video cache. On
 * each request, one interceptor adds Referer and User-Agent headers for media hosts. The other
 * runs at the network level and rewrites cache headers on successful media responses, so the HTTP
 * cache keeps them. Images go through the base client without logging.
 */
package com.valletra.app

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.network.AppApi
import com.valletra.app.data.repository.AppRepository
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * If the URL fails to parse, this is empty, and the blank check in the request interceptor
     * turns off the base-host branch.
     */
    private val baseHost = "https://www.media-site.example/".toHttpUrlOrNull()?.host?.lowercase().orEmpty()
    private val httpCacheDir = File(appContext.cacheDir, "valletra-http-cache").apply { mkdirs() }
    private val httpCache = Cache(httpCacheDir, APP_HTTP_CACHE_BYTES)
    val prefs = UserPrefs(appContext)
    /**
     * Unknown JSON keys are skipped, and absent fields decode as null for nullable properties, so
     * extra or missing server fields do not fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    private val mediaRequestInterceptor = Interceptor { chain ->
        val original = chain.request()
        val url = original.url.toString()
        val rawHost = original.url.host.lowercase()
        val builder = original.newBuilder()
        when {
            "hdslb.com" in rawHost || "bilibili.com" in rawHost -> {
                builder
                    .url(original.url.newBuilder().scheme("https").build())
                    .header("Referer", APP_BILIBILI_REFERER)
                    .header("User-Agent", APP_MEDIA_USER_AGENT)
                    .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
            }

            baseHost.isNotBlank() && rawHost == baseHost && looksLikeMediaUrl(url) -> {
                builder
                    .header("Referer", "https://www.media-site.example/")
                    .header("User-Agent", APP_MEDIA_USER_AGENT)
            }
        }
        // A request that matches neither branch goes out unchanged.
        chain.proceed(builder.build())
    }

    // Lets media responses, errors aside, be cached for 30 days regardless of the server's headers.
    private val mediaCacheInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        // Error responses and non-media URLs keep the server's own headers and are cached, or not,
        // as the server says.
        if (response.code >= 400 || !looksLikeMediaUrl(request.url.toString())) return@Interceptor response
        response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=2592000, immutable")
            .build()
    }

    private val baseHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(httpCache)
            .addInterceptor(mediaRequestInterceptor)
            .addNetworkInterceptor(mediaCacheInterceptor)
            .build()
    }

    val coilImageClient: OkHttpClient by lazy { baseHttpClient }

    /**
     * The copy shares the base client's cache, pool and interceptors, and adds logging only for
     * API traffic.
     */
    private val client: OkHttpClient by lazy {
        baseHttpClient.newBuilder()
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
    }

    /**
     * Retrofit is built eagerly, so creating the container already starts the lazy client chain.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://www.media-site.example/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val api: AppApi = retrofit.create(AppApi::class.java)
    val repository = AppRepository(api, prefs)
    /**
     * A Media3 SimpleCache may have only one instance per folder, so this one must be shared. It
     * evicts the least recently used data past 1 GiB.
     */
    val videoCache: SimpleCache by lazy {
        SimpleCache(
            File(appContext.cacheDir, "valletra-video-cache"),
            LeastRecentlyUsedCacheEvictor(APP_VIDEO_CACHE_BYTES),
            StandaloneDatabaseProvider(appContext),
        )
    }
}
