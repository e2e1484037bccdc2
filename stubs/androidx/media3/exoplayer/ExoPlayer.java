// Stand-in for androidx.media3's ExoPlayer: the player members the app calls, and its builder.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public interface ExoPlayer extends Player {
    void addListener(Player.Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaSource(MediaSource mediaSource);

    void clearMediaItems();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    float getVolume();

    void setVolume(float volume);

    int getPlaybackState();

    boolean isPlaying();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    VideoSize getVideoSize();

    Tracks getCurrentTracks();

    void setVideoSurface(Surface surface);

    void clearVideoSurface();

    final class Builder {
        private final Context context;
        private DefaultTrackSelector trackSelector;
        private MediaSource.Factory mediaSourceFactory;

        /**
         * Drops the renderers factory, and the load-control, audio-attributes and noisy-output
         * setters below ignore their arguments. Media3's builder applies all of them and allows
         * build to be called only once.
         */
        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handle) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl(context, trackSelector, mediaSourceFactory);
        }
    }
}
