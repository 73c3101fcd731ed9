// Stand-in for media3's HslAdjustment: keeps its saturation change.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class HslAdjustment implements Effect {
    public final float saturationAdjustment;

    private HslAdjustment(float saturationAdjustment) { this.saturationAdjustment = saturationAdjustment; }

    public static final class Builder {
        private float saturation;

        /**
         * No range check is made here; media3 rejects an adjustment outside -100 to 100.
         */
        public Builder adjustSaturation(float saturationAdjustment) { saturation += saturationAdjustment; return this; }

        public HslAdjustment build() { return new HslAdjustment(saturation); }
    }
}
