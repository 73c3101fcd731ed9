// Stand-in for media3's Tracks: the track groups the player reports.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());

    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) { this.groups = ImmutableList.copyOf(groups); }

    public ImmutableList<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
            // adaptiveSupported is dropped and array lengths go unchecked here; media3 keeps the
            // flag and throws when either array's length differs from the group's.
            length = mediaTrackGroup.length;
        }

        public int getType() { return mediaTrackGroup.type; }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }

        public Format getTrackFormat(int i) { return mediaTrackGroup.getFormat(i); }

        public boolean isTrackSupported(int i) { return trackSupport[i] == C.FORMAT_HANDLED; }

        public boolean isTrackSelected(int i) { return trackSelected[i]; }
    }
}
