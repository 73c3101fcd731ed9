// Stand-in for media3's VideoFrameProcessingException.
package androidx.media3.common;

public final class VideoFrameProcessingException extends Exception {
    public final long presentationTimeUs;

    public VideoFrameProcessingException(Throwable cause) { this(cause, C.TIME_UNSET); }

    public VideoFrameProcessingException(Throwable cause, long presentationTimeUs) {
        super(cause);
        this.presentationTimeUs = presentationTimeUs;
    }
}
