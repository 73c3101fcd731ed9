// Stand-in for media3's SessionToken: names the session service.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    private final ComponentName service;

    public SessionToken(Context context, ComponentName serviceComponent) { service = serviceComponent; }

    public String getServiceName() { return service.getClassName(); }
}
