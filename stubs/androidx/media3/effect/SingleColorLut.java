// Stand-in for media3's SingleColorLut: made from a cube; keeps and applies nothing.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class SingleColorLut implements Effect {
    private SingleColorLut() {}

    public static SingleColorLut createFromCube(int[][][] lutCube) { return new SingleColorLut(); }
}
