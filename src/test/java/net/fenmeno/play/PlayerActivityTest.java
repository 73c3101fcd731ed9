package net.fenmeno.play;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static PlayerActivity open(Intent i) {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++)
            if (shows(((android.view.ViewGroup) v).getChildAt(k), text)) return true;
        return false;
    }

    @Test public void opensALocalVideo() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Holiday.mp4");
        Files.write(f.toPath(), new byte[4096]);
        Uri u = Uri.fromFile(f);
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/mp4"));
        assertTrue(shows(a.getWindow().getDecorView(), "Holiday.mp4"));
        assertEquals(u, a.player().getCurrentMediaItem().localConfiguration.uri);
        assertEquals(Player.STATE_READY, a.player().getPlaybackState());
        assertTrue(a.player().isPlaying());
        assertFalse(a.isFinishing());
    }

    @Test public void refusesWhatIsNoVideo() throws Exception {
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW));
        assertEquals("No video to play.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(f.toPath(), "hello".getBytes());
        a = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain"));
        assertEquals("That file doesn't look like a video (notes.txt).", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
