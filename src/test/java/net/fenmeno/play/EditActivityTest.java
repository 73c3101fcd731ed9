/*
 * Drives EditActivity under Robolectric the way a user would. It finds controls by the start of
 * their text, clicks them, picks dialog items, draws strokes on the preview, reads its pixels, and
 * waits for the toast that ends each job. clip() registers the retriever metadata before every
 * test, and decodable() adds an extractor track and a decoder only where a test needs to get past
 * "No video track". The static shown count links click to result: click records the toast count,
 * and result loops until that count grows. The tests cover opening and display, circling and
 * brushing KeepTrack keys, tracking errors, the PlainTrack cut-out, and a full round trip through
 * PcHelperServer.
 */
package net.fenmeno.play;

import static android.media.MediaMetadataRetriever.*;
import static net.fenmeno.play.PlayerActivityTest.first;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fenmeno.standin.PcHelperServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of the Edit screen, from its controls, on a tiny clip whose size the retriever reports
 *  (the host decodes nothing, so track and analyse run as far as it lets them). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /**
     * This application context is used for every data source and for the content resolver.
     */
    final Context c = RuntimeEnvironment.getApplication();
    File file;
    Uri clip;
    /** Toasts shown before the last click; a job's result is the next one. */
    static int shown;

    @Before public void clip() throws Exception {
        // The count is reset here because a static field keeps its value from one test to the
        // next.
        shown = 0;
        // The file holds only an ftyp header, so nothing in it can really be decoded.
        file = PlayerActivityTest.file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        clip = Uri.fromFile(file);
        // The DataSource must match the one the activity's retriever uses, or the metadata below
        // is never found.
        DataSource ds = DataSource.toDataSource(c, clip);
        // 1920x1080 turned a quarter: upright it is 1080x1920.
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_ROTATION, "90");
        // A 10 000 ms duration is what makes the time labels read "0:10" later.
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, "10000");
    }

    /** A video track the extractor reports and a decoder that gives no pictures. */
    void decodable() {
        // This track is registered only in tests that call decodable, so every other test sees no
        // video track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(c, clip, null),
                MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        // The codec copies its input to its output and gives no pictures, which is why the
        // tracking jobs report 0 frames.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    }

    EditActivity open(Intent i) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any lookup.
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    EditActivity open() {
        return open(new Intent(Intent.ACTION_VIEW).setData(clip));
    }

    static View find(View v, String prefix) {
        // Matching on a prefix finds labels whose ends change, such as "Tolerance 4" or "Track on
        // my PC 0:02–0:07".
        return PlayerActivityTest.find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(prefix));
    }

    static void click(EditActivity a, String prefix) {
        // The count is recorded before the click, so the next toast counts as the job's result.
        shown = ShadowToast.shownToastCount();
        find(a.getWindow().getDecorView(), prefix).performClick();
        // Runs the work that the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    static void pick(int item) {
        // The dialog item is chosen by position; the same number is passed as the item id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    static ImageView preview(EditActivity a) {
        // The preview is taken to be the first ImageView in the window.
        return first(a.getWindow().getDecorView(), ImageView.class);
    }

    /** A stroke through the given points, as fractions of the preview. */
    static void stroke(EditActivity a, float... uv) {
        ImageView p = preview(a);
        for (int i = 0; i < uv.length; i += 2) {
            // The first point is a DOWN, the last an UP and the rest MOVEs, so a stroke of two
            // equal points is a tap; the loop index doubles as the event time.
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == uv.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Fractions are scaled by the view size, so the same stroke fits whatever size the
            // layout gives the preview.
            p.dispatchTouchEvent(MotionEvent.obtain(0, i, act, uv[i] * p.getWidth(), uv[i + 1] * p.getHeight(), 0));
        }
    }

    static void circle(EditActivity a) {
        click(a, "Circle on this frame");
        // Goes round a square from a quarter to three quarters of the preview and ends just below
        // the start to close the loop, so the centre (.5, .5) is inside it.
        stroke(a, .25f, .25f, .75f, .25f, .75f, .75f, .25f, .75f, .25f, .26f);
    }

    static int pixel(EditActivity a, float u, float v) {
        Bitmap b = ((BitmapDrawable) preview(a).getDrawable()).getBitmap();
        // Here the fractions are scaled by the bitmap's size, not the view's size.
        return b.getPixel((int) (u * b.getWidth()), (int) (v * b.getHeight()));
    }

    /** Runs the main looper until the job's toast, noting the status lines shown. */
    static String result(EditActivity a, Set<String> seen) throws InterruptedException {
        // Gives up after 2000 rounds of 10 ms, about 20 s, and then returns whatever toast came
        // last, even an older one.
        for (int i = 0; i < 2000 && ShadowToast.shownToastCount() == shown; i++) {
            ShadowLooper.idleMainLooper();
            // The status is read every round because the steps in between are gone by the time the
            // job ends.
            if (seen != null) seen.add(statusOf(a));
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String statusOf(EditActivity a) {
        // The status text is the first child of the row that holds Cancel.
        ViewGroup st = (ViewGroup) find(a.getWindow().getDecorView(), "Cancel").getParent();
        return ((TextView) st.getChildAt(0)).getText().toString();
    }

    @Test public void opensUprightAndShowsTheFrameWithTheMaskOverTheBackground() throws Exception {
        // With no data in the intent, the activity shows a toast and finishes.
        assertTrue(open(new Intent(Intent.ACTION_VIEW)).isFinishing());
        assertEquals("No video to edit.", ShadowToast.getTextOfLatestToast());

        Bitmap red = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(c, clip), 0, 720, 1280, red);
        EditActivity a = open();
        // The mask is the upright size 1080x1920 scaled down by six, giving 180x320.
        assertEquals(180, a.kt.mw);
        assertEquals(320, a.kt.mh);
        assertEquals(Color.RED, pixel(a, .5f, .5f));
        // A key sure on the left half: the frame shows there, the chosen background elsewhere.
        byte[] m = new byte[a.kt.mw * a.kt.mh];
        // p % mw is the column, so the left half of every row is marked SURE.
        for (int p = 0; p < m.length; p++) if (p % a.kt.mw < a.kt.mw / 2) m[p] = (byte) KeepTrack.SURE;
        a.kt.putKey(0, m);
        click(a, "Background");
        // Item 1 is BG_COLORS[1], as the next check confirms.
        pick(1);
        assertEquals(Color.RED, pixel(a, .2f, .5f));
        assertEquals(EditActivity.BG_COLORS[1], pixel(a, .8f, .5f));
        // Half way along, the source has no frame: black where the mask is on.
        SeekBar seek = first(a.getWindow().getDecorView(), SeekBar.class);
        seek.setProgress(500);
        // setProgress alone doesn't call the stop-tracking listener that moves the preview, so the
        // test calls it by hand; 500 shows as 0:05 of 0:10.
        Shadows.shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertNotNull(find(a.getWindow().getDecorView(), "0:05 / 0:10"));
        // No frame was registered for 5 s, so the frame shows black where the mask is on.
        assertEquals(Color.BLACK, pixel(a, .2f, .5f));
        assertEquals(EditActivity.BG_COLORS[1], pixel(a, .8f, .5f));
        // A picture as the background; something that is no picture is said so.
        File pic = new File(c.getCacheDir(), "bg.png");
        Bitmap yellow = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(Color.YELLOW);
        try (java.io.OutputStream o = new java.io.FileOutputStream(pic)) { yellow.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // The clip comes first and is not a picture, then the PNG; so the last toast is the clip's
        // failure, and the yellow picture ends up as the background.
        for (Uri u : new Uri[]{clip, Uri.fromFile(pic)}) {
            click(a, "Background");
            // Item 4 opens the picker, as the GET_CONTENT check shows.
            pick(4);
            Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // Hands the pick back as if the user had chosen u.
            Shadows.shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(u));
        }
        assertEquals("Can't read that picture.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.YELLOW, pixel(a, .8f, .5f));
    }

    @Test public void circleFillsTheLoopAndTheBrushMarksKeepAndRemove() {
        EditActivity a = open();
        // Brushing before any circle makes no key.
        stroke(a, .5f, .5f, .5f, .5f);
        assertTrue(a.kt.keys.isEmpty());
        click(a, "Mode: Person");
        // MODE_ANY is used as a list position, so the dialog lists the modes in the order of their
        // constants.
        pick(KeepTrack.MODE_ANY);
        assertEquals(KeepTrack.MODE_ANY, a.kt.mode);
        circle(a);
        assertEquals(1, a.kt.keys.size());
        byte[] k = a.kt.keys.get(0).mask;
        int w = a.kt.mw, h = a.kt.mh;
        // The centre of the loop is IN_LOOP, while the corner point (5, 5) is outside the loop and
        // stays 0.
        assertEquals(KeepTrack.IN_LOOP, k[h / 2 * w + w / 2] & 0xff);
        assertEquals(0, k[5 * w + 5]);
        // The brush starts as keep, so a tap inside the loop raises that pixel to SURE; the click
        // below switches the brush to remove.
        stroke(a, .5f, .5f, .5f, .5f);
        assertEquals(KeepTrack.SURE, k[h / 2 * w + w / 2] & 0xff);
        click(a, "Brush: keep");
        stroke(a, .3f, .3f, .3f, .3f);
        // The brushed point is at row .3h and column .3w; the same key is edited and no new key is
        // made.
        assertEquals(KeepTrack.REMOVED, a.kt.keys.get(0).mask[(int) (.3f * h) * w + (int) (.3f * w)]);
        assertEquals(1, a.kt.keys.size());
    }

    @Test public void trackItShowsItsErrorsAndItsEnd() throws Exception {
        EditActivity a = open();
        click(a, "Track it");
        assertEquals("Circle the subject first", result(a, null));
        circle(a);
        click(a, "Track it");
        // The circle now exists, but the extractor has no track yet.
        assertEquals("No video track", result(a, null));
        decodable();
        // Person mode needs its models; this phone is offline (the host has no network).
        click(a, "Track it");
        // Person mode needs a model download, which fails because the host is offline.
        assertTrue(result(a, null).startsWith("The person cut-out model (24 MB) has to be downloaded once, but this phone is offline."));
        click(a, "Mode: Person");
        pick(KeepTrack.MODE_GREEN);
        click(a, "Track it");
        // Green mode needs no model, and the decoder gives no pictures, so 0 frames are tracked.
        assertEquals("Tracked 0 frames in 0:00.", result(a, null));
        assertTrue(a.kt.tracked);
    }

    @Test public void plainCutsOutByItselfWithTheTestExtraThenWithSeedsAndTolerance() throws Exception {
        Bitmap white = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(c, clip), 0, 720, 1280, white);
        // The test_plain extra switches the activity to PlainTrack and starts a cut-out as soon as
        // it opens.
        EditActivity a = open(new Intent(Intent.ACTION_VIEW).setData(clip).putExtra("test_plain", true));
        assertTrue(a.plain);
        // The cut-out runs by itself (no seeds is normal for PlainTrack): the host sees no video track.
        assertEquals("No video track", result(a, null));
        // A tap with the keep brush, then a tap with the erase brush, gives two seeds in that
        // order.
        stroke(a, .1f, .1f, .1f, .1f);
        click(a, "Brush: keep");
        stroke(a, .9f, .9f, .9f, .9f);
        assertEquals(2, a.pt.seeds.size());
        assertTrue(a.pt.seeds.get(0).keep);
        assertFalse(a.pt.seeds.get(1).keep);
        // The seed's x is stored as a fraction of the frame.
        assertEquals(.9f, a.pt.seeds.get(1).nx, .01f);
        // The erase seed on the white paper carries the area of its backdrop run.
        assertTrue(a.pt.seeds.get(1).areaFrac > 0);
        // A cut-out keeping the left half: the paper shows there, the background elsewhere.
        byte[] tiles = new byte[a.pt.pw * a.pt.ph];
        // One byte per tile on a pw by ph grid, with the left half set to 1. The grid is
        // run-length packed by PlainKey.rle as the only frame, at time 0, and marked ready so
        // show() uses it.
        for (int p = 0; p < tiles.length; p++) if (p % a.pt.pw < a.pt.pw / 2) tiles[p] = 1;
        a.pt.times = new long[]{0};
        a.pt.masks = new byte[][]{PlainKey.rle(tiles)};
        a.pt.ready = true;
        a.show();
        assertEquals(Color.WHITE, pixel(a, .2f, .5f));
        // BG_COLORS[0] is the background used when none has been chosen.
        assertEquals(EditActivity.BG_COLORS[0], pixel(a, .8f, .5f));
        click(a, "Tolerance 4");
        // Item 4 sets the tolerance to 8; any change of tolerance clears ready, so a new cut-out
        // is needed.
        pick(4);
        assertEquals(8, a.pt.tol);
        assertFalse(a.pt.ready);
        decodable();
        click(a, "Cut out");
        // The new cut-out runs on the decodable track and makes ready true again, even with zero
        // frames.
        assertEquals("Cut out 0 frames in 0:00.", result(a, null));
        assertTrue(a.pt.ready);
    }

    @Test public void onMyPcChecksTheHelperThenSendsTheJobAndSavesTheResult() throws Exception {
        PcHelperServer pc = PcHelperServer.start(0, "right");
        try {
            EditActivity a = open();
            // The wrong token is tried first, so the helper is left set up with the right one.
            for (String token : new String[]{"wrong", "right"}) {
                click(a, "PC helper…");
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog's column holds the URL field first and the token field second.
                ViewGroup col = (ViewGroup) Shadows.shadowOf(d).getView();
                ((EditText) col.getChildAt(0)).setText("http://127.0.0.1:" + pc.port() + "/");
                ((EditText) col.getChildAt(1)).setText(token);
                // Set here by hand because this click goes to a dialog button and not through
                // click().
                shown = ShadowToast.shownToastCount();
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                assertEquals(token.equals("wrong") ? "The PC helper refused the token" : "PC helper ready: stand-in, no GPU",
                        result(a, null));
            }
            circle(a);
            // The chosen time range, background and mode go into the job.
            SeekBar seek = first(a.getWindow().getDecorView(), SeekBar.class);
            // With 0:10 over the bar's range, 200 and 700 are 0:02 and 0:07, which are sent as
            // 2_000_000 and 7_000_000 µs.
            seek.setProgress(200);
            click(a, "From here");
            seek.setProgress(700);
            click(a, "To here");
            click(a, "Background");
            pick(1);
            click(a, "Mode: Person");
            pick(KeepTrack.MODE_GREEN);
            // The label carries the chosen range.
            click(a, "Track on my PC 0:02–0:07");
            // Cancel while the PC works, between its polls: the job is dropped on the PC too.
            for (int i = 0; i < 500 && !statusOf(a).startsWith("50% · On your PC"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            click(a, "Cancel");
            assertEquals("Cancelled", result(a, null));
            // Job 1 is the first job sent; a 404 shows the cancel also deleted it on the PC.
            java.net.HttpURLConnection gone = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + pc.port() + "/pplay/jobs/1").openConnection();
            gone.setRequestProperty("Authorization", "Bearer right");
            assertEquals(404, gone.getResponseCode());
            // lastSpec is the job spec the server received last, here the cancelled job.
            org.json.JSONObject spec = new org.json.JSONObject(pc.lastSpec);
            assertEquals(2_000_000, spec.getLong("startUs"));
            assertEquals(7_000_000, spec.getLong("endUs"));
            assertEquals("#0047BB", spec.getJSONObject("bg").getString("color"));
            assertEquals("green", spec.getString("mode"));
            Set<String> seen = new LinkedHashSet<>();
            // The label has lost its range now, so this shorter prefix is used.
            click(a, "Track on my PC");
            String saved = result(a, seen);
            assertTrue(saved, saved.matches("Saved Movies/P-Play/P-Play cut .*\\.mp4"));
            assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("10% · Sending the clip to your PC (stand-in, no GPU)")));
            // The first insert made through the resolver holds the saved video's path.
            ContentValues cv = Shadows.shadowOf(c.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals("Movies/P-Play", cv.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
            // The stand-in sends the clip back unchanged.
            try (java.io.InputStream in = c.getContentResolver().openInputStream(Uri.parse("content://media/external/video/media/1"))) {
                assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
            }
        } finally {
            // Stopping in finally frees the port even when a check fails.
            pc.stop();
        }
    }
}
