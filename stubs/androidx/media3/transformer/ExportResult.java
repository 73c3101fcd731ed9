// Stand-in for media3's ExportResult: the size of the file written.
package androidx.media3.transformer;

public final class ExportResult {
    /** C.LENGTH_UNSET when nothing was written. */
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
