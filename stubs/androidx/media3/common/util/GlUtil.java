// Stand-in for media3's GlUtil: plain values, no GL calls.
package androidx.media3.common.util;

import android.graphics.Bitmap;

public final class GlUtil {
    private GlUtil() {}

    /** Stand-in only: the last texture id handed out. */
    private static int textures;

    public static final class GlException extends Exception {
    }

    /** The full-frame quad as four (x, y, z, w) vertices of a triangle strip. */
    public static float[] getNormalizedCoordinateBounds() {
        return new float[] {-1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1, 1, 1, 0, 1};
    }

    /** A new texture id for the bitmap; nothing is uploaded. */
    public static synchronized int createTexture(Bitmap bitmap) throws GlException { return ++textures; }

    public static void deleteTexture(int texId) throws GlException {}

    /** No GL runs here, so there is never an error to report. */
    public static void checkGlError() throws GlException {}
}
