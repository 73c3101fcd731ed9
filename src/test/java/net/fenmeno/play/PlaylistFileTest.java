/*
 * Tests playlist import. Each path line of an M3U file is matched against the media provider's
 * _data column; the matches become video content URIs, are saved where PlayerTools.playlist()
 * reads them, and the first one plays. When nothing matches, a toast is shown and the screen
 * closes while the earlier saved list stays. Import runs on a thread named "pp-m3u-in" and reports
 * back with a toast, so openList waits until the toast count changes. The last case uses a named
 * pipe to hold that thread mid-read while the activity is destroyed.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /** Opens the list and waits (bounded) for its import thread to report back. */
    static PlayerActivity openList(File m3u) throws Exception {
        // Waits at most 400 × 10 ms = 4 s for a new toast, idling the main looper each round; on
        // timeout it still returns, so the caller's assertions report the failure.
        int toasts = ShadowToast.shownToastCount();
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(m3u)));
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == toasts; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        return a;
    }

    @Test public void importsTheKnownEntriesAndPlaysTheFirstOrClosesWhenNoneIsKnown() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries reach Media.
        Media m = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File a = file("a.mp4", "video a".getBytes()), b = file("b.mp4", "video b".getBytes());
        // Rows added straight to the list keep the real file paths as _data; a gets id 1 and b
        // gets id 2.
        for (File f : new File[]{a, b}) {     // video i + 1, known by its DATA path
            ContentValues cv = new ContentValues();
            cv.put("_data", f.getPath());
            cv.put("_display_name", f.getName());
            m.rows.add(cv);
        }
        File gone = new File(a.getParentFile(), "gone.mp4");
        // Lines are #EXTM3U, #EXTINF, b, gone (ended by CRLF) and a. gone has no row, so two
        // videos remain, in file order: b (/2), then a (/1).
        PlayerActivity act = openList(file("trip.m3u8", ("#EXTM3U\n#EXTINF:-1,B\n" + b + "\n" + gone + "\r\n" + a + "\n").getBytes()));
        assertTrue(ShadowToast.showedToast("Playlist loaded: 2 videos"));
        Uri videos = MediaStore.Video.Media.getContentUri("external");
        String first = videos + "/2";
        // The saved list keeps the order of the file, not the order of the ids.
        assertEquals(Arrays.asList(first, videos + "/1"), PlayerTools.playlist());
        assertEquals(first, act.player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(act.player().isPlaying());
        assertTrue(shows(act.getWindow().getDecorView(), "b.mp4"));

        // No entry in the library: said, the screen closes and the saved playlist stays.
        act = openList(file("old.m3u", (gone + "\n").getBytes()));
        // old.m3u lists only gone.mp4, which has no row.
        assertEquals("None of the videos in that playlist are on this phone.", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        // The failed import leaves the list saved by the first import in place.
        assertEquals(first, PlayerTools.playlist().get(0));

        // Left while its list is still being read: nothing opens once the screen is gone.
        File late = new File(a.getParentFile(), "late.m3u8");
        // mkfifo makes a named pipe; reading it blocks until something writes, which holds the
        // import thread while the screen is torn down. This needs the mkfifo command on the test
        // host.
        new ProcessBuilder("mkfifo", late.getPath()).start().waitFor();
        // start rather than open, so the controller is still there to destroy the activity.
        ActivityController<PlayerActivity> left = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(late)));
        left.destroy();
        // Opening the pipe for writing blocks until the import thread has it open for reading; the
        // write then lets that thread finish.
        Files.write(late.toPath(), (a + "\n").getBytes());
        // Joining every thread named "pp-m3u-in" makes sure its report has been posted before the
        // looper is idled.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("pp-m3u-in".equals(t.getName())) t.join();
        ShadowLooper.idleMainLooper();
        // A null player after the report means nothing was opened for the destroyed screen.
        assertNull(left.get().player());
    }
}
