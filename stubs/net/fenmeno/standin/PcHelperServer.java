// Stand-in for the user's PC helper (the server PcHelper talks to): it runs no tracker and returns the clip unchanged.
package net.fenmeno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks PcHelper's protocol on 127.0.0.1, every request carrying "Authorization: Bearer <token>"
 * (anything else is answered 401):
 * GET /pplay/health gives {"gpu": ...}; POST /pplay/jobs takes [4-byte big-endian spec length][spec
 * json][clip] and gives {"id": ...}; GET /pplay/jobs/{id} gives {"state", "progress", "message"},
 * each poll moving the job 50 points on until "done"; GET /pplay/jobs/{id}/result gives the clip
 * bytes; DELETE /pplay/jobs/{id} drops the job.
 */
public final class PcHelperServer {

    private static final Pattern MODE = Pattern.compile("\"mode\"\\s*:\\s*\"(\\w+)\"");

    private static final class Job {
        final String mode;
        final byte[] clip;
        int progress;

        Job(String mode, byte[] clip) {
            this.mode = mode;
            this.clip = clip;
        }
    }

    private final HttpServer server;
    private final String token;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** The last job spec JSON received, for a caller to read back. */
    public volatile String lastSpec;

    private PcHelperServer(HttpServer server, String token) {
        this.server = server;
        this.token = token;
    }

    /** Port 0 takes any free port; port() tells which. */
    public static PcHelperServer start(int port, String token) throws IOException {
        PcHelperServer s = new PcHelperServer(
                HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), token);
        s.server.createContext("/pplay/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String[] part = path.split("/");
            Job job = part.length >= 4 && part[2].equals("jobs") ? jobs.get(part[3]) : null;
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, "{\"error\":\"wrong token\"}");
            } else if (method.equals("GET") && path.equals("/pplay/health")) {
                json(ex, 200, "{\"ok\":true,\"gpu\":\"stand-in, no GPU\"}");
            } else if (method.equals("POST") && path.equals("/pplay/jobs")) {
                post(ex);
            } else if (job == null) {
                json(ex, 404, "{\"error\":\"not found\"}");
            } else if (method.equals("GET") && part.length == 4) {
                job.progress = Math.min(100, job.progress + 50);
                boolean done = job.progress == 100;
                json(ex, 200, "{\"state\":\"" + (done ? "done" : "running") + "\",\"progress\":" + job.progress
                        + ",\"message\":\"" + (done ? "done" : "tracking (" + job.mode + ")")
                        + ", stand-in: clip returned unchanged\"}");
            } else if (method.equals("GET") && part.length == 5 && part[4].equals("result")) {
                send(ex, 200, "application/octet-stream", job.clip);
            } else if (method.equals("DELETE") && part.length == 4) {
                jobs.remove(part[3]);
                json(ex, 200, "{\"ok\":true}");
            } else {
                json(ex, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    /** [4-byte big-endian spec length][spec json][clip], as PcHelper.run frames it. */
    private void post(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        int len = in.readInt();
        byte[] spec = in.readNBytes(Math.max(0, len));
        if (len < 0 || spec.length < len) {
            json(ex, 400, "{\"error\":\"the job spec is cut short\"}");
            return;
        }
        lastSpec = new String(spec, StandardCharsets.UTF_8);
        Matcher m = MODE.matcher(lastSpec);
        String id = String.valueOf(ids.incrementAndGet());
        jobs.put(id, new Job(m.find() ? m.group(1) : "any", in.readAllBytes()));
        json(ex, 200, "{\"id\":\"" + id + "\"}");
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** java net.fenmeno.standin.PcHelperServer <port> <token> */
    public static void main(String[] args) throws IOException {
        PcHelperServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("P-Play PC helper stand-in on http://127.0.0.1:" + s.port());
    }
}
