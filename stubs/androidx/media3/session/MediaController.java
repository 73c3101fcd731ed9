// Stand-in for media3's MediaController: built at once for its token; controls nothing.
package androidx.media3.session;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

public final class MediaController {
    private final SessionToken token;
    private boolean released;

    private MediaController(SessionToken token) { this.token = token; }

    public SessionToken getConnectedToken() { return released ? null : token; }

    public void release() { released = true; }

    /** Releases the controller if it was built, or cancels the build. */
    public static void releaseFuture(Future<? extends MediaController> future) {
        if (future.cancel(true)) return;
        try { future.get().release(); } catch (Exception ignored) {}
    }

    public static final class Builder {
        private final SessionToken token;

        public Builder(Context context, SessionToken token) { this.token = token; }

        /**
         * The future is complete and never fails here, unlike media3, where it completes only once
         * the session has connected and fails if the connection is refused.
         */
        public ListenableFuture<MediaController> buildAsync() { return Futures.immediateFuture(new MediaController(token)); }
    }
}
