// Stand-in for media3's TrackGroup: formats of one kind, typed by their MIME type.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
        // Empty groups are accepted here, while media3's constructor throws on them.
        String m = formats.length == 0 || formats[0].sampleMimeType == null ? "" : formats[0].sampleMimeType;
        type = m.startsWith("video/") ? C.TRACK_TYPE_VIDEO : m.startsWith("audio/") ? C.TRACK_TYPE_AUDIO
                : m.startsWith("text/") || m.equals(MimeTypes.APPLICATION_SUBRIP) ? C.TRACK_TYPE_TEXT
                : C.TRACK_TYPE_UNKNOWN;
    }

    public Format getFormat(int index) { return formats[index]; }
}
