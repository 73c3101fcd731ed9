// Stand-in for media3's TimeBar: a seek bar that reports scrubbing.
package androidx.media3.ui;

/**
 * Media3's TimeBar also declares setPosition, setDuration, removeListener.
 */
public interface TimeBar {
    void addListener(OnScrubListener listener);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
