/*
 * Plays a video in a full-screen Media3 ExoPlayer and layers a button strip, touch gestures, a
 * subtitle overlay, picture-in-picture and optional background audio over it. Every video goes
 * through open(), reached from onCreate, onNewIntent and the Host callback openUri. The player is
 * built on the first open. Each later open restores resume position, speed, zoom and subtitles
 * from preferences keyed by the URI string. A 100 ms loop on the main-thread handler drives the
 * subtitle overlay and PlayerTools. The lifecycle methods save the position and then pause, stay
 * in picture-in-picture, or leave only the sound playing through PlayService, which shares this
 * player.
 */
package net.fenmeno.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/**
 * Implements PlayerTools.Host so the tools sheet can reach the player, view and URI through this
 * activity, flash a message, open another URI or reload subtitles.
 */
public class PlayerActivity extends Activity implements PlayerTools.Host {

    /**
     * Null until the first open that passes its checks, and set back to null in onDestroy after
     * release; most methods check it for null first.
     */
    private ExoPlayer player;
    private PlayerView view;
    private SubOverlay subs;
    private SeekPreview seek;
    private PlayerTools tools;
    /**
     * The URI string of the current video. It is the suffix of the per-video preference keys
     * "spd:", "sub:" and "suboff:", and the key for the saved resume position.
     */
    private String key;
    /**
     * Set only after open's checks pass, so a rejected intent or an import-only playlist leaves it
     * unchanged.
     */
    private Uri uri;
    /**
     * The chosen speed, kept apart from the temporary hold speed so that releasing a long press
     * can restore it.
     */
    private float speed = 1f;
    private static final int REQ_SUB = 21;
    /**
     * Index 3 is 1×, which pickSpeed checks when the current speed is not in the list.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 3f, 4f};

    /**
     * Main-looper handler that runs the OSD and Unlock hide timers, subTick and every result
     * posted back from the worker threads.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be set before installGestures, because the volume drag reads the music stream
        // through it.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        view = new PlayerView(this);
        view.setShowSubtitleButton(true);
        view.setShowNextButton(false); view.setShowPreviousButton(false);
        view.setControllerShowTimeoutMs(3500);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Created after the PlayerView has been added to root.
        subs = new SubOverlay(this, root, 1);

        // A strip of plain buttons above the player; ExoPlayer keeps its own
        // bottom bar.
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(this, 8);
        bar.setPadding(p, p, p, p);
        bar.setBackgroundColor(0x99000000);
        Button back = small("‹");
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        title = Ui.text(this, "", 14, Color.WHITE);
        title.setSingleLine(true); title.setPadding(p, 0, p, 0);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(row);
        Button spd = small("1×");
        // Kept so open() can relabel it with each video's saved speed.
        speedBtn = spd;
        spd.setOnClickListener(v -> pickSpeed(spd));
        row.addView(spd);
        Button sub = small("Subs");
        sub.setOnClickListener(v -> showSubDialog());
        row.addView(sub);
        Button pip = small("PiP");
        pip.setOnClickListener(v -> enterPip());
        row.addView(pip);
        // The label reflects the saved preference when the screen is built.
        Button bg = small(bgAudio() ? "BG ♪ on" : "BG ♪ off");
        bg.setOnClickListener(v -> {
            boolean on = !bgAudio();
            PlayApp.prefs().edit().putBoolean("bgAudio", on).apply();
            bg.setText(on ? "BG ♪ on" : "BG ♪ off");
            // Turning it on asks for the notification permission (Android 13+).
            if (on && Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The permission result is not awaited, so startBg below runs whatever the user
                // answers, and a failed request is ignored.
                try { requestPermissions(new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS}, 31); } catch (Exception e) {}
            }
            // The pref is already written, so startBg and stopBg act on the new value.
            if (on) startBg(); else stopBg();
            // pipParams reads bgAudio for auto-enter, so the params are refreshed at once after
            // the toggle.
            updatePip();
            flash(on ? "Sound keeps playing when you leave" : "Leaving pauses (or picture-in-picture)");
        });
        row.addView(bg);
        Button edit = small("Edit");
        edit.setOnClickListener(v -> {
            // Pauses here because the editor opens as a separate activity on the same URI, with a
            // read grant passed along.
            if (player != null) player.pause();
            startActivity(new Intent(this, EditActivity.class)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        });
        row.addView(edit);
        // Test hook: forwards to Edit after a delay, passing the extras along.
        if (getIntent() != null && getIntent().getBooleanExtra("test_plain", false)) {
            final Bundle extras = getIntent().getExtras();
            android.util.Log.i("P-Play", "plain: test forwarding to Edit");
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(() -> {
                // uri is still null if open() rejected the intent, so the hook gives up.
                if (uri == null) { android.util.Log.i("P-Play", "plain: test no uri"); return; }
                if (player != null) player.pause();
                Intent fwd = new Intent(this, EditActivity.class)
                        .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (extras != null) fwd.putExtras(extras);
                startActivity(fwd);
            }, 2500);
        }
        Button studio = small("Studio");
        studio.setOnClickListener(v -> {
            if (player != null) player.pause();
            startActivity(new Intent(this, StudioActivity.class)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        });
        row.addView(studio);
        // Must exist before open() runs at the end of onCreate, because open calls tools.onOpen.
        tools = new PlayerTools(this, this);
        Button more = small("⋯ More");
        more.setOnClickListener(v -> tools.showSheet());
        row.addView(more);
        lockBtn = small("Lock");
        lockBtn.setOnClickListener(v -> setLocked(true));
        row.addView(lockBtn);

        bar.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The top bar shows and hides together with ExoPlayer's controller, except while locked,
        // when setLocked keeps it hidden.
        view.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) vis -> { if (!locked) bar.setVisibility(vis); });

        // Big readout that flashes the value each gesture or action sets.
        osd = Ui.text(this, "", 22, Color.WHITE);
        osd.setBackground(Ui.round(0xAA000000, Ui.dp(this, 12)));
        int q = Ui.dp(this, 10);
        osd.setPadding(Ui.dp(this, 16), q, Ui.dp(this, 16), q);
        osd.setVisibility(View.GONE);
        root.addView(osd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // While locked, ExoPlayer's controller is off; this Unlock button is
        // the only control left.
        unlockBtn = small("Unlock");
        unlockBtn.setVisibility(View.GONE);
        unlockBtn.setOnClickListener(v -> setLocked(false));
        FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ulp.bottomMargin = Ui.dp(this, 40);
        root.addView(unlockBtn, ulp);

        setContentView(root);
        // Created after setContentView, with the root and the player view it overlays.
        seek = new SeekPreview(this, root, view);
        immersive();
        installGestures();
        // Runs last, because it writes to title, speedBtn, tools and seek, which are all built
        // above.
        open(getIntent());
        // Starts the 100 ms loop that reposts itself until onDestroy removes it.
        ui.post(subTick);
    }

    /**
     * Builds a compact strip button: 40 dp tall, at least 44 dp wide, 4 dp left margin, 13 sp
     * text.
     */
    private Button small(String label) {
        Button b = Ui.button(this, label, false);
        b.setTextSize(13);
        b.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        b.setMinWidth(0); b.setMinimumWidth(Ui.dp(this, 44));
        b.setMinHeight(Ui.dp(this, 40)); b.setMinimumHeight(Ui.dp(this, 40));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40));
        lp.leftMargin = Ui.dp(this, 4); b.setLayoutParams(lp); return b;
    }

    // ---- open / resume ----
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Grouped as (i non-null and (has data or is SEND)) or player null, so the first intent
        // always opens. The current position is saved before another video replaces it.
        if (i != null && (i.getData() != null || Intent.ACTION_SEND.equals(i.getAction())) || player == null) {
            setIntent(i);
            saveResume(); open(i);
        } else if (i != null && i.hasExtra("test_bg")) {
            PlayApp.prefs().edit().putBoolean("bgAudio", i.getBooleanExtra("test_bg", false)).apply();
        }
    }

    /**
     * Resolves the URI, treats local playlists as imports, rejects non-video types, then loads the
     * item into the player and restores its per-video settings.
     */
    private void open(Intent i) {
        Uri u = i.getData();
        android.util.Log.i("P-Play", "player open " + u + " type=" + i.getType());
        // A share intent carries its URI in EXTRA_STREAM rather than as data.
        if (u == null && Intent.ACTION_SEND.equals(i.getAction()))
            u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        if (u == null) { toast("No video to play."); finish(); return; }
        String mime = i.getType();
        String name = displayName(u);
        // A local playlist is imported rather than played; remote ones are
        // left to the player.
        boolean remote = "http".equals(u.getScheme()) || "https".equals(u.getScheme());
        // For example a content URI named "list.m3u8" with no MIME type enters this branch, and so
        // does any file typed audio/x-mpegurl.
        if (!remote && name != null
                && (name.toLowerCase(java.util.Locale.ROOT).endsWith(".m3u")
                || name.toLowerCase(java.util.Locale.ROOT).endsWith(".m3u8")
                || "audio/x-mpegurl".equalsIgnoreCase(mime)
                || "audio/mpegurl".equalsIgnoreCase(mime))) {
            final Uri src = u;
            // Only a non-.m3u file typed as HLS also goes on to play as a stream.
            final boolean importOnly = name.toLowerCase(java.util.Locale.ROOT).endsWith(".m3u")
                    || !"application/x-mpegURL".equalsIgnoreCase(mime);
            // Reading the content resolver can block, so the file is read on a worker thread and
            // its results are posted back to ui.
            new Thread(() -> {
                String text = null;
                try (java.io.InputStream in = getContentResolver().openInputStream(src)) {
                    // Reads at most 512 KiB.
                    byte[] buf = new byte[512 * 1024]; int off = 0, n;
                    while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
                    text = new String(buf, 0, off, java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception e) {}
                // Logs whether it was readable and whether it is a playlist.
                android.util.Log.i("P-Play", "m3u open: " + (text == null
                        ? "unreadable" : text.length() + " chars, playlist=" + M3u.isPlaylist(text)));
                // When the text is not recognized and the file also plays as a stream, the thread
                // ends quietly and playback goes on.
                if (!M3u.isPlaylist(text)) {
                    if (importOnly) ui.post(() -> { if (isDestroyed()) return; toast("That playlist can't be read."); finish(); });
                    return;
                }
                // importM3u returns the first entry it could resolve, or null; the count is read
                // from the shared playlist afterwards.
                Uri first = PlayerTools.importM3u(this, text);
                int n = PlayerTools.playlist().size();
                android.util.Log.i("P-Play", "m3u import: first=" + first + " count=" + n);
                ui.post(() -> {
                    // A screen left during the import opens nothing.
                    if (isDestroyed()) return;
                    if (first == null) {
                        toast("None of the videos in that playlist are on this phone.");
                        finish();
                        return;
                    }
                    toast("Playlist loaded: " + n + " videos");
                    // openUri saves the position and runs open() again with a plain ACTION_VIEW
                    // intent for the first entry.
                    openUri(first);
                });
            }, "pp-m3u-in").start();
            // Returns before uri is set, so the screen shows nothing until the posted callback
            // opens the first entry or finishes.
            if (importOnly) return;
        }
        // Remote streams and a null MIME type skip this check. A file typed "audio/mpeg" named
        // "a.mp3" is refused unless PlayApp.isVideoName accepts the name.
        if (!remote && mime != null && !mime.startsWith("video/")
                && !mime.equals("application/x-matroska")
                && !mime.equals("application/mp4")
                && !mime.equals("application/x-mpegURL")
                && !PlayApp.isVideoName(name)) {
            toast("That file doesn't look like a video (" + (name != null ? name : mime) + ").");
            finish(); return;
        }
        uri = u;
        key = u.toString();
        // seek is null only on the call from onCreate, which happens after it is built, so the
        // null check is defensive.
        if (seek != null) seek.setUri(u);
        title.setText(name != null ? name : u.getLastPathSegment());
        if (i.hasExtra("test_delay")) // test hook: audio delay
            PlayApp.prefs().edit().putInt("audioDelay", i.getIntExtra("test_delay", 0)).apply();
        if (i.hasExtra("test_bg")) // test hook: background audio
            PlayApp.prefs().edit().putBoolean("bgAudio", i.getBooleanExtra("test_bg", false)).apply();
        // Every open leaves a crumb saying which format arrived — never which file.
        net.fenmeno.crash.CrashCapture.crumb("info",
                "play " + (name != null && PlayApp.isVideoName(name)
                        ? name.substring(name.lastIndexOf('.')) : "video"));

        if (player == null) {
            // Seed the audio delay from the saved value before the sink is built.
            AudioDelay.delayMs = PlayApp.prefs().getInt("audioDelay", 0);
            // The renderers factory is overridden so its audio sink runs every decoded sample
            // through an AudioDelay processor.
            DefaultRenderersFactory rf = new DefaultRenderersFactory(this) {
                @Override protected AudioSink buildAudioSink(Context c, boolean enableFloatOutput,
                                                             boolean enableAudioTrackPlaybackParams) {
                    return new DefaultAudioSink.Builder(c)
                            .setAudioProcessors(new AudioProcessor[]{ new AudioDelay() })
                            .build();
                }
            };
            // Every media source reads through SmbDataSource.Factory, which is how smb URIs play.
            // Seek buttons step 10 s, and the player pauses when headphones are unplugged.
            player = new ExoPlayer.Builder(this, rf)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new SmbDataSource.Factory(this)))
                    .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000)
                    .setHandleAudioBecomingNoisy(true).build();
            // true asks the player to handle audio focus itself.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException e) {
                    toast("Can't play this video: " + e.getErrorCodeName());
                    net.fenmeno.crash.CrashCapture.crumb("error", "playback " + e.getErrorCodeName());
                }
                // First arrival of real dimensions is when the PiP aspect becomes exact.
                @Override public void onVideoSizeChanged(VideoSize vs) { updatePip(); }
                @Override public void onPlaybackStateChanged(int s) {
                    // Only the ended state is passed on, so PlayerTools can move on to the next
                    // item.
                    if (s == Player.STATE_ENDED && tools != null) tools.onEnded();
                }
            });
            PlayerTools.styleSubtitleView(view);
            view.setPlayer(player);
        }
        // Starts at the saved position for this key, which resumeAt returns as 0 or less when
        // there is none.
        player.setMediaItem(new MediaItem.Builder().setUri(u)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(name != null ? name : "Video").build())
                .build(), PlayApp.resumeAt(key));
        player.prepare(); player.play();
        // Per-video speed, keyed like resume.
        speed = PlayApp.prefs().getFloat("spd:" + key, 1f);
        player.setPlaybackSpeed(speed);
        if (speedBtn != null) speedBtn.setText(trim(speed) + "×");
        // Zoom is reset for each video, and applyZoom then clears the pan too.
        zoom = 1f; applyZoom();              // every video opens fit-to-screen
        PlayerTools.applyView(this, view);
        tools.onOpen(u, name != null ? name : u.getLastPathSegment());
        // Test hook: repeat the current item.
        if (i.getBooleanExtra("test_loop", false))
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        if (bgAudio()) startBg();
        long rs = PlayApp.resumeAt(key);
        if (rs > 0) flash("Resumed at " + PlayApp.fmt(rs));

        // The previous video's overlay and names are cleared before this video's subtitles are
        // restored.
        subs.stop(); subName = null; subUri = null;
        // Restore this video's subtitle file and offset silently.
        subs.offsetSec = PlayApp.prefs().getFloat("suboff:" + key, 0f);
        String remembered = PlayApp.prefs().getString("sub:" + key, null);
        // A remembered choice takes priority over a file found beside the video.
        Uri sub = remembered != null ? Uri.parse(remembered) : findSibling(u);
        // Returns early, so a restored subtitle also skips the SMB lookup below.
        if (sub != null) { loadSub(sub, displayName(sub), true); return; }
        // An SMB video has no sibling on this side of the link, so ask the
        // share for one, off-thread.
        if ("smb".equals(u.getScheme())) smbSubs(u);
    }

    // ---- subtitles that live on the share, not on this phone ----
    private void smbSubs(Uri u) {
        // Looks up the video's server, lists its folder over SMB, copies the best matching
        // subtitle into the cache and loads it on the UI thread.
        String[] p = SmbStore.parse(u.toString());
        SmbStore.Server s = p == null ? null : SmbStore.get(p[0]);
        if (s == null) return;   // no server -> silent
        new Thread(() -> {
            try {
                // The share path uses backslashes. "Films\Movie.mkv" splits into dir "Films" and
                // name "Movie.mkv".
                int cut = p[1].lastIndexOf('\\');
                String dir = cut < 0 ? "" : p[1].substring(0, cut);
                String name = cut < 0 ? p[1] : p[1].substring(cut + 1);
                int dot = name.lastIndexOf('.');
                // The stem is the name before its last dot, in lower case: "Movie.EN.mkv" gives
                // "movie.en", which "movie.en.srt" and "movie.en.forced.ass" both match.
                String stem = (dot > 0 ? name.substring(0, dot) : name).toLowerCase(java.util.Locale.ROOT);
                // Best sibling: .ass/.ssa over .srt over .vtt.
                String best = null; int bestRank = 99;
                for (Smb.Entry e : Smb.list(s, dir)) {
                    if (e.dir) continue;
                    String n = e.name.toLowerCase(java.util.Locale.ROOT);
                    if (!n.startsWith(stem)) continue;
                    // Rank 0 for .ass and .ssa, 1 for .srt, 2 for .vtt. Any other extension gets
                    // 99, which can never beat the starting bestRank.
                    int rank = n.endsWith(".ass") || n.endsWith(".ssa") ? 0
                            : n.endsWith(".srt") ? 1
                            : n.endsWith(".vtt") ? 2 : 99;
                    // A strict comparison, so among files of equal rank the first one listed wins.
                    if (rank < bestRank) { best = e.name; bestRank = rank; }
                }
                if (best == null) return;
                // 8 << 20 is 8 MiB, the most that is read.
                byte[] data = Smb.readSmall(s,
                        dir.isEmpty() ? best : dir + "\\" + best, 8 << 20);
                // Saved under the cache directory by its share name, overwriting an earlier copy
                // with that name.
                java.io.File dst = new java.io.File(new java.io.File(getCacheDir(), "smb-subs"), best);
                dst.getParentFile().mkdirs();
                java.nio.file.Files.write(dst.toPath(), data);
                android.util.Log.i("P-Play", "smb subtitles found: " + best + " (" + data.length + " bytes)");
                final String found = best;
                ui.post(() -> {
                    // Applied only if the same video is still open when the download finishes.
                    if (u.equals(uri)) loadSub(Uri.fromFile(dst), found, true);
                });
            } catch (Exception e) {
                // Silent: absence of subtitles must not become an error.
                android.util.Log.i("P-Play", "smb subtitles: " + e.getClass().getSimpleName());
            }
        }, "pp-smb-subs").start();
    }

    // ---- a name for whatever was opened ----
    private String displayName(Uri u) {
        if ("file".equals(u.getScheme())) return u.getLastPathSegment();
        if ("smb".equals(u.getScheme())) {
            String[] p = SmbStore.parse(u.toString());
            if (p == null) return u.getLastPathSegment();
            int cut = p[1].lastIndexOf('\\');
            return cut < 0 ? p[1] : p[1].substring(cut + 1);
        }
        try (android.database.Cursor c = getContentResolver().query(u,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    // ---- gestures ----
    private int mode;            // 0 none / 1 seek / 2 volume / 3 brightness
    /**
     * Held while dragging and sent to the player only on release, so the video does not seek on
     * every move.
     */
    private long seekTarget;
    /**
     * The finger's starting Y and the volume or brightness at that moment; each move is measured
     * from these.
     */
    private float startY, startVal;
    private AudioManager audio;
    /**
     * True while a long press has raised the speed; cleared when the finger lifts.
     */
    private boolean holdFast;
    private float zoom = 1f;
    /**
     * Pixel offsets of the video surface, clamped in applyZoom to the extra picture that zoom
     * creates.
     */
    private float panX, panY;

    private void installGestures() {
        android.view.GestureDetector tap = new android.view.GestureDetector(this, new android.view.GestureDetector.SimpleOnGestureListener() {
            // Returns false so the press itself is not consumed and PlayerView's own touch
            // handling still receives it.
            @Override public boolean onDown(MotionEvent e) { mode = 0; return false; }

            @Override public boolean onDoubleTap(MotionEvent e) {
                // Right half skips ahead, left half skips back, by the
                // configured step, and says what it did.
                if (player == null) return false;
                boolean fwd = e.getX() > view.getWidth() / 2f;
                int ms = PlayerTools.skipMs();
                // Clamped at 0. At 5 s, a 10 s step back lands on 0, not on -5 s.
                player.seekTo(Math.max(0, player.getCurrentPosition() + (fwd ? ms : -ms)));
                flash((fwd ? "+" : "−") + (ms / 1000) + " s");
                return true;
            }

            // Hold = 2× (never slower than 2×) while pressed, back on release.
            @Override public void onLongPress(MotionEvent e) {
                // Does nothing when paused, or when a drag has already set a mode.
                if (player == null || !player.isPlaying() || mode != 0) return;
                holdFast = true;
                // 0.5× and 1× both become 2×; 1.5× becomes 3×.
                player.setPlaybackSpeed(Math.max(1f, speed) * 2f);
                flash("2× while held");
            }

            @Override public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                // Two fingers are a pinch (zoom and pan), never a seek, volume or brightness drag.
                if (player == null || down == null || move.getPointerCount() > 1) return false;
                float tx = move.getX() - down.getX(), ty = move.getY() - down.getY();
                if (mode == 0) {
                    // The drag mode is chosen once, after 24 dp of travel. Mostly horizontal
                    // seeks; vertical sets volume on the right half and brightness on the left.
                    if (Math.abs(tx) > Ui.dp(PlayerActivity.this, 24) && Math.abs(tx) > Math.abs(ty)) {
                        mode = 1; seekTarget = player.getCurrentPosition();
                    } else if (Math.abs(ty) > Ui.dp(PlayerActivity.this, 24)) {
                        startY = down.getY();
                        if (down.getX() > view.getWidth() / 2f) {
                            mode = 2; startVal = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        } else {
                            mode = 3;
                            float b = getWindow().getAttributes().screenBrightness;
                            // A negative screenBrightness means the window follows the system
                            // setting, so the drag starts from the middle.
                            startVal = b < 0 ? 0.5f : b;
                        }
                    } else return false;
                }
                if (mode == 1) {
                    // Math.max(1, …) keeps an unknown or zero duration from dividing by zero or
                    // giving a negative range.
                    long dur = Math.max(1, player.getDuration());
                    // Full width ≈ 3 minutes.
                    long span = Math.min(dur, 180_000);
                    // Measured from the live position each time, and clamped to between 0 and the
                    // duration.
                    seekTarget = Math.max(0, Math.min(dur, player.getCurrentPosition()
                            + (long) (tx / view.getWidth() * span)));
                    flash(PlayApp.fmt(seekTarget) + " / " + PlayApp.fmt(dur));
                } else if (mode == 2) {
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // 60% of the view height covers the whole range. With max 15 and start 5, a
                    // drag up 30% of the height gives 5 + 7.5 = 12.5, which rounds to 13.
                    int v = Math.round(Math.max(0, Math.min(max,
                            startVal + (startY - move.getY()) / (view.getHeight() * 0.6f) * max)));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                    flash("Volume " + (v * 100 / Math.max(1, max)) + "%");
                } else {
                    // Same 60% scale as volume. The floor of 0.01 keeps the screen from going
                    // fully dark.
                    float v = Math.max(0.01f, Math.min(1f, startVal
                            + (startY - move.getY()) / (view.getHeight() * 0.6f)));
                    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = v; getWindow().setAttributes(lp);
                    flash("Brightness " + Math.round(v * 100) + "%");
                }
                return true;
            }
        });
        android.view.ScaleGestureDetector pinch = new android.view.ScaleGestureDetector(this,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float lx, ly;
            @Override public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                lx = d.getFocusX(); ly = d.getFocusY();
                return true;
            }
            @Override public boolean onScale(android.view.ScaleGestureDetector d) {
                // The zoom multiplies up from the current value and stays between 1× and 4×.
                zoom = Math.max(1f, Math.min(4f, zoom * d.getScaleFactor()));
                // Pan by how much the two fingers' midpoint moved.
                panX += d.getFocusX() - lx; panY += d.getFocusY() - ly;
                lx = d.getFocusX(); ly = d.getFocusY();
                applyZoom();
                // 1.02 matches the snap-to-fit threshold in applyZoom.
                flash(zoom <= 1.02f ? "Zoom off" : Math.round(zoom * 100) + "%");
                return true;
            }
        });
        // Routes each touch to the pinch and tap detectors, ends drags and holds on release, and
        // in lock mode swallows everything.
        view.setOnTouchListener((v, e) -> {
            // While locked, a tap only brings back an Unlock button that
            // hides again after a while.
            if (locked) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    unlockBtn.setVisibility(View.VISIBLE);
                    ui.removeCallbacks(hideUnlock);
                    ui.postDelayed(hideUnlock, 2500);
                }
                return true;
            }
            // The pinch detector sees every event first, so it can track the second finger before
            // the tap detector runs.
            pinch.onTouchEvent(e);
            // Multi-finger events and pinches are consumed, so PlayerView never takes them for a
            // tap on its controller.
            boolean consumed = tap.onTouchEvent(e) || pinch.isInProgress() || e.getPointerCount() > 1;
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                // Release commits a drag seek, restores the chosen speed after a hold, and
                // consumes the lift so it does not also toggle the controller.
                if (mode == 1 && player != null) { player.seekTo(seekTarget); consumed = true; }
                if (holdFast && player != null) { holdFast = false; player.setPlaybackSpeed(speed); consumed = true; }
                if (mode != 0) consumed = true;
                mode = 0;
            }
            return consumed;
        });
    }

    /**
     * Scales and moves the video surface, not the PlayerView, so the controller and overlays keep
     * their size.
     */
    void applyZoom() {
        // Transform the video surface only.
        View surface = view.getVideoSurfaceView();
        if (surface == null) return;
        // Zoom within 2% of fit snaps to 1× and drops any pan.
        if (zoom <= 1.02f) { zoom = 1f; panX = panY = 0; }
        // Pan only as far as there is picture to pan: at fit there is none.
        float mx = (zoom - 1) * view.getWidth() / 2f;
        float my = (zoom - 1) * view.getHeight() / 2f;
        panX = Math.max(-mx, Math.min(mx, panX));
        panY = Math.max(-my, Math.min(my, panY));
        surface.setScaleX(zoom); surface.setScaleY(zoom);
        surface.setTranslationX(panX); surface.setTranslationY(panY);
    }

    // ---- a pill that says what has been done ----
    private TextView osd;

    /**
     * A new message replaces the one showing and restarts the 900 ms hide timer.
     */
    @Override public void flash(String s) {
        osd.setText(s); osd.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideOsd);
        ui.postDelayed(hideOsd, 900);
    }
    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);

    // ---- lock screen ----
    private boolean locked;
    private Button unlockBtn, lockBtn;
    private final Runnable hideUnlock = () -> unlockBtn.setVisibility(View.GONE);

    private void setLocked(boolean on) {
        locked = on;
        // Turns off ExoPlayer's controller and its touch handling, leaving the listener above to
        // show only Unlock.
        view.setUseController(!on);
        bar.setVisibility(on ? View.GONE : View.VISIBLE);
        unlockBtn.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) {
            // Unlock shows briefly when the lock starts; the touch listener brings it back on each
            // tap.
            ui.postDelayed(hideUnlock, 2500);
            flash("Screen locked");
        }
    }

    // ---- speed ----
    private Button speedBtn;
    private TextView title;
    private LinearLayout bar;

    /**
     * Every 100 ms it passes the overlay the position, paused state, speed, display-corrected
     * video size, view size and crop mode, then lets tools tick.
     */
    private final Runnable subTick = new Runnable() { public void run() {
        if (player != null && subs != null && subs.active) {
            VideoSize vs = player.getVideoSize();
            // The width is scaled by the pixel aspect ratio, so 720 stored pixels at ratio 1.5
            // count as 1080 wide.
            subs.tick(player.getCurrentPosition(), !player.isPlaying(), speed,
                    Math.round(vs.width * vs.pixelWidthHeightRatio), vs.height,
                    view.getWidth(), view.getHeight(),
                    view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
        if (tools != null) tools.tick();
        // Reposts itself whether or not subtitles are active; only onDestroy stops it.
        ui.postDelayed(this, 100);
    }};

    private void pickSpeed(Button b) {
        String[] items = new String[SPEEDS.length];
        // If the saved speed matches no SPEEDS entry exactly, the 1× row stays checked.
        int checked = 3;
        for (int i = 0; i < items.length; i++) {
            items[i] = trim(SPEEDS[i]) + "×";
            if (SPEEDS[i] == speed) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("Speed")
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    speed = SPEEDS[which];
                    if (player != null) player.setPlaybackSpeed(speed);
                    b.setText(items[which]); d.dismiss();
                    // Choosing 1× removes the saved key rather than storing the default.
                    if (key != null) (speed == 1f
                            ? PlayApp.prefs().edit().remove("spd:" + key)
                            : PlayApp.prefs().edit().putFloat("spd:" + key, speed)).apply();
                }).show();
    }
    /**
     * Whole numbers drop their decimals: 2f gives "2", 1.25f gives "1.25".
     */
    private static String trim(float f) { int i = (int) f; return f == i ? String.valueOf(i) : String.valueOf(f); }

    // ---- subtitles (the .ass is shown subtitle-only over ExoPlayer's video) ----
    private String subName;   // null = no overlay loaded
    private Uri subUri;       // the one loaded, so styling/retime can reload it

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Handles only the subtitle picker's result, and only after a player exists.
        if (req == REQ_SUB && res == RESULT_OK && data != null && data.getData() != null && player != null) {
            Uri u = data.getData();
            // A persistable grant lets the remembered URI be read again after a restart; providers
            // that don't offer one are ignored.
            try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            loadSub(u, displayName(u), false);
            // subUri becomes u only if loadSub could read the file, so an unreadable pick is not
            // remembered.
            if (key != null && u.equals(subUri)) PlayApp.prefs().edit().putString("sub:" + key, u.toString()).apply();
        }
    }

    /** Loads one subtitle file, whatever its format. `quiet` = restore-on-open (don't toast errors). */
    private void loadSub(Uri u, String name, boolean quiet) {
        // Picks the format from the file name only. A null name counts as plain text, and so does
        // every extension but .ass and .ssa.
        String lower = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        boolean isAss = lower.endsWith(".ass") || lower.endsWith(".ssa");
        String text = SubOverlay.readText(this, u);
        // Returns before subName and subUri change, so a failed read keeps the previous overlay's
        // state.
        if (text == null) { if (!quiet) toast("Can't read that subtitle file."); return; }
        // Without a player the size is unknown, so the overlay gets zero dimensions.
        VideoSize vs = player == null ? VideoSize.UNKNOWN : player.getVideoSize();
        subName = name; subUri = u;
        // ASS carries its own styles, so only plain text gets the user's style JSON from
        // PlayerTools.
        subs.load(text, isAss ? "ass" : "srt",
                Math.round(vs.width * vs.pixelWidthHeightRatio), vs.height,
                isAss ? null : PlayerTools.subStyleJson(), new SubOverlay.Listener() {
            @Override public void ready() { flash("Subtitles: " + name); }
            @Override public void failed(String reason) {
                net.fenmeno.crash.CrashCapture.crumb("error", "subs " + reason);
                // Plain text that the overlay cannot show falls back to Media3's renderer; ASS has
                // no fallback.
                if (!isAss) media3Subs(u, lower);      // plain text: let Media3 render it
                else { subName = null; toast("Styled subtitles couldn't start on this phone."); }
            }
        });
    }

    /** Media3 re-open with a plain-text subtitle added. */
    private void media3Subs(Uri file, String lower) {
        // Rebuilds the media item with the subtitle side-loaded and restarts it at the current
        // position, since Media3 adds subtitles only through a new item.
        if (player == null || uri == null) return;
        // .vtt is sent as WebVTT; everything else that reaches here is treated as SubRip.
        String mime = lower.endsWith(".vtt") ? "text/vtt" : MimeTypes.APPLICATION_SUBRIP;
        MediaItem.SubtitleConfiguration sc = new MediaItem.SubtitleConfiguration.Builder(file)
                .setMimeType(mime).setLanguage("und").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();
        long pos = player.getCurrentPosition();
        player.setMediaItem(new MediaItem.Builder().setUri(uri)
                .setSubtitleConfigurations(java.util.Collections.singletonList(sc)).build(), pos);
        player.prepare(); player.play();
        flash("Subtitles added (basic style)");
    }

    /** A subtitle file beside the video: same base name, known extension. */
    private Uri findSibling(Uri video) {
        // For content URIs the file path comes from the MediaStore DATA column, so a provider
        // without that column yields no sibling.
        String path = null;
        if ("file".equals(video.getScheme())) path = video.getPath();
        else try (android.database.Cursor c = getContentResolver().query(video,
                new String[]{ android.provider.MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (c != null && c.moveToFirst()) path = c.getString(0);
        } catch (Exception ignored) {}
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot < 0) return null;
        // For "/x/Movie.mkv" it tries "/x/Movie.ass", ".ssa", ".srt", then ".vtt", and returns the
        // first readable file.
        for (String ext : new String[]{ ".ass", ".ssa", ".srt", ".vtt" }) {
            java.io.File f = new java.io.File(path.substring(0, dot) + ext);
            if (f.isFile() && f.canRead()) return Uri.fromFile(f);
        }
        return null;
    }

    /**
     * Builds a dialog with the loaded file's name, offset steppers and the choose, off and close
     * buttons.
     */
    private void showSubDialog() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20); col.setPadding(p, Ui.dp(this, 8), p, 0);

        TextView h = new TextView(this); h.setTextSize(14);
        h.setText(subName == null ? "No subtitle file loaded. Choose an .ass, .ssa, .srt or .vtt file."
                : subName);
        col.addView(h);

        // Offset steppers (±0.1 s and ±1 s) on SubOverlay.offsetSec, saved per video.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button minusTenth = new Button(this), minusSecond = new Button(this),
                plusSecond = new Button(this), plusTenth = new Button(this);
        minusTenth.setText("−0.1"); minusSecond.setText("−1 s"); plusSecond.setText("+1 s"); plusTenth.setText("+0.1");
        for (Button b : new Button[]{ minusTenth, minusSecond, plusSecond, plusTenth }) {
            b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0);
        }
        TextView off = new TextView(this); off.setTextSize(16);
        off.setGravity(Gravity.CENTER);
        Runnable refresh = () -> off.setText(String.format(java.util.Locale.US,
                "Offset %+.1f s", subs.offsetSec));
        refresh.run();
        View.OnClickListener nudge = v -> {
            // The tenth buttons step by 0.1 s, the second buttons by a full second.
            double step = v == plusTenth ? 0.1 : v == plusSecond ? 1 : v == minusTenth ? -0.1 : -1;
            // Rounds to tenths so repeated steps don't drift: 0.1 + 0.2 would otherwise show as
            // 0.30000000000000004.
            subs.offsetSec = Math.round((subs.offsetSec + step) * 10) / 10.0;
            if (key != null) PlayApp.prefs().edit()
                    .putFloat("suboff:" + key, (float) subs.offsetSec).apply();
            refresh.run();
        };
        for (Button b : new Button[]{ minusTenth, minusSecond, plusSecond, plusTenth }) b.setOnClickListener(nudge);
        // Laid out as −1 s, −0.1, the value, +0.1, +1 s, so the small steps sit beside the
        // readout.
        row.addView(minusSecond); row.addView(minusTenth);
        row.addView(off, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(plusTenth); row.addView(plusSecond);
        col.addView(row);

        TextView hint = new TextView(this); hint.setTextSize(12);
        hint.setText("Plus = subtitles appear later. Built-in subtitle tracks are in the player's CC button.");
        col.addView(hint);

        new AlertDialog.Builder(this).setTitle("Subtitles").setView(col)
                .setPositiveButton("Choose file…", (d, w) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_SUB))
                .setNeutralButton("Off", (d, w) -> { subs.stop(); subName = null; subUri = null;
                        if (key != null) PlayApp.prefs().edit().remove("sub:" + key).apply();
                        flash("Subtitles off"); })
                .setNegativeButton("Close", null).show();
    }

    // ---- picture-in-picture ----
    private PictureInPictureParams pipParams() {
        // Sets the aspect ratio once the video size is known and, on Android 12+, turns auto-enter
        // on only while the video plays without background audio.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
        if (player != null) {
            VideoSize vs = player.getVideoSize();
            if (vs.width > 0 && vs.height > 0) {
                // PiP rejects anything flatter than 2.39:1.
                float ar = Math.max(0.42f, Math.min(2.38f, vs.width / (float) vs.height));
                // The ratio goes in as thousandths, so 2.38 becomes 2380/1000.
                b.setAspectRatio(new android.util.Rational(Math.round(ar * 1000), 1000));
            }
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // Auto-enter on leaving while playing, unless audio goes on in the background.
            b.setAutoEnterEnabled(player != null && player.isPlaying() && !bgAudio())
             .setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    /** Keep the auto-enter params current (a new video changes the shape). */
    private void updatePip() {
        // Errors are ignored, so devices without picture-in-picture just keep the old params.
        try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
    }

    private void enterPip() {
        try {
            enterPictureInPictureMode(pipParams());
        } catch (Exception e) {
            toast("Picture-in-picture isn't available.");
        }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before Android 12 there is no auto-enter, so enter by hand.
        if (Build.VERSION.SDK_INT < 31 && player != null && player.isPlaying() && !bgAudio()) enterPip();
    }

    @Override public void onPictureInPictureModeChanged(boolean pip, Configuration cfg) {
        super.onPictureInPictureModeChanged(pip, cfg);
        // The controller and the top bar stay off in picture-in-picture and while locked.
        view.setUseController(!pip && !locked);
        bar.setVisibility(pip || locked ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the status and navigation bars; a swipe brings them back for a short time.
     */
    private void immersive() {
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) { c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    }
    /**
     * The bars are hidden again whenever the window regains focus, for example after a dialog
     * closes.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    /**
     * Saves nothing until a player exists and a video is loaded.
     */
    private void saveResume() { if (player != null && key != null) PlayApp.saveResume(key, player.getCurrentPosition(), player.getDuration()); }
    /**
     * Refreshing the params here lets auto-enter follow the playing state at the moment the user
     * leaves.
     */
    @Override protected void onPause() { super.onPause(); saveResume(); updatePip(); }
    @Override protected void onStop() {
        super.onStop(); saveResume();
        // In picture-in-picture the video keeps playing as it is.
        if (player == null || isInPictureInPictureMode()) return;
        if (bgAudio() && player.isPlaying()) {
            // Background audio: keep decoding only the sound; the video
            // track is disabled until the activity starts again.
            videoTrack(false);
            android.util.Log.i("P-Play", "left: audio only in the background");
        } else {
            player.pause();
        }
    }
    /**
     * Turns the video track back on after an audio-only stop; with no player yet it does nothing.
     */
    @Override protected void onStart() { super.onStart(); if (player != null) videoTrack(true); }

    /**
     * The tick is removed before the overlay is destroyed. The position is saved and the service
     * stopped before the player is released, since both read it.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (seek != null) seek.release();
        if (tools != null) tools.release();
        ui.removeCallbacks(subTick);
        if (subs != null) subs.destroy();
        saveResume(); stopBg();
        if (player != null) { player.release(); player = null; }
    }

    // ---- background playback (audio only) ----
    // Opt-in, off by default.
    private static boolean bgAudio() {
        return PlayApp.prefs().getBoolean("bgAudio", false);
    }

    /**
     * Future for a MediaController connected to PlayService's session; kept so stopBg can release
     * it.
     */
    private com.google.common.util.concurrent.ListenableFuture<MediaController> ctrl;

    private void startBg() {
        if (player == null) return;
        // The service plays through this same player instance.
        PlayService.player = player;      // share the instance; never rebuild
        try {
            startService(new Intent(this, PlayService.class));
            // Built once; stopBg clears it, so the next start builds a new one.
            if (ctrl == null) {
                SessionToken tok = new SessionToken(this,
                        new android.content.ComponentName(this, PlayService.class));
                ctrl = new MediaController.Builder(this, tok).buildAsync();
            }
        } catch (Exception e) { android.util.Log.w("P-Play", "bg service " + e); }
    }

    private void stopBg() {
        if (ctrl != null) { MediaController.releaseFuture(ctrl); ctrl = null; }
        try { stopService(new Intent(this, PlayService.class)); } catch (Exception ignored) {}
        // Cleared after the service stop, so the service no longer holds the player that onDestroy
        // is about to release.
        PlayService.player = null;
    }

    // Turns the video track off or on; audio keeps playing either way.
    private void videoTrack(boolean on) {
        // Changes only the track selection parameters, so the player keeps its position and sound.
        try {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !on).build());
        } catch (Exception ignored) {}
    }

    /**
     * Every toast is also written to the log.
     */
    private void toast(String s) {
        android.util.Log.i("P-Play", "toast: " + s);
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    // ---- PlayerTools.Host ----
    @Override public ExoPlayer player() { return player; }
    @Override public PlayerView view() { return view; }
    @Override public Uri uri() { return uri; }
    /**
     * Saves the current video's position before a playlist entry replaces it.
     */
    @Override public void openUri(Uri u) { saveResume(); open(new Intent(Intent.ACTION_VIEW).setData(u)); }
    /**
     * Reloads the same file quietly, so changed subtitle styling takes effect.
     */
    @Override public void reloadSubs() { if (subUri != null) loadSub(subUri, subName, true); }

}
