// Stand-in for media3's DefaultEncoderFactory: keeps the requested video encoder settings; makes no encoder.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final VideoEncoderSettings requestedVideoEncoderSettings;

    private DefaultEncoderFactory(VideoEncoderSettings settings) { requestedVideoEncoderSettings = settings; }

    public static final class Builder {
        private VideoEncoderSettings settings;

        public Builder(Context context) {}

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { this.settings = settings; return this; }

        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(settings); }
    }
}
