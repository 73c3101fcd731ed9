// Stand-in for media3's Transformer: checks that its inputs open, then writes a plain copy of the first input; encodes nothing.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    /** The pause between the export's steps: one per input checked, then the copy. */
    private static final long STEP_MS = 100;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        // Nothing is encoded here, so these settings have nothing to act on.
        public Builder setVideoMimeType(String mimeType) { return this; }

        public Builder setEncoderFactory(DefaultEncoderFactory factory) { return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() { return new Transformer(this); }
    }

    private final Context context;
    private final List<Listener> listeners;
    /** The listeners hear back on the looper of the thread that built the transformer. */
    private final Handler handler;
    private final Runnable step = this::step;
    private Composition composition;
    private String path;
    private final List<Uri> inputs = new ArrayList<>();
    private int checked;

    private Transformer(Builder b) {
        context = b.context;
        listeners = new ArrayList<>(b.listeners);
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void start(EditedMediaItem item, String path) {
        start(new Composition.Builder(Collections.singletonList(
                new EditedMediaItemSequence.Builder(Collections.singletonList(item)).build())).build(), path);
    }

    public void start(Composition composition, String path) {
        if (this.composition != null) throw new IllegalStateException("An export is already running");
        this.composition = composition;
        this.path = path;
        inputs.clear();
        for (EditedMediaItemSequence s : composition.sequences)
            for (EditedMediaItem e : s.editedMediaItems)
                if (e.mediaItem.localConfiguration != null) inputs.add(e.mediaItem.localConfiguration.uri);
        checked = 0;
        handler.postDelayed(step, STEP_MS);
    }

    public int getProgress(ProgressHolder holder) {
        if (composition == null) return PROGRESS_STATE_NOT_STARTED;
        // The percentage counts inputs checked, not media exported as in media3. With two inputs
        // and one checked, 1 * 100 / 3 gives 33, and it never reaches 100 because the state goes
        // back to not started once the export ends.
        holder.progress = checked * 100 / (inputs.size() + 1);
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops a running export; no listener hears of it. */
    public void cancel() {
        if (composition == null) return;
        handler.removeCallbacks(step);
        composition = null;
    }

    private void step() {
        Composition c = composition;
        try {
            if (inputs.isEmpty()) throw new IOException("Nothing to export");
            if (checked < inputs.size()) {
                try (InputStream in = context.getContentResolver().openInputStream(inputs.get(checked))) {
                    if (in == null) throw new IOException("Can't open " + inputs.get(checked));
                    in.read();
                }
                checked++;
                handler.postDelayed(step, STEP_MS);
                return;
            }
            // This is a byte-for-byte copy of the first input that ignores every other item, edit,
            // effect and requested format, which media3 applies to produce its output.
            try (InputStream in = context.getContentResolver().openInputStream(inputs.get(0))) {
                Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            composition = null;
            end(c, null);
        } catch (Exception e) {
            composition = null;
            new File(path).delete();
            end(c, new ExportException("Input can't be read: " + e.getMessage(), e, ExportException.ERROR_CODE_IO_UNSPECIFIED));
        }
    }

    private void end(Composition c, ExportException error) {
        ExportResult r = new ExportResult(error == null ? new File(path).length() : C.LENGTH_UNSET);
        for (Listener l : listeners) {
            if (error == null) l.onCompleted(c, r);
            else l.onError(c, r, error);
        }
    }
}
