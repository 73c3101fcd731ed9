// Stand-in for media3's GlShaderProgram: only its release; no frames flow here.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

public interface GlShaderProgram {
    void release() throws VideoFrameProcessingException;
}
