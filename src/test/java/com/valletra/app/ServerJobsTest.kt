package com.valletra.app

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.valletra.app.notification.NotificationDigestWorker
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs that reach the server, played by an https MockWebServer for the names in src/test/hosts. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    companion object {
        lateinit var server: MockWebServer

        // Trusts the server's certificate before the Application (and its container's client) exists.
        @BeforeClass @JvmStatic fun startServer() {
            // Both names are subject alternative names, so hostname checks pass for either host.
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("www.media-site.example")
                .addSubjectAlternativeName("i0.hdslb.com")
                .build()
            // load(null) creates an empty store, the certificate is added, and the store is
            // written with the same password that is set as a property below.
            val trustStore = File.createTempFile("trust", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("test", certificate.certificate)
                trustStore.outputStream().use { store(it, "secret".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
            server = MockWebServer()
            val sockets = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
            sockets.createSocket().close() // loads the JDK's TLS classes before Conscrypt leads the providers
            // false keeps the server from acting as a CONNECT tunnel proxy, so it answers requests
            // directly.
            server.useHttps(sockets, false)
            // Port 443 lets https URLs without an explicit port reach this server.
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        }

        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null response enqueues nothing, for requests that are expected to be served from cache.
     * The body is read to the end so the response is fully consumed before the next call.
     */
    private fun get(url: String, response: MockResponse? = MockResponse()) {
        response?.let(server::enqueue)
        app.appContainer.coilImageClient.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
    }

    @Test
    fun digestIsPostedOnceAndFailedFetchRetries() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Each run enqueues exactly one response, then calls doWork directly without going through
        // WorkManager.
        fun runWorker(response: MockResponse): Result {
            server.enqueue(response)
            return runBlocking { TestListenableWorkerBuilder<NotificationDigestWorker>(app).build().doWork() }
        }
        // The extra key checks that an unknown field does not make parsing fail.
        val digest = MockResponse().setBody("""{"id":"d7","title":"今日摘要","summary":"3 个新视频","extra":1}""")

        assertEquals(Result.success(), runWorker(digest))
        assertEquals(listOf("valletra_digest", R.drawable.ic_notification, "今日摘要", "3 个新视频"),
            shadowOf(manager).allNotifications.single().run {
                listOf(channelId, smallIcon.resId, extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))
            })

        // Clearing the posted notifications lets the size check below see only what the next two
        // runs post.
        manager.cancelAll()
        // The second run with id d7 finds it already notified, so it succeeds without posting.
        assertEquals(Result.success(), runWorker(digest))
        // A 500 status ends in retry, not failure.
        assertEquals(Result.retry(), runWorker(MockResponse().setResponseCode(500)))
        assertEquals(0, shadowOf(manager).size())
        // Takes all three requests so they are not left for later tests.
        repeat(3) { server.takeRequest() }
    }

    @Test
    fun mediaRequestsCarryRefererAndUserAgent() {
        fun headers() = server.takeRequest().run { listOf(getHeader("Referer"), getHeader("User-Agent"), getHeader("Accept")) }
        get("http://i0.hdslb.com/bfs/cover.jpg")
        assertEquals(listOf("https://www.bilibili.com/", APP_MEDIA_USER_AGENT, "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"), headers())
        get("https://www.media-site.example/img/a.PNG?w=1")
        // An image path on the media site, with an upper-case extension and a query, gets the site
        // origin as Referer but no Accept header.
        assertEquals(listOf("https://www.media-site.example/", APP_MEDIA_USER_AGENT, null), headers())
        get("https://www.media-site.example/api/list")
        // A non-media path gets no Referer and the client's default User-Agent.
        assertEquals(listOf(null, "okhttp/4.12.0", null), headers())
    }

    @Test
    fun onlyFoundMediaIsCachedWhateverTheServerSays() {
        val noStore = MockResponse().setHeader("Cache-Control", "no-store")
        get("https://www.media-site.example/v/clip.mp4", noStore)
        get("https://www.media-site.example/v/clip.mp4", null)
        repeat(2) { get("https://www.media-site.example/api/feed", noStore) }
        // A 404 is not cached, so both requests reach the server.
        repeat(2) { get("https://www.media-site.example/v/gone.mp4", MockResponse().setResponseCode(404)) }
        // Exactly one recorded clip request proves that the second one never left the client, and
        // the one-second wait keeps a missing request from blocking.
        assertEquals(listOf("/v/clip.mp4", "/api/feed", "/api/feed", "/v/gone.mp4", "/v/gone.mp4"), List(5) { server.takeRequest(1, SECONDS)?.path })
    }

    @Test
    fun videoCacheKeepsWrittenBytes() {
        val cache = app.appContainer.videoCache
        val bytes = "video bytes".toByteArray()
        // The key "v1", not the URI, names the cache entry that the write and the read share.
        val spec = DataSpec.Builder().setUri(Uri.parse("https://www.media-site.example/v/1.mp4")).setKey("v1").build()
        CacheWriter(CacheDataSource(cache, ByteArrayDataSource(bytes)), spec, null, null).cache()

        val read = ByteArray(bytes.size)
        // With a null upstream, the read can only succeed from bytes already in the cache.
        CacheDataSource(cache, null).apply { open(spec); read(read, 0, read.size); close() }
        assertArrayEquals(bytes, read)
        // Non-empty files in the cache directory show that the entry was written to disk.
        assertTrue(File(app.cacheDir, "valletra-video-cache").list()!!.isNotEmpty())
    }
}
