// Stand-in for media3's MatrixTransformation: a 2D matrix per frame; nothing applies it.
package androidx.media3.effect;

import android.graphics.Matrix;

import androidx.media3.common.Effect;

public interface MatrixTransformation extends Effect {
    Matrix getMatrix(long presentationTimeUs);
}
