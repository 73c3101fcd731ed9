// Stand-in for media3's EditedMediaItem: a media item with its edits, kept.
package androidx.media3.transformer;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.SpeedProvider;

public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final long durationUs;
    public final Effects effects;
    /** Null when the speed is not changed. */
    public final SpeedProvider speedProvider;

    private EditedMediaItem(Builder b) {
        mediaItem = b.mediaItem; removeAudio = b.removeAudio; removeVideo = b.removeVideo;
        durationUs = b.durationUs; effects = b.effects; speedProvider = b.speedProvider;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio, removeVideo;
        private long durationUs = C.TIME_UNSET;
        private Effects effects = Effects.EMPTY;
        private SpeedProvider speedProvider;

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }

        private Builder(EditedMediaItem e) {
            mediaItem = e.mediaItem; removeAudio = e.removeAudio; removeVideo = e.removeVideo;
            durationUs = e.durationUs; effects = e.effects; speedProvider = e.speedProvider;
        }

        public Builder setRemoveAudio(boolean remove) { removeAudio = remove; return this; }

        public Builder setRemoveVideo(boolean remove) { removeVideo = remove; return this; }

        public Builder setDurationUs(long us) { durationUs = us; return this; }

        /**
         * The rate is dropped here, while media3 keeps it as the frame rate for image inputs.
         */
        public Builder setFrameRate(int fps) { return this; }

        public Builder setEffects(Effects effects) { this.effects = effects; return this; }

        public Builder setSpeed(SpeedProvider provider) { speedProvider = provider; return this; }

        public EditedMediaItem build() { return new EditedMediaItem(this); }
    }
}
