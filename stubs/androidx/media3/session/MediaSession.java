// Stand-in for media3's MediaSession: holds the player; publishes nothing.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.Player;

public final class MediaSession {
    private final Player player;
    private boolean released;

    private MediaSession(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public void release() { released = true; }

    /** Stand-in only: whether release() was called. */
    public boolean isReleased() { return released; }

    public static final class ControllerInfo {}

    public static final class Builder {
        private final Player player;

        public Builder(Context context, Player player) { this.player = player; }

        /**
         * The activity is dropped here, while media3 keeps it for controllers to launch.
         */
        public Builder setSessionActivity(PendingIntent activity) { return this; }

        public MediaSession build() { return new MediaSession(player); }
    }
}
