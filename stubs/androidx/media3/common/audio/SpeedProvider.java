// Stand-in for media3's SpeedProvider: speed over the stream's time.
package androidx.media3.common.audio;

public interface SpeedProvider {
    float getSpeed(long timeUs);

    long getNextSpeedChangeTimeUs(long timeUs);
}
