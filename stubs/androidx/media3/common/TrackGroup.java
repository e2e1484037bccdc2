// Stand-in for androidx.media3's TrackGroup: formats of one kind that the player may choose among.
package androidx.media3.common;

import java.util.Arrays;
import java.util.List;

public final class TrackGroup {
    public final int type;
    public final List<Format> formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = Arrays.asList(formats);
    }
}
