package com.example.streamatgr

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.example.streamatgr.network.ApiClient
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** PlayerActivity as the login screen leaves it, its server a MockWebServer that sends the messages. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val server = MockWebServer()
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val requests = LinkedBlockingQueue<String>()
    private var version = """{"versionCode":5,"versionName":"1.5"}"""
    private var controller: ActivityController<PlayerActivity>? = null
    private lateinit var a: PlayerActivity
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)
    private val base get() = server.url("/").toString().trimEnd('/')

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                requests.add("${request.method} $path ${request.getHeader("Authorization")}")
                if (path.startsWith("/?")) return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
                return when (path) {
                    "/api/app/version" -> MockResponse().setBody(version)
                    "/api/app/download" -> MockResponse().setBody("APK-BYTES")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        ApiClient.reset()
    }

    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
    }

    private fun start(serverUrl: String? = base) {
        prefs.edit().putString("token", "t1").putString("serverUrl", serverUrl).putString("deviceId", "d1").apply()
        controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        a = controller!!.get()
    }

    private fun connected(): WebSocket { start(); return sockets.poll(5, TimeUnit.SECONDS)!! }

    /** Runs the main loop until [done] holds, as the app's threads post their results to it. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10); later(10)
        }
    }

    /** The next request that starts with [prefix], skipping the others. */
    private fun take(prefix: String): String? {
        while (true) {
            val next = requests.poll(5, TimeUnit.SECONDS) ?: return null
            if (next.startsWith(prefix)) return next
        }
    }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sends [json], then a power message, and waits for the latter, so [json] has been handled. */
    private fun WebSocket.deliver(json: String) {
        send(json); send("""{"type":"power","action":"on"}""")
        a.window.attributes = a.window.attributes.apply { screenBrightness = 0.5f }
        until { a.window.attributes.screenBrightness < 0f }
    }

    private fun <T : View> view(id: Int) = a.findViewById<T>(id)
    private val exo get() = view<PlayerView>(R.id.playerView).player!!
    private val web get() = shadowOf(view<WebView>(R.id.webView))
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun message() = view<TextView>(R.id.tvNoStreamMessage).text.toString()

    @Test fun waitingMessageCyclesThroughItsLanguages() {
        start()
        assertTrue(shown(R.id.noStreamOverlay))
        val seen = List(4) { message().also { later(5_000) } }
        assertEquals(listOf("Așteptare flux video…", "Waiting for stream…", "Ожидание назначения потока…", "Așteptare flux video…"), seen)
    }

    @Test fun videoPlaysFromServerPathAtSyncedPosition() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"/media/a.mp4","contentType":"video","elapsedMs":45000}""")
        assertEquals("$base/media/a.mp4", exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(45_000L, exo.currentPosition)
        assertTrue(exo.playWhenReady && shown(R.id.playerView) && !shown(R.id.noStreamOverlay))
        assertEquals("/media/a.mp4", prefs.getString("streamUrl", null))
    }

    @Test fun syncPositionPrefersElapsedMsThenStartedAt() {
        val ws = connected()
        val startedAt = System.currentTimeMillis() - 60_000
        ws.deliver("""{"type":"stream_update","url":"/v.mp4","elapsedMs":7000,"startedAt":$startedAt}""")
        assertEquals(7_000L, exo.currentPosition)
        ws.deliver("""{"type":"stream_update","url":"/v.mp4","startedAt":$startedAt}""")
        assertTrue(exo.currentPosition in 60_000L..65_000L)
        ws.deliver("""{"type":"stream_update","url":"/v.mp4","startedAt":${System.currentTimeMillis() + 60_000}}""")
        assertEquals(0L, exo.currentPosition)
    }

    @Test fun imageIsChosenByExtensionBeforeQueryOrByContentType() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"/media/x.PNG?v=2","contentType":"video"}""")
        assertTrue(shown(R.id.imageView) && !shown(R.id.playerView) && !shown(R.id.webView))
        ws.deliver("""{"type":"stream_update","url":"/v.mp4"}""")
        ws.deliver("""{"type":"stream_update","url":"/media/banner","contentType":"image"}""")
        assertTrue(shown(R.id.imageView) && !shown(R.id.playerView))
        assertEquals("image", prefs.getString("contentType", null))
    }

    @Test fun webPagesAndYouTubeLinksLoadInWebView() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"https://example.com/board","contentType":"web"}""")
        assertTrue(shown(R.id.webView) && !shown(R.id.playerView))
        assertEquals("https://example.com/board", web.lastLoadedUrl)
        ws.deliver("""{"type":"stream_update","url":"https://youtu.be/abcdefghijk"}""")
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk&autoplay=1", web.lastLoadedUrl)
        ws.deliver("""{"type":"stream_update","url":"https://m.youtube.com/watch?t=3&v=ABCDEFGHIJK"}""")
        assertEquals("https://www.youtube.com/watch?v=ABCDEFGHIJK&autoplay=1", web.lastLoadedUrl)
        ws.deliver("""{"type":"stream_update","url":"https://rutube.ru/video/1/"}""")
        assertEquals("https://rutube.ru/video/1/", web.lastLoadedUrl)

        val webView = view<WebView>(R.id.webView)
        webView.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        assertEquals(PlayerActivity.YOUTUBE_HIDE_UI_JS, web.lastEvaluatedJavascript)

        ws.deliver("""{"type":"stream_update","url":"/v.mp4"}""")
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    @Test fun blankUrlReturnsToWaitingScreen() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"/v.mp4","startedAt":5}""")
        ws.deliver("""{"type":"stream_update","url":""}""")
        assertTrue(shown(R.id.noStreamOverlay) && !shown(R.id.playerView))
        assertTrue(exo.playbackState == Player.STATE_IDLE && exo.playerError == null)
        assertEquals("", prefs.getString("streamUrl", null))
        assertEquals(0L, prefs.getLong("startedAt", -1))
    }

    @Test fun stopPausesVideoOrHidesPageAndStartReplays() {
        val ws = connected()
        ws.deliver("""{"type":"control","action":"start"}""")
        assertTrue(shown(R.id.noStreamOverlay))
        assertNull(exo.currentMediaItem)

        ws.deliver("""{"type":"stream_update","url":"/v.mp4"}""")
        ws.send("""{"type":"control","action":"stop"}""")
        until { !exo.playWhenReady }
        ws.deliver("""{"type":"power","action":"off"}""")
        controller!!.pause().stop().restart().resume()
        assertFalse(exo.playWhenReady)
        ws.deliver("""{"type":"control","action":"start","elapsedMs":9000}""")
        assertEquals(9_000L, exo.currentPosition)

        ws.deliver("""{"type":"stream_update","url":"https://example.com","contentType":"web"}""")
        ws.deliver("""{"type":"control","action":"stop"}""")
        assertTrue(shown(R.id.noStreamOverlay) && !shown(R.id.webView))
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    @Test fun powerOffDimsBehindBlackOverlayAndOnRestores() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"/v.mp4"}""")
        ws.send("""{"type":"power","action":"off"}""")
        until { shown(R.id.powerOffOverlay) }
        assertEquals(0.01f, a.window.attributes.screenBrightness)
        assertFalse(exo.playWhenReady)
        ws.send("""{"type":"power","action":"on"}""")
        until { !shown(R.id.powerOffOverlay) }
        assertTrue(a.window.attributes.screenBrightness < 0f)
        assertTrue(exo.playWhenReady)
    }

    @Test fun heartbeatEvery30sAndReconnect5sAfterCloseUntilDestroyed() {
        val ws = connected()
        later(30_000)
        assertEquals("POST /api/devices/d1/heartbeat Bearer t1", take("POST"))

        ws.close(1000, "bye")
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sockets.isEmpty())
        later(5_000)
        assertEquals("GET /?token=t1&deviceId=d1 null", take("GET /?"))

        sockets.poll(5, TimeUnit.SECONDS)!!.close(1000, "bye")
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        controller!!.pause().stop().destroy(); controller = null
        later(5_000); Thread.sleep(500)
        assertNull(requests.firstOrNull { it.startsWith("GET /?") })
    }

    @Test fun playerErrorRetriesStream3sLater() {
        val ws = connected()
        ws.deliver("""{"type":"stream_update","url":"/missing.mp4"}""")
        until { exo.playerError != null }
        assertEquals("GET /missing.mp4 null", take("GET /missing"))
        later(3_000)
        assertEquals("GET /missing.mp4 null", take("GET /missing"))
    }

    @Test fun startFailureShowsCrashDialog() {
        start("not a server")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Crash: IllegalArgumentException", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test fun missingSessionReturnsToLogin() {
        prefs.edit().putString("streamUrl", "/v.mp4").apply()
        start(serverUrl = null)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(prefs.all.isEmpty())
    }

    @Test fun newerVersionIsDownloadedAndHandedToInstaller() {
        version = """{"versionCode":6,"versionName":"1.6"}"""
        start()
        var intent = Intent()
        until { shadowOf(a).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://com.example.streamatgr.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("APK-BYTES", java.io.File(a.cacheDir, "update.apk").readText())
        assertTrue(requests.contains("GET /api/app/download Bearer t1"))
    }

    @Test fun sameVersionDownloadsAndStartsNothing() {
        start()
        assertEquals("GET /api/app/version Bearer t1", take("GET /api/app"))
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertNull(requests.firstOrNull { it.startsWith("GET /api/app") })
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
