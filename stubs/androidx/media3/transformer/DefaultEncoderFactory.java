// Stand-in for media3's DefaultEncoderFactory: takes the requested video encoder settings; makes no encoder.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    private DefaultEncoderFactory() {}

    public static final class Builder {
        public Builder(Context context) {}

        /**
         * The settings are dropped here, while media3 keeps them for the encoders it makes.
         */
        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { return this; }

        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(); }
    }
}
