/*
 * Wraps the shared static player, which must be set before the service starts, in a MediaSession
 * so playback can carry on in the background. The session opens PlayerActivity when tapped and is
 * released in onDestroy.
 */
package net.fenmeno.play;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/** Background playback holder: owns nothing but the MediaSession around the shared player. */
public class PlayService extends MediaSessionService {
    static Player player;   // set before start

    private MediaSession session;

    @Override public void onCreate() {
        super.onCreate();
        // Without a player no session is built, so onGetSession would return null. The service
        // stops instead.
        if (player == null) { stopSelf(); return; }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The PendingIntent is immutable and uses SINGLE_TOP, so tapping the session reuses a
        // running PlayerActivity.
        session = new MediaSession.Builder(this, player).setSessionActivity(open).build();
        Log.i("P-Play", "bg service created");
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo c) { return session; }

    // Swiped away: keep running while playing, otherwise stop.
    @Override public void onTaskRemoved(Intent rootIntent) {
        Player p = player;
        if (p == null || !p.getPlayWhenReady()) stopSelf();
    }

    @Override public void onDestroy() {
        if (session != null) { session.release(); session = null; }
        Log.i("P-Play", "bg service destroyed");
        super.onDestroy();
    }
}
