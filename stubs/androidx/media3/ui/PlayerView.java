// Stand-in for androidx.media3's PlayerView: a frame holding the video SurfaceView and the
// SubtitleView, bound to a player; its display settings are kept, nothing is drawn.
package androidx.media3.ui;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerView extends FrameLayout {
    private final SubtitleView subtitleView;
    private ExoPlayer player;
    public boolean useController = true;
    public int resizeMode;

    public PlayerView(Context context) {
        super(context);
        addView(new SurfaceView(context));
        subtitleView = new SubtitleView(context);
        addView(subtitleView);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ExoPlayer player) {
        // The player is only stored, whereas media3 also binds its surface and subtitle output to
        // the player.
        this.player = player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    /**
     * Empty, as are the shutter, reset and hide-on-touch setters, whereas media3 applies each
     * setting.
     */
    public void setUseArtwork(boolean useArtwork) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void setShutterBackgroundColor(int color) {
    }

    public void setKeepContentOnPlayerReset(boolean keep) {
    }

    public void setControllerHideOnTouch(boolean hide) {
    }
}
