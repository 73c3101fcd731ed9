/*
 * Keeps masks drawn on single frames of a video and carries them to every decoded frame. track()
 * decodes the video track into small rotated grayscale frames and follows each key forward with
 * Tracker, building a per-frame similarity. Frames before the first key are followed backward.
 * Unless the mode is green, it also runs segmentation models whose output KeepClean turns into
 * per-frame masks. Results land in the parallel arrays times, sims, keyOf and lost, plus masks,
 * which regionAt() reads. putKey() calls changed(), which clears tracked, so regionAt() returns
 * key masks verbatim until track() runs again.
 */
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
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Subject masks over a video. Two layers:
 *  - keys: masks drawn on single frames
 *  - track(): a similarity per decoded frame; regionAt() warps the key it belongs to */
final class KeepTrack {
  /** which segmentation models run: PERSON two, GREEN none, ANY one. */
  static final int MODE_PERSON = 0, MODE_GREEN = 1, MODE_ANY = 2;

  /**
   * Mask cell levels. clicks() takes REMOVED as a sure negative and SURE as sure. The code
   * elsewhere compares cells to 77, 128 and 200 directly.
   */
  static final int REMOVED = 1;
  static final int PROPOSED = 220;
  static final int IN_LOOP = 128;
  static final int SURE = 255;

  /** mask size: the source's aspect, longer side 320, at least 16 each way. */
  final int mw, mh;

  /**
   * Scales both sides by one factor so the longer side becomes 320. For 1920x1080, k is 320/1920,
   * giving 320x180. For 2000x50 the short side would round to 8 and is raised to 16.
   */
  KeepTrack(int vw, int vh) {
    float k = 320f / Math.max(vw, vh);
    mw = Math.max(16, Math.round(vw * k));
    mh = Math.max(16, Math.round(vh * k));
  }
  /**
   * Read once at the start of track() to choose which CutModels to load.
   */
  int mode = MODE_PERSON;

  /**
   * Volatile, so a value written by the thread running track() is seen by a thread calling
   * regionAt(); it is set last in track(), after all the arrays are filled.
   */
  volatile boolean tracked;
  /**
   * Counts calls to changed(), so a reader holding an older count can tell that the keys were
   * edited since.
   */
  int version;

  /**
   * Any key edit makes the tracked layer stale; with tracked false, regionAt() ignores it and
   * copies the nearest key.
   */
  void changed() {
    tracked = false;
    version++;
  }

  // ---- key layer ----

  static final class Key {
    final long timeUs;
    /**
     * Read by clicks() and regionAt() as mw*mh cells; putKey() replaces the array rather than
     * writing into it.
     */
    byte[] mask;
    /** colour table for this key (see buildLut). */
    byte[] lut;

    Key(long timeUs, byte[] mask) { this.timeUs = timeUs; this.mask = mask; }
  }

  /**
   * Kept in ascending timeUs order by putKey(); track() walks keys forward by index and assumes
   * that order.
   */
  final List<Key> keys = new ArrayList<>();

  /**
   * Returns the first key within 20 ms of timeUs, so a key at 1_000_000 answers a query at
   * 1_015_000. Two drawings closer than 20 ms therefore share one key.
   */
  Key keyAt(long timeUs) {
    for (Key k : keys) if (Math.abs(k.timeUs - timeUs) < 20_000) return k;
    return null;
  }

  Key putKey(long timeUs, byte[] mask) {
    Key k = keyAt(timeUs);
    // Resorting after each insert keeps keys ascending for keyAt(), regionAt() and the key switch
    // in track().
    if (k == null) { keys.add(k = new Key(timeUs, mask)); keys.sort((a, b) -> Long.compare(a.timeUs, b.timeUs)); }
    else k.mask = mask;
    changed();
    return k;
  }

  // ---- tracked layer ----

  interface Progress { void on(int pct, String what); }
  /**
   * Parallel per-frame arrays indexed in time order, replaced as a whole near the end of track();
   * each sims entry holds four floats, as smooth() reads them.
   */
  long[] times = {};
  float[][] sims = {};
  int[] keyOf = {};
  boolean[] lost = {};
  /**
   * Messages for the user, cleared at the start of track() and filled with time ranges where
   * tracking was lost.
   */
  final List<String> problems = new ArrayList<>();
  int frames;
  long modelMs, trackMs;
  int modelRuns;

  /**
   * Binary search for the first time >= t, then the previous index if it is strictly closer. With
   * times {0, 33000, 66000} and t 40000, lo stops at 2, and 33000 is 7000 away against 26000, so
   * the result is 1. Returns -1 when nothing is tracked.
   */
  private int nearest(long t) {
    int hi = times.length - 1;
    if (hi < 0) return -1;
    int lo = 0;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (times[mid] < t) lo = mid + 1;
      else hi = mid;
    }
    return (lo > 0 && Math.abs(times[lo - 1] - t) < Math.abs(times[lo] - t)) ? lo - 1 : lo;
  }

  /** the mask for the frame at t, written into dst.
   *  returns the index of the key it came from. */
  int regionAt(long t, byte[] dst) {
    if (keys.isEmpty()) { Arrays.fill(dst, (byte) 0); return -1; }
    // A tracked layer with no frames also gives -1 and falls back to the nearest key.
    int i = tracked ? nearest(t) : -1;
    if (i < 0) {
      // untracked: the nearest key verbatim
      Key near = keys.get(0);
      // Strict < keeps the earlier key on a tie in distance.
      for (Key k : keys) if (Math.abs(k.timeUs - t) < Math.abs(near.timeUs - t)) near = k;
      System.arraycopy(near.mask, 0, dst, 0, dst.length);
      return keys.indexOf(near);
    }
    // Clamped so the key index stays inside keys even if keyOf holds a value out of range.
    int k = Math.max(0, Math.min(keys.size() - 1, keyOf[i]));
    // cleaned masks from the last track(), when there are any
    if (masks != null && masks[i] != null) {
      System.arraycopy(masks[i], 0, dst, 0, dst.length);
      return k;
    }
    // Without cleaned masks, the frame's key mask is moved by the frame's smoothed similarity.
    Tracker.warp(keys.get(k).mask, mw, mh, Tracker.Sim.of(sims[i]), dst);
    return k;
  }

  /** per key: bounding box, positive and negative clicks and the raw mask. */
  JSONArray clicks() throws JSONException {
    JSONArray out = new JSONArray();
    int n = mw * mh;
    for (Key k : keys) {
      // Three readings of the same key: hard at 77 and up, strong at 200 and up, sure only at 255.
      boolean[] hard = new boolean[n], strong = new boolean[n], sure = new boolean[n];
      boolean useStrong = false;
      for (int p = 0; p < n; p++) {
        int o = k.mask[p] & 0xff;
        hard[p] = o >= 77; strong[p] = o >= 200; sure[p] = o == SURE;
        // Any cell in 200..254 makes the positive click come from the strong region instead of the
        // hard one.
        if (o >= 200 && o < SURE) useStrong = true;
      }
      boolean[] outside = Morph.reachFromBorder(hard, mw, mh);
      boolean[] mask = new boolean[n];
      // A cell joins the mask when it is hard or not marked in outside by Morph.reachFromBorder.
      for (int p = 0; p < n; p++) mask[p] = hard[p] || !outside[p];
      int x0 = mw, y0 = mh, x1 = -1, y1 = -1;
      for (int p = 0; p < n; p++) if (mask[p]) { int x = p % mw, y = p / mw; x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y); }
      // Keys whose mask has no cell are left out of the JSON entirely.
      if (x1 < 0) continue;
      JSONObject seed = new JSONObject();
      seed.put("timeUs", k.timeUs);
      // Right and bottom are exclusive, so with mw 320 and columns 32..63 the box spans 0.1 to
      // 0.2.
      seed.put("box", new JSONArray(new double[]{x0 / (double) mw, y0 / (double) mh, (x1 + 1) / (double) mw, (y1 + 1) / (double) mh}));
      JSONArray pos = new JSONArray(), neg = new JSONArray();
      pos.put(point(deepest(useStrong ? strong : hard), mw, mh));
      // Each blob's array is added whole, so its deepest cell, stored at index 0 and again at
      // index 1, is sent twice.
      for (int[] c : blobs(sure, 4)) pos.put(point(c[0], mw, mh));
      boolean[] sureRemove = new boolean[n];
      // Negatives come from cells marked REMOVED and from cells added by the mask fill that are
      // not hard.
      for (int p = 0; p < n; p++) sureRemove[p] = (k.mask[p] & 0xff) == REMOVED || (mask[p] && !hard[p]);
      for (int[] c : blobs(sureRemove, 4))
        // every picked point of the blob; index 0 only repeats the deepest one
        for (int i = 1; i < c.length; i++) neg.put(point(c[i], mw, mh));
      seed.put("pos", pos);
      seed.put("neg", neg);
      seed.put("w", mw); seed.put("h", mh);
      seed.put("mask", Base64.encodeToString(k.mask, Base64.NO_WRAP));
      out.put(seed);
    }
    return out;
  }

  /**
   * Cell centre in 0..1 coordinates; with W 320 and H 180, cell 641 is column 1, row 2, giving
   * (1.5/320, 2.5/180).
   */
  private static JSONArray point(int cell, int W, int H) throws JSONException {
    return new JSONArray(new double[]{(cell % W + 0.5) / W, (cell / W + 0.5) / H});
  }
  /**
   * Picks the cell with the largest Morph.l1Inside value; ties keep the lowest index, and a mask
   * with no depth anywhere gives 0.
   */
  private int deepest(boolean[] mask) {
    int[] depth = Morph.l1Inside(mask, mw, mh);
    int best = 0;
    for (int p = 1; p < depth.length; p++) if (depth[p] > depth[best]) best = p;
    return best;
  }
  /** components of at least k cells; for each, up to 4 deepest points at least
   *  6 cells apart (L1), the first one repeated at index 0. */
  private List<int[]> blobs(boolean[] mask, int k) {
    int[] labels = new int[mask.length];
    // Labels run from 1 to count; 0 is left for cells outside the mask.
    int count = Morph.label(mask, mw, mh, false, labels);
    List<int[]> out = new ArrayList<>();
    for (int labelId = 1; labelId <= count; labelId++) {
      boolean[] component = new boolean[mask.length];
      int size = 0;
      for (int p = 0; p < mask.length; p++) if (labels[p] == labelId) { component[p] = true; size++; }
      if (size < k) continue;
      int[] depth = Morph.l1Inside(component, mw, mh);
      List<Integer> chosen = new ArrayList<>();
      // Greedy picks: each round takes the deepest cell at least 6 cells (L1) from every earlier
      // pick and stops early when none is left.
      for (int i = 0; i < 4; i++) {
        int best = -1;
        for (int p = 0; p < mask.length; p++) if (component[p]) {
          boolean far = true;
          for (int c : chosen) far &= Math.abs(c % mw - p % mw) + Math.abs(c / mw - p / mw) >= 6;
          if (far && (best < 0 || depth[p] > depth[best])) best = p;
        }
        if (best < 0) break;
        chosen.add(best);
      }
      int[] ordered = new int[chosen.size() + 1];
      // chosen is never empty here: the component has at least k cells, and the first pick has no
      // distance limit.
      ordered[0] = chosen.get(0);
      for (int i = 0; i < chosen.size(); i++) ordered[i + 1] = chosen.get(i);
      out.add(ordered);
    }
    return out;
  }

  /**
   * Cleaned mask per tracked frame, parallel to times, or null when cleaning did not give exactly
   * one mask per frame.
   */
  byte[][] masks;

  /**
   * Rebuilds the tracked layer from the video at uri and needs at least one key. Setting cancel
   * makes the decode loop throw Cancelled, and makes the cleaning phase throw
   * IllegalStateException. tracked is set only when the whole run succeeds.
   */
  void track(Context context, Uri uri, Progress progress, AtomicBoolean cancel) throws Exception {
    if (keys.isEmpty()) throw new IllegalStateException("Circle the subject first");
    long start = System.currentTimeMillis();
    int rotation;
    long duration;
    try (MediaMetadataRetriever meta = new MediaMetadataRetriever()) {
      meta.setDataSource(context, uri);
      String r = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      String dur = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      rotation = r == null ? 0 : Integer.parseInt(r);
      // Rotation is in degrees; the duration metadata is in milliseconds and is turned into
      // microseconds to match sample times.
      duration = dur == null ? 0 : Long.parseLong(dur) * 1000;
    }

    MediaExtractor ex = new MediaExtractor();
    // Until the decode loop's finally takes them over, a failed setup releases what it made.
    try { ex.setDataSource(context, uri, null); } catch (Exception e) { ex.release(); throw e; }
    MediaFormat fmt = null;

    int track = -1;
    // The first track whose MIME type starts with video/ is decoded; all others are ignored.
    for (int i = 0; i < ex.getTrackCount(); i++) {
      MediaFormat f = ex.getTrackFormat(i);
      String m = f.getString(MediaFormat.KEY_MIME);
      if (m != null && m.startsWith("video/")) { track = i; fmt = f; break; }
    }
    if (track < 0) {
      ex.release();
      throw new IllegalStateException("No video track");
    }
    ex.selectTrack(track);
    MediaCodec codec = null;
    try {
      codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
      // Configured without a surface, so decoded frames are read back with getOutputImage().
      codec.configure(fmt, null, null, 0);
      codec.start();
    } catch (Exception e) {
      if (codec != null) codec.release();
      ex.release();
      throw e;
    }

    // Model loading reports text only, with -1 in place of a percentage.
    ModelStore.Progress modelProgress = m -> {
      if (progress != null) progress.on(-1, m);
    };
    CutModels model = null, second = null;
    try {
      if (mode != MODE_GREEN) model = new CutModels(context, mode == MODE_ANY ? CutModels.ANIME : CutModels.MODNET, modelProgress, cancel);
      // person mode runs a second model as well
      if (mode == MODE_PERSON) second = new CutModels(context, CutModels.U2HUMAN, modelProgress, cancel);
    } catch (Exception e) {
      if (model != null) model.close();
      // The codec was started, but here it is only released, along with the extractor.
      codec.release();
      ex.release();
      throw e;
    }

    // The cleaner exists exactly when a model does, so green mode ends with no cleaned masks.
    KeepClean cleaner = model != null ? new KeepClean(mw, mh, mode == MODE_ANY) : null;
    // Reused buffers that CutModels.colours fills for each frame; they are cloned before being
    // handed to the cleaner.
    short[] bins = new short[mw * mh];
    byte[] chroma = new byte[mw * mh];
    // Half the maximum heap, used both to refuse long clips and to decide whether MaskPost runs.
    long memBudget = Runtime.getRuntime().maxMemory() / 2;
    modelRuns = 0; modelMs = 0;

    // decoded size before rotation
    boolean rotated = rotation == 90 || rotation == 270;
    // grayFrom samples in decoded orientation and rotate() then gives mw x mh. With rotation 90
    // and mw 180, mh 320, frames are sampled at 320x180.
    int sw = rotated ? mh : mw, sh = rotated ? mw : mh;

    Tracker tracker = new Tracker(mw, mh);
    List<Long> frameTimes = new ArrayList<>();
    List<float[]> frameSims = new ArrayList<>();
    List<Integer> frameKeys = new ArrayList<>();
    List<Boolean> frameLost = new ArrayList<>();
    // frames before the first key, as small grayscale
    List<byte[]> grayScaled = new ArrayList<>();
    List<Long> grayScaleTimes = new ArrayList<>();
    problems.clear();
    // Motion accumulated since the current key's frame; it restarts at identity on each key.
    Tracker.Sim sim = Tracker.Sim.ID;
    byte[] mot = new byte[mw * mh];
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    // Index of the key being followed; -1 until the first key's time is reached.
    int keyIdx = -1;
    // Start time of the open run of lost frames, or -1 when tracking is not lost.
    long lostSince = -1;
    String lostWhy = null;
    byte[] prev = null, first = null, modelGray = null, keep = null, keepSecond = null, secondGray = null;
    boolean inputDone = false, outputDone = false, pastCut = false;
    int decoded = 0, stale = 0, secondAge = 0;
    try {
      while (!outputDone) {
        if (cancel.get()) throw new Cancelled();
        if (!inputDone) {
          // Short 5 ms timeouts keep the loop turning, so cancel is checked often even when the
          // codec is slow.
          int in = codec.dequeueInputBuffer(5000);
          if (in >= 0) {
            ByteBuffer buf = codec.getInputBuffer(in);
            int size = ex.readSampleData(buf, 0);
            if (size < 0) {
              // When the extractor runs dry, an empty buffer flagged end-of-stream tells the
              // decoder to drain.
              codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(in, 0, size, ex.getSampleTime(), 0);
              ex.advance();
            }
          }
        }
        int out = codec.dequeueOutputBuffer(info, 5000);
        // Negative codes such as try-again or format changed carry no buffer, so nothing is
        // released for them.
        if (out < 0) continue;
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
        if (info.size > 0) {
          Image img = codec.getOutputImage(out);
          // A frame whose image can't be read is skipped but its buffer is still released below.
          byte[] gray = img != null ? rotate(grayFrom(img, sw, sh), sw, sh, rotation) : null;
          long t = info.presentationTimeUs;
          if (gray != null) {
            decoded++;
            int k = keyIdx;
            // Moves to the next key once t is within 20 ms before its time, and may pass several
            // keys at once. With keys at 0 and 2_000_000, a frame at 1_985_000 already belongs to
            // key 1.
            while (k + 1 < keys.size() && t >= keys.get(k + 1).timeUs - 20_000) {
              k++;
            }
            if (k < 0) {
              // before the first key: tracked backward once decoding is done
              grayScaled.add(gray);
              grayScaleTimes.add(t);
            } else if (k != keyIdx) {
              // Reaching a new key ends any open loss, and it is reported whatever its length.
              if (lostSince >= 0) {
                problems.add(range(lostSince, t, lostWhy));
                lostSince = -1;
              }
              sim = Tracker.Sim.ID;
              // Kept as the starting frame for tracking backward before key 0.
              if (k == 0) first = gray;
              frameTimes.add(t);
              frameSims.add(sim.toArray());
              frameKeys.add(k);
              frameLost.add(false);
              pastCut = false;
              keyIdx = k;
            } else {
              boolean wasLost;
              // After a scene cut, sim stays frozen and every frame is marked lost until the next
              // key.
              if (pastCut) wasLost = true; // past a scene cut nothing matches the key any more
              else {
                Tracker.warp(keys.get(keyIdx).mask, mw, mh, sim, mot);
                // prev is always set here, because the first frame of a key goes through the
                // branch above.
                Tracker.Step st = tracker.step(prev, gray, Tracker.trusted(mot, mw, mh, 128, 2));
                // The step's motion is composed onto the accumulated one; a lost step leaves sim
                // as it was.
                if (!st.lost) sim = st.sim.after(sim);
                else if ("scene cut".equals(st.why)) pastCut = true;
                wasLost = st.lost;
                if (st.lost && lostSince < 0) {
                  lostWhy = st.why;
                  lostSince = t;
                }
                if (!st.lost && lostSince >= 0 && !pastCut) {
                  // losses of up to 0.3 s are not reported
                  if (t - lostSince > 300_000) problems.add(range(lostSince, t, lostWhy));
                  lostSince = -1;
                }
              }
              frameTimes.add(t);
              frameSims.add(sim.toArray());
              frameKeys.add(keyIdx);
              frameLost.add(wasLost);
            }
            if (model != null) {
              // Grows with every decoded frame. At 320x180 each frame counts 172800 bytes, so a
              // 256 MB budget stops the clip at about 1553 frames.
              if ((long) mw * decoded * mh * 3 > memBudget)
                throw new IllegalStateException("this clip is too long for Circle to keep on this phone; trim it to under " + PlayApp.fmt(t / 1000) + " and try again");
              // Before the first key, the model looks around key 0's cells at 77 and up, grown by
              // 8 cells; after it, around the warped current key.
              byte[] region = k < 0 ? Tracker.trusted(keys.get(0).mask, mw, mh, 77, 0) : Tracker.warp(keys.get(keyIdx).mask, mw, mh, sim, null);
              if (k < 0) region = grow(region, mw, mh, 8);
              // The box is padded by 15% of its size before the first key, where the region is
              // only a guess, and by 6% after.
              float[] box = bbox(region, mw, mh,
                k < 0 ? 0.15f : 0.06f);
              CutModels.Frame f = new CutModels.Frame(img, rotation);
              boolean changed = modelGray == null || boxDiff(gray, modelGray, mw, box) > 4;
              boolean fresh;
              // A box is needed to run the first model at all. An ANIME model reruns only when the
              // picture in the box moved by more than 4, or after 12 reused frames. Other kinds
              // run on every frame that has a box.
              if (box != null && (model.kind != CutModels.ANIME || keep == null || changed || stale >= 12)) {
                long start0 = System.currentTimeMillis();
                int[] dim = new int[2];
                // Only the ANIME model gets a box pushed past the frame edges it touches.
                float[] runBox = model.kind == CutModels.ANIME ? edgePad(box) : box;
                // model.run writes the size of its probability map into dim, which paste() needs
                // to resample it.
                keep = paste(model.run(f,
                  runBox[0], runBox[1], runBox[2], runBox[3], dim), dim[0], dim[1], runBox, mw, mh);
                modelRuns++;
                modelMs += System.currentTimeMillis() - start0;
                modelGray = gray;
                stale = 0;
                fresh = true;
              } else {
                stale++;
                fresh = false;
              }
              // A copy, so the cleanup below never changes keep, which may be reused on the next
              // frame.
              byte[] mod = keep == null ? new byte[mw * mh] : keep.clone();
              if (second != null && box != null) {
                // The second model reruns when it has no mask yet, after 8 reused frames, or when
                // the whole frame differs by a mean above 20. Its mask is merged by taking the
                // larger value per cell.
                if (keepSecond == null || secondAge >= 8 || meanDiff(gray, secondGray) > 20) {
                  long start1 = System.currentTimeMillis();
                  int[] dim2 = new int[2];
                  keepSecond = paste(second.run(f,
                    box[0], box[1], box[2], box[3], dim2), dim2[0], dim2[1], box, mw, mh);
                  modelRuns++;
                  modelMs += System.currentTimeMillis() - start1;
                  for (int p = 0; p < mod.length; p++) mod[p] = (byte) Math.max(mod[p] & 0xff, keepSecond[p] & 0xff);
                  secondGray = gray;
                  secondAge = 0;
                } else {
                  // reuse the last second-model mask, shrunk, where the picture hasn't changed
                  secondAge++;
                  // The reused mask is eroded by 2 cells (a 5x5 minimum), and it is applied only
                  // where a cell's gray changed by 25 or less.
                  byte[] eroded = minFilter(keepSecond, mw, mh, 2);
                  for (int p = 0; p < mod.length; p++)
                    if (Math.abs((gray[p] & 0xff) - (secondGray[p] & 0xff)) <= 25) mod[p] = (byte) Math.max(mod[p] & 0xff, eroded[p] & 0xff);
                }
              }
              boolean[] motBin = new boolean[mw * mh];
              for (int i = 0; i < mod.length; i++) {
                // Model output outside the tracked region (below 77) is zeroed; the same cells
                // form the motion mask given to the cleaner.
                boolean fg = (region[i] & 0xff) >= 77;
                motBin[i] = fg;
                if (!fg) mod[i] = 0;
              }
              CutModels.colours(f, mw, mh, bins, chroma);
              cleaner.addFrame(mod, fresh, bins.clone(), chroma.clone(), gray, motBin);
            }
            if (decoded % 5 == 0 && progress != null) {
              // For t 3_000_000 in a 10_000_000 clip this reports 30; it is capped at 99, and 50
              // is shown when the duration is unknown.
              int pct = duration > 0 ? (int) Math.min(99, 100 * t / duration) : 50;
              progress.on(pct, "Tracking… " + PlayApp.fmt(t / 1000));
            }
            prev = gray;
          }
          // The image must be closed before its output buffer is released.
          if (img != null) img.close();
        }
        codec.releaseOutputBuffer(out, false);
      }
    } finally {
      try {
        // stop() can throw on a failed codec, and that is ignored so the releases after it still
        // run.
        codec.stop();
      } catch (Exception ignored) {
      }
      codec.release();
      ex.release();
      if (model != null) model.close();
      if (second != null) second.close();
    }
    // A loss still open at the end runs to the clip's duration, or is reported with zero length
    // when the duration is unknown.
    if (lostSince >= 0) problems.add(range(lostSince, duration > 0 ? duration : lostSince, lostWhy));
    // frames before the first key: tracked backward from it
    if (!grayScaled.isEmpty()) {
      List<Long> times = new ArrayList<>();
      List<float[]> bwSim = new ArrayList<>();
      List<Boolean> bwLost = new ArrayList<>();
      Tracker.Sim s = Tracker.Sim.ID;
      // Tracks from key 0's own frame. If it was never decoded, keyGray fetches it, falling back
      // to the last frame before the key.
      byte[] next = first == null ? keyGray(context, uri, keys.get(0).timeUs, sw, sh, rotation, grayScaled.get(grayScaled.size() - 1)) : first;
      boolean cutMet = false;
      // Walks from the latest pre-key frame back to the earliest, each step from the later frame
      // to the earlier. After a scene cut, every earlier frame is lost with its motion frozen.
      for (int i = grayScaled.size() - 1; i >= 0; i--) {
        byte[] gray = grayScaled.get(i);
        boolean wasLost = true;
        if (!cutMet) {
          Tracker.warp(keys.get(0).mask, mw, mh, s, mot);
          Tracker.Step st = tracker.step(next, gray, Tracker.trusted(mot, mw, mh, 128, 2));
          if (!st.lost) s = st.sim.after(s);
          else if ("scene cut".equals(st.why)) cutMet = true;
          wasLost = st.lost;
        }
        times.add(grayScaleTimes.get(i));
        bwSim.add(s.toArray());
        bwLost.add(wasLost);
        next = gray;
      }
      Collections.reverse(times);
      Collections.reverse(bwSim);
      Collections.reverse(bwLost);
      // Reversed to ascending time and then put in front, all tied to key 0, so the arrays stay in
      // time order.
      frameTimes.addAll(0, times);
      frameSims.addAll(0, bwSim);
      frameLost.addAll(0, bwLost);
      List<Integer> zeros = new ArrayList<>();
      for (int i = 0; i < times.size(); i++) zeros.add(0);
      frameKeys.addAll(0, zeros);
      int l = 0;
      for (boolean b : bwLost) if (b) l++;
      // With 30 pre-key frames, 11 lost is more than 10 and puts the warning first in problems.
      if (l > bwLost.size() / 3)
        problems.add(0, "Before your first circle (up to " + PlayApp.fmt(keys.get(0).timeUs / 1000) + "): tracking was unsure. Circle again near the start.");
    }
    int n = frameTimes.size();
    times = new long[n];
    sims = new float[n][];
    keyOf = new int[n];
    lost = new boolean[n];
    for (int i = 0; i < n; i++) {
      times[i] = frameTimes.get(i);
      sims[i] = frameSims.get(i);
      keyOf[i] = frameKeys.get(i);
      lost[i] = frameLost.get(i);
    }
    // Must run before cleaning, because the cleaner's callback and the final clamp warp keys with
    // the smoothed sims.
    smooth();
    // Cleared first, so a run that yields no usable cleaned masks leaves regionAt() warping keys.
    masks = null;
    if (cleaner != null) {
      if (progress != null) progress.on(99, "Cleaning up the edges…");
      // The cleaner calls this as it works; cancelling here throws IllegalStateException, not
      // Cancelled.
      cleaner.step = pct -> {
        if (progress != null) progress.on(99, "Cleaning up the edges… " + pct + "%");
        if (cancel.get()) throw new IllegalStateException("cancelled");
      };
      // For frame index t, gives the warped key's cells at 77 and up; t is clamped to the last
      // tracked frame.
      byte[][] cleaned = cleaner.finish(t -> {
        byte[] warped = Tracker.warp(keys.get(keyOf[Math.min(t, n - 1)]).mask, mw, mh, Tracker.Sim.of(sims[Math.min(t, n - 1)]), null);
        boolean[] inside = new boolean[warped.length];
        for (int p = 0; p < inside.length; p++) inside[p] = (warped[p] & 0xff) >= 77;
        return inside;
      });
      // Cleaned masks are used only when there is exactly one per frame. MaskPost steadies them
      // over time first, when its float copies (13 bytes a cell per frame) fit in the memory
      // budget; then cells under 77 in the warped key are forced to 0, and cells at 255 are
      // forced back to 255.
      if (cleaned.length == n) {
        // At 320x180 each frame needs 748800 bytes, so a 256 MB budget allows MaskPost for about
        // 358 frames.
        if ((long) mw * mh * n * 13 <= memBudget) cleaned = MaskPost.clean(cleaned, mw, mh);
        for (int t = 0; t < n; t++) {
          byte[] warped = Tracker.warp(keys.get(keyOf[t]).mask, mw, mh, Tracker.Sim.of(sims[t]), null);
          for (int p = 0; p < warped.length; p++) {
            int o = warped[p] & 0xff;
            if (o < 77) cleaned[t][p] = 0;
            else if (o == SURE) cleaned[t][p] = (byte) SURE;
          }
        }
        masks = cleaned;
      }
    }
    frames = n;
    trackMs = System.currentTimeMillis() - start;
    // Set last, so regionAt() sees tracked only after times, sims, keyOf, lost and masks are in
    // place.
    tracked = true;
  }

  /** averages sims over plus-minus 2 frames, same key and same lost state only. */
  private void smooth() {
    int n = times.length;
    float[][] s = new float[n][];
    // A five-frame window; c is at least 1 because frame i always meets its own conditions.
    for (int i = 0; i < n; i++) {
      float[] a = new float[4];
      int c = 0;
      for (int j = i - 2; j <= i + 2; j++) {
        // Neighbours under another key, or in the other lost state, are left out, so averages
        // never mix motions from different keys.
        if (j < 0 || j >= n || keyOf[j] != keyOf[i] || lost[j] != lost[i]) continue;
        for (int k = 0; k < 4; k++) a[k] += sims[j][k];
        c++;
      }
      for (int k = 0; k < 4; k++) a[k] /= c;
      s[i] = a;
    }
    sims = s;
  }

  private static String range(long t0, long t1, String why) {
    // Times are in microseconds and are passed to PlayApp.fmt in milliseconds.
    return String.format(Locale.US, "%s–%s: %s. Pause there and tap “Circle on this frame”.",
      PlayApp.fmt(t0 / 1000), PlayApp.fmt(t1 / 1000), why != null ? why : "tracking lost");
  }

  /**
   * Thrown by the decode loop when cancel is set, so callers can tell a cancel from a failure.
   */
  static final class Cancelled extends Exception {
  }

  /** grayscale of the frame at timeUs, or src when it can't be read. */
  private static byte[] keyGray(Context context, Uri uri, long timeUs, int w, int h, int rotation, byte[] src) {
    try (MediaMetadataRetriever meta = new MediaMetadataRetriever()) {
      meta.setDataSource(context, uri);
      Bitmap nearest = meta.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
      if (nearest == null) return src;
      // Width and height swap for 90 and 270, so the result matches the rotated mw x mh grid that
      // rotate() produces.
      int tw = rotation == 90 || rotation == 270 ? h : w, th = rotation == 90 || rotation == 270 ? w : h;
      Bitmap scaled = Bitmap.createScaledBitmap(nearest, tw, th, true);
      int[] px = new int[tw * th];
      scaled.getPixels(px, 0, tw, 0, 0, tw, th);
      byte[] g = new byte[tw * th];
      for (int p = 0; p < g.length; p++)
        g[p] = (byte) (((px[p] >> 16 & 0xff) * 77 + (px[p] >> 8 & 0xff) * 150 + (px[p] & 0xff) * 29) >> 8);
      // The scaled bitmap can be the source itself, so it is recycled only when it is a different
      // object.
      if (scaled != nearest) scaled.recycle();
      nearest.recycle();
      return g;
    } catch (Exception e) {
      // Any failure while reading or scaling falls back to src.
      return src;
    }
  }

  /** the crop of the first plane scaled down to w x h, averaging up to 3x3 samples per cell. */
  static byte[] grayFrom(Image img, int w, int h) {
    Image.Plane plane = img.getPlanes()[0];
    ByteBuffer buf = plane.getBuffer();
    int rs = plane.getRowStride();
    int ps = plane.getPixelStride();
    Rect crop = img.getCropRect();
    int cw = crop.width(), ch = crop.height(), cx = crop.left, cy = crop.top;
    byte[] g = new byte[w * h];
    for (int y = 0; y < h; y++) {
      // With a crop height of 1080 and h 180, row 0 covers source rows 0..5, and a step of 2
      // samples rows 0, 2 and 4. Three columns are sampled the same way, giving nine samples. The
      // max() keeps at least one row or column when upscaling, so n is never 0.
      int y0 = cy + y * ch / h;
      int y1 = Math.max(y0 + 1, cy + (y + 1) * ch / h);
      for (int x = 0; x < w; x++) {
        int x0 = cx + x * cw / w;
        int x1 = Math.max(x0 + 1, cx + (x + 1) * cw / w);
        int sx = Math.max(1, (x1 - x0) / 3), sy = Math.max(1, (y1 - y0) / 3);
        int sum = 0, n = 0;
        for (int yy = y0; yy < y1; yy += sy)
          for (int xx = x0; xx < x1; xx += sx) {
            // Row and pixel strides locate each sample in the plane's buffer.
            sum += buf.get(yy * rs + xx * ps) & 0xff;
            n++;
          }
        g[y * w + x] = (byte) (sum / n);
      }
    }
    return g;
  }

  /** rotates an sw x sh image clockwise by rotation degrees. */
  static byte[] rotate(byte[] g, int sw, int sh, int rotation) {
    // Any rotation other than 0, 90 or 180 is handled as 270.
    if (rotation == 0) return g;
    byte[] out = new byte[sw * sh];
    for (int y = 0; y < sh; y++)
      for (int x = 0; x < sw; x++) {
        int dx, dy, dw;
        if (rotation == 90) {
          // For 90, source (0,0) lands at column sh-1 of row 0, so the top-left corner goes to the
          // top right; the output is sh wide.
          dx = sh - 1 - y;
          dy = x;
          dw = sh;
        } else if (rotation == 180) {
          dx = sw - 1 - x;
          dy = sh - 1 - y;
          dw = sw;
        } else {
          dx = y;
          dy = sw - 1 - x;
          dw = sh;
        }
        out[dy * dw + dx] = g[y * sw + x];
      }
    return out;
  }

  /** normalized bounding box of cells >= 77, widened by pad of its size on each side; null if none. */
  static float[] bbox(byte[] mask, int sw, int sh, float pad) {
    int minX = sw, minY = sh, maxX = -1, maxY = -1;
    for (int y = 0; y < sh; y++)
      for (int x = 0; x < sw; x++)
        if ((mask[y * sw + x] & 0xff) >= 77) {
          if (x < minX) minX = x;
          if (x > maxX) maxX = x;
          if (y < minY) minY = y;
          if (y > maxY) maxY = y;
        }
    if (maxX < 0) return null;
    float x0 = minX / (float) sw, y0 = minY / (float) sh, x1 = (maxX + 1) / (float) sw, y1 = (maxY + 1) / (float) sh;
    // Padding is a fraction of the box's own size: a box 0.5 wide with pad 0.06 grows by 0.03 each
    // side and is then clamped to 0..1.
    float padX = (x1 - x0) * pad, padY = (y1 - y0) * pad;
    return new float[]{Math.max(0, x0 - padX), Math.max(0, y0 - padY), Math.min(1, x1 + padX), Math.min(1, y1 + padY)};
  }

  /** mean absolute grayscale difference */
  static double meanDiff(byte[] a, byte[] b) {
    long s = 0;
    // Assumes a and b have the same length.
    for (int i = 0; i < a.length; i++) s += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
    return s / (double) a.length;
  }

  /** a box touching the left or right frame edge is pushed past it by 17% of its width. */
  static float[] edgePad(float[] box) {
    float right = box[2];
    float left = box[0];
    float width = right - left;
    // A box from 0 to 0.5 gets a left edge of -0.085. Values outside 0..1 are passed on as they
    // are.
    return new float[]{left <= 0.001f ? -0.17f * width : left, box[1], right >= 0.999f ? 1 + width * 0.17f : right, box[3]};
  }

  /** separable min filter of the given radius, clamped at the borders */
  static byte[] minFilter(byte[] g, int w, int h, int radius) {
    byte[] rows = new byte[g.length];
    byte[] out = new byte[g.length];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int m = 255;
        // Clamped indices repeat the edge cell. Row then column passes give a square minimum, so
        // radius 2 covers 5x5.
        for (int d = -radius; d <= radius; d++) m = Math.min(m, g[y * w + Math.max(0, Math.min(w - 1, x + d))] & 0xff);
        rows[y * w + x] = (byte) m;
      }
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int m = 255;
        for (int d = -radius; d <= radius; d++) m = Math.min(m, rows[Math.max(0, Math.min(h - 1, y + d)) * w + x] & 0xff);
        out[y * w + x] = (byte) m;
      }
    return out;
  }

  /** non-zero cells dilated by halo, as 128 / 0 */
  static byte[] grow(byte[] g, int w, int h, int halo) {
    boolean[] b = new boolean[g.length];
    for (int i = 0; i < b.length; i++) b[i] = g[i] != 0;
    b = Morph.dilate(b, w, h, halo);
    byte[] o = new byte[g.length];
    // Output values are only 128 or 0, which the callers' threshold of 77 treats as inside and
    // outside.
    for (int i = 0; i < o.length; i++) o[i] = (byte) (b[i] ? 128 : 0);
    return o;
  }

  /** mean difference inside the box only, sampling every second cell */
  static double boxDiff(byte[] a, byte[] b, int w, float[] box) {
    if (box == null) return 0;
    int sh = a.length / w;
    // Box edges are truncated to cells, and the box height comes from a.length / w.
    int x0 = (int) (box[0] * w), x1 = (int) (box[2] * w), y0 = (int) (box[1] * sh), y1 = (int) (box[3] * sh);
    long s = 0;
    int n = 0;
    for (int y = y0; y < y1; y += 2)
      for (int x = x0; x < x1; x += 2) {
        int p = y * w + x;
        s += Math.abs((a[p] & 0xff) - (b[p] & 0xff));
        n++;
      }
    // A box narrower than one sample gives 0, which counts as no change.
    return n == 0 ? 0 : s / (double) n;
  }

  /** bilinearly maps a tw x th probability map over the box of a w x h mask, as 0..255. */
  static byte[] paste(float[] prob, int tw, int th, float[] box, int w, int h) {
    byte[] out = new byte[w * h];
    // The box may extend past 0..1 (see edgePad). The loops stay on the grid, but sampling is
    // relative to the whole box, so the part of the map outside the frame is dropped.
    int rx0 = Math.round(box[0] * w), ry0 = Math.round(box[1] * h), rx1 = Math.round(box[2] * w), ry1 = Math.round(box[3] * h);
    for (int y = Math.max(0, ry0); y < Math.min(h, ry1); y++)
      for (int x = Math.max(0, rx0); x < Math.min(w, rx1); x++) {
        float sx = ((x + 0.5f - rx0) / (rx1 - rx0)) * tw - 0.5f, sy = ((y + 0.5f - ry0) / (ry1 - ry0)) * th - 0.5f;
        int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
        // Clamping to tw-2 needs a map at least 2 wide and 2 high; at the borders, edge values are
        // extended.
        x0 = Math.max(0, Math.min(tw - 2, x0));
        y0 = Math.max(0, Math.min(th - 2, y0));
        float ax = Math.max(0, Math.min(1, sx - x0)), ay = Math.max(0, Math.min(1, sy - y0));
        float v = (prob[y0 * tw + x0] * (1 - ax) + prob[y0 * tw + x0 + 1] * ax) * (1 - ay)
          + (prob[(y0 + 1) * tw + x0] * (1 - ax) + prob[(y0 + 1) * tw + x0 + 1] * ax) * ay;
        // A probability of 0.5 is stored as 128.
        out[y * w + x] = (byte) Math.round(v * 255);
      }
    return out;
  }

  /** scanline fill of a polygon given in normalized coordinates */
  static void fillPolygon(byte[] g, int w, int h, List<float[]> pts, int value) {
    int n = pts.size();
    if (n < 3) return;
    for (int y = 0; y < h; y++) {
      double fy = (y + 0.5) / h;
      List<Double> xs = new ArrayList<>();
      for (int i = 0, j = n - 1; i < n; j = i++) {
        double yi = pts.get(i)[1], yj = pts.get(j)[1];
        // The half-open crossing test counts a vertex shared by two edges once, so spans pair up
        // under the even-odd rule.
        if ((yi > fy) == (yj > fy)) continue;
        xs.add(pts.get(i)[0] + (fy - yi) * (pts.get(j)[0] - pts.get(i)[0]) / (yj - yi));
      }
      Collections.sort(xs);
      for (int i = 0; i + 1 < xs.size(); i += 2) {
        // Fills cells whose centres lie between each pair of crossings.
        int x0 = (int) Math.ceil(xs.get(i) * w - 0.5);
        int x1 = (int) Math.floor(xs.get(i + 1) * w - 0.5);
        for (int x = Math.max(0, x0); x <= Math.min(w - 1, x1); x++) g[y * w + x] = (byte) value;
      }
    }
  }

  /**
   * Sets every cell whose centre lies within radius cells of the point (u, v), given in 0..1
   * coordinates.
   */
  static void stamp(byte[] g, int w, int h, float u, float v, float radius, int val) {
    float cx = u * w, cy = v * h;
    for (int y = Math.max(0, (int) (cy - radius)); y <= Math.min(h - 1, (int) (cy + radius)); y++)
      for (int x = Math.max(0, (int) (cx - radius)); x <= Math.min(w - 1, (int) (cx + radius)); x++) {
        float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
        if (dx * dx + dy * dy <= radius * radius) g[y * w + x] = (byte) val;
      }
  }

  /** colour table over 4096 bins (high nibbles of r, g, b): how likely each colour
   *  belongs to the subject, from its sure cells against a ring around the mask. */
  static byte[] buildLut(int[] rgb, byte[] mask, int w, int h) {
    byte[] sure = Tracker.trusted(mask, w, h, 220, 2);
    byte[] near = Tracker.trusted(mask, w, h, 128, 0);
    byte[] ring = near.clone();
    // Twelve 4-neighbour dilations of the 128-and-up region; border rows and columns never grow.
    for (int it = 0; it < 12; it++) {
      byte[] next = ring.clone();
      for (int y = 1; y < h - 1; y++)
        for (int x = 1; x < w - 1; x++) {
          int p = y * w + x;
          if (ring[p - 1] != 0 || ring[p + 1] != 0 || ring[p - w] != 0 || ring[p + w] != 0) next[p] = 1;
        }
      // The grown region after three dilations becomes near, so background samples come from cells
      // 4 to 12 steps outside the mask.
      if (it == 2) near = next.clone();
      ring = next;
    }
    float[] in = new float[4096];
    float[] out = new float[4096];
    for (int p = 0; p < w * h; p++) {
      int c = rgb[p];
      // High nibbles of r, g and b: 0xFF8040 gives bin 0xF84 (3972).
      int bin = (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | c >> 4 & 0xf;
      if (sure[p] != 0) in[bin] += 1;
      else if (ring[p] != 0 && near[p] == 0) out[bin] += 1;
    }
    byte[] lut = new byte[4096];
    // Smoothed ratio: a bin with no samples gives 128, 9 inside and none outside gives 242, and
    // none inside with 9 outside gives 13.
    for (int i = 0; i < 4096; i++) lut[i] = (byte) Math.round((0.5f + in[i]) * 255f / (in[i] + out[i] + 1f));
    return lut;
  }
}
