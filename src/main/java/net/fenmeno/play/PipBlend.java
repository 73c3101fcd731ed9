/*
 * A Media3 GL effect that blends a picture into each frame. The constructor loads the picture,
 * applies its shape mask and moves its time span to clip-local time. The Program uploads the
 * picture once, and configure sets its rectangle from the frame size. drawFrame turns the blend on
 * only inside the span; elsewhere the shader passes the frame through.
 */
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

/** A picture blended into the clip's frame in a blend mode, over the picture's time span, at its
 *  position, size and opacity. */
final class PipBlend implements GlEffect {

    /** BLENDS and NAMES share order and length; index 0 is plain (drawn as an overlay instead). */
    static final String[] BLENDS = {"", "multiply", "screen", "overlay", "add"};
    /**
     * The names shown to the user, in BLENDS order.
     */
    static final String[] NAMES = {"Normal", "Multiply", "Screen", "Overlay", "Add"};

    /**
     * uMode is mode()'s value. uRect is the picture's rectangle in texture coordinates (x0, y0,
     * x1, y1); the bitmap's first row is its top, hence the flipped y. The blend is mixed in by the
     * picture's alpha times uAlpha, which is 0 outside the time span.
     */
    static final String FS = """
        precision highp float;
        uniform sampler2D uTexSampler;
        uniform sampler2D uPicSampler;
        uniform int uMode;
        uniform vec4 uRect;
        uniform float uAlpha;
        varying vec2 vTexSamplingCoord;
        void main() {
          vec2 tc = vTexSamplingCoord;
          vec4 b = texture2D(uTexSampler, tc);
          vec2 u = (tc - uRect.xy) / (uRect.zw - uRect.xy);
          if (uAlpha <= 0.0 || u.x < 0.0 || u.x > 1.0 || u.y < 0.0 || u.y > 1.0) { gl_FragColor = b; return; }
          vec4 s = texture2D(uPicSampler, vec2(u.x, 1.0 - u.y));
          vec3 m = s.rgb;
          if (uMode == 1) m = b.rgb * s.rgb;
          else if (uMode == 2) m = 1.0 - (1.0 - b.rgb) * (1.0 - s.rgb);
          else if (uMode == 3) m = mix(2.0 * b.rgb * s.rgb, 1.0 - 2.0 * (1.0 - b.rgb) * (1.0 - s.rgb), step(0.5, b.rgb));
          else if (uMode == 4) m = min(b.rgb + s.rgb, 1.0);
          gl_FragColor = vec4(mix(b.rgb, m, s.a * uAlpha), b.a);
        }
        """;

    /**
     * An index into BLENDS; it picks the shader's mode branch.
     */
    final int mode;
    /** Null when the picture could not be read; the frame then passes unchanged. */
    final Bitmap picture;
    /** Clip-local span, ms. */
    final long fromMs, toMs;
    final float x, y, size, opacity;

    /** @param clipStartMs the clip's start on the timeline, which the picture's times are moved by. */
    PipBlend(Context ctx, StudioProject.Text t, long clipStartMs) {
        // An unknown or null blend falls back to 0.
        mode = mode(t.blend);
        Bitmap pic = StudioRender.bgPicture(ctx, t.imageUri);
        // No picture means no texture, and drawFrame then keeps the blend off.
        picture = pic == null ? null : ShapeMask.apply(pic, t.mask, t.maskSoft);
        // For example, a picture placed at 5000 ms in a clip starting at 3000 ms starts at 2000
        // ms.
        fromMs = t.atMs - clipStartMs; toMs = t.end() - clipStartMs;
        // Opacity is clamped to 0..1.
        x = t.x; y = t.y; size = t.size; opacity = Math.max(0f, Math.min(1f, t.opacity));
    }

    static int mode(String blend) {
        for (int i = 0; i < BLENDS.length; i++)
            if (BLENDS[i].equals(blend == null ? "" : blend)) return i;
        return 0;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context c, boolean useHdr) throws VideoFrameProcessingException {
        return new Program(this, useHdr);
    }

    static final class Program extends BaseGlShaderProgram {
        private final PipBlend fx;
        private final GlProgram gl;
        /** The picture's texture; 0 = none. */
        private final int picTex;
        private float[] rect = {0, 0, 1, 1};

        Program(PipBlend fx, boolean useHdr) throws VideoFrameProcessingException {
            super(useHdr, 1);
            this.fx = fx;
            try {
                gl = new GlProgram(SplitPlace.VS, FS);
                // Uploaded once; deleted in release.
                picTex = fx.picture != null ? GlUtil.createTexture(fx.picture) : 0;
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
            // A full-frame quad drawn as a 4-vertex triangle strip.
            gl.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
        }

        @Override
        public Size configure(int w, int h) {
            if (fx.picture != null) {
                // Sized as Pic sizes a picture: its height is size × the frame's height, and
                // (x, y) in -1..1 is its centre.
                float ph = Math.max(16, fx.size * h) / h;
                // Both sides are at least 16 pixels. For size 0.25 in a 1920×1080 frame with an
                // 800×400 picture: ph is 0.25, and pw is 540 / 1920, about 0.28.
                float pw = Math.max(16, ph * h * fx.picture.getWidth() / fx.picture.getHeight()) / w;
                float cx = fx.x * 0.5f + 0.5f, cy = fx.y * 0.5f + 0.5f;
                // With x = y = 0 the centre is 0.5, 0.5, so the rect runs about 0.36 to 0.64
                // across and 0.375 to 0.625 down.
                rect = new float[]{cx - pw / 2, cy - ph / 2, cx + pw / 2, cy + ph / 2};
            }
            return new Size(w, h);
        }

        @Override public void drawFrame(int tex, long t) throws VideoFrameProcessingException {
            // Frame times are in microseconds; the span is half-open, so toMs itself is off.
            long ms = t / 1000;
            boolean on = picTex != 0 && ms >= fx.fromMs && ms < fx.toMs;
            try {
                gl.use();
                gl.setSamplerTexIdUniform("uTexSampler", tex, 0);
                // The sampler is set to the frame's texture when there is no picture, unused.
                gl.setSamplerTexIdUniform("uPicSampler", picTex != 0 ? picTex : tex, 1);
                // In the shader, 1 multiplies, 2 screens, 3 overlays (screen where the frame is
                // 0.5 or brighter, multiply below), 4 adds and clips at 1; 0 takes the picture's
                // colour as it is.
                gl.setIntUniform("uMode", fx.mode);
                gl.setFloatsUniform("uRect", rect);
                // Alpha 0 makes the shader return the frame unchanged.
                gl.setFloatUniform("uAlpha", on ? fx.opacity : 0f);
                gl.bindAttributesAndUniforms();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError();
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e, t); }
        }

        @Override public void release() throws VideoFrameProcessingException {
            // The base class is released first, then the program and the picture's texture.
            super.release();
            try {
                gl.delete();
                if (picTex != 0) GlUtil.deleteTexture(picTex);
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
        }
    }
}
