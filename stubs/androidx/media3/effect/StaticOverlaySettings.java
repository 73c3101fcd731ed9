// Stand-in for media3's StaticOverlaySettings: keeps an overlay's alpha and background anchor.
package androidx.media3.effect;

import android.util.Pair;

import androidx.media3.common.OverlaySettings;

public final class StaticOverlaySettings implements OverlaySettings {
    public final float alphaScale;
    public final Pair<Float, Float> backgroundFrameAnchor;

    private StaticOverlaySettings(Builder b) {
        alphaScale = b.alphaScale;
        backgroundFrameAnchor = Pair.create(b.bgX, b.bgY);
    }

    public static final class Builder {
        private float alphaScale = 1f, bgX, bgY;

        public Builder setAlphaScale(float alphaScale) { this.alphaScale = alphaScale; return this; }

        public Builder setBackgroundFrameAnchor(float x, float y) { bgX = x; bgY = y; return this; }

        /**
         * This setter and the next two keep nothing here; media3 stores the overlay anchor, scale
         * and rotation.
         */
        public Builder setOverlayFrameAnchor(float x, float y) { return this; }

        public Builder setScale(float x, float y) { return this; }

        public Builder setRotationDegrees(float degrees) { return this; }

        public StaticOverlaySettings build() { return new StaticOverlaySettings(this); }
    }
}
