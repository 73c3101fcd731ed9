// Stand-in for media3's SingleColorLut: keeps its cube; applies nothing.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class SingleColorLut implements Effect {
    public final int[][][] lutCube;

    private SingleColorLut(int[][][] lutCube) { this.lutCube = lutCube; }

    public static SingleColorLut createFromCube(int[][][] lutCube) { return new SingleColorLut(lutCube); }
}
