// Stand-in for media3's AnalyticsListener: hears how many bytes the player loaded from its source.
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
    /** When and where in the playback an event happened; the stand-in keeps nothing in it. */
    final class EventTime {}

    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {}
}
