/*
 * Turns per-frame soft foreground masks of a video into cleaned alpha masks in two phases. Each
 * addFrame call, in frame order, records a scene-cut flag and flat row/column counts, then refines
 * the frame's mask with a hue log-likelihood ratio from decaying foreground/background histograms.
 * When any is set, the input mask is first replaced by the median of up to three run key frames,
 * so refinement can lag until later runs arrive. finish is called once at the end. It smooths the
 * masks forward and backward in time, labels a main body per frame, keeps body pixels that persist
 * over neighbouring frames and copies values across flat border bands.
 */
package net.fenmeno.play;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Refines per-frame foreground masks.
 *
 * <p>Each frame is first sharpened with a hue log-likelihood ratio learned from running
 * foreground/background histograms. {@link #finish} then smooths the masks over time,
 * removes flat border bands, carves and peels the hard shape, drops thin and transient
 * parts, fills holes and returns one alpha mask per frame.</p>
 */
final class KeepClean {

  /**
   * Half-width of the frame window used by the persistence checks: frame i looks at i-8..i+8,
   * clipped to the sequence, so up to 17 frames.
   */
  static final int PERSIST = 8;

  static final int THIN_R   = 3;
  static final int PEEL     = 4;
  /**
   * Mean absolute gray difference to the previous frame above which the frame starts a new episode
   * and temporal smoothing restarts.
   */
  static final int CUT      = 45;
  /**
   * Lower gray-difference threshold at which the hue histograms are cleared but smoothing
   * continues.
   */
  static final int COLOUR_RESET = 30;
  /**
   * A certain pixel votes for the foreground hue histogram only when its depth inside the certain
   * region exceeds this.
   */
  static final int FG_ERODE  = 5;
  static final int BG_GAP    = 2;
  static final int BG_ZONE   = 12;
  /**
   * The log-ratio thresholds below are compared against stored log-ratio bytes divided by 16.
   */
  static final float CARVE_LR = -0.3f;
  static final float PEEL_LR  = -0.6f;
  static final float THIN_LR  = -0.3f;
  /**
   * Minimum mean log ratio a border-enclosed hole larger than 40 pixels needs to be filled.
   */
  static float HOLE_LR;
  /**
   * CE scales the background bias refine adds to the logit near the mask edge.
   */
  static final float CE = 1.2f, CW = 0.8f;
  /**
   * Minimum length of an edge run that carve will strip inward from.
   */
  static final int LINE_MIN = 12;

  /**
   * Progress callback; finish reports 0..69 during labelling and 70..99 during the persistence
   * pass, every tenth frame.
   */
  interface Step { void on(int pct); }

  /**
   * Optional allowed region per frame; a null result leaves that frame unrestricted.
   */
  interface Regions { boolean[] at(int frameIndex); }

  /**
   * Every per-frame array holds px = w*h values in row-major order, index y*w+x.
   */
  final int w, h, px;
  /**
   * When true, frames are refined against a median of run key frames; when false, each frame's own
   * mask is refined immediately.
   */
  final boolean any;

  /**
   * Count and sum of the per-frame hue separation score computed in refine.
   */
  int sepN;
  float sepSum;
  Step step;

    /** Frame waiting until enough runs exist to take its median. */
    private static final class Pending {
        /**
         * The run field indexes runs; the median centred on it replaces this frame's own mask.
         */
        short[] bins; byte[] chroma; byte[] raw; boolean[] region; boolean reset; int run;
    }

    /**
     * One slot per frame, added in addFrame and filled by refine, possibly several calls later in
     * the median path.
     */
    private final List<byte[]> masks = new ArrayList<>();
    /**
     * Per-pixel hue log ratio times 16, clamped to -64..64, i.e. -4..4.
     */
    private final List<byte[]> logRatios = new ArrayList<>();

    /** cut[i] true ⇒ frame i starts a new episode. */
    private final List<Boolean> cut      = new ArrayList<>();

    /** Running hue histograms; reset when the frame changes strongly. */
    private final float[] hueFg = new float[4096];
    /**
     * Both histograms have 4096 bins indexed by the frame's bins values and decay by 0.97 per
     * refined frame.
     */
    private final float[] hueBg = new float[4096];

    /** Per-frame gray, run tracking and flat row/column counting. */
    private byte[] prevGray;
    /**
     * FIFO of frames still waiting for their median; the head is always frame number done.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * One copy of the raw mask per run start; frames between run starts share the latest run's
     * index.
     */
    private final List<byte[]> runs = new ArrayList<>(); // median input, never mutated
    private int done = 0, nFrames;
    /**
     * Per row and column, how many frames flatStats found flat.
     */
    private final int[] rowFlat, colFlat;

    KeepClean(int w, int h, boolean any) {
        this.w = w; this.h = h; this.px = w * h; this.any = any;
        this.rowFlat = new int[h]; this.colFlat = new int[w];
    }

  void addFrame(byte[] raw, boolean newRun, short[] bins, byte[] chro, byte[] gray, boolean[] inRoi) {
    addFrame(raw, newRun, bins, chro, gray, inRoi, null);
  }

  /**
   * Frames must arrive in order: the cut flag and hue reset come from the gray difference to the
   * previous call's gray array, which is kept as passed in.
   */
  void addFrame(byte[] raw, boolean newRun, short[] bins, byte[] chro,
                byte[] gray, boolean[] inRoi, byte[] evidence) {
    boolean hueReset = false, isCut = false;
    // The first frame has no predecessor, so it never resets the histograms or starts a cut. For
    // example, a difference of 35 resets the hue but is no cut.
    if (prevGray != null) {
      double mad = meanDiff(gray, prevGray);
      hueReset = mad > COLOUR_RESET; isCut = mad > CUT;
    }
    prevGray = gray;
    cut.add(isCut);
    flatStats(gray);
    // Without median mode the slots are added and filled at once. The evidence array reaches
    // refine only on this path.
    if (!any) { masks.add(null); logRatios.add(null); refine(masks.size() - 1, raw, bins, chro, inRoi, hueReset, evidence); return; }
    // A new run, or the very first frame, stores a copy of raw as the run's key frame.
    if (newRun || runs.isEmpty()) {
      runs.add(raw.clone());
    }
    Pending p = new Pending();
    p.raw = null;
    p.bins = bins; p.chroma = chro; p.region = inRoi; p.reset = hueReset; p.run = runs.size() - 1;
    pending.add(p);
    masks.add(null); logRatios.add(null);
    // Refines every queued frame whose median window is now complete.
    flushPending(false);
  }

  /**
   * A frame in run r waits until run r+1 exists (runs 0..2 for r = 0); with end set, every queued
   * frame is refined with whatever runs exist.
   */
  private void flushPending(boolean end) {
    while (!pending.isEmpty()) {
      Pending p = pending.get(0);
      int r = p.run, n = runs.size();
      if (!end && (r == 0 ? n < 3 : n < r + 2)) return;
      // Chooses three consecutive runs around r, shifted inside the list. With r = 4 and n = 6: a
      // = 3, b = 6. At the end with n = 2 and r = 1: a = 0, b = 2, a two-run mean.
      int a = Math.min(Math.max(0, r - 1), Math.max(0, n - 3)), b = Math.min(n, a + 3);
      byte[] raw = median(runs, a, b);
      refine(done, raw, p.bins, p.chroma, p.region, p.reset, null);
      done++;
      pending.remove(0);
    }
  }

  /**
   * One run returns the stored array itself; refine only reads it.
   */
  private byte[] median(List<byte[]> r, int a, int b) {
    byte[] out = new byte[px];
    int n = b - a;
    if (n == 1) return r.get(a);
    for (int i = 0; i < px; i++) {
      int x = r.get(a)[i] & 255, y = r.get(a + 1)[i] & 255;
      if (n == 2) out[i] = (byte)((x + y + 1) / 2);
      else {
        int z = r.get(a + 2)[i] & 255;
        // Median of three without sorting: x=10, y=200, z=50 gives max(10, min(200, 50)) = 50.
        out[i] = (byte)Math.max(Math.min(x, y), Math.min(Math.max(x, y), z));
      }
    }
    return out;
  }

  /**
   * Updates the hue histograms from this frame's confident pixels, derives a per-bin log ratio,
   * stores it per pixel and pushes the soft mask down where background-like hue meets the mask
   * edge.
   */
  private void refine(int i, byte[] raw, short[] bins, byte[] chro, boolean[] inRoi, boolean reset, byte[] evidence) {
    float[] fg = new float[px];
    boolean seen = false;
    // An all-zero frame yields empty mask and log-ratio rows.
    for (int k = 0; k < px; k++) { fg[k] = (raw[k] & 255) / 255f; if (fg[k] > 0) seen = true; }
    byte[] out = new byte[px];
    byte[] lr  = new byte[px];
    if (!seen) { this.masks.set(i, out); this.logRatios.set(i, lr); return; }
    // Clearing happens before the decay and the new votes, so after a colour change only this
    // frame's pixels count.
    if (reset) { Arrays.fill(hueFg, 0f); Arrays.fill(hueBg, 0f); }
    boolean[] cert = new boolean[px], fgH = new boolean[px], bgH = new boolean[px];
    for (int k = 0; k < px; k++) {
      // Certain pixels need mask above 0.85 and, when evidence is given, evidence at least 38 or
      // chroma at least 25.
      cert[k] = fg[k] > .85f && (evidence == null || (evidence[k] & 255) >= 38 || (chro[k] & 255) >= 25);
      fgH[k] = fg[k] > .5f; bgH[k] = fg[k] < .15f;
    }
    int[] inDepth = Morph.l1Inside(cert, w, h);
    int[] outDist = Morph.l1To(fgH, w, h);
    boolean[] zone = inRoi == null ? null : Morph.dilate(inRoi, w, h, BG_ZONE);
    for (int b = 0; b < hueFg.length; b++) { hueFg[b] *= .97f; hueBg[b] *= .97f; }
    for (int k = 0; k < px; k++) {
      // Background votes need a clearly empty pixel inside the widened region and more than BG_GAP
      // from the half-mask.
      if (inDepth[k] > FG_ERODE) hueFg[bins[k]] += 1;
      else if (bgH[k] && (zone == null || zone[k]) && outDist[k] > BG_GAP) hueBg[bins[k]] += 1;
    }
    float sumFg = 0, sumBg = 0;
    for (int b = 0; b < 4096; b++) { sumFg += hueFg[b]; sumBg += hueBg[b]; }
    // Adding 2048, i.e. 0.5 per bin over 4096 bins, matches the 0.5 pseudo-count per bin, so p and
    // q each sum to 1.
    float df = sumFg + 2048f, db = sumBg + 2048f;
    float[] llr = new float[4096]; float bhat = 0;
    for (int b = 0; b < 4096; b++) {
      float p = (hueFg[b] + .5f) / df, q = (hueBg[b] + .5f) / db;
      // Clamped to ±4 and scaled down for bins seen fewer than 3 times in total, so rare hues
      // carry little weight.
      llr[b] = (float)Math.max(-4, Math.min(4, Math.log(p / q))) * Math.min(1, (hueFg[b] + hueBg[b]) / 3);
      // bhat is the Bhattacharyya coefficient of the two histograms; overlap near 1 means hue does
      // not separate them.
      bhat += (float)Math.sqrt(p * q);
    }
    // sep is 1 for bhat ≤ 0.25, 0 for bhat ≥ 0.75, e.g. bhat 0.5 gives 0.5.
    float sep = Math.max(0, Math.min(1, (.75f - bhat) / .5f));
    sepSum += sep; sepN++;
    float[] edt = Morph.edtInside(fgH, w, h);
    for (int k = 0; k < px; k++) {
      // Confidence is the larger of sep and a chroma ramp from 0 at 12.75 to 1 at 25.5, so vivid
      // pixels trust hue even when separation is weak.
      float c = Math.max(sep, Math.max(0, Math.min(1, ((chro[k] & 255) - 12.75f) / 12.75f)));
      float v = llr[bins[k]] * c;
      // For example v = -0.3 is stored as -5. The log ratio is written even where the mask is
      // zero.
      lr[k] = (byte)Math.max(-64, Math.min(64, Math.round(v * 16)));
      float fk = fg[k];
      if (fk <= 0) continue;
      float p = Math.max(.01f, Math.min(.99f, fk));
      // Background-leaning hue pulls the logit down near the mask edge.
      float bias = Math.max(0, Math.min(1, (10 - edt[k]) / 4)) * CE * (sep + 1) * Math.min(v, 0);
      // Back through the sigmoid: mask 0.8 with no bias gives 204.
      out[k] = (byte)Math.round(255 / (1 + Math.exp(-((float)Math.log(p / (1 - p)) + bias))));
    }
    this.masks.set(i, out);
    this.logRatios.set(i, lr);
  }

  /**
   * A row or column counts as flat when its standard deviation is below 6.4 and its mean is below
   * 25.5 or above 242.
   */
  private void flatStats(byte[] g) {
    nFrames++;
    for (int y = 0; y < h; y++) {
      double sum = 0, sq = 0;
      for (int x = 0; x < w; x++) { int v = g[y * w + x] & 255; sum += v; sq += v * v; }
      double m = sum / w, sd = Math.sqrt(Math.max(0, sq / w - m * m));
      if (sd < 6.4 && (m < 25.5 || m > 242)) rowFlat[y]++;
    }
    for (int x = 0; x < w; x++) {
      double sum = 0, sq = 0;
      for (int y = 0; y < h; y++) { int v = g[y * w + x] & 255; sum += v; sq += v * v; }
      double m = sum / h, sd = Math.sqrt(Math.max(0, sq / h - m * m));
      if (sd < 6.4 && (m < 25.5 || m > 242)) colFlat[x]++;
    }
  }

  /**
   * Mean absolute per-pixel difference over a's length.
   */
  private static double meanDiff(byte[] a, byte[] b) {
    long s = 0; for (int i = 0; i < a.length; i++) s += Math.abs((a[i] & 255) - (b[i] & 255));
    return s / (double)a.length;
  }

  /**
   * Flushes pending frames, cleans all buffered masks over time and returns one
   * alpha mask (0..255) per frame. The internal buffers are cleared afterwards.
   */
  byte[][] finish(Regions regions) {
    // Refines the frames still queued, using whatever runs exist.
    if (any) flushPending(true);
    final int n = masks.size();
    boolean[] rowF = new boolean[h], colF = new boolean[w];
    // A line flat in over 90 % of frames (91 of 100) is marked together with its two neighbours.
    for (int y = 0; y < h; y++)
      if (rowFlat[y] > .9 * nFrames)
        for (int d = -1; d <= 1; d++) if (y + d >= 0 && y + d < h) rowF[y + d] = true;
    for (int x = 0; x < w; x++)
      if (colFlat[x] > .9 * nFrames)
        for (int d = -1; d <= 1; d++) if (x + d >= 0 && x + d < w) colF[x + d] = true;
    boolean[] flatPx = new boolean[px];
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) flatPx[y * w + x] = rowF[y] || colF[x];
    // Pixels within 2 px of a flat band are excluded from every pool, so carving, peeling and
    // cavity filling ignore them.
    boolean[] nearFlat = Morph.dilate(flatPx, w, h, 2);
    boolean[] prev = null;
    // Tracks the thresholded mask from frame to frame and zeroes everything more than 2 px from
    // the kept components; masks are changed in place.
    for (int i = 0; i < n; i++) {
      byte[] raw = masks.get(i);
      for (int k = 0; k < px; k++) if (flatPx[k]) raw[k] = 0;
      boolean[] f = new boolean[px];
      for (int k = 0; k < px; k++) f[k] = (raw[k] & 255) > 127;
      prev = connected(f, prev);
      // A frame with nothing above 127 is left as is, and the next frame picks its component
      // without memory.
      if (prev == null) {
        continue;
      }
      boolean[] clean = Morph.dilate(prev, w, h, 2);
      for (int k = 0; k < px; k++) if (!clean[k]) raw[k] = 0;
    }
    // Forward smoothing, then a backward pass averaged with it.
    byte[][] cov = ema(n, false);
    byte[][] soft = new byte[n][];
    float[] prob = null; int agg = 0;
    for (int i = n - 1; i >= 0; i--) {
      // Frame i+1 starts a new episode, so the backward pass must not carry state from it into
      // frame i.
      if (i + 1 < n && cut.get(i + 1)) prob = null;
      float[] cur = new float[px]; int act = 0; byte[] raw = masks.get(i);
      for (int k = 0; k < px; k++) { cur[k] = (raw[k] & 255) / 255f; if (cur[k] > .5f) act++; }
      if (prob != null) {
        float a = weight(act, agg);
        int na = 0;
        for (int k = 0; k < px; k++) { cur[k] = a * cur[k] + (1 - a) * prob[k]; if (cur[k] > .5f) na++; }
        act = na;
      }
      agg = act; prob = cur;
      byte[] crow = cov[i], sm = new byte[px]; byte[] lrow = logRatios.get(i);
      for (int k = 0; k < px; k++) {
        // Averages the forward and backward estimates.
        float v = (crow[k] & 255) / 255f; v = (v + cur[k]) * .5f;
        // Weak pixels outside the raw half-mask scale by lr/32 + 1: a stored -32 (ratio -2) clears
        // them, ratios ≥ 0 leave them.
        if (v < .9f && (raw[k] & 255) < 128) v *= Math.max(0, Math.min(1, lrow[k] / 32f + 1));
        sm[k] = (byte)Math.round(v * 255);
      }
      soft[i] = sm;
      // Drops the forward row once used.
      cov[i] = null;
    }
    // Labels per frame: 0 background, 1 cleaned body, 2 other smoothed foreground.
    byte[][] lab = new byte[n][];
    boolean[] last = null;
    for (int i = 0; i < n; i++) {
      if (step != null && i % 10 == 0) step.on(i * 70 / Math.max(1, n));
      byte[] lrow = logRatios.get(i), sr = soft[i];
      byte[] o = new byte[px]; lab[i] = o;
      boolean[] raw = new boolean[px];
      for (int k = 0; k < px; k++) raw[k] = (sr[k] & 255) > 127;
      int prim = -1;
      // prim only tests whether the frame has any foreground.
      for (int k = 0; k < px; k++) if (raw[k]) { prim = k; break; }
      if (prim < 0) {
        // An empty frame breaks body tracking, so the next body is chosen by size.
        last = null;
        continue;
      }
      boolean[] pool = new boolean[px];
      boolean[] zone = regions == null ? null : regions.at(i);
      for (int k = 0; k < px; k++) pool[k] = (zone == null || zone[k]) && !nearFlat[k];
      boolean[] p = carve(raw, lrow, pool);
      // At most PEEL rounds; each strips boundary pixels whose stored byte is below -9.6, and
      // stops early when none go.
      for (int it = 0; it < PEEL; it++) {
        boolean[] e = Morph.erode(p, w, h, 1);
        boolean shed = false;
        // Peel boundary pixels whose log ratio is strongly background-like.
        for (int k = 0; k < px; k++) if (p[k] && !e[k] && pool[k] && lrow[k] / 16f < PEEL_LR) { p[k] = false; shed = true; }
        if (!shed) break;
      }
      // Drop thin parts that do not survive an opening of radius THIN_R.
      boolean[] thin = p.clone();
      thinParts(i, p, thin, lrow, soft, n);
      // Drop parts that are rarely foreground in the surrounding frames.
      transientParts(i, thin, lrow, soft, n);
      // Prefers the component overlapping the previous body widened by 2 px.
      boolean[] bodyRaw = mainBody(thin, last);
      // Remove one-pixel spurs that lean towards background.
      boolean[] keep = Morph.open(bodyRaw, w, h, 1);
      for (int k = 0; k < px; k++) if (bodyRaw[k] && !keep[k] && lrow[k] < 0) bodyRaw[k] = false;
      boolean[] body = largest(bodyRaw);
      fillHoles(body, lrow, pool);
      last = Morph.dilate(body, w, h, 2);
      // Label 2 marks smoothed foreground outside the body, which the persistence pass counts
      // against.
      for (int k = 0; k < px; k++) o[k] = (byte)(body[k] ? 1 : raw[k] ? 2 : 0);
    }
    // Body pixels are kept unless nearby frames mostly label them as non-body foreground.
    byte[][] out = new byte[n][];
    for (int i = 0; i < n; i++) {
      if (step != null && i % 10 == 0) step.on(i * 30 / Math.max(1, n) + 70);
      byte[] lrow = logRatios.get(i), sr = soft[i], lab2 = lab[i];
      // The output reuses each frame's mask array, cleared first.
      byte[] e = masks.get(i); Arrays.fill(e, (byte)0);
      out[i] = e;
      int lo = Math.max(0, i - PERSIST), hi = Math.min(n, i + PERSIST + 1);
      boolean[] cert = new boolean[px]; boolean seen = false;
      for (int k = 0; k < px; k++) {
        if (lab2[k] != 1) continue;
        int act = 0, sup = 0;
        for (int t = lo; t < hi; t++) {
          byte v = lab[t][k]; if (v != 0) act++;
          if (v == 2) sup++;
        }
        // A body pixel is dropped when it is labelled in at least 3 window frames and label 2 in
        // at least 60 % of them: 5 active with 3 as label 2 drops it.
        cert[k] = !(act >= 3 && sup >= act * .6f); seen |= cert[k];
      }
      if (!seen) continue;
      boolean[] run = largest(cert);
      boolean[] zone = regions == null ? null : regions.at(i);
      boolean[] pool = new boolean[px];
      for (int k = 0; k < px; k++) pool[k] = (zone == null || zone[k]) && !nearFlat[k];
      fillHoles(run, lrow, pool);
      // strong is the kept body plus a 1 px ring; weak is a 1 px widening of all other labelled
      // pixels.
      boolean[] strong = Morph.dilate(run, w, h, 1);
      boolean[] outer = new boolean[px];
      for (int k = 0; k < px; k++) outer[k] = lab2[k] != 0 && !run[k];
      boolean[] weak = Morph.dilate(outer, w, h, 1);
      for (int k = 0; k < px; k++) {
        // The body gets at least 0.6; its ring keeps the smoothed value, damped by the log ratio,
        // but is cleared next to other labelled parts.
        float v = strong[k] ? (sr[k] & 255) / 255f : 0;
        if (weak[k] && !run[k]) v = 0;
        if (run[k] && v < .6f) v = .6f;
        if (strong[k] && !run[k]) v *= Math.max(0, Math.min(1, lrow[k] / 32f + 1));
        e[k] = (byte)Math.round(v * 255);
      }
    }
    // Rows and columns beside a flat band take the values two pixels further inside.
    for (int i = 0; i < n; i++) {
      byte[] o = out[i];
      for (int y = 3; y < h - 3; y++) {
        // Row y lies just above a flat band: rows y and y-1 take row y-2's values.
        if (rowF[y + 1] && !rowF[y]) {
          System.arraycopy(o, (y - 2) * w, o, y * w, w);
          System.arraycopy(o, (y - 2) * w, o, (y - 1) * w, w);
        }
        if (rowF[y - 1] && !rowF[y]) {
          System.arraycopy(o, (y + 2) * w, o, y * w, w);
          System.arraycopy(o, (y + 2) * w, o, (y + 1) * w, w);
        }
      }
      for (int x = 3; x < w - 3; x++) {
        if (colF[x + 1] && !colF[x]) for (int y = 0; y < h; y++) {
          o[y * w + x] = o[y * w + x - 2];
          o[y * w + x - 1] = o[y * w + x - 2];
        }
        if (colF[x - 1] && !colF[x]) for (int y = 0; y < h; y++) {
          o[y * w + x] = o[y * w + x + 2];
          o[y * w + x + 1] = o[y * w + x + 2];
        }
      }
    }
    // The returned rows are the former mask arrays; only the per-frame lists are emptied.
    this.masks.clear(); this.logRatios.clear();
    return out;
  }

  /**
   * Weight of the new frame, from the relative change r in active pixel count: 1000 to 1050 gives
   * r 0.05 and 0.55; 1000 to 1200 gives 0.25; larger changes give 0.1.
   */
  private static float weight(int a, int b) {
    float r = (float)Math.abs(a - b) / Math.max(1, b);
    float w = r < .08f ? .55f : r < .25f ? .25f : .1f;
    // A frame whose foreground vanished replaces the history outright.
    if (a == 0 && b > 0 && r > .9f) w = 1;
    return w;
  }

  /**
   * Forward pass of the same recursive smoothing as the backward loop in finish, restarting at
   * every cut.
   */
  private byte[][] ema(int n, boolean soft) {
    byte[][] cov = new byte[n][];
    float[] prob = null; int agg = 0;
    for (int i = 0; i < n; i++) {
      if (cut.get(i)) prob = null;
      float[] cur = new float[px]; int act = 0; byte[] r = masks.get(i);
      for (int k = 0; k < px; k++) { cur[k] = (r[k] & 255) / 255f; if (cur[k] > .5f) act++; }
      if (prob != null) {
        float a = weight(act, agg);
        int na = 0;
        for (int k = 0; k < px; k++) { cur[k] = a * cur[k] + (1 - a) * prob[k]; if (cur[k] > .5f) na++; }
        act = na;
      }
      agg = act; prob = cur;
      byte[] c = new byte[px]; for (int k = 0; k < px; k++) c[k] = (byte)Math.round(cur[k] * 255);
      cov[i] = c;
    }
    return cov;
  }

  /** Keep the components that overlap the dilated previous selection by more than 30 %,
   *  otherwise the largest component. Returns null when nothing is set. */
  private boolean[] connected(boolean[] f, boolean[] prev) {
    int[] lab = new int[px];
    int c = Morph.label(f, w, h, false, lab);
    if (c == 0) return null;
    int[] sz = new int[c + 1], ov = new int[c + 1];
    // Previous selection widened by 3 px to tolerate motion.
    boolean[] prevHaze = prev == null ? null : Morph.dilate(prev, w, h, 3);
    for (int k = 0; k < px; k++) if (lab[k] > 0) { sz[lab[k]]++; if (prevHaze != null && prevHaze[k]) ov[lab[k]]++; }
    boolean[] keepC = new boolean[c + 1];
    boolean cont = false; int lb = 1;
    for (int k = 1; k <= c; k++) {
      if (sz[k] > sz[lb]) lb = k;
      // Several components can be kept; 31 overlapping pixels of 100 is enough.
      if (prevHaze != null && ov[k] > sz[k] * .3f) { keepC[k] = true; cont = true; }
    }
    // Fallback is the largest component; ties keep the lowest label.
    if (!cont) keepC[lb] = true;
    boolean[] out = new boolean[px];
    for (int k = 0; k < px; k++) out[k] = lab[k] > 0 && keepC[lab[k]];
    return out;
  }

    /**
     * For each of the four directions, finds runs of at least LINE_MIN edge pixels whose
     * outward neighbour is allowed background, and strips up to 10 px inward along such
     * a run while the log ratio stays below CARVE_LR.
     */
    private boolean[] carve(boolean[] pb, byte[] r, boolean[] pool) {
        boolean[] p = pb.clone();
        final int R = 10;
        for (int dir = 0; dir < 4; dir++) {
            // Directions 0 and 1 walk columns and test the left or right neighbour, carving
            // towards the opposite side; 2 and 3 walk rows and test above or below.
            boolean lr = dir < 2;
            int span = lr ? h : w, lines = lr ? w : h;
            for (int line = 0; line < lines; line++) {
                int run = 0;
                // The extra step at k == span ends a run that reaches the end of the line.
                for (int k = 0; k <= span; k++) {
                    if (k < span) {
                        int x = lr ? line : k, y = lr ? k : line;
                        int nx = x + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                        int ny = y + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h
                                && p[y*w+x] && !p[ny*w+nx] && pool[ny*w+nx]) {
                            run++;
                            continue;
                        }
                    }
                    if (run >= LINE_MIN) {
                        // For each run position, removes up to 10 pixels inward, stopping at the
                        // edge, a cleared pixel or a stored byte of -4 or more. Carving edits p in
                        // place, so later lines see earlier cuts.
                        for (int i = k - run; i < k; i++) for (int q = 0; q < R; q++) {
                            int cx = lr ? line + (dir == 0 ? q : -q) : i;
                            int cy = lr ? i : line + (dir == 2 ? q : -q);
                            if (cx < 0 || cy < 0 || cx >= w || cy >= h || !p[cy*w+cx]) break;
                            if (r[cy*w+cx] / 16f >= CARVE_LR) break; // unsupported mass ends here
                            p[cy*w+cx] = false;
                        }
                    }
                    run = 0;
                }
            }
        }
        return p;
    }

  /** Remove from p the parts of core removed by an opening of radius THIN_R that are
   *  tube-shaped, rarely foreground in nearby frames, or lean towards background. */
  private void thinParts(int i, boolean[] core, boolean[] p, byte[] r, byte[][] live, int n) {
    boolean[] thin = new boolean[px];
    boolean[] open = Morph.open(core, w, h, THIN_R);
    // thin holds the pixels an opening of radius 3 removes: limbs, strips and fringes.
    for (int k = 0; k < px; k++) thin[k] = core[k] && !open[k];
    int[] lab = new int[px];
    int c = Morph.label(thin, w, h, true, lab);
    if (c == 0) return;
    int[] x0 = new int[c + 1], y0 = new int[c + 1], x1 = new int[c + 1], y1 = new int[c + 1],
          sz = new int[c + 1];
    float[] sumLr = new float[c + 1], alive = new float[c + 1];
    Arrays.fill(x0, Integer.MAX_VALUE); Arrays.fill(y0, Integer.MAX_VALUE);
    Arrays.fill(x1, -1); Arrays.fill(y1, -1);
    int lo = Math.max(0, i - PERSIST), hi = Math.min(n, i + PERSIST + 1);
    for (int k = 0; k < px; k++) {
      int L = lab[k]; if (L == 0) continue;
      int x = k % w, y = k / w;
      sz[L]++; sumLr[L] += r[k] / 16f;
      x0[L] = Math.min(x0[L], x); y0[L] = Math.min(y0[L], y);
      x1[L] = Math.max(x1[L], x); y1[L] = Math.max(y1[L], y);
      int on = 0;
      for (int t = lo; t < hi; t++) if ((live[t][k] & 255) > 127) on++;
      // alive collects, per pixel, the fraction of window frames where the smoothed mask is above
      // half.
      alive[L] += on / (float)(hi - lo);
    }
    for (int L = 1; L <= c; L++) {
      int ww = x1[L] - x0[L] + 1, hh = y1[L] - y0[L] + 1;
      // Narrow strips and long sparse components count as tube-shaped.
      boolean tubeLimb = (hh >= 2 * THIN_R && ww <= THIN_R)
          || (ww >= 2 * THIN_R && hh <= THIN_R)
          || (Math.max(ww, hh) >= 10 && sz[L] <= Math.max(ww, hh) * 1.6f);
      // A part survives only if not tube-shaped, alive on average in at least 60 % of the window
      // and with mean ratio at least THIN_LR.
      if (!tubeLimb && alive[L] / sz[L] >= .6f && sumLr[L] / sz[L] >= THIN_LR) continue;
      for (int k = 0; k < px; k++) if (lab[k] == L) p[k] = false;
    }
  }

  /** Remove components of p that are foreground in under 40 % of nearby frames, have at
   *  least 4 pixels and a mean log ratio below 0.5. */
  private void transientParts(int i, boolean[] p, byte[] r, byte[][] live, int n) {
    int lo = Math.max(0, i - PERSIST), hi = Math.min(n, i + PERSIST + 1);
    boolean[] cand = new boolean[px];
    for (int k = 0; k < px; k++) {
      if (!p[k]) continue;
      int on = 0;
      for (int t = lo; t < hi; t++) if ((live[t][k] & 255) > 127) on++;
      // With a 17-frame window a pixel is a candidate when on in at most 6 frames.
      cand[k] = on < (hi - lo) * .4f;
    }
    int[] lab = new int[px]; int c = Morph.label(cand, w, h, true, lab);
    if (c == 0) return;
    int[] sz = new int[c + 1]; float[] sum = new float[c + 1];
    for (int k = 0; k < px; k++) if (lab[k] > 0) { sz[lab[k]]++; sum[lab[k]] += r[k] / 16f; }
    // Parts under 4 pixels are kept, as are parts whose mean stored byte is 8 or more.
    for (int k = 0; k < px; k++) if (lab[k] > 0 && sz[lab[k]] >= 4 && sum[lab[k]] / sz[lab[k]] < .5f) p[k] = false;
  }

  /** Component overlapping the previous body most; otherwise the largest. */
  private boolean[] mainBody(boolean[] p, boolean[] prev) {
    int[] lab = new int[px];
    int c = Morph.label(p, w, h, false, lab);
    // With at most one component the input array itself is returned.
    if (c <= 1) return p;
    int[] sz = new int[c + 1], ov = new int[c + 1];
    for (int k = 0; k < px; k++) if (lab[k] > 0) { sz[lab[k]]++; if (prev != null && prev[k]) ov[lab[k]]++; }
    int sBest = 1, oBest = -1, oc = 1;
    for (int k = 1; k <= c; k++) {
      if (sz[k] > sz[sBest]) sBest = k;
      if (ov[k] > oBest) { oBest = ov[k]; oc = k; }
    }
    // Any positive overlap outweighs size; ties in either go to the lowest label.
    if (prev != null && oBest > 0) sBest = oc;
    boolean[] out = new boolean[px];
    for (int k = 0; k < px; k++) out[k] = lab[k] == sBest;
    return out;
  }

  /** Largest connected component; unlike {@link #mainBody} this has no memory. */
  private boolean[] largest(boolean[] p) {
    int[] lab = new int[px]; int c = Morph.label(p, w, h, false, lab);
    // May return p itself, so changes to the result also change the input.
    if (c <= 1) return p;
    int[] sz = new int[c + 1]; for (int k = 0; k < px; k++) if (lab[k] > 0) sz[lab[k]]++;
    int lb = 1; for (int k = 1; k <= c; k++) if (sz[k] > sz[lb]) lb = k;
    boolean[] out = new boolean[px]; for (int k = 0; k < px; k++) out[k] = lab[k] == lb;
    return out;
  }

  /**
   * Fills enclosed holes, then pool cavities cut off from the main background, each judged by its
   * mean log ratio.
   */
  private void fillHoles(boolean[] p, byte[] r, boolean[] pool) {
    boolean[] ext = Morph.reachFromBorder(p, w, h);
    boolean[] holes = new boolean[px];
    for (int k = 0; k < px; k++) holes[k] = !p[k] && !ext[k];
    // Holes of at most 40 pixels are filled regardless of their ratio.
    fill(p, holes, r, HOLE_LR, true);
    // Cavities not reachable from the main background are filled when strong enough.
    boolean[] reach = Morph.reachFromSeeds(p, w, h, largestBackground(p, holes));
    boolean[] cav = new boolean[px];
    for (int k = 0; k < px; k++) cav[k] = !p[k] && !holes[k] && !reach[k] && pool[k];
    fill(p, cav, r, .5f, false);
  }

  private boolean[] largestBackground(boolean[] p, boolean[] holes) {
    boolean[] bg = new boolean[px];
    for (int k = 0; k < px; k++) bg[k] = !p[k] && !holes[k];
    return largest(bg);
  }

  /**
   * Labels the hole mask and fills whole components whose mean stored log ratio divided by 16
   * reaches minLr.
   */
  private void fill(boolean[] p, boolean[] hole, byte[] r, float minLr, boolean always) {
    int[] lab = new int[px];
    int c = Morph.label(hole, w, h, false, lab);
    if (c == 0) return;
    int[] sz = new int[c + 1]; float[] sum = new float[c + 1];
    for (int k = 0; k < px; k++) if (lab[k] > 0) { sz[lab[k]]++; sum[lab[k]] += r[k] / 16f; }
    for (int k = 0; k < px; k++) {
      int L = lab[k]; if (L <= 0) continue;
      if ((always && sz[L] <= 40) || sum[L] / sz[L] >= minLr) p[k] = true;
    }
  }
}
