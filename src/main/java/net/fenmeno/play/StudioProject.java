package net.fenmeno.play;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timeline model + saved-project serialisation for the editor — clips, texts,
 * sounds, look values, and the edit maths.
 */
final class StudioProject {

    /** A video clip on the timeline, with its adjustable edit values. */
    static final class Clip {
        String uri;
        String name;
        /** {@link #VIDEO} or {@link #IMAGE} (a photo holds for its length). */
        int kind;
        long durMs;
        /** Source trim range. */
        long inMs, outMs;
        /** Playback speed multiplier. */
        float speed = 1f;
        /** Volume multiplier, 0 = mute. */
        float volume = 1f;
        /** Pitch multiplier. */
        float pitch = 1f;
        /** Noise reduction level, 0 = off. */
        int denoise;
        /** Rotation setting. */
        int rotate;
        boolean flip;
        /**
         * Volume keyframes: {@code "atMs:vol;..."}, sorted. Empty = the flat
         * {@link #volume}.
         */
        String volKeys = "";
        /** Ken Burns preset, one of {@link #KB}; "" = off. */
        String kb = "";
        /**
         * Chroma key: 0 = off, else the colour to drop. {@link #keySim} is how
         * wide a range of that colour counts as the backdrop, {@link #keySmooth}
         * feathers the matte edge, {@link #keySpill} tames colour spill on the
         * subject, {@link #keyBg} is the colour shown through instead.
         */
        int keyColor;
        float keySim = 0.12f;
        float keySmooth = 0.1f;
        float keySpill = 0.6f;
        int keyBg = 0xFF000000;
        /** A picture/video shown behind keyed pixels; null = the {@link #keyBg} colour. */
        String keyBgUri;
        /** Crossfade from the previous clip, ms (0 = hard cut). */
        long xfadeMs;
        /** Transition kind, one of {@link #XF_KINDS}; "" = crossfade. */
        String xfKind = "";
        /** Speed ramp style, one of {@link #RAMPS}; "" = flat. */
        String ramp = "";
        /** Source this clip is a reversal of; null = not reversed. */
        String revOf;
        long revIn, revOut;
        /** Built-in filter name, "" = none. */
        String filter = "";
        /** 3D LUT file for the colour grade; null = none. */
        String lutUri;
        String lutName;
        /** Colour adjustments. */
        float bright, contrast, sat, warm;
        /** Fade in/out at the clip's ends, ms. */
        long fadeInMs, fadeOutMs;

        /** Length on the timeline after trims and speed. */
        long len() {
            if (ramp != null && !ramp.isEmpty()) {
                long span = outMs - inMs;
                double d = 0;
                for (int i = 0; i < StudioProject.STEPS; i++) {
                    double f = (i + 0.5) / StudioProject.STEPS;
                    // Each of the STEPS samples covers an equal slice of source and plays for
                    // slice / (speed × ramp) ms. The sum is the clip's timeline length. Example: a
                    // 2400 ms span on "speedup" at speed 1 plays in about 1320 ms.
                    d += span / (double) StudioProject.STEPS / (speed * StudioProject.rampAt(ramp, f));
                }
                return Math.max(1, Math.round(d));
            }
            // Flat case: 3000 ms of source at speed 2 gives 1500 ms. The floor of 1 keeps every
            // clip at least 1 ms long on the timeline.
            return Math.max(1, Math.round((outMs - inMs) / speed));
        }

        Clip copy() {
            Clip c = new Clip();
            c.uri = uri;
            c.name = name;
            c.kind = kind;
            c.durMs = durMs;
            c.inMs = inMs;
            c.outMs = outMs;
            c.speed = speed;
            c.volume = volume;
            c.pitch = pitch;
            c.denoise = denoise;
            c.rotate = rotate;
            c.flip = flip;
            c.ramp = ramp;
            c.xfadeMs = xfadeMs;
            c.xfKind = xfKind;
            c.revOf = revOf;
            c.revIn = revIn;
            c.revOut = revOut;
            c.volKeys = volKeys;
            c.kb = kb;
            c.keyColor = keyColor;
            c.keySim = keySim;
            c.keySmooth = keySmooth;
            c.keySpill = keySpill;
            c.keyBg = keyBg;
            c.keyBgUri = keyBgUri;
            c.filter = filter;
            c.lutUri = lutUri;
            c.lutName = lutName;
            c.bright = bright;
            c.contrast = contrast;
            c.sat = sat;
            c.warm = warm;
            c.fadeInMs = fadeInMs;
            c.fadeOutMs = fadeOutMs;
            return c;
        }

        /**
         * Source ms reached after {@code ms} of played clip time: linear
         * {@code ms * speed}, or — under a ramp — the discretised integral of the
         * speed curve over its STEPS frames.
         */
        long srcAt(long ms) {
            // The result is relative to inMs, and callers add inMs themselves. Example: 500 ms
            // played at speed 2 reaches 1000 ms into the source.
            if (ramp == null || ramp.isEmpty()) return Math.round(ms * speed);
            long span = outMs - inMs;
            double acc = 0;
            for (int i = 0; i < StudioProject.STEPS; i++) {
                double f = (i + 0.5) / StudioProject.STEPS;
                double d = span / (double) StudioProject.STEPS / (speed * StudioProject.rampAt(ramp, f));
                // The played time ms falls inside step i. The result is that step's source start
                // plus the same fraction of its source slice. This walks the same samples as
                // len(), so the two agree.
                if (acc + d >= ms) return Math.round(i * span / (double) StudioProject.STEPS
                        + (ms - acc) / d * (span / (double) StudioProject.STEPS));
                acc += d;
            }
            // Past the played length the whole span is returned, so the result never exceeds outMs
            // - inMs.
            return span;
        }
    }

    /** A text element with a start time on the movie. */
    static final class Text {
        String text = "Text";
        long atMs;
        long durMs = 3000;
        /** Size as a fraction of the frame. */
        float size = 0.07f;
        /** -1..1 position on the x/y axes of the canvas. */
        float x = 0f, y = -0.7f;
        int color = -1;
        boolean box = true;
        /**
         * Entrance animation: "" = none, "fade", "pop" (scales from small),
         * "slide" (slides into place), "type" (letters appear one by one).
         */
        String anim = "";
        /** Typeface: "" = the default face, "bold" / "serif" / "serif-bold"
         *  / "mono" / "condensed" / "cursive" / "casual". */
        String font = "";
        /**
         * Keyframed motion: {@code "atMs:x:y:size;..."} sorted, eased between
         * points. Empty = the plain x/y.
         */
        String moveKeys = "";
        float opacity = 1f;
        /** Blend mode, "" = plain. */
        String blend = "";
        /** Mask setting, "" = none. */
        String mask = "";
        /** Split-screen setting, "" = none. */
        String split = "";
        /** Soft mask edge. */
        boolean maskSoft;
        /** Picture shown by this element; null = none. */
        String imageUri;
        /** Video shown by this element; vidInMs/vidDurMs are its in-point and
         *  length. Null = none. */
        String videoUri;
        long vidInMs, vidDurMs;

        long end() {
            return atMs + durMs;
        }
    }

    /** An audio element on the music or voice lane. */
    static final class Sound {
        String uri;
        String name;
        long durMs;
        /** Position on the timeline. */
        long atMs;
        /** Source trim range. */
        long inMs, outMs;
        float volume = 1f;
        long fadeInMs, fadeOutMs;
        int denoise;

        Sound copy() {
            Sound s = new Sound();
            s.uri = uri;
            s.name = name;
            s.durMs = durMs;
            s.atMs = atMs;
            s.inMs = inMs;
            s.outMs = outMs;
            s.volume = volume;
            s.fadeInMs = fadeInMs;
            s.fadeOutMs = fadeOutMs;
            s.denoise = denoise;
            return s;
        }

        long end() {
            return atMs + len();
        }

        long len() {
            // A sound has no speed, so its timeline length is just its source range.
            return outMs - inMs;
        }
    }

    /** Clip kinds. */
    static final int VIDEO = 0, IMAGE = 1;

    /** Minimum meaningful clip length. */
    static final long MIN = 100;

    /** Samples a speed ramp is integrated over. */
    static final int STEPS = 24;

    /** Entrance animations. */
    static final String[] ANIMS = {"", "fade", "pop", "slide", "type"};
    static final String[] ANIM_NAMES = {"None", "Fade in and out", "Pop in", "Slide up", "Typewriter"};

    /** Speed ramp styles. */
    static final String[] RAMPS = {"", "slowmid", "speedup", "slowdown", "bullet", "montage"};
    static final String[] RAMP_NAMES = {"None", "Slow-mo in the middle", "Speed up", "Slow down", "Bullet time",
            "Montage (fast, slow, fast)"};

    /** Transition kinds, "" = crossfade. */
    static final String[] XF_KINDS = {"", "slideL", "slideR", "slideU", "slideD", "zoom", "spin", "squeeze"};
    static final String[] XF_NAMES = {"Crossfade", "Slide left", "Slide right", "Slide up", "Slide down", "Zoom out",
            "Spin away", "Squeeze (wipe)"};

    /** Built-in text fonts (the "font" field), name shown in the grid. */
    static final String[] FONTS = {"", "bold", "serif", "serif-bold", "mono",
            "condensed", "cursive", "casual"};
    static final String[] FONT_NAMES = {"Default", "Bold", "Serif", "Serif bold",
            "Typewriter", "Condensed", "Handwriting", "Casual"};

    /** Typeface family + bold flag ("b") for a font key. */
    static String[] fontOf(String font) {
        // An unknown or null key falls back to plain sans-serif. "condensed" also carries the bold
        // flag.
        switch (font == null ? "" : font) {
            case "bold": return new String[]{"sans-serif", "b"};
            case "serif": return new String[]{"serif", ""};
            case "serif-bold": return new String[]{"serif", "b"};
            case "mono": return new String[]{"monospace", ""};
            case "condensed": return new String[]{"sans-serif-condensed", "b"};
            case "cursive": return new String[]{"cursive", ""};
            case "casual": return new String[]{"casual", ""};
            default: return new String[]{"sans-serif", ""};
        }
    }

    static final String[] KB = {"", "in", "out", "left", "right", "up", "down"};
    static final String[] KB_NAMES = {"Off", "Slow zoom in", "Slow zoom out", "Pan left", "Pan right", "Pan up", "Pan down"};
    /** Ken Burns pose {zoom, x, y} at clip progress p 0..1, eased. */
    static float[] kbAt(String kb, float p) {
        float c = Math.max(0, Math.min(1, p));
        // Smoothstep easing: at p = 0.5 the "in" preset is at zoom 1.1.
        p = c * c * (3 - 2 * c);
        switch (kb == null ? "" : kb) {
            case "in": return new float[]{1f + 0.2f * p, 0f, 0f};
            case "out": return new float[]{1.2f - 0.2f * p, 0f, 0f};
            case "left": return new float[]{1.15f, 0.12f - 0.24f * p, 0f};
            case "right": return new float[]{1.15f, -0.12f + 0.24f * p, 0f};
            case "up": return new float[]{1.15f, 0f, -0.12f + 0.24f * p};
            case "down": return new float[]{1.15f, 0f, 0.12f - 0.24f * p};
            default: return new float[]{1f, 0f, 0f};
        }
    }

    /**
     * Entrance animation → {opacity, scale, y slide as fraction of text size,
     * visible fraction of the letters}, for animation age {@code t} and lifetime
     * {@code dur} (both ms). Also folds in the last ~300ms fade-out.
     */
    static float[] animAt(String anim, long t, long dur) {
        if (anim == null || anim.isEmpty()) return new float[]{1f, 1f, 0f, 1f};
        // The entrance takes 400 ms and the exit the last 300 ms; both clamp to 0..1.
        float enter = Math.max(0, Math.min(1, t / 400f));
        float exit = Math.max(0, Math.min(1, (dur - t) / 300f));
        float fade = enter * exit;
        switch (anim) {
            case "pop": {
                float e = enter - 1;
                // This overshoots past 1 before settling. At enter 0, s is 0 (scale 0.5); at enter
                // 1, s is 1 (scale 1).
                float s = 1 + 2.70158f * e * e * e + 1.70158f * e * e; // easeOutBack
                // Opacity reaches full halfway through the entrance, at 200 ms.
                return new float[]{Math.min(1, enter * 2) * exit, s * 0.5f + 0.5f, 0f, 1f};
            }
            case "slide": {
                float k = 1 - enter;
                float eo = 1 - k * k * k; // easeOutCubic
                return new float[]{enter * exit, 1f, -0.12f * (1 - eo), 1f};
            }
            case "type":
                return new float[]{exit, 1f, 0f,
                    Math.max(0, Math.min(1, t / (float) Math.max(300L, Math.min(1500L, dur / 2L))))};
            default:
                return new float[]{fade, 1f, 0f, 1f};
        }
    }

    /**
     * Speed ramps → a speed multiplier (×) for progress 0..1: speed-up,
     * slow-down, the montage, slow-in-the-middle and bullet time.
     */
    static float rampAt(String style, double f) {
        // b is a bell around the clip's middle: 1 at f = 0.5, about 0.37 at 0.35 and 0.65, and
        // near 0 at the ends.
        double b = Math.exp(-Math.pow((f - 0.5) / 0.15, 2));
        switch (style == null ? "" : style) {
            case "speedup": return (float) (1 + 2 * f);
            case "slowdown": return (float) (1 - 0.7 * f);
            // Over the 24 samples, 14 run fast at ×2.5 and 10 slow at ×0.5, so the clip comes out
            // about 1.07 times its flat length.
            case "montage": return (float) (f < 0.3 || f >= 0.7 ? 2.5 : 0.5);
            case "bullet": return (float) (2 - 1.75 * b);              // ×2 into ×0.25
            case "slowmid": return (float) (1 - 0.7 * b);              // slow-mo moment
            default: return 1f;
        }
    }

    final List<Text> texts = new ArrayList<>();
    final List<Clip> clips = new ArrayList<>();
    final List<Sound> music = new ArrayList<>();
    final List<Sound> voice = new ArrayList<>();
    /** h264 or hevc. */
    String codec = "h264";
    /** Render aspect: "original" (the source's shape) or a ratio like "16:9". */
    String aspect = "original";
    /** Fill the canvas by cropping, vs fit whole with letterbox bars. */
    boolean fill = false;
    /** Blurred backdrop. */
    boolean blur = false;
    /** Ducking on/off for {@link #soundGain}. */
    boolean duck = true;
    /** Output size of the shorter edge in px. */
    int height = 1080, fps = 30, quality = 1;
    /** Target file size in MB (0 = quality-based bitrate). */
    int targetMb = 0;
    /** Source media size; 0 = unknown. */
    int srcW, srcH;

    /**
     * The volume keyframe envelope as breakpoints sorted by time — "atMs:vol"
     * pairs joined by ';'. Parsed defensively (bad pairs drop, volume clamps).
     */
    static float[][] volKeys(String keys) {
        ArrayList<float[]> out = new ArrayList<>();
        if (keys != null) for (String p : keys.split(";")) {
            String[] v = p.split(":");
            if (v.length != 2) continue;
            try {
                // Time is kept as parsed, and volume clamps to 0..2. A pair that fails to parse
                // drops without affecting the rest.
                out.add(new float[]{Float.parseFloat(v[0]),
                    Math.max(0, Math.min(2, Float.parseFloat(v[1])))});
            } catch (NumberFormatException e) {
                // drop
            }
        }
        Collections.sort(out, (a, b) -> Float.compare(a[0], b[0]));
        return out.toArray(new float[0][]);
    }

    static String volKeysStr(float[][] keys) {
        StringBuilder sb = new StringBuilder();
        for (float[] k : keys) {
            if (sb.length() > 0) sb.append(';');
            // Time rounds to whole ms and volume to two decimals, e.g. 0.456 → 0.46, so a saved
            // envelope can differ slightly from the one in memory.
            sb.append(Math.round(k[0])).append(':').append(Math.round(k[1] * 100) / 100f);
        }
        return sb.toString();
    }

    /** Envelope value at clip-local time {@code ms}, holding first/last outside. */
    static float volAt(float[][] keys, long ms) {
        // An empty envelope yields 1, a neutral factor.
        if (keys.length == 0) return 1f;
        if (ms <= keys[0][0]) return keys[0][1];
        if (ms >= keys[keys.length - 1][0]) return keys[keys.length - 1][1];
        for (int i = 0; i < keys.length - 1; i++) {
            if (ms < keys[i + 1][0]) {
                // Max(1, …) avoids a division by zero when two keys share a time. Interpolation is
                // linear here, unlike the eased moveAt.
                float f = (ms - keys[i][0]) / Math.max(1, keys[i + 1][0] - keys[i][0]);
                return keys[i][1] + (keys[i + 1][1] - keys[i][1]) * f;
            }
        }
        return 1f;
    }

    /** Set (or move to) the keyframe at {@code atMs}; keys within 100 ms merge. */
    static String setVolKey(String keys, long atMs, float vol) {
        ArrayList<float[]> out = new ArrayList<>();
        // Keys more than 100 ms from atMs survive. One exactly 100 ms away is replaced here, while
        // setMoveKey keeps it.
        for (float[] k : volKeys(keys)) if (Math.abs(k[0] - atMs) > 100) out.add(k);
        out.add(new float[]{atMs, vol});
        Collections.sort(out, (a, b) -> Float.compare(a[0], b[0]));
        return volKeysStr(out.toArray(new float[0][]));
    }

    /**
     * Pan/zoom keyframes sorted by time — "atMs:x:y:zoom" joined by ';'.
     * Parsed defensively like the volume envelope.
     */
    static float[][] moveKeys(String keys) {
        ArrayList<float[]> out = new ArrayList<>();
        if (keys != null) for (String p : keys.split(";")) {
            String[] v = p.split(":");
            if (v.length != 4) continue;
            try {
                out.add(new float[]{Float.parseFloat(v[0]), Float.parseFloat(v[1]),
                    Float.parseFloat(v[2]), Float.parseFloat(v[3])});
            } catch (NumberFormatException e) {
                // drop
            }
        }
        out.sort((a, b) -> Float.compare(a[0], b[0]));
        return out.toArray(new float[0][]);
    }

    /** Set (or move to) the pan/zoom keyframe at {@code atMs}; near keys merge. */
    static String setMoveKey(String keys, long atMs, float x, float y, float zoom) {
        ArrayList<float[]> out = new ArrayList<>();
        // Keys 100 ms or more away survive, unlike setVolKey, which drops one at exactly 100 ms.
        for (float[] k : moveKeys(keys)) if (Math.abs(k[0] - atMs) >= 100) out.add(k);
        out.add(new float[]{atMs, x, y, zoom});
        StringBuilder sb = new StringBuilder();
        for (float[] k : out) {
            if (sb.length() > 0) sb.append(';');
            sb.append(Math.round(k[0])).append(':').append(k[1]).append(':')
                .append(k[2]).append(':').append(k[3]);
        }
        // The new key was appended unsorted, and sortKeys reparses the string to put it in time
        // order.
        return sortKeys(sb.toString());
    }

    private static String sortKeys(String keys) {
        float[][] sorted = moveKeys(keys);
        StringBuilder sb = new StringBuilder();
        for (float[] k : sorted) {
            if (sb.length() > 0) sb.append(';');
            sb.append(Math.round(k[0])).append(':').append(k[1]).append(':')
                .append(k[2]).append(':').append(k[3]);
        }
        return sb.toString();
    }

    /**
     * Pan/zoom at clip-local {@code ms} → {x, y, zoom}, eased between keys and
     * holding the first/last outside. With no keys it is {defX, defY, 1}.
     */
    static float[] moveAt(float[][] keys, long ms, float defX, float defY) {
        if (keys == null || keys.length == 0) return new float[]{defX, defY, 1f};
        if (ms <= keys[0][0]) return new float[]{keys[0][1], keys[0][2], keys[0][3]};
        for (int i = 1; i < keys.length; i++) {
            if (ms <= keys[i][0]) {
                // The same guard against two keys at one time.
                float f = (ms - keys[i - 1][0]) / Math.max(1, keys[i][0] - keys[i - 1][0]);
                float e = f * f * (3 - 2 * f); // smoothstep — the glide eases in/out
                return new float[]{
                    keys[i - 1][1] + (keys[i][1] - keys[i - 1][1]) * e,
                    keys[i - 1][2] + (keys[i][2] - keys[i - 1][2]) * e,
                    keys[i - 1][3] + (keys[i][3] - keys[i - 1][3]) * e,
                };
            }
        }
        return new float[]{keys[keys.length - 1][1], keys[keys.length - 1][2], keys[keys.length - 1][3]};
    }

    long duration() {
        long sum = 0;
        for (Clip c : clips) sum += c.len();
        return sum;
    }

    long startOf(int i) {
        long at = 0;
        for (int k = 0; k < i; k++) at += clips.get(k).len();
        return at;
    }

    /** Clip index under timeline position {@code ms}. */
    int clipAt(long ms) {
        long at = 0;
        for (int i = 0; i < clips.size(); i++) {
            at += clips.get(i).len();
            if (ms < at) return i;
        }
        // Past the end the last clip is returned; with no clips this is -1.
        return clips.size() - 1;
    }

    void add(int at, Clip c) {
        // Out-of-range positions clamp to the ends instead of throwing.
        clips.add(Math.max(0, Math.min(clips.size(), at)), c);
    }

    /** Split the clip under {@code ms} into two at that point; false = too short to split. */
    boolean split(long ms) {
        int i = clipAt(ms);
        // clipAt gives -1 only for an empty list. Past the end it gives the last clip, where into
        // exceeds len() and the MIN check refuses.
        if (i < 0) return false;
        Clip c = clips.get(i);
        long into = ms - startOf(i);
        if (into < MIN || c.len() - into < MIN) return false;
        long srcAt = c.inMs + c.srcAt(into); // source ms at the cut — speed/ramp aware
        Clip second = c.copy();
        c.outMs = srcAt;
        second.inMs = srcAt;
        // The ramp curve is laid over a clip's whole span, so keeping it would replay the full
        // curve on each half. Both halves become flat-speed instead.
        second.ramp = "";
        c.ramp = "";
        // The cut is no clip edge: the fade-in and crossfade stay on the first half, the fade-out
        // on the second, whose volume keys move to its own start.
        second.fadeInMs = 0; second.xfadeMs = 0; c.fadeOutMs = 0;
        float[][] keys = volKeys(c.volKeys);
        for (float[] k : keys) k[0] -= into;
        second.volKeys = volKeysStr(keys);
        clips.add(i + 1, second);
        return true;
    }

    /** Remove clip {@code i}; false if out of range. */
    boolean remove(int i) {
        if (i < 0 || i >= clips.size()) return false;
        clips.remove(i);
        return true;
    }

    /** Duplicate clip {@code i} in place; false if out of range. */
    boolean duplicate(int i) {
        if (i < 0 || i >= clips.size()) return false;
        clips.add(i + 1, clips.get(i).copy());
        return true;
    }

    /** Move clip {@code i} by {@code delta}; false when out of range. */
    boolean moveBy(int i, int delta) {
        int to = i + delta;
        if (i < 0 || i >= clips.size() || to < 0 || to >= clips.size()) return false;
        // to is applied after the removal, so moving by +1 lands after the former neighbour:
        // moveBy(0, 1) on A,B,C gives B,A,C.
        clips.add(to, clips.remove(i));
        return true;
    }

    /** Set clip {@code i}'s source range, clamped to the source length and a
     *  minimum keep. Returns false if nothing changed. */
    boolean trim(int i, long in, long out) {
        if (i < 0 || i >= clips.size()) return false;
        Clip c = clips.get(i);
        // An IMAGE has no natural length, so its source is treated as one hour (3,600,000 ms), the
        // same ceiling freeze and crossfades use.
        long src = c.kind == IMAGE ? 3_600_000 : c.durMs;
        // The in point is kept at least MIN before the source end, and the out point at least MIN
        // after in. Example: durMs 5000 with in 4990 gives in 4900 and out 5000.
        long nIn = Math.max(0, Math.min(in, src - MIN));
        long nOut = Math.max(nIn + MIN, Math.min(out, src));
        if (nIn == c.inMs && nOut == c.outMs) return false;
        c.inMs = nIn;
        c.outMs = nOut;
        return true;
    }

    /**
     * Freeze-frame at timeline {@code ms}: splits at the playhead and drops a
     * HOLD (an IMAGE clip of the decoded frame, {@code holdMs} long) between
     * the halves. False only when there are no clips.
     */
    boolean freeze(long ms, String holdUri, long holdMs) {
        int i = clipAt(ms);
        if (i < 0) return false;
        long local = ms - startOf(i);
        // Split only when both halves stay at least MIN long; near an edge the
        // hold goes before or after the clip instead.
        long splitAt = local < MIN || clips.get(i).len() - local < MIN ? -1 : ms;
        // splitAt is -1 when no split is wanted, hence the > 0 tests here and below.
        if (splitAt > 0) split(splitAt);
        Clip hold = new Clip();
        hold.uri = holdUri;
        hold.name = "Freeze frame";
        hold.kind = IMAGE;
        // The same one-hour source ceiling trim uses for an IMAGE, so outMs = holdMs fits.
        hold.durMs = 3_600_000;
        hold.inMs = 0;
        hold.outMs = holdMs;
        // Insertion point: between the halves after a split, after the clip when the playhead sits
        // in its last MIN ms, and before it when in its first MIN ms.
        add(splitAt > 0 || local >= MIN ? i + 1 : i, hold);
        return true;
    }

    /** Put sound {@code s} at {@code atMs} on a lane: a drop inside an element
     *  slides to its end, the sound is trimmed to fit before the next one,
     *  false if less than MIN would remain. */
    static boolean place(List<Sound> lane, Sound s, long atMs) {
        s.atMs = Math.max(0, atMs);
        // Taking s out first lets an element already on the lane be re-placed without colliding
        // with itself. On a false return it stays out of the lane, with atMs already moved.
        lane.remove(s);
        for (Sound b : lane) {
            // The lane is kept sorted by start, so one pass can chain. A drop inside one element
            // slides to its end, and if that lands inside the next element, on to that one's end
            // too.
            if (s.atMs < b.end() && s.atMs + s.len() > b.atMs && s.atMs >= b.atMs) s.atMs = b.end();
        }
        long ceil = Long.MAX_VALUE;
        // ceil is the nearest start at or after the (possibly slid) drop point, and the sound is
        // cut to end there. Example: with elements at 0–2000 and 3000–5000, a 2000 ms sound
        // dropped at 1500 slides to 2000 and is trimmed to 1000 ms.
        for (Sound b : lane) if (b.atMs >= s.atMs) ceil = Math.min(ceil, b.atMs);
        if (ceil != Long.MAX_VALUE && s.atMs + s.len() > ceil) {
            if (ceil - s.atMs < MIN) return false;
            s.outMs = s.inMs + (ceil - s.atMs);
        }
        lane.add(s);
        lane.sort((a, b) -> Long.compare(a.atMs, b.atMs));
        return true;
    }

    /**
     * Sound {@code s}'s gain at sound-local {@code ms}: its fade envelope times,
     * when {@code duck} is on, the dip under every element of {@code leads},
     * ramping down by 0.7 over 0.3s before the element's start and back over
     * 0.3s after its end.
     */
    static float soundGain(Sound s, long ms, List<Sound> leads, boolean duck) {
        float g = StudioLook.fade(ms, s.len(), s.fadeInMs, s.fadeOutMs);
        if (duck && leads != null) {
            // ms is sound-local, so atMs turns it into timeline time to compare with the leads.
            long now = s.atMs + ms;
            float dip = 1f;
            for (Sound v : leads) {
                long a = v.atMs, b = v.end();
                // u is how deep the duck goes. It is 0 more than 300 ms away, rises linearly over
                // the 300 ms before a lead starts, stays 1 while the lead plays, and falls over
                // the 300 ms after. Example: 150 ms before a start u = 0.5, so the dip is 0.65.
                float u = now < a - 300 || now > b + 300 ? 0
                        : now < a ? (now - (a - 300)) / 300f
                        : now <= b ? 1 : ((b + 300) - now) / 300f;
                // Taking the minimum rather than the product means overlapping leads never duck
                // below 0.3.
                dip = Math.min(dip, 1 - 0.7f * u);
            }
            g *= dip;
        }
        return g;
    }

    /**
     * Detach sound: move clip {@code i}'s audio to an audio lane — the music
     * lane if free there, else voice — as an element at the clip's position
     * (volume carries over), leaving a silent clip behind. "" on success, else
     * a reason for the toast.
     */
    String detachSound(int i) {
        if (i < 0 || i >= clips.size()) return "No clip";
        Clip c = clips.get(i);
        if (c.kind != VIDEO) return "Only video clips have sound";
        if (c.volume <= 0) return "This clip is already silent";
        // A Sound has no speed or ramp field and plays its source range at normal rate. Only an
        // unaltered clip maps one-to-one onto it.
        if (Math.abs(c.speed - 1) > 0.001f || (c.ramp != null && !c.ramp.isEmpty())
                || c.revOf != null) return "Set the clip to normal speed (no ramp, not reversed) first";
        Sound s = new Sound();
        s.uri = c.uri;
        s.name = (c.name == null ? "Clip" : c.name) + " (sound)";
        s.durMs = c.durMs;
        s.atMs = startOf(i);
        s.inMs = c.inMs;
        s.outMs = c.outMs;
        s.volume = c.volume;
        // Music is tried first. free() counts an element that ends exactly where another starts as
        // no overlap.
        List<Sound> lane = free(music, s) ? music : free(voice, s) ? voice : null;
        if (lane == null) return "Music and voice are both busy at this time";
        // Added directly: free() has already ruled out any overlap, so no slide or trim is needed.
        // The lane stays sorted by start, as place() expects.
        lane.add(s);
        lane.sort((a, b) -> Long.compare(a.atMs, b.atMs));
        c.volume = 0;
        // A Sound carries only a flat volume, so the clip's envelope does not move to it. The
        // envelope is cleared along with the clip's volume.
        c.volKeys = "";
        return "";
    }

    private static boolean free(List<Sound> lane, Sound s) {
        for (Sound o : lane) {
            if (o.atMs < s.end() && s.atMs < o.end()) return false;
        }
        return true;
    }

    /** Display name of a transition kind; unknown kinds read as the crossfade. */
    static String xfName(String kind) {
        for (int i = 0; i < XF_KINDS.length; i++) {
            // equals on a null kind is false, so null also reads as the crossfade.
            if (XF_KINDS[i].equals(kind)) return XF_NAMES[i];
        }
        return XF_NAMES[0];
    }

    /** Transition pose at progress p 0..1 (eased), eight values for the renderer. */
    static float[] xfPose(String kind, float p) {
        float c = Math.max(0, Math.min(1, p));
        float sq = c * c;
        // e is the smoothstep of the clamped progress. The 0.01 floors below keep those entries
        // above zero.
        float e = (3 - 2 * c) * sq;
        switch (kind == null ? "" : kind) {
            case "squeeze": return new float[]{1f, Math.max(0.01f, 1 - e), 1f, 0f, -1f, 0f, -1f, 0f};
            case "slideD": return new float[]{1f, 1f, 1f, 0f, 0f, e, 0f, -e};
            case "slideL": return new float[]{1f, 1f, 1f, 0f, e, 0f, -e, 0f};
            case "slideR": return new float[]{1f, 1f, 1f, 0f, -e, 0f, e, 0f};
            case "slideU": return new float[]{1f, 1f, 1f, 0f, 0f, -e, 0f, e};
            case "spin": {
                float s = 1 - e;
                return new float[]{1 - sq, Math.max(0.01f, s), Math.max(0.01f, s), e * 360f, 0f, 0f, 0f, 0f};
            }
            case "zoom": {
                float s = 1 - e;
                return new float[]{1 - c, Math.max(0.01f, s), Math.max(0.01f, s), 0f, 0f, 0f, 0f, 0f};
            }
            default: return new float[]{1 - c, 1f, 1f, 0f, 0f, 0f, 0f, 0f};
        }
    }

    /** Crossfades as {clip start, length, previous clip index, previous clip's spare source}. */
    List<long[]> crossfades() {
        List<long[]> out = new ArrayList<>();
        long at = 0;
        for (int i = 0; i < clips.size(); i++) {
            Clip c = clips.get(i);
            if (i > 0 && c.xfadeMs > 0) {
                Clip prev = clips.get(i - 1);
                // Spare source after the previous clip's out point, in timeline ms at its speed;
                // an IMAGE gets the one-hour ceiling. Example: durMs 10000, outMs 9000 and speed 2
                // give 500.
                long tail = prev.kind == IMAGE ? 3_600_000 : Math.round((prev.durMs - prev.outMs) / prev.speed);
                // The fade can't outlast the incoming clip or the outgoing clip's spare source,
                // and one under MIN is dropped.
                long ms = Math.min(Math.min(c.xfadeMs, c.len()), tail);
                // at is clip i's timeline start, because its own length is added only after this.
                if (ms >= MIN) out.add(new long[]{at, ms, i - 1, tail});
            }
            at += c.len();
        }
        return out;
    }

    /** Plain video elements inside the movie, by start, without overlaps. */
    List<Text> pips() {
        List<Text> all = new ArrayList<>();
        for (Text t : texts) {
            // Blended video elements, and those starting at or past the movie's end, are left out.
            // A null blend counts as plain.
            if (t.videoUri != null && (t.blend == null || t.blend.isEmpty()) && t.durMs > 0
                    && t.atMs < duration()) all.add(t);
        }
        Collections.sort(all, (a, b) -> Long.compare(a.atMs, b.atMs));
        List<Text> out = new ArrayList<>();
        long freeAt = 0;
        for (Text t : all) {
            // Greedy by start: an element is kept only if it starts once the last kept one has
            // ended. Of overlapping elements, the earliest wins.
            if (t.atMs >= freeAt) {
                out.add(t);
                // The busy span is capped at the movie's end.
                freeAt = Math.min(t.end(), duration());
            }
        }
        return out;
    }

    /** Output {width, height} (even) for the aspect; "original" uses {@code w}×{@code h}. */
    int[] size(int w, int h) {
        float ratio = 16f / 9;
        switch (aspect) {
            case "1:1": ratio = 1f; break;
            case "4:3": ratio = 4f / 3; break;
            case "4:5": ratio = 0.8f; break;
            case "16:9": break;
            case "21:9": ratio = 21f / 9; break;
            case "9:16": ratio = 0.5625f; break;
            default:
                // "original" and any unlisted aspect use the source shape. They fall back to 16:9
                // when the source size is unknown.
                if (w > 0 && h > 0) ratio = (float) w / h;
                break;
        }
        // & ~1 rounds each side down to even, which 4:2:0 video such as H.264 requires. height is
        // the shorter edge: at 1080, "21:9" gives 2520×1080 and "9:16" gives 1080×1920.
        return new int[]{(ratio >= 1 ? Math.round(height * ratio) : height) & ~1,
                (ratio >= 1 ? height : Math.round(height / ratio)) & ~1};
    }

    /** Video bitrate in bits/s: from the target size when set, else from the quality. */
    int bitrate(int w, int h) {
        double bps;
        if (targetMb > 0 && duration() > 0) {
            // leave headroom and room for the audio
            bps = Math.max(300000.0, Math.min(6e7, targetMb * 8e6 / (duration() / 1000.0) * 0.97 - 160000.0));
        } else {
            double k = "hevc".equals(codec) ? 0.65 : 1.0;
            // Example: 1920×1080 at 30 fps and the default 0.11 bpp gives 6,842,880 bits/s. HEVC
            // takes 65% of that, 4,447,872.
            bps = Math.max(500000.0, Math.min(6e7, (double) w * h * fps * bpp() * k));
        }
        return (int) bps;
    }

    /** Bits per pixel for the quality setting. */
    private double bpp() {
        if (quality == 0) return 0.07;
        if (quality == 2) return 0.17;
        return 0.11;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // A marker and format version; fromJson does not read them.
        o.put("format", "pplay-studio");
        o.put("v", 1);
        o.put("aspect", aspect);
        o.put("fill", fill);
        o.put("blur", blur);
        o.put("height", height);
        o.put("fps", fps);
        o.put("quality", quality);
        o.put("codec", codec);
        o.put("targetMb", targetMb);
        o.put("srcW", srcW);
        o.put("srcH", srcH);
        JSONArray cs = new JSONArray();
        for (Clip c : clips) {
            cs.put(new JSONObject().put("uri", c.uri).put("name", c.name).put("kind", c.kind)
                    .put("dur", c.durMs).put("in", c.inMs).put("out", c.outMs).put("speed", c.speed)
                    .put("volume", c.volume).put("pitch", c.pitch).put("denoise", c.denoise)
                    .put("rotate", c.rotate).put("flip", c.flip).put("filter", c.filter)
                    .put("bright", c.bright).put("contrast", c.contrast).put("sat", c.sat)
                    .put("warm", c.warm).put("xfKind", c.xfKind).put("fadeIn", c.fadeInMs)
                    .put("fadeOut", c.fadeOutMs).put("lut", c.lutUri == null ? JSONObject.NULL : c.lutUri)
                    .put("lutName", c.lutName == null ? "" : c.lutName)
                    .put("ramp", c.ramp == null ? "" : c.ramp).put("xfade", c.xfadeMs)
                    .put("revOf", c.revOf == null ? "" : c.revOf).put("revIn", c.revIn)
                    .put("revOut", c.revOut).put("volKeys", c.volKeys == null ? "" : c.volKeys)
                    .put("kb", c.kb == null ? "" : c.kb).put("key", c.keyColor).put("keySim", c.keySim)
                    .put("keySmooth", c.keySmooth).put("keySpill", c.keySpill).put("keyBg", c.keyBg)
                    .put("keyBgUri", c.keyBgUri == null ? "" : c.keyBgUri));
        }
        o.put("clips", cs);
        o.put("duck", duck);
        JSONArray ts = new JSONArray();
        for (Text t : texts) {
            ts.put(new JSONObject().put("text", t.text).put("at", t.atMs).put("dur", t.durMs)
                    .put("size", t.size).put("x", t.x).put("y", t.y).put("color", t.color)
                    .put("font", t.font).put("move", t.moveKeys).put("box", t.box)
                    .put("image", t.imageUri == null ? JSONObject.NULL : t.imageUri)
                    .put("anim", t.anim == null ? "" : t.anim).put("opacity", t.opacity)
                    .put("blend", t.blend == null ? "" : t.blend).put("mask", t.mask == null ? "" : t.mask)
                    .put("split", t.split == null ? "" : t.split).put("maskSoft", t.maskSoft)
                    .put("video", t.videoUri == null ? "" : t.videoUri).put("vidIn", t.vidInMs)
                    .put("vidDur", t.vidDurMs));
        }
        o.put("texts", ts);
        o.put("music", lane(music));
        o.put("voice", lane(voice));
        return o;
    }

    private static JSONArray lane(List<Sound> lane) throws JSONException {
        JSONArray a = new JSONArray();
        for (Sound s : lane) {
            a.put(new JSONObject().put("uri", s.uri).put("name", s.name).put("dur", s.durMs)
                    .put("at", s.atMs).put("in", s.inMs).put("out", s.outMs).put("volume", s.volume)
                    .put("fadeIn", s.fadeInMs).put("fadeOut", s.fadeOutMs).put("denoise", s.denoise));
        }
        return a;
    }

    static StudioProject fromJson(JSONObject o) throws JSONException {
        StudioProject p = new StudioProject();
        p.aspect = o.optString("aspect", "original");
        p.fill = o.optBoolean("fill");
        p.blur = o.optBoolean("blur");
        p.height = o.optInt("height", 1080);
        p.fps = o.optInt("fps", 30);
        p.quality = o.optInt("quality", 1);
        p.codec = o.optString("codec", "h264");
        p.targetMb = o.optInt("targetMb");
        p.srcW = o.optInt("srcW");
        p.srcH = o.optInt("srcH");
        JSONArray cs = o.optJSONArray("clips");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject j = cs.getJSONObject(i);
            Clip c = new Clip();
            // A missing uri throws and aborts the whole load. Most other fields fall back to the
            // field's own default.
            c.uri = j.getString("uri");
            c.name = j.optString("name");
            c.kind = j.optInt("kind");
            c.durMs = j.optLong("dur");
            c.inMs = j.optLong("in");
            c.outMs = j.optLong("out");
            c.speed = (float) j.optDouble("speed", 1.0);
            c.volume = (float) j.optDouble("volume", 1.0);
            c.pitch = (float) j.optDouble("pitch", 1.0);
            c.denoise = j.optInt("denoise");
            c.rotate = j.optInt("rotate");
            c.flip = j.optBoolean("flip");
            c.filter = j.optString("filter", "");
            c.bright = (float) j.optDouble("bright", 0.0);
            c.contrast = (float) j.optDouble("contrast", 0.0);
            c.sat = (float) j.optDouble("sat", 0.0);
            c.warm = (float) j.optDouble("warm", 0.0);
            c.fadeInMs = j.optLong("fadeIn");
            c.fadeOutMs = j.optLong("fadeOut");
            // A JSON null or a missing key gives null, matching how toJson writes no LUT.
            c.lutUri = j.isNull("lut") ? null : j.optString("lut", null);
            c.lutName = j.optString("lutName", "");
            c.ramp = j.optString("ramp", "");
            c.xfadeMs = j.optLong("xfade");
            c.xfKind = j.optString("xfKind", "");
            String rev = j.optString("revOf", "");
            // toJson writes "" for no reversal, so "" reads back as null.
            c.revOf = rev.isEmpty() ? null : rev;
            c.revIn = j.optLong("revIn");
            c.revOut = j.optLong("revOut");
            c.volKeys = j.optString("volKeys", "");
            c.kb = j.optString("kb", "");
            c.keyColor = j.optInt("key");
            c.keySim = (float) j.optDouble("keySim", 0.12);
            c.keySmooth = (float) j.optDouble("keySmooth", 0.1);
            c.keySpill = (float) j.optDouble("keySpill", 0.6);
            c.keyBg = j.optInt("keyBg", 0xFF000000);
            String bg = j.optString("keyBgUri", "");
            c.keyBgUri = bg.isEmpty() ? null : bg;
            p.clips.add(c);
        }
        p.duck = o.optBoolean("duck", true);
        JSONArray ts = o.optJSONArray("texts");
        for (int i = 0; ts != null && i < ts.length(); i++) {
            JSONObject j = ts.getJSONObject(i);
            Text t = new Text();
            t.text = j.optString("text", "Text");
            t.atMs = j.optLong("at");
            t.durMs = j.optLong("dur", 3000L);
            t.size = (float) j.optDouble("size", 0.07);
            t.x = (float) j.optDouble("x", 0.0);
            t.y = (float) j.optDouble("y", -0.7);
            t.color = j.optInt("color", -1);
            t.box = j.optBoolean("box", true);
            // toJson saves an absent image as JSON null.
            t.imageUri = j.isNull("image") ? null : j.optString("image", null);
            t.anim = j.optString("anim", "");
            t.font = j.optString("font", "");
            t.moveKeys = j.optString("move", "");
            t.opacity = (float) j.optDouble("opacity", 1.0);
            t.blend = j.optString("blend", "");
            t.mask = j.optString("mask", "");
            t.split = j.optString("split", "");
            t.maskSoft = j.optBoolean("maskSoft");
            String video = j.optString("video", "");
            // Empty means no video, and its in-point and length are read only along with it.
            if (!video.isEmpty()) {
                t.videoUri = video;
                t.vidInMs = j.optLong("vidIn");
                t.vidDurMs = j.optLong("vidDur");
            }
            p.texts.add(t);
        }
        readLane(o.optJSONArray("music"), p.music);
        readLane(o.optJSONArray("voice"), p.voice);
        return p;
    }

    private static void readLane(JSONArray a, List<Sound> lane) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Sound s = new Sound();
            s.uri = j.getString("uri");
            s.name = j.optString("name");
            s.durMs = j.optLong("dur");
            s.atMs = j.optLong("at");
            s.inMs = j.optLong("in");
            s.outMs = j.optLong("out");
            s.volume = (float) j.optDouble("volume", 1.0);
            s.fadeInMs = j.optLong("fadeIn");
            s.fadeOutMs = j.optLong("fadeOut");
            s.denoise = j.optInt("denoise");
            lane.add(s);
        }
    }
}
