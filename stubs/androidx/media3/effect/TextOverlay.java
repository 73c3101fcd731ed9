// Stand-in for media3's TextOverlay: an overlay that supplies styled text per frame; nothing renders it.
package androidx.media3.effect;

import android.text.SpannableString;

public abstract class TextOverlay extends TextureOverlay {
    public abstract SpannableString getText(long presentationTimeUs);
}
