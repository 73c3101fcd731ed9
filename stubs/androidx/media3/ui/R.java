// Stand-in for media3 ui's R: the one view id the app looks up.
package androidx.media3.ui;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int exo_progress = 0x7f0a0100;
    }
}
