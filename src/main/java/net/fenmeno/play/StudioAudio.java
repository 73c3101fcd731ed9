/*
 * Scales 16-bit PCM in place by a per-frame gain that StudioProject.soundGain computes from the
 * sound, the time in milliseconds, the voice sounds and the duck flag. The frame counter is the
 * only running state: onFlush sets it from the stream offset, queueInput advances it once per
 * frame, and onReset clears it. needed lets callers skip the processor when there is no fade and
 * no ducking.
 */
package net.fenmeno.play;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies a sound's fade-in/out and ducking against the voiceover sounds to 16-bit PCM, per
 * sample frame, with the gain from StudioProject.soundGain.
 */
final class StudioAudio extends BaseAudioProcessor {

    private final StudioProject.Sound sound;

    private final List<StudioProject.Sound> voice;

    private final boolean duck;

    /** Stream position in frames; gives the time for the gain. */
    private long frames;

    StudioAudio(StudioProject.Sound sound, List<StudioProject.Sound> voice, boolean duck) {
        this.sound = sound.copy();
        this.voice = new ArrayList<>();
        if (voice != null)
            for (StudioProject.Sound v : voice) this.voice.add(v.copy());
        this.duck = duck;
    }

    /** Worth inserting at all? */
    static boolean needed(StudioProject.Sound sound, List<StudioProject.Sound> voice, boolean duck) {
        return sound.fadeInMs > 0 || sound.fadeOutMs > 0
                || (duck && voice != null && !voice.isEmpty());
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT)
            throw new UnhandledAudioFormatException(inputAudioFormat);
        return inputAudioFormat; // in-place
    }

    @Override
    protected void onFlush(StreamMetadata m) {
        // Example: an offset of 2,000,000 µs at 48000 Hz starts the count at 96000 frames.
        frames = inputAudioFormat.sampleRate <= 0 ? 0
                : m.positionOffsetUs * inputAudioFormat.sampleRate / 1_000_000;
    }

    @Override
    protected void onReset() {
        frames = 0;
    }

    @Override
    public void queueInput(ByteBuffer in) {
        int channels = Math.max(1, inputAudioFormat.channelCount);
        int rate = Math.max(1, inputAudioFormat.sampleRate);
        in.order(ByteOrder.nativeOrder());
        // Output is sized to the input because each sample is rewritten one for one.
        ByteBuffer out = replaceOutputBuffer(in.remaining());
        while (in.remaining() >= 2 * channels) {
            // Each pass handles one frame, with every channel scaled by the same gain; at 44100
            // Hz, frame 44100 is at 1000 ms.
            long ms = frames * 1000 / rate;
            float g = StudioProject.soundGain(sound, ms, voice, duck);
            for (int c = 0; c < channels; c++) {
                float s = in.getShort() * g;
                // Rounding and clamping to the 16-bit range make a gain above 1 clip instead of
                // wrapping around.
                out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s))));
            }
            frames++;
        }
        // A trailing partial frame is dropped.
        if (in.hasRemaining()) ((Buffer) in).position(in.limit());
        ((Buffer) out).flip();
    }

}
