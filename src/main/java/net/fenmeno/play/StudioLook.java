package net.fenmeno.play;

/**
 * Colour looks for clips: a preset filter plus saturation, contrast, warmth,
 * brightness and fades, all expressed as one 4×4 colour matrix.
 */
final class StudioLook {

    private StudioLook() {}

    /**
     * FILTERS and FILTER_NAMES match by index. The empty key means no filter.
     */
    static final String[] FILTERS = {"", "vivid", "bw", "sepia", "warm", "cool", "film", "noir"};
    static final String[] FILTER_NAMES = {"None", "Vivid", "Black & white", "Sepia",
            "Warm", "Cool", "Faded film", "Noir"};

    static boolean isPlain(StudioProject.Clip c) {
        return (c.filter == null || c.filter.isEmpty())
                && c.bright == 0 && c.contrast == 0 && c.sat == 0 && c.warm == 0
                && c.fadeInMs <= 0 && c.fadeOutMs <= 0;
    }

    /** Row-major 4x4: out = M · [r g b 1]. */
    static float[] id() { return new float[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1}; }

    /**
     * Used on column vectors, mul(a, b) applies b first and then a.
     */
    static float[] mul(float[] a, float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            float s = 0; for (int k = 0; k < 4; k++) s += a[i*4+k] * b[k*4+j];
            r[i*4+j] = s;
        }
        return r;
    }

    /** out = kr*r + t … per-channel scale plus one offset added to all channels. */
    static float[] scaleAdd(float kr, float kg, float kb, float t) {
        return new float[]{kr,0,0,t, 0,kg,0,t, 0,0,kb,t, 0,0,0,1};
    }

    static float[] saturation(float s) {
        float wr = 0.2126f, wg = 0.7152f, wb = 0.0722f;
        // These are Rec. 709 luma weights. At s=0 every channel becomes luma, and at s=1 this is
        // the identity.
        float a = (1-s)*wr + s, b = (1-s)*wg, c = (1-s)*wb;
        float d = (1-s)*wr, e = (1-s)*wg + s, f = (1-s)*wb;
        float g = (1-s)*wr, h = (1-s)*wg, i = (1-s)*wb + s;
        return new float[]{a,b,c,0, d,e,f,0, g,h,i,0, 0,0,0,1};
    }

    static float[] contrast(float c) {
        // For example, c=0.5 gives s=1.5 and off=-0.25, so 0.5 stays 0.5 while 1.0 maps to 1.25.
        float s = c + 1, off = (1 - s) * 0.5f;   // pivot at mid-grey
        return scaleAdd(s, s, s, off);
    }

    static float[] preset(String key) {
        if (key == null) key = "";
        switch (key) {
            case "vivid":   return mul(contrast(0.15f), saturation(1.4f));
            case "warm":    return scaleAdd(1.08f, 1.0f, 0.88f, 0f);
            case "cool":    return scaleAdd(0.90f, 1.0f, 1.10f, 0f);
            case "bw":      return saturation(0f);
            case "sepia":   return new float[]{
                    0.393f, 0.769f, 0.189f, 0, 0.349f, 0.686f, 0.168f, 0,
                    0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 1};
            case "film":    return mul(scaleAdd(0.85f, 0.85f, 0.82f, 0.08f), saturation(0.75f));
            case "noir":    return mul(contrast(0.35f), saturation(0f));
            default:        return id();
        }
    }

    /** Fade gain in [0,1] at posMs within a clip of length len: ramps up over
     *  fadeInMs, down over the last fadeOutMs, the smaller of the two wins. */
    static float fade(long posMs, long len, long fadeInMs, long fadeOutMs) {
        float g = 1f;
        // For example, fadeInMs=1000 at posMs=250 gives 0.25.
        if (fadeInMs > 0) g = Math.min(g, posMs / (float) fadeInMs);
        if (fadeOutMs > 0) g = Math.min(g, (len - posMs) / (float) fadeOutMs);
        return Math.max(0f, Math.min(1f, g));
    }

    /** The clip's full matrix at posMs: preset, then saturation, contrast,
     *  warmth, brightness, and finally the fade gain. */
    static float[] rowMajor(StudioProject.Clip c, long posMs) {
        float[] m = preset(c.filter);
        // Each step multiplies on the left, so it acts on the result of everything before it. The
        // order changes the outcome.
        if (c.sat != 0)      m = mul(saturation(1 + c.sat), m);
        if (c.contrast != 0) m = mul(contrast(c.contrast), m);
        // Each unit of warm moves red up and blue down by 0.12.
        if (c.warm != 0)     m = mul(scaleAdd(1 + c.warm*0.12f, 1, 1 - c.warm*0.12f, 0), m);
        if (c.bright != 0)   m = mul(scaleAdd(1, 1, 1, c.bright*0.25f), m);
        float g = fade(posMs, c.len(), c.fadeInMs, c.fadeOutMs);
        // The fade comes last so it also scales the brightness and preset offsets, reaching black
        // at gain 0.
        if (g < 1f) m = mul(scaleAdd(g, g, g, 0), m);
        return m;
    }

    /** Transposes a row-major matrix to column-major. */
    static float[] columnMajor(float[] m) {
        float[] c = new float[16];
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++)
            c[j*4+i] = m[i*4+j];
        return c;
    }

    /** Apply to a normalised colour. */
    static float[] apply(float[] m, float r, float g, float b) {
        float[] v = {r, g, b, 1};
        float[] o = new float[3];
        for (int i = 0; i < 3; i++) {
            float s = 0;
            // Only the first three rows are used. With w=1 the fourth column is the offset.
            // Results are not clamped.
            for (int k = 0; k < 4; k++) s += m[i*4+k] * v[k];
            o[i] = s;
        }
        return o;
    }
}
