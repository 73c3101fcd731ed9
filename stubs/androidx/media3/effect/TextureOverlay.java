// Stand-in for media3's TextureOverlay: an overlay with its settings over time; nothing draws it.
package androidx.media3.effect;

import androidx.media3.common.OverlaySettings;

public abstract class TextureOverlay {
    private static final OverlaySettings DEFAULT = new StaticOverlaySettings.Builder().build();

    public OverlaySettings getOverlaySettings(long presentationTimeUs) { return DEFAULT; }
}
