// Stand-in for media3's OverlayEffect: keeps its overlays.
package androidx.media3.effect;

import androidx.media3.common.Effect;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class OverlayEffect implements Effect {
    /**
     * Public here, unlike media3, which keeps overlays private.
     */
    public final ImmutableList<TextureOverlay> overlays;

    public OverlayEffect(List<TextureOverlay> overlays) { this.overlays = ImmutableList.copyOf(overlays); }
}
