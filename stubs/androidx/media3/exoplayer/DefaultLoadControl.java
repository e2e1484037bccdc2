// Stand-in for androidx.media3's DefaultLoadControl: keeps the buffer settings it is built with.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int targetBufferBytes;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        targetBufferBytes = b.targetBufferBytes;
    }

    public static final class Builder {
        private int minBufferMs;
        private int maxBufferMs;
        private int targetBufferBytes;

        /**
         * The two playback thresholds are dropped, and the next two setters ignore their
         * arguments, whereas media3 applies all of them to its buffering decisions.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public Builder setTargetBufferBytes(int bytes) {
            targetBufferBytes = bytes;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            return this;
        }

        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}
