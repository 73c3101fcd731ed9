// Stand-in for media3's VideoEncoderSettings: bitrate and key-frame interval, kept.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public final int bitrate;
    public final float iFrameIntervalSeconds;

    private VideoEncoderSettings(int bitrate, float iFrameIntervalSeconds) {
        this.bitrate = bitrate; this.iFrameIntervalSeconds = iFrameIntervalSeconds;
    }

    public static final class Builder {
        private int bitrate = -1;
        private float iFrameIntervalSeconds = 1f;

        public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

        public Builder setiFrameIntervalSeconds(float seconds) { iFrameIntervalSeconds = seconds; return this; }

        public VideoEncoderSettings build() { return new VideoEncoderSettings(bitrate, iFrameIntervalSeconds); }
    }
}
