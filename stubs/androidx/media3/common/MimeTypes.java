// Stand-in for media3's MimeTypes: the MIME strings the app names.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String VIDEO_H264 = "video/avc";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
}
