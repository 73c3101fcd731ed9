/*
 * Tests that PlayerActivity remembers, for the same URI, the position and playback speed it was
 * left at, across a full pause, stop and destroy and a new start. The video is given a 60 s
 * duration through lasting. A position is kept only when it lies outside the first 5 s and the
 * last 8 s, and the speed is kept in either case.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResumeSpeedTest {
    static float speed(PlayerActivity a) { return a.player().getPlaybackParameters().speed; }

    @Test public void resumesWhereLeftAndRemembersItsSpeed() throws Exception {
        // 60 000 ms of duration puts the last 8 s at 52 000–60 000 ms.
        Uri u = lasting(Uri.fromFile(file("Trip.mp4", new byte[4096])), 60000);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/mp4");
        ActivityController<PlayerActivity> c = start(intent);
        PlayerActivity a = c.get();
        View root = a.getWindow().getDecorView();

        // The "1×" picker sets 1.5× and the button says so.
        find(root, "1×").performClick();
        // Item 5 is the sixth entry of the speed list, which gives 1.5×; the index follows the
        // picker's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(1.5f, speed(a), 0);
        assertNotNull(find(root, "1.5×"));

        // Leaving at 0:42 keeps the place; the next open starts there at the remembered speed.
        a.player().seekTo(42_000);
        // Runs the whole teardown in order, so whatever the activity saves in these callbacks has
        // run before the restart.
        c.pause().stop().destroy();
        c = start(intent);
        a = c.get();
        // 100 ms of tolerance; 42 000 ms is shown as "Resumed at 0:42".
        assertEquals(42_000, a.player().getCurrentPosition(), 100);
        assertNotNull(find(a.getWindow().getDecorView(), "Resumed at 0:42"));
        assertEquals(1.5f, speed(a), 0);
        assertNotNull(find(a.getWindow().getDecorView(), "1.5×"));

        // Leaving in the last 8 s drops the place: the next open starts from the top, unflashed.
        a.player().seekTo(55_000);
        // 55 000 ms is past 52 000, inside the last 8 s, so no place is kept.
        c.pause().stop().destroy();
        c = start(intent);
        a = c.get();
        assertEquals(0, a.player().getCurrentPosition(), 100);
        assertNull(find(a.getWindow().getDecorView(), "Resumed at 0:55"));

        // So does leaving in the first 5 s.
        a.player().seekTo(3_000);
        // 3 000 ms is inside the first 5 000 ms, so no place is kept.
        c.pause().stop().destroy();
        a = start(intent).get();
        assertEquals(0, a.player().getCurrentPosition(), 100);
    }
}
