package net.fenmeno.play;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Shifts the audio by {@link #delayMs}, which is read at each flush. A positive value holds the
 *  audio back through a ring buffer that starts out silent; a negative value drops that much of
 *  the input's head. Only 16-bit PCM is accepted. */
final class AudioDelay extends BaseAudioProcessor {
    static volatile int delayMs = 0;

    private byte[] ring = new byte[0];
    private int ringPos;
    private int ringFill;
    private long toSkip;
    private int activeDelayMs;

    @Override
    protected AudioFormat onConfigure(AudioFormat f) throws UnhandledAudioFormatException {
        if (f.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(f);
        return f;
    }

    @Override protected void onFlush(StreamMetadata m) { setUp(); }

    @Override protected void onReset() { ring = new byte[0]; ringFill = 0; ringPos = 0; toSkip = 0; activeDelayMs = 0; }

    private void setUp() {
        // Snapshot delayMs here so a change only takes effect at the next flush, since queueInput
        // reads only activeDelayMs.
        activeDelayMs = delayMs;
        int frameBytes = 2 * Math.max(1, inputAudioFormat.channelCount);
        // Computed in long to avoid int overflow. For example, 250 ms at 48000 Hz is 12000 frames,
        // and stereo frames are 2×2=4 bytes, giving 48000 bytes.
        long frames = (long) Math.abs(activeDelayMs) * Math.max(1, inputAudioFormat.sampleRate) / 1000L;
        if (activeDelayMs > 0) {
            // Capped so the int cast cannot overflow for a huge delay.
            ring = new byte[(int) Math.min(Integer.MAX_VALUE - 8, frames * frameBytes)];
            ringPos = 0; ringFill = ring.length; toSkip = 0;
            Arrays.fill(ring, (byte) 0);     // start with the delay's length of silence
        } else {
            ring = new byte[0]; ringFill = 0; ringPos = 0;
            toSkip = frames * frameBytes;               // drop that length from the start of the input
        }
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int remaining = input.remaining();
        if (remaining == 0) return;
        // Skipped bytes are consumed from the input and never reach the output; toSkip carries
        // across calls until the whole head is dropped.
        if (activeDelayMs < 0 && toSkip > 0) {
            int d = (int) Math.min(toSkip, remaining);
            ((Buffer) input).position(input.position() + d);
            toSkip -= d;
            remaining -= d;
            if (remaining == 0) return;
        }
        // The output is exactly as long as the input because the ring swaps byte for byte, so the
        // delay shows up as leading silence rather than extra length.
        ByteBuffer out = replaceOutputBuffer(remaining);
        out.order(ByteOrder.nativeOrder());
        // A delay shorter than one frame gives an empty ring, and the audio passes through
        // unchanged.
        if (activeDelayMs > 0 && ring.length != 0) {
            // FIFO: emit the byte stored one ring length ago, then store the fresh one in its place.
            for (int i = 0; i < remaining; i++) {
                byte b = input.get();
                out.put(ring[ringPos]);
                ring[ringPos] = b;
                ringPos = (ringPos + 1 == ring.length) ? 0 : ringPos + 1;
            }
            ((Buffer) out).flip();
        } else {
            out.put(input);
            ((Buffer) out).flip();
        }
    }

    /** Shifts a sample array by {@code shift} samples in one go: a positive shift keeps the length
     *  and zero-fills the head, a negative one drops the first {@code -shift} samples. */
    static short[] apply(short[] samples, int shift) {
        if (shift >= 0) {
            short[] out = new short[samples.length];
            for (int i = 0; i < samples.length; i++) {
                int src = i - shift;
                out[i] = (src >= 0) ? samples[src] : 0;
            }
            return out;                                  // positive: later, zero-filled head
        }
        // A shift past the end yields an empty array.
        int skip = Math.min(samples.length, -shift);   // negative: drop the head, result is shorter
        short[] out = new short[samples.length - skip];
        System.arraycopy(samples, skip, out, 0, out.length);
        return out;
    }
}
