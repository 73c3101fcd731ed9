// Stand-in for media3's MediaMetadata: built by the app; nothing reads its title back.
package androidx.media3.common;

public final class MediaMetadata {
    private MediaMetadata() {}

    public static final class Builder {
        /**
         * The title is dropped; media3 keeps it in its title field.
         */
        public Builder setTitle(CharSequence title) { return this; }

        public MediaMetadata build() { return new MediaMetadata(); }
    }
}
