// Stand-in for media3's DefaultAudioSink: keeps its audio processors; plays nothing.
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

public final class DefaultAudioSink implements AudioSink {
    /** Stand-in only: the processors it was built with. */
    public final AudioProcessor[] audioProcessors;

    private DefaultAudioSink(AudioProcessor[] audioProcessors) { this.audioProcessors = audioProcessors; }

    public static final class Builder {
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];

        public Builder(Context context) {}

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) { this.audioProcessors = audioProcessors; return this; }

        public DefaultAudioSink build() { return new DefaultAudioSink(audioProcessors); }
    }
}
