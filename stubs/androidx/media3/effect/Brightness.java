// Stand-in for media3's Brightness: keeps its value.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Brightness implements Effect {
    public final float brightness;

    /**
     * No range check is made here; media3 rejects a brightness outside -1 to 1.
     */
    public Brightness(float brightness) { this.brightness = brightness; }
}
