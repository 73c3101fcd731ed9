// Stand-in for media3's DefaultDataSource: really reads file:, content: and http(s) uris.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource extends BaseDataSource {
    private final Context context;
    private Uri uri;
    private InputStream in;
    private HttpURLConnection http;
    private long left;
    private boolean opened;

    /**
     * allowCrossProtocolRedirects is ignored, and HttpURLConnection never follows a redirect
     * between http and https; media3 follows one when this flag is true.
     */
    public DefaultDataSource(Context context, boolean allowCrossProtocolRedirects) {
        // Every transfer, http included, is reported to listeners as not from the network;
        // media3's http source reports its transfers as network ones.
        super(false);
        this.context = context;
    }

    @Override public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        transferInitializing(spec);
        String scheme = uri.getScheme();
        long size = C.LENGTH_UNSET;
        long skip = spec.position;
        if (scheme == null || "file".equals(scheme)) {
            File f = new File(uri.getPath());
            in = new FileInputStream(f);
            size = f.length() - spec.position;
        } else if ("content".equals(scheme)) {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            http = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (spec.position > 0) http.setRequestProperty("Range", "bytes=" + spec.position + "-");
            int code = http.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + uri);
            in = http.getInputStream();
            // A server that honours the range starts at the position itself.
            if (code == 206) skip = 0;
            if (http.getContentLengthLong() >= 0) size = http.getContentLengthLong() - skip;
        } else {
            // Only file, content and http(s) open here; media3 also reads asset, android.resource
            // and data uris.
            throw new IOException("Unsupported uri scheme: " + scheme);
        }
        while (skip > 0) {
            long n = in.skip(skip);
            if (n <= 0) { if (in.read() < 0) throw new EOFException(); n = 1; }
            skip -= n;
        }
        left = spec.length != C.LENGTH_UNSET ? spec.length : size;
        opened = true;
        transferStarted(spec);
        return left;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0) return C.RESULT_END_OF_INPUT;
        int n = in.read(buffer, offset, left == C.LENGTH_UNSET ? length : (int) Math.min(length, left));
        if (n < 0) return C.RESULT_END_OF_INPUT;
        if (left != C.LENGTH_UNSET) left -= n;
        bytesTransferred(n);
        return n;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return http == null ? Collections.emptyMap() : http.getHeaderFields();
    }

    @Override public void close() throws IOException {
        uri = null;
        try {
            if (in != null) in.close();
        } finally {
            in = null;
            if (http != null) http.disconnect();
            http = null;
            if (opened) { opened = false; transferEnded(); }
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;

        public Factory(Context context) { this.context = context; }

        @Override public DefaultDataSource createDataSource() { return new DefaultDataSource(context, false); }
    }
}
