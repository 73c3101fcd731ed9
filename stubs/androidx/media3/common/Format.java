// Stand-in for media3's Format: what a track is made of, as far as the app reads it.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final String containerMimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final int averageBitrate;
    public final int bitrate;
    public final String language;
    public final String label;

    private Format(Builder b) {
        // containerMimeType and label are always null here, and bitrate always copies the average;
        // media3 sets them from setContainerMimeType, setLabel and a peak bitrate when given.
        sampleMimeType = b.sampleMimeType; containerMimeType = null;
        width = b.width; height = b.height; frameRate = b.frameRate;
        channelCount = b.channelCount; sampleRate = b.sampleRate;
        averageBitrate = b.averageBitrate; bitrate = b.averageBitrate;
        language = b.language; label = null;
    }

    public static final class Builder {
        private String sampleMimeType;
        private int width = NO_VALUE, height = NO_VALUE, channelCount = NO_VALUE, sampleRate = NO_VALUE,
                averageBitrate = NO_VALUE;
        private float frameRate = NO_VALUE;
        private String language;

        public Builder setSampleMimeType(String m) { sampleMimeType = m; return this; }

        public Builder setWidth(int w) { width = w; return this; }

        public Builder setHeight(int h) { height = h; return this; }

        public Builder setFrameRate(float f) { frameRate = f; return this; }

        public Builder setChannelCount(int c) { channelCount = c; return this; }

        public Builder setSampleRate(int r) { sampleRate = r; return this; }

        public Builder setAverageBitrate(int b) { averageBitrate = b; return this; }

        public Builder setLanguage(String l) { language = l; return this; }

        public Format build() { return new Format(this); }
    }
}
