// Stand-in for media3's AspectRatioFrameLayout: keeps its resize mode; lays out as a plain FrameLayout.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) { super(context); }

    /**
     * The mode does not change layout here, unlike media3.
     */
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }

    public int getResizeMode() { return resizeMode; }
}
