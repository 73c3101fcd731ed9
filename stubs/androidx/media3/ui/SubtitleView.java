// Stand-in for media3's SubtitleView: keeps its style, size and padding; draws no cues.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private CaptionStyleCompat style;
    private float fractionalTextSize = DEFAULT_TEXT_SIZE_FRACTION;
    private float bottomPaddingFraction = 0.08f;

    public SubtitleView(Context context) { super(context); }

    /**
     * Setters here only store values; media3's SubtitleView also re-renders its cues with them.
     */
    public void setStyle(CaptionStyleCompat style) { this.style = style; }

    public void setFractionalTextSize(float fractionOfHeight) { fractionalTextSize = fractionOfHeight; }

    public void setBottomPaddingFraction(float fraction) { bottomPaddingFraction = fraction; }

    // Stand-in only: what the setters were given.
    public CaptionStyleCompat getStyle() { return style; }

    public float getFractionalTextSize() { return fractionalTextSize; }

    public float getBottomPaddingFraction() { return bottomPaddingFraction; }
}
