// Stand-in for media3's MediaSessionService: a plain Service that asks its subclass for the session; binds nothing.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /**
     * Unlike media3, which returns the binder controllers connect through.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
