// Stand-in for media3's DefaultRenderersFactory: only the audio sink hook; no renderers exist here.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // Both flags are ignored here; media3 passes them to the sink builder.
        return new DefaultAudioSink.Builder(context).build();
    }
}
