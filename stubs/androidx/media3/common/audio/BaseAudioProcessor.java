// Stand-in for media3's BaseAudioProcessor: a small working base that holds formats and the output buffer.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    /** The input format in use since the last flush. */
    protected AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
    private AudioFormat pendingInput = AudioFormat.NOT_SET;
    private AudioFormat pendingOutput = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    private boolean inputEnded;

    /** The new formats take effect at the next flush. */
    @Override public final AudioFormat configure(AudioFormat in) throws UnhandledAudioFormatException {
        pendingInput = in;
        pendingOutput = onConfigure(in);
        return isActive() ? pendingOutput : AudioFormat.NOT_SET;
    }

    @Override public boolean isActive() { return pendingOutput != AudioFormat.NOT_SET; }

    /**
     * No onQueueEndOfStream hook is called here, while media3's base calls one for subclasses.
     */
    @Override public final void queueEndOfStream() { inputEnded = true; }

    @Override public ByteBuffer getOutput() {
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return out;
    }

    @Override public boolean isEnded() { return inputEnded && outputBuffer == EMPTY_BUFFER; }

    @Override public final void flush(StreamMetadata m) {
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
        // Only the input format takes effect here; media3 also moves the pending output format
        // into outputAudioFormat, which this stub lacks.
        inputAudioFormat = pendingInput;
        onFlush(m);
    }

    @Override public final void reset() {
        flush(StreamMetadata.DEFAULT);
        buffer = EMPTY_BUFFER;
        inputAudioFormat = pendingInput = pendingOutput = AudioFormat.NOT_SET;
        onReset();
    }

    /** Makes a cleared buffer of at least {@code size} bytes the pending output, and returns it. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        else buffer.clear();
        outputBuffer = buffer;
        return buffer;
    }

    protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException { return AudioFormat.NOT_SET; }

    protected void onFlush(StreamMetadata m) {}

    protected void onReset() {}
}
