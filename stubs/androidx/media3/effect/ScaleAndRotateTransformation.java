// Stand-in for media3's ScaleAndRotateTransformation: built by the app; keeps and applies nothing.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class ScaleAndRotateTransformation implements Effect {
    private ScaleAndRotateTransformation() {}

    public static final class Builder {
        public Builder setScale(float scaleX, float scaleY) { return this; }

        public Builder setRotationDegrees(float degrees) { return this; }

        public ScaleAndRotateTransformation build() { return new ScaleAndRotateTransformation(); }
    }
}
