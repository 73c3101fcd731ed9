/*
 * Runs one of the app's screens under Robolectric against a file or URI taken from system
 * properties, and reports what the screen shows. start picks the activity class, and for file
 * inputs it registers MP4 metadata through describe before the activity is set up. It then idles
 * the main looper, prints visible texts through print and any latest toast, and renders the decor
 * view into target/launch.png.
 */
package net.fenmeno.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part only. `mvn -q test -Dtest=Launch -Duri=FILE_OR_URI [-Dscreen=edit|studio]`
 * opens the screen with ACTION_VIEW on the input, runs the main looper for a few seconds, prints
 * what the screen shows and saves a PNG of the window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        String in = System.getProperty("uri", "");
        // An input containing a scheme separator is parsed as a URI, and anything else is a path
        // made absolute. An empty property leaves the intent with no data and no type.
        Uri uri = in.isEmpty() ? null : in.contains("://") ? Uri.parse(in) : Uri.fromFile(new File(in).getAbsoluteFile());
        String screen = System.getProperty("screen", "");
        // Any screen value other than edit or studio, including none, opens PlayerActivity.
        Class<? extends Activity> cls = "edit".equals(screen) ? EditActivity.class
                : "studio".equals(screen) ? StudioActivity.class : PlayerActivity.class;
        // As a file manager would: the type is guessed from the name.
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                uri == null ? null : java.net.URLConnection.guessContentTypeFromName(String.valueOf(uri.getLastPathSegment())));
        // describe runs before setup, so the metadata is already in place when the activity
        // starts. Inputs that are not files get no metadata.
        if (uri != null && "file".equals(uri.getScheme())) describe(new File(uri.getPath()), uri);
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        // Three seconds of main-looper time let posted and delayed work run before the screen is
        // inspected.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== " + cls.getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        View root = a.getWindow().getDecorView();
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // A window that was never laid out has zero size, and Bitmap.createBitmap rejects that, so
        // the picture is skipped.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("window: " + png.getAbsolutePath());
        }
    }

    /**
     * The platform's part that Robolectric leaves out: MediaMetadataRetriever learns an MP4's
     * duration and picture size from its mvhd and tkhd boxes.
     */
    private static void describe(File f, Uri uri) throws Exception {
        // The whole file is read into memory. ByteBuffer reads big-endian at absolute offsets,
        // which matches MP4's byte order.
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(b);
        // Metadata is keyed by this DataSource, which is built from the same application and URI
        // that the intent carries.
        org.robolectric.shadows.util.DataSource ds = org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), uri);
        // Each box starts with a 32-bit size and a four-character type. Stepping by size visits
        // top-level boxes and, through the container case, the boxes inside moov and trak.
        for (int at = 0; at + 8 <= b.length; ) {
            long size = in.getInt(at) & 0xFFFFFFFFL;
            String type = new String(b, at + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            // A size under 8, including the 0 and 1 markers for to-end and 64-bit sizes, or a box
            // running past the file, ends the walk.
            if (size < 8 || at + size > b.length) break;
            // In a full box the byte after the header is the version, and the fields start after
            // the 4 bytes of version and flags.
            int v = b[at + 8], body = at + 12;
            // A container's boxes follow its header, so the walk steps into it.
            if (type.equals("moov") || type.equals("trak")) { at += 8; continue; }
            if (type.equals("mvhd")) {
                // Version 1 has 64-bit creation and modification times, so the timescale moves
                // from offset 8 to 16 and the duration becomes 64-bit at 20. Milliseconds are dur
                // * 1000 / scale, so 90000 units at scale 600 give 150000.
                long scale = in.getInt(body + (v == 1 ? 16 : 8)) & 0xFFFFFFFFL;
                long dur = v == 1 ? in.getLong(body + 20) : in.getInt(body + 12) & 0xFFFFFFFFL;
                if (scale > 0) ShadowMediaMetadataRetriever.addMetadata(ds,
                        android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(dur * 1000 / scale));
            } else if (type.equals("tkhd")) {
                // Width and height are 16.16 fixed point after the times, track id, duration,
                // layer, volume and the 36-byte matrix, 52 bytes past the duration's end. The
                // unsigned shift by 16 keeps the integer part.
                int wh = body + (v == 1 ? 32 : 20) + 52;
                int w = in.getInt(wh) >>> 16, h = in.getInt(wh + 4) >>> 16;
                // Tracks with zero size, such as audio tracks, add nothing, so has-video is set
                // only by a track with a picture size.
                if (w > 0 && h > 0) {
                    ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
                    ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
                    ShadowMediaMetadataRetriever.addMetadata(ds, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                }
            }
            at += size;
        }
    }

    private static void print(View v) {
        // A hidden or gone view skips its whole subtree. Children are printed depth first in child
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
    }
}
