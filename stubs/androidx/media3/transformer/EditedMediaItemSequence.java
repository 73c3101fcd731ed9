// Stand-in for media3's EditedMediaItemSequence: items and gaps in order, kept.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class EditedMediaItemSequence {
    /** A gap is an item without a uri (mediaItem.localConfiguration == null) whose durationUs is the gap. */
    public final ImmutableList<EditedMediaItem> editedMediaItems;
    /** Empty when the sequence was built from a list and named no track types. */
    public final ImmutableSet<Integer> trackTypes;
    public final boolean forceAudioTrack;

    private EditedMediaItemSequence(Builder b) {
        editedMediaItems = ImmutableList.copyOf(b.items);
        trackTypes = b.trackTypes;
        forceAudioTrack = b.forceAudioTrack;
    }

    public static final class Builder {
        private final List<EditedMediaItem> items = new ArrayList<>();
        private final ImmutableSet<Integer> trackTypes;
        private boolean forceAudioTrack;

        public Builder(Set<Integer> trackTypes) { this.trackTypes = ImmutableSet.copyOf(trackTypes); }

        public Builder(List<EditedMediaItem> editedMediaItems) {
            trackTypes = ImmutableSet.of();
            items.addAll(editedMediaItems);
        }

        public Builder addItem(EditedMediaItem item) { items.add(item); return this; }

        public Builder addGap(long durationUs) {
            items.add(new EditedMediaItem.Builder(new MediaItem.Builder().build()).setDurationUs(durationUs).build());
            return this;
        }

        public Builder experimentalSetForceAudioTrack(boolean force) { forceAudioTrack = force; return this; }

        public EditedMediaItemSequence build() { return new EditedMediaItemSequence(this); }
    }
}
