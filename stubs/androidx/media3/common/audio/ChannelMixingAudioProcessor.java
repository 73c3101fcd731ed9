// Stand-in for media3's ChannelMixingAudioProcessor: keeps its matrices and passes the sound through unchanged.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class ChannelMixingAudioProcessor extends BaseAudioProcessor {
    private final Map<Integer, ChannelMixingMatrix> matrices = new HashMap<>();

    public void putChannelMixingMatrix(ChannelMixingMatrix m) { matrices.put(m.getInputChannelCount(), m); }

    /** Stand-in only: the matrix kept for that input channel count, or null. */
    public ChannelMixingMatrix getChannelMixingMatrix(int inputChannelCount) { return matrices.get(inputChannelCount); }

    /**
     * Any format passes through as it is here; media3 needs a matrix for the input channel count
     * and outputs that matrix's channel count.
     */
    @Override protected AudioFormat onConfigure(AudioFormat in) { return in; }

    @Override public void queueInput(ByteBuffer in) { replaceOutputBuffer(in.remaining()).put(in).flip(); }
}
