// Stand-in for media3's SonicAudioProcessor: takes a pitch and passes the sound through unchanged.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public final class SonicAudioProcessor extends BaseAudioProcessor {
    /**
     * The pitch is ignored here; in media3 a pitch other than 1 makes the processor active.
     */
    public void setPitch(float pitch) {}

    @Override protected AudioFormat onConfigure(AudioFormat in) { return in; }

    @Override public void queueInput(ByteBuffer in) { replaceOutputBuffer(in.remaining()).put(in).flip(); }
}
