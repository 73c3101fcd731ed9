/*
 * Opens PlayerActivity on a clip and checks that the Edit and Studio buttons each pause playback
 * and start their own screen with the same Uri and read permission. It then checks that the
 * test_plain hook starts nothing when no video was opened.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditStudioButtonTest {
    @Test public void editAndStudioPauseAndHandOverTheVideo() throws Exception {
        Uri u = Uri.fromFile(file("Party.mp4", new byte[4096]));
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW).setData(u));
        for (Class<?> screen : new Class<?>[]{ EditActivity.class, StudioActivity.class }) {
            // Playback is started before each button, so the pause that follows can be seen.
            a.player().play();
            click(a, screen == EditActivity.class ? "Edit" : "Studio");
            assertFalse(a.player().getPlayWhenReady());
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(screen.getName(), i.getComponent().getClassName());
            assertEquals(u, i.getData());
            assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // The test_plain hook forwards nothing when no video was opened.
        PlayerActivity none = open(new Intent(Intent.ACTION_VIEW).putExtra("test_plain", true));
        // Three seconds of idle time let any delayed hand-over run before the check that nothing
        // started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(none).getNextStartedActivity());
    }
}
