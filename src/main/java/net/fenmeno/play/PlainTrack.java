package net.fenmeno.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Per-item colour-keying track: the drawing's foreground mask, frame by frame.
 *  Frames are sampled at a scaled size into ARGB + luma buffers.
 *  {@link #maskAt} is a binary search + RLE expand, cheap enough for the main thread.
 *  Everything it reads is a plain field: the decode thread only ever assigns whole
 *  arrays at the end, so a query during analysis never sees a half-written track. */
final class PlainTrack {

    static final int MAX_SIDE = 1280;

    /** Seeds for the mask. Survive across a {@link #changed() reset}. */
    final List<PlainKey.Seed> seeds = new ArrayList<>();
    int tol = 4;
    /** Backdrop (the comic's paper), estimated on the first decoded frame. */
    int[] bg = {255, 255, 255, 100};

    // --- results: whole arrays, swapped in by the decode thread before `ready` flips ---
    long[] times = {};
    byte[][] masks = {};     // RLE'd foreground masks, one per frame
    int frames, version;
    final int pw, ph;
    long ms;
    /** Track done and safe to read. `version` is bumped on completion and on reset. */
    volatile boolean ready;

    PlainTrack(int w, int h) {
        // Downscale only, so the longer side is at most MAX_SIDE, with a 16 px floor on each side.
        // For example, 1920×1080 gives s = 1280/1920, so the track is 1280×720; a 640×360 input
        // keeps s = 1 and stays 640×360.
        float s = Math.min(1f, MAX_SIDE / (float) Math.max(w, h));
        pw = Math.max(16, Math.round(w * s));
        ph = Math.max(16, Math.round(h * s));
    }

    /** Forget the tracked results only — seeds and tolerance survive so a re-analyse keeps
     *  them. Flips readers off before anything is re-assigned; bumps the version. */
    void changed() { ready = false; version++; }

    /** Mask for `ptsUs`, snapped to the nearest tracked frame, written into `out` (sized
     *  pw×ph). Cost is O(log frames) to search the timeline plus the frame's RLE runs.
     *  Returns false until a track exists. */
    boolean maskAt(long ptsUs, byte[] out) {
        // Read each field once, so the search and the expand use one consistent pair of arrays
        // even if analyse reassigns the fields during the call.
        long[] ts = times;
        byte[][] rles = masks;
        int n = ts.length;
        if (!ready || n == 0) return false;
        int lo = 0, hi = n - 1;
        // Lower bound: lo becomes the first index with ts[lo] >= ptsUs, or n-1 when every time is
        // smaller. Times must be ascending for this to hold.
        while (lo < hi) { int m = (lo + hi) >>> 1; if (ts[m] < ptsUs) lo = m + 1; else hi = m; }
        // Pick the closer neighbour, and ties go to the later frame. For example, with times {0,
        // 40, 80} and pts 55, lo = 2; 55-40 = 15 is less than 80-55 = 25, so frame 1 is chosen.
        int best = (lo > 0 && Math.abs(ts[lo - 1] - ptsUs) < Math.abs(ts[lo] - ptsUs)) ? lo - 1 : lo;
        PlainKey.unrle(rles[best], out);
        return true;
    }

    /** Scales the bitmap to w×h and returns its ARGB pixels. */
    static int[] argb(Bitmap bitmap, int w, int h) {
        Bitmap s = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] px = new int[w * h];
        s.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    /**
     * Decodes the first video track start to finish and stores one RLE mask per output frame that
     * yields an Image. It throws KeepTrack.Cancelled when the flag is set. The result fields are
     * assigned only after a full pass, so an exception leaves them as they were.
     */
    void analyse(Context ctx, Uri uri, KeepTrack.Progress pr, AtomicBoolean cancelled)
            throws Exception {
        long t0 = System.currentTimeMillis();
        int rotation; long durUs;
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(ctx, uri);
            String r = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            rotation = r == null ? 0 : Integer.parseInt(r);
            // Duration metadata is in milliseconds and is stored in µs. A value of 0 means unknown
            // and makes progress report -1.
            durUs = d == null ? 0L : Long.parseLong(d) * 1000L;
        }
        MediaExtractor ex = new MediaExtractor();
        // Until the decode loop's finally takes them over, a failed setup releases what it made.
        try { ex.setDataSource(ctx, uri, null); } catch (Exception e) { ex.release(); throw e; }
        MediaFormat fmt = null; int tr = -1;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) { tr = i; fmt = f; break; }
        }
        if (tr < 0) { ex.release(); throw new IllegalStateException("No video track"); }
        ex.selectTrack(tr);
        MediaCodec dec = null;
        try {
            dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            dec.configure(fmt, null, null, 0);   // no Surface: frames are read back via getOutputImage
            dec.start();
        } catch (Exception e) {
            if (dec != null) dec.release();
            ex.release();
            throw e;
        }

        ArrayList<Long> ts = new ArrayList<>();
        ArrayList<byte[]> rles = new ArrayList<>();
        int[] argb = new int[pw * ph];
        byte[] luma = new byte[pw * ph];
        byte[] prevMask = null, prevLuma = null;
        boolean bgDone = false, inDone = false, outDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!outDone) {
                if (cancelled.get()) throw new KeepTrack.Cancelled();
                if (!inDone) {
                    // The 5 ms timeouts keep the loop polling the cancel flag instead of blocking.
                    int ii = dec.dequeueInputBuffer(5_000);
                    if (ii >= 0) {
                        ByteBuffer inb = dec.getInputBuffer(ii);
                        int sz = ex.readSampleData(inb, 0);
                        if (sz < 0) {
                            // An empty buffer carrying END_OF_STREAM lets the decoder drain its
                            // queued frames and later flag the last output.
                            dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inDone = true;
                        } else {
                            dec.queueInputBuffer(ii, 0, sz, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = dec.dequeueOutputBuffer(info, 5_000);
                // Negative results (try again later, format or buffers changed) carry no buffer to
                // release, so the loop just polls again.
                if (oi < 0) continue;
                // The EOS buffer can still hold a frame, so it falls through to be processed and
                // released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
                if (info.size > 0) {
                    Image img = dec.getOutputImage(oi);
                    if (img != null) {
                        sample(img, rotation, argb, luma);
                        if (!bgDone) {   // first readable frame: estimate the backdrop
                            bg = PlainKey.backdrop(argb, pw, ph);
                            bgDone = true;
                        }
                        byte[] mask = PlainKey.mask(PlainKey.dist(argb, bg), pw, ph, tol, seeds);
                        PlainKey.steady(mask, luma, prevMask, prevLuma, pw, ph);
                        // sample() overwrites luma on the next frame, so steady() needs a copy of
                        // this frame's luma.
                        prevLuma = luma.clone();  // snapshot for the next frame
                        prevMask = mask;
                        ts.add(info.presentationTimeUs);
                        rles.add(PlainKey.rle(mask));
                        // Reports every 5th frame. The percentage is capped at 99 until publish;
                        // for example, pts 30 s of 60 s gives 50.
                        if (pr != null && ts.size() % 5 == 0) {
                            int pct = durUs > 0 ? (int) Math.min(99, info.presentationTimeUs * 100 / durUs) : -1;
                            pr.on(pct, "Cutting out the drawing: frame " + ts.size());
                        }
                    }
                }
                // Every dequeued index must go back to the codec, including empty and EOS buffers,
                // or the decoder runs out of output buffers.
                dec.releaseOutputBuffer(oi, false);
            }
        } finally {
            // Runs on Cancelled and decode errors too, so the codec and extractor are never left
            // open.
            dec.stop(); dec.release(); ex.release();
        }
        // Publish: both lists are appended per drawn frame; the version bump invalidates
        // readers' caches, ready flips first.
        int n = ts.size();
        long[] tarr = new long[n];
        byte[][] marr = new byte[rles.size()][];
        for (int i = 0; i < n; i++) { tarr[i] = ts.get(i); marr[i] = rles.get(i); }
        // Arrays are assigned before ready flips. ms is the analysis wall time.
        times = tarr; masks = marr; frames = n; ms = System.currentTimeMillis() - t0;
        ready = true;
        version++;
    }

    /** Copy one decoded frame into the working ARGB and luma buffers, nearest-neighbour,
     *  rotation folded into the coordinate mapping so the output stays upright. */
    private void sample(Image img, int rotation, int[] argb, byte[] luma) {
        Rect r = img.getCropRect(); // the visible part of the decoded buffer; planes
        Image.Plane[] p = img.getPlanes();       // can carry row padding, so index with stride.
        ByteBuffer yb = p[0].getBuffer(), ub = p[1].getBuffer(), vb = p[2].getBuffer();
        int yRs = p[0].getRowStride(), yPs = p[0].getPixelStride();
        int uRs = p[1].getRowStride(), uPs = p[1].getPixelStride();
        int vRs = p[2].getRowStride(), vPs = p[2].getPixelStride();
        int sw = r.width(), sh = r.height();
        boolean rotated = rotation == 90 || rotation == 270;   // effective (upright) source dims
        // A 90° or 270° rotation swaps the sides. For example, a 1920×1080 crop samples as
        // 1080×1920 upright.
        int ew = rotated ? sh : sw, eh = rotated ? sw : sh;
        for (int oy = 0; oy < ph; oy++) {
            // Samples at the pixel centre. For example, eh = 1080, ph = 720 and oy = 0 give 0.75,
            // so row 0. The min guards against float rounding to eh.
            int ey = Math.min(eh - 1, (int) ((oy + 0.5f) * eh / ph));
            for (int ox = 0; ox < pw; ox++) {
                int ex = Math.min(ew - 1, (int) ((ox + 0.5f) * ew / pw));
                int lx, ly;   // effective (upright) → buffer coords
                switch (rotation) {
                    case 90:  lx = ey; ly = sh - 1 - ex; break;
                    case 180: lx = sw - 1 - ex; ly = sh - 1 - ey; break;
                    case 270: lx = sw - 1 - ey; ly = ex; break;
                    default:  lx = ex; ly = ey; break;
                }
                int bx = r.left + lx, by = r.top + ly;
                int Y = yb.get(by * yRs + bx * yPs) & 0xFF;
                float y = (Y - 16) * 1.164f;
                // Chroma is read at half resolution in both axes (4:2:0), with its own row and
                // pixel strides.
                int cu = (ub.get((by >> 1) * uRs + (bx >> 1) * uPs) & 0xFF) - 128;
                int cv = (vb.get((by >> 1) * vRs + (bx >> 1) * vPs) & 0xFF) - 128;
                int rr = clamp(y + 1.596f * cv);
                int gg = clamp(y - 0.392f * cu - 0.813f * cv);   // BT.601 limited→full
                int bb = clamp(y + 2.017f * cu);
                int i = oy * pw + ox;
                argb[i] = 0xFF000000 | (rr << 16) | (gg << 8) | bb;
                // luma holds the raw limited-range Y byte, not the expanded luma.
                luma[i] = (byte) Y;
            }
        }
    }

    /**
     * Rounds half up and clamps to 0..255.
     */
    private static int clamp(float v) { return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f); }
}
