/*
 * Shows subtitles drawn by a bundled JavaScript page inside a transparent WebView added to the
 * player's FrameLayout, and the WebView refuses every touch so input reaches the views below. Page
 * requests to the local https host are answered from the app's "subs" asset folder while network
 * loads stay blocked. load queues the SUB.load call until the page has finished, then waits for
 * the page to report ready through the AndroidSubs bridge or fails on a timeout. After that, each
 * tick sends a layout only when it changes, plus the current time. Bridge calls are posted to the
 * main thread before they touch shared state.
 */
package net.fenmeno.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subtitle overlay rendered by a JS page inside a transparent, touch-through WebView.
 *
 * JS callbacks route back via @JavascriptInterface and are posted to the main thread.
 */
final class SubOverlay {

    /**
     * Called on the main thread: ready after the page reports it, failed with the page's message
     * or "timeout".
     */
    interface Listener {
        void ready();
        void failed(String reason);
    }

    boolean active;
    /**
     * Example: an offset of 2.5 at a position of 10000 ms sends 7.5 s to the page.
     */
    double offsetSec;          // subtracted from the playback position (seconds)
    private Listener listener;
    /**
     * pageLoaded is never cleared, so later loads reuse the page; jsReady holds only from a bridge
     * ready until the next load or stop.
     */
    private boolean jsReady, pageLoaded;
    /**
     * Holds one deferred SUB.load; a second load before the page finishes replaces it.
     */
    private Runnable afterPage;
    /**
     * Key of the last layout sent; emptying it forces the next tick to resend.
     */
    private String lastLayout = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Activity act;
    private WebView web;

    private static final String HOST = "https://appassets.play.local/";

    /**
     * index sets the overlay's position among root's children, and so its drawing order.
     */
    SubOverlay(Activity a, FrameLayout root, int index) {
        act = a;
        web = new WebView(a) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) { return false; } // pointers pass through to parent
        };
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        // Stays hidden until the page calls ready.
        web.setVisibility(View.INVISIBLE);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBlockNetworkLoads(true);

        web.addJavascriptInterface(new Bridge(), "AndroidSubs");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // A null return leaves the request to the WebView, which fails it because network
                // loads are blocked.
                return serve(req.getUrl());
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                pageLoaded = true;
                if (afterPage != null) {
                    Runnable r = afterPage;
                    afterPage = null;
                    r.run();
                }
            }
        });

        root.addView(web, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Serve files from the "subs" asset folder under the local https host. */
    private WebResourceResponse serve(Uri u) {
        // Only the local host is served; other hosts get null.
        if (u == null || !"appassets.play.local".equals(u.getHost())) return null;
        String path = u.getPath() == null ? "" : u.getPath();
        if (path.isEmpty() || path.equals("/")) path = "/index.html";
        // Refusing ".." keeps the asset path inside the "subs" folder.
        if (path.contains("..")) return null;
        try {
            InputStream in = act.getAssets().open("subs" + path);
            String mime = path.endsWith(".js") ? "text/javascript"
                    : path.endsWith(".wasm") ? "application/wasm"
                    : path.endsWith(".html") ? "text/html"
                    : path.endsWith(".woff2") ? "font/woff2"
                    : "application/octet-stream";
            WebResourceResponse r = new WebResourceResponse(mime, "UTF-8", in);
            Map<String, String> h = new HashMap<>();
            // Lets the page's scripts fetch these files without being stopped by cross-origin
            // checks.
            h.put("Access-Control-Allow-Origin", "*");
            r.setResponseHeaders(h);
            return r;
        } catch (Exception e) {
            // A missing asset returns an empty 404 rather than null, so the request ends here.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                    new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /** Read a file/content URI as text; null on error or if larger than the size limit. */
    static String readText(Context ctx, Uri u) {
        // Any failure, including an unopenable URI, ends in the outer catch and returns null.
        try {
            InputStream in = "file".equals(u.getScheme())
                    ? new FileInputStream(u.getPath())
                    : ctx.getContentResolver().openInputStream(u);
            if (in == null) return null;
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int r;
                while ((r = in.read(b)) > 0) {
                    o.write(b, 0, r);
                    // The limit is checked after each 16 KB chunk, so at most one chunk beyond
                    // 20,000,000 bytes is buffered.
                    if (o.size() > 20_000_000) return null;
                }
                byte[] all = o.toByteArray();
                // A leading FF FE byte order mark selects UTF-16LE, and FE FF selects UTF-16BE.
                if (all.length >= 2 && (all[0] & 0xff) == 0xff && (all[1] & 0xff) == 0xfe) {
                    return new String(all, StandardCharsets.UTF_16LE);
                }
                if (all.length >= 2 && (all[0] & 0xff) == 0xfe && (all[1] & 0xff) == 0xff) {
                    return new String(all, StandardCharsets.UTF_16BE);
                }
                // Strict UTF-8 first; on malformed bytes fall back to Windows-1252.
                try {
                    return StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(all)).toString();
                } catch (CharacterCodingException e) {
                    return new String(all, Charset.forName("windows-1252"));
                }
            } finally { in.close(); }
        } catch (Exception e) { return null; }
    }

    void load(String data, String fmt, int vw, int vh, Listener l) {
        load(data, fmt, vw, vh, null, l);
    }

    void load(String data, String fmt, int vw, int vh, String styleJson, Listener l) {
        listener = l;
        active = true;
        jsReady = false;
        lastLayout = "";
        // data and fmt become quoted JS string literals, but styleJson is inserted as written and
        // must be a valid JS expression.
        Runnable go = () -> js("SUB.load(" + JSONObject.quote(data) + "," + JSONObject.quote(fmt) + ","
                + vw + "," + vh + "," + (styleJson == null ? "null" : styleJson) + ")");
        // Before the first page load, the call is deferred to onPageFinished and the page is
        // requested.
        if (pageLoaded) go.run();
        else { afterPage = go; web.loadUrl(HOST + "index.html"); }
        // If JS has not called ready within 12000 ms while still active, the overlay stops and
        // reports "timeout". A ready call before then turns this into a no-op, and a later load
        // replaces it.
        ui.removeCallbacksAndMessages(this);
        ui.postDelayed(() -> { if (active && !jsReady) { stop(); if (listener != null) listener.failed("timeout"); } }, this, 12000);
    }

    void stop() {
        active = false;
        jsReady = false;
        // Clearing through JS is skipped if the page never loaded, since SUB would not exist.
        if (pageLoaded) js("SUB.clear()");
        web.setVisibility(View.INVISIBLE);
    }

    void tick(long posMs, boolean paused, float rate, int vw, int vh, int viewW, int viewH, boolean fill) {
        if (!active || !jsReady || vw <= 0 || vh <= 0 || viewW <= 0 || viewH <= 0) return;
        // Video is letterboxed (fit) or cropped (fill) — the video rect isn't the view rect
        float dp = act.getResources().getDisplayMetrics().density;
        // Example: a 1920x1080 video in a 1080x1920 view with fit gives scale min(0.5625, 1.78) =
        // 0.5625, a 1080x607.5 area, offX 0 and offY 656.25; fill uses 1.78 and crops the sides.
        float scale = fill
                ? Math.max((float) viewW / vw, (float) viewH / vh)
                : Math.min((float) viewW / vw, (float) viewH / vh);
        float dispW = vw * scale, dispH = vh * scale;
        float offX = (viewW - dispW) / 2f, offY = (viewH - dispH) / 2f;
        // Rounded pixels keep sub-pixel jitter from resending the layout on every tick.
        String lay = vw + "x" + vh + "@" + Math.round(offX) + "," + Math.round(offY)
                + "," + Math.round(dispW) + "," + Math.round(dispH);
        if (!lay.equals(lastLayout)) {
            lastLayout = lay;
            // Dividing by density turns device pixels into the page's CSS pixels.
            js("SUB.layout(" + vw + "," + vh + "," + offX / dp + "," + offY / dp + "," + dispW / dp + "," + dispH / dp + ")");
        }
        // Sent on every tick, in seconds shifted by offsetSec.
        js("SUB.time(" + (posMs / 1000.0 - offsetSec) + "," + paused + "," + rate + ")");
    }

    private void js(String script) {
        web.evaluateJavascript(script, null);
    }

    void destroy() {
        // Removes the pending timeout so it cannot call stop on a destroyed WebView.
        ui.removeCallbacksAndMessages(this);
        try { web.destroy(); } catch (Exception ignored) {}
    }

    private final class Bridge {
        @JavascriptInterface
        public void ready() {
            ui.post(() -> {
                jsReady = true;
                web.setVisibility(View.VISIBLE);
                lastLayout = "";
                if (listener != null) listener.ready();
            });
        }
        @JavascriptInterface
        public void fail(final String msg) {
            // A page failure stops the overlay, then passes the page's message to the listener.
            ui.post(() -> { stop(); if (listener != null) listener.failed(msg); });
        }
    }
}
