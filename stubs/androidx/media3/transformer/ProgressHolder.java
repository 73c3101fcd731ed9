// Stand-in for media3's ProgressHolder: the export's percentage.
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
