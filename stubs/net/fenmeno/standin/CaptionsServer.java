// Stand-in for the captions server on the editor's PC (StudioCaptions); it hears no speech: its transcript is computed from the upload, one cue per chunk naming the file and its bytes.
package net.fenmeno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Speaks StudioCaptions' protocol on 127.0.0.1: every request carries X-Ear-Token
 * (a wrong one gets 401); POST /jobs gives {"id"}; PUT /jobs/{id}/files/{name}?offset=n
 * answers {"size"} held; POST /jobs/{id}/start; GET /jobs/{id} gives stage, progress
 * and error; GET /jobs/{id}/out/transcript.srt once the stage is "done".
 */
public final class CaptionsServer {

    private static final class Job {
        String name = "";
        byte[] data = new byte[0];
        /** Offsets where the chunks held begin, ascending. */
        final List<Integer> starts = new ArrayList<>();
        String stage = "waiting", error;
        int progress;
    }

    private final HttpServer http;
    private final String key;
    private final Map<String, Job> jobs = new HashMap<>();
    private int nextId = 1;

    private CaptionsServer(HttpServer http, String key) {
        this.http = http;
        this.key = key;
    }

    /** Port 0 takes any free port. */
    public static CaptionsServer start(int port, String key) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CaptionsServer s = new CaptionsServer(h, key);
        h.createContext("/", s::handle);
        h.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Arguments: port key. */
    public static void main(String[] args) throws IOException {
        CaptionsServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Captions stand-in on http://127.0.0.1:" + s.port());
    }

    // One dispatcher thread runs every exchange, so the jobs need no locking.
    private void handle(HttpExchange x) throws IOException {
        byte[] body = x.getRequestBody().readAllBytes();
        if (!key.equals(x.getRequestHeaders().getFirst("X-Ear-Token"))) {
            send(x, 401, "{\"error\":\"wrong key\"}");
            return;
        }
        String m = x.getRequestMethod();
        // The raw path keeps an encoded "/" inside the file name.
        String[] p = x.getRequestURI().getRawPath().split("/");
        if (m.equals("POST") && p.length == 2 && p[1].equals("jobs")) {
            String id = String.valueOf(nextId++);
            jobs.put(id, new Job());
            send(x, 200, "{\"id\":\"" + id + "\"}");
            return;
        }
        Job j = p.length > 2 && p[1].equals("jobs") ? jobs.get(p[2]) : null;
        if (j == null) {
            send(x, 404, "{\"error\":\"no such job\"}");
        } else if (m.equals("PUT") && p.length == 5 && p[3].equals("files")) {
            // The name is decoded as StudioCaptions encodes it (URLEncoder).
            String name = URLDecoder.decode(p[4], StandardCharsets.UTF_8);
            if (!name.equals(j.name)) { j.name = name; j.data = new byte[0]; j.starts.clear(); }
            int off = Integer.parseInt(x.getRequestURI().getRawQuery().replaceAll(".*offset=(\\d+).*", "$1"));
            // A chunk past the end would leave a gap: it is dropped, and the size held tells
            // the client where to resume. One at or before the end is written there.
            if (off <= j.data.length) {
                byte[] d = Arrays.copyOf(j.data, off + body.length);
                System.arraycopy(body, 0, d, off, body.length);
                j.data = d;
                j.starts.removeIf(s -> s >= off);
                j.starts.add(off);
            }
            send(x, 200, "{\"size\":" + j.data.length + "}");
        } else if (m.equals("POST") && p.length == 4 && p[3].equals("start")) {
            if (j.data.length == 0) { j.stage = "failed"; j.error = "no sound was uploaded"; }
            else j.stage = "running";
            send(x, 200, "{\"stage\":\"" + j.stage + "\"}");
        } else if (m.equals("GET") && p.length == 3) {
            // Writing out advances by half with each status read.
            if (j.stage.equals("running") && (j.progress += 50) >= 100) j.stage = "done";
            send(x, 200, "{\"stage\":\"" + j.stage + "\",\"progress\":" + j.progress
                    + (j.error == null ? "" : ",\"error\":\"" + j.error + "\"") + "}");
        } else if (m.equals("GET") && p.length == 5 && p[3].equals("out") && p[4].equals("transcript.srt")) {
            if (j.stage.equals("done")) send(x, 200, srt(j));
            else send(x, 409, "{\"error\":\"the transcript is not written yet\"}");
        } else {
            send(x, 404, "{\"error\":\"no such path\"}");
        }
    }

    /** One 2 s cue per chunk held: the file's name, the chunk's byte range and its CRC-32. */
    private static String srt(Job j) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < j.starts.size(); i++) {
            int a = j.starts.get(i), b = i + 1 < j.starts.size() ? j.starts.get(i + 1) : j.data.length;
            CRC32 crc = new CRC32();
            crc.update(j.data, a, b - a);
            out.append(i + 1).append('\n').append(time(i * 2000L)).append(" --> ")
                    .append(time(i * 2000L + 2000)).append('\n').append(j.name).append(" bytes ")
                    .append(a).append('-').append(b - 1)
                    .append(String.format(Locale.ROOT, " crc %08x", crc.getValue())).append("\n\n");
        }
        return out.toString();
    }

    private static String time(long ms) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private static void send(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type",
                text.startsWith("{") ? "application/json; charset=utf-8" : "application/x-subrip; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
