// Stand-in for androidx.media3's Format: what a track carries, built with Format.Builder.
package androidx.media3.common;

import java.util.Arrays;
import java.util.List;

public final class Format {
    public final String label;
    public final String language;
    public final String codecs;
    public final String sampleMimeType;
    public final int channelCount;
    public final int sampleRate;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int roleFlags;
    public final int selectionFlags;
    public final ColorInfo colorInfo;

    private Format(Builder b) {
        label = b.label;
        // Kept as given here; media3's Format normalizes the language code when built.
        language = b.language;
        codecs = b.codecs;
        sampleMimeType = b.sampleMimeType;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
        bitrate = b.bitrate;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        roleFlags = b.roleFlags;
        selectionFlags = b.selectionFlags;
        colorInfo = b.colorInfo;
    }

    // Formats with the same fields are equal, as media3's are.
    private List<Object> fields() {
        return Arrays.asList(label, language, codecs, sampleMimeType, channelCount, sampleRate, bitrate, width,
                height, frameRate, roleFlags, selectionFlags, colorInfo == null ? null : colorInfo.colorTransfer);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Format && fields().equals(((Format) o).fields());
    }

    @Override
    public int hashCode() {
        return fields().hashCode();
    }

    public static final class Builder {
        private String label;
        private String language;
        private String codecs;
        private String sampleMimeType;
        private int channelCount = -1;
        private int sampleRate = -1;
        private int bitrate = -1;
        private int width = -1;
        private int height = -1;
        private float frameRate = -1;
        private int roleFlags;
        private int selectionFlags;
        private ColorInfo colorInfo;

        public Builder setLabel(String v) { label = v; return this; }
        public Builder setLanguage(String v) { language = v; return this; }
        public Builder setCodecs(String v) { codecs = v; return this; }
        public Builder setSampleMimeType(String v) { sampleMimeType = v; return this; }
        public Builder setChannelCount(int v) { channelCount = v; return this; }
        public Builder setSampleRate(int v) { sampleRate = v; return this; }
        public Builder setAverageBitrate(int v) { bitrate = v; return this; }
        public Builder setWidth(int v) { width = v; return this; }
        public Builder setHeight(int v) { height = v; return this; }
        public Builder setFrameRate(float v) { frameRate = v; return this; }
        public Builder setRoleFlags(int v) { roleFlags = v; return this; }
        public Builder setSelectionFlags(int v) { selectionFlags = v; return this; }
        public Builder setColorInfo(ColorInfo v) { colorInfo = v; return this; }

        public Format build() {
            return new Format(this);
        }
    }
}
