// Stand-in for media3's TrackSelectionParameters: disabled track types and per-type overrides, kept only.
package androidx.media3.common;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public final ImmutableSet<Integer> disabledTrackTypes;
    public final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder b) {
        disabledTrackTypes = ImmutableSet.copyOf(b.disabled);
        overrides = ImmutableMap.copyOf(b.overrides);
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder() {}

        private Builder(TrackSelectionParameters p) { disabled.addAll(p.disabledTrackTypes); overrides.putAll(p.overrides); }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        /** Replaces any override of the same track type. */
        public Builder setOverrideForType(TrackSelectionOverride o) {
            overrides.values().removeIf(x -> x.getType() == o.getType());
            // Groups are keyed by identity here, because this stub's TrackGroup has no equals;
            // media3's TrackGroup compares id and formats.
            overrides.put(o.mediaTrackGroup, o);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
