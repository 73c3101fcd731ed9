// Stand-in for media3's SeekParameters: the setting a seek is made with; it keeps no tolerances.
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();
    public static final SeekParameters DEFAULT = EXACT;

    private SeekParameters() {}
}
