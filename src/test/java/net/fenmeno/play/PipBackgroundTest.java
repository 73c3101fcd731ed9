/*
 * Runs the player screen under Robolectric on a 4096-byte fake video whose size is registered with
 * the shadow metadata retriever, and drives it through its buttons. The click and file helpers
 * come from PlayerActivityTest. The test follows the player through PlayService's static field and
 * media session, and checks which track types stay on while the screen is stopped. It then turns
 * background sound off, checks the PiP aspect ratio, and starts a service with no player.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Rational;

import androidx.media3.common.C;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PipBackgroundTest {
    /** The player screen, keeping the picture-in-picture params it asks for. */
    public static class Pip extends PlayerActivity {
        /**
         * Keeps the last params passed in, so the aspect ratio can be read after PiP is clicked.
         */
        PictureInPictureParams asked;
        @Override public boolean enterPictureInPictureMode(PictureInPictureParams p) {
            asked = p;
            return super.enterPictureInPictureMode(p);
        }
    }

    @Test public void pipKeepsTheAspectAndBackgroundSoundPlaysThroughTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri u = Uri.fromFile(file("Sea.mp4", new byte[4096]));
        DataSource ds = DataSource.toDataSource(app, u);
        // A 1280x720 size gives the 16:9 ratio that the PiP check expects.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ActivityController<Pip> ac = Robolectric.buildActivity(Pip.class,
                new Intent(Intent.ACTION_VIEW).setData(u)).setup();
        ShadowLooper.idleMainLooper();
        Pip a = ac.get();

        // BG ♪ on: PlayService starts with the shared player, a controller on its session.
        click(a, "BG ♪ off");
        assertEquals(PlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(a.player(), PlayService.player);
        // ctrl is private to PlayerActivity, so reflection reads the future of the controller it
        // connected. Future.get blocks until the connection is made.
        java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("ctrl");
        f.setAccessible(true);
        MediaController mc = ((Future<MediaController>) f.get(a)).get();
        assertEquals(PlayService.class.getName(), mc.getConnectedToken().getServiceName());
        // A separately built service instance hands out a session over the same player that the
        // screen shares through PlayService.player.
        ServiceController<PlayService> sc = Robolectric.buildService(PlayService.class).create();
        MediaSession session = sc.get().onGetSession(new MediaSession.ControllerInfo());
        assertSame(a.player(), session.getPlayer());

        // Leaving keeps the sound playing with the video track off; coming back turns it on.
        ac.pause().stop();
        assertTrue(a.player().isPlaying());
        assertTrue(a.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        ac.start().resume();
        assertFalse(a.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));

        // BG ♪ off stops the service and takes the player back from it.
        click(a, "BG ♪ on");
        assertEquals(PlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping the service leaves the controller without a connected token and clears the
        // static player.
        assertNull(mc.getConnectedToken());
        assertNull(PlayService.player);
        // Destroying the extra service instance releases the session it created.
        sc.destroy();
        assertTrue(session.isReleased());
        // PiP with the video's 16:9 aspect.
        click(a, "PiP");
        // 1280 / 720 is about 1.778, and the expected value is written as 1778/1000.
        assertEquals(new Rational(1778, 1000), a.asked.getAspectRatio());
        assertTrue(a.isInPictureInPictureMode());
        // A service started with no shared player stops itself and offers no session.
        PlayService lone = Robolectric.buildService(PlayService.class).create().get();
        assertTrue(shadowOf(lone).isStoppedBySelf());
        assertNull(lone.onGetSession(new MediaSession.ControllerInfo()));
    }
}
