/*
 * Plays from an SMB share served by a real smbd. BeforeClass writes a config for a free loopback
 * port with every state directory in a temp folder, adds the test user with password "pw", starts
 * smbd and waits until the port accepts connections; AfterClass stops it and deletes the folder.
 * The test saves the server in SmbStore, opens an smb URI for a file of more than 1 MiB, and
 * checks that it plays. It then checks that the matching .ass subtitle is cached and handed to the
 * WebView overlay, and that after the server is removed the same link ends in an error toast.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.media3.common.Player;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Plays from a real Samba share (Debian's smbd on a loopback port, a share in a temp dir). */
@RunWith(RobolectricTestRunner.class)
public class SmbPlayTest {
    /**
     * The local account name is both the Samba user and the share's force user, so smbd acts as
     * the account that runs the tests.
     */
    static final String USER = System.getProperty("user.name");
    /**
     * Set by startSamba and shared with the test and stopSamba.
     */
    static File dir;
    static int port;
    static Process smbd;

    @BeforeClass public static void startSamba() throws Exception {
        dir = Files.createTempDirectory("smbt").toFile();
        // Each of these folders is named in the config below, so it must exist before smbd starts.
        for (String d : new String[]{"run", "lock", "state", "cache", "private", "log", "share/TV"})
            new File(dir, d).mkdirs();
        // Binds port 0 to get a free port, then closes the socket so smbd can bind that same
        // number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        String d = dir.getPath(), conf = d + "/smb.conf";
        // smbd listens only on lo at that port and keeps all its state under the temp folder. The
        // share "Media" is share/ with guest access and force user set to USER.
        Files.writeString(new File(conf).toPath(), "[global]\nsmb ports = " + port
                + "\ninterfaces = lo\nbind interfaces only = yes\npid directory = " + d + "/run\nlock directory = " + d
                + "/lock\nstate directory = " + d + "/state\ncache directory = " + d + "/cache\nprivate dir = " + d
                + "/private\nncalrpc dir = " + d + "/run/ncalrpc\nlog file = " + d + "/log/smbd.log\npassdb backend = tdbsam:"
                + d + "/private/passdb.tdb\nmap to guest = Bad User\nserver role = standalone server\ndisable spoolss = yes\n"
                + "load printers = no\nprinting = bsd\nprintcap name = /dev/null\n[Media]\npath = " + d
                + "/share\nread only = no\nguest ok = yes\nforce user = " + USER + "\n");
        // -s reads the new password twice from stdin; "pw" must equal the password given to
        // SmbStore.save below.
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf, "-a", "-s", USER).redirectErrorStream(true).start();
        try (OutputStream o = pw.getOutputStream()) { o.write("pw\npw\n".getBytes(StandardCharsets.UTF_8)); }
        assertEquals(0, pw.waitFor());
        // --foreground keeps smbd as this JVM's child, so stopSamba can end it; all of its output
        // goes to log/out.log.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf)
                .redirectErrorStream(true).redirectOutput(new File(d, "log/out.log")).start();
        // Tries to connect every 100 ms and stops at the first success; after 20 s, or as soon as
        // smbd has exited, it fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; } catch (Exception e) {
                if (System.currentTimeMillis() > end || !smbd.isAlive()) throw new AssertionError("smbd did not start", e);
            }
        }
    }

    @AfterClass public static void stopSamba() throws Exception {
        // Called with the same id the test saved, before smbd is stopped.
        Smb.forget("nas");
        if (smbd != null) {
            // smbd's child processes are ended before smbd itself; if it has not exited after 10 s
            // it is killed.
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
            if (!smbd.waitFor(10, TimeUnit.SECONDS)) smbd.destroyForcibly();
        }
        // Reverse order lists each file before its folder, so every folder is already empty when
        // it is deleted.
        try (var w = Files.walk(dir.toPath())) { w.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete); }
    }

    @Test public void playsFromASavedShareWithItsSubtitleAndFailsOnceTheServerIsGone() throws Exception {
        TestKeyStore.install();
        // (3 << 20) / 2 + 123 = 1 572 864 + 123 = 1 572 987 bytes, which is more than one 1 MiB
        // chunk.
        byte[] video = new byte[(3 << 20) / 2 + 123];      // crosses SmbDataSource's 1 MiB chunk
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(video);
        File tv = new File(dir, "share/TV");
        Files.write(new File(tv, "Show.mkv").toPath(), video);
        String ass = "[Script Info]\n\n[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hi\n";
        // Show.srt, Show.ass and Show.vtt share the video's base name, while Other.ssa does not;
        // the asserts below expect Show.ass to be picked.
        Files.writeString(new File(tv, "Show.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
        Files.writeString(new File(tv, "Show.ass").toPath(), ass);
        Files.writeString(new File(tv, "Show.vtt").toPath(), "WEBVTT\n");
        Files.writeString(new File(tv, "Other.ssa").toPath(), ass);

        SmbStore.Server s = new SmbStore.Server();
        // Share "Media" and the password-holding user match the smb.conf and smbpasswd setup
        // above.
        s.id = "nas"; s.host = "127.0.0.1"; s.port = port; s.share = "Media"; s.user = USER;
        SmbStore.save(s, "pw");
        // Saving created the "pplay-smb" key in TestKeyStore.
        assertTrue(TestKeyStore.KEYS.containsKey("pplay-smb"));
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(SmbStore.uri(s, "TV\\Show.mkv")));

        // Runs the same lifecycle steps as setup(), one at a time, keeping the controller.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, open).create();
        PlayerActivity a = c.get();
        c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        // The stand-in is ready only once it has read the file through SmbDataSource.
        assertEquals(Player.STATE_READY, a.player().getPlaybackState());
        // No toast at all means no error was reported.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(a.player().isPlaying());
        assertTrue(shows(a.getWindow().getDecorView(), "Show.mkv"));

        // The .ass beside it is fetched off the main thread into smb-subs, then handed to the overlay.
        File cached = new File(a.getCacheDir(), "smb-subs/Show.ass");
        WebView w = first(a.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(w);
        // Polls for at most 400 × 25 ms = 10 s until the overlay page has been loaded.
        for (int i = 0; i < 400 && page.getLastLoadedUrl() == null; i++) { Thread.sleep(25); ShadowLooper.idleMainLooper(); }
        assertEquals(ass, Files.readString(cached.toPath()));
        // The WebView loads nothing itself, so the page-finished callback is invoked by hand. The
        // activity then evaluates SUB.load with the JSON-quoted .ass text and the format "ass".
        page.getWebViewClient().onPageFinished(w, page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().startsWith("SUB.load(" + JSONObject.quote(ass) + ",\"ass\","));

        // Once the server is removed, the same link ends in the player's error.
        SmbStore.remove("nas");
        // The link still names server "nas", which is no longer saved.
        open(open);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't play this video: "));
    }
}
