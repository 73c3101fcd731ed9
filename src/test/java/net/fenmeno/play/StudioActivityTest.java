/*
 * Drives StudioActivity through its buttons, list dialogs, sliders, file pickers and timeline
 * callbacks, then checks the StudioProject model in a.p and the saved project JSON. Inputs are
 * made in a temp folder and registered with the metadata shadow by URI string, so the retriever
 * answers for files that only hold text. until advances the main looper clock and sleeps in real
 * time between rounds, so work on worker threads can finish and post back. Each open replaces the
 * activity held in a; a reopened URI brings back its saved project.
 */
package net.fenmeno.play;

import static net.fenmeno.play.PlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fenmeno.standin.CaptionsServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Studio screen's jobs, each driven through its buttons, dialogs and timeline listener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioActivityTest {
    /**
     * A new folder for each test; newFile throws if the name already exists, so each name can be
     * used once per test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StudioActivity a;

    // ---- input made here ----
    /** A media file the retriever knows: its length, size, and a frame of {@code color} at each given ms. */
    Uri media(String name, long durMs, int w, int h, int color, long... frames) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), ("bytes of " + name).getBytes());
        String u = Uri.fromFile(f).toString();
        // The shadow is keyed by the URI string, which must be the same string the activity hands
        // the retriever.
        ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durMs);
        ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        // Frame times are given in ms and registered in µs: 2000 ms becomes 2 000 000.
        for (long ms : frames) ShadowMediaMetadataRetriever.addFrame(u, ms * 1000, bitmap(color));
        return Uri.parse(u);
    }

    static Bitmap bitmap(int color) {
        Bitmap b = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    Uri png(String name) throws Exception {
        File f = tmp.newFile(name);
        // Written as a real PNG, so image decoders accept it as a photo.
        try (FileOutputStream o = new FileOutputStream(f)) { bitmap(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }

    Uri text(String name, String body) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), body.getBytes());
        return Uri.fromFile(f);
    }

    // ---- driving the screen ----
    StudioActivity open(Uri u) {
        a = Robolectric.buildActivity(StudioActivity.class, new Intent().setData(u)).setup().get();
        // The condition is always true, so this only lets the first four rounds of looper time and
        // worker progress pass.
        until(() -> true);
        return a;
    }

    /** Runs the main looper (and lets the workers run) until {@code done} holds. */
    static void until(BooleanSupplier done) {
        // At most 500 rounds; each advances the looper clock by 100 ms and sleeps 30 ms. done is
        // first checked in the fourth round, so posted work always gets at least 400 ms of looper
        // time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (i > 2 && done.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // The last toast goes into the failure message, since it usually tells what went wrong.
        fail("timed out; last toast: " + toast());
    }

    /**
     * Runs the tasks already due, without moving the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void click(String label) {
        // Matches only a Button whose text is exactly the label; assertNotNull names the missing
        // label.
        View b = find(a.getWindow().getDecorView(), v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
        assertNotNull(label, b);
        b.performClick();
        idle();
    }

    static void item(int i) {
        // Clicks entry i of the latest AlertDialog's list.
        shadowOf(latest()).clickOnItem(i);
        idle();
    }

    static void button(int which) {
        latest().getButton(which).performClick();
        idle();
    }

    /** Sets the dialog's sliders to these fractions of their ranges and presses OK. */
    static void slide(float... f) {
        List<SeekBar> bars = all(latest().getWindow().getDecorView(), SeekBar.class);
        assertEquals(f.length, bars.size());
        // Progress is the fraction × 1000, so 0.75 gives 750; this presumes each bar's maximum is
        // 1000.
        for (int i = 0; i < f.length; i++) bars.get(i).setProgress(Math.round(f[i] * 1000));
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the dialog's fields and presses its first button. */
    static void type(String... text) {
        List<EditText> fields = all(latest().getWindow().getDecorView(), EditText.class);
        // Fields beyond the given texts keep their text; more texts than fields throws.
        for (int i = 0; i < text.length; i++) fields.get(i).setText(text[i]);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the file picker the screen opened with {@code u}. */
    void picked(Uri u) {
        // The next activity started for a result must be an ACTION_OPEN_DOCUMENT, and the result
        // is delivered under that intent's request code.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(u));
        idle();
    }

    void select(int lane, int index) {
        // Sets the timeline's selection, then calls the activity's selection callback, just as a
        // tap on the timeline would.
        a.tl.selLane = lane;
        a.tl.selIndex = index;
        a.onSelect(lane, index);
    }

    /**
     * Gives "" instead of null, so conditions can call string methods on it.
     */
    static String toast() { String t = ShadowToast.getTextOfLatestToast(); return t == null ? "" : t; }

    JSONObject saved() throws Exception {
        // Exactly one .json project file must exist under files/studio.
        File[] f = new File(a.getFilesDir(), "studio").listFiles((d, n) -> n.endsWith(".json"));
        assertEquals(1, f.length);
        return new JSONObject(new String(Files.readAllBytes(f[0].toPath())));
    }

    // ---- the jobs ----
    @Test public void opensTheVideoAsAProjectAndBringsItBack() throws Exception {
        // No data URI: the screen shows its toast and finishes.
        a = Robolectric.buildActivity(StudioActivity.class, new Intent()).setup().get();
        assertEquals("No video for the Studio.", toast());
        assertTrue(a.isFinishing());

        // 4 s at 320 × 240, with green frames at 0 and 2000 ms.
        Uri u = media("trip.mp4", 4000, 320, 240, Color.GREEN, 0, 2000);
        open(u);
        StudioProject.Clip c = a.p.clips.get(0);
        assertEquals("trip.mp4", c.name);
        assertEquals(StudioProject.VIDEO, c.kind);
        assertEquals(4000, c.durMs);
        assertEquals(4000, c.outMs);
        assertEquals(320, a.p.srcW);
        assertEquals(240, a.p.srcH);
        // Thumbnails are keyed "<uri>@<ms>"; this waits for the one at 0 ms.
        until(() -> a.tl.thumbs.containsKey(u + "@0"));
        assertEquals(u.toString(), saved().getJSONArray("clips").getJSONObject(0).getString("uri"));

        // The timeline's seek moves the preview to the frame there.
        a.tl.seekTo(2000);
        ImageView preview = first(a.getWindow().getDecorView(), ImageView.class);
        until(() -> preview.getDrawable() instanceof BitmapDrawable);
        // The preview shows the frame registered at 2000 ms; the time reads 0:02 of 0:04.
        assertEquals(Color.GREEN, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(1, 1));
        assertNotNull(find(a.getWindow().getDecorView(), "0:02 / 0:04"));

        // Volume keys "ms:value": 0 at 1000 ms and 1 at 3000 ms.
        c.fadeInMs = c.fadeOutMs = c.xfadeMs = 500; c.volKeys = "1000:0;3000:1";
        // Cuts at the playhead, 2000 ms.
        click("Split");
        assertEquals(2, a.p.clips.size());
        // The cut makes no fade or crossfade, and the volume keys keep their place in the movie.
        StudioProject.Clip second = a.p.clips.get(1);
        // The first part keeps its fade-in and the second its fade-out; no fade is made at the cut
        // itself.
        assertEquals("500 0 0 500", c.fadeInMs + " " + c.fadeOutMs + " " + second.fadeInMs + " " + second.fadeOutMs);
        assertEquals(0, second.xfadeMs);
        // The second part's keys shift by 2000, so its 0 ms is movie time 2000, halfway from 0 to
        // 1, which gives 0.5.
        assertEquals(0.5f, StudioProject.volAt(StudioProject.volKeys(second.volKeys), 0), 0.01f);
        a.tl.seekTo(2050);
        // 2050 is only 50 ms past the cut at 2000.
        click("Split");
        assertEquals("Too short to split here.", toast());

        // The same URI reopens its saved project with both parts.
        open(u);
        assertEquals(2, a.p.clips.size());
        assertEquals(2000, a.p.clips.get(1).inMs);
    }

    @Test public void timelineDragsTrimReorderAndAreSaved() throws Exception {
        open(media("trip.mp4", 4000, 320, 240, Color.GREEN, 0));
        // While a drag is under way (last argument false) only the model changes; the saved "in"
        // stays 0 until a call with true.
        a.onTrim(0, 500, 3500, false);
        assertEquals(500, a.p.clips.get(0).inMs);
        assertEquals(0, saved().getJSONArray("clips").getJSONObject(0).getLong("in"));
        a.onTrim(0, 500, 3000, true);
        assertEquals(3000, saved().getJSONArray("clips").getJSONObject(0).getLong("out"));

        // The copy comes at index 1; it is trimmed to 0–1000 ms and moved to the front.
        click("Duplicate");
        a.onTrim(1, 0, 1000, true);
        a.onReorder(1, 0);
        assertEquals(1000, a.p.clips.get(0).outMs);
        assertEquals(1000, saved().getJSONArray("clips").getJSONObject(0).getLong("out"));

        // A 1.5 s sound with no video size.
        Uri song = media("song.mp3", 1500, 0, 0, 0);
        click("+ Music"); picked(song);
        click("+ Music"); picked(song);
        // 1450 ms would overlap the second song, so the move is refused and the first stays at 0.
        a.onSoundMove(StudioTimeline.LANE_MUSIC, 0, 1450, true);
        assertEquals("No room on that lane there.", toast());
        assertEquals(0, a.p.music.get(0).atMs);
    }

    @Test public void clipEditsSplitFreezeDetachAddAndDelete() throws Exception {
        Uri u = media("trip.mp4", 4000, 320, 240, Color.GREEN, 0, 2000);
        open(u);
        a.tl.seekTo(2000);
        // Splits the clip at 2000 and puts an IMAGE hold of HOLD_MS between the parts; the frame
        // is grabbed off the main thread, hence until.
        click("Freeze frame");
        until(() -> a.p.clips.size() == 3);
        StudioProject.Clip hold = a.p.clips.get(1);
        assertEquals(StudioProject.IMAGE, hold.kind);
        assertEquals(StudioActivity.HOLD_MS, hold.outMs);
        assertEquals(2000, a.p.clips.get(2).inMs);

        // Index 1 is the image hold, which has no sound.
        select(StudioTimeline.LANE_VIDEO, 1);
        click("Detach sound");
        assertEquals("Only video clips have sound", toast());
        select(StudioTimeline.LANE_VIDEO, 0);
        click("Detach sound");
        // The video clip is muted and its URI goes onto the music lane.
        assertEquals(0f, a.p.clips.get(0).volume, 0);
        assertEquals(u.toString(), a.p.music.get(0).uri);

        // Deletes the selected clip 0, leaving the hold first.
        click("Delete");
        assertEquals(StudioProject.IMAGE, a.p.clips.get(0).kind);
        click("+ Clip");
        picked(png("photo.png"));
        assertEquals(StudioProject.IMAGE, a.p.clips.get(1).kind);
        assertEquals("photo.png", a.p.clips.get(1).name);
        click("+ Clip");
        picked(text("notes.txt", "hello"));
        assertEquals("That file is neither a video nor a photo.", toast());
        // The refused text file added no clip.
        assertEquals(3, a.p.clips.size());
        select(StudioTimeline.LANE_VIDEO, 1);
        a.tl.seekTo(6000);
        click("Freeze frame");
        until(() -> a.p.clips.size() == 4);
        // The new hold's picture, read back through StudioRender.bgPicture, is green.
        assertEquals(Color.GREEN, StudioRender.bgPicture(a, a.p.clips.get(2).uri).getPixel(1, 1));
    }

    @Test public void clipSettingsReachTheModel() throws Exception {
        open(media("trip.mp4", 4000, 320, 240, Color.GREEN, 0, 1000));
        StudioProject.Clip c = a.p.clips.get(0);
        // Item 7 gives speed 2 and speed-ramp item 2 gives "speedup"; indexes follow each list's
        // order.
        click("Speed"); item(7);
        click("Speed ramp"); item(2);
        // 0.75 gives volume 1.5 and pitch slider 1 gives 2.
        click("Volume"); slide(0.75f);
        click("Pitch"); slide(1f);
        click("Noise"); item(2);
        click("Rotate");
        click("Flip");
        click("Ken Burns"); item(1);
        // Item 1 gives "slideL", and 0.5 on its slider gives 1000 ms.
        click("Transition"); item(1); slide(0.5f);
        click("Filter"); item(2);
        // Brightness 1 at slider 1 and contrast -0.5 at 0.25 mean both map the bar to -1…1;
        // saturation and warmth at 0.75 give 0.5.
        click("Colour"); slide(1, 0.25f, 0.75f, 0.75f);
        // 0.5 gives a 1500 ms fade-in and 1 gives a 3000 ms fade-out.
        click("Fades"); slide(0.5f, 1);
        assertEquals(2f, c.speed, 0);
        assertEquals("speedup", c.ramp);
        assertEquals(1.5f, c.volume, 0.01);
        assertEquals(2f, c.pitch, 0.01);
        assertEquals(2, c.denoise);
        assertEquals(90, c.rotate);
        assertTrue(c.flip);
        assertEquals("in", c.kb);
        assertEquals("slideL", c.xfKind);
        assertEquals(1000, c.xfadeMs);
        assertEquals("bw", c.filter);
        assertEquals(1f, c.bright, 0.01);
        assertEquals(-0.5f, c.contrast, 0.01);
        assertEquals(0.5f, c.sat, 0.01);
        assertEquals(0.5f, c.warm, 0.01);
        assertEquals(1500, c.fadeInMs);
        assertEquals(3000, c.fadeOutMs);
        a.tl.seekTo(500);
        // A key at the 500 ms playhead; slider 0.25 gives 0.5, stored as "500:0.5".
        click("Volume key"); slide(0.25f);
        assertEquals("500:0.5", c.volKeys);

        click("Look file"); item(0);
        // Text that is no valid look file gives an error toast and leaves lutUri null.
        picked(text("notes.cube", "hello\n"));
        assertTrue(toast(), toast().startsWith("Can't use that look: "));
        assertNull(c.lutUri);
        StringBuilder cube = new StringBuilder("LUT_3D_SIZE 2\n");
        // LUT_3D_SIZE 2 needs 2³ = 8 rows; bits 0, 1 and 2 of i give each row's three 0/1 values,
        // the first varying fastest.
        for (int i = 0; i < 8; i++) cube.append(i & 1).append(' ').append(i >> 1 & 1).append(' ').append(i >> 2).append('\n');
        click("Look file"); item(0);
        picked(text("warm.cube", cube.toString()));
        assertEquals("warm.cube", c.lutName);

        // The chroma key: the colour tapped on the preview, its sliders and its backdrop.
        a.tl.seekTo(0);
        ImageView preview = first(a.getWindow().getDecorView(), ImageView.class);
        until(() -> preview.getDrawable() != null);
        click("Chroma key"); item(0);
        // In pick mode, a tap on the preview at (100, 100) takes that pixel's colour, green, as
        // the key.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(Color.GREEN, c.keyColor);
        click("Chroma key"); item(1); slide(0.5f, 0.25f, 0.75f);
        assertEquals(0.5f, c.keySim, 0.01);
        assertEquals(0.25f, c.keySmooth, 0.01);
        assertEquals(0.75f, c.keySpill, 0.01);
        // Item 2 opens the colour list and item 5 picks COLORS[5] as the backdrop.
        click("Chroma key"); item(2); item(5);
        assertEquals(StudioActivity.COLORS[5], c.keyBg);
        click("Chroma key"); item(3);
        picked(png("beach.png"));
        assertTrue(c.keyBgUri.endsWith("beach.png"));
        assertEquals(Color.GREEN, saved().getJSONArray("clips").getJSONObject(0).getInt("key"));
        // Item 4 clears the key colour to 0.
        click("Chroma key"); item(4);
        assertEquals(0, c.keyColor);
    }

    @Test public void reverseShowsProgressAndItsErrorCancelsAndTurnsBack() throws Exception {
        Uri u = media("trip.mp4", 4000, 320, 240, Color.GREEN, 0);
        open(u);
        StudioProject.Clip c = a.p.clips.get(0);
        click("Reverse");
        assertEquals("Reversing the clip…", shadowOf(latest()).getTitle());
        // The stand-in transcoder gives a copy with no all-intra video track, which flip refuses.
        until(() -> !toast().isEmpty());
        // The failed reverse leaves revOf null.
        assertEquals("Couldn't reverse: no video in the re-encoded clip", toast());
        assertNull(c.revOf);

        click("Reverse");
        // The negative button cancels a running reverse.
        button(AlertDialog.BUTTON_NEGATIVE);
        until(() -> "Reverse cancelled.".equals(toast()));

        // revOf marks the clip as an already reversed copy of u, cut from 500–1500. Reverse then
        // restores u's source, range and 4000 ms length instead of reversing again.
        c.revOf = u.toString(); c.revIn = 500; c.revOut = 1500;
        c.uri = text("rev.mp4", "reversed").toString(); c.inMs = 0; c.outMs = c.durMs = 1000;
        click("Reverse");
        assertEquals(u.toString(), c.uri);
        assertEquals(500, c.inMs);
        assertEquals(1500, c.outMs);
        assertEquals(4000, c.durMs);
        assertNull(c.revOf);
    }

    @Test public void soundsGoOnTheirLanes() throws Exception {
        open(media("trip.mp4", 6000, 320, 240, Color.GREEN, 0));
        Uri song = media("song.mp3", 1500, 0, 0, 0);
        click("+ Music");
        picked(song);
        // The first song covers 0–1500, so the second one asked for at 1000 goes right after it,
        // at 1500.
        a.tl.seekTo(1000);
        click("+ Music");
        picked(song);
        assertEquals(1500, a.p.music.get(1).atMs);
        click("+ Music");
        picked(text("notes.txt", "hello"));
        assertEquals("Can't read that sound.", toast());

        // A long-press drag of the first one to 3200, then its settings.
        a.onSoundMove(StudioTimeline.LANE_MUSIC, 0, 2500, false);
        // The first song, moved to 3200, now comes after the one at 1500, so it is index 1.
        a.onSoundMove(StudioTimeline.LANE_MUSIC, 0, 3200, true);
        assertEquals(3200, a.p.music.get(1).atMs);
        assertEquals(3200, saved().getJSONArray("music").getJSONObject(1).getLong("at"));
        select(StudioTimeline.LANE_MUSIC, 1);
        click("Sound volume"); slide(0.25f);
        click("Sound fades"); slide(0.25f, 0.5f);
        click("Sound noise"); item(1);
        // 0.25 gives volume 0.5, fades of 750 and 1500 ms, and trim 0.2–0.8 of its 1500 ms gives
        // 300–1200.
        click("Sound trim"); slide(0.2f, 0.8f);
        StudioProject.Sound s = a.p.music.get(1);
        assertEquals(0.5f, s.volume, 0.01);
        assertEquals(750, s.fadeInMs);
        assertEquals(1500, s.fadeOutMs);
        assertEquals(1, s.denoise);
        assertEquals(300, s.inMs);
        assertEquals(1200, s.outMs);

        // The button reads "Ducking: on"; clicking it turns ducking off.
        click("Ducking: on");
        assertFalse(a.p.duck);

        click("Record voice");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // A denied microphone permission gives a toast and records nothing.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't record without the microphone permission.", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click("Record voice");
        // Two seconds of looper time pass while recording, so the voice clip starts at the 1000 ms
        // playhead and lasts at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click("Stop recording");
        StudioProject.Sound v = a.p.voice.get(0);
        assertEquals(1000, v.atMs);
        assertTrue(v.len() >= 2000);
    }

    @Test public void textsPicturesAndInsets() throws Exception {
        open(media("trip.mp4", 6000, 320, 240, Color.GREEN, 0));
        a.tl.seekTo(1000);
        click("+ Text");
        // Types the text, placed at the 1000 ms playhead.
        type("Hello");
        StudioProject.Text t = a.p.texts.get(0);
        assertEquals("Hello", t.text);
        assertEquals(1000, t.atMs);
        click("Font"); item(2);
        click("Animation"); item(4);
        click("Text colour"); item(2);
        // "Box: on" toggles the box off; position 0.75, 1 gives x 0.5, y 1.
        click("Box: on");
        click("Size"); slide(0.5f);
        click("Position"); slide(0.75f, 1);
        click("Timing"); slide(0.5f, 0.5f);
        a.tl.seekTo(3500);
        // At 3500 the text starts at 3000, so the key's time is 500, and slider values 1, 0, 0.5
        // are stored as 1, -1, 1.6.
        click("Motion key"); slide(1, 0, 0.5f);
        assertEquals("serif", t.font);
        assertEquals("type", t.anim);
        assertEquals(StudioActivity.COLORS[2], t.color);
        assertFalse(t.box);
        assertEquals(0.51f, t.size, 0.01);
        assertEquals(0.5f, t.x, 0.01);
        assertEquals(1f, t.y, 0.01);
        assertEquals(3000, t.atMs);
        assertEquals(3050, t.durMs);
        assertArrayEquals(new float[]{500, 1, -1, 1.6f}, StudioProject.moveKeys(t.moveKeys)[0], 0.01f);
        // Moving a text on its lane, with the drag finished, saves the new start.
        a.onSoundMove(StudioTimeline.LANE_TEXT, 0, 1500, true);
        assertEquals(1500, saved().getJSONArray("texts").getJSONObject(0).getLong("at"));

        click("+ Picture");
        picked(png("logo.png"));
        StudioProject.Text pic = a.p.texts.get(1);
        click("Blend"); item(1);
        // For a picture, no "Motion key" button is shown.
        assertFalse(shows(a.getWindow().getDecorView(), "Motion key"));
        click("Mask"); item(1);
        // The button reads "Soft edge: off"; clicking it turns the soft edge on.
        click("Soft edge: off");
        click("Opacity"); slide(0.5f);
        assertTrue(pic.imageUri.endsWith("logo.png"));
        assertEquals("multiply", pic.blend);
        assertEquals("circle", pic.mask);
        assertTrue(pic.maskSoft);
        assertEquals(0.5f, pic.opacity, 0.01);
        click("+ Picture");
        picked(text("notes.txt", "hello"));
        assertEquals("Can't read that file.", toast());

        click("+ Video inset");
        picked(media("cat.mp4", 2500, 160, 120, Color.RED, 0));
        StudioProject.Text inset = a.p.texts.get(2);
        click("Split screen"); item(3);
        // The inset's length comes from the retriever (2500 ms); split item 3 gives "left", and
        // the inset is listed first among pips().
        assertEquals(2500, inset.vidDurMs);
        assertEquals("left", inset.split);
        assertEquals(inset, a.p.pips().get(0));
    }

    @Test public void draftCaptionsFromThePc() throws Exception {
        open(media("talk.mp4", 4000, 320, 240, Color.GREEN, 0));
        // Port 0 takes any free port; the server checks the key "secret" and is stopped in
        // finally.
        CaptionsServer pc = CaptionsServer.start(0, "secret");
        try {
            click("Draft captions");
            assertEquals("Set the PC's server and key first (PC settings).", toast());
            click("PC settings");
            // Plain http to a non-loopback host is refused with a hint, and nothing is saved.
            type("http://pc.example:8765", "secret");
            assertTrue(toast().startsWith("Use https://"));
            assertFalse(StudioCaptions.configured());

            click("PC settings");
            // Loopback over http is accepted, but the wrong key makes the PC refuse.
            type("http://127.0.0.1:" + pc.port(), "wrong");
            click("Draft captions");
            until(() -> toast().startsWith("The PC"));
            assertEquals("The PC did not accept the key (check it in Captions > PC settings)", toast());

            click("PC settings");
            // A trailing slash in the address still works with the right key.
            type("http://127.0.0.1:" + pc.port() + "/", "secret");
            click("Draft captions");
            until(() -> toast().endsWith("captions added."));
            assertEquals(1, a.p.texts.size());
            assertTrue(a.p.texts.get(0).text, a.p.texts.get(0).text.startsWith("captions-sound.m4a bytes 0-"));
            assertEquals(2000, a.p.texts.get(0).durMs);
        } finally { pc.stop(); }
    }

    @Test public void exportsIntoMovies() throws Exception {
        // Registered under "media", so the export's MediaStore insert lands in m.rows.
        Media m = Robolectric.setupContentProvider(Media.class, "media");
        Uri u = media("trip.mp4", 4000, 320, 240, Color.GREEN, 0);
        open(u);
        click("Export");
        assertEquals("1440×1080 · 5.1 Mbit/s", shadowOf(latest()).getTitle());
        // Pairs of items open a setting's list and choose an entry; the title then shows the new
        // size and bitrate.
        item(0); item(1);
        item(3); item(0);
        item(6);
        item(7); item(1);
        item(1); item(2);
        item(4); item(3);
        item(5); item(2);
        assertEquals("852×480 · 19.2 Mbit/s", shadowOf(latest()).getTitle());
        assertEquals("hevc", a.p.codec);
        assertTrue(a.p.fill && a.p.blur);
        assertEquals(60, a.p.fps);
        assertEquals(2, a.p.quality);

        button(AlertDialog.BUTTON_POSITIVE);
        // Starts the export, then cancels it from the progress dialog.
        button(AlertDialog.BUTTON_NEGATIVE);
        until(() -> "Cancelled.".equals(toast()));

        click("Export");
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> toast().startsWith("Saved Movies/P-Play/P-Play "));
        ContentValues values = m.rows.get(0);
        assertEquals("Movies/P-Play", values.getAsString("relative_path"));
        assertEquals(toast().substring("Saved Movies/P-Play/".length()), values.getAsString("_display_name"));
        // The row's path and name are those from the toast, and the written file holds the same
        // bytes as the source.
        assertArrayEquals(Files.readAllBytes(new File(u.getPath()).toPath()), Files.readAllBytes(new File(values.getAsString("_data")).toPath()));

        // With the source gone, the next export fails with an IO error code.
        new File(u.getPath()).delete();
        click("Export");
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> toast().startsWith("Export failed"));
        assertEquals("Export failed: ERROR_CODE_IO_UNSPECIFIED", toast());
    }
}
