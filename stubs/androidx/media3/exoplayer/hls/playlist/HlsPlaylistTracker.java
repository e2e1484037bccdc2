// Stand-in for androidx.media3's HLS playlist tracker errors: a live playlist that brings nothing
// new to play.
package androidx.media3.exoplayer.hls.playlist;

import java.io.IOException;

public final class HlsPlaylistTracker {
    public static final class PlaylistStuckException extends IOException {
        /**
         * Takes a String, where media3's constructor takes a Uri.
         */
        public PlaylistStuckException(String url) {
            super(url);
        }
    }
}
