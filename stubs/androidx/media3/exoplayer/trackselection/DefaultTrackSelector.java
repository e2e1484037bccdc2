// Stand-in for androidx.media3's DefaultTrackSelector: parameters (disabled track types, one
// override a type, highest bitrate) that the player stand-in applies to its track groups.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionOverride;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DefaultTrackSelector {
    private Parameters parameters = new Parameters(new Parameters.Builder());
    private Runnable invalidationListener;

    public DefaultTrackSelector(Context context) {
    }

    /** The player that applies the parameters listens for their changes. */
    public void init(Runnable invalidationListener) {
        // Takes a Runnable, where media3's init takes an InvalidationListener and a
        // BandwidthMeter.
        this.invalidationListener = invalidationListener;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public Parameters.Builder buildUponParameters() {
        return new Parameters.Builder(parameters);
    }

    public void setParameters(Parameters.Builder builder) {
        parameters = builder.build();
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    public static final class Parameters {
        public final Set<Integer> disabledTrackTypes;
        public final Map<Integer, TrackSelectionOverride> overrides;
        public final boolean forceHighestSupportedBitrate;
        public final boolean tunnelingEnabled;

        Parameters(Builder b) {
            disabledTrackTypes = new HashSet<>(b.disabledTrackTypes);
            overrides = new HashMap<>(b.overrides);
            forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
            tunnelingEnabled = b.tunnelingEnabled;
        }

        public static final class Builder {
            private final Set<Integer> disabledTrackTypes = new HashSet<>();
            private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();
            private boolean forceHighestSupportedBitrate;
            private boolean tunnelingEnabled;

            Builder() {
            }

            Builder(Parameters p) {
                disabledTrackTypes.addAll(p.disabledTrackTypes);
                overrides.putAll(p.overrides);
                forceHighestSupportedBitrate = p.forceHighestSupportedBitrate;
                tunnelingEnabled = p.tunnelingEnabled;
            }

            public Builder setTunnelingEnabled(boolean v) { tunnelingEnabled = v; return this; }
            /**
             * These four setters discard their values, whereas media3 keeps them as limits on the
             * tracks it selects.
             */
            public Builder setMaxAudioChannelCount(int v) { return this; }
            public Builder setMaxAudioBitrate(int v) { return this; }
            public Builder setMaxVideoBitrate(int v) { return this; }
            public Builder setMaxVideoSize(int w, int h) { return this; }
            public Builder setForceHighestSupportedBitrate(boolean v) { forceHighestSupportedBitrate = v; return this; }

            public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
                if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
                return this;
            }

            public Builder setOverrideForType(TrackSelectionOverride override) {
                overrides.put(override.mediaTrackGroup.type, override);
                return this;
            }

            public Parameters build() {
                return new Parameters(this);
            }
        }
    }
}
