// Stand-in for androidx.media3's player (decoding and rendering are not rebuilt here). It reads the
// media item through the data source factory the app built (so headers, redirects, SSL, the cache
// and HTTP failures are real), checks the container or manifest by its first bytes and reports
// states, errors (PlaybackException with media3's codes), position, speed, volume and the tracks it
// is given (setTrackGroups; no demuxer runs) to its listeners on the main thread. An HLS playlist
// with an end tag plays for the sum of its segment durations and then ends.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayerImpl implements ExoPlayer {
    private static final int MAX_READ_BYTES = 16 * 1024 * 1024;
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:([0-9.]+)");

    private final DefaultTrackSelector trackSelector;
    private final MediaSource.Factory mediaSourceFactory;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners always hear from the main looper here, whereas media3 calls them on the looper of
     * the thread that built the player unless the builder names another looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Runnable endRunnable = this::onReachedEnd;

    private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private int loadGeneration;
    private long positionMs;
    private long anchorRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private long bufferedMs;
    private float speed = 1f;
    private float volume = 1f;
    private Surface surface;
    private List<TrackGroup> givenGroups = new ArrayList<>();
    private Tracks tracks = Tracks.EMPTY;
    private VideoSize videoSize = VideoSize.UNKNOWN;

    ExoPlayerImpl(Context context, DefaultTrackSelector trackSelector, MediaSource.Factory mediaSourceFactory) {
        this.trackSelector = trackSelector;
        this.mediaSourceFactory = mediaSourceFactory;
        if (trackSelector != null) {
            trackSelector.init(() -> handler.post(this::updateTracks));
        }
    }

    @Override
    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
    }

    @Override
    public void setMediaSource(MediaSource source) {
        mediaSource = source;
        freeze();
        positionMs = 0;
        if (state != STATE_IDLE) {
            startLoad();
        }
    }

    @Override
    public void clearMediaItems() {
        // State and duration are left as they were, whereas media3 moves a prepared player whose
        // playlist is emptied to STATE_ENDED.
        loadGeneration++;
        mediaSource = null;
        positionMs = 0;
        updateTracks();
    }

    @Override
    public void prepare() {
        // With no media this does nothing, whereas media3 goes to STATE_ENDED when it prepares an
        // empty playlist.
        if (state == STATE_IDLE && mediaSource != null) {
            startLoad();
        }
    }

    @Override
    public void play() {
        playWhenReady = true;
        updatePlaying();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        updatePlaying();
    }

    @Override
    public void stop() {
        loadGeneration++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        handler.removeCallbacks(endRunnable);
        listeners.clear();
        loader.shutdownNow();
    }

    public boolean isReleased() {
        return loader.isShutdown();
    }

    @Override
    public void seekTo(long position) {
        freeze();
        positionMs = Math.max(0, durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs));
        if (state == STATE_ENDED) {
            startLoad();
        } else {
            updatePlaying();
            scheduleEnd();
        }
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    @Override
    public void setPlaybackSpeed(float newSpeed) {
        freeze();
        // Any float is accepted, including zero and negative values, whereas media3 rejects a
        // speed that is not positive with IllegalArgumentException.
        speed = newSpeed;
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        // The volume is stored as given, whereas media3 clamps it to the range 0 to 1.
        this.volume = volume;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return positionMs;
        }
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getBufferedPosition() {
        return Math.max(bufferedMs, getCurrentPosition());
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public VideoSize getVideoSize() {
        return videoSize;
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void clearVideoSurface() {
        surface = null;
    }

    /** The tracks the media carries, as a demuxer would have found them. */
    public void setTrackGroups(TrackGroup... groups) {
        givenGroups = new ArrayList<>(Arrays.asList(groups));
        updateTracks();
    }

    private void startLoad() {
        MediaSource source = mediaSource;
        int generation = ++loadGeneration;
        setState(STATE_BUFFERING);
        loader.execute(() -> {
            Object result;
            try {
                result = load(source);
            } catch (Exception e) {
                result = toPlaybackException(e);
            }
            Object loaded = result;
            handler.post(() -> {
                if (generation == loadGeneration) {
                    onLoaded(loaded);
                }
            });
        });
    }

    private static long load(MediaSource source) throws IOException {
        MediaItem.LocalConfiguration item = source.getMediaItem().localConfiguration;
        DataSource dataSource = source.getDataSourceFactory().createDataSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(item.uri));
            byte[] buffer = new byte[64 * 1024];
            // Reading stops once 16 MiB are held; the last 64 KiB read can add up to 65,535 bytes
            // beyond that. Later bytes are never fetched, and a longer resource is never committed
            // to the cache, because the cache commits only at end of input. Media3 instead streams
            // the whole media as it plays.
            for (int read = dataSource.read(buffer, 0, buffer.length); read != C.RESULT_END_OF_INPUT
                    && bytes.size() < MAX_READ_BYTES; read = dataSource.read(buffer, 0, buffer.length)) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return check(item, bytes.toByteArray());
    }

    /** The duration the content gives, or C.TIME_UNSET; an exception when nothing reads it. */
    private static long check(MediaItem.LocalConfiguration item, byte[] data) throws IOException {
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
        // Without a MIME type the URI's extension decides, as in media3.
        String path = String.valueOf(item.uri.getPath()).toLowerCase();
        String mimeType = item.mimeType != null ? item.mimeType
                : path.endsWith(".m3u8") ? MimeTypes.APPLICATION_M3U8
                : path.endsWith(".mpd") ? MimeTypes.APPLICATION_MPD : null;
        if (MimeTypes.APPLICATION_M3U8.equals(mimeType)) {
            if (!head.startsWith("#EXTM3U")) {
                throw new ManifestException("Input does not start with the #EXTM3U header.");
            }
            String playlist = new String(data, StandardCharsets.UTF_8);
            // Only the multivariant playlist is read, whereas media3 goes on to load a variant's
            // media playlist, and that load can fail on its own.
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                return C.TIME_UNSET;
            }
            Matcher segments = EXTINF.matcher(playlist);
            double seconds = 0;
            int count = 0;
            while (segments.find()) {
                seconds += Double.parseDouble(segments.group(1));
                count++;
            }
            if (playlist.contains("#EXT-X-ENDLIST")) {
                return Math.round(seconds * 1000);
            }
            // An open playlist with no segments fails at once here, whereas media3 raises
            // PlaylistStuckException only after the playlist has gone without updates for a while.
            if (count == 0) {
                throw new HlsPlaylistTracker.PlaylistStuckException(item.uri.toString());
            }
            return C.TIME_UNSET;
        }
        if (MimeTypes.APPLICATION_MPD.equals(mimeType)) {
            if (!head.contains("<MPD")) {
                throw new ManifestException("Not a DASH manifest.");
            }
            return C.TIME_UNSET;
        }
        boolean ts = data.length > 0 && data[0] == 0x47 && (data.length <= 188 || data[188] == 0x47);
        boolean known = ts || head.startsWith("ftyp", 4) || head.startsWith("\u001a\u0045\u00df\u00a3")
                || head.startsWith("FLV") || head.startsWith("ID3") || head.startsWith("OggS")
                || head.startsWith("RIFF") || head.startsWith("fLaC");
        if (!known) {
            throw new UnrecognizedInputFormatException("None of the available extractors could read the stream.");
        }
        // Progressive media gets no duration here, so scheduleEnd never posts the end and playback
        // never reaches STATE_ENDED. Media3 takes the duration from the container and ends at the
        // end of the stream.
        return C.TIME_UNSET;
    }

    static final class ManifestException extends IOException {
        ManifestException(String message) {
            super(message);
        }
    }

    private static PlaybackException toPlaybackException(Exception e) {
        int code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        if (e instanceof HttpDataSource.HttpDataSourceException) {
            code = ((HttpDataSource.HttpDataSourceException) e).reason;
        } else if (e instanceof UnrecognizedInputFormatException) {
            code = PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
        } else if (e instanceof ManifestException) {
            code = PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        }
        return new PlaybackException("Source error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e, code);
    }

    private void onLoaded(Object result) {
        if (result instanceof PlaybackException) {
            setState(STATE_IDLE);
            for (Player.Listener listener : listeners) {
                listener.onPlayerError((PlaybackException) result);
            }
            return;
        }
        durationMs = (Long) result;
        bufferedMs = durationMs == C.TIME_UNSET ? 0 : durationMs;
        updateTracks();
        setState(STATE_READY);
        if (surface != null) {
            for (Player.Listener listener : listeners) {
                listener.onRenderedFirstFrame();
            }
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Player.Listener listener : listeners) {
                listener.onPlaybackStateChanged(newState);
            }
        }
        updatePlaying();
    }

    private void freeze() {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now != playing) {
            freeze();
            playing = now;
            for (Player.Listener listener : listeners) {
                listener.onIsPlayingChanged(now);
            }
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (playing && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endRunnable, (long) Math.max(0, (durationMs - getCurrentPosition()) / speed));
        }
    }

    private void onReachedEnd() {
        freeze();
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    /** Applies the track selector's parameters to the given groups and the side-loaded subtitles. */
    private void updateTracks() {
        List<TrackGroup> all = new ArrayList<>();
        if (mediaSource != null) {
            all.addAll(givenGroups);
            for (MediaItem.SubtitleConfiguration subtitle : mediaSource.getMediaItem().localConfiguration.subtitleConfigurations) {
                all.add(new TrackGroup(C.TRACK_TYPE_TEXT, new Format.Builder().setLabel(subtitle.label)
                        .setLanguage(subtitle.language).setSampleMimeType(subtitle.mimeType)
                        .setSelectionFlags(subtitle.selectionFlags).build()));
            }
        }
        DefaultTrackSelector.Parameters parameters = trackSelector == null ? null : trackSelector.getParameters();
        List<Tracks.Group> groups = new ArrayList<>();
        boolean[] typeChosen = new boolean[4];
        for (TrackGroup group : all) {
            int n = group.formats.size();
            boolean[] supported = new boolean[n];
            boolean[] selected = new boolean[n];
            Arrays.fill(supported, true);
            TrackSelectionOverride override = parameters == null ? null : parameters.overrides.get(group.type);
            boolean disabled = parameters != null && parameters.disabledTrackTypes.contains(group.type);
            if (!disabled && override != null) {
                if (override.mediaTrackGroup.equals(group) && override.trackIndex < n) {
                    selected[override.trackIndex] = true;
                }
            } else if (!disabled && !typeChosen[group.type]) {
                // Picks the first audio or video format unless forceHighestSupportedBitrate is
                // set, whereas media3's selector ranks formats by quality. A text group is chosen
                // here only through its default flag, whereas media3 also weighs forced flags and
                // preferred languages.
                int pick = group.type == C.TRACK_TYPE_TEXT ? -1 : 0;
                for (int i = 0; i < n; i++) {
                    Format format = group.formats.get(i);
                    if (group.type == C.TRACK_TYPE_TEXT && (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                        pick = i;
                        break;
                    }
                    if (group.type != C.TRACK_TYPE_TEXT && parameters != null && parameters.forceHighestSupportedBitrate
                            && format.bitrate > group.formats.get(pick).bitrate) {
                        pick = i;
                    }
                }
                if (pick >= 0) {
                    selected[pick] = true;
                    typeChosen[group.type] = true;
                }
            }
            groups.add(new Tracks.Group(group, supported, selected));
        }
        tracks = new Tracks(groups);
        for (Player.Listener listener : listeners) {
            listener.onTracksChanged(tracks);
        }
        VideoSize size = VideoSize.UNKNOWN;
        for (Tracks.Group group : groups) {
            for (int i = 0; i < group.length; i++) {
                if (group.type == C.TRACK_TYPE_VIDEO && group.isTrackSelected(i)) {
                    size = new VideoSize(group.getTrackFormat(i).width, group.getTrackFormat(i).height);
                }
            }
        }
        if (size.width != videoSize.width || size.height != videoSize.height) {
            videoSize = size;
            for (Player.Listener listener : listeners) {
                listener.onVideoSizeChanged(size);
            }
        }
    }
}
