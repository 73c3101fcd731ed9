// Stand-in for media3's BitmapOverlay: an overlay that supplies a bitmap per frame; nothing draws it.
package androidx.media3.effect;

import android.graphics.Bitmap;

import androidx.media3.common.VideoFrameProcessingException;

public abstract class BitmapOverlay extends TextureOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs) throws VideoFrameProcessingException;
}
