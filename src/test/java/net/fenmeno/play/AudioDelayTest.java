/*
 * Exercises a Media3 audio processor that shifts 16-bit PCM by the static delayMs. A positive
 * delay sends silence first and then holds the audio back, and a negative one drops the first
 * frames of the stream. Each test configures the processor and flushes it to start a stream. It
 * then passes direct native-order buffers through run and compares the shorts that come out. The
 * delay is read at flush, so a change waits for the next flush.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.StreamMetadata;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.After;
import org.junit.Test;

public class AudioDelayTest {
    /**
     * delayMs is static and shared by every instance, so it is cleared after each test so that no
     * test leaks a delay into the next.
     */
    @After public void noDelay() { AudioDelay.delayMs = 0; }

    static ByteBuffer pcm(int... samples) {
        // Direct and in native order; flip then leaves position 0 and the limit at the written
        // length.
        ByteBuffer b = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int s : samples) b.putShort((short) s);
        b.flip();
        return b;
    }

    /** Queues the samples and reads back what the processor gives out. */
    static int[] run(AudioDelay d, int... samples) {
        ByteBuffer in = pcm(samples);
        d.queueInput(in);
        // run reads all the output at once, so queueInput has to take the whole buffer in one
        // call.
        assertFalse(in.hasRemaining());
        ShortBuffer out = d.getOutput().order(ByteOrder.nativeOrder()).asShortBuffer();
        int[] got = new int[out.remaining()];
        // Absolute gets leave the output buffer's position untouched.
        for (int i = 0; i < got.length; i++) got[i] = out.get(i);
        return got;
    }

    static AudioDelay configured(int rate, int channels) throws Exception {
        AudioDelay d = new AudioDelay();
        AudioFormat f = new AudioFormat(rate, channels, C.ENCODING_PCM_16BIT);
        // The returned format equals the input, so the processor changes no rate, channel count or
        // encoding.
        assertEquals(f, d.configure(f));
        d.flush(StreamMetadata.DEFAULT);
        return d;
    }

    @Test public void positiveDelayHoldsTheSoundBackBehindSilence() throws Exception {
        AudioDelay.delayMs = 3;                       // 3 ms at 1000 Hz = 3 frames of 2 channels
        AudioDelay d = configured(1000, 2);
        // Two stereo frames go in, and both are still inside the 3-frame hold, so two frames of
        // zeros come out.
        assertArrayEquals(new int[]{0, 0, 0, 0}, run(d, 1, -1, 2, -2));
        // The held frames come out next, channels in place, as long as the input.
        assertArrayEquals(new int[]{0, 0, 1, -1, 2, -2, 3, -3}, run(d, 3, -3, 4, -4, 5, -5, 6, -6));
        d.queueEndOfStream();
        assertTrue(d.isEnded());
        // A new value waits for the next flush (the seek that setDelay makes).
        AudioDelay.delayMs = 0;
        // Frames 4 to 6 are still held at this point, so one frame in gives frame 4 out. Since 8
        // follows directly after the flush below, the flush discards 5, 6 and 7.
        assertArrayEquals(new int[]{4, -4}, run(d, 7, -7));
        d.flush(StreamMetadata.DEFAULT);
        assertFalse(d.isEnded());
        assertArrayEquals(new int[]{8, -8, 9, -9}, run(d, 8, -8, 9, -9));
        // A delay shorter than one frame passes the sound through.
        AudioDelay.delayMs = 1;
        d = configured(500, 1);
        // 1 ms at 500 Hz is half a frame, which counts as no delay.
        assertArrayEquals(new int[]{10, 11}, run(d, 10, 11));
    }

    @Test public void negativeDelayDropsTheHeadAcrossBuffers() throws Exception {
        AudioDelay.delayMs = -4;                      // 4 mono frames at 1000 Hz
        AudioDelay d = configured(1000, 1);
        assertArrayEquals(new int[0], run(d, 1, 2, 3));
        assertArrayEquals(new int[]{5, 6}, run(d, 4, 5, 6));
        // 1, 2 and 3 all go, then only 4 of the next buffer, and after four frames nothing more is
        // dropped.
        assertArrayEquals(new int[]{7}, run(d, 7));
        // After reset the processor needs a new configure; its flush drops the head again.
        d.reset();
        assertFalse(d.isActive());
        d.configure(new AudioFormat(1000, 1, C.ENCODING_PCM_16BIT));
        d.flush(StreamMetadata.DEFAULT);
        // The drop count starts again at four, so only 5 remains.
        assertArrayEquals(new int[]{5}, run(d, 1, 2, 3, 4, 5));
    }

    @Test public void onlySixteenBitPcmIsTaken() {
        AudioDelay d = new AudioDelay();
        try {
            d.configure(new AudioFormat(48_000, 2, android.media.AudioFormat.ENCODING_PCM_FLOAT));
            fail();
        } catch (UnhandledAudioFormatException expected) {
            // A failed configure leaves the processor inactive.
            assertFalse(d.isActive());
        }
    }
}
