// Stand-in for media3's RgbMatrix: a colour matrix per frame; nothing applies it.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public interface RgbMatrix extends Effect {
    float[] getMatrix(long presentationTimeUs, boolean useHdr);
}
