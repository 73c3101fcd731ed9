package net.fenmeno.play;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /** The media library: video i + 1 is FILES.get(i); answers by id or by DATA path. */
    public static class Media extends ContentProvider {
        static final List<File> FILES = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(proj);
            for (int i = 0; i < FILES.size(); i++) {
                File f = FILES.get(i);
                if (args != null ? !f.getPath().equals(args[0]) : !u.getLastPathSegment().equals("" + (i + 1))) continue;
                Object[] row = new Object[proj.length];
                for (int k = 0; k < proj.length; k++)
                    row[k] = proj[k].equals("_id") ? i + 1 : proj[k].equals("_data") ? f.getPath() : f.getName();
                c.addRow(row);
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get(Integer.parseInt(u.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Opens the list and waits (bounded) for its import thread to report back. */
    static PlayerActivity openList(File m3u) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        PlayerActivity a = PlayerActivityTest.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u)));
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == toasts; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        return a;
    }

    @Test public void importsTheKnownEntriesAndPlaysTheFirstOrClosesWhenNoneIsKnown() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File a = file("a.mp4", "video a"), b = file("b.mp4", "video b");
        Media.FILES.clear();
        Media.FILES.addAll(Arrays.asList(a, b));
        File gone = new File(a.getParentFile(), "gone.mp4");
        PlayerActivity act = openList(file("trip.m3u8", "#EXTM3U\n#EXTINF:-1,B\n" + b + "\n" + gone + "\r\n" + a + "\n"));
        assertTrue(ShadowToast.showedToast("Playlist loaded: 2 videos"));
        Uri videos = MediaStore.Video.Media.getContentUri("external");
        String first = videos + "/2";
        assertEquals(Arrays.asList(first, videos + "/1"), PlayerTools.playlist());
        assertEquals(first, act.player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(act.player().isPlaying());
        assertTrue(PlayerActivityTest.shows(act.getWindow().getDecorView(), "b.mp4"));

        // No entry in the library: said, the screen closes and the saved playlist stays.
        act = openList(file("old.m3u", gone + "\n"));
        assertEquals("None of the videos in that playlist are on this phone.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        assertEquals(first, PlayerTools.playlist().get(0));
    }
}
