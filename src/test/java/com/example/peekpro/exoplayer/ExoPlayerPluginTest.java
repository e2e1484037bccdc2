/*
 * Drives the ExoPlayer plugin's method channel through PlayerHarness against a loopback HTTP
 * server, then checks the replies, the events sent on the event channel and the player the manager
 * holds. Each test opens a harness in try-with-resources, registers bodies with serve, starts
 * playback with play, and calls until to pump the main looper until the expected events appear.
 * Calling events.clear() before each play means every assertion sees only the events of the latest
 * initialize. Together the tests cover type detection and format retries, controls and state,
 * error and live recovery, track listing and selection, subtitle styling, the position event rate
 * and the disk cache.
 */
package com.example.peekpro.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {
    /**
     * A short body served as video/mp4; it is played twice so the server's hit count shows whether
     * the disk cache was used.
     */
    static final byte[] MP4 = "\0\0\0\u0018ftypisom\0\0\0\0isomiso2".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * A one-segment VOD playlist: a single 4.0 s EXTINF entry and EXT-X-ENDLIST, which is why the
     * tests expect a duration of 4000 ms.
     */
    static final byte[] VOD = "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Two 188-byte transport-stream packets, each starting with the 0x47 sync byte and otherwise
     * zero, served as video/mp2t.
     */
    private static byte[] ts() {
        byte[] ts = new byte[188 * 2];
        ts[0] = 0x47;
        ts[188] = 0x47;
        return ts;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void initializeSendsHeadersPicksTheTypeAndReportsStates() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/v.m3u8", "application/vnd.apple.mpegurl", VOD);
            h.serve("/m.mpd", "application/dash+xml", "<?xml version=\"1.0\"?><MPD></MPD>".getBytes());
            h.serve("/c.ts", "video/mp2t", ts());
            h.serve("/plain", "application/vnd.apple.mpegurl", VOD);
            // An empty url is refused with INVALID_URL before any player is built.
            assertEquals("INVALID_URL", h.call("initialize", Map.of("url", "")).errorCode);

            h.play("/v.m3u8");
            assertTrue(h.until(x -> !x.named("ready").isEmpty() && !x.named("position").isEmpty()));
            // The JDK server normalises header names, so the X-Token sent by play is read back as
            // X-token; the plugin also asks for identity encoding.
            assertEquals(List.of("t1"), h.requestHeaders.get(0).get("X-token"));
            assertEquals(List.of("identity"), h.requestHeaders.get(0).get("Accept-encoding"));
            // The first playbackState event is buffering, sent before ready.
            assertEquals("buffering", h.named("playbackState").get(0).get("state"));
            // The duration comes from the playlist's single 4.0 s segment, reported in
            // milliseconds.
            assertEquals(4000L, h.named("playbackStats").get(0).get("duration"));
            assertTrue(h.until(x -> !x.named("isPlaying").isEmpty()));

            for (String path : new String[] {"/m.mpd", "/c.ts"}) {
                h.events.clear();
                h.play(path);
                assertTrue(path, h.until(x -> !x.named("ready").isEmpty()));
            }
            // The DASH and TS addresses both reached ready without a single format retry.
            assertTrue(h.named("formatRetry").isEmpty());

            // Without a type in the URL the playlist is first read as a plain file, and retried.
            h.events.clear();
            h.play("/plain");
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            // The plain path sends exactly three formatRetry events before it reaches ready.
            assertEquals(3, h.named("formatRetry").size());
            h.events.clear();
            h.play("/c.ts");
            assertTrue("a new address drops the retry's type", h.until(x -> !x.named("ready").isEmpty()));

            h.events.clear();
            // play appends isLive=false to the initialize arguments; the outcome is only waited on
            // here, not asserted.
            h.play("/v.m3u8", "isLive", false);
            h.until(x -> !x.named("ready").isEmpty());
            // A playlist with no EXT-X-ENDLIST, served under a /live/ path.
            h.serve("/live/ch1.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:4.0,\na.ts\n".getBytes());
            h.events.clear();
            h.play("/live/ch1.m3u8");
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            assertTrue("live is detected from the URL", h.manager().getCurrentIsLiveStream$peekpro());
            // A live stream reports a duration of 0 rather than its 4 s segment length.
            assertEquals(0L, h.named("playbackStats").get(0).get("duration"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void controlsStateAndDispose() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            // getTrafficBytes answers with a Long before any player exists, and getState reports
            // initialized false.
            assertTrue(h.call("getTrafficBytes", null).value instanceof Long);
            assertEquals(false, ((Map<String, Object>) h.call("getState", null).value).get("initialized"));
            h.serve("/v.m3u8", "application/vnd.apple.mpegurl", VOD);
            // With autoPlay false, playback is started by the explicit play call below, and until
            // waits for getState to report it.
            h.play("/v.m3u8", "autoPlay", false);
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            h.call("setPlaybackSpeed", Map.of("speed", 2.0));
            // As getState shows below, a volume of 3.0 comes back as 1.0 and a volume of -1.0
            // comes back as 0.0.
            h.call("setVolume", Map.of("volume", 3.0));
            h.call("play", null);
            h.until(x -> Boolean.TRUE.equals(((Map<String, Object>) x.call("getState", null).value).get("isPlaying")));
            h.call("pause", null);
            // A seek made while paused leaves getState's position at exactly 1500, returned as a
            // Long.
            h.call("seekTo", Map.of("position", 1500));
            Map<String, Object> state = (Map<String, Object>) h.call("getState", null).value;
            assertEquals(true, state.get("initialized"));
            assertEquals(1500L, state.get("position"));
            assertEquals(4000L, state.get("duration"));
            // The speed is sent as the double 2.0 but read back as the float 2.0f.
            assertEquals(2.0f, state.get("playbackSpeed"));
            assertEquals(1.0f, state.get("volume"));
            assertEquals(false, state.get("isPlaying"));
            h.call("setVolume", Map.of("volume", -1.0));
            assertEquals(0.0f, ((Map<String, Object>) h.call("getState", null).value).get("volume"));

            h.call("stop", null);
            // Waits until the most recent playbackState event, not merely the first one, is idle
            // after stop.
            assertTrue(h.until(x -> !x.named("playbackState").isEmpty()
                    && "idle".equals(x.named("playbackState").get(x.named("playbackState").size() - 1).get("state"))));
            h.call("dispose", null);
            // After dispose, getState reports initialized false again, and an unknown method gets
            // notImplemented.
            assertEquals(false, ((Map<String, Object>) h.call("getState", null).value).get("initialized"));
            assertTrue(h.call("noSuchMethod", null).notImplemented);

            h.engine.destroy();
            assertTrue("no channel after detach", h.call("play", null).notImplemented);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void errorsRetriesAndLiveRecovery() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            // An HTML page behind an .mp4 path must fail with a message that names text/html, and
            // no format retries are made.
            h.serve("/page.mp4", "text/html; charset=utf-8", "<html><body>login</body></html>".getBytes());
            // Seed 3 makes the 4096 noise bytes the same on every run.
            byte[] noise = new byte[4096];
            new Random(3).nextBytes(noise);
            noise[0] = 1;
            h.serve("/noise.mp4", "application/octet-stream", noise);
            // A playlist with only a target duration and no segments or end tag; the test expects
            // it to be rebuilt as live and still produce one error.
            h.serve("/stuck.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n".getBytes());
            // A finished one-second playlist, served under both /live/ and /udpxy/ paths.
            byte[] ending = "#EXTM3U\n#EXTINF:1.0,\na.ts\n#EXT-X-ENDLIST\n".getBytes();
            h.serve("/live/end.m3u8", "application/vnd.apple.mpegurl", ending);
            h.serve("/udpxy/end.m3u8", "application/vnd.apple.mpegurl", ending);

            h.play("/page.mp4");
            assertTrue(h.until(x -> !x.named("error").isEmpty()));
            assertTrue(h.named("error").get(0).get("message").toString().contains("text/html"));
            assertTrue(h.named("formatRetry").isEmpty());

            h.events.clear();
            h.play("/noise.mp4");
            // Keeps the first player so the test can check that it was released once a retry
            // replaced it.
            ExoPlayerImpl first = (ExoPlayerImpl) h.manager().getPlayer();
            assertTrue(h.until(x -> !x.named("error").isEmpty()));
            assertTrue("a retry releases the player it replaces", first.isReleased());
            assertEquals(3, h.named("formatRetry").size());
            assertEquals("the retries read the cached copy", 1, h.hits.get("/noise.mp4").get());
            // The final error reports retryCount 3, code 3002 from the last try, and a message
            // beginning 播放失败 (playback failed, every format tried).
            Map<String, Object> error = h.named("error").get(0);
            assertEquals(3, error.get("retryCount"));
            assertEquals("the last try read it as HLS", 3002, error.get("code"));
            assertTrue(error.get("message").toString().startsWith("播放失败，尝试所有格式均无效"));

            h.events.clear();
            // The stuck playlist ends in exactly one error event even after being rebuilt as live.
            h.play("/stuck.m3u8");
            assertTrue(h.until(x -> !x.named("error").isEmpty()));
            assertTrue("rebuilt as live", h.manager().getCurrentIsLiveStream$peekpro());
            assertEquals(1, h.named("error").size());

            h.events.clear();
            h.play("/live/end.m3u8");
            assertTrue(h.until(x -> !x.named("error").isEmpty()));
            // Four hits: the first load plus three recoveries. After that an error beginning
            // 直播流已结束 (live stream ended) is sent instead of completed.
            assertEquals(4, h.hits.get("/live/end.m3u8").get());
            assertTrue(h.named("error").get(0).get("message").toString().startsWith("直播流已结束"));
            assertTrue(h.named("completed").isEmpty());

            // A TS source is rebuilt by initialize, and stops after three recoveries too.
            h.events.clear();
            h.play("/udpxy/end.m3u8");
            assertTrue(h.until(x -> !x.named("error").isEmpty()));
            // Four hits again: one initial load plus three rebuilds made through initialize.
            assertEquals(4, h.hits.get("/udpxy/end.m3u8").get());
        }
    }

    /**
     * A fresh Format.Builder, used to describe the tracks injected below.
     */
    private static Format.Builder format() {
        return new Format.Builder();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tracksSubtitlesAndStyle() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/hls/v", "application/vnd.apple.mpegurl", VOD);
            h.serve("/s.srt", "application/x-subrip", "1\n00:00:00,000 --> 00:00:01,000\nhi\n".getBytes());
            PlayerView view = new PlayerView(h.activity);
            // Registering the PlayerView lets the manager attach its player, which is asserted
            // once ready arrives.
            h.manager().registerPlayerView(view);
            h.play("/hls/v");
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            ExoPlayerImpl player = (ExoPlayerImpl) h.manager().getPlayer();
            assertSame(player, view.getPlayer());
            // Sets track groups directly on the player, so the listings are built from these
            // formats instead of the playlist. Video: a 4K HEVC track with PQ (ST2084) transfer
            // and a 720p dvhe track. Audio: English EAC3 5.1 and Japanese AAC stereo. Text: a
            // forced zh-cn VTT subtitle.
            player.setTrackGroups(
                    new TrackGroup(C.TRACK_TYPE_VIDEO, format().setWidth(3840).setHeight(2160).setFrameRate(24)
                            .setAverageBitrate(8_000_000).setCodecs("hvc1").setColorInfo(new ColorInfo(C.COLOR_TRANSFER_ST2084)).build(),
                            format().setWidth(1280).setHeight(720).setCodecs("dvhe.05").build()),
                    new TrackGroup(C.TRACK_TYPE_AUDIO, format().setLanguage("en").setCodecs("ec-3").setChannelCount(6).build(),
                            format().setLanguage("ja").setCodecs("mp4a.40.2").setChannelCount(2).build()),
                    new TrackGroup(C.TRACK_TYPE_TEXT, format().setLanguage("zh-cn").setSampleMimeType("text/vtt")
                            .setSelectionFlags(C.SELECTION_FLAG_FORCED).build()));

            List<Map<String, Object>> video = (List<Map<String, Object>>) h.call("getVideoTracks", null).value;
            // Worked label: 3840x2160, 24 fps, and an average bitrate of 8 000 000 bps shown as
            // 8000kbps.
            assertEquals("3840x2160 24fps 8000kbps", video.get(0).get("label"));
            assertEquals(true, video.get(0).get("isHDR"));
            assertEquals(true, video.get(1).get("isDolbyVision"));
            List<Map<String, Object>> audio = (List<Map<String, Object>>) h.call("getAudioTracks", null).value;
            // EAC3 gets the Dolby marker 杜比, and six channels are shown as 5.1.
            assertTrue(audio.get(0).get("label").toString().endsWith("EAC3 (杜比) 5.1声道"));
            assertEquals(true, audio.get(0).get("isDolby"));
            assertEquals("立体声", audio.get(1).get("channelName"));
            List<Map<String, Object>> text = (List<Map<String, Object>>) h.call("getSubtitleTracks", null).value;
            // Entry 0 is the no-subtitle entry, selected by default; the forced zh-cn VTT track is
            // entry 1, labelled by language, the forced flag and its format.
            assertEquals("简体中文 · 强制 · VTT", text.get(1).get("label"));
            assertEquals(true, text.get(0).get("selected"));

            h.call("setAudioTrack", Map.of("index", 1));
            h.call("setVideoTrack", Map.of("index", 1));
            h.call("setSubtitleTrack", Map.of("index", 1));
            // An always-true test makes until idle the main looper once, so the selections take
            // effect before they are read.
            h.until(x -> true);
            audio = (List<Map<String, Object>>) h.call("getAudioTracks", null).value;
            assertEquals(List.of(false, true), List.of(audio.get(0).get("selected"), audio.get(1).get("selected")));
            assertEquals(true, ((List<Map<String, Object>>) h.call("getVideoTracks", null).value).get(1).get("selected"));
            assertEquals(true, ((List<Map<String, Object>>) h.call("getSubtitleTracks", null).value).get(1).get("selected"));
            h.call("disableSubtitle", null);
            h.call("setVideoEnabled", Map.of("enabled", false));
            h.until(x -> true);
            // After disableSubtitle the no-subtitle entry is selected again, and disabling video
            // deselects the chosen video track.
            assertEquals(true, ((List<Map<String, Object>>) h.call("getSubtitleTracks", null).value).get(0).get("selected"));
            assertEquals(false, ((List<Map<String, Object>>) h.call("getVideoTracks", null).value).get(1).get("selected"));
            assertTrue(h.named("tracksChanged").size() > 1);

            // An empty subtitle url is refused with INVALID_URL.
            assertEquals("INVALID_URL", h.call("addSubtitle", Map.of("url", "")).errorCode);
            // Seeks first so the test can check that the rebuilt media item resumes at 2000 ms or
            // later.
            h.call("seekTo", Map.of("position", 2000));
            h.call("addSubtitle", Map.of("url", h.base + "/s.srt", "label", "外挂", "language", "en"));
            // Three entries: the no-subtitle entry, the forced VTT track, and the added SRT.
            assertTrue("the rebuilt item keeps the HLS type", h.until(x -> ((List<?>) x.call("getSubtitleTracks", null).value).size() == 3));
            assertTrue(player.getCurrentPosition() >= 2000);
            text = (List<Map<String, Object>>) h.call("getSubtitleTracks", null).value;
            // The added track's label joins the given label, the language en shown in Chinese, the
            // default flag and SRT.
            assertEquals("外挂 · 英语 · 默认 · SRT", text.get(text.size() - 1).get("label"));
            h.call("setSubtitleTrack", Map.of("index", 2));
            assertTrue(h.until(x -> Boolean.TRUE.equals(((List<Map<String, Object>>) x.call("getSubtitleTracks", null).value).get(2).get("selected"))));
            h.call("disableSubtitle", null);
            assertTrue(h.until(x -> Boolean.FALSE.equals(((List<Map<String, Object>>) x.call("getSubtitleTracks", null).value).get(2).get("selected"))));

            // Worked example of how style values reach the SubtitleView: fontSize 1.5 multiplies
            // the 0.0533 default fraction, paddingB 80 becomes 0.08 of the height, strokeWidth 5
            // gives a black outline edge, and bgOpacity 0.5 gives a background alpha of 127, which
            // is 0.5 × 255 truncated.
            h.call("setSubtitleStyle", Map.of("fontSize", 1.5, "fontWeight", 7, "strokeWidth", 5.0, "paddingB", 80, "bgOpacity", 0.5));
            assertEquals(1.5f * 0.0533f, view.getSubtitleView().fractionalTextSize, 1e-6);
            assertEquals(0.08f, view.getSubtitleView().bottomPaddingFraction, 1e-6);
            assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, view.getSubtitleView().style.edgeType);
            assertEquals(0xFF000000, view.getSubtitleView().style.edgeColor);
            assertEquals(127, view.getSubtitleView().style.backgroundColor >>> 24);
            // Once a style is set, embedded cue styles are no longer applied.
            assertFalse(view.getSubtitleView().applyEmbeddedStyles);
        }
    }

    @Test
    public void danmakuModeShortensThePositionInterval() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/v.m3u8", "application/vnd.apple.mpegurl", VOD);
            h.play("/v.m3u8");
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            h.events.clear();
            // One second at the normal rate yields two position events, one every 500 ms.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            int normal = h.named("position").size();
            h.call("setDanmakuModeEnabled", Map.of("enabled", true));
            // The 600 ms run lets the new interval take over before the events are cleared and
            // counting starts again.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            h.events.clear();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(2, normal);
            // With danmaku mode on, the same second yields ten events, one every 100 ms.
            assertEquals(10, h.named("position").size());
        }
    }

    @Test
    public void onlyNonLiveMediaGoesThroughTheDiskCache() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/cached.mp4", "video/mp4", MP4);
            h.serve("/live/a.mp4", "video/mp4", MP4);
            // Plays each file twice, alternating between the non-live path and the /live/ path.
            for (int i = 0; i < 2; i++) {
                for (String path : new String[] {"/cached.mp4", "/live/a.mp4"}) {
                    h.events.clear();
                    h.play(path);
                    assertTrue(h.until(x -> !x.named("ready").isEmpty()));
                }
            }
            // The second play of the non-live file is served from the disk cache, so the server
            // counts one hit; the /live/ file is fetched both times.
            assertEquals(1, h.hits.get("/cached.mp4").get());
            assertEquals(2, h.hits.get("/live/a.mp4").get());
            // Cache keys are the full request URLs.
            assertTrue(ExoPlayerCache.INSTANCE.getCache(h.activity).getKeys().contains(h.base + "/cached.mp4"));
            assertFalse(ExoPlayerCache.INSTANCE.getCache(h.activity).getKeys().contains(h.base + "/live/a.mp4"));
        }
    }
}
