// Stand-in for media3's VideoFrameProcessingException.
package androidx.media3.common;

public final class VideoFrameProcessingException extends Exception {
    public VideoFrameProcessingException(Throwable cause) { super(cause); }

    /**
     * The timestamp is dropped here, while media3 keeps it in presentationTimeUs.
     */
    public VideoFrameProcessingException(Throwable cause, long presentationTimeUs) { super(cause); }
}
