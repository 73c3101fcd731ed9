// Stand-in for media3's ScaleAndRotateTransformation: keeps its scale and rotation.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class ScaleAndRotateTransformation implements Effect {
    public final float scaleX;
    public final float scaleY;
    public final float rotationDegrees;

    private ScaleAndRotateTransformation(float scaleX, float scaleY, float rotationDegrees) {
        this.scaleX = scaleX; this.scaleY = scaleY; this.rotationDegrees = rotationDegrees;
    }

    public static final class Builder {
        private float scaleX = 1f, scaleY = 1f, rotationDegrees;

        public Builder setScale(float scaleX, float scaleY) { this.scaleX = scaleX; this.scaleY = scaleY; return this; }

        public Builder setRotationDegrees(float degrees) { rotationDegrees = degrees; return this; }

        public ScaleAndRotateTransformation build() { return new ScaleAndRotateTransformation(scaleX, scaleY, rotationDegrees); }
    }
}
