/*
 * Tests the tools sheet's sound and picture entries under Robolectric, using the helpers from
 * PlayerActivityTest and ToolsSheetTest to open videos, tap chips and read flashes. withTracks
 * makes Robolectric's MediaExtractor report a fixed set of tracks, so the track pickers and "Video
 * info" have something to list. The Eq shadow gives the Equalizer a level range, band frequencies
 * and two presets that move the bands, so the equalizer dialog has real bars and preset chips.
 * Checks cover the player's track selection, audio sink, video effects and seek parameters, the
 * view's resize mode and subtitle style, and the prefs read back on a later open.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static net.fenmeno.play.ToolsSheetTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The sound and picture chips of the tools sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsSheetAvTest.Eq.class)
public class ToolsSheetAvTest {
    /** Robolectric's Equalizer, with a level range, band frequencies and two presets that set the bands. */
    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        /**
         * -1 until a preset is chosen, then the chosen preset index, which feeds the band levels.
         */
        private int preset = -1;

        /**
         * The parameter id is at offset 0 of p and the band or preset index at offset 4, read in
         * native order. Band level is (preset+1)·100·(band−2), so with no preset every band is 0,
         * and after "Rock" (0) bands 0–4 read -200, -100, 0, 100, 200. Centre frequency is 60,000
         * << 2·band, giving 60,000, 240,000, 960,000, 3,840,000 and 15,360,000.
         */
        @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            p.order(ByteOrder.nativeOrder());
            ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                // The level range is -1500 to 1500. The tests' bar progress is the level plus
                // 1500.
                case Equalizer.PARAM_LEVEL_RANGE: b.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_LEVEL: b.putShort((short) ((preset + 1) * 100 * (p.getInt(4) - 2))); break;
                case Equalizer.PARAM_CENTER_FREQ: b.putInt(60_000 << 2 * p.getInt(4)); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: b.putShort((short) 2); break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // Preset names end in a NUL. Index 0 is "Rock" and any other index is "Jazz".
                    return Optional.of(ByteBuffer.wrap((p.getInt(4) == 0 ? "Rock\0" : "Jazz\0").getBytes()));
                default: return super.getDefaultParameter(p);
            }
            // Flipping sets the limit to the bytes written, so the reader sees only those, from
            // position 0.
            b.flip();
            return Optional.of(b);
        }

        @Override protected int native_setParameter(int pl, byte[] p, int vl, byte[] v) {
            // The first value byte is recorded as the preset index, then the parent handles the
            // call as usual.
            if (ByteBuffer.wrap(p).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) preset = v[0];
            return super.native_setParameter(pl, p, vl, v);
        }
    }

    /**
     * Every SeekBar in the dialog, in view-tree order.
     */
    static List<SeekBar> bars(AlertDialog d) { return all(d.getWindow().getDecorView(), SeekBar.class); }

    /** A user's drag of the bar to this spot. */
    static void drag(SeekBar b, int progress) {
        // setProgress alone doesn't tell the listener the change came from the user. The calls
        // below pass fromUser=true and then end the touch, as a real drag would.
        b.setProgress(progress);
        shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, progress, true);
        shadowOf(b).getOnSeekBarChangeListener().onStopTrackingTouch(b);
        settle();
    }

    /** A video whose tracks the player reports: H.264 720p, AAC English stereo, Opus French 5.1, German subtitles. */
    static Uri withTracks(String name) throws Exception {
        // 750,000 bytes over 60,000 ms is 750,000·8/60 = 100,000 bit/s, which "Video info" shows
        // as "0.1 Mbit/s overall".
        Uri u = lasting(Uri.fromFile(file(name, new byte[750_000])), 60_000);
        DataSource ds = DataSource.toDataSource(RuntimeEnvironment.getApplication(), u);
        MediaFormat v = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        MediaFormat en = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2);
        en.setString(MediaFormat.KEY_LANGUAGE, "en");
        en.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        MediaFormat fr = MediaFormat.createAudioFormat("audio/opus", 48_000, 6);
        fr.setString(MediaFormat.KEY_LANGUAGE, "fr");
        // Tracks are added in this order: video, English audio, French audio, German subtitles.
        // The pickers number them within each type.
        for (MediaFormat f : new MediaFormat[]{v, en, fr, MediaFormat.createSubtitleFormat("text/vtt", "de")})
            ShadowMediaExtractor.addTrack(ds, f, new byte[16]);
        return u;
    }

    @Test public void trackPickersBoostEqualizerNightAndSync() throws Exception {
        // A video with no tracks to tell of has no audio track to pick.
        PlayerActivity a = open(Uri.fromFile(file("Plain.mp4", new byte[64])));
        tap(sheet(a), "Audio track…");
        assertTrue(flashed(a, "This video has no other audio tracks"));

        a = open(withTracks("Dub.mp4"));
        tap(sheet(a), "Audio track…");
        AlertDialog pick = latest();
        assertEquals("[Track 1 · English · stereo, Track 2 · French · 6 ch]", Arrays.toString(shadowOf(pick).getItems()));
        // Item 1 is French, so the override's track group must be the French one.
        shadowOf(pick).clickOnItem(1);
        TrackSelectionOverride o = a.player().getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals("fr", o.mediaTrackGroup.getFormat(0).language);
        tap(sheet(a), "Subtitle track…");
        pick = latest();
        assertEquals("[Off, Track 1 · German]", Arrays.toString(shadowOf(pick).getItems()));
        shadowOf(pick).clickOnItem(1);
        // One override is for audio and one for text, and picking a subtitle track keeps text
        // enabled.
        assertEquals(2, a.player().getTrackSelectionParameters().overrides.size());
        assertFalse(a.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        tap(sheet(a), "Subtitle track…");
        shadowOf(latest()).clickOnItem(0);
        assertTrue(a.player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));

        // Boost and equalizer: set, saved, and restored on the next open.
        tap(sheet(a), "Boost / equalizer…");
        AlertDialog snd = latest();
        in(snd, "3 kHz");
        List<SeekBar> bars = bars(snd);
        // Bar 0 is the boost. Setting it without a drag still updates the label and the "boost"
        // pref, as asserted next.
        bars.get(0).setProgress(100);
        in(snd, "200%  (loud: can distort)");
        assertEquals(200, PlayApp.prefs().getInt("boost", 0));
        tap(snd, "Rock");
        assertEquals("-200,-100,0,100,200", PlayApp.prefs().getString("eqBands", ""));
        // Band 0 under Rock is -200, shown as -200 + 1500 = 1300.
        assertEquals(1300, bars.get(1).getProgress());
        assertTrue(PlayApp.prefs().getBoolean("eqOn", false) && ((CheckBox) in(snd, "On")).isChecked());
        // Bar 5 is band 4. A progress of 2000 is a level of 2000 − 1500 = 500, which replaces its
        // 200.
        drag(bars.get(5), 2000);
        assertEquals("-200,-100,0,100,500", PlayApp.prefs().getString("eqBands", ""));
        tap(snd, "On");
        assertFalse(PlayApp.prefs().getBoolean("eqOn", true));
        // A new activity reads the saved boost, bands and on/off state back.
        a = open(withTracks("Dub2.mp4"));
        tap(sheet(a), "Boost / equalizer…");
        snd = latest();
        assertEquals(2000, bars(snd).get(5).getProgress());
        assertEquals(100, bars(snd).get(0).getProgress());
        assertFalse(((CheckBox) in(snd, "On")).isChecked());

        // Night mode: the compressor joins the session's effects, which still open.
        tap(sheet(a), "Night mode");
        assertTrue(flashed(a, "Night mode on: loud parts quieter, voices clearer"));
        tap(sheet(a), "Boost / equalizer…");
        in(latest(), "Volume boost");
        tap(sheet(a), "● Night mode");
        assertTrue(flashed(a, "Night mode off"));
        assertFalse(PlayApp.prefs().getBoolean("night", true));

        // Audio sync sets the delay AudioDelay reads, and Reset puts it back. The player's sink holds
        // the app's AudioDelay (read back from the stand-in), and the seek setDelay makes applies it.
        java.lang.reflect.Field sink = a.player().getClass().getDeclaredField("audioSink");
        sink.setAccessible(true);
        AudioDelay d = (AudioDelay) ((DefaultAudioSink) sink.get(a.player())).audioProcessors[0];
        // At 10 Hz mono, 300 ms is 3 frames. The run below therefore yields three silent samples
        // before the first input, 7.
        d.configure(new AudioProcessor.AudioFormat(10, 1, C.ENCODING_PCM_16BIT));
        tap(sheet(a), "Audio sync…");
        AlertDialog sync = latest();
        drag(bars(sync).get(0), 46);
        assertArrayEquals(new int[] {0, 0, 0, 7}, AudioDelayTest.run(d, 7, 8, 9, 10));
        in(sync, "Sound 300 ms later");
        assertTrue(flashed(a, "Audio +300 ms"));
        // delayMs is static, so the value set through the dialog is read straight from the class.
        assertEquals(300, AudioDelay.delayMs);
        assertEquals(300, PlayApp.prefs().getInt("audioDelay", 0));
        tap(sheet(a), "Audio sync: +300 ms");
        // The neutral button is Reset, which sets the delay back to 0.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(flashed(a, "Audio in sync"));
        assertEquals(0, AudioDelay.delayMs);
    }

    @Test public void subtitleLookInfoFramesScreenshotColoursFitRotationAndStep() throws Exception {
        // Registers the Media provider under MediaStore's authority so the screenshot can be
        // saved.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Nothing to capture before the player knows a picture size.
        PlayerActivity a = open(Uri.fromFile(file("Plain.mp4", new byte[64])));
        tap(sheet(a), "Screenshot");
        assertTrue(flashed(a, "No picture to capture"));

        file("Show.srt", "1\n00:00:01,000 --> 00:00:03,000\nHello\n".getBytes());
        a = open(withTracks("Show.mp4"));
        WebView web = all(a.getWindow().getDecorView(), WebView.class).get(0);
        // As in SubtitleFileTest, the page-finished callback is fired by hand to make the activity
        // send the subtitle style.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // The default style: size 1.00, white, no box, bottom 0.047.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{\"size\":1.00,\"color\":\"FFFFFF\",\"box\":false,\"bottom\":0.047}"));
        tap(sheet(a), "Subtitle look…");
        for (String chip : new String[]{"Large", "Yellow", "Dark box", "High"})
            tap(latest(), chip);
        SubtitleView sv = a.view().getSubtitleView();
        // Yellow is FFE14D. The dark box's alpha 0x99 is 153/255 = 0.6.
        assertEquals(0xFFFFE14D, sv.getStyle().foregroundColor);
        assertEquals(0x99000000, sv.getStyle().backgroundColor);
        assertEquals(1.35f * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION, sv.getFractionalTextSize(), 1e-6);
        assertEquals(0.22f, sv.getBottomPaddingFraction(), 1e-6);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{\"size\":1.35,\"color\":\"FFE14D\",\"box\":true,\"bottom\":0.220}"));

        tap(sheet(a), "Video info");
        String info = String.valueOf(all(latest().getWindow().getDecorView(), android.widget.TextView.class)
                .stream().map(t -> t.getText()).collect(java.util.stream.Collectors.toList()));
        // "Length 1:00" comes from the 60,000 ms set in withTracks. ● marks the selected tracks
        // and ○ the others.
        for (String line : new String[]{"Show.mp4", "Length 1:00", "0.1 Mbit/s overall", "● Video: H.264, 1280×720, 30.0 fps",
                "● Sound: AAC, stereo, 44.1 kHz, 128 kbit/s, English", "○ Sound: Opus, 6 ch, 48.0 kHz, French",
                "○ Subtitles: WebVTT, German", "Showing 1280×720"})
            assertTrue(line + " in " + info, info.contains(line));

        // Frame steps pause and move one frame at 30 fps, exactly.
        AlertDialog d = sheet(a);
        tap(d, "frame ▶");
        // The base is read after one step, so the next step and the step back are measured from a
        // position the stepping set.
        long at = a.player().getCurrentPosition();
        tap(d, "frame ▶");
        // One frame at 30 fps is 1000/30 = 33.3 ms, taken as 33.
        assertEquals(at + 33, a.player().getCurrentPosition());
        // The flash adds milliseconds to the formatted time, for example ".033" for 33 ms.
        assertTrue(flashed(a, PlayApp.fmt(at + 33) + String.format(".%03d", (at + 33) % 1000)));
        tap(d, "◀ frame");
        assertEquals(at, a.player().getCurrentPosition());
        assertFalse(a.player().isPlaying());
        assertEquals(SeekParameters.EXACT, a.player().getSeekParameters());

        tap(d, "Screenshot");
        // Under Robolectric the saved picture turns up below the cache directory in
        // Pictures/P-Play.
        File[] shots = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Pictures/P-Play").listFiles();
        assertEquals(1, shots.length);
        assertTrue(flashed(a, "Saved to Pictures/P-Play"));

        // Colours are video effects on the player; Reset unhooks them.
        tap(sheet(a), "Colours…");
        AlertDialog col = latest();
        // Progress values 70, 40 and 80 give the brightness 0.2, contrast -0.1 and saturation 30
        // checked below.
        drag(bars(col).get(0), 70);
        drag(bars(col).get(1), 40);
        drag(bars(col).get(2), 80);
        in(col, "Contrast -10");
        List<androidx.media3.common.Effect> fx = a.player().getVideoEffects();
        assertEquals(0.2f, ((Brightness) fx.get(0)).brightness, 1e-6);
        assertEquals(-0.1f, ((Contrast) fx.get(1)).contrast, 1e-6);
        assertEquals(30f, ((HslAdjustment) fx.get(2)).saturationAdjustment, 0);
        // The neutral button is Reset, which empties the player's video effect list.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.player().getVideoEffects().isEmpty());

        // Fit, rotation lock and the double-tap step.
        tap(sheet(a), "Crop to fill");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.view().getResizeMode());
        tap(sheet(a), "Stretch");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, a.view().getResizeMode());
        tap(sheet(a), "Lock landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        tap(sheet(a), "30 s");
        assertTrue(flashed(a, "Double-tap = 30 s"));
        // The chosen step is read back through the static PlayerTools.skipMs, and the sheet then
        // marks "30 s" with ●.
        assertEquals(30_000, PlayerTools.skipMs());
        in(sheet(a), "● 30 s");
    }
}
