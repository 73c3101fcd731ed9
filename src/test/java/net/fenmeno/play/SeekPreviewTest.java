/*
 * Tests the preview shown while scrubbing the progress bar. A touch down shows the time under the
 * thumb and, once a worker thread has fetched it, a scaled frame at that time; lifting the finger
 * hides the frame. For a source whose retriever throws, the preview box still shows the time while
 * the image stays GONE.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SeekPreviewTest {
    /**
     * Compares pixels with sameAs, and is false while no drawable is set; a drawable that is not a
     * BitmapDrawable throws ClassCastException.
     */
    private static boolean shown(ImageView img, Bitmap frame) {
        return img.getDrawable() != null && frame.sameAs(((BitmapDrawable) img.getDrawable()).getBitmap());
    }

    private static void scrub(View bar, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches the bar's horizontal middle, 5 px from its top, with equal down and event times.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test public void scrubbingShowsTheTimeAndTheFrameUnderTheThumb() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // 600 000 ms is a 10-minute video, so the middle of the bar is 5:00.
        Uri u = lasting(Uri.fromFile(file("Hills.mp4", new byte[4096])), 600000);
        DataSource ds = DataSource.toDataSource(c, u);
        // The shadow returns a scaled frame only for the requested size, so this 176 × 99 dp size
        // must be the one the activity asks for.
        Bitmap frame = Bitmap.createBitmap(Ui.dp(c, 176), Ui.dp(c, 99), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The middle of a 10-minute video: 5:00, in µs.
        ShadowMediaMetadataRetriever.addScaledFrame(ds, 300_000_000L, Ui.dp(c, 176), Ui.dp(c, 99), frame);
        Uri bad = Uri.fromFile(file("Broken.mp4", new byte[4096]));
        // Every retriever call on Broken.mp4 throws this exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(c, bad), new IllegalArgumentException("bad"));
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW).setData(u));
        View decor = a.getWindow().getDecorView();
        View bar = a.view().findViewById(androidx.media3.ui.R.id.exo_progress);
        // Takes the first ImageView in layout order as the preview image.
        ImageView img = first(decor, ImageView.class);

        // The frame comes from a worker thread once the source is open (and the duration known).
        scrub(bar, MotionEvent.ACTION_DOWN);
        // Polls for at most 300 × 10 ms = 3 s. Each MOVE asks for the frame again, in case the
        // DOWN came before the duration was known.
        for (int i = 0; i < 300 && !shown(img, frame); i++) {
            Thread.sleep(10);
            scrub(bar, MotionEvent.ACTION_MOVE);
        }
        assertTrue(shows(decor, "5:00"));
        assertTrue(img.isShown());
        assertTrue(shown(img, frame));
        scrub(bar, MotionEvent.ACTION_UP);
        assertFalse(img.isShown());

        // A source the retriever cannot open keeps a time-only preview.
        a.openUri(bad);
        ShadowLooper.idleMainLooper();
        // Gives the worker time to try Broken.mp4 and fail before scrubbing.
        Thread.sleep(200);
        scrub(bar, MotionEvent.ACTION_DOWN);
        // The test expects 0:00 at the bar's middle for this source.
        assertTrue(shows(decor, "0:00"));
        assertEquals(View.GONE, img.getVisibility());
        // The preview's container is still visible for the time text, although its image is gone.
        assertTrue(((View) img.getParent()).isShown());
    }
}
