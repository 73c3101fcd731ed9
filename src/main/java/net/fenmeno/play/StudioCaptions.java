/*
 * Turns a clip's sound into caption text marks with the help of a transcription server reached
 * over HTTP. The server address and key come from the app's preferences. transcribe creates a job,
 * uploads the file in chunks through upload, starts the job, polls its stage and then downloads an
 * SRT transcript. Every request goes through call and open, so each one carries the key header.
 * parseSrt turns the SRT into cues, and toTexts splits long cues with split and turns them into
 * bottom-centred text marks capped to the clip length.
 */
package net.fenmeno.play;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Captions drafted by a transcription server on the editor's PC: the sound
 * is uploaded as a job, the PC writes it out, and the .srt that comes back
 * is parsed into cues and then into text marks.
 */
final class StudioCaptions {

    /**
     * Matches an SRT timing line. Groups 1–4 are the start hours, minutes, seconds and fraction,
     * and groups 5–8 are the end. The fraction may follow a comma or a dot, and the hours may have
     * more than two digits.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{1,3})");

    private StudioCaptions() {}

    // ---- config ----

    static String server() {
        // Trailing slashes are stripped so that paths such as "/jobs" can be appended directly. A
        // saved value ending in two slashes loses both.
        String s = PlayApp.prefs().getString("ear.server", "").trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String key() {
        // Read trimmed, and empty when unset, which configured treats as not set.
        return PlayApp.prefs().getString("ear.key", "").trim();
    }

    static void set(String server, String key) {
        // Both values are trimmed here, and server() and key() reread them on every request, so a
        // change applies from the next call on.
        PlayApp.prefs().edit()
                .putString("ear.server", server.trim())
                .putString("ear.key", key.trim()).apply();
    }

    /** Accepted servers: https, or the emulator/adb loopbacks — plain http
     *  anywhere else would send the key in the clear. */
    static boolean okServer(String s) {
        // The loopback forms only match when a port follows the address.
        return s.startsWith("https://") || s.startsWith("http://10.0.2.2:")
                || s.startsWith("http://127.0.0.1:");
    }

    /**
     * Both a server with an accepted prefix and a non-empty key are required.
     */
    static boolean configured() { return okServer(server()) && !key().isEmpty(); }

    // ---- the subtitle file, parsed ----

    static final class Cue {
        /**
         * Times in milliseconds from the start of the clip.
         */
        final long startMs, endMs; final String text;
        Cue(long s, long e, String t) { startMs = s; endMs = e; text = t; }
    }

    static List<Cue> parseSrt(String srt) {
        List<Cue> out = new ArrayList<>();
        if (srt == null) return out;
        // Carriage returns and any byte-order mark are removed first. Blocks are then split on
        // blank lines, which may hold only whitespace.
        for (String block : srt.replace("\r", "").replace("\uFEFF", "").split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            // The first line matching TIME is taken as the timing line, so a leading index line is
            // passed over, and m is left on that match for timeMs.
            int t = -1; Matcher m = null;
            for (int i = 0; i < lines.length; i++) {
                m = TIME.matcher(lines[i]);
                if (m.find()) { t = i; break; }
            }
            if (t < 0) continue;
            StringBuilder text = new StringBuilder();
            // Every line after the timing line is joined with single spaces into one caption.
            for (int i = t + 1; i < lines.length; i++) {
                String l = lines[i].trim();
                if (!l.isEmpty()) text.append(text.length() > 0 ? " " : "").append(l);
            }
            // Strips tags such as <i> and </i>. A block left with no words is skipped.
            String words = text.toString().replaceAll("<[^>]+>", "").trim();
            if (words.isEmpty()) continue;
            long a = timeMs(m, 1), b = timeMs(m, 5);
            // A zero or backward span gets a one-second duration instead; a cue of 00:00:05,000
            // --> 00:00:05,000 becomes 5000–6000 ms.
            if (b <= a) b = a + 1000;
            out.add(new Cue(a, b, words));
        }
        return out;
    }

    private static long timeMs(Matcher m, int g) {
        // The fraction has 1 to 3 digits; pad it to 3 so it reads as milliseconds.
        String frac = m.group(g + 3);
        while (frac.length() < 3) frac += "0";
        // Hours, minutes and seconds fold into milliseconds. Example: "01:02:03,4" pads to "400"
        // and gives ((1*60+2)*60+3)*1000+400 = 3723400 ms.
        return ((Long.parseLong(m.group(g)) * 60
                + Long.parseLong(m.group(g + 1))) * 60
                + Long.parseLong(m.group(g + 2))) * 1000
                + Long.parseLong(frac);
    }

    /** Break cues longer than maxChars into several at word boundaries; the
     *  cue's duration is shared out in proportion to each part's length. */
    static List<Cue> split(List<Cue> in, int maxChars) {
        List<Cue> out = new ArrayList<>();
        for (Cue c : in) {
            // Cues at or below maxChars pass through unchanged.
            if (c.text.length() <= maxChars) { out.add(c); continue; }
            List<String> parts = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            for (String w : c.text.split("\\s+")) {
                // Greedy packing: a word starts a new part when adding it plus a space would pass
                // maxChars. A single word longer than maxChars still forms a part of its own.
                if (cur.length() > 0 && cur.length() + 1 + w.length() > maxChars) {
                    parts.add(cur.toString()); cur.setLength(0);
                }
                cur.append(cur.length() > 0 ? " " : "").append(w);
            }
            if (cur.length() > 0) parts.add(cur.toString());
            // chars counts part lengths without the joining spaces, so the time shares follow the
            // visible characters.
            int chars = 0; for (String p : parts) chars += p.length();
            long t = c.startMs, span = c.endMs - c.startMs; int done = 0;
            for (int i = 0; i < parts.size(); i++) {
                done += parts.get(i).length();
                // The last part ends exactly at endMs, so rounding in the integer division cannot
                // shorten the cue. Example: a 0–3000 ms cue with parts of 40 and 20 characters
                // gives 0–2000 and 2000–3000.
                long end = (i == parts.size() - 1) ? c.endMs
                        : c.startMs + span * done / chars;
                out.add(new Cue(t, end, parts.get(i)));
                // Each part starts where the previous one ended, so the parts tile the original
                // span without gaps.
                t = end;
            }
        }
        return out;
    }

    /** Cues → text marks, dropping cues that start past the clip and capping
     *  the rest to its length. */
    static List<StudioProject.Text> toTexts(List<Cue> cues, long clipLen) {
        List<StudioProject.Text> out = new ArrayList<>();
        // 42 characters is the longest line a mark gets.
        for (Cue c : split(cues, 42)) {
            if (c.startMs >= clipLen) continue;
            StudioProject.Text tx = new StudioProject.Text();
            tx.text = c.text;
            tx.atMs = c.startMs;
            // The end is capped to the clip, with at least 300 ms shown. Example: a 9800–11000 ms
            // cue on a 10000 ms clip gives 200 ms, raised to 300.
            tx.durMs = Math.max(300, Math.min(c.endMs, clipLen) - c.startMs);
            tx.size = 0.055f;
            tx.x = 0f; tx.y = -0.78f; // bottom-centre
            tx.box = true;
            tx.color = 0xffffffff;
            out.add(tx);
        }
        return out;
    }

    // ---- transcription on the PC ----

    interface Progress { void at(String what); }

    /** Creates a captions job, uploads the file, starts it, polls every 2.5 s
     *  until it is done, failed or 30 minutes have passed, then fetches and
     *  parses the transcript. */
    static List<Cue> transcribe(File clipFile, String name, Progress prog)
            throws Exception {
        prog.at("Sending the sound to the PC\u2026");
        // The reply must carry an "id", otherwise getString throws and no upload happens.
        JSONObject job = new JSONObject(call("POST", "/jobs",
                new JSONObject().put("kind", "captions").put("name", name)
                        .toString().getBytes(StandardCharsets.UTF_8), "application/json"));
        String id = job.getString("id");
        upload(id, clipFile, prog);
        // The job is started only once every chunk has been accepted.
        call("POST", "/jobs/" + id + "/start", "{}".getBytes(StandardCharsets.UTF_8),
                "application/json");

        long deadline = System.currentTimeMillis() + 30 * 60_000L;
        for (;;) {
            // Sleeping before each request means the first status check comes 2.5 s after the
            // start.
            Thread.sleep(2500);
            JSONObject st = new JSONObject(call("GET", "/jobs/" + id, null, null));
            // A reply without a stage reads as empty, and polling simply continues.
            String stage = st.optString("stage", "");
            if ("done".equals(stage)) break;
            if ("failed".equals(stage))
                throw new Exception("The PC could not write it out: "
                        + st.optString("error", "failed"));
            if (System.currentTimeMillis() > deadline)
                throw new Exception("The PC is taking too long (over 30 minutes)");
            // Shows a percentage when the server reports one, otherwise the stage name.
            prog.at("Writing out the speech on the PC\u2026 "
                    + (st.has("progress") ? st.optInt("progress") + "%" : stage));
        }
        String srt = call("GET", "/jobs/" + id + "/out/transcript.srt", null, null);
        return parseSrt(srt);
    }

    // ---- HTTP ----

    private static HttpURLConnection open(String method, String path) throws Exception {
        // The server and key are read from preferences on every request.
        HttpURLConnection c = (HttpURLConnection)
                (new URL(server() + path)).openConnection();
        c.setRequestMethod(method);
        // Each request gets 10 s to connect and 60 s between reads; these limits are separate from
        // the 30-minute job deadline.
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setRequestProperty("X-Ear-Token", key());
        return c;
    }

    /**
     * Sends an optional body, reads the whole reply as UTF-8 text and returns it. It throws on any
     * status of 400 or above, and the connection is always disconnected.
     */
    private static String call(String method, String path, byte[] body, String ctype)
            throws Exception {
        HttpURLConnection c = open(method, path);
        try {
            if (body != null) {
                c.setDoOutput(true);
                if (ctype != null) c.setRequestProperty("Content-Type", ctype);
                // The body is streamed with a known length rather than buffered by the connection.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            // For error statuses the error stream is read, so the server's message can go into the
            // exception. It may be null, in which case the reply stays empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String reply = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                    reply = b.toString("UTF-8");
                }
            }
            // 401 and 403 are reported as a key problem before the general error case.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
                throw new Exception("The PC did not accept the key (check it in Captions > PC settings)");
            if (code >= 400) {
                // Prefers the "error" field of a JSON reply. A reply that is not JSON is kept as
                // raw text.
                try { reply = new JSONObject(reply).optString("error", reply); }
                catch (Exception ignored) {}
                throw new Exception("PC answered " + code + ": " + reply);
            }
            return reply;
        } finally { c.disconnect(); }
    }

    /** Sends the file in 2 MB chunks; the PC answers with the size it now
     *  holds, which becomes the next offset. */
    private static void upload(String id, File f, Progress prog) throws Exception {
        // 2 MiB per request. A 5 MiB file goes as offsets 0, 2 MiB and 4 MiB, with the last chunk
        // 1 MiB long.
        final int CHUNK = 2 * 1024 * 1024;
        long total = f.length(), sent = 0;
        byte[] buf = new byte[CHUNK];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            while (sent < total) {
                int want = (int) Math.min(CHUNK, total - sent);
                // Each chunk is read from wherever the server says it has reached, not from a
                // local running count.
                raf.seek(sent); raf.readFully(buf, 0, want);
                // The file name is URL-encoded into the path, and the offset tells the server
                // where this chunk belongs.
                String path = "/jobs/" + id + "/files/"
                        + URLEncoder.encode(f.getName(), "UTF-8")
                        + "?offset=" + sent;
                JSONObject r = new JSONObject(call("PUT", path,
                        Arrays.copyOf(buf, want), "application/octet-stream"));
                // The server's reported size becomes the next offset, so a chunk the server did
                // not fully keep is sent again from that point.
                sent = r.getLong("size");
                prog.at("Sending the sound to the PC\u2026 " + (100 * sent / Math.max(1, total)) + "%");
            }
        }
    }
}
