package net.fenmeno.play;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Scrub preview: while the seek bar is held, grab the frame under the thumb and float
 *  it as a little picture above the timeline. Listen-only on the bar — it doesn't touch
 *  the player, so the real seek still happens on the normal release.
 *  A dedicated MediaMetadataRetriever decodes the closest sync frame on a worker thread,
 *  so a scrub shows roughly the right moment, not the exact one. */
final class SeekPreview implements TimeBar.OnScrubListener {

    private final Activity activity;
    private final LinearLayout box;
    private final ImageView img;
    private final TextView time;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread serialises opening, releasing and frame grabs on the retrievers, so a
     * release never overlaps a grab.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private MediaMetadataRetriever mmr;
    private volatile Uri forUri;
    // Latest requested position; decode loops until it stops moving, then idles. Volatile
    // so the worker sees the UI thread's updates.
    private volatile long want = -1;
    private volatile boolean busy;

    SeekPreview(Activity a, FrameLayout root, PlayerView view) {
        this.activity = a;
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        box.setBackground(Ui.round(0xCC000000, Ui.dp(a, 10)));
        box.setVisibility(View.GONE);
        img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);   // never crop: the frame shows whole at the source's own ratio
        box.addView(img, new LinearLayout.LayoutParams(Ui.dp(a, 176), Ui.dp(a, 99)));
        time = Ui.text(a, "", 14, Color.WHITE);
        time.setGravity(Gravity.CENTER);
        box.addView(time);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        lp.bottomMargin = Ui.dp(a, 96);   // sit above the bar + control row
        root.addView(box, lp);
        View bar = view.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (bar instanceof TimeBar) ((TimeBar) bar).addListener(this);
    }

    /** Point the retriever at the playing file; reopened only when the uri changes. */
    void setUri(Uri uri) {
        if (uri != null && uri.equals(forUri)) return;
        forUri = uri;
        MediaMetadataRetriever old = mmr; mmr = null;
        // The release is queued behind any running grab instead of being done here on the UI
        // thread.
        io.execute(() -> { try { if (old != null) old.release(); } catch (Exception x) {} });
        String sc = uri == null ? null : uri.getScheme();
        // Only content:, file: and scheme-less uris get a retriever; others keep a
        // time-only preview.
        if (uri == null || (sc != null && !sc.equals("content") && !sc.equals("file"))) return;
        io.execute(() -> {
            try {
                MediaMetadataRetriever m = new MediaMetadataRetriever();
                m.setDataSource(activity, uri);
                // A newer setUri has already queued its own open, so this one is let go.
                if (uri.equals(forUri)) mmr = m; else m.release();
            } catch (Exception e) { /* unreadable source: keep the time-only preview */ }
        });
    }

    @Override public void onScrubStart(TimeBar b, long pos) {
        box.setVisibility(View.VISIBLE);
        // Clears the last scrub's frame so a stale picture never flashes.
        img.setImageBitmap(null);
        onScrubMove(b, pos);
    }

    @Override public void onScrubMove(TimeBar b, long pos) {
        time.setText(PlayApp.fmt(pos));
        place(b, pos);
        want = pos;
        // mmr stays null until the worker has opened the source, so early moves show only the
        // time.
        if (mmr == null) { img.setVisibility(View.GONE); return; }
        img.setVisibility(View.VISIBLE);
        // busy is set before submitting, so rapid moves never queue a second grab loop.
        if (!busy) { busy = true; io.execute(this::grab); }
    }

    @Override public void onScrubStop(TimeBar b, long pos, boolean canceled) {
        box.setVisibility(View.GONE);
        want = -1;
    }

    /** Worker: keep decoding while the target moves, so a fast scrub converges on the
     *  thumb's resting frame instead of every stale intermediate. `busy` keeps a single
     *  loop running; a move that lands mid-decode just re-arms it. */
    private void grab() {
        while (true) {
            long p = want;
            MediaMetadataRetriever m = mmr;
            if (p < 0 || m == null) break;
            Bitmap f = null;
            // The position is converted from ms to µs. CLOSEST_SYNC returns the nearest keyframe.
            try { f = m.getScaledFrameAtTime(p * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, Ui.dp(activity, 176), Ui.dp(activity, 99)); }
            catch (Exception ignored) {}
            Bitmap show = f;
            // Skipped once the scrub has ended and the box is hidden.
            ui.post(() -> { if (show != null && box.getVisibility() == View.VISIBLE) img.setImageBitmap(show); });
            // Settled on this frame. A move landing before busy clears queued no grab, so the
            // target is checked once more after.
            if (want == p) { busy = false; if (want == p) return; busy = true; }
        }
        busy = false;
    }

    /** Sit the picture centred over the thumb's x, clamped inside the window width. */
    private void place(TimeBar b, long pos) {
        View bar = (View) b;
        Player pl = activity instanceof PlayerTools.Host ? ((PlayerTools.Host) activity).player() : null;
        // max(1, …) avoids a divide by zero when no player is present or the duration is unset or
        // negative; frac then clamps to 1.
        long dur = Math.max(1, pl != null ? pl.getDuration() : 1);
        int[] xy = new int[2];
        bar.getLocationInWindow(xy);             // bar left edge in window coords
        float frac = Math.max(0, Math.min(1, pos / (float) dur));
        // Before the first layout the width is 0, so the 176 dp image plus 4 dp padding on each
        // side is assumed.
        int bw = box.getWidth() > 0 ? box.getWidth() : Ui.dp(activity, 176 + 8);
        int windowW = activity.getWindow().getDecorView().getWidth();
        float x = xy[0] + bar.getWidth() * frac - bw / 2f;
        // Keeps at least an 8 dp gap from both window edges.
        box.setTranslationX(Math.max(Ui.dp(activity, 8), Math.min(windowW - bw - Ui.dp(activity, 8), x)));
    }

    void release() {
        // Runs after any queued open or grab; shutdown still lets the queued tasks finish.
        io.execute(() -> { try { if (mmr != null) mmr.release(); } catch (Exception e) {} mmr = null; });
        io.shutdown();
    }
}
