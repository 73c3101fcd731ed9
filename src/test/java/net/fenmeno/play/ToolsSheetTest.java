/*
 * Drives the player screen's tools sheet under Robolectric, much as a user would. A video is
 * opened through a view intent and the sheet is opened from the "⋯ More" button. Entries are then
 * tapped by their visible text, and each step is checked through the text the activity shows, the
 * player's position and state, and what lands in preferences or on disk. Every click is followed
 * by settle, which waits out the app's threads named "pp-…" and then runs the main looper, so
 * results those threads post are in place before an assertion. play moves the looper clock
 * forward, so time-driven behaviour such as the A-B loop and the sleep timer fires.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolsSheetTest {
    /**
     * Settles before returning, so whatever the activity starts on its worker threads as it opens
     * has finished and posted back before the caller looks at the screen.
     */
    static PlayerActivity open(Uri u) {
        PlayerActivity a = PlayerActivityTest.open(new Intent(Intent.ACTION_VIEW).setData(u));
        settle();
        return a;
    }

    /** Lets the app's worker threads finish, then runs what they posted. */
    static void settle() {
        // Three rounds, because running posted work can start new pp- threads that post again.
        // Each round polls every 5 ms, at most 500 times (about 2.5 s), until no live thread name
        // starts with "pp-", and then runs what is queued on the main looper. If threads are still
        // alive after the last poll, it moves on without failing.
        for (int k = 0; k < 3; k++) {
            for (int n = 0; n < 500 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("pp-")); n++)
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Plays on for this long, ticks and all. */
    static void play(long ms) {
        // Advances the main looper's clock by ms and runs everything that falls due on the way,
        // then settles for the work those tasks hand to threads.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * Fails with the text itself as the message when nothing under the dialog's decor view shows
     * it, so a missing entry is named in the report.
     */
    static View in(AlertDialog d, String text) {
        View v = find(d.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        return v;
    }

    /** Opens the tools sheet from the "⋯ More" button. */
    static AlertDialog sheet(PlayerActivity a) {
        find(a.getWindow().getDecorView(), "⋯ More").performClick();
        return latest();
    }

    static void press(int button) {
        // button is one of the dialog's standard button ids, such as AlertDialog.BUTTON_POSITIVE,
        // and the click goes to whatever dialog latest() returns.
        latest().getButton(button).performClick();
        settle();
    }

    static void tap(AlertDialog d, String text) {
        in(d, text).performClick();
        settle();
    }

    /**
     * Looks through the activity's whole decor view, so any text the screen shows at this moment
     * counts.
     */
    static boolean flashed(PlayerActivity a, String text) { return shows(a.getWindow().getDecorView(), text); }

    /** The playhead is at this spot, give or take the frames the dialogs take. */
    static void near(long ms, ExoPlayer p) {
        long at = p.getCurrentPosition();
        // Accepts at in [ms, ms + 300). For example, near(2_000, p) passes for 2 000 to 2 299 ms
        // and fails for 1 999, so a seek that lands early is caught.
        assertTrue(ms + " ~ " + at, at >= ms && at < ms + 300);
    }

    @Test public void abRepeatChaptersAndBookmarks() throws Exception {
        // An MP4 with three chapters, starting at 0, 60 000 and 90 000 ms and named Intro, Middle
        // and End.
        PlayerActivity a = open(Uri.fromFile(file("Trip.mp4",
                ChaptersTest.mp4(0L, "Intro", 60_000L, "Middle", 90_000L, "End"))));
        assertTrue(flashed(a, "3 chapters · ⋯ More to jump"));
        ExoPlayer p = a.player();
        // B before A is refused and leaves the sheet open.
        AlertDialog d = sheet(a);
        tap(d, "Set B");
        assertTrue(flashed(a, "Set A first, then B later"));
        // Closed by hand, since the refused tap leaves the sheet open.
        d.dismiss();
        play(2_000);
        tap(sheet(a), "Set A");
        // Two seconds of play put the playhead at 2 000 ms, shown as 0:02.
        assertTrue(flashed(a, "A = 0:02"));
        play(3_000);
        tap(sheet(a), "Set B");
        // Three seconds later B lands at 5 000 ms (0:05), and setting it sends the playhead back
        // to A, which near checks next.
        assertTrue(flashed(a, "Repeating 0:02 – 0:05"));
        near(2_000, p);
        // The loop wraps: past B the playhead goes back to A.
        play(3_500);
        // Starting from about 2 000 ms, 3 500 ms of play would reach 5 500 without the loop;
        // wrapping at B keeps it below 5 000.
        assertTrue(p.getCurrentPosition() < 5_000);
        d = sheet(a);
        // The sheet labels the stored B point with its time.
        in(d, "B 0:05");
        tap(d, "Clear");
        assertTrue(flashed(a, "A-B off"));
        play(4_000);
        // With the loop gone, 4 000 ms of play from below 5 000 must carry the playhead past the
        // old B.
        assertTrue(p.getCurrentPosition() > 5_000);

        // Chapters: listed with the one playing marked, stepped and picked.
        d = sheet(a);
        in(d, "Chapters (3)");
        // A chapter that is not playing is listed as its start time and name, while the ▶ prefix
        // on Intro marks the one the playhead is in.
        in(d, "1:00  Middle");
        tap(d, "▶ 0:00  Intro");
        near(0, p);
        tap(sheet(a), "Chapter ⏭");
        // Stepping forward from Intro lands on Middle's start at 60 000 ms and shows its name.
        near(60_000, p);
        assertTrue(flashed(a, "Middle"));
        play(1_000);                                // within 3 s of its start: back one chapter
        tap(sheet(a), "⏮ Chapter");
        near(0, p);
        // Picking End from the list jumps to its start, 90 000 ms, shown as 1:30.
        tap(sheet(a), "1:30  End");
        play(5_000);                                // later into it: back to its own start
        tap(sheet(a), "⏮ Chapter");
        near(90_000, p);
        assertTrue(flashed(a, "End"));

        // Bookmarks: added at the playhead, jumped to, removed with a long press.
        play(7_000);
        tap(sheet(a), "+ Mark here");
        // The last jump put the playhead at 90 000 ms, so 7 000 ms of play place the mark at 97
        // 000 ms, shown as 1:37.
        assertTrue(flashed(a, "Bookmark at 1:37"));
        // Bookmarks are stored in preferences under "bm:" followed by the video's uri.
        String key = "bm:" + Uri.fromFile(file("Trip.mp4", new byte[0]));
        // bmMap parses the stored string; its values are the labels, here a single entry labelled
        // with its time.
        assertEquals("[1:37]", PlayerTools.bmMap(PlayApp.prefs().getString(key, "")).values().toString());
        play(10_000);
        tap(sheet(a), "🔖 1:37");
        // Ten seconds of play moved the playhead off the mark, so the tap must seek back to 97 000
        // ms.
        near(97_000, p);
        assertTrue(flashed(a, "Bookmark 1:37"));
        in(sheet(a), "🔖 1:37").performLongClick();
        assertTrue(flashed(a, "Bookmark removed"));
        // Removing the last mark leaves an empty string stored rather than no value; with no
        // value, the default null would come back here instead.
        assertEquals("", PlayApp.prefs().getString(key, null));

        // A Matroska file's chapters are listed and jumped to the same way.
        byte[] ed = ChaptersTest.el(0x45B9, ChaptersTest.atom(0, "Opening"), ChaptersTest.atom(75_000, "Duel"));
        // A Matroska file whose two chapters start at 0 and 75 000 ms and are named Opening and
        // Duel.
        a = open(Uri.fromFile(file("Film.mkv", ChaptersTest.mkv(ed))));
        d = sheet(a);
        in(d, "Chapters (2)");
        tap(d, "1:15  Duel");
        // 75 000 ms is 1:15, the time shown in the entry.
        near(75_000, a.player());
        assertTrue(flashed(a, "Duel"));
    }

    /**
     * Which video the player has loaded, used to tell where a folder or playlist step went.
     */
    static Uri playing(PlayerActivity a) { return a.player().getCurrentMediaItem().localConfiguration.uri; }

    @Test public void folderStepsEndModesAndPlaylist() throws Exception {
        // Registers the Media provider class under MediaStore's authority, so the library rows
        // inserted below are what the app finds when it looks up the phone's videos.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        List<Uri> v = new ArrayList<>();
        for (String n : new String[]{"c.mp4", "a.mp4", "B.mp4", "z.mp4"}) {
            ContentValues cv = new ContentValues();
            cv.put("_display_name", n);
            // Three videos share the bucket "camera", while z.mp4 sits in "other", so it never
            // appears in the camera folder.
            cv.put("bucket_id", n.equals("z.mp4") ? "other" : "camera");
            cv.put("_data", file(n, new byte[64]).getPath());
            // The end-mode checks below play 10 500 ms each, just past the 10 000 given to lasting
            // here.
            v.add(lasting(RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv), 10_000));
        }
        // The rows were inserted as c, a, B, z, so indices 1, 2 and 0 give a, B, c. B sorting
        // between a and c shows the names are ordered ignoring case.
        List<Uri> folder = Arrays.asList(v.get(1), v.get(2), v.get(0));     // a, B, c by name
        // A video the library doesn't know has no folder to step through.
        PlayerActivity a = open(Uri.fromFile(file("lone.mp4", new byte[64])));
        AlertDialog d = sheet(a);
        // A file uri not found among the library rows has no bucket, so the sheet says so and Next
        // refuses.
        in(d, "Folder: only for videos from the phone's library");
        tap(d, "Next ⏭");
        assertTrue(flashed(a, "No next video in this folder"));

        // Previous and Next walk the video's bucket in name order and wrap at its ends.
        a = open(folder.get(1));
        d = sheet(a);
        // B is second of the three in name order.
        in(d, "Folder: 2 of 3");
        tap(d, "Next ⏭");
        assertEquals(folder.get(2), playing(a));
        // Next from c, the last video, wraps to a; Previous from a then wraps back to c.
        tap(sheet(a), "Next ⏭");
        assertEquals(folder.get(0), playing(a));
        tap(sheet(a), "⏮ Previous");
        assertEquals(folder.get(2), playing(a));

        // When the video ends: repeat, shuffle, next in folder, stop.
        tap(sheet(a), "Repeat");
        play(10_500);
        assertEquals(folder.get(2), playing(a));
        // After 10 500 ms the 10 s video has ended once, and Repeat restarted the same video, so
        // it is playing again from under 1 000 ms.
        assertTrue(a.player().isPlaying() && a.player().getCurrentPosition() < 1_000);
        tap(sheet(a), "Shuffle folder");
        play(10_000);
        int i = folder.indexOf(playing(a));
        // The assertion requires a video other than c, which just ended: a or B, index 0 or 1.
        assertTrue(i == 0 || i == 1);
        tap(sheet(a), "Next in folder");
        play(10_500);
        // Next in folder moves to index i + 1, which is 1 or 2, so no wrap is involved.
        assertEquals(folder.get(i + 1), playing(a));
        tap(sheet(a), "Stop");
        play(10_500);
        assertEquals(folder.get(i + 1), playing(a));
        // Stop keeps the same video loaded and leaves the player in its ended state.
        assertEquals(Player.STATE_ENDED, a.player().getPlaybackState());

        // The playlist: add, list, save as .m3u8, remove, play it, clear.
        a = open(folder.get(1));
        // The playlist is built from B and then, after Next, from c, with one add per video.
        tap(sheet(a), "+ Add this video");
        assertTrue(flashed(a, "Added to the playlist (1)"));
        tap(sheet(a), "Next ⏭");
        tap(sheet(a), "+ Add this video");
        assertTrue(flashed(a, "Added to the playlist (2)"));
        d = sheet(a);
        // c, added just now, is marked as already in the playlist.
        in(d, "✓ In the playlist");
        tap(d, "Playlist (2)…");
        in(latest(), "1. B.mp4");
        // B is listed with its number, while c, now playing, takes the ▶ prefix.
        in(latest(), "▶ c.mp4");
        // The positive button saves the list as a file under the cache dir's Download/P-Play, and
        // the check reads the first file found there.
        press(AlertDialog.BUTTON_POSITIVE);
        File[] saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Download/P-Play").listFiles();
        assertTrue(flashed(a, "Saved Download/P-Play/" + saved[0].getName()));
        // Read back, the file holds the two videos' paths in the order they were added.
        assertEquals(Arrays.asList(file("B.mp4", new byte[64]).getPath(), file("c.mp4", new byte[64]).getPath()),
                M3u.read(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8)));
        tap(sheet(a), "Playlist (2)…");
        in(latest(), "1. B.mp4").performLongClick();
        // performLongClick is called directly rather than through tap, so the settle has to be
        // done here.
        settle();
        assertTrue(flashed(a, "Removed from the playlist"));
        // Only c's uri string is left.
        assertEquals(Arrays.asList(folder.get(2).toString()), PlayerTools.playlist());
        // The playlist dialog stays open after the removal and is closed by hand.
        latest().dismiss();
        tap(sheet(a), "⏮ Previous");
        tap(sheet(a), "▶ Play it");
        // Previous moved to B first, so c playing now shows that Play it started the playlist's
        // only entry rather than staying on the current video.
        assertEquals(folder.get(2), playing(a));
        d = sheet(a);
        in(d, "Playlist (playing from it)");
        in(d, "Playlist: 1 of 1");
        tap(d, "Playlist (1)…");
        // The neutral button clears the playlist.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(flashed(a, "Playlist cleared"));
        assertTrue(PlayerTools.playlist().isEmpty());
    }

    /** Instrumented, the app's System.currentTimeMillis follows the looper clock. */
    @Config(instrumentedPackages = "net.fenmeno.play")
    @Test public void sleepTimer() throws Exception {
        // A 45-minute video, long enough that the 30- and 15-minute timers run out before it ends.
        Uri u = lasting(Uri.fromFile(file("Long.mp4", new byte[64])), 45 * 60_000L);
        PlayerActivity a = open(u);
        AlertDialog d = sheet(a);
        // find gives null here: with no timer set, the sheet offers no Off entry.
        assertEquals(null, find(d.getWindow().getDecorView(), "Off"));   // nothing to switch off yet
        tap(d, "Repeat");
        // Repeat is chosen first, so the end-of-video mode below has to win over it.
        tap(sheet(a), "End of video");
        assertTrue(flashed(a, "Stops at the end of this video"));
        d = sheet(a);
        in(d, "Sleep timer (end of video)");
        tap(d, "30 min");
        assertTrue(flashed(a, "Pausing in 30 min"));
        tap(sheet(a), "Off");
        assertTrue(flashed(a, "Sleep timer off"));
        play(31 * 60_000);
        // 31 minutes pass the 30 that were switched off, and the 45-minute video has not yet
        // ended, so it still plays.
        assertTrue(a.player().isPlaying());
        // The end of the video stops it, even with Repeat chosen.
        tap(sheet(a), "End of video");
        // From about 31 minutes in, the end at 45 minutes comes within these 15 minutes.
        play(15 * 60_000);
        assertTrue(flashed(a, "Sleep timer: stopped at the end"));
        assertEquals(Player.STATE_ENDED, a.player().getPlaybackState());

        a = open(u);
        // A fresh open of the same video, counting 15 minutes this time.
        tap(sheet(a), "15 min");
        play(14 * 60_000);
        // After 14 of the 15 minutes, the sheet shows the minute left.
        in(sheet(a), "Sleep timer (1 min left)");
        assertTrue(a.player().isPlaying());
        play(61_000);
        // 61 more seconds cross the 15-minute mark, so playback is paused rather than ended.
        assertFalse(a.player().isPlaying());
        assertTrue(flashed(a, "Sleep timer: paused"));
    }

    @Test public void bookmarkRules() {
        // Built from an empty string: "five" at 5 000 ms first, then "a;b|c" at 2 000 ms.
        String s = PlayerTools.bmAdd(PlayerTools.bmAdd("", 5_000, "five"), 2_000, "a;b|c");
        assertEquals("2000|a,b/c;5000|five", s);                  // sorted; separators kept out of labels
        // A mark at 5 800 ms, 800 ms from the one at 5 000, replaces it, while one at 6 000 ms, 1
        // 000 away, is added beside it.
        assertEquals("2000|a,b/c;5800|moved", PlayerTools.bmAdd(s, 5_800, "moved"));
        assertEquals("2000|a,b/c;5000|five;6000|six", PlayerTools.bmAdd(s, 6_000, "six"));
        // Removal needs the exact time: 2 000 drops the first entry, while 2 001 leaves s
        // unchanged.
        assertEquals("5000|five", PlayerTools.bmRemove(s, 2_000));
        assertEquals(s, PlayerTools.bmRemove(s, 2_001));
        // Parsing skips what it can't read. "oops|z" and the empty piece are dropped, "3" with no
        // label gets an empty one, and 7 ends up labelled "late" from the later piece; keys print
        // in numeric order.
        assertEquals("{3=, 7=late}", PlayerTools.bmMap("7|x|y;oops|z;3;;7|late").toString());
        // Null input gives an empty map.
        assertTrue(PlayerTools.bmMap(null).isEmpty());
    }
}
