/*
 * Keeps a short trail of timestamped crumbs that any thread can add to. Once install has run, it
 * writes an uncaught exception's stack trace and then that trail to a file, and passes the crash
 * on. crumb and the handler both lock the deque itself, so the handler reads a trail that no other
 * thread is changing.
 */
package net.fenmeno.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** Crash reports: a bounded trail of crumbs, written with the stack trace of an uncaught
 *  exception to crash.txt in the app's files folder (the latest crash only). */
public final class CrashCapture {
    /** The trail keeps the last MAX crumbs; older ones fall off the front. */
    static final int MAX = 50;
    /**
     * ArrayDeque is not thread-safe, so every read and write of it holds this deque's own monitor.
     */
    private static final ArrayDeque<String> crumbs = new ArrayDeque<>();

    private CrashCapture() {}

    /** Writes the report, then hands the exception on to the handler that was there before. */
    public static void install(Context ctx) {
        File dir = ctx.getFilesDir();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // dir and prev are read before the handler is replaced, so the earlier handler is chained
        // and not lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // FileWriter without append truncates the file, so each crash replaces the last
            // report.
            try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "crash.txt")))) {
                w.println(stamp("yyyy-MM-dd HH:mm:ss") + " crash in thread " + t.getName());
                e.printStackTrace(w);
                w.println("crumbs:");
                synchronized (crumbs) { for (String c : crumbs) w.println(c); }
            } catch (Throwable ignored) { /* the report must never hide the crash */ }
            // Runs after the try whatever the write did, because the catch swallows every failure,
            // so the earlier handler still sees the crash.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    public static void crumb(String level, String message) {
        String c = stamp("HH:mm:ss.SSS") + " " + level + " " + message;
        synchronized (crumbs) {
            // Once full at 50, the 51st crumb pushes out the oldest, so the trail holds at most
            // MAX entries.
            if (crumbs.size() == MAX) crumbs.removeFirst();
            crumbs.addLast(c);
        }
    }

    private static String stamp(String pattern) {
        // A new formatter per call, since SimpleDateFormat instances are not safe to share between
        // threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
