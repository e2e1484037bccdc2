/*
 * Turns Media3 player callbacks into map events passed to manager.sendEvent, and runs error
 * recovery through the shared manager state. Playback-state changes send a state event. Reaching
 * ready also sends a stats event, a ready event and a track snapshot. Reaching the end reports
 * completion, or schedules recovery for live streams. Errors go through an ordered chain: a
 * live-mode rebuild, delayed live reconnects, delayed format retries with a forced MIME type, and
 * finally an error event. All retries share manager.retryCount, capped at 3. The companion helpers
 * reinitialize the player with the remembered last* settings.
 */
package com.example.peekpro.exoplayer

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException

/**
 * 负责处理 ExoPlayer 的各种事件监听（initialize 中注册的唯一监听器）。
 */
class ExoPlayerListener(private val manager: ExoPlayerManager) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any value that is not one of the four state constants is labelled "unknown".
        val stateStr = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown"
        }
        Log.d("ExoPlayerManager", "onPlaybackStateChanged: $stateStr")
        manager.sendEvent(mapOf("event" to "playbackState", "state" to stateStr))
        when (playbackState) {
            Player.STATE_READY -> {
                // 发送播放统计
                val audioTracks = manager.getAudioTracks()
                val videoTracks = manager.getVideoTracks()
                // Takes the bitrate of the first audio track. It is 0 when there are no audio
                // tracks or the value is not an Int.
                val firstAudioBitrate = audioTracks.firstOrNull()?.get("bitrate") as? Int ?: 0
                // With no player, handling stops here, after the state event. The stats, ready and
                // track-snapshot events are then not sent.
                val player = manager.player ?: return
                manager.sendEvent(mapOf(
                    "event" to "playbackStats",
                    "audioCount" to audioTracks.size,
                    "videoCount" to videoTracks.size,
                    "firstAudioBitrate" to firstAudioBitrate,
                    "duration" to manager.resolveReportedDurationMs(player)
                ))
                manager.sendEvent(mapOf("event" to "ready", "state" to "ready"))
                manager.notifyTracksChangedSnapshot()
            }
            Player.STATE_ENDED -> {
                // In live mode the end of the stream is not reported as completion, and recovery
                // is scheduled instead.
                if (manager.currentIsLiveStream) {
                    manager.scheduleLiveRecoveryAfterEnded()
                } else {
                    manager.sendEvent(mapOf("event" to "ended", "state" to "ended"))
                    manager.sendEvent(mapOf("event" to "completed"))
                }
            }
            Player.STATE_BUFFERING -> {
                manager.sendEvent(mapOf("event" to "buffering", "state" to "buffering"))
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val detailed = error.message ?: "未知错误"
        Log.e(
            "ExoPlayerManager",
            "播放错误: $detailed (errorCode=${error.errorCode}, retryCount=${manager.retryCount})",
            error
        )

        // 获取 Content-Type 判断是否拿到了 HTML
        val contentType = manager.headerInterceptor.lastResponseContentType ?: ""
        // The content type comes from the last response seen by the header interceptor. When none
        // was recorded the string is empty, so the check is false.
        val isHtmlResponse = contentType.contains("text/html")

        // A recoverable live-playlist error outside live mode switches the remembered flags to
        // live with autoplay and clears the forced MIME type. It then reinitializes at once, with
        // no delay. retryCount is incremented before the null check on currentUrl, so it rises
        // even when that check returns early.
        if (manager.isRecoverableLivePlaylistError(error) && !manager.currentIsLiveStream) {
            Log.w("ExoPlayerManager", "检测到直播窗口异常，自动按直播模式重建播放会话: $detailed")
            manager.currentIsLiveStream = true
            manager.lastIsLive = true
            manager.lastAutoPlay = true
            manager.forcedMimeType = null
            manager.retryCount++
            manager.initialize(
                url = manager.currentUrl ?: return,
                headers = manager.lastHeaders,
                autoPlay = true,
                allowInsecure = manager.lastAllowInsecureSSL,
                expandBuffer = manager.lastExpandBuffer,
                isLive = true,
            )
            return
        }
        // In live mode, reconnects run while retryCount is 0, 1 or 2, each posted 800 ms later.
        // After the third increment the count is 3, so the next such error falls through to the
        // checks below.
        if (manager.currentIsLiveStream &&
            manager.isRecoverableLivePlaylistError(error) &&
            manager.retryCount < 3
        ) {
            manager.retryCount++
            Log.w("ExoPlayerManager", "检测到直播 HLS 播放列表卡死/掉出直播窗口，第 ${manager.retryCount} 次自动重连")
            manager.currentUrl?.let { retryUrl ->
                manager.handler.postDelayed(PlayerTask(manager, retryUrl, 1), 800)
            }
            return
        }
        // An HTML response skips the format retry below and leaves retryCount unchanged. Handling
        // then falls through to the error event.
        if (isHtmlResponse) {
            // 服务器返回了 HTML 而非视频内容，跳过重试。
            Log.w(
                "ExoPlayerManager",
                "服务器返回 text/html 而非视频内容 (Content-Type: $contentType)，跳过重试"
            )
        } else if (manager.retryCount < 3 &&
            (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
             error.errorCode in 3001..3004)
        ) {
            // 尝试用特定的 MIME 类型重试
            manager.retryCount++
            manager.forcedMimeType = manager.resolveRetryMimeType(manager.currentUrl)
            // Reached only for error codes IO_UNSPECIFIED or 3001 through 3004. By now retryCount
            // has been incremented and forcedMimeType chosen from the current URL. The log and the
            // formatRetry event describe that same strategy.
            Log.w(
                "ExoPlayerManager",
                "检测到解析错误，第${manager.retryCount}次重试: ${manager.describeRetryStrategy(
                    manager.currentUrl,
                    manager.forcedMimeType
                )}"
            )
            manager.sendEvent(mapOf(
                "event" to "formatRetry",
                "message" to "播放失败，尝试 ${manager.describeRetryStrategy(manager.currentUrl, manager.forcedMimeType)}"
            ))
            // 延迟500ms后重试
            manager.currentUrl?.let { retryUrl ->
                manager.handler.postDelayed(PlayerTask(manager, retryUrl, 2), 500)
            }
            // Returns even when currentUrl is null. In that case no retry is posted, yet the count
            // has already risen.
            return
        }

        // 检测是否是无法识别的视频格式错误
        var isUnrecognizedFormat = false
        val errorMsg = detailed

        // Detection uses the message text and the direct cause's type only. Deeper causes in the
        // chain are not inspected.
        if (errorMsg.contains("UnrecognizedInputFormatException") ||
            errorMsg.contains("None of the available extractors") ||
            error.cause is UnrecognizedInputFormatException
        ) {
            isUnrecognizedFormat = true
        }

        // The HTML message takes priority over the unrecognized-format message, but the flag is
        // still reported.
        if (isHtmlResponse) {
            // 返回 HTML：源站或防盗链拦截
            manager.sendEvent(
                mapOf(
                    "event" to "error",
                    "code" to error.errorCode,
                    "message" to "视频源返回了网页内容（text/html）而非视频流，可能链接已失效、被防盗链拦截或需要登录。建议更换线路或切换播放器。",
                    "isUnrecognizedFormat" to isUnrecognizedFormat,
                    "retryCount" to manager.retryCount
                )
            )
            return
        } else if (isUnrecognizedFormat) {
            val userFriendlyMsg =
                "无法识别的视频格式，已尝试 ${manager.retryCount} 次重试但仍失败。建议切换到 MPV 或 MDK 播放器。"

            manager.sendEvent(
                mapOf(
                    "event" to "error",
                    "code" to error.errorCode,
                    "message" to userFriendlyMsg,
                    "isUnrecognizedFormat" to true,
                    "retryCount" to manager.retryCount
                )
            )
        } else {
            // The message gains a prefix once retryCount has reached 3, for example after three
            // format retries. Below that, the raw message is sent.
            manager.sendEvent(
                mapOf(
                    "event" to "error",
                    "code" to error.errorCode,
                    // 重试次数用尽时说明已尝试所有格式
                    "message" to if (manager.retryCount >= 3) "播放失败，尝试所有格式均无效: $errorMsg" else errorMsg,
                    "isUnrecognizedFormat" to isUnrecognizedFormat,
                    "retryCount" to manager.retryCount
                )
            )
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // The track snapshot is notified before the tracksChanged event is built from fresh track
        // lists.
        manager.notifyTracksChangedSnapshot()
        manager.sendEvent(
            mapOf(
                "event" to "tracksChanged",
                "audioTracks" to manager.getAudioTracks(),
                "videoTracks" to manager.getVideoTracks(),
                "subtitleTracks" to manager.getSubtitleTracks()
            )
        )
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        manager.sendEvent(
            mapOf(
                "event" to "isPlaying",
                "value" to isPlaying
            )
        )
        if (isPlaying) {
            // Occlusion handling is triggered only when playback starts. Nothing here reacts when
            // it stops.
            manager.startPersonOcclusionIfNeeded()
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // Cues with no text are dropped. A group with no text cues sends no subtitle event at all.
        val texts = cueGroup.cues.mapNotNull { it.text?.toString() }
        if (texts.isNotEmpty()) {
            manager.sendEvent(mapOf("event" to "subtitle", "texts" to texts))
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        manager.sendEvent(
            mapOf(
                "event" to "videoSize",
                "width" to videoSize.width,
                "height" to videoSize.height,
                "pixelRatio" to videoSize.pixelWidthHeightRatio
            )
        )
    }

    override fun onRenderedFirstFrame() {
        Log.d("ExoPlayerManager", "首帧已渲染")
        manager.sendEvent(mapOf("event" to "firstFrame", "state" to "firstFrame"))
    }

    companion object {
        // 供 PlayerTask 延迟重试时以上次的参数重新初始化播放器
        @JvmStatic
        fun retryInitialize(manager: ExoPlayerManager, url: String) {
            // Reinitializes with the last remembered headers, autoplay, SSL, buffer and live
            // flags. A rebuild in the first error branch sets lastIsLive and lastAutoPlay, so a
            // later retry through this helper also runs in live mode.
            manager.initialize(url, manager.lastHeaders, manager.lastAutoPlay, manager.lastAllowInsecureSSL, manager.lastExpandBuffer, manager.lastIsLive)
        }

        @JvmStatic
        fun retryInitializeFromError(manager: ExoPlayerManager, url: String) {
            // Makes the same call as retryInitialize, with identical arguments.
            manager.initialize(url, manager.lastHeaders, manager.lastAutoPlay, manager.lastAllowInsecureSSL, manager.lastExpandBuffer, manager.lastIsLive)
        }
    }
}
