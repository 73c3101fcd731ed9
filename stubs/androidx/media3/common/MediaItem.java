// Stand-in for media3's MediaItem: keeps the uri, subtitles and clipping.
package androidx.media3.common;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class MediaItem {
    /** Null when no uri was set (as for a gap). */
    public final LocalConfiguration localConfiguration;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Builder b) {
        localConfiguration = b.uri == null ? null
                : new LocalConfiguration(b.uri, ImmutableList.copyOf(b.subtitles));
        clippingConfiguration = b.clipping;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final ImmutableList<SubtitleConfiguration> subtitleConfigurations;

        private LocalConfiguration(Uri uri, ImmutableList<SubtitleConfiguration> subs) {
            this.uri = uri; this.subtitleConfigurations = subs;
        }
    }

    public static final class Builder {
        private Uri uri;
        private List<SubtitleConfiguration> subtitles = ImmutableList.of();
        private ClippingConfiguration clipping = ClippingConfiguration.UNSET;

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subs) { subtitles = subs; return this; }

        /**
         * The duration is dropped in this stub, while media3 keeps it as the item's image
         * duration.
         */
        public Builder setImageDurationMs(long ms) { return this; }

        public Builder setClippingConfiguration(ClippingConfiguration c) { clipping = c; return this; }

        /**
         * The metadata is dropped here; media3's MediaItem keeps it in its mediaMetadata field.
         */
        public Builder setMediaMetadata(MediaMetadata m) { return this; }

        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class ClippingConfiguration {
        public static final ClippingConfiguration UNSET = new Builder().build();

        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long start, long end) { startPositionMs = start; endPositionMs = end; }

        public static final class Builder {
            private long start;
            private long end = C.TIME_END_OF_SOURCE;

            public Builder setStartPositionMs(long ms) { start = ms; return this; }

            public Builder setEndPositionMs(long ms) { end = ms; return this; }

            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;

        private SubtitleConfiguration(Builder b) { uri = b.uri; mimeType = b.mimeType; }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;

            public Builder(Uri uri) { this.uri = uri; }

            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

            /**
             * Language and selection flags are both dropped in this stub, while media3's
             * SubtitleConfiguration keeps them in its language and selectionFlags fields.
             */
            public Builder setLanguage(String language) { return this; }

            public Builder setSelectionFlags(int flags) { return this; }

            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }
}
