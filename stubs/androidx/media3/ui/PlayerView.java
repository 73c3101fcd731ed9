// Stand-in for media3's PlayerView: a video surface, a subtitle view and a controller with a time bar; plays and draws nothing itself.
package androidx.media3.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final FrameLayout controller;
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new LayoutParams(-1, -1, Gravity.CENTER));
        addView(contentFrame, new LayoutParams(-1, -1));
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(-1, -1));
        controller = new FrameLayout(context);
        Bar bar = new Bar(context);
        bar.setId(R.id.exo_progress);
        int h = Math.round(24 * context.getResources().getDisplayMetrics().density);
        controller.addView(bar, new LayoutParams(-1, h));
        addView(controller, new LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /**
     * The player is only stored here. Unlike media3, it gets no surface and drives no subtitles or
     * controller.
     */
    public void setPlayer(Player player) { this.player = player; }

    public View getVideoSurfaceView() { return surfaceView; }

    public SubtitleView getSubtitleView() { return subtitleView; }

    public void setResizeMode(int resizeMode) { contentFrame.setResizeMode(resizeMode); }

    public int getResizeMode() { return contentFrame.getResizeMode(); }

    /** Without a controller its bar is hidden too. */
    public void setUseController(boolean useController) {
        this.useController = useController;
        controller.setVisibility(useController ? VISIBLE : GONE);
    }

    public boolean getUseController() { return useController; }

    /** With its controller in use and a player set, it takes a touch's DOWN, so the rest of the gesture comes to it. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        return useController && player != null && e.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    // The controller has no buttons and never hides, so these settings have nothing to act on.
    public void setShowSubtitleButton(boolean show) {}

    public void setShowNextButton(boolean show) {}

    public void setShowPreviousButton(boolean show) {}

    public void setControllerShowTimeoutMs(int ms) {}

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {}

    /** The time bar: a touch along it scrubs over the player's duration and seeks on release. */
    private final class Bar extends View implements TimeBar {
        private final List<OnScrubListener> listeners = new ArrayList<>();
        private boolean scrubbing;

        Bar(Context context) { super(context); }

        @Override public void addListener(OnScrubListener listener) { listeners.add(listener); }

        @Override public boolean onTouchEvent(MotionEvent e) {
            long duration = player == null ? 0 : Math.max(0, player.getDuration());
            long pos = getWidth() <= 0 ? 0 : (long) (Math.max(0f, Math.min(1f, e.getX() / getWidth())) * duration);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    scrubbing = true;
                    for (OnScrubListener l : listeners) l.onScrubStart(this, pos);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (scrubbing) for (OnScrubListener l : listeners) l.onScrubMove(this, pos);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!scrubbing) return true;
                    scrubbing = false;
                    boolean canceled = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
                    for (OnScrubListener l : listeners) l.onScrubStop(this, pos, canceled);
                    // The seek comes from the bar itself here, while in media3 the time bar only
                    // reports the scrub and its controller seeks.
                    if (!canceled && player != null) player.seekTo(pos);
                    return true;
                default:
                    return false;
            }
        }
    }
}
