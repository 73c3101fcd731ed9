// Stand-in for media3's Presentation: keeps the output width and layout it asks for.
package androidx.media3.effect;

import androidx.media3.common.C;
import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;
    public static final int LAYOUT_SCALE_TO_FIT_WITH_CROP = 1;

    /** C.LENGTH_UNSET where not given. */
    public final int width;
    public final int layout;

    private Presentation(int width, int layout) { this.width = width; this.layout = layout; }

    /**
     * The height is dropped here, while media3 keeps it for the output size.
     */
    public static Presentation createForWidthAndHeight(int width, int height, int layout) { return new Presentation(width, layout); }

    public static Presentation createForHeight(int height) { return new Presentation(C.LENGTH_UNSET, LAYOUT_SCALE_TO_FIT); }

    public static Presentation createForShortSide(int shortSide) { return new Presentation(C.LENGTH_UNSET, LAYOUT_SCALE_TO_FIT); }
}
