package net.fenmeno.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Farms a tracking job out to a helper running on the user's PC.
 *
 * Streams the clip to the PC, polls until the job is done, streams the result back.
 */
final class PcHelper {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pc-helper", Context.MODE_PRIVATE);
    }

    static String url(Context c) {
        return prefs(c).getString("url", "").trim().replaceAll("/+$", "");
    }

    static String token(Context c) {
        return prefs(c).getString("token", "");
    }

    /**
     * Values are trimmed when saved; url() also strips trailing slashes when read.
     */
    static void save(Context c, String url, String token) {
        prefs(c).edit().putString("url", url.trim()).putString("token", token.trim()).apply();
    }

    static boolean configured(Context c) {
        return !url(c).isEmpty() && !token(c).isEmpty();
    }

    /**
     * The connect timeout is fixed at 6 s; the read timeout varies per call, e.g. 120 s for the
     * upload response.
     */
    private static HttpURLConnection open(Context c, String path, String method, int readTimeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(c) + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Authorization", "Bearer " + token(c));
        return conn;
    }

    /** Is the helper up? Returns its GPU string, or throws with the reason. */
    static String health(Context c) throws Unreachable {
        if (!configured(c)) {
            throw new Unreachable("the PC helper isn't set up in P-Play yet");
        }
        try {
            HttpURLConnection conn = open(c, "/pplay/health", "GET", 6000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new Unreachable("the PC helper refused the token");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Unreachable("the PC helper answered " + code);
            }
            JSONObject j = new JSONObject(read(conn.getInputStream()));
            conn.disconnect();
            // Falls back to "PC" when the helper reports no gpu field.
            return j.optString("gpu", "PC");
        } catch (Unreachable u) {
            throw u;
        } catch (Exception e) {
            // Any other failure: the helper couldn't be reached or didn't answer properly.
            throw new Unreachable("your PC isn't reachable (is the \"P-Play PC helper\" window open and Tailscale on?)");
        }
    }

    interface Progress {
        /** pct is 0..100, or -1 when the upload size is unknown. */
        void on(int pct, String stage);
    }

    /**
     * Run the whole job on the PC: upload the clip, poll until done, pull the result down to dest.
     * Throws Cancelled if the caller's flag flips; while polling, the PC is told to drop the job too.
     */
    static File run(Context ctx, Uri video, JSONObject job, File dest, Progress progress, AtomicBoolean cancelled)
            throws Exception {
        // Checking health first fails fast before any upload, and gives the GPU name used in the
        // upload message.
        String gpu = health(ctx);

        // The job spec + the clip, framed: [4-byte spec length][spec json][video]. Streamed, never read whole.
        byte[] spec = job.toString().getBytes(StandardCharsets.UTF_8);
        long videoLen;
        try (AssetFileDescriptor afd = ctx.getContentResolver().openAssetFileDescriptor(video, "r")) {
            videoLen = afd.getLength();
        }

        String id;
        try {
            HttpURLConnection conn = open(ctx, "/pplay/jobs", "POST", 120000);
            conn.setDoOutput(true);
            // getLength() reports a negative value when the provider can't tell the size, so the
            // body falls back to chunked streaming.
            boolean known = videoLen > 0;
            if (known) {
                // The declared length must equal exactly what is written: the 4-byte prefix, the
                // spec, then every video byte.
                conn.setFixedLengthStreamingMode(4 + spec.length + videoLen);
            } else {
                conn.setChunkedStreamingMode(64 * 1024);
            }
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = conn.getOutputStream();
                 InputStream in = ctx.getContentResolver().openInputStream(video)) {
                // Big-endian 4-byte length prefix, e.g. a 300-byte spec is written as 00 00 01 2C;
                // the PC needs it to split the spec from the video bytes.
                out.write(new byte[] {
                        (byte) (spec.length >>> 24), (byte) (spec.length >>> 16),
                        (byte) (spec.length >>> 8), (byte) spec.length });
                out.write(spec);
                byte[] buf = new byte[64 * 1024];
                int n;
                long sent = 0;
                long lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled.get()) {
                        throw new KeepTrack.Cancelled();
                    }
                    out.write(buf, 0, n);
                    sent += n;
                    // Example: 30 MB sent of 60 MB gives 50%, shown on the bar as 5. With the size
                    // unknown, pct counts down from -2 by one for each MiB sent.
                    long pct = known ? (sent * 100 / videoLen) : -2 - sent / 1048576;
                    // Progress is reported only when the whole percentage changes, so a large clip
                    // triggers at most about 101 callbacks; with the size unknown, once a MiB.
                    if (pct != lastPct) {
                        // Upload is the first 10% of the bar; the PC's own 0-100 maps to 10-90, the download to 90-100.
                        progress.on(pct < 0 ? -1 : (int) (pct * 10 / 100),
                                String.format(Locale.US,
                                        "Sending the clip to your PC (%s): %.1f" + (known ? " of %.1f MB" : " MB"), gpu,
                                        sent / 1048576.0, videoLen / 1048576.0));
                        lastPct = pct;
                    }
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Unreachable("the PC helper didn't take the clip (" + code + ": " + safe(conn) + ")");
            }
            id = new JSONObject(read(conn.getInputStream())).getString("id");
            conn.disconnect();
        } catch (Unreachable | KeepTrack.Cancelled e) {
            throw e;
        } catch (Exception e) {
            throw new Unreachable("sending the clip to your PC failed (" + e.getMessage() + ")");
        }

        // Poll. The PC does the real work; we just mirror its progress and wait for "done".
        int failures = 0;
        while (true) {
            // InterruptedException from the sleep is outside the try below, so it leaves run()
            // directly and isn't counted as a network blip. The flag is read after the sleep, so
            // a Cancel during it still drops the job.
            Thread.sleep(1000);
            if (cancelled.get()) {
                // The DELETE is best effort; its failure is ignored so that the caller still
                // always sees Cancelled.
                try { open(ctx, "/pplay/jobs/" + id, "DELETE", 5000).getResponseCode(); } catch (Exception ignored) { }
                throw new KeepTrack.Cancelled();
            }
            try {
                HttpURLConnection conn = open(ctx, "/pplay/jobs/" + id, "GET", 10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Unreachable("the PC lost the job (" + conn.getResponseCode() + ")");
                }
                JSONObject st = new JSONObject(read(conn.getInputStream()));
                conn.disconnect();
                // The counter resets on every good poll, so only more than 30 failures in a row
                // give up, taking at least 30 seconds plus timeouts.
                failures = 0;
                String state = st.optString("state");
                // Example: the PC reporting 50 gives 10 + 50*80/100 = 50; a missing progress field
                // counts as 0.
                progress.on(10 + st.optInt("progress") * 80 / 100,
                        "On your PC: " + st.optString("message"));
                if ("done".equals(state)) {
                    break;
                }
                if ("error".equals(state)) {
                    throw new IllegalStateException("the PC couldn't do it: " + st.optString("message"));
                }
            } catch (Unreachable | IllegalStateException u) {
                throw u;
            } catch (Exception e) {
                if (++failures > 30) {
                    throw new Unreachable("lost the connection to your PC");
                }
                // Brief network blips are survivable.
            }
        }

        // Download the result into dest.
        {
            HttpURLConnection conn = open(ctx, "/pplay/jobs/" + id + "/result", "GET", 60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Unreachable("couldn't fetch the result from your PC");
            }
            long total = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                long got = 0;
                long lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled.get()) {
                        throw new KeepTrack.Cancelled();
                    }
                    out.write(buf, 0, n);
                    got += n;
                    // When the PC sends no length, pct stays 0 and the bar holds at 90 until the
                    // download ends.
                    long pct = total > 0 ? (got * 100 / total) : 0;
                    if (pct != lastPct) {
                        // Example: 45% downloaded gives 90 + 4 = 94.
                        progress.on(90 + (int) (pct / 10),
                                String.format(Locale.US, "Getting the result from your PC: %.1f MB",
                                        got / 1048576.0));
                        lastPct = pct;
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        // Tell the PC to drop the job now (non-fatal if that fails).
        try { open(ctx, "/pplay/jobs/" + id, "DELETE", 5000).getResponseCode(); } catch (Exception ignored) { }

        return dest;
    }

    /** Build the spec for the PC without chroma colours: time range, background, the clicks and the mode. */
    static JSONObject job(KeepTrack t, long startUs, long endUs, int bgColor, Bitmap bgImage) throws Exception {
        return job(t, startUs, endUs, bgColor, bgImage, 0, 0f);
    }

    /**
     * Build the PC job; in green mode with a non-zero keyColor a chroma section is added.
     */
    static JSONObject job(KeepTrack t, long startUs, long endUs, int bgColor, Bitmap bgImage, int keyColor, float despill)
            throws Exception {
        JSONObject job = new JSONObject();
        job.put("startUs", startUs);
        job.put("endUs", endUs);

        JSONObject bg = new JSONObject();
        if (bgImage != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bgImage.compress(Bitmap.CompressFormat.JPEG, 90, bo);
            bg.put("image", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
        } else {
            // The mask drops the alpha byte, e.g. 0xFF00FF00 becomes "#00FF00".
            bg.put("color", String.format("#%06X", bgColor & 0xFFFFFF));
        }
        job.put("bg", bg);
        job.put("keys", t.clicks());
        // Mode 0 is person and 1 is green; any other value is sent as "any".
        job.put("mode", t.mode == KeepTrack.MODE_PERSON ? "person" : t.mode == KeepTrack.MODE_GREEN ? "green" : "any");
        // A keyColor of 0 means no chroma section is added.
        if (t.mode == KeepTrack.MODE_GREEN && keyColor != 0) {
            JSONObject chroma = new JSONObject();
            chroma.put("color", String.format("#%06X", keyColor & 0xFFFFFF));
            chroma.put("despill", despill);
            job.put("chroma", chroma);
        }
        return job;
    }

    /**
     * Used only to enrich an error message; it never throws and returns "" when the error body
     * can't be read.
     */
    private static String safe(HttpURLConnection c) {
        try {
            return read(c.getErrorStream());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null stream yields "". The stream is always read to its end and closed here.
     */
    static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        in.close();
        return bo.toString("UTF-8");
    }

    /** The PC helper couldn't be used. */
    static final class Unreachable extends Exception {
        Unreachable(String msg) {
            super(msg);
        }
    }
}
