/*
 * Tests that PlayerActivity plays a file it is handed, and that it refuses an intent with no data
 * or a non-video file; the other screen tests import its static helpers. Media is an in-memory
 * ContentProvider that a test registers under an authority, so the app's media queries, inserts
 * and file opens land in its rows list. The helpers create files in the app cache, tell the
 * metadata shadow a video's duration, start activities, and walk the view tree by predicate or by
 * text. start always idles the main looper after setup, so work the activity posts while opening
 * has already run when a test asserts.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Opening a video, and the helpers the screen tests share. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /** The media provider for the tests: rows kept in memory, each backed by a file. */
    public static final class Media extends ContentProvider {
        /**
         * Row i has id i + 1: insert, query and openFile all convert between list index and id
         * this way. Tests may also add rows directly, which skips insert's path handling.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Copies the values, so the caller's ContentValues is never changed.
         */
        @Override public Uri insert(Uri u, ContentValues v) {
            ContentValues r = new ContentValues(v);
            // Without a _data path, builds one from cache dir, relative_path and _display_name:
            // "Movies/P-Play" and "x.mp4" give <cache>/Movies/P-Play/x.mp4.
            if (!r.containsKey("_data")) r.put("_data", new File(getContext().getCacheDir(),
                    v.getAsString("relative_path") + "/" + v.getAsString("_display_name")).getPath());
            // Creates the parent folders here, so that a later openFile in a write mode can create
            // the file.
            new File(r.getAsString("_data")).getParentFile().mkdirs();
            rows.add(r);
            // The id is the new list size, so the first insert returns .../1 and points at index
            // 0.
            return ContentUris.withAppendedId(u, rows.size());
        }

        /** A row by its id, or the rows whose column equals the one argument ("COL=?"). */
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
            // With no selection, the row whose id matches the URI's last segment is returned.
            // Otherwise the column name is the text before '=', compared with args[0]: "_data=?"
            // with a path returns the rows holding that path.
            List<Integer> hit = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                if (sel == null ? u.getLastPathSegment().equals(String.valueOf(i + 1))
                        : args[0].equals(rows.get(i).getAsString(sel.substring(0, sel.indexOf('=')))))
                    hit.add(i);
            // Any non-null sort order gives the same result: rows ordered by lower-cased display
            // name.
            if (sort != null) hit.sort(Comparator.comparing(i -> rows.get(i).getAsString("_display_name").toLowerCase()));
            MatrixCursor c = new MatrixCursor(cols);
            for (int i : hit) {
                Object[] row = new Object[cols.length];
                // _id is computed from the index rather than stored; any other column absent from
                // the row comes back as null.
                for (int k = 0; k < cols.length; k++) row[k] = cols[k].equals("_id") ? i + 1 : rows.get(i).get(cols[k]);
                c.addRow(row);
            }
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // parseId minus one gives the list index of the row whose _data file is opened.
            return ParcelFileDescriptor.open(new File(rows.get((int) ContentUris.parseId(u) - 1).getAsString("_data")),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The type is always unknown, and delete and update do nothing and report zero rows.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A file of these bytes in the app's cache folder. */
    static File file(String name, byte[] bytes) throws Exception {
        // Files.write truncates, so calling it again with the same name replaces the file's
        // content.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Tells the media shadows how long the video at this URI is. */
    static Uri lasting(Uri u, long ms) {
        // The duration is keyed by the DataSource built from this URI, so only a retriever given
        // the same URI sees it. The URI is returned unchanged so callers can chain the call.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), u),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return u;
    }

    static ActivityController<PlayerActivity> start(Intent i) {
        // setup runs create, start, postCreate, resume and visible in order. The controller is
        // returned so tests can later pause, stop and destroy the same activity.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static PlayerActivity open(Intent i) { return start(i).get(); }

    /** The first view under v, in layout order, that p accepts, or null. */
    static View find(View v, Predicate<View> p) {
        // Pre-order, depth-first: v itself is tested before its children, and children left to
        // right.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), p);
            if (f != null) return f;
        }
        return null;
    }

    /** The view under v whose text is exactly text, or null. */
    static View find(View v, String text) {
        // contentEquals compares characters, so styled text still matches when its characters are
        // equal.
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    static boolean shows(View v, String text) { return find(v, text) != null; }

    /**
     * Casting null gives null, so a missing kind returns null.
     */
    static <T> T first(View v, Class<T> kind) { return kind.cast(find(v, kind::isInstance)); }

    /** The views of this kind under v, in layout order. */
    static <T> List<T> all(View v, Class<T> kind) {
        List<T> out = new ArrayList<>();
        // The predicate always answers false, so find visits the whole tree and collects matches
        // as it goes.
        find(v, x -> { if (kind.isInstance(x)) out.add(kind.cast(x)); return false; });
        return out;
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void click(Activity a, String text) {
        // Throws NullPointerException when no view shows this text. The idle afterwards runs
        // whatever the click posted.
        find(a.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void opensALocalVideo() throws Exception {
        // The file holds 4096 zero bytes. The test checks that the title shows its name, that the
        // player's item is this URI, and that it reaches READY and plays.
        Uri u = Uri.fromFile(file("Holiday.mp4", new byte[4096]));
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/mp4"));
        assertTrue(shows(a.getWindow().getDecorView(), "Holiday.mp4"));
        assertEquals(u, a.player().getCurrentMediaItem().localConfiguration.uri);
        assertEquals(Player.STATE_READY, a.player().getPlaybackState());
        assertTrue(a.player().isPlaying());
        assertFalse(a.isFinishing());
    }

    @Test public void refusesWhatIsNoVideo() throws Exception {
        // An intent with no data comes first, then a text/plain file; each must end with its toast
        // and a finishing activity.
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW));
        assertEquals("No video to play.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        a = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file("notes.txt", "hello".getBytes())), "text/plain"));
        assertEquals("That file doesn't look like a video (notes.txt).", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
