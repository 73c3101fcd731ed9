/*
 * Chroma keying for clips as a Media3 GL effect. ChromaKey holds the settings; its Program
 * compiles the shader once and keeps the backdrop picture as a texture. configure works out how
 * the picture covers the frame, and drawFrame sets the uniforms and draws one full-frame quad per
 * frame. release frees the program and the texture.
 */
package net.fenmeno.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/** Keying effects for clips: the chroma key and the backdrop it shows through. */
final class KeyEffects {

    private KeyEffects() {}

    /** What shows where the key colour is dropped: a colour, or a picture covering the frame. */
    static final class Background {
        /**
         * An ARGB colour; only its RGB reaches the output.
         */
        final int colour;
        /** Null = the colour. */
        final Bitmap picture;

        Background(int colour, Bitmap picture) { this.colour = colour; this.picture = picture; }
    }

    /** Drops the pixels near the key colour and shows the background there. */
    static final class ChromaKey implements GlEffect {
        /**
         * Distance to the key in YCbCr: chroma weighs the Cb/Cr difference and luma the Y
         * difference. Up to similarity is backdrop, the matte rises over the next smoothness, and
         * spill takes that share of the key's hue out of what is kept. uBgPic (1 = picture) covers
         * the frame scaled by uCover, as BlurFill's zw.
         */
        static final String FS = """
            precision highp float;
            uniform sampler2D uTexSampler;
            uniform sampler2D uBgSampler;
            uniform int uBgPic;
            uniform vec3 uKey;
            uniform vec4 uBg;
            uniform vec2 uCover;
            uniform vec4 uK;
            uniform float uSpill;
            varying vec2 vTexSamplingCoord;
            vec3 ycc(vec3 c) { float y = dot(c, vec3(0.299, 0.587, 0.114)); return vec3(y, (c.b - y) * 0.565, (c.r - y) * 0.713); }
            void main() {
              vec4 c = texture2D(uTexSampler, vTexSamplingCoord);
              vec3 p = ycc(c.rgb); vec3 k = ycc(uKey);
              float d = uK.z * distance(p.yz, k.yz) + uK.w * abs(p.x - k.x);
              float a = clamp((d - uK.x) / max(uK.y, 0.0001), 0.0, 1.0);
              vec2 kd = length(k.yz) > 0.0 ? normalize(k.yz) : vec2(0.0);
              p.yz -= uSpill * max(dot(p.yz, kd), 0.0) * kd;
              vec3 fg = clamp(vec3(p.x + p.z / 0.713, p.x - (0.299 * p.z / 0.713 + 0.114 * p.y / 0.565) / 0.587, p.x + p.y / 0.565), 0.0, 1.0);
              vec4 bg = uBgPic == 1 ? texture2D(uBgSampler, (vTexSamplingCoord - 0.5) / uCover * vec2(1.0, -1.0) + 0.5) : uBg;
              gl_FragColor = vec4(mix(bg.rgb, fg, a), 1.0);
            }
            """;

        /**
         * The key as an ARGB colour; rgb() splits it into 0..1 floats.
         */
        final int keyColor;
        /**
         * similarity and smoothness are in the shader's distance units; chroma and luma weight
         * that distance; spill is the share of key hue removed.
         */
        final float similarity, smoothness, spill, chroma, luma;
        final Background bg;

        ChromaKey(int keyColor, float similarity, float smoothness, float spill,
                  float chroma, float luma, Background bg) {
            this.keyColor = keyColor; this.similarity = similarity; this.smoothness = smoothness;
            this.spill = spill; this.chroma = chroma; this.luma = luma; this.bg = bg;
        }

        @Override
        public GlShaderProgram toGlShaderProgram(Context c, boolean useHdr) throws VideoFrameProcessingException {
            return new Program(this, useHdr);
        }

        /**
         * Returns red, green, blue and alpha as 0..1 floats; for example, 0xFF00B140 gives about
         * 0, 0.69, 0.25 and 1.
         */
        static float[] rgb(int colour) {
            return new float[]{Color.red(colour) / 255f, Color.green(colour) / 255f, Color.blue(colour) / 255f,
                    Color.alpha(colour) / 255f};
        }

        static final class Program extends BaseGlShaderProgram {
            private final ChromaKey fx;
            private final GlProgram gl;
            /** The backdrop picture's texture; 0 = none. */
            private final int bgTex;
            private float[] cover = {1, 1};

            Program(ChromaKey fx, boolean useHdr) throws VideoFrameProcessingException {
                // One texture in the output pool.
                super(useHdr, 1);
                this.fx = fx;
                try {
                    gl = new GlProgram(SplitPlace.VS, FS);
                    // The picture is uploaded once here and deleted in release.
                    bgTex = fx.bg.picture != null ? GlUtil.createTexture(fx.bg.picture) : 0;
                } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
                // A full-frame quad with four components per vertex, drawn as a 4-vertex triangle
                // strip.
                gl.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
            }

            @Override
            public Size configure(int w, int h) {
                Bitmap p = fx.bg.picture;
                if (p != null) {
                    // The shader samples the picture at (tc − 0.5) / cover with y flipped, so a
                    // cover value above 1 enlarges the picture about the centre.
                    float[] r = BlurFill.rects(p.getWidth(), p.getHeight(), w, h);
                    cover = new float[]{r[2], r[3]};
                }
                // The output keeps the input size.
                return new Size(w, h);
            }

            @Override public void drawFrame(int tex, long t) throws VideoFrameProcessingException {
                try {
                    gl.use();
                    gl.setSamplerTexIdUniform("uTexSampler", tex, 0);
                    // The sampler is set to the frame's texture when there is no picture, unused.
                    gl.setSamplerTexIdUniform("uBgSampler", bgTex != 0 ? bgTex : tex, 1);
                    gl.setIntUniform("uBgPic", bgTex != 0 ? 1 : 0);
                    float[] k = rgb(fx.keyColor);
                    // The key's alpha is left out; the shader uses only its RGB.
                    gl.setFloatsUniform("uKey", new float[]{k[0], k[1], k[2]});
                    gl.setFloatsUniform("uBg", rgb(fx.bg.colour));
                    gl.setFloatsUniform("uCover", cover);
                    // Packed as (similarity, smoothness, chroma, luma). The matte is a = clamp((d
                    // − similarity) / smoothness): with 0.1 and 0.1, d = 0.15 gives 0.5, an even
                    // mix of frame and backdrop.
                    gl.setFloatsUniform("uK", new float[]{fx.similarity, fx.smoothness, fx.chroma, fx.luma});
                    // The chroma part along the key's hue direction is scaled down by this share,
                    // so 1 removes all of it.
                    gl.setFloatUniform("uSpill", fx.spill);
                    gl.bindAttributesAndUniforms();
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GlUtil.checkGlError();
                } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e, t); }
            }

            @Override public void release() throws VideoFrameProcessingException {
                // The base class is released first, then this program and its texture.
                super.release();
                try {
                    gl.delete();
                    if (bgTex != 0) GlUtil.deleteTexture(bgTex);
                } catch (GlUtil.GlException e) { throw new VideoFrameProcessingException(e); }
            }
        }
    }
}
