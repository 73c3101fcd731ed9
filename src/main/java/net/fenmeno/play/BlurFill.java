/*
 * Fits each video frame into a fixed w×h output over a blurred, dimmed copy of itself. configure
 * turns the input size into four scale factors with rects, drawFrame hands them to the fragment
 * shader as uR, and the shader picks sharp or blurred sampling per pixel. release frees the GL
 * program after the base class.
 */
package net.fenmeno.play;

import android.content.Context;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/** Fits the input frame into a w×h output: the fitted image stays sharp, and the margins it leaves
 *  get a blurred, dimmed copy of the same frame scaled to cover the whole output. */
final class BlurFill implements GlEffect {
    /**
     * Pixels whose rescaled coordinate f lands inside the unit square show the sharp frame. The
     * rest average 37 taps (the center plus 3 rings of 12 at 30° steps, rotated half a step per
     * ring) around the cover-scaled coordinate g, then multiply by 0.72 to dim.
     */
    static final String FS = """
        precision highp float;
        uniform sampler2D uTexSampler;
        uniform vec4 uR;
        varying vec2 vTexSamplingCoord;
        void main() {
          vec2 tc = vTexSamplingCoord;
          vec2 f = (tc - 0.5) / uR.xy + 0.5;
          if (f.x >= 0.0 && f.x <= 1.0 && f.y >= 0.0 && f.y <= 1.0) { gl_FragColor = vec4(texture2D(uTexSampler, f).rgb, 1.0); return; }
          vec2 g = (tc - 0.5) / uR.zw + 0.5;
          vec3 s = texture2D(uTexSampler, g).rgb; float n = 1.0;
          for (int r = 1; r <= 3; r++) for (int k = 0; k < 12; k++) {
            float an = (float(k) + 0.5 * float(r)) * 0.5235988; vec2 o = vec2(cos(an), sin(an)) * float(r) * 0.018 / uR.zw;
            s += texture2D(uTexSampler, clamp(g + o, 0.0, 1.0)).rgb; n += 1.0;
          }
          gl_FragColor = vec4(s / n * 0.72, 1.0);
        }
        """;
    final int w;
    final int h;

    BlurFill(int w, int h) { this.w = w; this.h = h; }

    @Override
    public GlShaderProgram toGlShaderProgram(Context c, boolean useHdr) throws VideoFrameProcessingException {
        return new Program(this, useHdr);
    }

    /** Scale factors for an iw×ih frame in an outW×outH output: xy is the size of the fitted sharp
     *  image, zw the size of the cover-scaled blurred copy, both relative to the output. */
    static float[] rects(int iw, int ih, int outW, int outH) {
        // For a 1920×1080 frame into 1080×1920, inAspect 1.778 exceeds outAspect 0.5625, giving
        // {1, 0.316, 3.16, 1}: the sharp image spans the full width, and the blurred copy is 3.16
        // widths wide. A zero height yields an infinite or NaN aspect rather than an exception.
        float inAspect = (float) iw / ih;
        float outAspect = (float) outW / outH;
        if (inAspect > outAspect) {
            return new float[]{1.0F, outAspect / inAspect, inAspect / outAspect, 1.0F};
        }
        return new float[]{inAspect / outAspect, 1.0F, 1.0F, outAspect / inAspect};
    }

    static final class Program extends BaseGlShaderProgram {
        /**
         * Identity scales until configure supplies the real ones.
         */
        private float[] r = new float[]{1, 1, 1, 1};
        private final BlurFill fx;
        private final GlProgram gl;

        Program(BlurFill fx, boolean useHdr) throws VideoFrameProcessingException {
            super(useHdr, 1);
            this.fx = fx;
            try {
                gl = new GlProgram(SplitPlace.VS, FS);
            } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
            // A full-screen quad of four 4-component vertices, drawn later as a 4-vertex triangle
            // strip.
            gl.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
        }

        @Override
        public Size configure(int iw, int ih) {
            // configure must run before drawFrame so uR matches the input size; the output size is
            // always the effect's w×h.
            r = rects(iw, ih, fx.w, fx.h);
            return new Size(fx.w, fx.h);
        }

        @Override public void drawFrame(int tex, long t) throws VideoFrameProcessingException {
            try {
                gl.use();
                gl.setSamplerTexIdUniform("uTexSampler", tex, 0);
                gl.setFloatsUniform("uR", r);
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
