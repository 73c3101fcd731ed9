// Stand-in for media3's StaticOverlaySettings: keeps an overlay's alpha, anchors, scale and rotation.
package androidx.media3.effect;

import android.util.Pair;

import androidx.media3.common.OverlaySettings;

public final class StaticOverlaySettings implements OverlaySettings {
    public final float alphaScale;
    public final Pair<Float, Float> backgroundFrameAnchor;
    public final Pair<Float, Float> overlayFrameAnchor;
    public final Pair<Float, Float> scale;
    public final float rotationDegrees;

    private StaticOverlaySettings(Builder b) {
        alphaScale = b.alphaScale;
        backgroundFrameAnchor = Pair.create(b.bgX, b.bgY);
        overlayFrameAnchor = Pair.create(b.ovX, b.ovY);
        scale = Pair.create(b.scaleX, b.scaleY);
        rotationDegrees = b.rotationDegrees;
    }

    public static final class Builder {
        private float alphaScale = 1f, bgX, bgY, ovX, ovY, scaleX = 1f, scaleY = 1f, rotationDegrees;

        public Builder setAlphaScale(float alphaScale) { this.alphaScale = alphaScale; return this; }

        public Builder setBackgroundFrameAnchor(float x, float y) { bgX = x; bgY = y; return this; }

        public Builder setOverlayFrameAnchor(float x, float y) { ovX = x; ovY = y; return this; }

        public Builder setScale(float x, float y) { scaleX = x; scaleY = y; return this; }

        public Builder setRotationDegrees(float degrees) { rotationDegrees = degrees; return this; }

        public StaticOverlaySettings build() { return new StaticOverlaySettings(this); }
    }
}
