// Stand-in for media3's SonicAudioProcessor: keeps its pitch and passes the sound through unchanged.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public final class SonicAudioProcessor extends BaseAudioProcessor {
    private float pitch = 1f;

    public void setPitch(float pitch) { this.pitch = pitch; }

    /** Stand-in only: the pitch it was given. */
    public float getPitch() { return pitch; }

    @Override protected AudioFormat onConfigure(AudioFormat in) { return in; }

    @Override public void queueInput(ByteBuffer in) { replaceOutputBuffer(in.remaining()).put(in).flip(); }
}
