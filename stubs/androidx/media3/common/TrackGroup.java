// Stand-in for androidx.media3's TrackGroup: formats of one kind that the player may choose among.
package androidx.media3.common;

import java.util.Arrays;
import java.util.List;

public final class TrackGroup {
    public final int type;
    public final List<Format> formats;

    /**
     * Takes the track type as an argument, whereas media3's TrackGroup infers the type from its
     * formats' MIME types.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = Arrays.asList(formats);
    }

    // Groups of the same type and formats are equal, as media3's are.
    @Override
    public boolean equals(Object o) {
        return o instanceof TrackGroup && type == ((TrackGroup) o).type && formats.equals(((TrackGroup) o).formats);
    }

    @Override
    public int hashCode() {
        return 31 * type + formats.hashCode();
    }
}
