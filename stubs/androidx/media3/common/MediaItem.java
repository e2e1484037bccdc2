// Stand-in for androidx.media3's MediaItem: a URI, an optional MIME type and side-loaded subtitles.
package androidx.media3.common;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, String mimeType, List<SubtitleConfiguration> subtitles) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitles;
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private List<SubtitleConfiguration> subtitles = Collections.emptyList();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitles) {
            // A null list throws here and the copy stays mutable; media3 treats null as empty and
            // keeps an immutable copy.
            this.subtitles = new ArrayList<>(subtitles);
            return this;
        }

        public MediaItem build() {
            // Always builds a LocalConfiguration, even with no uri; media3 leaves
            // localConfiguration null when no uri is set.
            return new MediaItem(new LocalConfiguration(uri, mimeType, subtitles));
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String label;
        public final String language;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            label = b.label;
            language = b.language;
            selectionFlags = b.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String label;
            private String language;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String v) { mimeType = v; return this; }
            public Builder setLabel(String v) { label = v; return this; }
            public Builder setLanguage(String v) { language = v; return this; }
            public Builder setSelectionFlags(int v) { selectionFlags = v; return this; }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
