// Stand-in for media3's Composition: sequences played together, with the compositor settings, kept.
package androidx.media3.transformer;

import androidx.media3.common.VideoCompositorSettings;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Composition {
    public final ImmutableList<EditedMediaItemSequence> sequences;
    /** Null when not set. */
    public final VideoCompositorSettings videoCompositorSettings;

    private Composition(List<EditedMediaItemSequence> sequences, VideoCompositorSettings settings) {
        this.sequences = ImmutableList.copyOf(sequences);
        videoCompositorSettings = settings;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;
        /**
         * Left null when unset, unlike media3, which defaults it to
         * VideoCompositorSettings.DEFAULT.
         */
        private VideoCompositorSettings settings;

        public Builder(List<EditedMediaItemSequence> sequences) { this.sequences = sequences; }

        public Builder setVideoCompositorSettings(VideoCompositorSettings settings) { this.settings = settings; return this; }

        public Composition build() { return new Composition(sequences, settings); }
    }
}
