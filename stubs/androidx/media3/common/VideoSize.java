// Stand-in for media3's VideoSize: width, height and pixel ratio as the player reports them.
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);

    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio = 1f;

    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
