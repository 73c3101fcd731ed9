// Stand-in for media3's VideoCompositorSettings: the compositor's questions; no compositor runs here.
package androidx.media3.common;

import androidx.media3.common.util.Size;

import java.util.List;

public interface VideoCompositorSettings {
    Size getOutputSize(List<Size> inputSizes);

    OverlaySettings getOverlaySettings(int inputId, long presentationTimeUs);
}
