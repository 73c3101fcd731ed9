/*
 * Bundles the player's secondary controls (A-B repeat, chapter and bookmark jumps, a watch-later
 * playlist with .m3u8 import and export, previous/next stepping, sleep timer, colour effects,
 * equalizer, boost and night audio, audio delay, track pickers, subtitle styling, frame stepping
 * and screenshots) and reaches the player only through Host callbacks. The owning screen calls
 * onOpen for each new video, which resets the loop points, reads chapters and the folder list on
 * background threads, reattaches audio effects and reapplies colours. It polls tick for loop wrap
 * and the sleep deadline, and asks onEnded what follows a finished video. Most settings live in
 * shared preferences, so static helpers read them directly and they carry over between videos.
 * Background work builds local lists and posts them through the ui handler, where results for a
 * video no longer open are dropped; release frees the audio effects.
 */
package net.fenmeno.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fenmeno.crash.CrashCapture;

/**
 * Every "secondary" player feature: A-B loop, folder stepping, bookmarks,
 * sleep timer, the colour controls, the sound sheet (EQ/boost/night),
 * audio sync and subtitle styling.  It talks to the player through a small
 * {@link Host} interface instead of owning it.
 */
final class PlayerTools {
    /**
     * Callbacks into the owning screen. player() can be null before playback exists, and the
     * methods here check for that before touching it; uri() is also compared inside posted
     * runnables to tell whether a newer video has opened since the work started.
     */
    interface Host {
        ExoPlayer player();
        PlayerView view();
        Uri uri();
        void flash(String msg);
        void reloadSubs();
        /** Start playing another video by URI (folder stepping, playlist). */
        void openUri(Uri u);
    }

    /**
     * Opaque ARGB text colours: DARK for headings and body text, GREY for hints and small
     * captions.
     */
    private static final int DARK = 0xFF222222;
    private static final int GREY = 0xFF666666;

    private final Activity act;
    private final Host host;
    /**
     * Main-thread handler: the chapter, folder, export and screenshot threads post their results
     * here, and PixelCopy delivers its callback on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // ---- state ----
    private long abA = -1, abB = -1;     // A-B loop; -1 = unset
    /**
     * Set by the minute chips in showSheet and cleared once tick fires it, by "End of video" or by
     * "Off", so it and sleepEnd are never armed together through the sheet.
     */
    private long sleepAt = 0;            // wall-clock time to pause at; 0 = off
    /**
     * Consumed by onEnded, which clears it and reports the end as handled without starting
     * anything, so playback simply stays at the end.
     */
    private boolean sleepEnd;            // sleep at the end of this video
    /**
     * The list that step walks: either the whole saved playlist or the media-library folder of the
     * current video; folderIdx is this video's position in it, and -1 makes step refuse to move.
     */
    private final List<Uri> folder = new ArrayList<>();
    private int folderIdx = -1;
    /**
     * The three audio effects are created lazily by attachAudio on one session and nulled by
     * release, which lets the next attachAudio rebuild them.
     */
    private Equalizer eq;
    private LoudnessEnhancer boost;
    private DynamicsProcessing dyn;
    /**
     * Generated once and reused for later videos, so the effects stay bound to the same session
     * across onOpen calls.
     */
    private int session = 0;             // the player's audio session (0 = none yet)
    /**
     * Always replaced as a whole list, never edited, so a list built on the chapter thread can be
     * swapped in with one assignment.
     */
    private List<Chapters.Ch> chapters = new ArrayList<>();
    /**
     * Set synchronously in loadChapters; the posted result is kept only if this still names the
     * same file.
     */
    private Uri chUri;                   // which file `chapters` belongs to
    /**
     * Lets applyColours clear the effects once on the way back to neutral instead of calling
     * setVideoEffects with an empty list every time.
     */
    private boolean fxSet;               // were colour effects ever applied to the player
    /**
     * Only changes the sheet's headings and position caption; the "Clear" button resets it, but
     * the step list built at open keeps the old entries until the next onOpen.
     */
    private boolean usingList;           // playing FROM the saved playlist
    /**
     * Only stores the references; nothing touches the player until onOpen or a sheet is used.
     */
    PlayerTools(Activity act, Host host) {
        this.act = act;
        this.host = host;
    }

    /**
     * A new video is opening.  Everything file-bound is reset and rebuilt.
     */
    void onOpen(Uri uri, String name) {
        abA = abB = -1;                               // A-B loops don't carry over
        History.add(uri.toString(), name);
        loadChapters(uri);
        attachAudio();                                // effects belong to the session
        applyColours();                               // picture effects are per-player
        // Decide what "next file" means for this video.  A playlist in progress
        // owns navigation; otherwise we walk the video's own folder.
        folderIdx = -1;
        // Cleared right away together with folderIdx above, so step returns false until the new
        // list arrives instead of walking the previous video's list.
        folder.clear();
        List<String> pl = playlist();
        // Exact string match: the same file opened through a differently written URI is not
        // recognised as a playlist entry.
        usingList = pl.contains(uri.toString());
        if (usingList) {
            // The whole playlist becomes the step list, so Next, Previous and the end-of-video
            // modes follow the playlist's order.
            for (String s : pl) folder.add(Uri.parse(s));
            folderIdx = indexOf(uri);
        } else new Thread(() -> {
            // listFolder runs content-resolver queries, which is why it is kept off the main
            // thread.
            List<Uri> fl = listFolder(uri);
            // The list and the index are replaced together on the main thread, so step never sees
            // one without the other.
            // A list that comes back after another video has opened belongs to no current video.
            ui.post(() -> { if (!uri.equals(host.uri())) return; folder.clear(); folder.addAll(fl); folderIdx = indexOf(uri); });
        }, "pp-folder").start();
    }

    private void loadChapters(Uri uri) {
        // Emptied before the read so the chapter section and jumps disappear while the new file's
        // list is loading.
        chapters = new ArrayList<>();
        chUri = uri;
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("content") && !scheme.equals("file")) return;
        // Read the chapters off the UI thread.
        new Thread(() -> {
            List<Chapters.Ch> ch = new ArrayList<>();
            // Any failure, from opening the descriptor to parsing, leaves ch as the empty list,
            // which the post then installs.
            try (ParcelFileDescriptor pfd =
                    act.getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                ch = Chapters.read(in.getChannel());
            } catch (Exception ignored) { /* most videos simply have none */ }
            // An effectively final copy so the lambda below can capture the result.
            List<Chapters.Ch> found = ch;
            ui.post(() -> {
                if (!uri.equals(chUri)) return;     // opened another file meanwhile
                chapters = found;
                // A single chapter gives nothing to jump between, so the hint only appears from
                // two chapters up.
                if (found.size() > 1) host.flash(found.size() + " chapters · ⋯ More to jump");
            });
        }, "pp-chapters").start();
    }

    /**
     * Seeks to the next (dir > 0) or previous chapter start and flashes its name. Going back: if
     * Chapters.at reports index 1 for a chapter starting at 60 s and the position is 62 s, 62000 -
     * 60000 = 2000 ≤ 3000, so i drops to 0; at 75 s the gap 15000 is larger, so the seek restarts
     * chapter 1 instead.
     */
    private void chapterJump(int dir) {
        ExoPlayer p = host.player();
        if (p == null || chapters.isEmpty()) return;
        int i = Chapters.at(chapters, p.getCurrentPosition());
        // Just past a chapter's start, "previous" means the one before it.
        if (dir > 0) i++;
        else if (i < 0 || p.getCurrentPosition() - chapters.get(i).ms <= 3000) i--;
        // Clamped into range: Next on the last chapter re-seeks that chapter's start, and Previous
        // before the first lands on chapter 0.
        i = Math.max(0, Math.min(chapters.size() - 1, i));
        p.seekTo(chapters.get(i).ms);
        host.flash(chapters.get(i).name);
    }

    // ---- bookmarks ----
    /**
     * Bookmarks are stored per file as "ms|label" entries joined by ';'.
     * A new one replaces any within a second (re-marking a spot moves it
     * rather than piling up).
     */
    static String bmAdd(String bookmarks, long ms, String label) {
        TreeMap<Long, String> m = bmMap(bookmarks);
        // Example: adding 5400 ms with label "x;y" to "1000|a;5000|b" drops 5000 (|5000 - 5400| =
        // 400 < 1000), then the sanitized label gives "1000|a;5400|x,y".
        m.keySet().removeIf(k -> Math.abs(k - ms) < 1000);
        // Separators in the label are swapped out so the entry parses back as one time and one
        // label.
        m.put(ms, label.replace(";", ",").replace("|", "/"));
        // TreeMap iteration is in ascending key order, so the stored string is always sorted by
        // time.
        StringBuilder s = new StringBuilder();
        for (Map.Entry<Long, String> e : m.entrySet()) {
            if (s.length() > 0) s.append(';');
            s.append(e.getKey()).append('|').append(e.getValue());
        }
        return s.toString();
    }

    /**
     * Removes only an exact time match, so ms must be a key read back through bmMap (showSheet
     * passes those); an unknown time rewrites the string unchanged apart from the normalisation
     * bmMap applies.
     */
    static String bmRemove(String bookmarks, long ms) {
        TreeMap<Long, String> m = bmMap(bookmarks);
        m.remove(ms);
        StringBuilder s = new StringBuilder();
        for (Map.Entry<Long, String> e : m.entrySet()) {
            if (s.length() > 0) s.append(';');
            s.append(e.getKey()).append('|').append(e.getValue());
        }
        return s.toString();
    }

    /**
     * Parses "ms|label;ms|label". An entry without '|' gets an empty label, a part whose time
     * isn't a number (including the empty parts from ";;") is skipped, and a repeated time keeps
     * the later label.
     */
    static TreeMap<Long, String> bmMap(String bookmarks) {
        TreeMap<Long, String> m = new TreeMap<>();
        if (bookmarks == null || bookmarks.isEmpty()) return m;
        for (String part : bookmarks.split(";")) {
            int bar = part.indexOf('|');
            try {
                m.put(Long.parseLong(bar < 0 ? part : part.substring(0, bar)),
                      bar < 0 ? "" : part.substring(bar + 1));
            } catch (NumberFormatException ignored) { /* skip corrupt entry */ }
        }
        return m;
    }

    /**
     * Keyed on the URI's string form, so the same file opened through another URI has its own
     * bookmark list.
     */
    private String bmKey() { return "bm:" + host.uri(); }

    // ---- watch-later playlist (an ordered list of URI strings) ----
    /** The one global playlist. */
    static List<String> playlist() {
        // Entries are URI strings separated by newlines; empty lines are dropped, and each call
        // returns a fresh list that callers may change and pass to savePlaylist.
        String raw = PlayApp.prefs().getString("playlist", "");
        List<String> out = new ArrayList<>();
        for (String s : raw.split("\n")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static void savePlaylist(List<String> list) {
        // An empty list is stored as "", which playlist() reads back as an empty list.
        PlayApp.prefs().edit().putString("playlist", TextUtils.join("\n", list)).apply();
    }

    private void playlistSheet() {
        List<String> pl = playlist();
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, Ui.dp(act, 8), pad, Ui.dp(act, 8));
        ScrollView sv = new ScrollView(act);
        sv.addView(col);
        // A one-slot array lets the row listeners refer to the dialog that is only built after the
        // rows.
        AlertDialog[] dlg = new AlertDialog[1];
        if (pl.isEmpty())
            col.addView(Ui.text(act, "Empty. Open a video and tap “+ Add this video”.", 14, GREY));
        for (int i = 0; i < pl.size(); i++) {
            Uri u = Uri.parse(pl.get(i));
            String name = History.nameOf(pl.get(i));
            // Marks the row of the video now playing by comparing URIs.
            boolean now = u.equals(host.uri());
            TextView row = Ui.text(act, (now ? "▶ " : (i + 1) + ". ")
                    + (name == null || name.isEmpty() ? u.getLastPathSegment() : name),
                    15, now ? 0xFFE0245E : DARK);
            row.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10));
            row.setOnClickListener(v -> { dlg[0].dismiss(); host.openUri(u); });
            int idx = i;
            // Long-press re-reads the stored list and removes by position; the size check skips
            // the removal if the list has shrunk since this sheet was built.
            row.setOnLongClickListener(v -> {
                List<String> cur = playlist();
                if (idx < cur.size()) { cur.remove(idx); savePlaylist(cur); }
                dlg[0].dismiss();
                host.flash("Removed from the playlist");
                // The sheet is reopened so the rows and the count in the title reflect the
                // shortened list.
                playlistSheet();
                return true;
            });
            col.addView(row);
        }
        if (!pl.isEmpty())
            col.addView(Ui.text(act, "Tap to play · long-press to remove", 12, GREY));
        // The Clear and export buttons get a label only when there is something in the list.
        dlg[0] = new AlertDialog.Builder(act)
                .setTitle("Playlist (" + pl.size() + ")")
                .setView(sv)
                .setNegativeButton("Close", null)
                .setNeutralButton(pl.isEmpty() ? null : "Clear", (d, w) -> {
                    savePlaylist(new ArrayList<>());
                    // Only the heading flag is reset; the step list built when this video opened
                    // is left as it is.
                    usingList = false;
                    host.flash("Playlist cleared");
                })
                .setPositiveButton(pl.isEmpty() ? null : "Save as .m3u8", (d, w) -> exportM3u())
                .show();
    }

    /**
     * Write the watch-later list out as .m3u8 into Download/P-Play, off the
     * UI thread.  Entries without a file path are left out.
     */
    private void exportM3u() {
        // Runs on its own thread because pathOf queries the content resolver and the file is
        // written through MediaStore; the result is flashed back on the main thread.
        new Thread(() -> {
            List<String[]> rows = new ArrayList<>();
            int dropped = 0;
            for (String s : playlist()) {
                Uri u = Uri.parse(s);
                String name = History.nameOf(s);
                // Entries starting with "http" (so https too) are written as they are; everything
                // else needs a path from pathOf.
                String path = s.startsWith("http") ? s : pathOf(u);
                // dropped counts entries with no path so the final message can say how many were
                // left out.
                if (path == null) { dropped++; continue; }   // no path to write
                rows.add(new String[]{name == null || name.isEmpty()
                        ? u.getLastPathSegment() : name, path});
            }
            // The file name carries the current date and time to the minute.
            String fn = "P-Play playlist "
                    + new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US)
                    .format(new Date()) + ".m3u8";
            Uri out = null;
            try {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
                cv.put(MediaStore.Downloads.MIME_TYPE, "audio/x-mpegurl");
                cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/P-Play");
                // insert creates the entry in the Downloads collection under the given relative
                // path; a null result leaves out null and the failure message is shown.
                out = act.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (out != null) try (OutputStream o =
                        act.getContentResolver().openOutputStream(out)) {
                    o.write(M3u.write(rows).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) { out = null; }
            // Effectively final copies for the lambda posted to the main thread.
            Uri saved = out;
            int d = dropped;
            ui.post(() -> host.flash(saved != null
                    ? "Saved Download/P-Play/" + fn
                      + (d > 0 ? " (" + d + " not on this phone left out)" : "")
                    : "Saving the playlist failed"));
        }, "pp-m3u").start();
    }

    /** The filesystem path behind a URI, or null when there is none. */
    private String pathOf(Uri u) {
        if ("file".equals(u.getScheme())) return u.getPath();
        try (Cursor c = act.getContentResolver().query(u,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { /* no path for this one */ }
        return null;
    }

    /**
     * Turn parsed .m3u8 entries into the watch-later list, in the file's own
     * order.  File paths are looked up in the media library; an entry not in
     * the library is left out with its reason in the log.  Returns the first
     * entry, or null when nothing matched.
     */
    static Uri importM3u(Activity act, String text) {
        // Replaces the saved playlist only when at least one entry resolved; otherwise the old
        // list stays and null is returned.
        List<String> urls = new ArrayList<>();
        Uri videos = MediaStore.Video.Media.getContentUri("external");
        for (String s : M3u.read(text)) {
            // http, https and content URIs are taken without any lookup.
            if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("content://")) {
                urls.add(s);     // network and content-provider entries need no library
                continue;
            }
            // Every other entry is treated as a file path and matched exactly against the DATA
            // column, then stored as a content URI built from the row's _ID.
            try (Cursor c = act.getContentResolver().query(videos,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?", new String[]{s}, null)) {
                if (c != null && c.moveToFirst())
                    urls.add(ContentUris.withAppendedId(videos, c.getLong(0)).toString());
                else Log.i("P-Play", "m3u: not in the library: " + s);
            } catch (Exception e) { Log.i("P-Play", "m3u: query failed " + e); }
        }
        if (urls.isEmpty()) return null;
        // Overwrites the previous playlist with the resolved entries in the file's order.
        savePlaylist(urls);
        return Uri.parse(urls.get(0));
    }

    // ---- driven by the player's tick ----
    /** A-B loop wrap and the sleep timer. */
    void tick() {
        ExoPlayer p = host.player();
        if (p == null) return;
        long now = p.getCurrentPosition();
        // A negative result means no wrap is due; otherwise the player jumps to the returned
        // position.
        long loop = PlayMath.abJump(now, abA, abB);
        if (loop >= 0) p.seekTo(loop);
        // Compared with wall-clock time, so the timer keeps counting while playback is paused.
        if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) {
            sleepAt = 0;
            p.pause();
            host.flash("Sleep timer: paused");
        }
    }

    /**
     * A video ended naturally.  Returns true when we kept the player busy
     * (next file, repeat) so the caller won't show the end screen.
     */
    boolean onEnded() {
        // The end-of-video sleep option takes priority over the end mode; returning true keeps the
        // end screen away while the player stays at the end.
        if (sleepEnd) {
            sleepEnd = false;
            host.flash("Sleep timer: stopped at the end");
            return true;
        }
        int mode = endMode();
        ExoPlayer p = host.player();
        // Repeat needs a player; without one this falls through to the step or stop handling
        // below.
        if (mode == PlayMath.END_REPEAT && p != null) {            // repeat this video
            p.seekTo(0);
            p.play();
            return true;
        }
        // fromEnd = true makes step use the saved mode, so shuffle is honoured; a false result (no
        // list, or no valid next index) lets the caller show the end screen, as does the stop
        // mode.
        if (mode == PlayMath.END_NEXT || mode == PlayMath.END_SHUFFLE) return step(1, true);
        return false;                            // stop
    }

    // ---- picture fitting ----
    static int aspectMode() { return PlayApp.prefs().getInt("aspectMode", 0); }

    /** Apply the saved picture fit and rotation lock. */
    static void applyView(Activity act, PlayerView view) {
        // Stored aspectMode: 1 zooms, 2 stretches to fill, and 0 or any other value fits; the
        // indices match the "Fit", "Crop to fill" and "Stretch" chips.
        int mode = aspectMode();
        view.setResizeMode(mode == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                         : mode == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                         : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Stored rotMode: 1 locks landscape, 2 locks portrait (both still follow the sensor within
        // that orientation), and anything else returns orientation to the system.
        int rot = PlayApp.prefs().getInt("rotMode", 0);
        act.setRequestedOrientation(rot == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : rot == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    static int skipMs() {
        // Stored in milliseconds; the sheet offers 5, 10, 15 and 30 s, written as s * 1000.
        return PlayApp.prefs().getInt("skipMs", 10_000);
    }

    // ---- subtitle styling ----
    /** The subtitle settings as JSON (a function of prefs). */
    static String subStyleJson() {
        SharedPreferences p = PlayApp.prefs();
        // Locale.US keeps '.' as the decimal mark so the output stays valid JSON in locales that
        // use ','. With the defaults it yields
        // {"size":1.00,"color":"FFFFFF","box":false,"bottom":0.047}.
        return String.format(Locale.US,
                "{\"size\":%.2f,\"color\":\"%s\",\"box\":%b,\"bottom\":%.3f}",
                p.getFloat("subSize", 1.0f), p.getString("subColor", "FFFFFF"),
                p.getBoolean("subBox", false), p.getFloat("subBottom", 0.047222223f));
    }

    /**
     * Apply the saved look to a player's subtitle view.  A function of prefs
     * alone, so it is safe to call any time.
     */
    static void styleSubtitleView(PlayerView view) {
        // Nothing to style if the view has no subtitle view.
        if (view.getSubtitleView() == null) return;
        SharedPreferences p = PlayApp.prefs();
        // The stored colour is six hex digits of RGB; OR-ing in 0xFF000000 makes it opaque, e.g.
        // "FFE14D" becomes 0xFFFFE14D.
        int color = 0xFF000000 | Integer.parseInt(p.getString("subColor", "FFFFFF"), 16);
        boolean box = p.getBoolean("subBox", false);
        // Dark box: a black background at 0x99 alpha (about 60%) and no edge; outline mode:
        // transparent background with a black outline around the glyphs.
        view.getSubtitleView().setStyle(new CaptionStyleCompat(color,
                box ? 0x99000000 : Color.TRANSPARENT,
                Color.TRANSPARENT,
                box ? CaptionStyleCompat.EDGE_TYPE_NONE
                    : CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK, null));
        // The stored size multiplies the library's default fraction, so "Large" (1.35) gives text
        // 35% taller than the default.
        view.getSubtitleView().setFractionalTextSize(
                p.getFloat("subSize", 1.0f) * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);
        // Styled (.ass) captions position themselves; this fraction is how far
        // from the bottom the untagged remainder sits.
        view.getSubtitleView().setBottomPaddingFraction(
                Math.max(0.02f, p.getFloat("subBottom", 0.047222223f)));
    }

    // ---- the toolbox sheet ----
    void showSheet() {
        // The player is read once; every chip below acts on this instance, even if the sheet stays
        // open longer.
        ExoPlayer p = host.player();
        if (p == null) return;
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, Ui.dp(act, 8), pad, Ui.dp(act, 8));
        ScrollView sv = new ScrollView(act);
        sv.addView(col);
        // Buttons must close the sheet themselves, so the dialog is named first.
        AlertDialog d = new AlertDialog.Builder(act).setView(sv)
                .setNegativeButton("Close", null).create();

        // --- A-B loop ---
        head(col, "Repeat a part (A-B)");
        LinearLayout r = row(col);
        // Setting A clears any B that is not after it, so the loop never has its end before its
        // start.
        chip(r, abA < 0 ? "Set A" : "A " + PlayApp.fmt(abA), v -> {
            abA = p.getCurrentPosition();
            if (abB <= abA) abB = -1;
            host.flash("A = " + PlayApp.fmt(abA));
            d.dismiss();
        });
        chip(r, abB < 0 ? "Set B" : "B " + PlayApp.fmt(abB), v -> {
            long now = p.getCurrentPosition();
            // B is accepted only once A is set and the position is past it; otherwise the sheet
            // stays open with a hint.
            if (abA < 0 || now <= abA) {
                host.flash("Set A first, then B later");
                return;
            }
            abB = now;
            p.seekTo(abA);                      // start the loop now
            host.flash("Repeating " + PlayApp.fmt(abA) + " – " + PlayApp.fmt(abB));
            d.dismiss();
        });
        // Clear is offered only once A exists.
        if (abA >= 0) chip(r, "Clear", v -> {
            abA = abB = -1;
            host.flash("A-B off");
            d.dismiss();
        });

        // --- chapters ---
        if (!chapters.isEmpty()) {
            head(col, "Chapters (" + chapters.size() + ")");
            LinearLayout cq = row(col);
            chip(cq, "⏮ Chapter", v -> { chapterJump(-1); d.dismiss(); });
            chip(cq, "Chapter ⏭", v -> { chapterJump(1); d.dismiss(); });
            // The whole list, for when you want a scene two chapters back.
            int at = Chapters.at(chapters, p.getCurrentPosition());
            for (int i = 0; i < chapters.size(); i++) {
                Chapters.Ch ch = chapters.get(i);
                TextView ct = Ui.text(act, (i == at ? "▶ " : "") + PlayApp.fmt(ch.ms)
                        + "  " + ch.name, 15, i == at ? 0xFF1565C0 : DARK);
                ct.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
                ct.setOnClickListener(v -> { p.seekTo(ch.ms); host.flash(ch.name); d.dismiss(); });
                col.addView(ct);
            }
        }

        // --- bookmarks ---
        head(col, "Bookmarks");
        LinearLayout bm = row(col);
        // Snapshot used only to build the chips; the add and remove handlers re-read the
        // preference so they work on its current value.
        String stored = PlayApp.prefs().getString(bmKey(), "");
        // The new bookmark's label is its own formatted time.
        chip(bm, "+ Mark here", v -> {
            long now = p.getCurrentPosition();
            PlayApp.prefs().edit()
                    .putString(bmKey(), bmAdd(PlayApp.prefs().getString(bmKey(), ""),
                            now, PlayApp.fmt(now)))
                    .apply();
            host.flash("Bookmark at " + PlayApp.fmt(now));
            d.dismiss();
        });
        for (Map.Entry<Long, String> e : bmMap(stored).entrySet()) {
            long ms = e.getKey();
            // chip returns the Button, which lets the long-press remover be attached to it here.
            chip(bm, "🔖 " + PlayApp.fmt(ms), v -> {
                p.seekTo(ms);
                host.flash("Bookmark " + PlayApp.fmt(ms));
                d.dismiss();
            }).setOnLongClickListener(v -> {       // long-press to remove
                PlayApp.prefs().edit().putString(bmKey(),
                        bmRemove(PlayApp.prefs().getString(bmKey(), ""), ms)).apply();
                host.flash("Bookmark removed");
                d.dismiss();
                return true;
            });
        }
        if (!stored.isEmpty())
            col.addView(Ui.text(act, "Tap a bookmark to jump · long-press to remove", 12, GREY));

        // --- watch-later playlist ---
        head(col, "Playlist" + (usingList ? " (playing from it)" : ""));
        LinearLayout pr = row(col);
        List<String> pl = playlist();
        // String.valueOf turns a null URI into the text "null", which is compared and stored like
        // any other entry.
        boolean inList = pl.contains(String.valueOf(host.uri()));
        chip(pr, inList ? "✓ In the playlist" : "+ Add this video", v -> {
            List<String> cur = playlist();
            String me = String.valueOf(host.uri());
            // Toggles membership; a read grant is persisted only when the video is added.
            if (cur.contains(me)) {
                cur.remove(me);
                host.flash("Removed from the playlist");
            } else {
                cur.add(me);
                host.flash("Added to the playlist (" + cur.size() + ")");
                // Keep read access to the file for later sessions.
                try {
                    // Throws for URIs that were not granted as persistable, which the catch
                    // ignores; the entry is still added.
                    act.getContentResolver().takePersistableUriPermission(host.uri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) { /* not every URI can be persisted */ }
            }
            savePlaylist(cur);
            d.dismiss();
        });
        chip(pr, "Playlist (" + pl.size() + ")…", v -> { d.dismiss(); playlistSheet(); });
        // Offered only when the playlist has entries and the current video is not one of them; it
        // opens the first entry.
        if (!pl.isEmpty() && !inList)
            chip(pr, "▶ Play it", v -> { d.dismiss(); host.openUri(Uri.parse(playlist().get(0))); });

        // --- end of video ---
        head(col, "When the video ends");
        LinearLayout em = row(col);
        // The array index is what gets stored as endMode and later compared with PlayMath's END_
        // constants in onEnded.
        String[] names = {"Stop", "Next in folder", "Repeat", "Shuffle folder"};
        for (int i = 0; i < 4; i++) {
            int mode = i;
            chip(em, (endMode() == mode ? "● " : "") + names[i], v -> {
                PlayApp.prefs().edit().putInt("endMode", mode).apply();
                host.flash(names[mode]);
                d.dismiss();
            });
        }
        LinearLayout st = row(col);
        // fromEnd = false forces this direction regardless of the saved mode; false from step
        // means there was no list or no other index.
        chip(st, "⏮ Previous", v -> {
            if (!step(-1, false)) host.flash("No previous video in this folder");
            d.dismiss();
        });
        chip(st, "Next ⏭", v -> {
            if (!step(1, false)) host.flash("No next video in this folder");
            d.dismiss();
        });
        // Shows a 1-based position; while folderIdx is still -1 it reads "0 of n".
        col.addView(Ui.text(act, usingList
                ? "Playlist: " + (folderIdx + 1) + " of " + folder.size()
                : folder.isEmpty() ? "Folder: only for videos from the phone's library"
                                   : "Folder: " + (folderIdx + 1) + " of " + folder.size(),
                12, GREY));

        // --- sleep ---
        head(col, "Sleep timer" + (sleepAt > 0
                ? " (" + Math.max(1, (sleepAt - System.currentTimeMillis()) / 60_000) + " min left)"
                : sleepEnd ? " (end of video)" : ""));
        // The heading above shows whole minutes left, floored at 1: 150 s left gives 150000 /
        // 60000 = 2, and 20 s left still shows 1.
        LinearLayout sl = row(col);
        for (int m : new int[]{15, 30, 45, 60, 90})
            chip(sl, m + " min", v -> {
                // The long multiplier keeps the product in long arithmetic; 90 min is 5,400,000
                // ms. Arming a deadline cancels the end-of-video option.
                sleepAt = System.currentTimeMillis() + m * 60_000L;
                sleepEnd = false;
                host.flash("Pausing in " + m + " min");
                d.dismiss();
            });
        LinearLayout se = row(col);
        chip(se, "End of video", v -> {
            sleepEnd = true;
            sleepAt = 0;
            host.flash("Stops at the end of this video");
            d.dismiss();
        });
        // "Off" is offered only while either sleep option is armed.
        if (sleepAt > 0 || sleepEnd)
            chip(se, "Off", v -> {
                sleepAt = 0;
                sleepEnd = false;
                host.flash("Sleep timer off");
                d.dismiss();
            });

        // --- sound & subs ---
        head(col, "Sound & subtitles");
        LinearLayout as = row(col);
        chip(as, "Audio track…", v -> { d.dismiss(); pickTrack(C.TRACK_TYPE_AUDIO); });
        chip(as, "Boost / equalizer…", v -> { d.dismiss(); audioSheet(); });
        chip(as, PlayApp.prefs().getBoolean("night", false)
                ? "● Night mode" : "Night mode", v -> { d.dismiss(); toggleNight(); });
        // The label shows the stored delay with its sign, e.g. "Audio sync: +150 ms" or "Audio
        // sync: -100 ms", and just "Audio sync…" at 0.
        chip(as, "Audio sync" + (PlayApp.prefs().getInt("audioDelay", 0) == 0 ? "…"
                : ": " + (PlayApp.prefs().getInt("audioDelay", 0) > 0 ? "+" : "")
                  + PlayApp.prefs().getInt("audioDelay", 0) + " ms"),
                v -> { d.dismiss(); syncSheet(); });
        LinearLayout sr = row(col);
        chip(sr, "Subtitle track…", v -> { d.dismiss(); pickTrack(C.TRACK_TYPE_TEXT); });
        chip(sr, "Subtitle look…", v -> { d.dismiss(); subStyleSheet(); });

        // --- picture ---
        head(col, "Picture");
        LinearLayout pv = row(col);
        chip(pv, "Video info", v -> { d.dismiss(); infoSheet(); });
        // The frame chips leave the sheet open so several steps can be taken in a row.
        chip(pv, "◀ frame", v -> frame(-1));
        chip(pv, "frame ▶", v -> frame(1));
        chip(pv, "Screenshot", v -> { d.dismiss(); screenshot(); });
        chip(pv, "Colours…", v -> { d.dismiss(); colourSheet(); });
        LinearLayout asp = row(col);
        String[] aspectNames = {"Fit", "Crop to fill", "Stretch"};
        for (int i = 0; i < 3; i++) {
            int mode = i;
            // The chip index is the stored aspectMode; applyView applies it to the current view at
            // once.
            chip(asp, (aspectMode() == mode ? "● " : "") + aspectNames[i], v -> {
                PlayApp.prefs().edit().putInt("aspectMode", mode).apply();
                applyView(act, host.view());
                host.flash(aspectNames[mode]);
                d.dismiss();
            });
        }
        LinearLayout rot = row(col);
        String[] rotNames = {"Rotate: auto", "Lock landscape", "Lock portrait"};
        for (int i = 0; i < 3; i++) {
            int mode = i;
            chip(rot, (PlayApp.prefs().getInt("rotMode", 0) == mode ? "● " : "") + rotNames[i], v -> {
                PlayApp.prefs().edit().putInt("rotMode", mode).apply();
                applyView(act, host.view());
                host.flash(rotNames[mode]);
                d.dismiss();
            });
        }
        LinearLayout sk = row(col);
        sk.addView(Ui.text(act, "Double-tap skips ", 13, DARK));
        for (int s : new int[]{5, 10, 15, 30})
            chip(sk, (skipMs() == s * 1000 ? "● " : "") + s + " s", v -> {
                PlayApp.prefs().edit().putInt("skipMs", s * 1000).apply();
                host.flash("Double-tap = " + s + " s");
                d.dismiss();
            });
        d.show();
    }

    // ---- persisted end-of-video mode ----
    private int endMode() { return PlayApp.prefs().getInt("endMode", PlayMath.END_STOP); }

    /**
     * Linear search using Uri.equals; -1 when the URI is not in the list.
     */
    private int indexOf(Uri uri) {
        for (int i = 0; i < folder.size(); i++) if (folder.get(i).equals(uri)) return i;
        return -1;
    }

    /**
     * Step to the previous/next video.  From the end screen we ask the
     * end-of-video mode; from a button we always move in that direction.
     */
    private boolean step(int dir, boolean fromEnd) {
        // No list yet, or the current video is not in it: nothing to step to.
        if (folder.isEmpty() || folderIdx < 0) return false;
        // Buttons pass END_REPEAT to nextIndex in place of the saved mode.
        int mode = fromEnd ? endMode() : PlayMath.END_REPEAT;
        // Math.random() is passed so nextIndex can pick a shuffle target.
        int i = PlayMath.nextIndex(folderIdx, folder.size(), dir, mode, Math.random());
        // A negative index or the current one means no move, so the current video is never
        // reopened by stepping.
        if (i < 0 || i == folderIdx) return false;
        host.openUri(folder.get(i));
        return true;
    }

    /**
     * The folder = every video MediaStore knows in the same bucket as this one.
     * Only works for URIs of the media provider.
     */
    private List<Uri> listFolder(Uri uri) {
        List<Uri> out = new ArrayList<>();
        // Only URIs of the media provider itself have a bucket to look up; everything else gets an
        // empty list.
        if (!"content".equals(uri.getScheme())
                || !MediaStore.AUTHORITY.equals(uri.getAuthority())) return out;
        // Reads the bucket ID of this video; no row or any error leaves it null and the list
        // empty.
        String bucket = null;
        try (Cursor c = act.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media.BUCKET_ID}, null, null, null)) {
            if (c != null && c.moveToFirst()) bucket = c.getString(0);
        } catch (Exception ignored) { /* no bucket, no folder */ }
        if (bucket == null) return out;
        Uri videos = MediaStore.Video.Media.getContentUri("external");
        // All videos in that bucket, sorted by display name ignoring case, each turned into a
        // content URI from its _ID.
        try (Cursor c = act.getContentResolver().query(videos,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.BUCKET_ID + "=?", new String[]{bucket},
                MediaStore.Video.Media.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
            while (c != null && c.moveToNext())
                out.add(ContentUris.withAppendedId(videos, c.getLong(0)));
        } catch (Exception ignored) { /* an empty »next« button is fine */ }
        // Put THIS uri into the list in its own form so indexOf finds it.
        long id;
        // If the id can't be parsed, id stays -1 and the swap loop is skipped, leaving indexOf to
        // find the URI only if it already equals one of the built ones.
        try { id = ContentUris.parseId(uri); } catch (Exception e) { id = -1; }
        for (int i = 0; i < out.size() && id >= 0; i++)
            if (ContentUris.parseId(out.get(i)) == id) out.set(i, uri);
        return out;
    }

    // ---- Night mode: compression + limiter ----
    static DynamicsProcessing nightMode(int session) {
        // Two channels, one multi-band-compressor band and a limiter; no pre/post EQ.
        DynamicsProcessing.Config cfg =
                new DynamicsProcessing.Config.Builder(DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, false, 0,
                        true, 1, false, 0, true).build();
        // One full-range band: compress above -32 dB at 3.5:1, then add 9 dB of gain.
        DynamicsProcessing.MbcBand peaks = new DynamicsProcessing.MbcBand(
                true, 20000f, 5f, 150f, 3.5f, -32f, 6f, -90f, 1f, 0f, 9f);
        // The same compressor band is set on both channels.
        for (int ch = 0; ch < 2; ch++) cfg.setMbcBandByChannelIndex(ch, 0, peaks);
        // Limiter in use and enabled, link group 0, 1 ms attack, 60 ms release, 10:1 ratio above
        // -2 dB, no post gain; it catches the peaks left after the 9 dB make-up gain.
        cfg.setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(
                true, true, 0, 1f, 60f, 10f, -2f, 0f));
        // Priority 0 on the given session; the caller owns the effect and must release it, which
        // release() does for dyn.
        return new DynamicsProcessing(0, session, cfg);
    }

    private void toggleNight() {
        // Flips the stored flag, then attachAudio either creates the processor or enables or
        // disables the existing one; turning night off keeps the processor allocated but disabled.
        boolean on = !PlayApp.prefs().getBoolean("night", false);
        PlayApp.prefs().edit().putBoolean("night", on).apply();
        attachAudio();
        host.flash(on ? "Night mode on: loud parts quieter, voices clearer" : "Night mode off");
    }

    // ---- Picture colours: live post-processing effects on the video ----
    /**
     * (Re-)apply the saved colour effects to the player.  Cheap, so call it
     * whenever a value changes.
     */
    void applyColours() {
        // Reads the three stored offsets, each in -50..+50 from the colour sheet.
        ExoPlayer p = host.player();
        if (p == null) return;
        int b = PlayApp.prefs().getInt("vBright", 0);
        int c = PlayApp.prefs().getInt("vContrast", 0);
        int s = PlayApp.prefs().getInt("vSat", 0);
        if (b == 0 && c == 0 && s == 0) {
            if (fxSet) {                     // at identity, hand the GL chain back —
                p.setVideoEffects(new ArrayList<>());   // 0% must mean "unhooked"
                fxSet = false;
            }
            return;
        }
        List<Effect> fx = new ArrayList<>();
        // Values are percent offsets from neutral; brightness and contrast take -1..1.
        if (b != 0) fx.add(new Brightness(b / 100f));
        if (c != 0) fx.add(new Contrast(c / 100f));
        if (s != 0) fx.add(new HslAdjustment.Builder().adjustSaturation(s).build());
        // setVideoEffects can throw; fxSet is only set once effects have been accepted.
        try {
            p.setVideoEffects(fx);
            fxSet = true;
        } catch (Exception e) {
            // This player cannot take these effects.
            host.flash("Colours are not available for this video");
        }
    }

    /**
     * What the video is, at what size it is being shown, and what each track
     * is made of.
     */
    private void infoSheet() {
        ExoPlayer p = host.player();
        if (p == null) return;
        Uri uri = host.uri();
        StringBuilder s = new StringBuilder();
        // The recorded name from History is used when there is one; otherwise the URI's last path
        // segment.
        String name = uri == null ? "" : History.nameOf(uri.toString());
        if (name == null || name.isEmpty()) name = uri == null ? "" : uri.getLastPathSegment();
        s.append(name).append("\n");
        long bytes = -1;
        // File size is looked up only for non-network URIs; any failure leaves bytes at -1 and the
        // size is omitted.
        if (uri != null && !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
            try (ParcelFileDescriptor fd =
                    act.getContentResolver().openFileDescriptor(uri, "r")) {
                if (fd != null) bytes = fd.getStatSize();
            } catch (Exception ignored) { /* no size to show */ }
        long ms = p.getDuration();
        if (ms > 0) s.append("Length ").append(PlayApp.fmt(ms));
        if (bytes > 0) {
            s.append("  ·  ").append(Formatter.formatShortFileSize(act, bytes));
            // Overall rate from size and length: 700,000,000 bytes over 3,600,000 ms is 700e6 × 8
            // / 3600 / 1e6 ≈ 1.6 Mbit/s.
            if (ms > 0) s.append(String.format(Locale.US, "  ·  %.1f Mbit/s overall",
                    bytes * 8.0 / (ms / 1000.0) / 1e6));
        }
        s.append("\n");
        // Lists every track of every group, selected or not, with ● for those currently selected.
        for (Tracks.Group g : p.getCurrentTracks().getGroups())
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                boolean on = g.isTrackSelected(i);
                String kind = g.getType() == C.TRACK_TYPE_VIDEO ? "Video"
                        : g.getType() == C.TRACK_TYPE_AUDIO ? "Sound"
                        : g.getType() == C.TRACK_TYPE_TEXT ? "Subtitles" : "Other";
                // The sample MIME type is preferred; the container type is used when the track has
                // none.
                s.append("\n").append(on ? "● " : "○ ").append(kind).append(": ")
                        .append(codecName(f.sampleMimeType != null
                                ? f.sampleMimeType : f.containerMimeType));
                if (f.width > 0) s.append(", ").append(f.width).append("×").append(f.height);
                if (f.frameRate > 0)
                    s.append(String.format(Locale.US, ", %.3g fps", f.frameRate));
                if (f.channelCount > 0)
                    s.append(", ").append(f.channelCount == 1 ? "mono"
                            : f.channelCount == 2 ? "stereo" : f.channelCount + " ch");
                // Shown in kHz as a double, e.g. 48000 gives "48.0 kHz".
                if (f.sampleRate > 0) s.append(", ").append(f.sampleRate / 1000.0).append(" kHz");
                // The average bitrate is preferred, with the nominal one as fallback; 128000 shows
                // as "128 kbit/s".
                int bitrate = f.averageBitrate > 0 ? f.averageBitrate : f.bitrate;
                if (bitrate > 0) s.append(String.format(Locale.US, ", %d kbit/s", bitrate / 1000));
                // "und" is the undetermined language code and is left out.
                if (f.language != null && !"und".equals(f.language))
                    s.append(", ").append(new Locale(f.language).getDisplayLanguage());
                if (f.label != null) s.append(" “").append(f.label).append("”");
            }
        VideoSize vs = p.getVideoSize();        // what the renderer actually used
        if (vs.width > 0) s.append(String.format(Locale.US,
                "\n\nShowing %d×%d", vs.width, vs.height));
        // Trimming drops the trailing newline left when no tracks or size follow.
        TextView tv = Ui.text(act, s.toString().trim(), 14, DARK);
        tv.setTextIsSelectable(true);           // for pasting into a bug report
        int pad = Ui.dp(act, 20);
        tv.setPadding(pad, Ui.dp(act, 8), pad, 0);
        ScrollView sv = new ScrollView(act);
        sv.addView(tv);
        new AlertDialog.Builder(act).setTitle("Video info").setView(sv)
                .setPositiveButton("OK", null).show();
    }

    /** A readable codec name for a MIME type; unknown types lose their prefix. */
    static String codecName(String m) {
        // Known MIME types get a readable name; others lose everything up to the first '/', e.g.
        // "audio/true-hd" gives "true-hd", and a string without '/' is returned as it is.
        if (m == null) return "unknown";
        switch (m) {
            case "video/hevc":        return "HEVC (H.265)";
            case "video/avc":         return "H.264";
            case "video/av01":        return "AV1";
            case "video/x-vnd.on2.vp9": return "VP9";
            case "video/x-vnd.on2.vp8": return "VP8";
            case "video/mp4v-es":     return "MPEG-4";
            case "audio/mp4a-latm":   return "AAC";
            case "audio/ac3":         return "AC-3";
            case "audio/eac3":        return "E-AC-3";
            case "audio/mpeg":        return "MP3";
            case "audio/opus":        return "Opus";
            case "audio/vorbis":      return "Vorbis";
            case "audio/flac":        return "FLAC";
            case "text/x-ssa":        return "ASS/SSA";
            case "text/vtt":          return "WebVTT";
            case "application/x-subrip": return "SRT";
            case "application/pgs":   return "PGS (picture)";
            default:                  return m.contains("/") ? m.substring(m.indexOf('/') + 1) : m;
        }
    }

    private void colourSheet() {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, pad / 2, pad, 0);
        String[] keys = {"vBright", "vContrast", "vSat"};
        String[] names = {"Brightness", "Contrast", "Colour (saturation)"};
        for (int i = 0; i < 3; i++) {
            TextView label = Ui.text(act, "", 15, DARK);
            col.addView(label);
            SeekBar bar = new SeekBar(act);
            // Progress 0..100 maps to a stored offset of progress - 50, so 70 stores +20, which
            // applyColours turns into Brightness(0.2).
            bar.setMax(100);                     // 0..100 → -50..+50
            col.addView(bar);
            int idx = i;
            Runnable show = () -> {
                int v = bar.getProgress() - 50;
                label.setText(names[idx] + (v == 0 ? "" : " " + (v > 0 ? "+" : "") + v));
            };
            // Set before the listener is attached, then the label is drawn once by hand.
            bar.setProgress(PlayApp.prefs().getInt(keys[i], 0) + 50);
            show.run();
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar b, int v, boolean fromUser) { show.run(); }
                public void onStartTrackingTouch(SeekBar b) {}
                // Values are saved and applied only when the finger lifts; dragging only updates
                // the label.
                public void onStopTrackingTouch(SeekBar b) {
                    PlayApp.prefs().edit().putInt(keys[idx], b.getProgress() - 50).apply();
                    applyColours();
                }
            });
        }
        col.addView(Ui.text(act, "For all videos. Reset puts everything back.", 12, GREY));
        new AlertDialog.Builder(act).setTitle("Picture colours").setView(col)
                .setPositiveButton("Done", null)
                .setNeutralButton("Reset", (d, w) -> {
                    // Reset zeroes all three keys so applyColours removes the effects; the dialog
                    // closes, so its sliders need no update.
                    PlayApp.prefs().edit().putInt("vBright", 0)
                            .putInt("vContrast", 0).putInt("vSat", 0).apply();
                    applyColours();
                }).show();
    }

    private void attachAudio() {
        ExoPlayer p = host.player();
        if (p == null) return;
        try {
            // Every audio effect keys off the session, so it is created first.
            if (session == 0) {
                AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                session = am.generateAudioSessionId();
                p.setAudioSessionId(session);
            }
            // Equalizer and boost are created together, so eq being non-null means both exist.
            if (eq == null) {
                eq = new Equalizer(0, session);
                boost = new LoudnessEnhancer(session);
            }
            // Restore the saved curve.
            String s = PlayApp.prefs().getString("eqBands", "");
            // eqBands holds one millibel level per band, comma-separated; extra entries are
            // ignored and bands without an entry keep their level. A malformed number ends in the
            // catch below.
            if (!s.isEmpty()) {
                String[] parts = s.split(",");
                for (short i = 0; i < Math.min(parts.length, eq.getNumberOfBands()); i++)
                    eq.setBandLevel(i, Short.parseShort(parts[i]));
            }
            eq.setEnabled(PlayApp.prefs().getBoolean("eqOn", false));
            // Boost is stored as a percent where 100 means none; the enhancer runs only above
            // that.
            int b = PlayApp.prefs().getInt("boost", 100);
            boost.setTargetGain(PlayMath.boostMb(b));
            boost.setEnabled(b > 100);
            boolean night = PlayApp.prefs().getBoolean("night", false);
            // The night processor is only built the first time night mode is on, then just enabled
            // or disabled.
            if (night && dyn == null) {
                dyn = nightMode(session);
            }
            if (dyn != null) dyn.setEnabled(night);
        } catch (Exception e) {
            // Audio effects are never worth a crash mid-film. Those already made are released.
            release();
            CrashCapture.crumb("error", "audiofx " + e);
        }
    }

    // ---- audio sync ----
    private void syncSheet() {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, pad / 2, pad, 0);
        TextView label = new TextView(act);
        label.setTextSize(16);
        label.setTextColor(DARK);
        col.addView(label);
        SeekBar bar = new SeekBar(act);
        // Progress 0..80 maps to (progress - 40) × 50 ms, so 43 gives +150 ms and 40 gives no
        // shift.
        bar.setMax(80);                         // -2000 .. +2000 ms in 50 ms steps
        col.addView(bar);
        TextView how = new TextView(act);
        how.setTextColor(GREY);
        how.setText("Sound too early (it comes before the lips move): move right. "
                + "Sound too late: move left.");
        col.addView(how);
        Runnable show = () -> {
            int ms = (bar.getProgress() - 40) * 50;      // center = no shift
            label.setText(ms == 0 ? "In sync (0 ms)"
                    : "Sound " + (ms > 0 ? ms + " ms later" : -ms + " ms earlier"));
        };
        // The inverse mapping, clamped: a stored 150 gives 150 / 50 + 40 = 43, 120 gives 42 (shown
        // as 100 ms by integer division), and 5000 is clamped to 80.
        bar.setProgress(Math.max(0, Math.min(80, PlayApp.prefs().getInt("audioDelay", 0) / 50 + 40)));
        show.run();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int v, boolean fromUser) { show.run(); }
            public void onStartTrackingTouch(SeekBar b) {}
            // The delay is applied only when the finger lifts, as one setDelay call.
            public void onStopTrackingTouch(SeekBar b) { setDelay((b.getProgress() - 40) * 50); }
        });
        new AlertDialog.Builder(act).setTitle("Audio sync").setView(col)
                .setPositiveButton("Done", null)
                .setNeutralButton("Reset", (d, w) -> setDelay(0))
                .show();
    }

    /**
     * Shift the audio by `ms` and seek in place so the change takes effect
     * right away.
     */
    void setDelay(int ms) {
        PlayApp.prefs().edit().putInt("audioDelay", ms).apply();
        // The new value goes into AudioDelay's static field as well as the preference.
        AudioDelay.delayMs = ms;
        ExoPlayer p = host.player();
        if (p != null) p.seekTo(p.getCurrentPosition());
        host.flash(ms == 0 ? "Audio in sync" : "Audio " + (ms > 0 ? "+" : "") + ms + " ms");
    }

    void release() {
        // Errors while releasing are ignored; the fields are nulled regardless so the next
        // attachAudio rebuilds all three on the same session.
        try {
            if (eq != null) eq.release();
            if (boost != null) boost.release();
            if (dyn != null) dyn.release();
        } catch (Exception ignored) {}
        eq = null;
        boost = null;
        dyn = null;
    }

    // ---- the sound sheet: boost + equalizer ----
    private void audioSheet() {
        // attachAudio runs first so the effects exist; eq still null means they could not be
        // created.
        attachAudio();
        if (eq == null) {
            host.flash("Sound effects aren't available on this phone");
            return;
        }
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, Ui.dp(act, 8), pad, 0);

        // --- boost ---
        head(col, "Volume boost");
        TextView boostLabel = Ui.text(act, "", 14, DARK);
        col.addView(boostLabel);
        SeekBar boostBar = new SeekBar(act);
        // Progress 0..100 maps to a boost of 100..200%, stored as progress + 100.
        boostBar.setMax(100);                   // +0 .. +100% gain
        boostBar.setProgress(PlayApp.prefs().getInt("boost", 100) - 100);
        col.addView(boostBar);
        // Above 150% the label adds a warning about distortion.
        Runnable showBoost = () -> boostLabel.setText((boostBar.getProgress() + 100) + "%"
                + (boostBar.getProgress() > 50 ? "  (loud: can distort)" : ""));
        showBoost.run();
        boostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Unlike colours and sync, boost is saved and applied on every change while dragging.
            public void onProgressChanged(SeekBar b, int v, boolean fromUser) {
                showBoost.run();
                int pct = v + 100;
                PlayApp.prefs().edit().putInt("boost", pct).apply();
                boost.setTargetGain(PlayMath.boostMb(pct));
                boost.setEnabled(pct > 100);
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) {}
        });

        // --- equalizer ---
        head(col, "Equalizer");
        CheckBox on = new CheckBox(act);
        on.setText("On");
        on.setTextColor(DARK);
        on.setChecked(eq.getEnabled());
        col.addView(on);
        // The band level range is in millibels; slider progress is level minus the minimum, so
        // with a range of -1500..1500 the slider max is 3000 and level 0 sits at 1500.
        short bands = eq.getNumberOfBands();
        short[] range = eq.getBandLevelRange();
        List<SeekBar> sliders = new ArrayList<>();
        // Writes the current levels in the comma format attachAudio restores.
        Runnable save = () -> {
            StringBuilder sb = new StringBuilder();
            for (short i = 0; i < bands; i++)
                sb.append(i == 0 ? "" : ",").append(eq.getBandLevel(i));
            PlayApp.prefs().edit().putString("eqBands", sb.toString()).apply();
        };
        // Presets: one tap gives a sane curve before anyone touches a slider.
        LinearLayout pr = row(col);
        // At most ten presets get a chip.
        for (short i = 0; i < Math.min(eq.getNumberOfPresets(), 10); i++) {
            int idx = i;
            chip(pr, eq.getPresetName(i), v -> {
                eq.usePreset((short) idx);
                eq.setEnabled(true);
                on.setChecked(true);
                // Moves the sliders to the preset's levels; those changes are not from the user,
                // so the band listeners skip them. The sliders list is filled by the loop below,
                // before any chip can be tapped.
                for (short b = 0; b < bands; b++)
                    sliders.get(b).setProgress(eq.getBandLevel(b) - range[0]);
                save.run();
            });
        }
        for (short i = 0; i < bands; i++) {
            int idx = i;
            // The centre frequency is in millihertz; 3,600,000 becomes 3600 Hz and is shown as "3
            // kHz" by integer division.
            int f = eq.getCenterFreq(i) / 1000;          // millihertz → hertz
            col.addView(Ui.text(act, f >= 1000 ? (f / 1000) + " kHz" : f + " Hz",
                    12, GREY));
            SeekBar s = new SeekBar(act);
            s.setMax(range[1] - range[0]);
            s.setProgress(eq.getBandLevel(i) - range[0]);
            sliders.add(s);
            col.addView(s);
            s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar b, int v, boolean fromUser) {
                    // Skips programmatic changes from presets and Flat, which set the levels and
                    // save themselves.
                    if (!fromUser) return;
                    eq.setBandLevel((short) idx, (short) (v + range[0]));
                    if (!eq.getEnabled()) {         // dragging a band implies you want it
                        eq.setEnabled(true);
                        // setChecked triggers the checkbox listener below, which also saves eqOn
                        // as true.
                        on.setChecked(true);
                    }
                    save.run();
                }
                public void onStartTrackingTouch(SeekBar b) {}
                public void onStopTrackingTouch(SeekBar b) {}
            });
        }
        // Attached after the preset and band handlers are built, and also fires when they call
        // setChecked, so eqOn is saved in every case.
        on.setOnCheckedChangeListener((b, c) -> {
            eq.setEnabled(c);
            PlayApp.prefs().edit().putBoolean("eqOn", c).apply();
        });
        LinearLayout flat = row(col);
        chip(flat, "Flat", v -> {
            for (short i = 0; i < bands; i++) {
                eq.setBandLevel(i, (short) 0);
                // -range[0] is the slider progress for a level of 0 mB.
                sliders.get(i).setProgress(-range[0]);
            }
            save.run();
        });

        ScrollView sv = new ScrollView(act);
        sv.addView(col);
        new AlertDialog.Builder(act).setTitle("Sound").setView(sv)
                .setPositiveButton("Done", null).show();
    }

    // ---- track pickers ----
    private void pickTrack(final int type) {
        ExoPlayer p = host.player();
        if (p == null) return;
        List<String> names = new ArrayList<>();
        List<Runnable> picks = new ArrayList<>();
        // Text gets an "Off" entry at index 0 that disables the type, keeping names and picks
        // index-aligned.
        if (type == C.TRACK_TYPE_TEXT) {
            names.add("Off");
            picks.add(() -> p.setTrackSelectionParameters(
                    p.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        }
        int selected = -1;
        for (Tracks.Group g : p.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                // Tracks the device can't play are not offered.
                if (!g.isTrackSupported(i)) continue;
                Format f = g.getTrackFormat(i);
                // Unlabelled tracks are numbered from 1: for text, names already holds "Off", so
                // its size is the number; for audio one is added.
                String label = f.label != null ? f.label
                        : "Track " + (names.size() + (type == C.TRACK_TYPE_TEXT ? 0 : 1));
                if (f.language != null && !"und".equals(f.language))
                    label += " · " + new Locale(f.language).getDisplayLanguage();
                if (type == C.TRACK_TYPE_AUDIO && f.channelCount > 0)
                    label += " · " + (f.channelCount == 1 ? "mono"
                            : f.channelCount == 2 ? "stereo" : f.channelCount + " ch");
                // Index in names of the currently selected track, -1 if none, for the radio mark.
                if (g.isTrackSelected(i)) selected = names.size();
                names.add(label);
                int gi = i;
                // The override pins this one track for the type and re-enables the type in case
                // subtitles were turned off.
                picks.add(() -> p.setTrackSelectionParameters(
                        p.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(type, false)
                                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), gi))
                                .build()));
            }
        }
        // Audio needs at least one track and text at least one besides "Off"; otherwise only a
        // message is shown.
        if (names.size() <= (type == C.TRACK_TYPE_TEXT ? 1 : 0)) {
            host.flash(type == C.TRACK_TYPE_AUDIO
                    ? "This video has no other audio tracks"
                    : "No subtitle tracks inside this video (use Subs to load a file)");
            return;
        }
        new AlertDialog.Builder(act)
                .setTitle(type == C.TRACK_TYPE_AUDIO ? "Audio track" : "Subtitle track")
                .setSingleChoiceItems(names.toArray(new String[0]), selected, (d, i) -> {
                    picks.get(i).run();
                    d.dismiss();
                })
                .show();
    }

    // ---- subtitle styling ----
    private void subStyleSheet() {
        SharedPreferences p = PlayApp.prefs();
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(act, 16);
        col.setPadding(pad, Ui.dp(act, 8), pad, 0);
        AlertDialog[] dlg = new AlertDialog[1];
        // Restyles the view and asks the host to reload subtitles so the new look is used.
        Runnable re = () -> {
            styleSubtitleView(host.view());
            host.reloadSubs();
        };

        head(col, "Size");
        LinearLayout ro = row(col);
        String[] sizeNames = {"Small", "Normal", "Large", "Huge"};
        float[] sizes = {0.75f, 1.0f, 1.35f, 1.75f};
        for (int i = 0; i < 4; i++) {
            int idx = i;
            // Floats are matched with a 0.01 tolerance to mark the current size.
            chip(ro, (Math.abs(p.getFloat("subSize", 1f) - sizes[i]) < 0.01 ? "● " : "")
                    + sizeNames[i], v -> {
                p.edit().putFloat("subSize", sizes[idx]).apply();
                re.run();
                dlg[0].dismiss();
                // Every chip saves, closes and reopens the sheet so the ● marks are redrawn.
                subStyleSheet();
            });
        }

        head(col, "Colour");
        LinearLayout co = row(col);
        String[] cNames = {"White", "Yellow", "Cyan", "Green"};
        String[] cHex = {"FFFFFF", "FFE14D", "6FE3FF", "8CFF7A"};
        for (int i = 0; i < 4; i++) {
            int idx = i;
            chip(co, (cHex[i].equals(p.getString("subColor", "FFFFFF")) ? "● " : "")
                    + cNames[i], v -> {
                p.edit().putString("subColor", cHex[idx]).apply();
                re.run();
                dlg[0].dismiss();
                subStyleSheet();
            });
        }

        head(col, "Background");
        LinearLayout bx = row(col);
        chip(bx, (!p.getBoolean("subBox", false) ? "● " : "") + "Outline", v -> {
            p.edit().putBoolean("subBox", false).apply();
            re.run();
            dlg[0].dismiss();
            subStyleSheet();
        });
        chip(bx, (p.getBoolean("subBox", false) ? "● " : "") + "Dark box", v -> {
            p.edit().putBoolean("subBox", true).apply();
            re.run();
            dlg[0].dismiss();
            subStyleSheet();
        });

        head(col, "Position");
        LinearLayout ps = row(col);
        String[] pNames = {"Low", "Normal", "Higher", "High"};
        // The "Normal" value equals the default used in subStyleJson and styleSubtitleView.
        float[] bottoms = {0.015f, 0.047222223f, 0.12f, 0.22f};
        for (int i = 0; i < 4; i++) {
            int idx = i;
            // A 0.002 tolerance is enough to tell the four positions apart.
            chip(ps, (Math.abs(p.getFloat("subBottom", 0.047222223f) - bottoms[i]) < 0.002 ? "● " : "")
                    + pNames[i], v -> {
                p.edit().putFloat("subBottom", bottoms[idx]).apply();
                re.run();
                dlg[0].dismiss();
                subStyleSheet();
            });
        }
        col.addView(Ui.text(act, ".ass files keep their own styling.", 12, GREY));
        dlg[0] = new AlertDialog.Builder(act).setTitle("Subtitle look").setView(col)
                .setPositiveButton("Done", null).show();
    }

    // ---- frame stepping ----
    /**
     * Pause and move exactly one frame.  The player is switched to EXACT seek
     * parameters so the step lands on the frame, not on a keyframe.  The frame
     * rate comes from the video track (-1 when unknown).
     */
    private void frame(int dir) {
        ExoPlayer p = host.player();
        if (p == null) return;
        p.pause();
        // EXACT stays set on the player after the step, so later seeks are exact too.
        p.setSeekParameters(SeekParameters.EXACT);
        Format f = p.getVideoFormat();
        long at = p.getCurrentPosition();
        float fps = f == null ? -1 : f.frameRate;
        // PlayMath.frameStep gets -1 as fps when the video format is unknown.
        long to = PlayMath.frameStep(at, fps, dir);
        p.seekTo(to);
        // Adds milliseconds to the flashed time, e.g. to = 83042 gives the formatted time followed
        // by ".042".
        host.flash(PlayApp.fmt(to) + String.format(Locale.US, ".%03d", to % 1000));
    }

    // ---- screenshot ----
    /** PixelCopy grabs what the video surface shows and saves it as a PNG. */
    private void screenshot() {
        View surface = host.view().getVideoSurfaceView();
        ExoPlayer p = host.player();
        // PixelCopy here needs a SurfaceView and a known video size; anything else gets a message.
        if (!(surface instanceof SurfaceView) || p == null || p.getVideoSize().width == 0) {
            host.flash("No picture to capture");
            return;
        }
        // The bitmap has the video's decoded size, not the on-screen size.
        Bitmap bmp = Bitmap.createBitmap(p.getVideoSize().width, p.getVideoSize().height,
                Bitmap.Config.ARGB_8888);
        // The copy callback runs on the ui handler; PNG encoding and writing then move to a
        // background thread.
        PixelCopy.request((SurfaceView) surface, bmp, result -> {
            if (result != PixelCopy.SUCCESS) {
                host.flash("Couldn't capture this frame");
                return;
            }
            new Thread(() -> {
                try {
                    ContentValues cv = new ContentValues();
                    // The timestamp in the file name goes down to the second.
                    String ts = new SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US)
                            .format(new Date());
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, "P-Play " + ts + ".png");
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/P-Play");
                    Uri out = act.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    try (OutputStream o = act.getContentResolver().openOutputStream(out)) {
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
                    }
                    ui.post(() -> host.flash("Saved to Pictures/P-Play"));
                } catch (Exception e) {
                    ui.post(() -> host.flash("Couldn't save the screenshot"));
                }
            }, "pp-shot").start();
        }, ui);
    }

    // ---- tiny view helpers ----
    private void head(LinearLayout col, String text) {
        // Section heading: bold, with more space above than below.
        TextView t = Ui.text(act, text, 15, DARK);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, Ui.dp(act, 12), 0, Ui.dp(act, 4));
        col.addView(t);
    }

    private LinearLayout row(LinearLayout col) {
        return Ui.row(act, col);
    }

    /**
     * A compact button, 40 dp high with a 6 dp gap to the next, added to the row; the Button is
     * returned so callers can add a long-press handler.
     */
    private Button chip(LinearLayout row, String text, View.OnClickListener l) {
        Button b = Ui.button(act, text, false);
        b.setTextSize(13);
        b.setMinHeight(Ui.dp(act, 40));
        b.setMinimumHeight(Ui.dp(act, 40));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(act, 40));
        lp.rightMargin = Ui.dp(act, 6);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        row.addView(b);
        return b;
    }
}
