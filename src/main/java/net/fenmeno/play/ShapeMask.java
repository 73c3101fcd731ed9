package net.fenmeno.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/** Cuts a video inset or a picture to a shape: pixels outside it become transparent, with a hard
 *  edge or one that fades out over the last part of the shape. */
final class ShapeMask implements GlEffect {

    /** MASKS and NAMES share order and length; index 0 is no mask. */
    static final String[] MASKS = {"", "circle", "rounded", "diamond"};
    static final String[] NAMES = {"None", "Circle", "Rounded corners", "Diamond"};

    /** The soft edge fades over this fraction of the shorter side. */
    static final float FEATHER = 0.08f;

    /** uShape is index()'s value; d is the signed distance in px to the shape's edge (negative
     *  inside), and uFeather > 0 fades the last uFeather px inside it. cover() mirrors it, so change
     *  both together. */
    static final String FS = """
        precision highp float;
        uniform sampler2D uTexSampler;
        uniform int uShape;
        uniform vec2 uSize;
        uniform float uFeather;
        varying vec2 vTexSamplingCoord;
        void main() {
          vec4 c = texture2D(uTexSampler, vTexSamplingCoord);
          vec2 p = abs((vTexSamplingCoord - 0.5) * uSize);
          vec2 hs = uSize * 0.5; float r = min(hs.x, hs.y); float d = -1.0;
          if (uShape == 1) d = length(p) - r;
          else if (uShape == 2) { vec2 q = p - (hs - 0.4 * r); d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - 0.4 * r; }
          else if (uShape == 3) d = (p.x / hs.x + p.y / hs.y - 1.0) * r;
          float a = uFeather > 0.0 ? clamp(-d / uFeather, 0.0, 1.0) : (d <= 0.0 ? 1.0 : 0.0);
          gl_FragColor = vec4(c.rgb, c.a * a);
        }
        """;

    final int shape;
    final boolean soft;

    ShapeMask(String mask, boolean soft) { this.shape = index(mask); this.soft = soft; }

    static int index(String mask) {
        for (int i = 0; i < MASKS.length; i++)
            if (MASKS[i].equals(mask == null ? "" : mask)) return i;
        return 0;
    }

    /** Coverage 0..1 of the pixel at (dx, dy) px from the centre of a w×h frame. */
    static float cover(int shape, float dx, float dy, float w, float h, boolean soft) {
        float px = Math.abs(dx), py = Math.abs(dy), hx = w / 2, hy = h / 2, r = Math.min(hx, hy);
        float d = -1;
        if (shape == 1) d = (float) Math.hypot(px, py) - r;
        else if (shape == 2) {
            // Corner radius 0.4 of the half short side.
            float qx = px - (hx - 0.4f * r), qy = py - (hy - 0.4f * r);
            d = (float) Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0) - 0.4f * r;
        } else if (shape == 3) d = (px / hx + py / hy - 1) * r;
        float f = soft ? FEATHER * 2 * r : 0;
        return f > 0 ? Math.max(0, Math.min(1, -d / f)) : d <= 0 ? 1 : 0;
    }

    /** The picture cut to the shape as a new bitmap; the same bitmap when there is no mask. */
    static Bitmap apply(Bitmap src, String mask, boolean soft) {
        int s = index(mask);
        if (s == 0) return src;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Pixel centres, as the shader samples them.
            float a = cover(s, x + 0.5f - w / 2f, y + 0.5f - h / 2f, w, h, soft);
            int i = y * w + x;
            px[i] = (Math.round((px[i] >>> 24) * a) << 24) | (px[i] & 0xFFFFFF);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context c, boolean useHdr) throws VideoFrameProcessingException {
        return new Program(this, useHdr);
    }

    static final class Program extends BaseGlShaderProgram {
        private final ShapeMask fx;
        private final GlProgram gl;
        private float[] size = {1, 1};

        Program(ShapeMask fx, boolean useHdr) throws VideoFrameProcessingException {
            super(useHdr, 1);
            this.fx = fx;
            try {
                gl = new GlProgram(SplitPlace.VS, FS);
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
            gl.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
        }

        @Override
        public Size configure(int w, int h) {
            size = new float[]{w, h};
            return new Size(w, h);
        }

        @Override public void drawFrame(int tex, long t) throws VideoFrameProcessingException {
            try {
                gl.use();
                gl.setSamplerTexIdUniform("uTexSampler", tex, 0);
                gl.setIntUniform("uShape", fx.shape);
                gl.setFloatsUniform("uSize", size);
                gl.setFloatUniform("uFeather", fx.soft ? FEATHER * Math.min(size[0], size[1]) : 0);
                gl.bindAttributesAndUniforms();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError();
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e, t); }
        }

        @Override public void release() throws VideoFrameProcessingException {
            super.release();
            try { gl.delete(); } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
        }
    }
}
