// Stand-in for media3's ExoPlayer: the player the app builds; its Builder makes a StandInPlayer with the factory's audio sink.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.List;

public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setVideoEffects(List<Effect> videoEffects);

    /** Stand-in only: the effects last given to setVideoEffects. */
    List<Effect> getVideoEffects();

    void setAudioSessionId(int audioSessionId);

    void setSeekParameters(SeekParameters seekParameters);

    SeekParameters getSeekParameters();

    /** The first video track's format, or null. */
    Format getVideoFormat();

    final class Builder {
        private final Context context;
        private final DefaultRenderersFactory renderersFactory;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context; this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }

        // No seek buttons or audio focus exist here, so these settings have nothing to act on.
        public Builder setSeekBackIncrementMs(long ms) { return this; }

        public Builder setSeekForwardIncrementMs(long ms) { return this; }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }

        /**
         * Each call builds a new player here; media3's Builder throws IllegalStateException on a
         * second build.
         */
        public ExoPlayer build() {
            return new StandInPlayer(context, mediaSourceFactory != null
                    ? mediaSourceFactory.dataSourceFactory : new DefaultDataSource.Factory(context),
                    renderersFactory.buildAudioSink(context, false, false));
        }
    }
}
