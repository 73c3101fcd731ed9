// Stand-in for media3's TrackSelectionOverride: one track of a group forced on.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final ImmutableList<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        trackIndices = ImmutableList.of(trackIndex);
    }

    public int getType() { return mediaTrackGroup.type; }
}
