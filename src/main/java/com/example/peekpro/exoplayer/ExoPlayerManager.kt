/*
 * Wraps one Media3 ExoPlayer for a Flutter host and reports its state to Dart. initialize builds
 * the whole pipeline: a track selector, FFmpeg-capable renderers, an OkHttp data source whose
 * interceptor injects the stored headers, an optional cache layer and a load control. It then
 * hands the player to whichever PlayerView is registered. Every report to Dart goes through
 * sendEvent, which posts maps to the EventChannel sink on the main-thread handler; position ticks,
 * track snapshots, live-end recovery and person-occlusion rectangles all use it. The last* fields,
 * retryCount and forcedMimeType are shared with the player listener and the companion helpers, so
 * a failed or ended stream can be rebuilt with the same arguments. dispose releases the view, the
 * segmenter and the player.
 */
package com.example.peekpro.exoplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.View

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

import app.php.CallbackFunction

import com.github.catvod.net.OkAuthenticator
import com.github.catvod.net.OkHttp
import com.github.catvod.net.OkProxySelector

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import io.flutter.plugin.common.EventChannel

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import java.io.File
import java.nio.Buffer
import java.nio.FloatBuffer
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import kotlin.math.roundToInt

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import okio.BufferedSource


/**
 * ExoPlayer 管理器
 * 持有 PlayerView 并管理 ExoPlayer 实例
 * 封装播放器生命周期和 EventChannel 通信
 */
class ExoPlayerManager(private val context: Context) {

    /**
     * Static callbacks taking the manager as a parameter let outside dispatch objects reach
     * private members. The buffer constants come in two sets that initialize picks between by its
     * expandBuffer flag.
     */
    companion object {
        private const val TAG = "ExoPlayerManager"
        private const val MAX_RETRY_COUNT = 3
        private const val MIME_TYPE_MPEG_TS = "video/mp2t"
        private const val MIME_TYPE_OCTET_STREAM = "application/octet-stream"
        private const val FIXED_SUBTITLE_FONT_FAMILY = "sans-serif"
        /**
         * Tried in list order by resolveFixedSubtitleTypeface; the first path that exists as a
         * regular file becomes the subtitle font, so reordering changes which system font wins.
         */
        private val FIXED_SUBTITLE_FONT_CANDIDATE_PATHS = listOf(
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansCJK-Regular.otf",
            "/system/fonts/SourceHanSansSC-Regular.otf",
            "/system/fonts/DroidSansFallback.ttf",
        )
        /**
         * The read timeout is reused as the write timeout in createOkHttpClient.
         */
        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000L
        private const val HTTP_READ_TIMEOUT_MS = 30_000L
        /**
         * resolvePositionUpdateIntervalMs picks the interval on every tick: 500 ms gives two
         * position events per second, and danmaku mode's 100 ms gives ten.
         */
        private const val POSITION_UPDATE_INTERVAL_DEFAULT_MS = 500L
        private const val POSITION_UPDATE_INTERVAL_DANMAKU_MS = 100L
        /**
         * Expanded set: buffer at least 15 s and up to 600 s, start after 1.2 s, resume after a
         * rebuffer once 2 s is loaded.
         */
        private const val EXPANDED_MIN_BUFFER_MS = 15_000
        private const val EXPANDED_MAX_BUFFER_MS = 600_000
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_MS = 1_200
        private const val EXPANDED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_000
        /**
         * 0xc0 * 1024 * 1024 = 201,326,592 bytes, logged by initialize as 192MB; the default below
         * is 48MB.
         */
        private const val EXPANDED_TARGET_BUFFER_BYTES = 0xc0 * 1024 * 1024
        /**
         * Default set: 8 s minimum, 180 s maximum, 1.5 s to start, 2.5 s after a rebuffer.
         */
        private const val DEFAULT_MIN_BUFFER_MS = 8_000
        private const val DEFAULT_MAX_BUFFER_MS = 180_000
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_500
        private const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_500
        private const val DEFAULT_TARGET_BUFFER_BYTES = 0x30 * 1024 * 1024
        /**
         * scheduleLiveRecoveryAfterEnded allows three automatic restarts, each posted 600 ms after
         * the ended state, before it reports an error instead.
         */
        private const val MAX_LIVE_END_RECOVERY_COUNT = 3
        private const val LIVE_END_RECOVERY_DELAY_MS = 600L

        /**
         * 人像遮罩：低分辨率取帧做人像分割，把每行的人像区域外扩成矩形后上报
         */
        private const val PERSON_OCCLUSION_CAPTURE_WIDTH = 192
        /**
         * A frame is only taken on a tick where no earlier capture is still in flight, so at most
         * one capture or analysis runs at a time.
         */
        private const val PERSON_OCCLUSION_CAPTURE_INTERVAL_MS = 1200L
        /**
         * Compared against the 3x3 smoothed confidence, not the raw mask value.
         */
        private const val PERSON_OCCLUSION_THRESHOLD = 0.5f
        /**
         * Measured after padding, so a single person pixel with one pixel of padding on each side
         * (width 3) still passes.
         */
        private const val PERSON_OCCLUSION_MIN_SPAN_PIXELS = 2
        /**
         * One non-person pixel inside a run is bridged; a second consecutive one ends the span.
         */
        private const val PERSON_OCCLUSION_HORIZONTAL_GAP_FILL_PIXELS = 1
        /**
         * Added on both sides of every span and clamped to the row bounds.
         */
        private const val PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS = 1

        // 不安全模式下的主机名校验（SwitchingHostnameVerifier 0）
        @JvmStatic
        fun acceptAnyHostname(hostname: String?, session: javax.net.ssl.SSLSession?): Boolean = true

        // 固定字幕字体的懒加载（SwitchingProvider 0）
        @JvmStatic
        fun resolveSubtitleTypeface(manager: ExoPlayerManager): Typeface = manager.resolveFixedSubtitleTypeface()

        // 人像分割成功回调（CallbackFunction 5）
        @JvmStatic
        fun sendPersonOcclusionRects(manager: ExoPlayerManager, mask: SegmentationMask): Any {
            // The rectangles go through sendPersonOcclusionEvent, which drops a result identical
            // to the last one sent; Unit is returned only because the declared result type is Any.
            manager.sendPersonOcclusionEvent(manager.buildPersonOcclusionRects(mask))
            return Unit
        }

        // 直播流进入 ended 后的恢复（PlayerTask 0）
        @JvmStatic
        fun recoverLiveStreamAfterEnded(manager: ExoPlayerManager, recoveryUrl: String) = with(manager) {
            // Clearing the field first lets scheduleLiveRecoveryAfterEnded post another attempt if
            // this restart also ends.
            liveEndRecoveryRunnable = null
            // The count was already incremented when this run was scheduled, so it names the
            // attempt now running (1 to 3).
            Log.w(TAG, "直播流意外进入 ended，开始第 ${liveEndRecoveryCount} 次自动恢复 (url=$recoveryUrl)")
            // TS 直播源需要重建显式 MediaSource，其它源回到默认位置重新准备
            if (shouldUseExplicitTsMediaSource(recoveryUrl)) {
                // initialize 会清零恢复次数，重建后沿用，才能在第三次后停止
                val recoveries = liveEndRecoveryCount
                // Passing lastIsLive keeps the live flag, and with it the uncached data source and
                // the zero duration, the same as on the attempt that ended.
                initialize(recoveryUrl, lastHeaders, lastAutoPlay, lastAllowInsecureSSL, lastExpandBuffer, lastIsLive)
                liveEndRecoveryCount = recoveries
                return@with
            }
            // For a live window the default position is the live edge, so the restart resumes near
            // current content rather than at the point where playback ended.
            player?.seekToDefaultPosition()
            player?.prepare()
            if (lastAutoPlay) {
                player?.play()
            }
        }
    }

    // ExoPlayer 实例
    var player: ExoPlayer? = null
        /**
         * Only initialize assigns a new instance and only disposePlayer sets it to null; callers
         * outside read it but cannot replace it.
         */
        private set
    /**
     * Recreated on every initialize; the track setters do nothing while it is null.
     */
    private var trackSelector: DefaultTrackSelector? = null

    // PlayerView 引用（由 PlatformView 提供）
    private var pendingPlayerView: PlayerView? = null

    // Surface 是否已就绪
    private var surfaceReady = false

    // 外挂字幕列表
    private val externalSubtitles = mutableListOf<MediaItem.SubtitleConfiguration>()

    // 保存待播放的媒体信息（用于 Surface 创建前的预准备）
    private var pendingMediaItem: MediaItem? = null
    /**
     * pendingMediaItem is consumed by startPendingMediaIfReady once a player and a ready surface
     * exist, and initialize clears it after setting its own media; pendingAutoPlay decides whether
     * that deferred start also plays.
     */
    private var pendingAutoPlay: Boolean = true
    /**
     * Kept so a view registered later receives the same style through registerPlayerView.
     */
    private var subtitleStyleState = SubtitleStyleState()
    /**
     * Set as a side effect of resolveFixedSubtitleTypeface and read only by the style log line.
     */
    private var resolvedSubtitleTypefaceLabel: String = FIXED_SUBTITLE_FONT_FAMILY
    /**
     * The font is resolved once, on first access inside buildSubtitleTypeface, and the same base
     * typeface is then reused for every weight.
     */
    @Suppress("UNCHECKED_CAST")
    private val fixedSubtitleTypeface: Typeface by lazy(SwitchingProvider(this, 0) as () -> Typeface)

    // 主线程 Handler
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * The reference is held so stopPositionUpdates can remove the pending post; every runnable
     * here runs on the main-looper handler, so the fields they touch are never read or written
     * concurrently by these loops.
     */
    private var positionUpdateRunnable: Runnable? = null

    // 事件通道
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Defaults trace through applySubtitleStyleToView as: text size 1.0 * 0.0533, weight index 5
     * giving weight 600, stroke 2.0 giving outline alpha 174, no padding and a fully transparent
     * background.
     */
    data class SubtitleStyleState(
        val fontSize: Float = 1.0f,
        val fontWeight: Int = 5,
        val strokeWidth: Float = 2.0f,
        val paddingH: Int = 0,
        val paddingB: Int = 0,
        val bgOpacity: Float = 0.0f,
    )

    /**
     * 将 App 侧 (fontSize, bgOpacity, fontWeight, strokeWidth) 统一应用到 ExoPlayer SubtitleView。
     * - fontSize: 乘以 0.0533 作为字幕相对字号
     * - bgOpacity: 0~1
     * - fontWeight: 0~8 -> 字重 100~900
     * - strokeWidth: > 0.05 视为描边开启，用半透明黑色边缘色模拟
     */
    private fun applySubtitleStyleToView(view: PlayerView) {
        /**
         * Style settings are read from the stored state so a call from registerPlayerView or
         * setSubtitleStyle produces the same result.
         */
        val src = subtitleStyleState
        /**
         * A PlayerView without a subtitle view is left untouched.
         */
        val subtitleView = view.subtitleView ?: return

        // 不启用内嵌字幕样式与字号
        subtitleView.setApplyEmbeddedStyles(false)
        subtitleView.setApplyEmbeddedFontSizes(false)

        // 描边：>0.05 才认为启用
        val hasStroke = src.strokeWidth > 0.05f
        /**
         * A stroke of 0.05 or less turns the outline off entirely; above that the outline strength
         * is carried by the edge colour's alpha instead of a width.
         */
        val edgeType = if (hasStroke) CaptionStyleCompat.EDGE_TYPE_OUTLINE else CaptionStyleCompat.EDGE_TYPE_NONE

        /**
         * Example: strokeWidth 2.0 gives alpha 0.4 * 135 + 120 = 174.
         */
        val edgeAlpha = buildSubtitleEdgeColor(src.strokeWidth)

        /**
         * The background alpha is bgOpacity * 255 truncated, for example 0.5 gives 127; the window
         * colour stays transparent.
         */
        val captionStyle = CaptionStyleCompat(
            Color.WHITE,                                   // foregroundColor
            Color.argb((src.bgOpacity * 255).toInt(), 0, 0, 0),
            Color.TRANSPARENT,
            edgeType,
            edgeAlpha,                                     // edgeColor: 动态 outline 颜色
            buildSubtitleTypeface(src.fontWeight)
        )

        subtitleView.setStyle(captionStyle)

        /**
         * The fractional size is relative to the subtitle view's height, so fontSize 1.5 gives
         * 0.08. The bottom padding is paddingB / 1000 of the height (50 gives 0.05), while
         * paddingH is applied in pixels to both sides, keeping the existing top and bottom
         * padding.
         */
        subtitleView.setFractionalTextSize(src.fontSize * 0.0533f)
        // 底部边距：fraction = paddingB / 1000
        subtitleView.setBottomPaddingFraction(src.paddingB / 1000.0f)

        // 左右边距保持对称（paddingH）
        subtitleView.setPadding(src.paddingH, subtitleView.paddingTop, src.paddingH, subtitleView.paddingBottom)

        Log.d(
            TAG,
            "字幕样式已应用: font=$resolvedSubtitleTypefaceLabel, fontWeight=${src.fontWeight}, " +
                "strokeWidth=${src.strokeWidth}, fontSize=${src.fontSize}, bgOpacity=${src.bgOpacity}, " +
                "paddingH=${src.paddingH}, paddingB=${src.paddingB}",
        )
    }

    /**
     * 下载/请求 Header 拦截器
     * 使用全局 header，并强制使用 identity 编码
     */
    class HeaderInterceptor : Interceptor {
        /**
         * Volatile because intercept runs on OkHttp loader threads while setHeaders and clear are
         * called from the main thread.
         */
        @Volatile
        private var currentHeaders: Map<String, String>? = null

        /**
         * Holds the lowercased Content-Type of the most recent non-segment response, so segment
         * and key fetches never overwrite the playlist or container type.
         */
        @Volatile
        var lastResponseContentType: String? = null
            private set

        /**
         * An empty map leaves the previous headers in place; only clear removes them.
         */
        fun setHeaders(headers: Map<String, String>) {
            // The copy keeps the caller's map unchanged while Accept-Encoding is forced to
            // identity.
            if (headers.isNotEmpty()) {
                val modifiedHeaders = headers.toMutableMap()
                // 强制使用 identity 编码
                modifiedHeaders["Accept-Encoding"] = "identity"
                // 移除可能存在的 accept-encoding（小写版本）
                modifiedHeaders.remove("accept-encoding")
                // Published as a whole new map, so intercept always sees a complete set.
                currentHeaders = modifiedHeaders
                Log.d(TAG, "HeaderInterceptor: 设置了 ${modifiedHeaders.size} 个全局 header (Accept-Encoding=identity)")
            }
        }

        fun clear() {
            currentHeaders = null
            lastResponseContentType = null
            Log.d(TAG, "HeaderInterceptor: 已清除全局 header")
        }

        /**
         * Reads the header map once into a local so a concurrent clear cannot change it halfway
         * through building the request.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val headers = currentHeaders

            // Accept-Encoding always overrides; every other stored header is only added when the
            // request does not already carry one with that name.
            if (headers != null && headers.isNotEmpty()) {
                val newRequest = originalRequest.newBuilder()
                    .also { builder ->
                        headers.forEach { (key, value) ->
                            // Accept-Encoding 强制覆盖，其余 header 仅在请求未设置时补充
                            if (key.equals("Accept-Encoding", ignoreCase = true)) {
                                // header() replaces any existing value, so the request always ends
                                // up asking for identity encoding.
                                builder.header(key, value)
                            } else if (originalRequest.header(key) == null) {
                                // Headers already set on the request, such as the data source's
                                // default request properties, take precedence over the stored
                                // copy.
                                builder.header(key, value)
                            }
                        }
                    }
                    .build()

                Log.d(TAG, "HeaderInterceptor: 为 ${originalRequest.url} 添加了 ${headers.size} 个 header")
                // The original request is used for tracking because the URL is unchanged by this
                // interceptor.
                return chain.proceed(newRequest).also { response ->
                    trackResponseContentType(request = originalRequest, response = response)
                    logM3u8Content(originalRequest.url.toString(), response)
                }
            }

            // 即使没有 header，也要确保 Accept-Encoding: identity
            val newRequest = originalRequest.newBuilder()
                .header("Accept-Encoding", "identity")
                .build()

            // Same path with no stored headers, still forcing identity encoding.
            return chain.proceed(newRequest).also { response ->
                trackResponseContentType(request = originalRequest, response = response)
                logM3u8Content(originalRequest.url.toString(), response)
            }
        }

        /**
         * Example: a path ending ".ts" or ".m4s" or containing "/key" is skipped; an "index.m3u8"
         * response with "application/vnd.apple.mpegurl" is stored lowercased. The path tests are
         * case-sensitive.
         */
        private fun trackResponseContentType(request: Request, response: Response) {
            // encodedPath excludes the query, so a ".ts" that appears only in query parameters
            // does not count as a segment.
            val isMediaSegment = request.url.encodedPath.contains("/key", ignoreCase = false) ||
                    request.url.encodedPath.endsWith(".ts", ignoreCase = false) ||
                    request.url.encodedPath.endsWith(".m4s", ignoreCase = false)

            // A response without a Content-Type header keeps the previous value.
            if (!isMediaSegment) {
                response.header("Content-Type")?.let {
                    lastResponseContentType = it.lowercase()
                }
            }
        }

        /**
         * 记录 m3u8 文件内容（用于调试）
         */
        private fun logM3u8Content(url: String, response: Response): Response {
            // Any URL containing "m3u8" anywhere, or a Content-Type naming mpegurl or m3u8,
            // qualifies; the first test is implied by the second.
            if (url.contains(".m3u8", ignoreCase = false) ||
                url.contains("m3u8", ignoreCase = false) ||
                response.header("Content-Type")?.contains("mpegurl", ignoreCase = true) == true ||
                response.header("Content-Type")?.contains("m3u8", ignoreCase = true) == true
            ) {
                try {
                    val body: ResponseBody? = response.body
                    val source: BufferedSource? = body?.source()
                    if (source != null) {
                        // Requesting Long.MAX_VALUE bytes reads the whole body into the source's
                        // buffer, so the complete playlist sits in memory before logging.
                        source.request(Long.MAX_VALUE)
                        val buffer = source.buffer
                        // Reading from a clone leaves the original buffer intact, so the player
                        // still receives the full body from the same response.
                        val clonedBuffer = buffer.clone()

                        // 完整读取 m3u8 内容
                        val content = clonedBuffer.readUtf8()

                        Log.d(TAG, "=== M3U8 内容开始 ($url) ===")
                        Log.d(TAG, "Content-Type: ${response.header("Content-Type")}")
                        Log.d(TAG, "Content-Length: ${response.header("Content-Length")}")

                        // 显示前 50 行
                        content.lines().take(50).forEach { line ->
                            Log.d(TAG, "M3U8: $line")
                        }

                        // Only the first 50 lines are printed; the rest are counted.
                        if (content.lines().size > 50) {
                            Log.d(TAG, "M3U8: ... (省略 ${content.lines().size - 50} 行)")
                        }
                        Log.d(TAG, "=== M3U8 内容结束 ===")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "读取 m3u8 内容失败: ${e.message}")
                }
            }
            // The same response object is always returned, even when reading it failed.
            return response
        }
    }

    /**
     * 请求 Header 拦截器
     */
    internal val headerInterceptor = HeaderInterceptor()

    /**
     * 日志拦截器 - 用于调试（HEADERS 级别）
     */
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        Log.d(TAG, "OkHttp: $message")
    }.apply {
        // HEADERS level logs request and response headers but never bodies; as a network
        // interceptor it sees the headers actually sent, including the forced Accept-Encoding.
        level = HttpLoggingInterceptor.Level.HEADERS
        // 日志中隐藏凭据类 header
        redactHeader("Authorization")
        redactHeader("Proxy-Authorization")
        redactHeader("Cookie")
        redactHeader("Set-Cookie")
    }

    /**
     * 创建 OkHttpClient，支持自定义 header 与忽略 SSL 错误
     *
     * @param allowInsecure 是否忽略 SSL 证书错误（用于未受信任源）
     */
    private fun createOkHttpClient(allowInsecure: Boolean): OkHttpClient {
        // A new client is built on every initialize; the application interceptor injects headers
        // and the network interceptor logs them. Redirects are followed, including between HTTP
        // and HTTPS.
        val builder = OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .addNetworkInterceptor(loggingInterceptor)  // 添加日志拦截器
            // 连接和读取超时设置
            .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // 重定向支持
            .followRedirects(true)
            .followSslRedirects(true)
        // 挂载内置代理选择器与代理认证器
        val selector: OkProxySelector = OkHttp.selector()
        val authenticator: OkAuthenticator = OkHttp.authenticator()
        // Proxy selection and proxy authentication come from the OkHttp helper's shared instances,
        // so every player client routes the same way.
        builder.proxySelector(selector)
        builder.proxyAuthenticator(authenticator)
        Log.d(
            TAG,
            "OkHttpClient: 已挂载内置代理 (selector=${selector.javaClass.simpleName}, " +
                "authenticator=${authenticator.javaClass.simpleName})",
        )

        // 如果允许不安全连接，跳过证书与主机名校验
        if (allowInsecure) {
            try {
                val trustAllCerts = arrayOf<TrustManager>(TrustAllCertsManager())

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, trustAllCerts, SecureRandom())
                builder.sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as TrustAllCertsManager)
                builder.hostnameVerifier(SwitchingHostnameVerifier(0))

                Log.d(TAG, "OkHttpClient: 已启用 SSL 证书绕过（用于证书不受信任的视频源）")
            } catch (e: Exception) {
                Log.w(TAG, "创建 SSL 绕过客户端失败，使用默认: ${e.message}")
                // 如果创建失败，继续使用默认客户端
            }
        }

        return builder.build()
    }

    // 保存最后一次初始化播放需要的参数（用于重新初始化播放器）
    internal var lastHeaders: Map<String, String> = emptyMap()
    /**
     * The last* values are rewritten on every initialize and read back by the companion's live
     * recovery to rebuild with identical arguments.
     */
    internal var lastAutoPlay: Boolean = true
    internal var lastAllowInsecureSSL: Boolean = false
    internal var lastExpandBuffer: Boolean = false
    internal var lastIsLive: Boolean = false
    internal var currentUrl: String? = null
    /**
     * Drives two behaviours: initialize bypasses the cache, and resolveReportedDurationMs reports
     * 0.
     */
    internal var currentIsLiveStream: Boolean = false
    /**
     * Reset by initialize and disposePlayer, incremented only by scheduleLiveRecoveryAfterEnded.
     */
    internal var liveEndRecoveryCount: Int = 0
    /**
     * Non-null means a recovery is already posted, which blocks a second one from being scheduled
     * and counted.
     */
    internal var liveEndRecoveryRunnable: Runnable? = null

    // 重试计数器
    internal var retryCount = 0
    /**
     * null means URL heuristics pick the format, an empty string means plain MediaItem.fromUri,
     * and any other value is used as the MIME type verbatim.
     */
    internal var forcedMimeType: String? = null

    // 弹幕模式（提高位置上报频率）
    private var danmakuModeEnabled: Boolean = false

    // ===== 人像遮罩状态 =====
    private var personOcclusionEnabled: Boolean = false
    private var analysisSurfaceView: SurfaceView? = null
    private var personOcclusionRunnable: Runnable? = null
    /**
     * Set before a PixelCopy request and cleared only when copying fails or segmentation
     * completes, so ticks skip capturing while a frame is still being processed.
     */
    private var personOcclusionInFlight: Boolean = false
    /**
     * The last rectangles sent, joined as text; sendPersonOcclusionEvent compares against it to
     * suppress duplicates.
     */
    private var personOcclusionSignature: String? = null
    /**
     * Created lazily by obtainSelfieSegmenter and closed by resetSelfieSegmenter.
     */
    private var selfieSegmenter: Segmenter? = null

    // ===== 网络监控 =====
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
        .build()

    // 用于计算实时网速的字节计数
    private val bytesTransferred = AtomicLong(0)
    /**
     * These three are only touched from main-thread runnables; bytesTransferred alone is atomic
     * because loader threads add to it.
     */
    private var lastBytesTransferred = 0L
    private var lastSpeedCalculationTime = System.currentTimeMillis()
    private var currentNetworkSpeed = 0L // bytes/second

    // 监听传输事件以计算网速
    private val networkSpeedListener = object : TransferListener {
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferredCount: Int) {
            // Only network transfers with a positive count are added, so reads served from the
            // cache do not raise the reported speed.
            if (isNetwork && bytesTransferredCount > 0) {
                bytesTransferred.addAndGet(bytesTransferredCount.toLong())
            }
        }

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    /**
     * EventChannel 流处理器
     * 通过它向 Dart 层发送播放状态事件
     */
    val eventStreamHandler: EventChannel.StreamHandler = object : EventChannel.StreamHandler {
        // Only one sink is held; a second onListen replaces the first, and after onCancel every
        // event is dropped.
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
            Log.d(TAG, "EventChannel 已连接")
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
            Log.d(TAG, "EventChannel 已断开")
        }
    }

    /**
     * 初始化播放器
     * 格式失败时自动重试
     *
     * @param url 播放 URL
     * @param headers 请求 Header（User-Agent、Referer 等）
     * @param autoPlay 是否自动播放
     * @param allowInsecure 是否允许不安全的 HTTPS 连接（用于证书不受信任的视频源）
     * @param expandBuffer 是否使用扩大的缓冲配置
     * @param isLive 是否为直播流（未传入时根据 URL 特征判断）
     */
    fun initialize(
        url: String,
        headers: Map<String, String>,
        autoPlay: Boolean = true,
        allowInsecure: Boolean = false,
        expandBuffer: Boolean = false,
        isLive: Boolean = false,
    ) {
        val resolvedIsLive = resolveLiveStreamFlag(url, isLive)

        Log.d(
            TAG,
            "初始化播放器: $url (retryCount=$retryCount, forcedMimeType=$forcedMimeType, " +
                "requestedLive=$isLive, resolvedLive=$resolvedIsLive)",
        )

        // ===== 重试机制：只在首次初始化或换地址时重置，重试时只释放旧播放器、保留重试状态 =====
        if (retryCount == 0 || url != currentUrl) {
            // 首次初始化或新地址，完全重置
            disposePlayer()
            // disposePlayer has cleared currentUrl, retryCount, forcedMimeType and the stored
            // headers, so this is a fresh start for the new URL.
            currentUrl = url
            // Subtitles added for a previous URL are discarded.
            externalSubtitles.clear()
        } else {
            // On a retry of the same URL only the old player is released, keeping retryCount,
            // forcedMimeType, currentUrl and external subtitles for the next attempt.
            player?.release()
        }

        // 保存参数供重新初始化使用
        lastHeaders = headers
        // Saved before building anything so a later recovery reuses exactly these arguments.
        lastAutoPlay = autoPlay
        lastAllowInsecureSSL = allowInsecure
        lastExpandBuffer = expandBuffer
        lastIsLive = resolvedIsLive
        currentIsLiveStream = resolvedIsLive
        // Every initialize resets the recovery count, which is why the companion recovery saves
        // and restores it around its call.
        liveEndRecoveryCount = 0
        // A recovery still pending from the previous player is cancelled so it cannot restart the
        // new one.
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null

        // 创建 TrackSelector，非 HLS/DASH 源时强制最高码率
        val preferHighestBitrate = shouldPreferHighestBitrate(url)
        // Tunneling is requested and all bitrate, channel and size caps are lifted; for sources
        // that are neither HLS nor DASH the highest supported bitrate is forced.
        trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    // 启用隧道播放
                    .setTunnelingEnabled(true)
                    .setMaxAudioChannelCount(Int.MAX_VALUE)
                    // 取消码率与分辨率上限
                    .setMaxAudioBitrate(Int.MAX_VALUE)
                    .setMaxVideoBitrate(Int.MAX_VALUE)
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setForceHighestSupportedBitrate(preferHighestBitrate)
            )
        }
        Log.d(TAG, "TrackSelector bitrate policy: preferHighestBitrate=$preferHighestBitrate")

        // 创建 NextLib（FFmpeg 扩展）渲染器工厂
        val renderersFactory = NextRenderersFactory(context)
            // 启用解码器回退
            .setEnableDecoderFallback(true)
            // 扩展解码器模式：EXTENSION_RENDERER_MODE_ON
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        // 同时通知带宽估计器与网速统计监听器
        val combinedTransferListener = object : TransferListener {
            // The OkHttp data source factory accepts a single transfer listener, so this object
            // forwards each callback to both the bandwidth meter and the speed counter.
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferStart(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferStart(source, dataSpec, isNetwork)
            }

            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferredCount: Int) {
                bandwidthMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferredCount)
                networkSpeedListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferredCount)
            }

            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferEnd(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferEnd(source, dataSpec, isNetwork)
            }

            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                bandwidthMeter.onTransferInitializing(source, dataSpec, isNetwork)
                networkSpeedListener.onTransferInitializing(source, dataSpec, isNetwork)
            }
        }

        // 设置全局 header，由 HeaderInterceptor 注入到每个请求
        if (headers.isNotEmpty()) {
            // Stored in the shared interceptor so that requests which lack these headers still get
            // them.
            headerInterceptor.setHeaders(headers)
            Log.d(TAG, "已设置 ${headers.size} 个全局认证 header")
        }

        // 使用 OkHttp 实现，通过 setDefaultRequestProperties 设置初始 header
        val httpDataSourceFactory = OkHttpDataSource.Factory(
            createOkHttpClient(allowInsecure = allowInsecure)
        )
            .setDefaultRequestProperties(headers)
            .setTransferListener(combinedTransferListener)

        // DefaultDataSource serves local schemes such as file, asset and content itself and sends
        // http(s) through the OkHttp factory.
        val upstreamDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        // Live streams read straight from the upstream factory; all other media go through the
        // shared cache layer.
        val mediaDeliveryDataSourceFactory: DataSource.Factory = if (currentIsLiveStream) {
            Log.d(TAG, "直播流已禁用缓存，避免播放窗口被缓存后提前结束")
            upstreamDataSourceFactory
        } else {
            ExoPlayerCache.INSTANCE.buildDataSourceFactory(context, upstreamDataSourceFactory)
        }

        // 强化 TS 直播源支持：设置 TS 提取标志并增大时间戳搜索字节数
        val extractorsFactory = DefaultExtractorsFactory()
            .setTsExtractorFlags(64)
            .setTsExtractorTimestampSearchBytes(1_128_000)

        // Example: expandBuffer false gives min 8000 ms, max 180000 ms, 1500 ms to start, 2500 ms
        // after a rebuffer and a 48MB target.
        val minBufferMs = if (expandBuffer) EXPANDED_MIN_BUFFER_MS else DEFAULT_MIN_BUFFER_MS
        val maxBufferMs = if (expandBuffer) EXPANDED_MAX_BUFFER_MS else DEFAULT_MAX_BUFFER_MS
        val bufferForPlaybackMs = if (expandBuffer) {
            EXPANDED_BUFFER_FOR_PLAYBACK_MS
        } else DEFAULT_BUFFER_FOR_PLAYBACK_MS
        val bufferForPlaybackAfterRebufferMs = if (expandBuffer) {
            EXPANDED_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        } else DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        // With setPrioritizeTimeOverSizeThresholds(true) below, the duration thresholds win
        // whenever they conflict with this byte target.
        val targetBufferBytes = if (expandBuffer) {
            EXPANDED_TARGET_BUFFER_BYTES
        } else DEFAULT_TARGET_BUFFER_BYTES

        Log.d(
            TAG,
            "LoadControl buffer config: expand=$expandBuffer, min=${minBufferMs}ms, " +
                "max=${maxBufferMs}ms, playback=${bufferForPlaybackMs}ms, " +
                "rebuffer=${bufferForPlaybackAfterRebufferMs}ms, target=${targetBufferBytes / (1024 * 1024)}MB",
        )

        // The back buffer keeps 10 s of already-played media, trimmed back to a keyframe, so short
        // backward seeks need no reload.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs,
            )
            .setTargetBufferBytes(targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            // 保留 10 秒回退缓冲
            .setBackBuffer(10_000, true)
            .build()

        // 创建 ExoPlayer
        player = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(DefaultMediaSourceFactory(mediaDeliveryDataSourceFactory, extractorsFactory))
            .setLoadControl(loadControl)
            .setAudioAttributes(getAudioAttributes(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // 如果 PlayerView 已经注册，关联播放器
        pendingPlayerView?.player = player
        // The binding above is a no-op when no view is registered; registerPlayerView binds later
        // in that case.
        if (pendingPlayerView != null) {
            Log.d(TAG, "播放器创建后自动绑定 PlayerView (pendingPlayerView存在)")
        } else {
            Log.w(TAG, "警告: 播放器创建时 pendingPlayerView 为 null，视频可能无法渲染！请确保 SurfaceView 已创建")
        }

        // 添加监听器
        player?.addListener(ExoPlayerListener(this))

        // 开始位置更新
        startPositionUpdates()

        // 准备媒体 - 自动检测格式
        val mediaItem = buildMediaItem(url)
        // Both this check and buildMediaItem read forcedMimeType, so a retry with a forced type
        // overrides the URL heuristics for both decisions.
        val useTsDataSourceFactory = shouldUseExplicitTsMediaSource(url)

        // 设置媒体源并准备播放
        Log.d(TAG, "开始播放媒体 (pendingPlayerView=${pendingPlayerView != null}, autoPlay=$autoPlay, useExplicitTsSource=$useTsDataSourceFactory)")
        Log.d(TAG, "MediaItem URI: ${mediaItem.localConfiguration?.uri}")
        Log.d(TAG, "MediaItem MimeType: ${mediaItem.localConfiguration?.mimeType}")
        // Explicit TS sources use a ProgressiveMediaSource with the same data source and
        // extractors instead of letting the default factory choose from the MIME type.
        if (useTsDataSourceFactory) {
            val mediaSource = buildProgressiveTsMediaSource(
                mediaItem = mediaItem,
                dataSourceFactory = mediaDeliveryDataSourceFactory,
                extractorsFactory = extractorsFactory,
            )
            player?.setMediaSource(mediaSource)
        } else {
            player?.setMediaItem(mediaItem)
        }
        // prepare always runs; play is requested only when autoPlay is set, otherwise the player
        // stays paused once ready.
        player?.prepare()
        if (autoPlay) {
            player?.play()
        }
        // The media has been set directly, so any deferred item from before must not be started
        // again by startPendingMediaIfReady.
        pendingMediaItem = null
    }

    /**
     * 注册 PlayerView（由 PlatformView 调用）
     */
    fun registerPlayerView(playerView: PlayerView) {
        // 若曾经绑定过其它 view，先解绑避免重复渲染
        pendingPlayerView?.let { old ->
            if (old != playerView) {
                // Detaching the old view keeps the player rendering into only one view at a time.
                old.player = null
            }
        }
        // The stored view also receives play and stop visibility changes and subtitle style
        // updates.
        pendingPlayerView = playerView
        playerView.visibility = View.VISIBLE
        // Applied on every registration so a new view matches the stored style.
        applySubtitleStyleToView(playerView)

        // 如果播放器已存在，立即绑定
        if (player != null) {
            // Binding happens immediately when a player already exists.
            playerView.player = player
            Log.d(TAG, "PlayerView 已绑定到现有播放器 (surfaceReady=$surfaceReady)")
            // Deferred media only starts once the surface is reported ready; otherwise
            // onSurfaceReady starts it.
            if (surfaceReady) {
                startPendingMediaIfReady()
            }
        } else {
            // 播放器尚未初始化，先保存 view，等 initialize 调用时自动绑定
            playerView.player = null
            // initialize binds this view when it creates the player.
            Log.d(TAG, "PlayerView 已注册，等待播放器初始化")
        }
    }

    /**
     * 设置 Surface
     */
    fun setSurface(surface: Surface?) {
        // Does nothing while no player exists; the surface is not remembered for later.
        player?.setVideoSurface(surface)
        Log.d(TAG, "设置 Surface: ${if (surface != null) "有效" else "null"}")
    }

    /**
     * 设置 Surface 已就绪状态
     * 当 Surface 真正创建完成后调用此方法来触发待处理播放
     */
    fun onSurfaceReady() {
        // The flag gates both deferred media and frame capture for occlusion.
        surfaceReady = true
        Log.d(TAG, "onSurfaceReady: Surface 真正就绪")
        // Each of these calls checks its own conditions, so calling them in either state is
        // harmless.
        startPendingMediaIfReady()
        startPersonOcclusionIfNeeded()
    }

    /**
     * Surface 即将销毁时调用
     */
    fun onSurfaceDestroyed() {
        // Clearing the flag stops later capture ticks from reading the surface.
        surfaceReady = false
        Log.d(TAG, "onSurfaceDestroyed: Surface 已销毁")
        // 停止人像遮罩分析
        stopPersonOcclusion(clear = true)
    }

    /**
     * Occlusion frames are copied from this view, not from the PlayerView.
     */
    fun setAnalysisSurfaceView(view: SurfaceView?) {
        analysisSurfaceView = view
        // Without a view the loop stops and an empty result is sent so the host removes old
        // rectangles.
        if (view == null) {
            stopPersonOcclusion(clear = true)
        } else if (personOcclusionEnabled) {
            startPersonOcclusionIfNeeded()
        }
    }

    /**
     * The flag is set before start or stop so that sendPersonOcclusionEvent reports enabled=false
     * when disabling.
     */
    fun setPersonOcclusionEnabled(enabled: Boolean) {
        personOcclusionEnabled = enabled
        // Starting is a no-op if a loop already exists.
        if (enabled) {
            startPersonOcclusionIfNeeded()
        } else {
            stopPersonOcclusion(clear = true)
        }
    }

    /**
     * Takes effect on the next position tick, which reads the interval again.
     */
    fun setDanmakuModeEnabled(enabled: Boolean) {
        danmakuModeEnabled = enabled
    }

    /**
     * 开始播放（确保 PlayerView 可见）
     */
    fun play() {
        // Shows a view that stop() hid, then resumes the existing player.
        pendingPlayerView?.visibility = View.VISIBLE
        player?.play()
    }

    /**
     * 暂停播放
     */
    fun pause() {
        player?.pause()
    }

    /**
     * 停止播放（隐藏视频，但不释放播放器）
     */
    fun stop() {
        // The view is unbound and hidden, and the media items are cleared; the player object
        // remains for a later initialize.
        pendingPlayerView?.player = null
        pendingPlayerView?.visibility = View.INVISIBLE
        player?.clearVideoSurface()  // 清除 Surface，但不释放播放器
        player?.stop()
        // Clearing items leaves the player with nothing to prepare, so play alone does not resume
        // the old media.
        player?.clearMediaItems()
        Log.d(TAG, "播放器已停止")
    }

    /**
     * 注销 PlayerView（不销毁播放器，只清理 Surface 引用）
     */
    fun unregisterPlayerView(playerView: PlayerView) {
        // State is only cleared when the view being unregistered is the active one; a stale view
        // is just detached.
        if (pendingPlayerView == playerView) {
            pendingPlayerView = null
            surfaceReady = false
        }
        // Always detached, even if it was not the active view.
        playerView.player = null
    }

    /**
     * 跳转到指定位置
     */
    fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    /**
     * 设置播放速度
     */
    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }

    /**
     * 设置音量（限制在 0~1）
     */
    fun setVolume(volume: Float) {
        // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        player?.volume = volume.coerceIn(0.0f, 1.0f)
    }

    /**
     * 关闭/开启视频轨道
     */
    fun setVideoEnabled(enabled: Boolean) {
        // Without a player nothing changes and no snapshot is sent.
        if (player == null) return
        // Disabling the video track type keeps audio playing while no video is decoded.
        trackSelector?.let { selector ->
            val disabled = !enabled
            selector.setParameters(
                selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, disabled)
            )
        }
        // The snapshot is built 150 ms later, giving the new selection time to show up in
        // currentTracks.
        notifyTracksChangedSnapshot()
        Log.d(TAG, "视频轨道状态: enabled=$enabled")
    }

    /**
     * 切换音轨
     */
    fun setAudioTrack(index: Int) {
        // index refers to the list built by getAudioTracks, read again here, so it must match the
        // list the host last received.
        val audioTracks = getAudioTracks()
        if (index < 0 || index >= audioTracks.size) return

        val trackInfo = audioTracks[index]
        // groupIndex is the position among all track groups of every type, which is why it indexes
        // currentTracks.groups directly.
        val groupIndex = trackInfo["groupIndex"] as? Int ?: return
        val trackIndex = trackInfo["trackIndex"] as? Int ?: return

        val player = player ?: return
        val tracks = player.currentTracks
        // If the groups changed since the list was sent, a missing group aborts silently.
        val group = tracks.groups.getOrNull(groupIndex) ?: return

        // setOverrideForType replaces any previous override for the audio type, so only one audio
        // override is active at a time.
        trackSelector?.let { selector ->
            selector.setParameters(
                selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)  // 确保启用音频
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            )
        }
        notifyTracksChangedSnapshot()

        Log.d(TAG, "切换音轨: index=$index, groupIndex=$groupIndex, trackIndex=$trackIndex")
    }

    /**
     * 切换字幕轨
     */
    fun setSubtitleTrack(index: Int) {
        // Index 0 is the synthetic "off" entry from getSubtitleTracks; choosing it disables the
        // text track type instead of overriding.
        if (index == 0) {
            // 关闭字幕
            trackSelector?.let { selector ->
                selector.setParameters(
                    selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                )
            }
            notifyTracksChangedSnapshot()
            Log.d(TAG, "关闭字幕")
            return
        }

        // Real subtitle tracks start at index 1 because entry 0 is the off option.
        val subtitleTracks = getSubtitleTracks()
        if (index < 0 || index >= subtitleTracks.size) return

        val trackInfo = subtitleTracks[index]
        val groupIndex = trackInfo["groupIndex"] as? Int ?: return
        val trackIndex = trackInfo["trackIndex"] as? Int ?: return

        // Guards against the -1 indices of the off entry.
        if (groupIndex < 0) return

        val player = player ?: return
        val tracks = player.currentTracks
        val group = tracks.groups.getOrNull(groupIndex) ?: return

        trackSelector?.let { selector ->
            selector.setParameters(
                selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)  // 确保启用字幕
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            )
        }
        notifyTracksChangedSnapshot()

        Log.d(TAG, "切换字幕轨: index=$index")
    }

    /**
     * 切换视频轨道
     */
    fun setVideoTrack(index: Int) {
        // Same resolution as setAudioTrack, and it also re-enables the video type in case
        // setVideoEnabled(false) turned it off.
        val videoTracks = getVideoTracks()
        if (index < 0 || index >= videoTracks.size) return

        val trackInfo = videoTracks[index]
        val groupIndex = trackInfo["groupIndex"] as? Int ?: return
        val trackIndex = trackInfo["trackIndex"] as? Int ?: return

        val player = player ?: return
        val tracks = player.currentTracks
        val group = tracks.groups.getOrNull(groupIndex) ?: return

        trackSelector?.let { selector ->
            selector.setParameters(
                selector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            )
        }
        notifyTracksChangedSnapshot()

        Log.d(TAG, "切换视频轨: index=$index")
    }

    /**
     * 添加外挂字幕（URL 或本地文件）
     */
    fun addExternalSubtitle(
        url: String,
        subtitleMimeType: String?,
        label: String,
        language: String
    ) {
        // A missing MIME type defaults to SubRip, and every added subtitle is flagged as a default
        // selection.
        val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(
            Uri.parse(url)
        )
            .setMimeType(subtitleMimeType ?: MimeTypes.APPLICATION_SUBRIP)
            .setLabel(label)
            .setLanguage(language)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

        // Kept in the list, so each rebuild attaches every subtitle added so far. If no URL is
        // playing yet, the config is only stored, and the next initialize for a new URL clears the
        // list.
        externalSubtitles.add(subtitleConfig)

        // 已有播放地址时，保存当前进度并重新创建播放项
        val playingUrl = currentUrl
        // Position and playing state are captured before replacing the item so playback resumes
        // where it was.
        if (playingUrl != null) {
            val currentPosition = player?.currentPosition ?: 0L
            val isPlaying = player?.isPlaying ?: false

            // The MIME type comes from buildMediaItem, so it follows the same forced or heuristic
            // choice as the first load.
            val newMediaItem = MediaItem.Builder()
                .setUri(Uri.parse(playingUrl))
                .setMimeType(buildMediaItem(playingUrl).localConfiguration?.mimeType)
                .setSubtitleConfigurations(externalSubtitles)
                .build()

            player?.setMediaItem(newMediaItem)
            player?.prepare()
            // The seek is applied after prepare on the new item, restoring the saved position.
            player?.seekTo(currentPosition)

            if (isPlaying) {
                player?.play()
            }
        }

        Log.d(TAG, "添加外挂字幕: $label")
    }

    /**
     * 获取当前播放状态（供 Dart 层轮询）
     */
    fun getCurrentState(): Map<String, Any?> {
        // Without a player a fixed idle map is returned, and volume and video size are absent.
        val player = player ?: return mapOf(
            "initialized" to false,
            "position" to 0L,
            "duration" to 0L,
            "buffered" to 0L,
            "isPlaying" to false,
            "playbackSpeed" to 1.0f
        )

        // duration is 0 for live streams or unknown lengths; videoWidth and videoHeight are 0
        // before the first frame size is known.
        return mapOf(
            "initialized" to true,
            "position" to player.currentPosition,
            "duration" to resolveReportedDurationMs(player),
            "buffered" to player.bufferedPosition,
            "isPlaying" to player.isPlaying,
            "playbackSpeed" to player.playbackParameters.speed,
            "volume" to player.volume,
            "videoWidth" to (player.videoSize.width),
            "videoHeight" to (player.videoSize.height)
        )
    }

    /**
     * 获取音轨列表（groupIndex 为在全部轨道组中的位置）
     */
    fun getAudioTracks(): List<Map<String, Any?>> {
        // index is the entry's position in this list, while groupIndex and trackIndex address
        // currentTracks, which setAudioTrack relies on.
        val tracks = mutableListOf<Map<String, Any?>>()
        val player = player ?: return tracks

        val currentTracks = player.currentTracks

        // Example: groups [video, audio, audio, text] give audio entries with groupIndex 1 and 2
        // but index 0 and 1.
        currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    val codecName = getCodecDisplayName(format.codecs)
                    val channelName = getChannelDisplayName(format.channelCount)
                    val isSupported = group.isTrackSupported(trackIndex)
                    // Without a container label, a label is built from language, codec and
                    // channels, falling back to "音轨 n" with n = index + 1.
                    val label = format.label ?: buildAudioLabel(format, tracks.size)
                    // index is read before the add, so it equals the zero-based position of this
                    // entry.
                    tracks.add(
                        mapOf(
                            "index" to tracks.size,
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to label,
                            "language" to (format.language ?: ""),
                            "codec" to (format.codecs ?: ""),
                            "codecName" to codecName,
                            "channels" to format.channelCount,
                            "channelName" to channelName,
                            "sampleRate" to format.sampleRate,
                            "bitrate" to format.bitrate,
                            "selected" to group.isTrackSelected(trackIndex),
                            "isDolby" to isDolbyAudio(format.codecs),
                            "isDTS" to isDTSAudio(format.codecs),
                            "isSupported" to isSupported
                        )
                    )
                }
            }
        }

        return tracks
    }

    /**
     * 获取视频轨道列表
     */
    fun getVideoTracks(): List<Map<String, Any?>> {
        // Same indexing scheme as getAudioTracks, restricted to video groups.
        val tracks = mutableListOf<Map<String, Any?>>()
        val player = player ?: return tracks

        val currentTracks = player.currentTracks

        currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    // A missing container label falls back to resolution, frame rate and bitrate
                    // text.
                    tracks.add(
                        mapOf(
                            "index" to tracks.size,
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to (format.label ?: buildVideoLabel(format)),
                            "width" to format.width,
                            "height" to format.height,
                            "frameRate" to format.frameRate,
                            "bitrate" to format.bitrate,
                            "codec" to (format.codecs ?: ""),
                            "selected" to group.isTrackSelected(trackIndex),
                            "isHDR" to isHDRVideo(format),
                            "isDolbyVision" to isDolbyVision(format.codecs)
                        )
                    )
                }
            }
        }

        return tracks
    }

    /**
     * 获取字幕轨道列表
     */
    fun getSubtitleTracks(): List<Map<String, Any?>> {
        val tracks = mutableListOf<Map<String, Any?>>()
        // Without a player the list is empty, with no off entry either.
        val player = player ?: return tracks

        // 添加"关闭字幕"选项
        tracks.add(
            mapOf(
                "index" to 0,
                "groupIndex" to -1,
                "trackIndex" to -1,
                "label" to "关闭字幕",
                "language" to "",
                "selected" to !hasSelectedSubtitle()
            )
        )

        val currentTracks = player.currentTracks

        // Text tracks follow the off entry, so the first real track gets index 1.
        currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    // tracks.size is at least 1 here, so the fallback label reads "字幕 1" for the
                    // first real track.
                    val label = buildSubtitleLabel(format, tracks.size)
                    tracks.add(
                        mapOf(
                            "index" to tracks.size,
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to label,
                            "language" to (format.language ?: ""),
                            "mimeType" to (format.sampleMimeType ?: ""),
                            "selected" to group.isTrackSelected(trackIndex)
                        )
                    )
                }
            }
        }

        return tracks
    }

    /**
     * 设置字幕样式
     */
    fun setSubtitleStyle(
        fontSize: Float,
        fontWeight: Int,
        strokeWidth: Float,
        paddingH: Int,
        paddingB: Int,
        bgOpacity: Float,
    ) {
        // Values are stored unvalidated; font weight is clamped only when the typeface is built.
        subtitleStyleState = SubtitleStyleState(
            fontSize = fontSize,
            fontWeight = fontWeight,
            strokeWidth = strokeWidth,
            paddingH = paddingH,
            paddingB = paddingB,
            bgOpacity = bgOpacity,
        )
        // Without a registered view the style waits for registerPlayerView.
        pendingPlayerView?.let { applySubtitleStyleToView(it) }
    }

    /**
     * 构建描边颜色，用 edgeColor 的 alpha 表示描边轻重：
     * - strokeWidth<=0.05 -> 透明（无描边）
     * - 否则 alpha 在 120~255 之间随 strokeWidth 增大（strokeWidth>=5 时为 255）
     */
    private fun buildSubtitleEdgeColor(strokeWidth: Float): Int {
        // Example: 0.05 gives transparent, 2.0 gives alpha 174, and anything 5.0 or above
        // saturates at 255.
        if (strokeWidth <= 0.05f) return Color.TRANSPARENT
        val alpha = (strokeWidth / 5.0f).coerceIn(0f, 1f)
        // strokeWidth / 5 is clamped to 0..1 first, so the alpha stays within 120..255.
        return Color.argb((alpha * 135 + 120).toInt().coerceIn(0, 255), 0, 0, 0)
    }

    private fun buildSubtitleTypeface(fontWeight: Int): Typeface {
        // Example: index 5 gives weight 600; out-of-range values such as 12 become 8, giving 900.
        val normalizedWeight = fontWeight.coerceIn(0, 8)
        val weight = (normalizedWeight + 1) * 100
        // Before API 28 only normal or bold exist, so indices 5 to 8 (weights 600 to 900) map to
        // bold.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(fixedSubtitleTypeface, weight, false)
        } else {
            Typeface.create(
                fixedSubtitleTypeface,
                if (normalizedWeight >= 5) Typeface.BOLD else Typeface.NORMAL,
            )
        }
    }

    internal fun resolveFixedSubtitleTypeface(): Typeface {
        // A failure on one path is logged and the next candidate is tried.
        for (path in FIXED_SUBTITLE_FONT_CANDIDATE_PATHS) {
            try {
                val font = File(path)
                // The label is set only for the file actually used.
                if (font.exists() && font.isFile) {
                    resolvedSubtitleTypefaceLabel = path
                    return Typeface.createFromFile(font)
                }
            } catch (error: Throwable) {
                Log.w(TAG, "加载固定字幕字体失败: $path, ${error.message}")
            }
        }
        // With no candidate file present, the generic family is used and the label records that.
        resolvedSubtitleTypefaceLabel = FIXED_SUBTITLE_FONT_FAMILY
        return Typeface.create(FIXED_SUBTITLE_FONT_FAMILY, Typeface.NORMAL)
            ?: Typeface.SANS_SERIF
    }

    // ==================== 私有方法 ====================

    private fun getAudioAttributes(): AudioAttributes {
        // ALLOW_CAPTURE_BY_NONE keeps other apps from recording this playback through audio
        // capture.
        return AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
            .build()
    }

    private fun buildMediaItem(url: String): MediaItem {
        val uri = Uri.parse(url)
        val lowercaseUrl = url.lowercase()

        // 1. 如果有强制 MIME 类型，直接使用（用于重试）
        val forcedMimeType = forcedMimeType
        // A local copy lets the nullable field be smart-cast below.
        if (forcedMimeType != null) {
            // The empty string is a retry sentinel meaning no MIME type is set at all.
            if (forcedMimeType.isEmpty()) {
                // 空 MIME 类型：跳过所有检测，直接用默认解析
                Log.d(TAG, "跳过格式检测，使用 ExoPlayer 原生自动识别 (重试模式)")
                return MediaItem.fromUri(uri)
            }
            Log.d(TAG, "使用强制 MimeType: $forcedMimeType (重试模式)")
            return MediaItem.Builder()
                .setUri(uri)
                .setMimeType(forcedMimeType)
                .build()
        }

        // 2. 检测 HLS 流特征：m3u8
        val isHls = lowercaseUrl.contains(".m3u8") ||
                   lowercaseUrl.contains("m3u8") ||
                   lowercaseUrl.contains("/hls/") ||
                   lowercaseUrl.contains("type=m3u8") ||
                   lowercaseUrl.contains("type=.m3u8")

        // 3. 检测 DASH 流特征：mpd
        val isDash = lowercaseUrl.contains(".mpd") ||
                    lowercaseUrl.contains("/dash/") ||
                    lowercaseUrl.contains("type=mpd") ||
                    lowercaseUrl.contains("format=mpd") ||
                    lowercaseUrl.contains("dash+xml")

        // 4. 检测 RTSP 流
        val isRtsp = lowercaseUrl.startsWith("rtsp://")

        // 5. 检测 IPTV 直播流特征：ts/m2ts/udpxy/rtp 等
        val isLikelyTs = isLikelyMpegTsStream(lowercaseUrl)

        // Only the first true branch applies, so a URL matching several markers gets the earliest
        // format.
        return when {
            isHls -> {
                Log.d(TAG, "检测到 HLS 流，使用 HLS 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build()
            }
            isDash -> {
                Log.d(TAG, "检测到 DASH 流，使用 DASH 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .build()
            }
            isRtsp -> {
                Log.d(TAG, "检测到 RTSP 流，使用 RTSP 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_RTSP)
                    .build()
            }
            isLikelyTs -> {
                Log.d(TAG, "检测到 IPTV TS/udpxy/rtp 直播流，优先使用 MPEG-TS 解析")
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MIME_TYPE_MPEG_TS)
                    .build()
            }
            else -> {
                Log.d(TAG, "使用默认解析方式")
                // 默认让 ExoPlayer 自动检测格式
                MediaItem.fromUri(uri)
            }
        }
    }

    /**
     * Matching is by plain substring, so a URL containing ".ts" anywhere, including in a host
     * name, counts as TS.
     */
    private fun isLikelyMpegTsStream(url: String): Boolean {
        val lowercaseUrl = url.lowercase()
        // The argument is lowercased again, so callers may pass either case.
        return lowercaseUrl.contains("/rtp/") ||
            lowercaseUrl.contains("udpxy") ||
            lowercaseUrl.contains("udp://") ||
            lowercaseUrl.contains("/udp/") ||
            lowercaseUrl.contains(".ts") ||
            lowercaseUrl.contains(".m2ts") ||
            lowercaseUrl.contains(".mts") ||
            lowercaseUrl.contains("type=ts") ||
            lowercaseUrl.contains("format=ts") ||
            lowercaseUrl.contains("type=mpegts") ||
            lowercaseUrl.contains("mime=video/mp2t") ||
            lowercaseUrl.contains("content-type=video/mp2t") ||
            lowercaseUrl.contains("transportstream")
    }

    private fun buildProgressiveTsMediaSource(
        mediaItem: MediaItem,
        dataSourceFactory: DataSource.Factory,
        extractorsFactory: DefaultExtractorsFactory,
    ): MediaSource {
        Log.d(TAG, "使用显式 ProgressiveMediaSource + TsExtractor 处理 IPTV TS 流")
        // A new factory per call, sharing the caller's data source and extractor configuration.
        return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .createMediaSource(mediaItem)
    }

    internal fun shouldUseExplicitTsMediaSource(url: String): Boolean {
        // Example: a retry with an empty forced type returns false, sending the item through the
        // default factory even for a TS-looking URL.
        return when (forcedMimeType) {
            MIME_TYPE_MPEG_TS -> true
            null -> isLikelyMpegTsStream(url)
            else -> forcedMimeType.equals(MIME_TYPE_MPEG_TS, ignoreCase = true)
        }
    }

    private fun resolveLiveStreamFlag(url: String, requestedLive: Boolean): Boolean {
        // An explicit live request is never overridden by the URL.
        if (requestedLive) return true

        val lowercaseUrl = url.lowercase()
        val liveLikely =
            lowercaseUrl.contains("/live/") ||
                lowercaseUrl.contains("=live") ||
                lowercaseUrl.contains("live=1") ||
                lowercaseUrl.startsWith("udp://") ||
                lowercaseUrl.startsWith("rtp://") ||
                lowercaseUrl.startsWith("rtsp://") ||
                lowercaseUrl.contains("udpxy") ||
                lowercaseUrl.contains("/udp/")

        if (liveLikely) {
            Log.d(TAG, "未显式传入 isLive，已根据 URL 特征自动启用直播模式")
        }

        return liveLikely
    }

    private fun shouldPreferHighestBitrate(url: String): Boolean {
        val lowercaseUrl = url.lowercase()
        // Uses the same HLS and DASH markers as buildMediaItem but ignores forcedMimeType.
        val isHlsOrDash =
            lowercaseUrl.contains(".m3u8") ||
                lowercaseUrl.contains("m3u8") ||
                lowercaseUrl.contains("/hls/") ||
                lowercaseUrl.contains("type=m3u8") ||
                lowercaseUrl.contains("type=.m3u8") ||
                lowercaseUrl.contains(".mpd") ||
                lowercaseUrl.contains("/dash/") ||
                lowercaseUrl.contains("type=mpd") ||
                lowercaseUrl.contains("format=mpd") ||
                lowercaseUrl.contains("dash+xml")
        // Adaptive formats keep bandwidth-driven selection; everything else is pinned to its best
        // supported bitrate.
        return !isHlsOrDash
    }

    internal fun resolveReportedDurationMs(player: ExoPlayer): Long {
        // Live streams always report 0 so the host treats them as having no seekable length.
        if (currentIsLiveStream) {
            return 0L
        }

        val duration = player.duration
        // TIME_UNSET, before the length is known, is reported as 0, as is any other negative
        // value.
        if (duration == C.TIME_UNSET) {
            return 0L
        }
        if (duration < 0L) {
            return 0L
        }
        return duration
    }

    internal fun isRecoverableLivePlaylistError(error: PlaybackException): Boolean {
        var current: Throwable? = error
        // Walks the whole cause chain and matches class names by substring, so nested or
        // differently packaged exception classes with these names also match.
        while (current != null) {
            val name = current.javaClass.name
            if (
                name.contains("PlaylistStuckException", ignoreCase = false) ||
                name.contains("BehindLiveWindowException", ignoreCase = false)
            ) {
                return true
            }
            current = current.cause
        }

        // Falls back to the top-level message when no class in the chain matched.
        val message = error.message ?: ""
        return message.contains("PlaylistStuckException", ignoreCase = false) ||
            message.contains("BehindLiveWindowException", ignoreCase = false)
    }

    internal fun scheduleLiveRecoveryAfterEnded() {
        // Without a current URL there is nothing to restart.
        val recoveryUrl = currentUrl ?: return
        // The check runs before incrementing: counts 0, 1 and 2 schedule attempts 1 to 3, and the
        // next ended state with count 3 sends the error event.
        if (liveEndRecoveryCount >= MAX_LIVE_END_RECOVERY_COUNT) {
            Log.w(TAG, "直播流已连续 $liveEndRecoveryCount 次进入 ended，停止自动恢复")
            sendEvent(
                mapOf(
                    "event" to "error",
                    "message" to "直播流已结束或当前线路不支持持续播放，请切换线路或播放器。",
                )
            )
            return
        }
        // A second ended report before the posted attempt runs is ignored, so one failure is
        // counted once.
        if (liveEndRecoveryRunnable != null) {
            return
        }
        // Incremented before posting, so the recovery run sees its own attempt number.
        liveEndRecoveryCount += 1
        // The runnable is stored so initialize and disposePlayer can cancel it.
        liveEndRecoveryRunnable = PlayerTask(this, recoveryUrl, 0).also { runnable ->
            handler.postDelayed(runnable, LIVE_END_RECOVERY_DELAY_MS)
        }
    }

    internal fun resolveRetryMimeType(url: String?): String {
        val targetUrl = url ?: ""
        // A null URL is treated as empty and so takes the non-TS sequence.
        return if (targetUrl.isNotEmpty() && isLikelyMpegTsStream(targetUrl)) {
            when (retryCount) {
                1 -> ""  // 跳过格式检测，让 ExoPlayer 原生自动识别
                2 -> MIME_TYPE_OCTET_STREAM
                else -> MimeTypes.APPLICATION_M3U8
            }
        } else {
            // Example for a non-TS URL: retryCount 1 gives the empty sentinel, 2 gives DASH, and 3
            // or more gives HLS; retryCount 0 also falls into HLS.
            when (retryCount) {
                1 -> ""  // 跳过格式检测，让 ExoPlayer 原生自动识别
                2 -> MimeTypes.APPLICATION_MPD
                else -> MimeTypes.APPLICATION_M3U8
            }
        }
    }

    internal fun describeRetryStrategy(url: String?, forcedMimeType: String?): String {
        val isLikelyTs = url != null && isLikelyMpegTsStream(url)
        // null and the empty sentinel share one description because both mean no forced type.
        return when {
            forcedMimeType.isNullOrEmpty() -> if (isLikelyTs) "跳过 TS 启发式，回退为原生自动识别" else "跳过格式检测，使用原生自动识别"
            forcedMimeType == MIME_TYPE_MPEG_TS -> "强制使用 MPEG-TS 格式"
            forcedMimeType == MimeTypes.APPLICATION_MPD -> "强制使用 DASH 格式"
            forcedMimeType == MimeTypes.APPLICATION_M3U8 -> "强制使用 HLS 格式"
            forcedMimeType == MIME_TYPE_OCTET_STREAM -> if (isLikelyTs) "强制使用 application/octet-stream 方式重试 TS 直播流" else "强制使用 application/octet-stream"
            else -> "强制使用 MimeType=$forcedMimeType"
        }
    }

    internal fun startPersonOcclusionIfNeeded() {
        // An existing runnable means a loop is already scheduled, so repeated calls never start a
        // second loop.
        if (!personOcclusionEnabled || personOcclusionRunnable != null) {
            return
        }
        personOcclusionRunnable = object : Runnable {
            override fun run() {
                // After disabling, the loop ends on its next tick by not rescheduling.
                if (!personOcclusionEnabled) return

                // Capture also needs a playing player and a valid analysis surface; otherwise this
                // tick is skipped but the loop continues.
                if (!personOcclusionInFlight && surfaceReady) {
                    val p = player
                    if (p?.isPlaying == true) {
                        val surface = analysisSurfaceView?.holder?.surface
                        if (surface != null && surface.isValid) {
                            capturePersonOcclusionFrame()
                        }
                    }
                }
                // Rescheduled every 1200 ms whether or not a frame was captured.
                handler.postDelayed(this, PERSON_OCCLUSION_CAPTURE_INTERVAL_MS)
            }
        }
        // The first tick is posted immediately rather than after one interval.
        handler.post(personOcclusionRunnable!!)
    }

    private fun stopPersonOcclusion(clear: Boolean) {
        // Removing the post and dropping the reference lets startPersonOcclusionIfNeeded create a
        // new loop later.
        personOcclusionRunnable?.let { handler.removeCallbacks(it) }
        personOcclusionRunnable = null
        // Resetting the flag allows the next loop to capture right away.
        personOcclusionInFlight = false
        // With clear set, the signature is forgotten and an empty result is sent, or enabled=false
        // when the feature is off, so the host drops stale rectangles.
        if (clear) {
            personOcclusionSignature = null
            sendPersonOcclusionEvent(emptyList())
        }
    }

    private fun disposePlayer() {
        // Loops and any pending recovery are stopped before release so no posted runnable touches
        // a released player.
        stopPositionUpdates()
        stopPersonOcclusion(clear = true)
        liveEndRecoveryRunnable?.let { handler.removeCallbacks(it) }
        liveEndRecoveryRunnable = null
        // The registered PlayerView stays stored, so the next initialize binds to it again.
        player?.apply {
            release()
        }
        player = null
        trackSelector = null
        currentUrl = null
        currentIsLiveStream = false
        lastIsLive = false
        liveEndRecoveryCount = 0
        externalSubtitles.clear()
        pendingMediaItem = null
        pendingAutoPlay = true
        // Retry state returns to its initial values, so the next initialize counts as a fresh
        // attempt.
        retryCount = 0
        forcedMimeType = null
        // Later players start with no stored headers until setHeaders is called again.
        headerInterceptor.clear()  // 清除全局 header
    }

    private fun startPositionUpdates() {
        // Removes any previous loop so only one position runnable ever runs.
        stopPositionUpdates()
        // 重置网络速度计时器
        bytesTransferred.set(0)
        lastBytesTransferred = 0
        lastSpeedCalculationTime = System.currentTimeMillis()
        currentNetworkSpeed = 0

        // The runnable keeps rescheduling even while the player is null; it only skips sending in
        // that case.
        positionUpdateRunnable = object : Runnable {
            override fun run() {
                player?.let { p ->
                    // 计算网速（至少间隔 500ms 更新一次）
                    val currentTime = System.currentTimeMillis()
                    val timeElapsed = currentTime - lastSpeedCalculationTime

                    // The speed is recalculated at most every 500 ms regardless of tick rate; in
                    // danmaku mode about every fifth tick updates it.
                    if (timeElapsed >= 500) {
                        val totalBytes = bytesTransferred.get()
                        val bytesInPeriod = totalBytes - lastBytesTransferred

                        // Example: 1,000,000 bytes over 800 ms gives 1,000,000 * 1000 / 800 =
                        // 1,250,000 bytes per second; no new bytes gives 0.
                        if (timeElapsed > 0 && bytesInPeriod > 0) {
                            currentNetworkSpeed = (bytesInPeriod * 1000) / timeElapsed
                        } else {
                            currentNetworkSpeed = 0L
                        }

                        lastBytesTransferred = totalBytes
                        lastSpeedCalculationTime = currentTime
                    }

                    // Sent on every tick, including while paused, so the host always has a fresh
                    // position.
                    sendEvent(
                        mapOf(
                            "event" to "position",
                            "position" to p.currentPosition,
                            "duration" to resolveReportedDurationMs(p),
                            "buffered" to p.bufferedPosition,
                            "networkSpeed" to currentNetworkSpeed
                        )
                    )
                }
                // The interval is read again each time, so toggling danmaku mode changes the rate
                // on the next tick.
                handler.postDelayed(this, resolvePositionUpdateIntervalMs())
            }
        }
        handler.post(positionUpdateRunnable!!)
    }

    private fun stopPositionUpdates() {
        positionUpdateRunnable?.let { handler.removeCallbacks(it) }
        positionUpdateRunnable = null
    }

    private fun resolvePositionUpdateIntervalMs(): Long {
        return if (danmakuModeEnabled) {
            POSITION_UPDATE_INTERVAL_DANMAKU_MS
        } else {
            POSITION_UPDATE_INTERVAL_DEFAULT_MS
        }
    }

    private fun startPendingMediaIfReady() {
        val pendingMedia = pendingMediaItem
        val p = player

        // All three must hold: a deferred item, a player and a ready surface; otherwise only a log
        // line is written.
        if (pendingMedia != null && p != null && surfaceReady) {
            Log.d(TAG, "条件满足，开始加载待处理的媒体")

            // 重置网络速度计时器
            bytesTransferred.set(0)
            lastBytesTransferred = 0
            lastSpeedCalculationTime = System.currentTimeMillis()
            currentNetworkSpeed = 0L

            // Speed counters were reset first so the new media's speed starts from zero.
            p.setMediaItem(pendingMedia)
            p.prepare()

            if (pendingAutoPlay) {
                p.play()
            }

            // 清空待处理标志
            pendingMediaItem = null
        } else {
            Log.d(TAG, "startPendingMediaIfReady: 条件不满足 (mediaItem=${pendingMedia != null}, player=${p != null}, surfaceReady=$surfaceReady)")
        }
    }

    // 在主线程向 EventChannel 发送事件
    internal fun sendEvent(data: Map<String, Any?>) {
        // Always posted, even from the main thread, so events reach Dart in posting order; if the
        // sink is gone at delivery the event is dropped.
        handler.post {
            eventSink?.success(data)
        }
    }

    internal fun notifyTracksChangedSnapshot(delayMs: Long = 150L) {
        // The track lists are read when the delayed post runs, not when it is requested.
        handler.postDelayed({
            sendEvent(
                mapOf(
                    "event" to "tracksChanged",
                    "audioTracks" to getAudioTracks(),
                    "videoTracks" to getVideoTracks(),
                    "subtitleTracks" to getSubtitleTracks()
                )
            )
        }, delayMs)
    }

    internal fun sendPersonOcclusionEvent(rects: List<Map<String, Double>>) {
        // While disabled an enabled=false event is always sent, with no duplicate check.
        if (!personOcclusionEnabled) {
            sendEvent(
                mapOf(
                    "event" to "personOcclusion",
                    "enabled" to false,
                    "rects" to emptyList<Map<String, Double>>(),
                )
            )
            return
        }

        // 去重，避免重复回传相同的矩形
        val signature = rects.joinToString(";") { rect ->
            val left = rect["left"]
            val top = rect["top"]
            val right = rect["right"]
            val bottom = rect["bottom"]
            "$left,$top,$right,$bottom"
        }
        // Example: two rectangles produce a signature of "left,top,right,bottom" pairs joined by
        // ";"; a repeat of the same pairs is not resent.
        if (signature != personOcclusionSignature) {
            personOcclusionSignature = signature
            sendEvent(
                mapOf(
                    "event" to "personOcclusion",
                    "enabled" to true,
                    "rects" to rects,
                )
            )
        }
    }

    private fun capturePersonOcclusionFrame() {
        val sv = analysisSurfaceView ?: return
        // A view that has not been laid out yet has zero size and is skipped.
        if (sv.width <= 0 || sv.height <= 0) {
            return
        }

        val targetWidth = PERSON_OCCLUSION_CAPTURE_WIDTH
        // The capture width is fixed at 192, with height scaled by the view's aspect ratio.
        val rawHeight = sv.height * targetWidth.toFloat() / sv.width
        // Example: a 1920x1080 view gives 192 * 1080 / 1920 = 108; the height is always kept
        // within 96..192.
        val targetHeight = rawHeight.roundToInt().coerceIn(targetWidth / 2, targetWidth)
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // Set before the asynchronous request so the next tick cannot start a second capture.
        personOcclusionInFlight = true
        // PixelCopy scales the surface content into the smaller bitmap and calls back on the main
        // handler.
        PixelCopy.request(sv, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                analyzePersonOcclusionBitmap(bitmap)
            } else {
                Log.w(TAG, "PixelCopy 取帧失败: $copyResult")
                bitmap.recycle()
                personOcclusionInFlight = false
            }
        }, handler)
    }

    private fun analyzePersonOcclusionBitmap(bitmap: Bitmap) {
        // Rotation 0 because the pixels are copied exactly as displayed.
        val image = InputImage.fromBitmap(bitmap, 0)
        // All three listeners run on the main executor, keeping the flag and segmenter state on
        // the main thread.
        val mainThreadExecutor = context.mainExecutor
        // A segmenter is created on first use and then reused across frames.
        obtainSelfieSegmenter().process(image)
            // 成功：生成人像矩形并上报
            .addOnSuccessListener(mainThreadExecutor) { mask -> CallbackFunction(this, 5).invoke(mask) }
            // 失败：分割器已关闭时重置，下次分析时重建
            .addOnFailureListener(mainThreadExecutor) { error ->
                val errorMessage = error.message
                // A closed segmenter is detected only through its error message; dropping it lets
                // obtainSelfieSegmenter build a new one next time.
                if (errorMessage != null && errorMessage.contains("already closed", ignoreCase = true)) {
                    resetSelfieSegmenter()
                }
                Log.w(TAG, "人像分割失败: ${error.message}", error)
            }
            // 完成：释放取帧位图
            .addOnCompleteListener(mainThreadExecutor) {
                // Runs after either success or failure, so the bitmap is always freed and capture
                // can resume.
                bitmap.recycle()
                personOcclusionInFlight = false
            }
    }

    internal fun buildPersonOcclusionRects(
        mask: SegmentationMask,
    ): List<Map<String, Double>> {
        (mask.buffer as Buffer).rewind()
        // The byte buffer was rewound first because asFloatBuffer starts at its current position;
        // the float view is then rewound before bulk reading.
        val maskBuffer: FloatBuffer = mask.buffer.asFloatBuffer()
        (maskBuffer as Buffer).rewind()

        val width = mask.width
        val height = mask.height
        // The mask holds width * height confidence floats in row-major order.
        val maskValues = FloatArray(width * height)
        maskBuffer.get(maskValues)

        // Example: an isolated pixel at 1.0 surrounded by zeros smooths to 4 / 16 = 0.25 and is
        // dropped, so single specks never produce a rectangle.
        val personPixels = Array(height) { BooleanArray(width) }
        for (y in 0 until height) {
            for (x in 0 until width) {
                // The named arguments make the call match the function's y-before-x parameter
                // order.
                personPixels[y][x] =
                    smoothedPersonMaskConfidence(
                        maskValues = maskValues,
                        width = width,
                        height = height,
                        x = x,
                        y = y,
                    ) >= PERSON_OCCLUSION_THRESHOLD
            }
        }

        // Each row contributes one-row-tall rectangles, so the host receives a stack of strips
        // rather than one outline.
        val rects = mutableListOf<Map<String, Double>>()
        for (y in 0 until height) {
            // Spans use pixel columns with an exclusive end.
            for (span in buildPersonOcclusionRowSpans(personPixels[y], width)) {
                // Coordinates are fractions of the mask size: with width 4, a span from 0 to 4 on
                // row 2 of 8 gives left 0.0, right 1.0, top 0.25 and bottom 0.375.
                rects += mapOf(
                    "left" to span.startX / width.toDouble(),
                    "top" to y / height.toDouble(),
                    "right" to span.endX / width.toDouble(),
                    "bottom" to (y + 1) / height.toDouble(),
                )
            }
        }
        return rects
    }

    // 3x3 加权平均（中心权重 2），平滑分割置信度
    private fun smoothedPersonMaskConfidence(
        maskValues: FloatArray,
        width: Int,
        height: Int,
        y: Int,
        x: Int,
    ): Float {
        // Only in-bounds neighbours count, so an edge pixel is averaged over fewer weights: a
        // corner uses 4 + 2 + 2 + 1 = 9 instead of 16.
        var weightSum = 0
        var weightedSum = 0.0f
        // Row weights 1-2-1 multiplied by column weights 1-2-1 give corner 1, edge 2 and centre 4.
        for (dy in -1..1) {
            val row = y + dy
            if (row >= 0 && row < height) {
                val rowWeight = if (dy == 0) 2 else 1
                val rowOffset = row * width
                for (dx in -1..1) {
                    val column = x + dx
                    if (column >= 0 && column < width) {
                        // The weight is the product of the row and column factors.
                        val weight = (if (dx == 0) 2 else 1) * rowWeight
                        weightedSum = maskValues[column + rowOffset] * weight + weightedSum
                        weightSum += weight
                    }
                }
            }
        }
        // Only reachable with an empty mask, where no neighbour is in bounds.
        if (weightSum == 0) {
            return 0.0f
        }
        return weightedSum / weightSum
    }

    private fun buildPersonOcclusionRowSpans(
        personPixels: BooleanArray,
        width: Int,
    ): List<PersonOcclusionSpan> {
        // Example: [T,F,T,F,F,T] gives spans 0..4 and 4..6 after padding; the single gap is
        // bridged while the double gap splits them.
        val spans = mutableListOf<PersonOcclusionSpan>()
        var x = 0
        while (x < width) {
            // Skips to the next person pixel; a row with none returns an empty list.
            while (x < width && !personPixels[x]) {
                x += 1
            }
            if (x >= width) break

            // The span starts as one pixel, with the end exclusive.
            var spanStart = x
            var spanEnd = x + 1
            var gapRun = 0
            var cursor = spanEnd
            // Extends the span over person pixels and tolerates one gap pixel; spanEnd only
            // advances on person pixels, so a trailing gap is not included.
            while (cursor < width) {
                if (personPixels[cursor]) {
                    spanEnd = cursor + 1
                    gapRun = 0
                } else {
                    // A second consecutive gap pixel ends the span, leaving cursor on that pixel.
                    if (gapRun >= PERSON_OCCLUSION_HORIZONTAL_GAP_FILL_PIXELS) {
                        break
                    }
                    gapRun += 1
                }
                cursor += 1
            }

            // Padding widens the span by one pixel on each side, clamped to 0..width, so
            // neighbouring spans may overlap.
            spanStart = (spanStart - PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS).coerceAtLeast(0)
            spanEnd = (spanEnd + PERSON_OCCLUSION_HORIZONTAL_PADDING_PIXELS).coerceAtMost(width)
            // Spans shorter than the minimum after padding are discarded.
            if (spanEnd - spanStart >= PERSON_OCCLUSION_MIN_SPAN_PIXELS) {
                spans += PersonOcclusionSpan(startX = spanStart, endX = spanEnd)
            }
            // Scanning resumes at the cursor, so pixels already examined as part of a gap are not
            // revisited.
            x = cursor
        }
        return spans
    }

    /**
     * One horizontal run in mask pixels: startX inclusive, endX exclusive.
     */
    data class PersonOcclusionSpan(
        val startX: Int,
        val endX: Int,
    )

    private fun obtainSelfieSegmenter(): Segmenter {
        /**
         * Returns the cached segmenter until resetSelfieSegmenter clears it.
         */
        selfieSegmenter?.let { return it }

        /**
         * Stream mode is the ML Kit setting intended for successive video frames.
         */
        val options = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .build()
        val segmenter = Segmentation.getClient(options)
        selfieSegmenter = segmenter
        return segmenter
    }

    private fun resetSelfieSegmenter() {
        // Closing releases the client; the next obtainSelfieSegmenter call creates a new one.
        selfieSegmenter?.close()
        selfieSegmenter = null
    }

    private fun buildAudioLabel(format: Format, index: Int): String {
        // Parts are language name, codec name and channel layout, joined by spaces; example:
        // codecs "ec-3", 6 channels, language "zh-cn" gives "简体中文 EAC3 (杜比) 5.1声道".
        val parts = mutableListOf<String>()

        // 1. 语言 (如：英语、日语)
        format.language?.takeIf { it.isNotEmpty() && it != "und" }?.let {
            parts.add(getLanguageDisplayName(it))
        }

        // 2. 编码格式 (如：EAC3, TrueHD)
        getCodecDisplayName(format.codecs)?.let { parts.add(it) }

        // 3. 声道布局 (如：5.1声道, 7.1声道, 立体声)
        getChannelDisplayName(format.channelCount)?.let { parts.add(it) }

        // With nothing known the label is 1-based, so index 0 gives "音轨 1".
        return if (parts.isEmpty()) "音轨 ${index + 1}" else parts.joinToString(" ")
    }

    /**
     * 获取编码格式的显示名称
     */
    private fun getCodecDisplayName(codecs: String?): String? {
        if (codecs.isNullOrEmpty()) return null

        // Order matters: "ac-3" is tested before the E-AC-3 names, and "aac" before "mp4a", so
        // "mp4a.40.2" still reaches AAC through the mp4a test.
        return when {
            codecs.contains("ac-3", ignoreCase = true) -> "AC3"
            codecs.contains("ec-3", ignoreCase = true) || codecs.contains("eac3", ignoreCase = true) -> "EAC3 (杜比)"
            codecs.contains("ac-4", ignoreCase = true) -> "AC4 (杜比全景声)"
            codecs.contains("mlpa", ignoreCase = true) -> "TrueHD"
            codecs.contains("dtsc", ignoreCase = true) -> "DTS"
            codecs.contains("dtsh", ignoreCase = true) -> "DTS-HD"
            codecs.contains("dtse", ignoreCase = true) -> "DTS Express"
            codecs.contains("dtsl", ignoreCase = true) -> "DTS-HD MA"
            codecs.contains("opus", ignoreCase = true) -> "Opus"
            codecs.contains("flac", ignoreCase = true) -> "FLAC"
            codecs.contains("aac", ignoreCase = true) -> "AAC"
            codecs.contains("mp3", ignoreCase = true) -> "MP3"
            // Catches MP4 audio codec strings that do not contain "aac".
            codecs.contains("mp4a", ignoreCase = true) -> "AAC"
            codecs.contains("vorbis", ignoreCase = true) -> "Vorbis"
            else -> null
        }
    }

    /**
     * 获取声道布局的显示名称
     */
    private fun getChannelDisplayName(channelCount: Int): String? {
        // Example: 6 gives "5.1声道", 12 gives "全景声", 3 gives "3声道"; zero or negative counts,
        // including an unknown value, give null.
        return when (channelCount) {
            1 -> "单声道"
            2 -> "立体声"
            6 -> "5.1声道"
            8 -> "7.1声道"
            // 9~16 声道统一显示为全景声
            in 9..16 -> "全景声"
            else -> if (channelCount > 0) "${channelCount}声道" else null
        }
    }

    /**
     * 获取语言的显示名称
     */
    private fun getLanguageDisplayName(tag: String): String {
        // Aliases are normalized first, so "chs", "zh_CN" and "zh-cn" all reach the same special
        // case; a blank result returns the raw tag.
        val normalized = normalizeLanguageTag(tag)
        if (normalized.isBlank()) {
            return tag
        }

        // These tags get fixed Chinese names instead of the Locale lookup.
        when (normalized) {
            "zh-Hans" -> return "简体中文"
            "zh-Hant" -> return "繁体中文"
            "zh" -> return "中文"
            "und" -> return "未知"
            "yue" -> return "粤语"
        }

        // Other tags go through Locale, which returns a locale even for tags it cannot interpret.
        val locale = try {
            Locale.forLanguageTag(normalized)
        } catch (e: Exception) {
            null
        }
        // The name is rendered in Simplified Chinese, and a lowercase first letter is title-cased,
        // which only affects names in Latin script.
        val display = locale?.getDisplayName(Locale.SIMPLIFIED_CHINESE)
            ?.replaceFirstChar { char ->
                if (char.isLowerCase()) {
                    char.titlecase(Locale.SIMPLIFIED_CHINESE)
                } else {
                    char.toString()
                }
            }
            ?.trim()
        if (!display.isNullOrBlank()) {
            return display
        }

        // An empty display name falls back to the original, unnormalized tag.
        return tag
    }

    private fun getSubtitleMimeDisplayName(format: Format): String? {
        // The sample MIME type is preferred, with codecs as fallback; with neither there is no
        // format suffix.
        val rawMimeType = format.sampleMimeType ?: format.codecs ?: return null
        return when {
            rawMimeType.contains("text/x-ssa", ignoreCase = true) -> "SSA"
            rawMimeType.contains("text/vtt", ignoreCase = true) -> "VTT"
            rawMimeType.contains("application/x-subrip", ignoreCase = true) -> "SRT"
            rawMimeType.contains("application/ttml+xml", ignoreCase = true) -> "TTML"
            rawMimeType.contains("application/x-quicktime-tx3g", ignoreCase = true) -> "TX3G"
            rawMimeType.contains("application/dvbsubs", ignoreCase = true) -> "DVB"
            rawMimeType.contains("application/pgs", ignoreCase = true) -> "PGS"
            rawMimeType.contains("application/x-media3-cues", ignoreCase = true) -> "CUES"
            else -> null
        }
    }

    private fun getSubtitleRoleDisplayNames(format: Format): List<String> {
        val names = mutableListOf<String>()
        // Either the caption flag or the describes-music-and-sound flag yields a single "CC".
        if ((format.roleFlags and C.ROLE_FLAG_CAPTION) != 0 || (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
            names.add("CC")
        }
        if ((format.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0) {
            names.add("解说")
        }
        if ((format.roleFlags and C.ROLE_FLAG_SUPPLEMENTARY) != 0) {
            names.add("补充")
        }
        if ((format.roleFlags and C.ROLE_FLAG_ALTERNATE) != 0) {
            names.add("备用")
        }
        return names
    }

    private fun buildSubtitleLabel(format: Format, index: Int): String {
        // Parts in order: container label, language name, role names, default and forced flags,
        // format name, all joined with " · " and deduplicated. Example: label "chs", language
        // "zh", default flag, "text/x-ssa" gives "简体中文 · 中文 · 默认 · SSA".
        val parts = mutableListOf<String>()

        val languageLabel = format.language
            ?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { getLanguageDisplayName(it) }
            ?.takeIf { it.isNotBlank() }
        val rawLabel = format.label?.trim().orEmpty()
        val languageTag = format.language
            ?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { normalizeLanguageTag(it) }
            .orEmpty()

        // The container label is kept only if its normalized form differs from the language name,
        // which avoids "中文 · 中文".
        if (rawLabel.isNotEmpty()) {
            val normalizedLabel = normalizeTrackLabel(rawLabel)
            if (normalizedLabel.isNotEmpty() && normalizedLabel != languageLabel) {
                parts.add(normalizedLabel)
            }
        }

        // Added only when not already present from the label.
        if (languageLabel != null) {
            if (parts.isEmpty() || parts.none { it == languageLabel }) {
                parts.add(languageLabel)
            }
        }

        getSubtitleRoleDisplayNames(format).forEach { roleLabel ->
            if (parts.isEmpty() || parts.none { it == roleLabel }) {
                parts.add(roleLabel)
            }
        }

        // Default and forced flags are appended without a duplicate check since they cannot come
        // from earlier parts.
        if ((format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0) {
            parts.add("默认")
        }
        if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) {
            parts.add("强制")
        }

        getSubtitleMimeDisplayName(format)?.let { mimeName ->
            if (parts.isEmpty() || parts.none { it.equals(mimeName, ignoreCase = true) }) {
                parts.add(mimeName)
            }
        }

        // The raw normalized tag is used only when nothing else produced text.
        if (parts.isEmpty() && languageTag.isNotEmpty()) {
            parts.add(languageTag)
        }

        // index is the entry's position in getSubtitleTracks, so the first real track reads "字幕
        // 1".
        return if (parts.isEmpty()) "字幕 $index" else parts.joinToString(" · ")
    }

    private fun normalizeTrackLabel(rawLabel: String): String {
        // Labels of 12 characters or fewer may be language codes and are translated; longer labels
        // are kept as written.
        val trimmed = rawLabel.trim()
        if (trimmed.isEmpty()) return ""

        val normalizedLanguage = normalizeLanguageTag(trimmed)
        // Matches two or three letters with an optional region or script part, such as "en", "chs"
        // or "zh_TW".
        val looksLikeLanguageTag = trimmed.matches(Regex("^[a-zA-Z]{2,3}([_-][a-zA-Z]{2,4})?$"))

        // Example: "English" is not tag-shaped and normalizes to its own lowercase form, so it
        // stays "English"; "eng" becomes a language name; "cantonese" normalizes to "yue" and
        // becomes "粤语".
        if (trimmed.length <= 12) {
            // 不像语言代码且归一化后不变的短标签保持原样
            if (!looksLikeLanguageTag && normalizedLanguage == trimmed.lowercase()) {
                return trimmed
            }
            return getLanguageDisplayName(trimmed)
        }
        return trimmed
    }

    private fun normalizeLanguageTag(rawTag: String): String {
        // Separators are unified so "ZH_TW" and "zh-tw" are treated alike.
        val normalized = rawTag.trim().lowercase().replace('_', '-')
        // Empty and placeholder values collapse to "und"; common three-letter and regional aliases
        // map to a base code or a zh script tag; anything else is returned lowercased.
        return when (normalized) {
            "", "und", "unknown", "null" -> "und"
            "cmn", "zho", "chi", "ch" -> "zh"
            "cn", "chs", "cmn-hans", "zh-cn", "zh-sg" -> "zh-Hans"
            "hk", "tw", "cht", "cmn-hant", "zh-hk", "zh-mo", "zh-tw" -> "zh-Hant"
            "yue-hant", "zh-yue", "cantonese", "cant" -> "yue"
            "eng" -> "en"
            "jpn", "jp" -> "ja"
            "kor", "kr" -> "ko"
            "fra", "fre" -> "fr"
            "deu", "ger" -> "de"
            "rus" -> "ru"
            "spa", "esl" -> "es"
            else -> normalized
        }
    }

    private fun buildVideoLabel(format: Format): String {
        // Example: 1920x1080 at 23.976 fps and 8,000,000 bps gives "1920x1080 23fps 8000kbps".
        val parts = mutableListOf<String>()

        // 分辨率
        if (format.width > 0 && format.height > 0) {
            parts.add("${format.width}x${format.height}")
        }

        // 帧率
        if (format.frameRate > 0) {
            // The frame rate is truncated, not rounded.
            parts.add("${format.frameRate.toInt()}fps")
        }

        // 码率
        if (format.bitrate > 0) {
            // Integer division to kilobits; rates below 1000 bps would show 0 but are not
            // excluded.
            parts.add("${format.bitrate / 1000}kbps")
        }

        return if (parts.isEmpty()) "视频轨" else parts.joinToString(" ")
    }

    /**
     * 检测音频轨道是否是杜比音频
     */
    private fun isDolbyAudio(codecs: String?): Boolean {
        // Covers AC-3, E-AC-3, AC-4 and TrueHD (mlpa) codec strings.
        if (codecs.isNullOrEmpty()) return false
        val lower = codecs.lowercase()
        return lower.contains("ac-3") ||
               lower.contains("ec-3") ||
               lower.contains("eac3") ||
               lower.contains("ac-4") ||
               lower.contains("mlpa")
    }

    /**
     * 检测音频轨道是否是 DTS
     */
    private fun isDTSAudio(codecs: String?): Boolean {
        if (codecs.isNullOrEmpty()) return false
        // Any "dts" substring counts, which covers every DTS variant named by getCodecDisplayName.
        return codecs.lowercase().contains("dts")
    }

    /**
     * 检测视频轨道是否是杜比视界
     */
    private fun isDolbyVision(codecs: String?): Boolean {
        if (codecs.isNullOrEmpty()) return false
        val lower = codecs.lowercase()
        // Substring tests for Dolby Vision codec strings in HEVC and AV1 form.
        return lower.contains("dvhe") ||
               lower.contains("dvh1") ||
               lower.contains("dav1")
    }

    /**
     * 检测视频轨道是否是HDR
     */
    private fun isHDRVideo(format: Format): Boolean {
        // HDR 可以通过色彩传输特性或编解码器判断
        val colorInfo = format.colorInfo
        // PQ or HLG transfer in the colour info marks HDR; Dolby Vision counts even without colour
        // info.
        return colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 ||  // HDR10
            colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG ||        // HLG
            isDolbyVision(format.codecs)                               // Dolby Vision
    }

    /**
     * 检查是否有已选中的字幕
     */
    private fun hasSelectedSubtitle(): Boolean {
        val player = player ?: return false
        val tracks = player.currentTracks
        // True when any track in any text group is selected, which drives the "selected" flag of
        // the off entry.
        return tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT &&
            (0 until group.length).any { group.isTrackSelected(it) }
        }
    }

    /**
     * 释放资源
     */
    fun dispose() {
        // Unlike disposePlayer, this also forgets the PlayerView and analysis view and closes the
        // segmenter; the event sink stays connected, so the manager can be initialized again.
        Log.d(TAG, "释放播放器资源")
        // 解绑 PlayerView
        val pv = pendingPlayerView
        // Unbound first so the view no longer references a player that is about to be released.
        pv?.player = null
        pendingPlayerView = null
        analysisSurfaceView = null
        // Closed before disposePlayer, whose occlusion stop then only sends the clearing event.
        resetSelfieSegmenter()
        // Stops the loops, releases the player and resets retry, live and header state.
        disposePlayer()
    }
}
