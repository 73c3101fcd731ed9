// Stand-in for media3's AudioProcessor: the PCM processing contract, its format and its errors.
package androidx.media3.common.audio;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush(StreamMetadata streamMetadata);

    void reset();

    /**
     * Unlike media3's AudioFormat, this one has no bytesPerFrame field.
     */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate; this.channelCount = channelCount; this.encoding = encoding;
        }

        @Override public String toString() {
            return "AudioFormat[sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", encoding=" + encoding + "]";
        }
    }

    final class StreamMetadata {
        public static final StreamMetadata DEFAULT = new StreamMetadata(0);

        public final long positionOffsetUs;

        public StreamMetadata(long positionOffsetUs) { this.positionOffsetUs = positionOffsetUs; }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) { super("Unhandled input format: " + inputAudioFormat); }
    }
}
