// Stand-in for media3's MediaSession: holds the player and the session activity; publishes nothing.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.Player;

public final class MediaSession {
    private final Player player;
    private final PendingIntent sessionActivity;
    private boolean released;

    private MediaSession(Player player, PendingIntent sessionActivity) {
        this.player = player; this.sessionActivity = sessionActivity;
    }

    public Player getPlayer() { return player; }

    public PendingIntent getSessionActivity() { return sessionActivity; }

    public void release() { released = true; }

    /** Stand-in only: whether release() was called. */
    public boolean isReleased() { return released; }

    public static final class ControllerInfo {}

    public static final class Builder {
        private final Player player;
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) { this.player = player; }

        public Builder setSessionActivity(PendingIntent activity) { sessionActivity = activity; return this; }

        public MediaSession build() { return new MediaSession(player, sessionActivity); }
    }
}
