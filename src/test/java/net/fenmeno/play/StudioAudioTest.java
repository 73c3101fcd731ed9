/*
 * Drives the Studio's PCM audio processors the way playback does: configure, flush with a stream
 * offset, queue one direct buffer, then read the output and compare the samples that come back.
 * run is the harness every test shares. The flush offset sets the time of the first queued sample,
 * so one sample queued after a 900 000 µs flush is read as 900 ms into the sound. Fades, voice
 * ducking, volume keys and denoising are each checked at chosen sample positions. rejectsFloat
 * checks that float PCM is refused when the processor is configured.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.StreamMetadata;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** The Studio's audio processors on real 16-bit PCM, through BaseAudioProcessor's calls. */
public class StudioAudioTest {
    /** 1000 Hz mono, so sample i is at i ms. */
    static final AudioFormat MS = new AudioFormat(1000, 1, C.ENCODING_PCM_16BIT);

    /**
     * configure has to come before flush, because the flush carries the StreamMetadata whose
     * offset in µs the processor uses as the time of the first sample. The buffer is direct and in
     * native order, the byte order 16-bit PCM is read in.
     */
    static short[] run(BaseAudioProcessor p, AudioFormat f, long offsetUs, short[] in) throws Exception {
        p.configure(f);
        p.flush(new StreamMetadata(offsetUs));
        ByteBuffer b = ByteBuffer.allocateDirect(in.length * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(in);
        p.queueInput(b);
        // The processor must take all of the input in one queueInput call, because only one
        // getOutput is read afterwards.
        assertFalse(b.hasRemaining());
        ByteBuffer o = p.getOutput().order(ByteOrder.nativeOrder());
        // Bytes are halved into shorts, so an odd trailing byte in the output would not be read.
        short[] out = new short[o.remaining() / 2];
        o.asShortBuffer().get(out);
        return out;
    }

    static short[] flat(int n, int v) { short[] s = new short[n]; Arrays.fill(s, (short) v); return s; }

    static StudioProject.Sound sound(long at, long len) {
        StudioProject.Sound s = new StudioProject.Sound();
        s.atMs = at; s.outMs = len;
        return s;
    }

    /**
     * A 48 kHz stereo float format must make configure throw UnhandledAudioFormatException; fail()
     * is reached only if configure returns.
     */
    static void rejectsFloat(BaseAudioProcessor p) {
        try {
            p.configure(new AudioFormat(48000, 2, android.media.AudioFormat.ENCODING_PCM_FLOAT));
            fail();
        } catch (AudioProcessor.UnhandledAudioFormatException expected) {}
    }

    @Test public void studioAudioFadesAndDucksUnderTheVoice() throws Exception {
        StudioProject.Sound s = sound(0, 1000);
        s.fadeInMs = 500; s.fadeOutMs = 200;
        short[] o = run(new StudioAudio(s, null, true), MS, 0, flat(1000, 10000));
        // With 10000 in: at 250 ms the 500 ms fade-in gives 250/500 → 5000. At 900 ms the 200 ms
        // fade-out has 100 ms left, 100/200 → 5000. At 999 ms 1 ms is left, 1/200 → 50.
        assertEquals(0, o[0]); assertEquals(5000, o[250]); assertEquals(10000, o[600]);
        assertEquals(5000, o[900]); assertEquals(50, o[999]);
        // The clock resumes at the flush's position: 900 ms into the sound.
        assertEquals(5000, run(new StudioAudio(s, null, true), MS, 900_000, flat(1, 10000))[0]);

        // Music from 1500 ms under a voice at 2000–3000: down to 0.3 while it speaks, ramps of 300 ms.
        List<StudioProject.Sound> voice = Collections.singletonList(sound(2000, 1000));
        StudioProject.Sound m = sound(1500, 3000);
        // Sample i is at 1500 + i ms because the flush offset is measured within the sound. o[350]
        // is at 1850 ms, halfway down the 1700–2000 ramp: gain 0.65 → 6500. o[1650] is at 3150 ms,
        // halfway up the 3000–3300 ramp.
        o = run(new StudioAudio(m, voice, true), MS, 0, flat(3000, 10000));
        assertEquals(10000, o[100]); assertEquals(6500, o[350]); assertEquals(3000, o[1000]);
        assertEquals(6500, o[1650]); assertEquals(10000, o[1900]);
        // With the duck flag false the music passes unchanged, and needed then reports false, so
        // the processor can be left out.
        assertArrayEquals(flat(3000, 10000), run(new StudioAudio(m, voice, false), MS, 0, flat(3000, 10000)));
        assertTrue(StudioAudio.needed(m, voice, true));
        assertFalse(StudioAudio.needed(m, voice, false));

        // Stereo: both samples of a frame share the gain; a trailing partial frame is dropped.
        s = sound(0, 1000); s.fadeInMs = 1000;
        o = run(new StudioAudio(s, null, false), new AudioFormat(1000, 2, C.ENCODING_PCM_16BIT), 0,
                new short[]{1000, -1000, 1000, -1000, 1000});
        // With a 1000 ms fade-in, frame 0 at 0 ms has gain 0 and frame 1 at 1 ms has gain 1/1000,
        // giving 1 and -1. The fifth short is half a frame and is dropped.
        assertArrayEquals(new short[]{0, 0, 1, -1}, o);
        rejectsFloat(new StudioAudio(s, null, false));
    }

    @Test public void keyGainFollowsTheVolumeKeys() throws Exception {
        // The keys are given out of order and still give gain 0 at 0 ms and 2 at 1000 ms. o[500]
        // lies halfway between them (gain 1), and o[1100] holds the last key's gain of 2.
        float[][] k = StudioProject.volKeys("1000:2;0:0");
        short[] in = flat(1500, 10000);
        in[1200] = 30000; in[1300] = -30000;
        short[] o = run(new StudioRender.KeyGain(k), MS, 0, in);
        assertEquals(0, o[0]); assertEquals(10000, o[500]); assertEquals(20000, o[1100]);
        // Doubled past the 16-bit range, the sound is clamped.
        assertEquals(32767, o[1200]); assertEquals(-32768, o[1300]);
        // A 750 ms offset lands three quarters of the way to the 1000 ms key: gain 1.5 → 15000.
        assertEquals(15000, run(new StudioRender.KeyGain(k), MS, 750_000, flat(1, 10000))[0]);
        // With no keys the samples pass through untouched.
        assertArrayEquals(flat(10, 123), run(new StudioRender.KeyGain(new float[0][]), MS, 0, flat(10, 123)));
        rejectsFloat(new StudioRender.KeyGain(k));
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / (to - from));
    }

    @Test public void denoiseLowersSteadyNoiseKeepsLoudSoundAndLevelZeroIsUnchanged() throws Exception {
        AudioFormat f = new AudioFormat(8000, 1, C.ENCODING_PCM_16BIT);
        // A fixed seed makes the noise, and so the measured ratios, the same on every run.
        Random r = new Random(7);
        short[] in = new short[24000];
        for (int i = 0; i < in.length; i++) {
            // Uniform noise in -600..600 at 8 kHz, three seconds long.
            in[i] = (short) (r.nextInt(1201) - 600);
            // A loud tone from 1 s to 2 s.
            if (i >= 8000 && i < 16000) in[i] += (short) (16000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        // Level 0 returns the input sample for sample.
        assertArrayEquals(in, run(new Denoise(0), f, 0, in));

        short[] o = run(new Denoise(2), f, 0, in);
        // The noise is turned down by 12 dB once the floor is known, before and after the tone.
        assertEquals(0.25, rms(o, 2000, 8000) / rms(in, 2000, 8000), 0.04);
        assertEquals(0.25, rms(o, 18000, 24000) / rms(in, 18000, 24000), 0.04);
        // The tone window starts at 8400, 50 ms into the tone, and must keep its level to within
        // 1%.
        assertEquals(1.0, rms(o, 8400, 16000) / rms(in, 8400, 16000), 0.01);
        // A higher level cuts more.
        assertTrue(rms(run(new Denoise(4), f, 0, in), 2000, 8000) < rms(o, 2000, 8000) / 3);
        rejectsFloat(new Denoise(1));
    }
}
