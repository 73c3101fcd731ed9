// Stand-in for media3's BaseGlShaderProgram: the configure/draw contract; no texture pool, no GL.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

public abstract class BaseGlShaderProgram implements GlShaderProgram {
    public BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {}

    public abstract Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException;

    public abstract void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException;

    /** There are no textures to free here. */
    @Override public void release() throws VideoFrameProcessingException {}
}
