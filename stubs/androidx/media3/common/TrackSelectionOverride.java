// Stand-in for media3's TrackSelectionOverride: a group with one of its tracks forced on; keeps the group.
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;

    /**
     * trackIndex is dropped; media3 keeps it in trackIndices.
     */
    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; }

    public int getType() { return mediaTrackGroup.type; }
}
