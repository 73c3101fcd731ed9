// Stand-in for media3's ExoPlayer implementation: keeps what it is given, reads the source once, decodes and draws nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class StandInPlayer implements ExoPlayer {
    /** prepare() reads at most this much of the source. */
    private static final long READ_LIMIT = 4 << 20;

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    /** The sink media3's audio renderer would own; seekTo flushes its processors. Tests read it back. */
    private final AudioSink audioSink;
    /** Events and the end-of-item tick run on the looper of the thread that built the player. */
    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = () -> { update(); schedule(); };
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** The position at uptime clockMs; while playing it moves on from there at the speed. */
    private long positionMs, clockMs;
    private float speed = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private long durationMs = C.TIME_UNSET;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private Tracks tracks = Tracks.EMPTY;
    private Format videoFormat;
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters.Builder().build();
    private List<Effect> videoEffects = Collections.emptyList();
    private SeekParameters seekParameters = SeekParameters.DEFAULT;

    StandInPlayer(Context context, DataSource.Factory dataSourceFactory, AudioSink audioSink) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.audioSink = audioSink;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void setMediaItem(MediaItem item, long startPositionMs) {
        mediaItem = item;
        durationMs = C.TIME_UNSET; videoSize = VideoSize.UNKNOWN; tracks = Tracks.EMPTY; videoFormat = null;
        positionMs = Math.max(0, startPositionMs);
        clockMs = SystemClock.uptimeMillis();
        // The player always drops back to idle, so prepare must run again; media3 keeps a prepared
        // player prepared and buffers the new item.
        change(STATE_IDLE, playWhenReady);
    }

    @Override public MediaItem getCurrentMediaItem() { return mediaItem; }

    /** Reads the item through the data source, then asks the platform what it holds. */
    @Override public void prepare() {
        if (mediaItem == null || mediaItem.localConfiguration == null) return;
        Uri uri = mediaItem.localConfiguration.uri;
        DataSource source = dataSourceFactory.createDataSource();
        long total = 0;
        try {
            source.open(new DataSpec(uri));
            byte[] buf = new byte[64 * 1024];
            for (long n; total < READ_LIMIT && (n = source.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; )
                total += n;
        } catch (Exception e) {
            PlaybackException error = new PlaybackException("Source error: " + e.getMessage(), e,
                    e instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED : PlaybackException.ERROR_CODE_UNSPECIFIED);
            post(l -> l.onPlayerError(error));
            return;
        } finally {
            try { source.close(); } catch (IOException ignored) {}
        }
        // The uri is opened again through the platform, not through the data source; media3 finds
        // the tracks in the bytes the data source reads.
        probe(uri);
        // The player goes from idle straight to ready on the calling thread; media3 prepares on
        // its playback thread and passes through STATE_BUFFERING.
        change(STATE_READY, playWhenReady);
        VideoSize vs = videoSize;
        // onTracksChanged is never posted here; media3 reports the tracks it finds to listeners.
        if (vs.width > 0) post(l -> l.onVideoSizeChanged(vs));
    }

    /** Duration, size and tracks where MediaMetadataRetriever and MediaExtractor can tell them. */
    private void probe(Uri uri) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(context, uri);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) durationMs = Long.parseLong(d);
            String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean turned = "90".equals(rot) || "270".equals(rot);
            if (w != null && h != null) videoSize = turned ? new VideoSize(Integer.parseInt(h), Integer.parseInt(w))
                    : new VideoSize(Integer.parseInt(w), Integer.parseInt(h));
        } catch (Exception ignored) {
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
        MediaExtractor x = new MediaExtractor();
        try {
            x.setDataSource(context, uri, null);
            List<Tracks.Group> groups = new ArrayList<>();
            Set<Integer> typesSeen = new HashSet<>();
            for (int i = 0; i < x.getTrackCount(); i++) {
                MediaFormat f = x.getTrackFormat(i);
                Format format = format(f);
                TrackGroup g = new TrackGroup(format);
                // The first audio and video tracks play; text tracks start off.
                boolean selected = g.type != C.TRACK_TYPE_TEXT && typesSeen.add(g.type);
                groups.add(new Tracks.Group(g, false, new int[] {C.FORMAT_HANDLED}, new boolean[] {selected}));
                if (g.type == C.TRACK_TYPE_VIDEO && videoFormat == null) videoFormat = format;
                Number us = f.getNumber(MediaFormat.KEY_DURATION);
                if (durationMs == C.TIME_UNSET && us != null) durationMs = us.longValue() / 1000;
            }
            tracks = new Tracks(groups);
        } catch (Exception ignored) {
        } finally {
            try { x.release(); } catch (Exception ignored) {}
        }
        if (videoSize.width == 0 && videoFormat != null && videoFormat.width > 0)
            videoSize = new VideoSize(videoFormat.width, videoFormat.height);
    }

    private static Format format(MediaFormat f) {
        Number fps = f.getNumber(MediaFormat.KEY_FRAME_RATE);
        return new Format.Builder().setSampleMimeType(f.getString(MediaFormat.KEY_MIME))
                .setWidth(num(f, MediaFormat.KEY_WIDTH)).setHeight(num(f, MediaFormat.KEY_HEIGHT))
                .setFrameRate(fps == null ? Format.NO_VALUE : fps.floatValue())
                .setChannelCount(num(f, MediaFormat.KEY_CHANNEL_COUNT)).setSampleRate(num(f, MediaFormat.KEY_SAMPLE_RATE))
                .setAverageBitrate(num(f, MediaFormat.KEY_BIT_RATE)).setLanguage(f.getString(MediaFormat.KEY_LANGUAGE))
                .build();
    }

    private static int num(MediaFormat f, String key) {
        Number n = f.getNumber(key);
        return n == null ? Format.NO_VALUE : n.intValue();
    }

    @Override public void play() { change(state, true); }

    @Override public void pause() { change(state, false); }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public int getPlaybackState() { update(); return state; }

    @Override public void seekTo(long ms) {
        // No onPositionDiscontinuity is posted here; media3 reports each seek to listeners.
        positionMs = Math.max(0, durationMs != C.TIME_UNSET ? Math.min(ms, durationMs) : ms);
        clockMs = SystemClock.uptimeMillis();
        // As the renderer would on a seek: processors configured since take their new settings.
        if (audioSink instanceof DefaultAudioSink)
            for (AudioProcessor a : ((DefaultAudioSink) audioSink).audioProcessors)
                if (a.isActive()) a.flush(AudioProcessor.StreamMetadata.DEFAULT);
        if (state == STATE_ENDED) change(STATE_READY, playWhenReady);
        else schedule();
    }

    @Override public long getCurrentPosition() { update(); return position(); }

    @Override public long getDuration() { return durationMs; }

    /**
     * No onPlaybackParametersChanged is posted here; media3 reports the new speed to listeners.
     */
    @Override public void setPlaybackSpeed(float speed) { sync(); this.speed = speed; schedule(); }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }

    @Override public VideoSize getVideoSize() { return videoSize; }

    @Override public Tracks getCurrentTracks() { return tracks; }

    @Override public Format getVideoFormat() { return videoFormat; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    /**
     * Only the value is stored; the tracks and their selected flags stay as probed, whereas media3
     * selects again and posts onTracksChanged.
     */
    @Override public void setTrackSelectionParameters(TrackSelectionParameters p) { trackSelectionParameters = p; }

    // No sound is played here, so the attributes and the session id have nothing to act on.
    @Override public void setAudioAttributes(AudioAttributes a, boolean handleAudioFocus) {}

    @Override public void setVideoEffects(List<Effect> effects) { videoEffects = new ArrayList<>(effects); }

    @Override public List<Effect> getVideoEffects() { return videoEffects; }

    @Override public void setAudioSessionId(int id) {}

    @Override public void setSeekParameters(SeekParameters p) { seekParameters = p; }

    @Override public SeekParameters getSeekParameters() { return seekParameters; }

    @Override public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        sync();
        playWhenReady = false;
        state = STATE_IDLE;
    }

    private long position() {
        long p = positionMs;
        if (isPlaying()) p += (long) ((SystemClock.uptimeMillis() - clockMs) * speed);
        return durationMs != C.TIME_UNSET ? Math.min(p, durationMs) : p;
    }

    /** Makes the running position the new starting point. */
    private void sync() { positionMs = position(); clockMs = SystemClock.uptimeMillis(); }

    /** Sets state and play-when-ready, telling the listeners what changed. */
    private void change(int newState, boolean newPlayWhenReady) {
        sync();
        boolean stateChanged = newState != state;
        state = newState;
        playWhenReady = newPlayWhenReady;
        // Only state changes are posted here; media3 also reports onPlayWhenReadyChanged and
        // onIsPlayingChanged.
        if (stateChanged) post(l -> l.onPlaybackStateChanged(newState));
        schedule();
    }

    /** Ends the item, or starts it again under a repeat mode, once the position reaches a known duration. */
    private void update() {
        if (state != STATE_READY || durationMs == C.TIME_UNSET || position() < durationMs) return;
        // The restart is silent here; media3 reports it through onPositionDiscontinuity and
        // onMediaItemTransition.
        if (repeatMode != REPEAT_MODE_OFF) {
            positionMs = 0;
            clockMs = SystemClock.uptimeMillis();
        } else {
            positionMs = durationMs;
            change(STATE_ENDED, playWhenReady);
        }
    }

    /** Wakes up when the playing item reaches its end. */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (isPlaying() && durationMs != C.TIME_UNSET)
            handler.postDelayed(tick, Math.max(0, (long) Math.ceil((durationMs - position()) / speed)));
    }

    private void post(Consumer<Listener> event) {
        handler.post(() -> { for (Listener l : listeners) event.accept(l); });
    }
}
