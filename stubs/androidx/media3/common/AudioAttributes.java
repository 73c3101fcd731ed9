// Stand-in for media3's AudioAttributes: built by the app; nothing reads its usage or content type back.
package androidx.media3.common;

public final class AudioAttributes {
    private AudioAttributes() {}

    public static final class Builder {
        /**
         * Usage and content type are dropped in this stub; media3's AudioAttributes keeps them in
         * its usage and contentType fields.
         */
        public Builder setUsage(int usage) { return this; }

        public Builder setContentType(int contentType) { return this; }

        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
