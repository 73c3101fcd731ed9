// Stand-in for media3's GlUtil: plain values, no GL calls.
package androidx.media3.common.util;

public final class GlUtil {
    private GlUtil() {}

    public static final class GlException extends Exception {
        public GlException(String message) { super(message); }
    }

    /** The full-frame quad as four (x, y, z, w) vertices of a triangle strip. */
    public static float[] getNormalizedCoordinateBounds() {
        return new float[] {-1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1, 1, 1, 0, 1};
    }

    /** No GL runs here, so there is never an error to report. */
    public static void checkGlError() throws GlException {}
}
