// Stand-in for media3's VideoEncoderSettings: built by the app; nothing is encoded, so nothing is kept.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    private VideoEncoderSettings() {}

    public static final class Builder {
        public Builder setBitrate(int bitrate) { return this; }

        public Builder setiFrameIntervalSeconds(float seconds) { return this; }

        public VideoEncoderSettings build() { return new VideoEncoderSettings(); }
    }
}
