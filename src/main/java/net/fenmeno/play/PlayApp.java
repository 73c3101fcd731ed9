/*
 * Keeps the running Application in a static field so the static helpers can reach the private
 * "play" preferences file. Any helper that calls prefs() depends on onCreate having run first. The
 * file stores per-media resume positions and durations, tests file names against a list of video
 * extensions, and formats times for display.
 */
package net.fenmeno.play;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Locale;

import net.fenmeno.crash.CrashCapture;

public class PlayApp extends Application {
    private static PlayApp app;

    static PlayApp get() { return app; }
    static SharedPreferences prefs() {
        return app.getSharedPreferences("play", MODE_PRIVATE);
    }

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        CrashCapture.install(this);
    }

    // --- per-media resume points ----------------------------------------

    static long resumeAt(String key) {
        return prefs().getLong("pos:" + key, 0);
    }

    static void saveResume(String key, long posMs, long durMs) {
        SharedPreferences.Editor e = prefs().edit();
        // Near either end there is nothing to resume, so the stored point is dropped. With durMs
        // 60000, posMs 53000 is above 52000 and gets removed. When the duration is unknown (0 or
        // less), the position is always kept.
        if (durMs > 0 && (posMs < 5_000 || posMs > durMs - 8_000)) e.remove("pos:" + key);
        else e.putLong("pos:" + key, posMs);
        if (durMs > 0) e.putLong("dur:" + key, durMs);
        e.apply();
    }

    static long knownDuration(String key) {
        return prefs().getLong("dur:" + key, 0);
    }

    // --- video-file filter by extension ---------------------------------
    static final String[] VIDEO_EXT = {
            "mp4", "m4v", "mkv", "webm", "mov", "3gp", "3g2", "ts", "m2ts", "mts",
            "avi", "flv", "wmv", "mpg", "mpeg", "ogv", "m3u8",
    };

    static boolean isVideoName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = n.substring(dot + 1);
        for (String e : VIDEO_EXT) if (e.equals(ext)) return true;
        return false;
    }

    // --- shared formatting ----------------------------------------------

    static String fmt(long ms) {
        if (ms < 0) ms = 0;
        // For 3725000 ms this gives s=3725, h=1, m=2, sec=5, which formats as "1:02:05". Negative
        // input shows as "0:00".
        long s = ms / 1000, h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                     : String.format(Locale.US, "%d:%02d", m, sec);
    }
}
