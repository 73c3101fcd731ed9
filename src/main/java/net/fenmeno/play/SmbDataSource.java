package net.fenmeno.play;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Streams media from SMB shares with the smbj client, reading ahead in chunks.
 * <p>
 * Wired in only for {@code smb://} URIs by {@link Switch}; other URIs keep the normal source.
 */
final class SmbDataSource extends BaseDataSource {

    /** One readahead chunk. */
    private static final int CHUNK = 1 << 20;

    /**
     * Only the first bufLen bytes, which start at file offset bufAt, hold valid data.
     */
    private final byte[] buf = new byte[CHUNK];

    /**
     * Set by open and nulled by close; close ends the transfer only while this is non-null.
     */
    private File file;

    private Uri uri;

    /**
     * Next file offset to hand out; starts at the DataSpec position and grows with each read.
     */
    private long pos;

    /**
     * Bytes still owed for this open: the requested length, or from pos to end of file when the
     * length is unset.
     */
    private long remaining;

    /** Start offset and length of the chunk currently in {@code buf}; < 0 = none. */
    private long bufAt = -1;

    /**
     * Can be less than CHUNK near the end of the range or after a short read.
     */
    private int bufLen;

    SmbDataSource() {
        // true marks this source as network-backed for TransferListener callbacks.
        super(true);
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        transferInitializing(spec);
        String[] parts = SmbStore.parse(spec.uri.toString());
        SmbStore.Server server = parts == null ? null : SmbStore.get(parts[0]);
        if (server == null) throw new IOException("This PC folder is no longer saved in P-Play");
        try {
            file = Smb.openRead(server, parts[1]);
            // A position equal to the length passes the check and gives an empty range.
            long len = file.getFileInformation().getStandardInformation().getEndOfFile();
            pos = spec.position;
            if (pos > len) throw new IOException("past the end");
            // Example: length 5000 and position 1200 with no requested length gives remaining
            // 3800.
            remaining = spec.length != C.LENGTH_UNSET ? spec.length : len - pos;
        } catch (IOException e) {
            // IOExceptions, including the past-the-end check, pass through unchanged; only other
            // failures are wrapped below.
            throw e;
        } catch (Exception e) {
            // Smb.forget is called for this server before the failure is rethrown as an
            // IOException.
            Smb.forget(server.id);
            throw new IOException("PC folder: " + e.getMessage(), e);
        }
        transferStarted(spec);
        return remaining;
    }

    @Override
    public int read(byte[] dst, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (remaining <= 0) return C.RESULT_END_OF_INPUT;
        // Refill only when pos is outside [bufAt, bufAt + bufLen); e.g. bufAt 0 and bufLen 1048576
        // with pos 1048576 starts a new chunk at 1048576.
        if (bufAt < 0 || pos < bufAt || pos >= bufAt + bufLen) {
            // The cast cannot overflow because the value is at most CHUNK.
            int want = (int) Math.min(CHUNK, remaining);
            int got = 0;
            while (got < want) { // a read may come back short
                int n;
                try {
                    // Writes at index got from file offset pos + got, so a short read continues
                    // where the last one stopped.
                    n = file.read(buf, pos + got, got, want - got);
                } catch (Exception e) {
                    throw new IOException("PC folder read: " + e.getMessage(), e);
                }
                if (n <= 0) break;
                got += n;
            }
            // If nothing was read, end of input is reported even though remaining is still
            // positive.
            if (got <= 0) return C.RESULT_END_OF_INPUT;
            bufAt = pos;
            bufLen = got;
        }
        // Takes the smallest of the request, the buffered bytes after pos, and remaining; e.g.
        // bufAt 0, bufLen 1000, pos 600 and len 4096 copy 400.
        int read = (int) Math.min(Math.min(len, bufLen - (pos - bufAt)), remaining);
        System.arraycopy(buf, (int) (pos - bufAt), dst, off, read);
        pos += read;
        remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        if (file != null) {
            // Close errors are swallowed so that the state below is still reset.
            try { file.close(); } catch (Exception ignored) {}
            file = null;
            transferEnded();
        }
        // Dropping the buffer makes the next open refill instead of reusing bytes from another
        // file.
        bufAt = -1;
        uri = null;
    }

    /** Routes each open by URI scheme: {@code smb://} here, everything else to the normal
     *  source. */
    static final class Switch implements DataSource {

        private final DataSource normal;

        /**
         * The source chosen by the last open; null before the first open and after close.
         */
        private DataSource cur;

        /**
         * Kept so that each new SmbDataSource gets the listener the player registered.
         */
        private TransferListener tl;

        Switch(DataSource normal) {
            this.normal = normal;
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            tl = listener;
            normal.addTransferListener(listener);
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            if ("smb".equals(spec.uri.getScheme())) {
                // Each smb open gets a new instance, so no handle or buffer carries over between
                // opens.
                SmbDataSource ds = new SmbDataSource();
                if (tl != null) ds.addTransferListener(tl);
                cur = ds;
            } else {
                cur = normal;
            }
            return cur.open(spec);
        }

        @Override
        public int read(byte[] dst, int off, int len) throws IOException {
            return cur.read(dst, off, len);
        }

        @Override
        public Uri getUri() {
            return cur == null ? null : cur.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return cur == null ? Collections.emptyMap() : cur.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            if (cur != null) cur.close();
            cur = null;
        }

    }

    static final class Factory implements DataSource.Factory {

        private final DefaultDataSource.Factory normal;

        Factory(Context ctx) {
            normal = new DefaultDataSource.Factory(ctx);
        }

        @Override
        public DataSource createDataSource() {
            return new Switch(normal.createDataSource());
        }

    }

}
