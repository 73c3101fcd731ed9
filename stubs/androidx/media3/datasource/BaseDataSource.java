// Stand-in for media3's BaseDataSource: keeps the transfer listeners and tells them of each transfer.
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>(1);
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) { this.isNetwork = isNetwork; }

    @Override public final void addTransferListener(TransferListener listener) {
        // A null listener is accepted and added here, unlike media3, which rejects it with
        // checkNotNull.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    protected final void transferInitializing(DataSpec spec) {
        for (TransferListener l : listeners) l.onTransferInitializing(this, spec, isNetwork);
    }

    protected final void transferStarted(DataSpec spec) {
        dataSpec = spec;
        for (TransferListener l : listeners) l.onTransferStart(this, spec, isNetwork);
    }

    protected final void bytesTransferred(int bytes) {
        for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, isNetwork, bytes);
    }

    protected final void transferEnded() {
        for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
