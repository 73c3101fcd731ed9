/*
 * Builds a cut-out editor in code for the video in the intent. It reads the video's upright size
 * and duration, creates a KeepTrack and a PlainTrack of that size, and previews one frame with the
 * current mask mixed over a background colour or picture. Touches on the preview draw a loop that
 * becomes a key mask, brush that key, or add seeds in plain mode. Tracking, cutting out and PC
 * jobs run through work(). It allows one job at a time and shares an AtomicBoolean cancel flag
 * with the worker and with touch(), which ignores input while a job runs.
 */
package net.fenmeno.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** The subject cut-out editor: opens the video PlayerActivity hands it. Circle a subject on a
 *  frame and track it (KeepTrack), cut a drawing out of its plain backdrop (PlainTrack), or send
 *  the tracking job to the helper on the user's PC (PcHelper). */
public class EditActivity extends Activity {
    /**
     * Indices 0 to 2 become kt.mode; index 3 switches to plain mode (see setMode).
     */
    static final String[] MODES = {"Person", "Green screen", "Anything", "Drawing on plain paper"};
    /**
     * BG_NAMES has one more entry than BG_COLORS; that last index opens the picture picker.
     */
    static final String[] BG_NAMES = {"Green", "Blue", "Black", "White", "Picture…"};
    static final int[] BG_COLORS = {0xFF00B140, 0xFF0047BB, Color.BLACK, Color.WHITE};
    /**
     * The tolerance values offered for pt.tol.
     */
    static final int[] TOLS = {1, 2, 4, 6, 8, 12, 16, 24};
    /**
     * The request code that onActivityResult matches to accept a picked picture.
     */
    private static final int REQ_PIC = 41;

    private Uri uri;
    /**
     * All in microseconds; fromUs and toUs bound the PC job, and toUs starts at the full duration.
     */
    private long durUs, posUs, fromUs, toUs;
    KeepTrack kt;
    PlainTrack pt;
    boolean plain;
    int bgColor = BG_COLORS[0];
    Bitmap bgPic, frame;
    /**
     * looping is true from the Circle button until the finger lifts; keep chooses keep or remove
     * for both brushes and seeds.
     */
    private boolean looping, keep = true;
    private final List<float[]> loop = new ArrayList<>();
    /**
     * Non-null only while a job runs; it blocks touches and a second job.
     */
    private AtomicBoolean cancel;
    private ImageView preview;
    private TextView time, status;
    private Button modeBtn, keepBtn, tolBtn, pcBtn, cancelBtn;
    private View circleRow, plainRow;
    /**
     * Worker threads post their progress and results through this main-thread handler.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        uri = getIntent().getData();
        // Without a uri there is nothing to edit, so the activity closes at once.
        if (uri == null) { toast("No video to edit."); finish(); return; }
        // The masks take the upright size: a quarter-turned video swaps its sides.
        int vw = 0, vh = 0;
        // Any failure here leaves vw and vh at 0, and the check below then closes the activity.
        try (MediaMetadataRetriever m = new MediaMetadataRetriever()) {
            m.setDataSource(this, uri);
            vw = num(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            vh = num(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rot = num(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // For example, a 1920×1080 video rotated 90 becomes 1080×1920.
            if (rot == 90 || rot == 270) { int t = vw; vw = vh; vh = t; }
            // The duration metadata is in milliseconds; it is kept in microseconds.
            durUs = num(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
        } catch (Exception ignored) {}
        if (vw <= 0 || vh <= 0) { toast("Can't read the picture size of that video."); finish(); return; }
        kt = new KeepTrack(vw, vh);
        pt = new PlainTrack(vw, vh);
        toUs = durUs;

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG);
        int p = Ui.dp(this, 8);
        col.setPadding(p, p, p, p);
        col.addView(Ui.text(this, "Edit · " + uri.getLastPathSegment(), 18, Ui.INK));
        // Final copies so the anonymous view below can read the size.
        final int w0 = vw, h0 = vh;
        preview = new ImageView(this) {
            @Override protected void onMeasure(int ws, int hs) {
                int w = MeasureSpec.getSize(ws);
                // Keeps the video's aspect: a width of 1080 with 1080×1920 gives a height of 1920;
                // the long avoids int overflow.
                setMeasuredDimension(w, (int) ((long) w * h0 / w0));
            }
        };
        // The view already has the video's aspect, so FIT_XY stretches mask-sized bitmaps of
        // either track without distortion.
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        preview.setOnTouchListener(this::touch);
        col.addView(preview);
        SeekBar seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean user) {
                // 1000 steps over the duration: for a 60 s video, v 250 gives 15 s.
                posUs = durUs * v / 1000;
                time.setText(PlayApp.fmt(posUs / 1000) + " / " + PlayApp.fmt(durUs / 1000));
                // While dragging, the mask for the new time is drawn over the last grabbed frame.
                show();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // The frame is read once the thumb is let go.
            public void onStopTrackingTouch(SeekBar s) { frame = grab(posUs); show(); }
        });
        col.addView(seek);
        time = Ui.text(this, PlayApp.fmt(0) + " / " + PlayApp.fmt(durUs / 1000), 13, Ui.SOFT);
        col.addView(time);
        LinearLayout st = new LinearLayout(this);
        status = Ui.text(this, "", 14, Ui.INK);
        st.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelBtn = Ui.button(this, "Cancel", false);
        cancelBtn.setVisibility(View.GONE);
        // Only sets the flag; the job itself must notice it and stop.
        cancelBtn.setOnClickListener(v -> { if (cancel != null) cancel.set(true); });
        st.addView(cancelBtn);
        col.addView(st);

        LinearLayout r0 = Ui.row(this, col);
        modeBtn = add(r0, "Mode: " + MODES[0], false, v -> pickMode());
        add(r0, "Background", false, v -> pickBackground());
        keepBtn = add(r0, "Brush: keep", false, v -> {
            keep = !keep;
            keepBtn.setText(keep ? "Brush: keep" : "Brush: remove");
        });
        LinearLayout r1 = Ui.row(this, col);
        // The row's parent is the view that setMode hides or shows.
        circleRow = (View) r1.getParent();
        add(r1, "Circle on this frame", false, v -> {
            looping = true;
            status.setText("Draw a loop around the subject");
        });
        add(r1, "Track it", true, v -> trackIt());
        add(r1, "PC helper…", false, v -> pcSettings());
        add(r1, "From here", false, v -> { fromUs = posUs; range(); });
        add(r1, "To here", false, v -> { toUs = posUs; range(); });
        // Its label is set by range().
        pcBtn = add(r1, "", true, v -> trackOnPc());
        range();
        LinearLayout r2 = Ui.row(this, col);
        plainRow = (View) r2.getParent();
        plainRow.setVisibility(View.GONE);
        tolBtn = add(r2, "Tolerance " + pt.tol, false, v -> pickTol());
        add(r2, "Cut out", true, v -> cutOut());

        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
        // The first frame is read at time 0 before anything is shown.
        frame = grab(0);
        show();
        // Test hook (forwarded by PlayerActivity): plain mode, cut out at once.
        if (getIntent().getBooleanExtra("test_plain", false)) { setMode(3); cutOut(); }
    }

    @Override protected void onDestroy() {
        // Stops a running job when the screen goes away.
        if (cancel != null) cancel.set(true);
        super.onDestroy();
    }

    private static int num(String s) {
        // Missing metadata reads as 0; non-numeric text throws, which the caller's catch absorbs.
        return s == null ? 0 : Integer.parseInt(s);
    }

    private Button add(LinearLayout r, String label, boolean primary, View.OnClickListener l) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(this, 4), Ui.dp(this, 6), 0);
        r.addView(b, lp);
        return b;
    }

    private void range() {
        // The PC button shows the current from and to times.
        pcBtn.setText("Track on my PC " + PlayApp.fmt(fromUs / 1000) + "–" + PlayApp.fmt(toUs / 1000));
    }

    // ---- the preview: frame, mask and background ----

    private Bitmap grab(long us) {
        try (MediaMetadataRetriever m = new MediaMetadataRetriever()) {
            m.setDataSource(this, uri);
            // Frames are scaled to PlainTrack's size; on any failure null is returned, and show()
            // paints that as black.
            return m.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST, pt.pw, pt.ph);
        } catch (Exception e) {
            return null;
        }
    }

    /** The frame at the chosen time, with the background where the current mask is off. No frame
     *  (the source gave none) shows as black. */
    void show() {
        // The preview uses the size of the mask for the current mode.
        int w = plain ? pt.pw : kt.mw, h = plain ? pt.ph : kt.mh;
        int[] px = new int[w * h];
        // The frame is converted to w×h ARGB pixels so that they line up one to one with the mask.
        if (frame != null) px = PlainTrack.argb(frame, w, h);
        else Arrays.fill(px, Color.BLACK);
        byte[] m = new byte[w * h];
        // The ternary binds looser than >=, so in plain mode maskAt's result decides; otherwise a
        // region index of 0 or more does. With no mask, the bare frame is shown.
        if (plain ? pt.maskAt(posUs, m) : kt.regionAt(posUs, m) >= 0) {
            int[] bg = bgPic == null ? null : PlainTrack.argb(bgPic, w, h);
            for (int i = 0; i < px.length; i++) {
                // a is the mask value from 0 to 255: 255 keeps the frame pixel, 0 shows the
                // background.
                int a = m[i] & 0xff, f = px[i], c = bg == null ? bgColor : bg[i];
                // The shifts bring each channel down to the low byte, mix masks it, and alpha is
                // forced opaque.
                px[i] = 0xFF000000 | mix(f >> 16, c >> 16, a) << 16 | mix(f >> 8, c >> 8, a) << 8 | mix(f, c, a);
            }
        }
        preview.setImageBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
    }

    private static int mix(int f, int b, int a) {
        // For example, f 200, b 0 and a 128 give 25600 / 255 = 100.
        return ((f & 0xff) * a + (b & 0xff) * (255 - a)) / 255;
    }

    // ---- circle, brush and plain seeds on the preview ----

    private boolean touch(View v, MotionEvent e) {
        // Returning false while a job runs leaves the masks untouched.
        if (cancel != null) return false;
        int a = e.getActionMasked();
        // Stops the ScrollView from taking over a drag that begins on the preview.
        if (a == MotionEvent.ACTION_DOWN) v.getParent().requestDisallowInterceptTouchEvent(true);
        // Coordinates are normalised to 0..1 and clamped, so drags past the edges stay on the
        // frame.
        float u = Math.max(0, Math.min(1, e.getX() / v.getWidth()));
        float y = Math.max(0, Math.min(1, e.getY() / v.getHeight()));
        if (plain) {
            // In plain mode each tap adds one seed, on lift only.
            if (a == MotionEvent.ACTION_UP) seed(u, y);
            return true;
        }
        if (looping) {
            // A new press starts the loop afresh; every move adds a point to it.
            if (a == MotionEvent.ACTION_DOWN) loop.clear();
            loop.add(new float[]{u, y});
            if (a != MotionEvent.ACTION_UP) return true;
            looping = false;
            byte[] m = new byte[kt.mw * kt.mh];
            // The closed loop fills a fresh mask with IN_LOOP, stored as the key at this time.
            KeepTrack.fillPolygon(m, kt.mw, kt.mh, loop, KeepTrack.IN_LOOP);
            kt.putKey(posUs, m);
            status.setText("Brush what to keep or remove, then Track it");
            show();
            return true;
        }
        // Brushing touches up the key on this frame, if there is one.
        KeepTrack.Key k = kt.keyAt(posUs);
        if (k == null) return false;
        // The brush radius is mw / 40, at least 2: for mw 640 it is 16.
        KeepTrack.stamp(k.mask, kt.mw, kt.mh, u, y, Math.max(2, kt.mw / 40f), keep ? KeepTrack.SURE : KeepTrack.REMOVED);
        // The brushed mask is stored back as the key when the finger lifts.
        if (a == MotionEvent.ACTION_UP) kt.putKey(k.timeUs, k.mask);
        show();
        return true;
    }

    /** A keep or erase seed; an erase seed carries the area of the backdrop run it was put on. */
    private void seed(float u, float v) {
        // With no frame the area is 0; otherwise it is measured on the frame's distance from the
        // backdrop colour at this tolerance.
        float area = frame == null ? 0 : PlainKey.gapArea(PlainKey.dist(PlainTrack.argb(frame, pt.pw, pt.ph), pt.bg),
                pt.pw, pt.ph, pt.tol, u, v);
        pt.seeds.add(new PlainKey.Seed(u, v, area, keep));
        // pt.changed() follows every change to seeds or tol.
        pt.changed();
        status.setText(pt.seeds.size() + " marks · tap Cut out");
        show();
    }

    // ---- choices ----

    private void setMode(int i) {
        plain = i == 3;
        // Entering plain mode leaves kt.mode as it was.
        if (!plain) kt.mode = i;
        modeBtn.setText("Mode: " + MODES[i]);
        circleRow.setVisibility(plain ? View.GONE : View.VISIBLE);
        plainRow.setVisibility(plain ? View.VISIBLE : View.GONE);
        show();
    }

    private void pickMode() {
        new AlertDialog.Builder(this).setTitle("What to cut out")
                .setItems(MODES, (d, i) -> setMode(i)).show();
    }

    private void pickBackground() {
        new AlertDialog.Builder(this).setTitle("Background").setItems(BG_NAMES, (d, i) -> {
            // The index one past the colours is "Picture…".
            if (i == BG_COLORS.length) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PIC);
                return;
            }
            bgColor = BG_COLORS[i];
            // Clearing the picture makes show() use the colour.
            bgPic = null;
            show();
        }).show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled picks and results with no uri.
        if (req != REQ_PIC || res != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bgPic = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bgPic = null;
        }
        // A failed decode leaves bgPic null, so the colour background returns.
        if (bgPic == null) toast("Can't read that picture.");
        show();
    }

    private void pickTol() {
        String[] names = new String[TOLS.length];
        for (int i = 0; i < TOLS.length; i++) names[i] = String.valueOf(TOLS[i]);
        new AlertDialog.Builder(this).setTitle("How far from the paper colour still counts as paper")
                .setItems(names, (d, i) -> {
                    pt.tol = TOLS[i];
                    pt.changed();
                    tolBtn.setText("Tolerance " + pt.tol);
                    show();
                }).show();
    }

    // ---- jobs ----

    private interface Work { String run(AtomicBoolean cancel) throws Exception; }

    /** Runs one job at a time on a worker thread; its progress goes to the status line, its
     *  result or error to a toast (or a dialog when it has several lines). */
    private void work(String what, Work w) {
        // A second job while one runs is ignored.
        if (cancel != null) return;
        // The worker keeps its own flag, c, so it can still be cancelled after the field is
        // cleared.
        AtomicBoolean c = cancel = new AtomicBoolean();
        status.setText(what);
        cancelBtn.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String msg;
            try {
                msg = w.run(c);
            } catch (KeepTrack.Cancelled e) {
                msg = "Cancelled";
            } catch (Exception e) {
                // Falls back to the class name when the exception has no message.
                msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            // The message's first letter is capitalised.
            String m = Character.toUpperCase(msg.charAt(0)) + msg.substring(1);
            ui.post(() -> {
                // Clearing cancel here, on the main thread, re-enables touches and new jobs.
                cancel = null;
                status.setText("");
                cancelBtn.setVisibility(View.GONE);
                show();
                // Text with a line break goes to a dialog; one line goes to a toast.
                if (m.contains("\n")) new AlertDialog.Builder(this).setMessage(m).setPositiveButton("OK", null).show();
                else toast(m);
            });
        }, "pp-edit").start();
    }

    private void progress(int pct, String what) {
        // Progress that arrives after the job has ended is dropped; a negative pct shows only the
        // text.
        ui.post(() -> { if (cancel != null) status.setText(pct >= 0 ? pct + "% · " + what : what); });
    }

    private void trackIt() {
        work("Tracking…", c -> {
            kt.track(this, uri, this::progress, c);
            String done = "Tracked " + kt.frames + " frames in " + PlayApp.fmt(kt.trackMs) + ".";
            // Any problems are joined with blank lines, so the result opens in a dialog.
            return kt.problems.isEmpty() ? done : done + "\n\n" + String.join("\n\n", kt.problems);
        });
    }

    private void cutOut() {
        work("Cutting out the drawing…", c -> {
            pt.analyse(this, uri, this::progress, c);
            return "Cut out " + pt.frames + " frames in " + PlayApp.fmt(pt.ms) + ".";
        });
    }

    private void pcSettings() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, p, p, 0);
        EditText url = new EditText(this), token = new EditText(this);
        url.setHint("Address (http://…:port)");
        url.setText(PcHelper.url(this));
        token.setHint("Token");
        token.setText(PcHelper.token(this));
        col.addView(url);
        col.addView(token);
        new AlertDialog.Builder(this).setTitle("PC helper").setView(col)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Check", (d, i) -> {
                    PcHelper.save(this, url.getText().toString(), token.getText().toString());
                    // The address and token are saved before the check, so later PC jobs use them.
                    work("Checking your PC…", c -> "PC helper ready: " + PcHelper.health(this));
                }).show();
    }

    private void trackOnPc() {
        work("Sending the job to your PC…", c -> {
            File dest = new File(getCacheDir(), "pc-result.mp4");
            // The job is built from the key masks, the chosen range and the background; the result
            // lands in the cache first.
            PcHelper.run(this, uri, PcHelper.job(kt, fromUs, toUs, bgColor, bgPic), dest, this::progress, c);
            // The timestamp in the name keeps each save distinct.
            String name = "P-Play cut " + new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).format(new Date()) + ".mp4";
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/P-Play");
            // The video is inserted under Movies/P-Play in shared storage, and then its bytes are
            // copied in.
            Uri out = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            try (OutputStream o = getContentResolver().openOutputStream(out)) {
                Files.copy(dest.toPath(), o);
            }
            // The cache copy is removed once it has been saved.
            dest.delete();
            return "Saved Movies/P-Play/" + name;
        });
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
