// Stand-in for media3's Player: the calls the app makes on a player and the events it hears.
package androidx.media3.common;

public interface Player {
    /**
     * STATE_BUFFERING (2) and REPEAT_MODE_ALL (2) are left out here, though media3's Player
     * defines both.
     */
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    MediaItem getCurrentMediaItem();

    void prepare();

    void play();

    void pause();

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    void setRepeatMode(int repeatMode);

    VideoSize getVideoSize();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void release();
}
