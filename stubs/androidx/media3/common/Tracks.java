// Stand-in for androidx.media3's Tracks: the player's track groups with what is supported and
// selected.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    public final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final TrackGroup mediaTrackGroup;
        public final int type;
        public final int length;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * Support here is one true-or-false flag per track, whereas media3's Group takes a
         * format-support level per track plus an adaptive-support flag.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.type = mediaTrackGroup.type;
            this.length = mediaTrackGroup.formats.size();
            this.supported = supported;
            this.selected = selected;
        }

        public Format getTrackFormat(int index) {
            return mediaTrackGroup.formats.get(index);
        }

        public boolean isTrackSupported(int index) {
            return supported[index];
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }
    }
}
