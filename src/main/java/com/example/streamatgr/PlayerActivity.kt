/*
 * Shows one piece of server-chosen content full screen: video through ExoPlayer, an image through
 * Glide, or a web page in a WebView. It switches between them as messages arrive over a WebSocket.
 * Credentials and the last stream are read from the sa_prefs preferences in onCreate, and without
 * a token or server URL the screen hands over to LoginActivity. WebSocket callbacks run off the
 * main thread and post every change to mainHandler, where playStream, handleControl and
 * handlePower update the shared current-stream fields and view visibility. The same handler drives
 * the heartbeat, the waiting-message rotation and the reconnect delay, and onDestroy removes or
 * stops them all.
 */
package com.example.streamatgr

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.example.streamatgr.network.ApiClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG                = "PlayerActivity"
        /**
         * onCreate posts heartbeatRunnable with this delay rather than running it at once, so the
         * first heartbeat also waits 30 seconds.
         */
        private const val HEARTBEAT_INTERVAL_MS  = 30_000L
        /**
         * A fixed delay with no backoff, so an unreachable server is retried every 5 seconds for
         * as long as wsRunning stays true.
         */
        private const val WS_RECONNECT_DELAY_MS  = 5_000L
        /**
         * Each waiting message stays on screen this long before noStreamRunnable moves to the next
         * one.
         */
        private const val NO_STREAM_CYCLE_MS     = 5_000L

        /**
         * Compared against the lowercased text after the last dot of the URL path, so an image
         * with any other extension, or none, is treated as video unless the hint says otherwise.
         */
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        // JS накладывается при каждой загрузке страницы и каждую секунду первые 15 секунд
        // Убирает всё кроме видео, отключает скролл
        internal val YOUTUBE_HIDE_UI_JS = """
(function() {
    var CSS = `
        html, body { overflow:hidden!important; background:#000!important; margin:0!important; padding:0!important; }
        ytd-masthead, #masthead-container, #masthead,
        ytd-mini-guide-renderer, #guide, #chips-wrapper,
        ytd-watch-metadata, #secondary, #secondary-inner,
        #below, #comments, #related,
        .ytp-chrome-top, .ytp-chrome-bottom,
        .ytp-watermark, .ytp-ce-element, .ytp-ad-overlay-container,
        .ytp-ad-text-overlay, .ad-showing .ytp-ad-skip-button-container,
        ytd-engagement-panel-section-list-renderer,
        tp-yt-paper-dialog { display:none!important; }
        #page-manager, ytd-app { margin:0!important; padding:0!important; }
        #columns { display:block!important; padding:0!important; margin:0!important; }
        #primary { width:100vw!important; max-width:100vw!important; min-width:0!important; padding:0!important; margin:0!important; }
        #player-container-outer, #player-container { padding:0!important; margin:0!important; width:100vw!important; }
        #movie_player { width:100vw!important; height:100vh!important; }
    `;
    function apply() {
        var el = document.getElementById('__sa_style');
        if (!el) {
            el = document.createElement('style');
            el.id = '__sa_style';
            if (document.head) document.head.appendChild(el);
        }
        el.textContent = CSS;
        window.scrollTo(0, 0);
        var v = document.querySelector('video');
        if (v && v.paused) v.play();
        // Пропустить рекламу если есть кнопка
        var skip = document.querySelector('.ytp-skip-ad-button, .ytp-ad-skip-button');
        if (skip) skip.click();
    }
    apply();
    var n = 0;
    var t = setInterval(function() { apply(); if (++n >= 15) clearInterval(t); }, 1000);
})();
""".trimIndent()

        /**
         * Rotated in order by noStreamRunnable. With three entries the index runs 0, 1, 2, 0 and
         * so on.
         */
        private val NO_STREAM_MESSAGES = arrayOf(
            "Așteptare flux video…",
            "Waiting for stream…",
            "Ожидание назначения потока…"
        )
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var playerView:       PlayerView
    private lateinit var imageView:        ImageView
    private lateinit var webView:          WebView
    private lateinit var noStreamOverlay:  LinearLayout
    private lateinit var tvNoStreamMessage: TextView
    /**
     * Covers the screen while a power "off" command is in effect. Only handlePower shows or hides
     * it.
     */
    private lateinit var powerOffOverlay:  View

    // ── State ─────────────────────────────────────────────────────────────────
    private var player: ExoPlayer? = null
    /**
     * Replaced on each reconnect, and only the newest socket is closed in onDestroy.
     */
    private var webSocket: WebSocket? = null
    /**
     * With a ping interval set, OkHttp fails the socket when no pong comes back. That reaches
     * onFailure and then scheduleReconnect, so a silently dropped connection is also reopened.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * All UI work and every timer run on this handler. Socket callbacks post to it because the
     * views and the ExoPlayer are used from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only for heartbeat calls. SupervisorJob keeps one failed child from cancelling the
     * scope, and onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private lateinit var token: String
    private lateinit var serverUrl: String
    private lateinit var deviceId: String
    /**
     * Holds the URL as received, before resolveUrl, so it can be saved and passed back into
     * playStream by retryPlay and the "start" control. Blank means no stream is assigned.
     */
    private var currentStreamUrl = ""
    private var currentContentType = "video"
    /**
     * 0 means no start time is known, so no elapsed offset can be derived from it.
     */
    private var currentStreamStartedAt = 0L  // unix ms сервера — ключ для синхронизации
    /**
     * -1 means no seek is pending. A value of 0 or more is read once and reset by the STATE_READY
     * listener, and a "stop" control clears it.
     */
    private var pendingSeekMs = -1L          // seek после STATE_READY
    /**
     * Set by connectWebSocket and cleared first in onDestroy, so the close started there schedules
     * no reconnect.
     */
    private var wsRunning = false
    private var stoppedByControl = false     // a "stop" control holds until the next playStream
    private var noStreamLangIndex = 0

    // ── Runnables ─────────────────────────────────────────────────────────────
    private val heartbeatRunnable = object : Runnable {
        // Reposts itself after each run, so heartbeats continue every interval until onDestroy
        // removes the callback. A failed call cannot break the chain, because sendHeartbeat only
        // launches a coroutine.
        override fun run() {
            sendHeartbeat()
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    private val noStreamRunnable = object : Runnable {
        override fun run() {
            // Advances before showing, so the first tick after showNoStream moves from index 0 to
            // 1.
            noStreamLangIndex = (noStreamLangIndex + 1) % NO_STREAM_MESSAGES.size
            tvNoStreamMessage.text = NO_STREAM_MESSAGES[noStreamLangIndex]
            mainHandler.postDelayed(this, NO_STREAM_CYCLE_MS)
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val prefs = getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)
            // A missing token or server URL clears all preferences, opens login and returns before
            // setContentView, so no view is ever looked up in that case.
            token     = prefs.getString("token",     null) ?: run { goToLogin(); return }
            serverUrl = prefs.getString("serverUrl", null) ?: run { goToLogin(); return }
            deviceId  = prefs.getString("deviceId",  "") ?: ""
            // The last stream is restored into memory only. onCreate still starts on the waiting
            // overlay, and these values are used when a "start" control or a retry calls
            // playStream.
            currentStreamUrl       = prefs.getString("streamUrl",   "")      ?: ""
            currentContentType     = prefs.getString("contentType", "video") ?: "video"
            currentStreamStartedAt = prefs.getLong("startedAt", 0L)

            setContentView(R.layout.activity_player)
            hideSystemUi()

            playerView        = findViewById(R.id.playerView)
            imageView         = findViewById(R.id.imageView)
            webView           = findViewById(R.id.webView)
            noStreamOverlay   = findViewById(R.id.noStreamOverlay)
            tvNoStreamMessage = findViewById(R.id.tvNoStreamMessage)
            powerOffOverlay   = findViewById(R.id.powerOffOverlay)

            // Views and the player are set up before connectWebSocket, so messages that the socket
            // posts to mainHandler find them ready.
            initWebView()
            initPlayer()
            showNoStream()
            connectWebSocket()
            mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS)
            UpdateManager(this, serverUrl, token).checkAndUpdate()
        } catch (e: Exception) {
            // Показываем crash диалог вместо молчаливого краша
            try {
                // Any exception during setup is shown with its full stack trace. Pressing OK
                // finishes the activity, and if even the dialog cannot be shown the activity just
                // finishes.
                AlertDialog.Builder(this)
                    .setTitle("Crash: ${e::class.java.simpleName}")
                    .setMessage(e.stackTraceToString())
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
            } catch (_: Exception) {
                finish()
            }
        }
    }

    private fun hideSystemUi() {
        // API 30 and later use the WindowInsetsController. Older versions fall back to the
        // deprecated flags in immersive sticky mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                // Bars brought in by a swipe appear only briefly and then hide again by
                // themselves.
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again each time focus comes back, for example after a dialog closes.
        if (hasFocus) hideSystemUi()
    }

    override fun onStart() {
        super.onStart()
        // Image content has no player work to resume. For other types the ExoPlayer follows the
        // activity's visibility, unless a "stop" control paused it.
        if (currentContentType != "image" && !stoppedByControl) player?.play()
    }

    override fun onStop() {
        super.onStop()
        // Paused here and resumed in onStart, so the video follows the activity's visibility. This
        // method does not touch the WebView.
        if (currentContentType != "image") player?.pause()
    }

    override fun onDestroy() {
        // Cleared before the socket is closed so that the resulting close callback does not
        // schedule a reconnect.
        wsRunning = false
        mainHandler.removeCallbacks(heartbeatRunnable)
        mainHandler.removeCallbacks(noStreamRunnable)
        // Uses normal closure code 1000. The onClosed that follows sees wsRunning false.
        webSocket?.close(1000, "Activity destroyed")
        player?.release()
        player = null
        // onCreate мог завершиться раньше инициализации view (goToLogin или ошибка)
        if (::webView.isInitialized) webView.destroy()
        scope.cancel()
        super.onDestroy()
    }

    // ── WebView ───────────────────────────────────────────────────────────────

    private fun initWebView() {
        webView.apply {
            // JavaScript is needed for YOUTUBE_HIDE_UI_JS. With no user-gesture requirement, its
            // play() call and the autoplay parameter can start media without a tap.
            settings.javaScriptEnabled                = true
            settings.domStorageEnabled                = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
            webViewClient = object : android.webkit.WebViewClient() {
                // JS применяем на каждую загруженную страницу
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Runs after every page load, including about:blank. The script reuses its
                    // style element by id, so repeated runs replace the CSS instead of adding
                    // more, and each load starts a new 15-second reapply loop.
                    view?.evaluateJavascript(YOUTUBE_HIDE_UI_JS, null)
                }
            }
        }
    }

    /** Извлекает YouTube ID из URL или возвращает null */
    private fun extractYouTubeId(url: String): String? {
        // Покрывает: youtube.com/watch?v=ID, youtu.be/ID, m.youtube.com/watch?v=ID
        val pattern = Regex("""(?:youtube\.com/watch\?(?:.*&)?v=|youtu\.be/)([A-Za-z0-9_\-]{11})""")
        return pattern.find(url)?.groupValues?.get(1)
    }

    // Обычный URL страницы (не embed); ?autoplay=1 запускает воспроизведение
    private fun buildYouTubeWatchUrl(videoId: String) =
        "https://www.youtube.com/watch?v=$videoId&autoplay=1"

    /**
     * contentType "web" forces the WebView. Otherwise the host substrings decide, so a YouTube
     * link sent as "video" still opens in the WebView.
     */
    private fun isWebUrl(url: String, contentType: String): Boolean {
        if (contentType == "web") return true
        val l = url.lowercase()
        return l.contains("youtube.com") || l.contains("youtu.be")
            || l.contains("rutube.ru") || l.contains("vk.com/video")
    }

    // ── ExoPlayer ─────────────────────────────────────────────────────────────

    private fun initPlayer() {
        val exo = ExoPlayer.Builder(this).build()
        playerView.player = exo
        // The single item loops, which is why the sync seek below reduces the elapsed time modulo
        // the duration.
        exo.repeatMode    = Player.REPEAT_MODE_ALL
        exo.playWhenReady = true
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Player error: ${error.message}")
                // Reloads the whole stream after 3 seconds through retryPlay, which recomputes the
                // offset from the saved start time. This repeats on every error.
                mainHandler.postDelayed({ retryPlay() }, 3_000)
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // pendingSeekMs is consumed on the first READY after playStream, even when the
                // seek is then skipped, so later rebuffering to READY does not seek again.
                if (playbackState == Player.STATE_READY && pendingSeekMs >= 0) {
                    val elapsed = pendingSeekMs
                    pendingSeekMs = -1L

                    // Пропускаем для LIVE-потоков
                    if (exo.isCurrentMediaItemDynamic) return

                    // The duration is not positive while it is unknown, and in that case no seek
                    // is made.
                    val duration = exo.duration
                    if (duration > 0L) {
                        // Видео зациклено — позиция внутри текущего повтора
                        val seekTo = elapsed % duration
                        // A difference of 2 seconds or less is left alone to avoid a visible jump.
                        // A position of 9000 against a target of 10000 stays put.
                        if (kotlin.math.abs(exo.currentPosition - seekTo) > 2_000L) {
                            exo.seekTo(seekTo)
                            Log.d(TAG, "Sync seek → ${seekTo}ms (elapsed=${elapsed}ms, duration=${duration}ms)")
                        }
                    }
                }
            }
        })
        player = exo
    }

    private fun detectContentType(url: String, hint: String?): String {
        // A hint other than "video" (such as "image" or "web") is returned unchanged. "video",
        // null or blank are re-derived from the extension.
        if (!hint.isNullOrBlank() && hint != "video") return hint
        val ext = url.split("?").first().substringAfterLast('.', "").lowercase()
        return if (ext in IMAGE_EXTENSIONS) "image" else "video"
    }

    private fun resolveUrl(url: String) =
        if (url.startsWith("/")) serverUrl.trimEnd('/') + url else url

    /**
     * elapsedMs of 0 or more takes priority over startedAt. With neither, video starts from its
     * beginning. Every non-blank call clears stoppedByControl and saves the new stream.
     */
    private fun playStream(url: String, contentTypeHint: String? = "video", elapsedMs: Long = -1L, startedAt: Long = 0L) {
        // A blank URL clears the saved stream and start time, so the next launch shows the waiting
        // overlay. The saved contentType is left as is. The video and page it replaces are stopped.
        if (url.isBlank()) {
            currentStreamUrl = ""; currentContentType = "video"
            player?.stop(); webView.loadUrl("about:blank")
            getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).edit()
                .putString("streamUrl", "").putLong("startedAt", 0L).apply()
            showNoStream(); return
        }

        val resolved    = resolveUrl(url)
        val contentType = detectContentType(resolved, contentTypeHint)
        Log.d(TAG, "Playing: $resolved [$contentType] elapsedMs=$elapsedMs startedAt=$startedAt")

        // The unresolved URL is kept, so a relative path is resolved against serverUrl again on
        // each replay.
        currentStreamUrl       = url
        currentContentType     = contentType
        currentStreamStartedAt = startedAt
        stoppedByControl       = false

        // Saved with apply, so the write happens in the background and the next launch reads it in
        // onCreate.
        getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).edit()
            .putString("streamUrl", url).putString("contentType", contentType)
            .putLong("startedAt", startedAt).apply()

        noStreamOverlay.visibility = View.GONE
        stopNoStreamCycle()

        when {
            isWebUrl(resolved, contentType) -> {
                // Each branch stops or unloads the other renderers and shows exactly one view, so
                // sound from the previous video or page does not continue.
                player?.stop()
                playerView.visibility = View.GONE
                imageView.visibility  = View.GONE
                webView.visibility    = View.VISIBLE
                // A recognised YouTube link is rebuilt as a plain watch URL with autoplay, which
                // drops its other query parameters. Other pages load as given.
                val videoId = extractYouTubeId(resolved)
                if (videoId != null) {
                    // YouTube — открываем страницу просмотра
                    webView.loadUrl(buildYouTubeWatchUrl(videoId))
                } else {
                    webView.loadUrl(resolved)
                }
            }
            contentType == "image" -> {
                player?.stop()
                webView.loadUrl("about:blank")
                playerView.visibility = View.GONE
                imageView.visibility  = View.VISIBLE
                webView.visibility    = View.GONE
                // Glide loads asynchronously and binds the result to imageView once it is ready.
                Glide.with(this).load(resolved).into(imageView)
            }
            else -> {
                webView.loadUrl("about:blank")
                imageView.visibility = View.GONE
                webView.visibility   = View.GONE
                playerView.visibility = View.VISIBLE
                // Example: with no elapsedMs and startedAt 45000 ms before the device's current
                // time, the offset is 45000. A start time ahead of the device clock is clamped to
                // 0.
                val effectiveElapsed = when {
                    elapsedMs >= 0L    -> elapsedMs
                    startedAt > 0L     -> (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
                    else               -> -1L
                }
                pendingSeekMs = effectiveElapsed
                val exo = player
                if (exo != null) {
                    exo.setMediaItem(MediaItem.fromUri(resolved))
                    // The first seek uses the raw offset because the duration is not yet known
                    // before prepare. The READY listener then reduces it modulo the duration. An
                    // offset of exactly 0 is not sought here, but it is still set as pending.
                    if (effectiveElapsed > 0L) exo.seekTo(effectiveElapsed)
                    exo.prepare()
                    exo.play()
                }
            }
        }
    }

    private fun retryPlay() {
        // Nothing is retried while no stream is assigned.
        if (currentStreamUrl.isNotBlank()) {
            // Passing the freshly computed value as elapsedMs makes playStream use it. Without a
            // start time, -1 is passed and playback begins from the start.
            val retryElapsed = if (currentStreamStartedAt > 0L)
                (System.currentTimeMillis() - currentStreamStartedAt).coerceAtLeast(0L) else -1L
            playStream(currentStreamUrl, currentContentType, retryElapsed, currentStreamStartedAt)
        }
    }

    // ── No-stream overlay ─────────────────────────────────────────────────────

    private fun showNoStream() {
        // Hides the renderers without stopping them. The blank-URL branch of playStream stops the
        // player and unloads the page before calling this.
        playerView.visibility = View.GONE
        imageView.visibility  = View.GONE
        webView.visibility    = View.GONE
        noStreamOverlay.visibility = View.VISIBLE
        noStreamLangIndex = 0
        tvNoStreamMessage.text = NO_STREAM_MESSAGES[0]
        // Removing the callback first keeps a single message cycle running when this is called
        // again.
        mainHandler.removeCallbacks(noStreamRunnable)
        mainHandler.postDelayed(noStreamRunnable, NO_STREAM_CYCLE_MS)
    }

    private fun stopNoStreamCycle() {
        mainHandler.removeCallbacks(noStreamRunnable)
    }

    // ── WebSocket ─────────────────────────────────────────────────────────────

    private fun connectWebSocket() {
        wsRunning = true
        val wsScheme = if (serverUrl.startsWith("https")) "wss" else "ws"
        val wsHost   = serverUrl.removePrefix("https://").removePrefix("http://")
        val wsUrl    = "$wsScheme://$wsHost?token=$token&deviceId=$deviceId"

        val request = Request.Builder().url(wsUrl).build()
        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                Log.d(TAG, "WS message: $text")
                try {
                    val json = JSONObject(text)
                    // Unknown or missing types are ignored. Missing fields read as startedAt 0 and
                    // elapsedMs -1, the values playStream treats as absent.
                    when (json.optString("type")) {
                        "control" -> {
                            val action    = json.optString("action", "")
                            val startedAt = json.optLong("startedAt", 0L)
                            val elapsedMs = json.optLong("elapsedMs", -1L)
                            // Parsed on the OkHttp thread and then handed to the main thread,
                            // because handleControl touches views and the player.
                            mainHandler.post { handleControl(action, elapsedMs, startedAt) }
                        }
                        "stream_update" -> {
                            val urlVal = json.optString("url", "")
                            val ct     = json.optString("contentType", "video")
                            val start  = json.optLong("startedAt", 0L)
                            val elapsed = json.optLong("elapsedMs", -1L)
                            // A blank or missing url takes the same path and clears the current
                            // stream.
                            mainHandler.post { playStream(urlVal, ct, elapsed, start) }
                        }
                        "power" -> {
                            val action = json.optString("action", "")
                            mainHandler.post { handlePower(action) }
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON is only logged, and the socket stays open.
                    Log.e(TAG, "WS parse error: ${e.message}")
                }
            }

            // Answering the server's close completes the handshake, so onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $reason")
                // A clean close and a failure both lead to one reconnect attempt after the delay.
                // A failed attempt reaches onFailure again, so retries repeat until wsRunning is
                // false.
                scheduleReconnect()
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    private fun handleControl(action: String, elapsedMs: Long = -1L, startedAt: Long = 0L) {
        Log.d(TAG, "Control: $action elapsedMs=$elapsedMs startedAt=$startedAt")
        when (action) {
            "stop" -> {
                // Clearing the pending seek keeps a READY event that arrives after the stop from
                // moving the paused video.
                pendingSeekMs = -1L
                // This flag keeps onStart and the power "on" command from resuming playback until
                // playStream runs again.
                stoppedByControl = true
                when {
                    // For web and image content, stop hides the view and shows the overlay, and
                    // the message cycle is not restarted. A page is unloaded so its media stops.
                    // Video is paused on its current frame.
                    isWebUrl(currentStreamUrl, currentContentType) -> {
                        webView.visibility = View.GONE
                        webView.loadUrl("about:blank")
                        noStreamOverlay.visibility = View.VISIBLE
                    }
                    currentContentType == "image" -> {
                        imageView.visibility = View.GONE
                        noStreamOverlay.visibility = View.VISIBLE
                    }
                    else -> player?.pause()
                }
            }
            "start" -> {
                // Без текущего URL команду start игнорируем
                if (currentStreamUrl.isBlank()) return

                // Если startedAt не пришёл в сообщении — используем сохранённый
                val effectiveStartedAt = if (startedAt > 0L) startedAt else currentStreamStartedAt
                // The stream is reloaded rather than resumed. A paused video therefore restarts at
                // the offset from elapsedMs or the start time, and playStream clears
                // stoppedByControl.
                playStream(currentStreamUrl, currentContentType, elapsedMs, effectiveStartedAt)
            }
        }
    }

    // ── Power control ─────────────────────────────────────────────────────────

    private fun handlePower(action: String) {
        Log.d(TAG, "Power: $action")
        when (action) {
            "off" -> {
                // "off" leaves the content loaded and only covers it, pauses media and dims the
                // window. stoppedByControl is left unchanged, so "on" can resume playback.
                powerOffOverlay.visibility = View.VISIBLE
                player?.pause()
                // Pauses the page's processing, such as its media, and webView.onResume under "on"
                // reverses this.
                webView.onPause()
                // Снижаем яркость окна до минимума
                val lp = window.attributes
                lp.screenBrightness = 0.01f
                window.attributes = lp
            }
            "on" -> {
                powerOffOverlay.visibility = View.GONE
                webView.onResume()
                // Восстанавливаем системную яркость
                val lp = window.attributes
                // BRIGHTNESS_OVERRIDE_NONE hands brightness control back to the system setting.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                window.attributes = lp
                // Only plain video that no "stop" control paused resumes here. Web pages resume
                // through webView.onResume, and images need nothing.
                if (currentStreamUrl.isNotBlank() && !stoppedByControl &&
                    !isWebUrl(currentStreamUrl, currentContentType) &&
                    currentContentType != "image") {
                    player?.play()
                }
            }
        }
    }

    private fun scheduleReconnect() {
        // wsRunning is checked again when the delay ends, so a screen destroyed in the meantime
        // opens no new socket.
        if (wsRunning) mainHandler.postDelayed({ if (wsRunning) connectWebSocket() }, WS_RECONNECT_DELAY_MS)
    }

    private fun sendHeartbeat() {
        // Runs on the IO dispatcher so the network call stays off the main thread. Errors are only
        // logged, and heartbeatRunnable still schedules the next attempt.
        scope.launch {
            try {
                ApiClient.get(serverUrl).heartbeat("Bearer $token", deviceId)
            } catch (e: Exception) {
                Log.w(TAG, "Heartbeat failed: ${e.message}")
            }
        }
    }

    private fun goToLogin() {
        // Clearing every key, not just the token, also drops serverUrl and the saved stream, so
        // the next login starts from empty preferences.
        getSharedPreferences("sa_prefs", Context.MODE_PRIVATE).edit().clear().apply()
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this screen, so going back from login does not return to it.
        finish()
    }
}
