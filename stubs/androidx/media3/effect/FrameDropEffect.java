// Stand-in for media3's FrameDropEffect: keeps its target frame rate; drops nothing.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    /** Stand-in only: the rate it was made for. */
    public final float targetFrameRate;

    private FrameDropEffect(float targetFrameRate) { this.targetFrameRate = targetFrameRate; }

    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) { return new FrameDropEffect(targetFrameRate); }
}
