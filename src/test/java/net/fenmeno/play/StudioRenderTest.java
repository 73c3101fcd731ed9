/*
 * Builds a small project from JSON with files in a temporary folder, runs StudioRender.build at
 * 1280×720 and checks the Composition it returns. That Composition holds three sequences: a
 * video-only crossfade tail, the main clips with their sound, and an audio-only music lane padded
 * with gaps. Each item is checked for its clipping, the order of its effects and audio processors,
 * and the overlays it draws at chosen times. The compositor settings are checked per sequence
 * index, showing the tail only during the slide. The timeline is clip a from 0 to 3000 ms, then
 * clip b's 3000 source ms at double speed from 3000 to 4500 ms.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** StudioRender.build turns a project into the Composition the Transformer exports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioRenderTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The file holds plain text, not media, so these checks cover only the URIs, clipping, effects
     * and processors that build sets up, not decoded frames.
     */
    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return Uri.fromFile(f).toString();
    }

    /** Clip a (0–3 s of 4 s, green keyed over a picture), clip b at double speed after a 500 ms
     *  slide; a typed text, a circled picture, a multiplied picture; music under it all. */
    StudioProject project() throws Exception {
        // A 40×20 solid blue PNG, used both as clip a's key background and as the two picture
        // overlays.
        File png = tmp.newFile("pic.png");
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        String pic = Uri.fromFile(png).toString();
        return StudioProject.fromJson(new JSONObject()
                .put("fps", 30)
                .put("clips", new org.json.JSONArray()
                        .put(new JSONObject().put("uri", file("a.mp4", "clip a")).put("dur", 4000)
                                .put("in", 0).put("out", 3000).put("key", 0xFF00FF00).put("keyBgUri", pic))
                        .put(new JSONObject().put("uri", file("b.mp4", "clip b")).put("dur", 3000)
                                .put("in", 0).put("out", 3000).put("speed", 2).put("xfade", 500)
                                .put("xfKind", "slideL").put("denoise", 1).put("volKeys", "0:1;1000:0.5")))
                .put("texts", new org.json.JSONArray()
                        .put(new JSONObject().put("text", "Hello").put("at", 1000).put("dur", 3000).put("anim", "type"))
                        .put(new JSONObject().put("image", pic).put("at", 0).put("dur", 2000).put("size", 0.2)
                                .put("mask", "circle"))
                        .put(new JSONObject().put("image", pic).put("at", 3500).put("dur", 1000)
                                .put("blend", "multiply").put("opacity", 0.5)))
                .put("music", new org.json.JSONArray()
                        .put(new JSONObject().put("uri", file("song.m4a", "song")).put("dur", 5000).put("at", 500)
                                .put("in", 0).put("out", 2000).put("fadeIn", 300).put("volume", 0.8)
                                .put("denoise", 2))));
    }

    /**
     * Compares effect lists by class, so the order of effects is checked without needing equals on
     * the effects themselves.
     */
    static List<Class<?>> kinds(List<?> l) {
        List<Class<?>> k = new ArrayList<>();
        for (Object o : l) k.add(o.getClass());
        return k;
    }

    /**
     * A gap item has no local configuration (no URI) and only a duration in µs.
     */
    static void gap(EditedMediaItem e, long us) {
        assertNull(e.mediaItem.localConfiguration);
        assertEquals(us, e.durationUs);
    }

    /**
     * Matches the item by the end of its URI and its clipping bounds in ms.
     */
    static void clipped(EditedMediaItem e, String name, long from, long to) {
        assertTrue(e.mediaItem.localConfiguration.uri.toString().endsWith(name));
        assertEquals(from, e.mediaItem.clippingConfiguration.startPositionMs);
        assertEquals(to, e.mediaItem.clippingConfiguration.endPositionMs);
    }

    @Test public void buildsTheProjectsSequencesItemsEffectsAndProcessors() throws Exception {
        StudioProject p = project();
        // 3000 ms of clip a plus 3000 ms of clip b at 2x (1500 ms) gives 4500; the crossfade does
        // not shorten the total.
        assertEquals(4500, p.duration());
        Composition c = StudioRender.build(ctx, p, 1280, 720, false);
        assertEquals(3, c.sequences.size());

        // 0: the crossfade tail, clip a's next 500 ms over the slide, silent, between gaps.
        EditedMediaItemSequence tail = c.sequences.get(0);
        assertEquals(ImmutableSet.of(C.TRACK_TYPE_VIDEO), tail.trackTypes);
        assertEquals(3, tail.editedMediaItems.size());
        // The gap runs until clip a's out point, where b's slide starts.
        gap(tail.editedMediaItems.get(0), 3_000_000);
        EditedMediaItem t = tail.editedMediaItems.get(1);
        // The tail runs past a's out point, 3000 to 3500, which is still inside its 4000 ms
        // source.
        clipped(t, "a.mp4", 3000, 3500);
        // Audio is removed so that only the main sequence carries clip a's sound.
        assertTrue(t.removeAudio);
        // The tail keeps the key, the fit and the frame rate but draws no overlays.
        assertEquals(List.of(KeyEffects.ChromaKey.class, Presentation.class, FrameDropEffect.class),
                kinds(t.effects.videoEffects));
        // 3500 + 1000 brings the tail sequence to the project's 4500 ms.
        gap(tail.editedMediaItems.get(2), 1_000_000);

        // 1: the clips back to back with their sound.
        EditedMediaItemSequence main = c.sequences.get(1);
        assertTrue(main.forceAudioTrack);
        EditedMediaItem a = main.editedMediaItems.get(0), b = main.editedMediaItems.get(1);
        clipped(a, "a.mp4", 0, 3000);
        // durationUs is the full 4000 ms source; the clipping cuts it separately.
        assertEquals(4_000_000, a.durationUs);
        assertNull(a.speedProvider);
        assertEquals(List.of(KeyEffects.ChromaKey.class, Presentation.class, OverlayEffect.class, FrameDropEffect.class),
                kinds(a.effects.videoEffects));
        KeyEffects.ChromaKey key = (KeyEffects.ChromaKey) a.effects.videoEffects.get(0);
        assertEquals(0xFF00FF00, key.keyColor);
        // The JSON gives no similarity, so 0.12 is what build uses by itself.
        assertEquals(0.12f, key.similarity, 0f);
        assertEquals(40, key.bg.picture.getWidth());
        Presentation fit = (Presentation) a.effects.videoEffects.get(1);
        assertEquals(1280, fit.width);
        assertEquals(Presentation.LAYOUT_SCALE_TO_FIT, fit.layout);
        // The target rate is the project's fps of 30.
        assertEquals(30f, ((FrameDropEffect) a.effects.videoEffects.get(3)).targetFrameRate, 0f);
        // Clip a has no denoise or volume keys, so it gets no audio processors.
        assertTrue(a.effects.audioProcessors.isEmpty());
        // Over clip a: the text and the circled picture, 144 px high (0.2 of 720).
        List<?> ov = ((OverlayEffect) a.effects.videoEffects.get(2)).overlays;
        assertEquals(List.of(StudioRender.Txt.class, StudioRender.Pic.class), kinds(ov));
        StudioRender.Txt txt = (StudioRender.Txt) ov.get(0);
        // The text starts at 1000 ms, so at 999 ms (999 000 µs) it is fully transparent.
        assertEquals(0f, ((StaticOverlaySettings) txt.getOverlaySettings(999_000)).alphaScale, 0f);
        // Typed in: at 2 s, 1 s into its 1.5 s of typing, "lo" is not yet shown.
        android.text.SpannableString typed = txt.getText(2_000_000);
        ForegroundColorSpan[] fg = typed.getSpans(0, 5, ForegroundColorSpan.class);
        // Untyped letters stay in the string with a transparent colour span rather than being cut,
        // so the layout of the full text stays fixed.
        assertEquals(0, fg[fg.length - 1].getForegroundColor());
        assertEquals(3, typed.getSpanStart(fg[fg.length - 1]));
        Bitmap shown = ((StudioRender.Pic) ov.get(1)).getBitmap(0);
        // 0.2 × 720 = 144 px high, so the 40×20 picture becomes 288×144. (144, 72) is the circle's
        // centre and stays blue, while the corner falls outside the circle.
        assertEquals(144, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(144, 72));
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

        // An out point equal to the 3000 ms source duration is left open to the end of the source.
        clipped(b, "b.mp4", 0, C.TIME_END_OF_SOURCE);
        assertEquals(2f, b.speedProvider.getSpeed(0), 0f);
        assertEquals(List.of(Presentation.class, PipBlend.class, OverlayEffect.class, FrameDropEffect.class),
                kinds(b.effects.videoEffects));
        // The multiply picture starts at 3500 ms, 500 ms into clip b, which starts at 3000. It
        // lasts 1000 ms, to 1500, so fromMs and toMs are in clip b's output time.
        PipBlend blend = (PipBlend) b.effects.videoEffects.get(1);
        assertEquals(1, blend.mode);
        assertEquals(500, blend.fromMs);
        assertEquals(1500, blend.toMs);
        assertEquals(0.5f, blend.opacity, 0f);
        // Only the text, which runs from 1000 to 4000 ms, overlaps clip b. The circled picture
        // ends at 2000.
        assertEquals(List.of(StudioRender.Txt.class),
                kinds(((OverlayEffect) b.effects.videoEffects.get(2)).overlays));
        // Denoise comes before the volume-key gain.
        assertEquals(List.of(Denoise.class, StudioRender.KeyGain.class), kinds(b.effects.audioProcessors));

        // 2: the music from 500 ms, 2 s of it, then silence to the end.
        EditedMediaItemSequence music = c.sequences.get(2);
        assertEquals(ImmutableSet.of(C.TRACK_TYPE_AUDIO), music.trackTypes);
        // The music starts at 500 ms, so a 500 ms gap comes first.
        gap(music.editedMediaItems.get(0), 500_000);
        EditedMediaItem m = music.editedMediaItems.get(1);
        clipped(m, "song.m4a", 0, 2000);
        assertTrue(m.removeVideo);
        // Denoise first, then the volume mix, then the fade.
        assertEquals(List.of(Denoise.class, ChannelMixingAudioProcessor.class, StudioAudio.class),
                kinds(m.effects.audioProcessors));
        // A volume of 0.8 becomes the diagonal coefficient of the 2-channel mixing matrix.
        assertEquals(0.8f, ((ChannelMixingAudioProcessor) m.effects.audioProcessors.get(1))
                .getChannelMixingMatrix(2).getMixingCoefficient(1, 1), 1e-6f);
        // The 2000 ms gap fills 2500 to 4500 ms after the 2000 ms of music.
        gap(music.editedMediaItems.get(2), 2_000_000);

        // The tail is shown only over the crossfade, posed by clip b's slide; the clips draw plainly.
        assertEquals(1280, c.videoCompositorSettings.getOutputSize(List.of()).getWidth());
        // Sequence 0 (the tail) at 3250 ms, halfway through the 3000–3500 crossfade, is fully
        // shown and anchored at -0.5 on x.
        StaticOverlaySettings mid = (StaticOverlaySettings) c.videoCompositorSettings.getOverlaySettings(0, 3_250_000);
        assertEquals(1f, mid.alphaScale, 0f);
        assertEquals(-0.5f, mid.backgroundFrameAnchor.first, 1e-6f);
        // At 1 s there is no crossfade, so the tail is hidden.
        assertEquals(0f, ((StaticOverlaySettings) c.videoCompositorSettings.getOverlaySettings(0, 1_000_000)).alphaScale, 0f);
        assertEquals(1f, ((StaticOverlaySettings) c.videoCompositorSettings.getOverlaySettings(1, 3_250_000)).alphaScale, 0f);
    }
}
