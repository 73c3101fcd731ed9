/*
 * Passes 16-bit PCM through frame by frame, scaling every sample by a gain that eases toward a
 * target. After each 10 ms block, endBlock compares that block's RMS with a tracked noise floor
 * and picks the target for the next block. The floor, gain, target and block sums carry over
 * between queueInput calls and are cleared only by flush or reset.
 */
package net.fenmeno.play;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Noise reduction on 16-bit PCM: a downward expander over a tracked noise floor. Sound that stays
 * near the floor (steady hiss, hum, room noise) is turned down by 6 dB per level; sound well above
 * it passes unchanged. Level 0 leaves the input as it is.
 */
final class Denoise extends BaseAudioProcessor {

    /** The loudness is measured over blocks of 10 ms. */
    private static final int BLOCKS_PER_SECOND = 100;

    /** The gain applied to noise: 0.5 per level, so level 0 is 1. */
    private final float cut;
    /** RMS of the quietest recent block, in sample units; negative until the first block ends. */
    private float floor = -1;
    /**
     * gain is applied to the current frame; target is what endBlock last chose.
     */
    private float gain = 1f, target = 1f;
    /**
     * sum holds squared samples of all channels in the current block; n counts its frames.
     */
    private double sum;
    private int n;

    /**
     * For example, level 2 gives 0.25 (about -12 dB); negative levels act as 0 and give 1.
     */
    Denoise(int level) { cut = (float) Math.pow(0.5, Math.max(0, level)); }

    @Override
    protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
        // queueInput reads only 16-bit samples, so other encodings are refused here.
        if (in.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(in);
        return in;
    }

    @Override
    protected void onFlush(StreamMetadata m) {
        // After a flush or seek, the floor is measured afresh from the next full block.
        floor = -1; gain = 1f; target = 1f; sum = 0; n = 0;
    }

    @Override
    protected void onReset() { onFlush(StreamMetadata.DEFAULT); }

    @Override
    public void queueInput(ByteBuffer in) {
        int ch = Math.max(1, inputAudioFormat.channelCount);
        int rate = Math.max(1, inputAudioFormat.sampleRate);
        // At 48000 Hz a block is 480 frames; the max keeps very low rates at one frame.
        int block = Math.max(1, rate / BLOCKS_PER_SECOND);
        // The gain moves toward its target with a time constant of about 5 ms, so it never clicks.
        float k = Math.min(1f, 200f / rate);
        // Samples are read in native byte order, the order the output is written in.
        in.order(ByteOrder.nativeOrder());
        ByteBuffer out = replaceOutputBuffer(in.remaining());
        while (in.remaining() >= ch * 2) {
            // At 48000 Hz k is about 0.0042, so the gain closes about 63% of the gap to target in
            // 240 frames, 5 ms.
            gain += (target - gain) * k;
            for (int c = 0; c < ch; c++) {
                short s = in.getShort();
                sum += (double) s * s;
                out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s * gain))));
            }
            // Blocks may end mid-buffer; n and sum carry over into the next call. The RMS divides
            // by frames times channels, e.g. 480 × 2 samples.
            if (++n >= block) endBlock(Math.sqrt(sum / (n * ch)));
        }
        // A trailing partial frame is dropped.
        if (in.hasRemaining()) ((Buffer) in).position(in.limit());
        ((Buffer) out).flip();
    }

    /** Moves the floor (down at once, up by 0.5% a block) and sets the gain for the next block. */
    private void endBlock(double rms) {
        // Clamped to at least 1 so the floor stays positive and the division below never meets
        // zero.
        float r = (float) Math.max(1, rms);
        // The first block sets the floor. For example, with a floor of 100, a block at 300 lifts
        // it only to 100.5, while a block at 80 drops it to 80 at once.
        floor = floor < 0 || r < floor ? r : Math.min(r, floor * 1.005f);
        // At the floor the gain is the cut; it rises to 1 at three times the floor.
        target = Math.max(cut, Math.min(1f, (r / floor - 1) / 2));
        // Starts the next block's sums from zero.
        sum = 0; n = 0;
    }
}
