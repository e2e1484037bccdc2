// Stand-in for androidx.media3's AudioAttributes and its builder.
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage;
    public final int contentType;
    public final int allowedCapturePolicy;

    private AudioAttributes(int usage, int contentType, int allowedCapturePolicy) {
        this.usage = usage;
        this.contentType = contentType;
        this.allowedCapturePolicy = allowedCapturePolicy;
    }

    public static final class Builder {
        /**
         * Unset fields stay 0 here; media3 starts usage at USAGE_MEDIA and capture policy at
         * ALLOW_CAPTURE_BY_ALL.
         */
        private int usage;
        private int contentType;
        private int allowedCapturePolicy;

        public Builder setUsage(int v) { usage = v; return this; }
        public Builder setContentType(int v) { contentType = v; return this; }
        public Builder setAllowedCapturePolicy(int v) { allowedCapturePolicy = v; return this; }

        public AudioAttributes build() {
            return new AudioAttributes(usage, contentType, allowedCapturePolicy);
        }
    }
}
