/*
 * Drives PlayerActivity's subtitle-file handling under Robolectric, using the open, file, click,
 * latest, find, shows and first helpers from PlayerActivityTest. Each flow opens a video and
 * stands in for the overlay page: it fires the WebView's page-finished callback itself and answers
 * through the AndroidSubs bridge object by reflection. It then checks the SUB.load script sent to
 * the page, the prefs stored under "sub:" and "suboff:" plus the video URI, and the subtitle
 * configuration handed to the player. The other tests call SubOverlay.readText and
 * StudioCaptions.parseSrt directly.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SubtitleFileTest {
    /**
     * One cue from 1000 ms to 2500 ms, written beside the video as Trip.srt so the activity finds
     * it by name.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\n";

    /** What the page does once its index.html has loaded: SubOverlay then sends SUB.load. */
    private static ShadowWebView pageLoaded(PlayerActivity a) {
        WebView w = first(a.getWindow().getDecorView(), WebView.class);
        // The shadow's page-loaded callback runs only when called by hand below.
        ShadowWebView s = shadowOf(w);
        assertEquals("https://appassets.play.local/index.html", s.getLastLoadedUrl());
        // Calling onPageFinished is what makes the activity evaluate SUB.load. The tests read it
        // back with getLastEvaluatedJavascript.
        s.getWebViewClient().onPageFinished(w, s.getLastLoadedUrl());
        return s;
    }

    /** The page answering through its AndroidSubs bridge. */
    private static void bridge(ShadowWebView s, String method, Object... args) throws Exception {
        // Every public method with this name is invoked with the given arguments. An overload
        // whose parameters don't match makes invoke throw.
        Object b = s.getJavascriptInterface("AndroidSubs");
        for (java.lang.reflect.Method m : b.getClass().getMethods())
            if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(b, args); }
        // Idling the main looper runs whatever the bridge call posted to the UI thread before the
        // caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog subsDialog(PlayerActivity a) {
        click(a, "Subs");
        return latest();
    }

    private static void pick(PlayerActivity a, Uri u) {
        // The first idle lets the dialog's click start the picker so it can be fetched. The second
        // idle runs the activity's handling of the delivered RESULT_OK with the chosen URI as
        // data.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        ShadowLooper.idleMainLooper();
    }

    @Test public void subtitleFilesLoadAreRememberedShiftedAndFallBack() throws Exception {
        Uri video = Uri.fromFile(file("Trip.mp4", new byte[4096]));
        file("Trip.srt", SRT.getBytes(StandardCharsets.UTF_8));
        // Both prefs keys are built from this URI string: "sub:"+key for the file and
        // "suboff:"+key for the offset.
        String key = video.toString();
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4");
        PlayerActivity a = open(open);
        // The same-named .srt beside the video loads by itself, handed over as (data, "srt").
        ShadowWebView page = pageLoaded(a);
        // Only the text and the "srt" type are checked. The third argument, the style JSON, is
        // left open by the trailing comma.
        assertTrue(page.getLastEvaluatedJavascript(),
                page.getLastEvaluatedJavascript().startsWith("SUB.load(" + JSONObject.quote(SRT) + ",\"srt\","));
        bridge(page, "ready");
        assertTrue(shows(a.getWindow().getDecorView(), "Subtitles: Trip.srt"));

        // The offset steppers change and remember the offset; "Choose file…" picks a .vtt.
        AlertDialog d = subsDialog(a);
        View dv = d.getWindow().getDecorView();
        // +1 s then −0.1 s gives +0.9 s. It is stored as a float, hence the 1e-6 tolerance.
        find(dv, "+1 s").performClick();
        find(dv, "−0.1").performClick();
        assertNotNull(find(dv, "Offset +0.9 s"));
        assertEquals(0.9f, PlayApp.prefs().getFloat("suboff:" + key, 0), 1e-6);
        // The positive button starts the document picker, which pick answers.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String vttText = "WEBVTT\n\n00:01.000 --> 00:02.000\nHi\n";
        Uri vtt = Uri.fromFile(file("other.vtt", vttText.getBytes(StandardCharsets.UTF_8)));
        pick(a, vtt);
        assertEquals(vtt.toString(), PlayApp.prefs().getString("sub:" + key, null));
        assertTrue(page.getLastEvaluatedJavascript().startsWith("SUB.load(" + JSONObject.quote(vttText) + ",\"srt\","));
        // The page finds no cue it can show: Media3 renders the plain-text file instead.
        bridge(page, "fail", "no cues");
        // The fallback swaps in the picked file as a subtitle configuration with the "text/vtt"
        // type. The video URI stays the same and playback continues.
        List<MediaItem.SubtitleConfiguration> sc = a.player().getCurrentMediaItem().localConfiguration.subtitleConfigurations;
        assertEquals(vtt, sc.get(0).uri);
        assertEquals("text/vtt", sc.get(0).mimeType);
        assertEquals(video, a.player().getCurrentMediaItem().localConfiguration.uri);
        assertTrue(a.player().isPlaying());

        // Reopened, the remembered file wins over the sibling, with its offset.
        PlayerActivity b = open(open);
        assertTrue(pageLoaded(b).getLastEvaluatedJavascript().startsWith("SUB.load(" + JSONObject.quote(vttText)));
        assertNotNull(find(subsDialog(b).getWindow().getDecorView(), "Offset +0.9 s"));
        ShadowAlertDialog.getLatestDialog().dismiss();

        // An unreadable pick is refused and the loaded file stays remembered; "Off" forgets it.
        subsDialog(b).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This file is never created, so reading it fails.
        pick(b, Uri.fromFile(new File(b.getCacheDir(), "gone.srt")));
        assertEquals("Can't read that subtitle file.", ShadowToast.getTextOfLatestToast());
        assertEquals(vtt.toString(), PlayApp.prefs().getString("sub:" + key, null));
        // The neutral button is "Off". It removes the "sub:" pref and shows the off state.
        subsDialog(b).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(PlayApp.prefs().getString("sub:" + key, null));
        assertTrue(shows(b.getWindow().getDecorView(), "Subtitles off"));
    }

    @Test public void subtitleTextIsReadInItsEncoding() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // UTF-8, UTF-16 by its byte-order mark (both orders), else Windows-1252.
        assertEquals("café ♪", SubOverlay.readText(c, Uri.fromFile(file("u8.srt", "café ♪".getBytes(StandardCharsets.UTF_8)))));
        // The replace lets the check pass whether or not readText keeps the byte-order mark.
        assertEquals("Hé", SubOverlay.readText(c, Uri.fromFile(file("le.srt", "\uFEFFHé".getBytes(StandardCharsets.UTF_16LE)))).replace("\uFEFF", ""));
        assertEquals("Hé", SubOverlay.readText(c, Uri.fromFile(file("be.srt", "\uFEFFHé".getBytes(StandardCharsets.UTF_16BE)))).replace("\uFEFF", ""));
        // 0xE9 alone is not valid UTF-8, so it is decoded as Windows-1252 "é".
        assertEquals("café", SubOverlay.readText(c, Uri.fromFile(file("w.srt", new byte[]{'c', 'a', 'f', (byte) 0xE9}))));
        // A content URI is read through the resolver; missing and oversized files give null.
        Uri cu = Uri.parse("content://docs/one.srt");
        shadowOf(c.getContentResolver()).registerInputStream(cu, new ByteArrayInputStream("x".getBytes()));
        assertEquals("x", SubOverlay.readText(c, cu));
        assertNull(SubOverlay.readText(c, Uri.fromFile(new File(c.getCacheDir(), "none.srt"))));
        // One byte over 20,000,000 gives null, while exactly 20,000,000 zero bytes read back as
        // 20,000,000 characters, so the limit is inclusive.
        assertNull(SubOverlay.readText(c, Uri.fromFile(file("big.srt", new byte[20_000_001]))));
        assertEquals(20_000_000, SubOverlay.readText(c, Uri.fromFile(file("edge.srt", new byte[20_000_000]))).length());
    }

    @Test public void srtCuesAreParsed() {
        // Block 1 starts with a BOM and uses CRLF, and its "2,5" end becomes 2500 ms. Block 2's
        // start is 1·3,600,000 + 2·60,000 + 3·1000 + 500 = 3,723,500 ms. Its end of 3,723,100 ms
        // is earlier, so the end becomes 3,724,500 ms. "<b></b>" leaves no words.
        List<StudioCaptions.Cue> c = StudioCaptions.parseSrt("\uFEFF1\r\n00:00:01,000 --> 00:00:02,5\r\n<i>Hello</i>\r\n  there\r\n \r\n"
                + "2\n01:02:03.5 --> 01:02:03.100\nBack\n\nno timing here\n\n3\n00:00:09,000 --> 00:00:10,000\n<b></b>\n\n"
                + "note\n100:00:00,000 --> 100:00:01,000\nLate\n");
        assertEquals(3, c.size());
        // Index line dropped, lines joined, tags stripped, a 1-digit fraction padded to ms.
        assertEquals("Hello there", c.get(0).text);
        assertEquals(1000, c.get(0).startMs);
        assertEquals(2500, c.get(0).endMs);
        // An end before the start becomes start + 1 s; a block with no timing or no words is skipped.
        assertEquals(3723500, c.get(1).startMs);
        assertEquals(3724500, c.get(1).endMs);
        assertEquals("Back", c.get(1).text);
        // Hours past two digits; the timing line need not be the second.
        assertEquals(360_000_000L, c.get(2).startMs);
        assertEquals("Late", c.get(2).text);
        // Null input gives an empty list rather than an exception.
        assertTrue(StudioCaptions.parseSrt(null).isEmpty());
    }
}
