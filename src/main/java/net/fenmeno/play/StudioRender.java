package net.fenmeno.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.OverlaySettings;
import androidx.media3.common.VideoCompositorSettings;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.effect.SingleColorLut;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.effect.TextureOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;

import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fenmeno.crash.CrashCapture;

/** Builds media3 {@link Composition}s for exporting a {@link StudioProject}: clips with their
 *  video effects and audio processors, crossfade tails, picture-in-picture insets and the
 *  music and voice lanes. */
final class StudioRender {
    /** Parsed cube per look uri (null when it could not be read). */
    private static final Map<String, int[][][]> LUTS = new HashMap<>();
    /** Decoded backdrop pictures per uri. */
    private static final Map<String, Bitmap> BG = new HashMap<>();

    private StudioRender() {}

    /** Decodes a .cube look file once per uri; an unreadable look is cached as null. */
    static synchronized int[][][] lut(Context ctx, String uri) {
        if (uri == null) return null;
        // containsKey is used rather than a null check from get, so that a look that failed
        // (cached as null) is not reopened for every clip.
        if (LUTS.containsKey(uri)) return LUTS.get(uri);
        int[][][] cube = null;
        try (InputStream in =
                ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
            cube = StudioLut.parse(
                    new InputStreamReader(in, StandardCharsets.US_ASCII));
        } catch (Exception e) {
            CrashCapture.crumb("error", "studio lut " + e.getMessage());
        }
        // A failed parse is stored as null on purpose, and the next call returns it without
        // retrying.
        LUTS.put(uri, cube);
        return cube;
    }

    static Composition build(Context ctx, StudioProject p, int w, int h, boolean noFrameDrop) {
        return build(ctx, p, w, h, noFrameDrop, false);
    }

    /**
     * @param noFrameDrop when false, every video item gets a frame drop to the project's fps.
     * @param audioOnly builds only the audio: clip sound, music and voice lanes, no picture.
     */
    static Composition build(Context ctx, StudioProject p, int w, int h,
                             boolean noFrameDrop, boolean audioOnly) {
        if (audioOnly) {
            List<EditedMediaItemSequence> seqs = new ArrayList<>();
            EditedMediaItemSequence.Builder vb = new EditedMediaItemSequence.Builder(
                    ImmutableSet.of(C.TRACK_TYPE_AUDIO));
            long at = 0;
            for (StudioProject.Clip c : p.clips) {
                /* Photos and muted clips only hold their slot as a gap. */
                if (c.kind == StudioProject.IMAGE || c.volume <= 0f) vb.addGap(c.len() * 1000L);
                else
                    vb.addItem(clip(ctx, p, c, w, h, true, at).buildUpon()
                            .setRemoveVideo(true).build());
                at += c.len();
            }
            seqs.add(vb.build());
            long dur = p.duration();
            EditedMediaItemSequence mu = lane(p.music, dur, p.voice, p.duck);
            EditedMediaItemSequence vo = lane(p.voice, dur, null, false);
            // Music ducks under the voice lane when duck is set; the voice itself is never ducked.
            if (mu != null) seqs.add(mu); if (vo != null) seqs.add(vo);
            return new Composition.Builder(seqs).build();
        }
        List<EditedMediaItemSequence> seqs = new ArrayList<>();
        // ONE sequence: every clip plays back-to-back, with its own sound in each item.
        List<EditedMediaItem> items = new ArrayList<>();
        long at = 0;
        for (StudioProject.Clip c : p.clips) {
            items.add(clip(ctx, p, c, w, h, noFrameDrop, at));
            at += c.len();
        }
        seqs.add(new EditedMediaItemSequence.Builder(items)
                .experimentalSetForceAudioTrack(true).build());
        long dur = p.duration();

        boolean hasTail = false;
        final List<long[]> xf = p.crossfades();
        final List<StudioProject.Text> pips = p.pips();
        if (!xf.isEmpty()) {
            /* Hidden tail: per crossfade {start, length, clip index}, the continuation of
             * that clip over the crossfade window, posed by the compositor. */
            EditedMediaItemSequence.Builder tb = new EditedMediaItemSequence.Builder(
                    ImmutableSet.of(C.TRACK_TYPE_VIDEO));
            long tcur = 0;
            for (long[] x : xf) {
                StudioProject.Clip src = p.clips.get((int) x[2]);
                StudioProject.Clip c = src.copy();
                long ov = x[1];
                // Gap up to the crossfade start, in µs. This relies on the crossfades coming in
                // start order.
                if (x[0] > tcur) tb.addGap((x[0] - tcur) * 1000L);
                // A photo has no continuation, so the still is simply held for the overlap length.
                if (c.kind == StudioProject.IMAGE) c.outMs = c.inMs + ov;
                else {
                    // The video tail continues from where the clip was trimmed out.
                    c.inMs = c.outMs;
                    // ov is in timeline ms, so the source span is ov * speed. For example, 500 ms
                    // at speed 2 reads 1000 source ms, capped at the end of the source.
                    c.outMs = Math.min(c.durMs, c.outMs + Math.round(ov * c.speed));
                    // Clearing the ramp makes the tail play at the clip's constant speed.
                    c.ramp = "";
                }
                // The tail is silent and unfaded, and only the compositor's pose blends it in.
                c.fadeOutMs = 0; c.fadeInMs = 0; c.volume = 0f;
                // The tail is built with a pipBase of Long.MAX_VALUE / 4, so no text, picture,
                // blend or split inset ever overlaps it. The quarter keeps pipBase + c.len() from
                // overflowing a long.
                tb.addItem(clip(ctx, p, c, w, h, noFrameDrop, Long.MAX_VALUE / 4));
                tcur = x[0] + ov;
            }
            /* Pad the tail sequence to the full timeline length. */
            if (tcur < dur) tb.addGap((dur - tcur) * 1000L);
            // Inserted at index 0. A later inset sequence is also inserted at 0, which moves this
            // one to index 1.
            seqs.add(0, tb.build());
            hasTail = true;
        }
        boolean pip = false;
        if (!pips.isEmpty()) {
            /* One sequence for every video inset, in timeline order. */
            EditedMediaItemSequence.Builder pb = new EditedMediaItemSequence.Builder(
                    ImmutableSet.of(C.TRACK_TYPE_VIDEO));
            long vcur = 0;
            for (StudioProject.Text v : pips) {
                /* Source span capped by the inset's own duration, the timeline and its source. */
                long span = Math.min(v.durMs, Math.min(dur - v.atMs,
                        Math.max(100, v.vidDurMs - v.vidInMs)));
                if (span < 100) continue;
                if (v.atMs > vcur) pb.addGap((v.atMs - vcur) * 1000L);
                MediaItem vm = new MediaItem.Builder().setUri(Uri.parse(v.videoUri))
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(v.vidInMs)
                                .setEndPositionMs(v.vidInMs + span).build()).build();
                List<Effect> pe = new ArrayList<>();
                /* Splits fill their half of the frame; a corner inset scales by its size. */
                pe.add(SplitPlace.index(v.split) > 0
                        ? Presentation.createForWidthAndHeight(
                        SplitPlace.index(v.split) <= 2 ? w : (w / 2) & ~1,
                        SplitPlace.index(v.split) <= 2 ? (h / 2) & ~1 : h, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)
                        : Presentation.createForHeight(Math.max(16, Math.round(v.size * h) & ~1)));
                if (ShapeMask.index(v.mask) > 0) pe.add(new ShapeMask(v.mask, v.maskSoft));
                // This drops frames to the project's fps, as the main clips do.
                if (!noFrameDrop) pe.add(FrameDropEffect.createDefaultFrameDropEffect(p.fps));
                pb.addItem(new EditedMediaItem.Builder(vm).setRemoveAudio(true)
                        .setDurationUs(Math.max(v.vidDurMs, v.vidInMs + span) * 1000L)
                        .setEffects(new Effects(Collections.emptyList(), pe)).build());
                // vcur advances only over insets that are drawn.
                vcur = v.atMs + span;
            }
            /* Every inset too short to draw — no track at all. */
            if (vcur > 0) {
                if (vcur < dur) pb.addGap((dur - vcur) * 1000L);
                // The inset sequence becomes input 0, which Layers relies on when it reads input
                // == 0 as the inset track.
                seqs.add(0, pb.build());
                pip = true;
            }
        }
        /* Music under the whole timeline (ducked under the voice), then the voice lane. */
        EditedMediaItemSequence mu = lane(p.music, dur, p.voice, p.duck);
        EditedMediaItemSequence vo = lane(p.voice, dur, null, false);
        if (mu != null) seqs.add(mu); if (vo != null) seqs.add(vo);
        Composition.Builder cb = new Composition.Builder(seqs);
        if (hasTail || pip) {
            // tailId is 1 when insets also exist, because the inset sequence is inserted at index
            // 0 after the tail and pushes the tail to index 1. It is -1 when there is no tail, so
            // no input matches it.
            Layers layers = new Layers(w, h, xf, hasTail ? (pip ? 1 : 0) : -1, pip ? pips : null);
            layers.kinds = new ArrayList<>();
            for (StudioProject.Clip c : p.clips) layers.kinds.add(c.xfKind);
            cb.setVideoCompositorSettings(layers);
        }
        return cb.build();
    }

    /** One timeline clip as a media3 item: trim + effect chain (speed ramps included).
     *  {@code clipStartMs} is the clip's start on the timeline. */
    private static EditedMediaItem clip(Context ctx, StudioProject p,
                                        StudioProject.Clip c, int w, int h, boolean noFrameDrop,
                                        long clipStartMs) {
        List<Effect> fx = new ArrayList<>();
        List<AudioProcessor> af = new ArrayList<>();
        if (c.rotate != 0 || c.flip) fx.add(new ScaleAndRotateTransformation.Builder()
                .setRotationDegrees(-c.rotate).setScale(c.flip ? -1f : 1f, 1f).build());
        /* Chroma-key before the canvas normalisation, over its backdrop colour or picture. */
        if (c.keyColor != 0) fx.add(new KeyEffects.ChromaKey(c.keyColor, c.keySim, c.keySmooth,
                c.keySpill, 1.5f, 0.1f, new KeyEffects.Background(c.keyBg, bgPicture(ctx, c.keyBgUri))));
        /* Ken-Burns moves the frame before the canvas normalisation. */
        if (c.kb != null && !c.kb.isEmpty()) {
            // lenUs is the clip length in µs, at least 1000 µs, so tus / lenUs is a 0–1 progress and
            // never divides by zero.
            final String kb = c.kb; final long lenUs = Math.max(1, c.len()) * 1000L;
            fx.add(new MatrixTransformation() { public Matrix getMatrix(long tus) {
                float[] v = StudioProject.kbAt(kb, (float) tus / lenUs);
                Matrix m = new Matrix();
                // The frame is scaled first, then translated, so the offsets are not scaled.
                m.postScale(v[0], v[0]); m.postTranslate(v[1], v[2]); return m; } });
        }
        /* Blur fill replaces the normalisation unless the project crops to fill. */
        if (p.blur && !p.fill) fx.add(new BlurFill(w, h));
        else fx.add(Presentation.createForWidthAndHeight(w, h, p.fill ? Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP : Presentation.LAYOUT_SCALE_TO_FIT));
        /* Split-screen insets overlapping this clip: {from, to, side} in clip-local ms. */
        List<long[]> split = new ArrayList<>();
        for (StudioProject.Text v : p.pips()) {
            int s = SplitPlace.mainSide(v.split); if (s < 0) continue;
            // These are clip-local bounds. For example, an inset at 3000–7000 ms over a clip
            // starting at 5000 ms and lasting 4000 ms gives {0, 2000}.
            long a = Math.max(v.atMs, clipStartMs) - clipStartMs;
            long z = Math.min(v.end(), clipStartMs + c.len()) - clipStartMs;
            if (z > a) split.add(new long[]{a, z, s});
        }
        if (!split.isEmpty()) fx.add(new SplitPlace(split));
        if (!StudioLook.isPlain(c)) fx.add(new Look(c));
        int[][][] cube = lut(ctx, c.lutUri);
        // The cube is applied after the look, on its output.
        if (cube != null) fx.add(SingleColorLut.createFromCube(cube));
        /* Blended pictures overlapping this clip. */
        for (StudioProject.Text v : p.texts) if (v.imageUri != null) {
            if (v.blend != null && !v.blend.isEmpty() && PipBlend.mode(v.blend) > 0
                    && v.atMs < c.len() + clipStartMs && v.end() > clipStartMs)
                fx.add(new PipBlend(ctx, v, clipStartMs));
        }
        List<TextureOverlay> ov = new ArrayList<>();
        for (StudioProject.Text v : p.texts) {
            if (v.videoUri != null) continue; /* playing video PIP — rendered as a parallel track */
            if (v.blend != null && !v.blend.isEmpty() && v.imageUri != null) continue; /* PipBlend paints it */
            if (v.imageUri == null && (v.text == null || v.text.trim().isEmpty())) continue;
            if (v.atMs >= c.len() + clipStartMs || v.end() <= clipStartMs) continue;
            ov.add(v.imageUri != null ? Pic.make(ctx, v, clipStartMs, h) : new Txt(v, clipStartMs, h));
        }
        /* Pic.make returns null for an undecodable picture — skip it. */
        ov.removeIf(Objects::isNull);
        if (!ov.isEmpty()) fx.add(new OverlayEffect(ov));
        // Frame dropping comes last, after every overlay has been drawn.
        if (!noFrameDrop) fx.add(FrameDropEffect.createDefaultFrameDropEffect(p.fps));
        /* Audio processors only on audible clips. */
        if (c.denoise > 0 && c.volume > 0f) af.add(new Denoise(c.denoise));
        if (c.pitch != 1f && c.volume > 0f) {
            SonicAudioProcessor ap = new SonicAudioProcessor();
            ap.setPitch(c.pitch); af.add(ap);
        }
        if (c.volume != 1f && c.volume > 0f) af.add(volume(c.volume));
        if (c.volKeys != null && !c.volKeys.isEmpty() && c.volume > 0f)
            af.add(new KeyGain(StudioProject.volKeys(c.volKeys)));
        EditedMediaItem.Builder b;
        if (c.kind == StudioProject.IMAGE) {
            MediaItem pm = new MediaItem.Builder()
                    .setUri(Uri.parse(c.uri))
                    .setImageDurationMs(c.outMs - c.inMs).build();
            b = new EditedMediaItem.Builder(pm)
                    .setDurationUs((c.outMs - c.inMs) * 1000L)
                    .setFrameRate(p.fps);
        } else {
            MediaItem vm = new MediaItem.Builder()
                    .setUri(Uri.parse(c.uri))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(c.inMs)
                            .setEndPositionMs(c.outMs >= c.durMs ? C.TIME_END_OF_SOURCE : c.outMs)
                            .build()).build();
            /* Mute = drop the audio track. */
            b = new EditedMediaItem.Builder(vm).setDurationUs(c.durMs * 1000L)
                    .setRemoveAudio(c.volume <= 0f);
            /* Speed: a ramp wins over a constant rate. */
            if (c.ramp != null && !c.ramp.isEmpty()) b.setSpeed(ramp(c));
            else if (c.speed != 1f) b.setSpeed(constant(c.speed));
        }
        return b.setEffects(new Effects(af, fx)).build();
    }

    /** One audio lane: the sounds sorted by start, with gaps between them, trimmed to
     *  {@code durMs}; null when nothing lands inside the window. {@code voice} is the
     *  narration the sounds duck under when {@code duck} is set. */
    private static EditedMediaItemSequence lane(List<StudioProject.Sound> sounds, long durMs,
            List<StudioProject.Sound> voice, boolean duck) {
        if (sounds.isEmpty() || durMs <= 0) return null;
        EditedMediaItemSequence.Builder sb = new EditedMediaItemSequence.Builder(
                ImmutableSet.of(C.TRACK_TYPE_AUDIO));
        List<StudioProject.Sound> sorted = new ArrayList<>(sounds);
        Collections.sort(sorted, (a, b) -> Long.compare(a.atMs, b.atMs));
        long cur = 0; boolean any = false;
        for (StudioProject.Sound s : sorted) {
            // break is valid only because the list is sorted by start.
            if (s.atMs >= durMs) break;   // starts past the window
            if (s.atMs > cur) sb.addGap((s.atMs - cur) * 1000L);
            // This stops the source so the sound ends at durMs. For example, durMs 10000, atMs
            // 8000, inMs 1000 and outMs 6000 give keep = 3000.
            long keep = Math.min(s.outMs, s.inMs + (durMs - s.atMs));
            MediaItem sm = new MediaItem.Builder()
                    .setUri(Uri.parse(s.uri))
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(s.inMs)
                            .setEndPositionMs(keep).build()).build();
            List<AudioProcessor> af = new ArrayList<>();
            if (s.denoise > 0) af.add(new Denoise(s.denoise));
            if (s.volume != 1f) af.add(volume(s.volume));
            if (StudioAudio.needed(s, voice, duck))
                af.add(new StudioAudio(s, voice, duck));
            sb.addItem(new EditedMediaItem.Builder(sm)
                    .setDurationUs(s.durMs * 1000L).setRemoveVideo(true)
                    .setEffects(new Effects(af, Collections.emptyList())).build());
            // cur is the timeline ms where this sound ends.
            cur = s.atMs + (keep - s.inMs); any = true;
        }
        // The lane is padded to the full length only when at least one sound was added.
        if (cur < durMs && any) sb.addGap((durMs - cur) * 1000L);
        return any ? sb.build() : null;
    }

    /** Overlay pose for an animation at {@code t} of {@code d} ms, anchored at (x, y);
     *  {@code alpha} scales the alpha, {@code zoom} the size. */
    static OverlaySettings animSettings(String a, float x, float y, long t, long d) {
        return animSettings(a, x, y, t, d, 1f);
    }
    static OverlaySettings animSettings(String a, float x, float y, long t, long d, float alpha) {
        return animSettings(a, x, y, t, d, alpha, 1f);
    }
    static OverlaySettings animSettings(String a, float x, float y, long t, long d,
            float alpha, float zoom) {
        float[] v = StudioProject.animAt(a, t, d);
        StaticOverlaySettings.Builder bb = new StaticOverlaySettings.Builder()
                .setBackgroundFrameAnchor(Math.max(-1, Math.min(1, x)),
                        // Anchors are kept within ±1.
                        Math.max(-1, Math.min(1, y + v[2])))
                .setScale(v[1] * zoom, v[1] * zoom);
        // The alpha is clamped after the alpha factor is applied.
        return bb.setAlphaScale(Math.max(0, Math.min(1, v[0] * alpha))).build();
    }

    /** Decodes the backdrop once per uri, downsampled to at most 1920 px on its long side;
     *  null when absent or unreadable. */
    static synchronized Bitmap bgPicture(Context ctx, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        // Only decoded pictures are cached. A failed decode is retried on every call.
        Bitmap hit = BG.get(uri);
        if (hit != null) return hit;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver()
                    .openInputStream(Uri.parse(uri))) { BitmapFactory.decodeStream(in, null, o); }
            int ds = 1;
            while (Math.max(o.outWidth, o.outHeight) / ds > 1920) ds *= 2;
            o = new BitmapFactory.Options(); o.inSampleSize = ds;
            Bitmap pic;
            try (InputStream in = ctx.getContentResolver()
                    .openInputStream(Uri.parse(uri))) {
                pic = BitmapFactory.decodeStream(in, null, o);
            }
            if (pic != null) BG.put(uri, pic);
            return pic;
        } catch (Exception e) { return null; }
    }

    /** Constant gain as a channel mixer over mono and stereo input. */
    static AudioProcessor volume(float gain) {
        ChannelMixingAudioProcessor m = new ChannelMixingAudioProcessor();
        // Only mono and stereo inputs get a gain matrix.
        for (int ch = 1; ch <= 2; ch++)
            m.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(ch, ch).scaleBy(gain));
        return m;
    }

    /** Varispeed ramp: 24 stepwise segments over the source span, each taking the ramp's
     *  value at its midpoint times the clip's base speed. */
    static SpeedProvider ramp(StudioProject.Clip c) {
        // The source span is in µs.
        final long source = (c.outMs - c.inMs) * 1000L;
        // For example, a 12 s source gives segments of 500,000 µs. The minimum of 1 avoids
        // dividing by zero on an empty span.
        final long seg = Math.max(1, source / StudioProject.STEPS);
        final String ramp = c.ramp; final float base = c.speed;
        return new SpeedProvider() {
            public float getSpeed(long t) {
                // A time past the span stays on the last segment.
                int s = (int) Math.max(0, Math.min(StudioProject.STEPS - 1, t / seg));
                // Segment s samples the ramp at (s + 0.5) / 24, so segment 0 reads it at about
                // 0.021.
                return base * StudioProject.rampAt(ramp, (s + .5) / StudioProject.STEPS);
            }
            public long getNextSpeedChangeTimeUs(long t) {
                long n = (t / seg + 1) * seg;
                // After the last boundary the speed no longer changes.
                return n >= source ? C.TIME_UNSET : n;
            }
        };
    }

    static SpeedProvider constant(final float speed) {
        return new SpeedProvider() {
            public float getSpeed(long t) { return speed; }
            public long getNextSpeedChangeTimeUs(long t) { return C.TIME_UNSET; }
        };
    }

    /** Compositor settings: input 0 is the inset sequence when there are insets, shown
     *  only while an inset is active; {@code tailId} is the crossfade tail, posed by the
     *  transition kind of the clip that follows; everything else draws plainly. */
    static final class Layers implements VideoCompositorSettings {
        private static final StaticOverlaySettings HIDDEN = new StaticOverlaySettings.Builder().setAlphaScale(0f)
                .build();
        private static final StaticOverlaySettings PLAIN = new StaticOverlaySettings.Builder().build();
        List<String> kinds;
        private final int w, h;
        private final List<long[]> xf;
        private final int tailId;
        private final List<StudioProject.Text> pips;

        Layers(int w, int h, List<long[]> xf, int tailId, List<StudioProject.Text> pips) {
            this.w = w; this.h = h;
            // The lists are copied so later changes to the project do not move the compositor's
            // timing.
            this.xf = new ArrayList<>(xf);
            this.tailId = tailId;
            this.pips = pips == null ? null : new ArrayList<>(pips);
        }

        @Override public Size getOutputSize(List<Size> sizes) { return new Size(w, h); }

        @Override public OverlaySettings getOverlaySettings(int input, long ptsUs) {
            long ms = ptsUs / 1000L;
            if (pips != null && input == 0) {
                for (StudioProject.Text t : pips) {
                    // The first active inset in the list sets the pose; when none is active, the
                    // inset track is hidden.
                    if (ms >= t.atMs && ms < t.end()) {
                        float[] a = SplitPlace.anchor(t.split);
                        return new StaticOverlaySettings.Builder()
                                .setBackgroundFrameAnchor(a != null ? a[0] : t.x, a != null ? a[1] : t.y)
                                .setAlphaScale(Math.max(0f, Math.min(1f, t.opacity))).build();
                    }
                }
                return HIDDEN;
            }
            if (input == tailId) {
                for (long[] x : xf) {
                    if (ms >= x[0] && ms < x[0] + x[1]) {
                        // The pose comes from the transition kind of the clip after the crossfade,
                        // at index x[2] + 1. This needs that clip to exist in kinds.
                        float[] f = StudioProject.xfPose(kinds == null ? "" : kinds.get((int) x[2] + 1),
                                (float) (ms - x[0]) / x[1]);
                        return new StaticOverlaySettings.Builder().setAlphaScale(f[0]).setScale(f[1], f[2])
                                .setRotationDegrees(f[3]).setOverlayFrameAnchor(f[4], f[5])
                                .setBackgroundFrameAnchor(f[6], f[7]).build();
                    }
                }
                return HIDDEN;
            }
            // The main clip sequence and any lanes draw unchanged.
            return PLAIN;
        }
    }

    /** Animated gain from volume keyframes over the stream's position, PCM16 only. */
    static final class KeyGain extends BaseAudioProcessor {
        private final float[][] k; private long frames;
        KeyGain(float[][] k) { this.k = k; }
        @Override protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
            if (in.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(in);
            return in;
        }
        @Override protected void onFlush(StreamMetadata m) {
            // The frame count is restarted from the stream's position. For example, an offset of
            // 2,000,000 µs at 48000 Hz gives 96000 frames.
            frames = inputAudioFormat.sampleRate <= 0 ? 0
                    : m.positionOffsetUs * inputAudioFormat.sampleRate / 1000000L;
        }
        @Override protected void onReset() { frames = 0; }
        @Override public void queueInput(ByteBuffer in) {
            int ch = Math.max(1, inputAudioFormat.channelCount);
            int rate = Math.max(1, inputAudioFormat.sampleRate);
            // The PCM is read in the platform's native byte order.
            in.order(ByteOrder.nativeOrder());
            ByteBuffer out = replaceOutputBuffer(in.remaining());
            while (in.remaining() >= ch * 2) {
                // The gain is evaluated once per frame, so all channels of a frame share it.
                float g = StudioProject.volAt(k, frames * 1000L / rate);
                for (int c = 0; c < ch; c++)
                    out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(in.getShort() * g))));
                frames++;
            }
            // A trailing partial frame is dropped so the input counts as consumed.
            if (in.hasRemaining()) ((Buffer) in).position(in.limit());
            ((Buffer) out).flip();
        }
    }

    /** Per-clip colour look as a per-frame RGB matrix. */
    static final class Look implements RgbMatrix {
        private final StudioProject.Clip c;
        /**
         * A copy, so later edits to the project's clip do not change this render.
         */
        Look(StudioProject.Clip c) { this.c = c.copy(); }

        @Override public float[] getMatrix(long ptsUs, boolean useHdr) {
            // The row-major look is converted to the column-major layout that RgbMatrix takes.
            return StudioLook.columnMajor(StudioLook.rowMajor(c, ptsUs / 1000L));
        }
    }

    /** Text overlay with a type-in reveal. */
    static final class Txt extends TextOverlay {
        private final SpannableString span;
        private final String anim;
        private int typedN = -1; private SpannableString typed;
        private final long fromUs, toUs; private final float x, y; private final int n, color;
        private final float[][] mk;
        private final StaticOverlaySettings on, off;
        Txt(StudioProject.Text t, long ofs, int h) {
            fromUs = (t.atMs - ofs) * 1000L; toUs = (t.end() - ofs) * 1000L;
            anim = t.anim == null ? "" : t.anim; x = t.x; y = t.y;
            n = t.text.length(); color = t.color;
            mk = StudioProject.moveKeys(t.moveKeys);
            span = new SpannableString(t.text);
            // Text is at least 8 px high.
            span.setSpan(new AbsoluteSizeSpan(Math.max(8, Math.round(t.size * h))), 0, n,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(t.color), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String[] ff = StudioProject.fontOf(t.font);
            if (t.font != null && !t.font.isEmpty())
                span.setSpan(new TypefaceSpan(ff[0]), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Bold applies whenever the font's style part is non-empty.
            if (!ff[1].isEmpty()) span.setSpan(new StyleSpan(Typeface.BOLD), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (t.box) span.setSpan(new BackgroundColorSpan(0x99000000), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            on = new StaticOverlaySettings.Builder().setBackgroundFrameAnchor(t.x, t.y).build();
            off = new StaticOverlaySettings.Builder().setBackgroundFrameAnchor(t.x, t.y).setAlphaScale(0f).build();
        }

        /** Under the "type" animation, the not-yet-typed tail is drawn transparent. */
        @Override public SpannableString getText(long time) {
            if (!"type".equals(anim)) return span;
            // Index 3 of the animation values is the typed fraction. For example, 0.5 of a
            // 10-letter text keeps 5.
            int keep = Math.round(n * StudioProject.animAt(anim, (time - fromUs) / 1000L, (toUs - fromUs) / 1000L)[3]);
            if (keep >= n) return span;
            // The partly typed span is rebuilt only when the visible count changes.
            if (keep == typedN) return typed;
            typed = new SpannableString(span); typedN = keep;
            // Colour 0 is fully transparent, so untyped letters still take their space and the
            // typed text does not shift as it grows.
            typed.setSpan(new ForegroundColorSpan(0), Math.max(0, keep), n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return typed;
        }

        @Override public OverlaySettings getOverlaySettings(long time) {
            if (time < fromUs || time >= toUs) return off;
            // Without an animation or move keys, the static pose is reused.
            if (anim.isEmpty() && mk.length == 0) return on;
            long el = (time - fromUs) / 1000L, dur = (toUs - fromUs) / 1000L;
            float[] m = StudioProject.moveAt(mk, el, x, y);
            return animSettings(anim, m[0], m[1], el, dur, 1f, m[2]);
        }
    }

    /** Picture overlay, sized by the text's size against the output height. */
    static final class Pic extends BitmapOverlay {
        private final Bitmap bmp;
        private final long fromUs, toUs; private final String anim; private float x, y, op;
        private final float[][] mk;
        private final StaticOverlaySettings on, off;
        private Pic(Bitmap bmp, StudioProject.Text t, long ofs) {
            this.bmp = bmp; fromUs = (t.atMs - ofs) * 1000L; toUs = (t.end() - ofs) * 1000L;
            // Pictures ignore the "type" animation.
            anim = t.anim == null || "type".equals(t.anim) ? "" : t.anim;
            x = t.x; y = t.y;
            mk = StudioProject.moveKeys(t.moveKeys);
            op = Math.max(0f, Math.min(1f, t.opacity));
            on = new StaticOverlaySettings.Builder().setBackgroundFrameAnchor(t.x, t.y).setAlphaScale(op).build();
            off = new StaticOverlaySettings.Builder().setBackgroundFrameAnchor(t.x, t.y).setAlphaScale(0f).build();
        }
        static Pic make(Context ctx, StudioProject.Text t, long ofs, int h) {
            try (InputStream in = ctx.getContentResolver().openInputStream(
                    Uri.parse(t.imageUri))) {
                Bitmap src = BitmapFactory.decodeStream(in);
                if (src == null) return null; /* a vanished file must not kill the export */
                // For example, size 0.2 at h 1080 gives ph 216, and an 800x600 source then gives
                // pw 288.
                int ph = Math.max(16, Math.round(t.size * h));
                int pw = Math.max(16, Math.round(ph * (float) src.getWidth() / src.getHeight()));
                return new Pic(ShapeMask.apply(
                        Bitmap.createScaledBitmap(src, pw, ph, true),
                        t.mask, t.maskSoft), t, ofs);
            } catch (Exception e) { return null; }
        }
        @Override public Bitmap getBitmap(long time) { return bmp; }

        @Override public OverlaySettings getOverlaySettings(long time) {
            if (time < fromUs || time >= toUs) return off;
            if (anim.isEmpty() && mk.length == 0) return on;
            long el = (time - fromUs) / 1000L, dur = (toUs - fromUs) / 1000L;
            float[] m = StudioProject.moveAt(mk, el, x, y);
            // Opacity is passed as the alpha factor, so an animated picture never exceeds its own
            // opacity.
            return animSettings(anim, m[0], m[1], el, dur, op, m[2]);
        }
    }
}
