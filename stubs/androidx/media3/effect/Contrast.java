// Stand-in for media3's Contrast: keeps its value.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Contrast implements Effect {
    public final float contrast;

    /**
     * No range check is made here; media3 rejects a contrast outside -1 to 1.
     */
    public Contrast(float contrast) { this.contrast = contrast; }
}
