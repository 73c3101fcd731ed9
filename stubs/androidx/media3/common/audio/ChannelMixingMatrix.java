// Stand-in for media3's ChannelMixingMatrix: input-by-output channel gains.
package androidx.media3.common.audio;

public final class ChannelMixingMatrix {
    private final int inputChannelCount;
    private final int outputChannelCount;
    private final float[] coefficients;

    private ChannelMixingMatrix(int in, int out, float[] coefficients) {
        inputChannelCount = in; outputChannelCount = out; this.coefficients = coefficients;
    }

    /** Each input channel to the output channel of the same index at unit gain. */
    public static ChannelMixingMatrix createForConstantGain(int inputChannelCount, int outputChannelCount) {
        float[] c = new float[inputChannelCount * outputChannelCount];
        // Only the diagonal is set here, so mono to stereo fills one channel; media3 sends mono to
        // both stereo channels and mixes stereo to mono at half gain.
        for (int i = 0; i < Math.min(inputChannelCount, outputChannelCount); i++) c[i * outputChannelCount + i] = 1f;
        return new ChannelMixingMatrix(inputChannelCount, outputChannelCount, c);
    }

    public ChannelMixingMatrix scaleBy(float scale) {
        float[] c = coefficients.clone();
        for (int i = 0; i < c.length; i++) c[i] *= scale;
        return new ChannelMixingMatrix(inputChannelCount, outputChannelCount, c);
    }

    public int getInputChannelCount() { return inputChannelCount; }

    public float getMixingCoefficient(int inputChannel, int outputChannel) {
        return coefficients[inputChannel * outputChannelCount + outputChannel];
    }
}
