/*
 * Sends made-up touch events through the player's window at 800x400 dp and mdpi, where one pixel
 * is one dp. It checks what each gesture does to the position, the stream volume, the window
 * brightness, the zoom and pan of the surface, the lock, and the speed while held. touch keeps its
 * own clock in the down and t fields, so every event of a gesture shares one down time. The steps
 * run in a single test because the position and speed carry over from one gesture to the next.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class GestureLockTest {
    /**
     * Must be set before the first touch.
     */
    private View decor;
    private long down, t;

    /** One touch event sent through the window, as the platform sends it; xy holds each finger's x and y. */
    private void touch(int action, float... xy) {
        // A new gesture starts at least 100 ms after the last event and never behind uptime; each
        // following event comes 40 ms later, keeping the two taps of a double tap close.
        t = action == MotionEvent.ACTION_DOWN ? Math.max(t + 100, SystemClock.uptimeMillis()) : t + 40;
        if (action == MotionEvent.ACTION_DOWN) down = t;
        // One pointer per x, y pair, with ids 0, 1 and so on in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1]; pc[i].pressure = 1; pc[i].size = 1;
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void doubleTap(float x) {
        touch(MotionEvent.ACTION_DOWN, x, 200); touch(MotionEvent.ACTION_UP, x, 200);
        touch(MotionEvent.ACTION_DOWN, x, 200); touch(MotionEvent.ACTION_UP, x, 200);
        // One second of idle time lets the double-tap handling and its timers finish.
        idle(1000);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        idle(1000);
    }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    @Test public void gesturesSkipSeekSetVolumeBrightnessZoomLockAndHold() throws Exception {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // lasting gives the clip 600 000 ms, which is why the label reads 10:00.
        Uri u = lasting(Uri.fromFile(file("Walk.mp4", new byte[4096])), 600000);
        PlayApp.prefs().edit().putInt("skipMs", 5000).apply();
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW).setData(u));
        a.player().pause();
        a.player().seekTo(0);
        int w = a.view().getWidth(), h = a.view().getHeight();
        assertEquals(800, w);
        decor = a.getWindow().getDecorView();

        // Double taps skip by the chosen step: right half ahead, left half back.
        doubleTap(600);
        assertEquals(5000, a.player().getCurrentPosition());
        doubleTap(200);
        // Going back 5 s from 5 000 lands on 0.
        assertEquals(0, a.player().getCurrentPosition());
        assertTrue(shows(decor, "−5 s"));

        // A horizontal drag (a quarter of the width = 45 s) seeks on release.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 400, 200);
        // During the move only the label previews the new time; the player seeks when the finger
        // is lifted.
        assertEquals(0, a.player().getCurrentPosition());
        assertTrue(shows(decor, "0:45 / 10:00"));
        touch(MotionEvent.ACTION_UP, 400, 200);
        assertEquals(45_000, a.player().getCurrentPosition());

        // Vertical drags: volume on the right half, brightness on the left (60% of the height = all).
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(600, 300, 600, 300 - 0.4f * h);
        // Up by 0.4 of the height, out of the 0.6 that spans the whole range, is 2/3 of the
        // maximum volume.
        assertEquals(Math.round(max * 2 / 3f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(200, 100, 200, 100 + 0.15f * h);
        // A move of 0.15 of the height is a quarter of that 0.6 range.
        assertEquals(0.25f, a.getWindow().getAttributes().screenBrightness, 0.01f);

        // A pinch zooms (span 300 → 400) and then pans with the fingers' midpoint.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(second, 300, 200, 500, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200, 550, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200, 600, 200);
        // The span stays 400 while both fingers move by +30, -20, so the scale is 400/300 = 4/3
        // and the pan follows the midpoint by that move.
        touch(MotionEvent.ACTION_MOVE, 230, 180, 630, 180);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 180, 630, 180);
        touch(MotionEvent.ACTION_UP, 230, 180);
        View surface = a.view().getVideoSurfaceView();
        assertEquals(4 / 3f, surface.getScaleX(), 0.01f);
        assertEquals(30, surface.getTranslationX(), 0.5f);
        assertEquals(-20, surface.getTranslationY(), 0.5f);
        // The pinch leaves the position where the drag put it.
        assertEquals(45_000, a.player().getCurrentPosition());

        // Lock leaves only Unlock; a double tap then skips nothing, it brings Unlock back.
        click(a, "Lock");
        View lock = find(decor, "Lock"), unlock = find(decor, "Unlock");
        assertFalse(lock.isShown());
        assertFalse(a.view().getUseController());
        assertTrue(unlock.isShown());
        // Unlock hides itself again within these three seconds.
        idle(3000);
        assertFalse(unlock.isShown());
        doubleTap(600);
        // While locked, a double tap doesn't skip.
        assertEquals(45_000, a.player().getCurrentPosition());
        assertTrue(unlock.isShown());
        unlock.performClick();
        assertTrue(lock.isShown());
        assertFalse(unlock.isShown());

        // A hold at the chosen 1.5× does nothing while paused; while playing it gives 3× until let go.
        find(decor, "1×").performClick();
        // List item 5 is the 1.5× speed that the next checks expect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        // Idle past the long-press timeout so the hold is taken as a long press.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals(1.5f, ResumeSpeedTest.speed(a), 0);
        assertFalse(shows(decor, "2× while held"));
        a.player().play();
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        // While held, the speed is twice the chosen 1.5×, and it goes back to 1.5× when the finger
        // is lifted.
        assertEquals(3f, ResumeSpeedTest.speed(a), 0);
        assertTrue(shows(decor, "2× while held"));
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals(1.5f, ResumeSpeedTest.speed(a), 0);
    }
}
