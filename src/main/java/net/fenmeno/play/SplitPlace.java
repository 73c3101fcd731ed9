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

import java.util.List;

/**
 * Split-screen placement as a GL effect: within each time window the video is moved into one
 * half of the frame and the other half is painted black.
 */
final class SplitPlace implements GlEffect {

    /** Each entry: {startMs, endMs, side}; frames outside every window get side -1. */
    final List<long[]> windows;

    SplitPlace(List<long[]> windows) {
        // The list is kept by reference and read on every frame.
        this.windows = windows;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context ctx, boolean useHdr) throws VideoFrameProcessingException {
        return new Program(this, useHdr);
    }

    /** Identity quad; vTexSamplingCoord is the frame position remapped to 0..1, y-up. */
    static final String VS =
            "attribute vec4 aFramePosition;\n"
                    + "varying vec2 vTexSamplingCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aFramePosition;\n"
                    + "  vTexSamplingCoord = vec2(aFramePosition.x * 0.5 + 0.5, aFramePosition.y * 0.5 + 0.5);\n"
                    + "}\n";

    /** uSide: 0=top 1=bottom 2=left 3=right (which half the anchor moved the slice into). */
    static final String FS =
            "precision highp float;\n"
                    + "uniform sampler2D uTexSampler; uniform int uSide;\n"
                    + "varying vec2 vTexSamplingCoord;\n"
                    + "void main() {\n"
                    + "  vec2 t = vTexSamplingCoord; vec2 s = t; bool out_ = false;\n"
                    + "  if (uSide == 0) { out_ = t.y < 0.5; s = vec2(t.x, 0.25 + (t.y - 0.5)); }\n"
                    + "  else if (uSide == 1) { out_ = t.y >= 0.5; s = vec2(t.x, 0.25 + t.y); }\n"
                    + "  else if (uSide == 2) { out_ = t.x >= 0.5; s = vec2(0.25 + t.x, t.y); }\n"
                    + "  else if (uSide == 3) { out_ = t.x < 0.5; s = vec2(0.25 + (t.x - 0.5), t.y); }\n"
                    + "  gl_FragColor = out_ ? vec4(0.0, 0.0, 0.0, 1.0) : vec4(texture2D(uTexSampler, s).rgb, 1.0);\n"
                    + "}\n";

    /**
     * SPLITS and NAMES share order and length, so an index() result is valid for both. Positions
     * 1..4 feed mainSide and anchor.
     */
    static final String[] SPLITS = {"", "top", "bottom", "left", "right"};
    static final String[] NAMES = {"Floating (corner)", "Split: video on top",
            "Split: video at the bottom", "Split: video on the left", "Split: video on the right"};

    static int index(String split) {
        for (int i = 0; i < SPLITS.length; i++)
            if (SPLITS[i].equals(split == null ? "" : split)) return i;
        return 0;
    }

    /** The shader side for the half opposite the split's video: top split = bottom half, etc.
     *  -1 = floating (the full frame). */
    static int mainSide(String split) {
        // Index 1 ("top") gives side 1, which the shader draws into the bottom half.
        return switch (index(split)) {
            case 1 -> 1;
            case 2 -> 0;
            case 3 -> 3;
            case 4 -> 2;
            default -> -1;
        };
    }

    /** The placement's anchor point in -1..1 coordinates (y-up): the center of the half the
     *  video occupies. Floating has no position. */
    static float[] anchor(String split) {
        return switch (index(split)) {
            case 1 -> new float[]{0, 0.5f};   // center of the top half
            case 2 -> new float[]{0, -0.5f};  // center of the bottom half
            case 3 -> new float[]{-0.5f, 0};  // center of the left half
            case 4 -> new float[]{0.5f, 0};   // center of the right half
            default -> null;
        };
    }

    /** Map a texture coordinate the way the shader does, or null where it paints black. */
    static float[] map(int side, float x, float y) {
        // Mirrors FS case by case, so change both together. Each kept half shows the middle half
        // of the source. For side 0, y 0.5..1 samples y 0.25..0.75, and y below 0.5 is black.
        return switch (side) {
            case 0 -> y < 0.5f ? null : new float[]{x, 0.25f + (y - 0.5f)};
            case 1 -> y >= 0.5f ? null : new float[]{x, 0.25f + y};
            case 2 -> x >= 0.5f ? null : new float[]{0.25f + x, y};
            case 3 -> x < 0.5f ? null : new float[]{0.25f + (x - 0.5f), y};
            default -> new float[]{x, y};
        };
    }

    static final class Program extends BaseGlShaderProgram {

        private final SplitPlace splitPlace;
        private final GlProgram gl;

        Program(SplitPlace splitPlace, boolean useHdr) throws VideoFrameProcessingException {
            // A texture pool capacity of 1 allows one output texture in flight.
            super(useHdr, 1);
            this.splitPlace = splitPlace;
            try {
                gl = new GlProgram(VS, FS);
            } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e);
            }
            // Four components per vertex for the full-frame quad, drawn as a 4-vertex triangle
            // strip.
            gl.setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), 4);
        }

        @Override
        public Size configure(int w, int h) {
            // The output size equals the input size; only placement changes.
            return new Size(w, h);
        }

        @Override
        public void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException {
            int side = -1;
            long ms = presentationTimeUs / 1000;
            for (long[] win : splitPlace.windows)
                if (ms >= win[0] && ms < win[1]) {
                    // Any side outside 0..3, including -1, passes the frame through unchanged.
                    side = (int) win[2];
                    break;
                }
            try {
                gl.use();
                gl.setSamplerTexIdUniform("uTexSampler", inputTexId, 0);
                gl.setIntUniform("uSide", side);
                gl.bindAttributesAndUniforms();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError();
            } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e, presentationTimeUs);
            }
        }

        @Override
        public void release() throws VideoFrameProcessingException {
            super.release();
            try {
                gl.delete();
            } catch (GlUtil.GlException e) {
                throw new VideoFrameProcessingException(e);
            }
        }

    }

}
