/*
 * Supplies the on-device files for three cut-out models, each described by a file name, exact byte
 * length, SHA-256 hex and a label used in user messages. get tries the cache directory first, then
 * a bundled asset, then the network with up to TRIES attempts. The extraction and download paths
 * both write into a ".part" file, pass verify, and are only then renamed to the final name. ready
 * only answers whether get could work without the network. Progress receives readable status
 * lines, and the cancel flag is polled before each attempt and after each buffer read.
 */
package net.fenmeno.play;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cut-out models: extracted from the app assets when bundled, otherwise fetched
 * once on first use, and cached on the device.
 *
 * Downloads resume across retries (HTTP Range into a .part file), are integrity
 * checked (size + SHA-256), and the host is resolved with a time limit before any
 * stream starts, so a missing DNS answer fails fast.
 */
final class ModelStore {
    /**
     * Immutable description of one model: bytes is the exact expected length, used both as the
     * cache-hit test and to bound downloads, and sha256 is compared with the lowercase hex digest
     * that verify computes.
     */
    static final class Model {
        final String file;
        final String sha256;
        final long bytes;
        final String label;
        Model(String file, String sha256, long bytes, String label) {
            this.file = file; this.sha256 = sha256; this.bytes = bytes; this.label = label;
        }
    }

    static final Model PERSON = new Model("pplay-modnet-v1.onnx",
            "07c308cf0fc7e6e8b2065a12ed7fc07e1de8febb7dc7839d7b7f15dd66584df9",
            25888640L, "person cut-out model");
    static final Model ANIME = new Model("pplay-isnet-anime-int8-v1.onnx",
            "365abaa1d64d1bd78f43275961779836a68ae1c7227db473ca6f558bda32cf09",
            44184120L, "character cut-out model");
    static final Model HUMAN = new Model("pplay-u2net-human-int8-v1.onnx",
            "d12422f2d2c527dd5cd4dc9837ba248f35882ba2e9bb383e852a86a7b9bdf62e",
            44410549L, "body cut-out model");

    static final String BASE = "https://models.example/downloads/";
    /**
     * Download attempts made by get; the sleep after attempt n is 1500 × n ms, so three attempts
     * add 1.5 s, 3 s and 4.5 s.
     */
    static final int TRIES = 3;
    /**
     * Used both as the HTTP connect timeout and as the time limit for the host lookup in resolve.
     */
    static final int CONNECT_MS = 15_000;
    // read stalls: nothing arrived for this long means the connection died mid-stream
    static final int STALL_MS = 25_000;

    static final class ModelException extends Exception {
        ModelException(String message) { super(message); }
    }

    interface Progress {
        void on(String message);
    }

    /**
     * Called on every lookup, so the folder is recreated if it was removed; if creating it fails,
     * that surfaces later when a file is written there.
     */
    static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "models");
        dir.mkdirs();
        return dir;
    }

    /** True when the model is usable without touching the network. */
    static boolean ready(Context context, Model model) {
        // A cached file counts as ready on an exact length match alone, without rehashing.
        File cached = new File(dir(context), model.file);
        if (cached.isFile() && cached.length() == model.bytes) {
            return true;
        }
        try {
            // an open failure (most commonly FileNotFoundException) simply means
            // "not bundled" — same answer as a throw
            InputStream bundled = context.getAssets().open("models/" + model.file);
            if (bundled != null) {
                bundled.close();
            }
            return true;
        } catch (Exception notBundled) {
            return false;
        }
    }

    /** The model file on disk, extracting or downloading (with retries) on first use. */
    static File get(Context context, Model model, Progress progress,
                    AtomicBoolean cancel) throws Exception {
        // Same length-only shortcut as ready, so a completed file is never hashed twice.
        File cached = new File(dir(context), model.file);
        if (cached.isFile() && cached.length() == model.bytes) {
            return cached;
        }
        // a model bundled in the assets is extracted once into the same cache the
        // downloads feed
        File part = new File(dir(context), model.file + ".part");
        // Only FileNotFoundException means "not bundled" and falls through to the download; any
        // other failure while extracting leaves get with that exception.
        try (InputStream bundled = context.getAssets().open("models/" + model.file)) {
            if (progress != null) {
                progress.on("Unpacking the " + model.label + "…");
            }
            // Clears leftovers so copyChecked, called with offset 0, writes a fresh file instead
            // of appending.
            part.delete();
            copyChecked(bundled, part, model, null, 0, cancel);
            verify(part, model);
            if (!part.renameTo(cached)) {
                throw new ModelException("Couldn't save the " + model.label
                        + " on this phone (is the storage full?)");
            }
            return cached;
        } catch (FileNotFoundException notBundled) {
            // no bundled model, fetch once
        }
        // Fails before any attempt, with the size in MiB, e.g. 25888640 >> 20 = 24 for PERSON.
        if (!online(context)) {
            throw new ModelException("The " + model.label + " ("
                    + (model.bytes >> 20) + " MB) has to be downloaded once, but "
                    + "this phone is offline. Connect to the internet and try "
                    + "again. After that it works offline.");
        }
        Exception lastError = null;
        // The .part file survives between attempts, so each retry resumes from however many bytes
        // the previous one wrote.
        for (int attempt = 1; attempt <= TRIES; attempt++) {
            if (cancel != null && cancel.get()) {
                throw new KeepTrack.Cancelled();
            }
            try {
                download(model, part, progress, cancel, attempt);
                verify(part, model);
                if (!part.renameTo(cached)) {
                    throw new ModelException("Couldn't save the " + model.label
                            + " on this phone (is the storage full?)");
                }
                return cached;
            } catch (KeepTrack.Cancelled stopped) {
                throw stopped;
            } catch (SecurityException changedFile) {
                part.delete(); // never resume a file that failed its identity
                lastError = changedFile;
            } catch (Exception transientError) {
                lastError = transientError;
            }
            if (progress != null && attempt < TRIES) {
                progress.on("Download interrupted, trying again ("
                        + (attempt + 1) + " of " + TRIES + ")…");
            }
            Thread.sleep(1500L * attempt);
        }
        // Maps the last error to one readable reason; other exceptions contribute their own
        // message.
        String why = lastError == null ? "" : lastError.getMessage();
        if (lastError instanceof java.net.UnknownHostException) {
            why = "models.example couldn't be found (no internet or DNS)";
        } else if (lastError instanceof java.net.SocketTimeoutException) {
            why = "the connection stalled";
        }
        throw new ModelException("Couldn't download the " + model.label + ": " + why
                + ". What was already downloaded is kept; tap Track it to continue.");
    }

    /** cheap offline check so a missing-internet case gives one clear line */
    static boolean online(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, or one lacking the internet capability, counts as offline.
            NetworkCapabilities net = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return net != null
                    && net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception unknown) {
            return true; // don't block downloads on a failed capability query
        }
    }

    private static void download(Model model, File part, Progress progress,
                                 AtomicBoolean cancel, int attempt) throws Exception {
        URL url = new URL(BASE + model.file);
        resolve(url.getHost());
        // The partial's length is the resume point, e.g. a 10 MB .part asks for "bytes=10485760-".
        long resumeAt = part.isFile() ? part.length() : 0;
        if (resumeAt > model.bytes) { // corrupt leftovers, start over
            part.delete();
            resumeAt = 0;
        }
        // A complete partial skips the request; get still verifies it before renaming.
        if (resumeAt == model.bytes) {
            return; // already fully on disk; verify and rename
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_MS);
        connection.setReadTimeout(STALL_MS);
        if (resumeAt > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeAt + "-");
        }
        try {
            int code = connection.getResponseCode();
            long append = 0;
            // If the server ignores Range and answers 200 with the whole body, append stays 0 and
            // copyChecked overwrites the partial instead of appending a second copy.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = resumeAt; // resume honored
            } else if (code != HttpURLConnection.HTTP_OK) {
                // Any other status is thrown as an ordinary error, so get's loop retries it.
                throw new ModelException("the site answered HTTP " + code);
            }
            if (progress != null) {
                progress.on(String.format(Locale.US,
                        "Connected. Getting the %s once (%d MB)…",
                        model.label, model.bytes >> 20));
            }
            try (InputStream body = connection.getInputStream()) {
                copyChecked(body, part, model, progress, append, cancel);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Resolve the download host before anything streams (see the note above). */
    private static void resolve(String host) throws Exception {
        java.util.concurrent.ExecutorService resolver =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        // The lookup runs on a single throwaway thread so it can be abandoned after CONNECT_MS; a
        // timeout is reported as UnknownHostException, which get turns into its no-DNS message.
        try {
            resolver.submit(() -> java.net.InetAddress.getByName(host))
                    .get(CONNECT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException slow) {
            throw new java.net.UnknownHostException(host);
        } catch (java.util.concurrent.ExecutionException dnsFailure) {
            // Unwraps the lookup's own exception, such as UnknownHostException, so get can
            // recognise its type.
            throw dnsFailure.getCause() instanceof Exception
                    ? (Exception) dnsFailure.getCause() : dnsFailure;
        } finally {
            // Interrupts the worker so a lookup that timed out doesn't hold the executor open.
            resolver.shutdownNow();
        }
    }

    private static void copyChecked(InputStream body, File part, Model model,
                                    Progress progress, long offset,
                                    AtomicBoolean cancel) throws Exception {
        // Opens in append mode only when resuming; offset 0 truncates the file.
        try (OutputStream out = new FileOutputStream(part, offset > 0)) {
            byte[] buffer = new byte[65536];
            // Starting the count at offset makes percentages and MB figures cover the whole file,
            // not just this session.
            long done = offset;
            long lastTenth = -1;
            long started = System.currentTimeMillis();
            int read;
            while ((read = body.read(buffer)) > 0) {
                if (cancel != null && cancel.get()) {
                    throw new KeepTrack.Cancelled(); // partial kept for the next run
                }
                out.write(buffer, 0, read);
                done += read;
                // Progress fires each time another tenth of a MiB is written, e.g. done = 1572864
                // gives 15; the rate counts only this session's bytes, over at least 0.5 s so the
                // first reading isn't inflated.
                long tenth = done * 10 / (1024 * 1024);
                if (progress != null && tenth != lastTenth) {
                    lastTenth = tenth;
                    double seconds = Math.max(0.5,
                            (System.currentTimeMillis() - started) / 1000.0);
                    double rate = (done - offset) / (1024.0 * 1024.0) / seconds;
                    progress.on(String.format(Locale.US,
                            "Getting the %s once: %.1f of %.1f MB (%d%%)%s",
                            model.label, done / (1024.0 * 1024.0),
                            model.bytes / (1024.0 * 1024.0),
                            done * 100 / Math.max(1, model.bytes),
                            rate > 0.05 ? String.format(Locale.US, ", %.1f MB/s", rate) : ""));
                }
                // Stops reading once the file is larger than the model; verify then fails the size
                // check.
                if (done > model.bytes) {
                    // more data than the model should have; verify rejects it
                    break;
                }
            }
        }
    }

    private static void verify(File part, Model model) throws Exception {
        // Checking size first avoids hashing a short file; the IOException is retried, and the
        // retry resumes from the partial.
        if (part.length() != model.bytes) {
            throw new java.io.IOException("download stopped at "
                    + (part.length() >> 20) + " of " + (model.bytes >> 20) + " MB");
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(part)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                sha.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters, matched exactly against
        // model.sha256.
        for (byte b : sha.digest()) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equals(model.sha256)) {
            // Deleting here means neither get nor a later resume can reuse the rejected bytes.
            part.delete(); // never keep or retry a file that failed identity
            throw new SecurityException("the " + model.label
                    + " didn't match its fingerprint, so it wasn't used");
        }
    }
}
