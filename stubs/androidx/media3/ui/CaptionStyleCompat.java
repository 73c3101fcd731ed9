// Stand-in for media3's CaptionStyleCompat: keeps the text and background colours.
package androidx.media3.ui;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;
    public static final int EDGE_TYPE_OUTLINE = 1;

    public final int foregroundColor;
    public final int backgroundColor;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType,
                              int edgeColor, Typeface typeface) {
        // Drops the window colour, edge and typeface, which media3 keeps.
        this.foregroundColor = foregroundColor; this.backgroundColor = backgroundColor;
    }
}
