package net.fenmeno.play;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background masking for solid-color scenes: backdrop estimation, per-pixel backdrop distance,
 * seedable connected-component masking, gap-area measurement, tile steadying and a simple
 * run-length coding for tile bytes.
 */
final class PlainKey {

  private PlainKey() {}

  /**
   * Estimate the scene's background color: the per-channel median over a thin margin frame,
   * plus the percentage of those border pixels within 6 of that median on every channel.
   */
  static int[] backdrop(int[] pix, int w, int h) {
    // Frame thickness is min(w, h)/8 clamped to 1..4. For example, 800x600 gives 4 and 16x16 gives
    // 2.
    int t = Math.max(1, Math.min(4, Math.min(w, h) / 8));
    // 2t(w+h) is at least the frame pixel count because corners are counted twice, so n ends
    // within bounds and copyOf trims the rest.
    int[][] rgb = new int[3][2 * t * (w + h)];
    int n = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (y < t || y >= h - t || x < t || x >= w - t) {
          int p = pix[y * w + x];
          rgb[0][n] = (p >> 16) & 0xFF;
          rgb[1][n] = (p >> 8) & 0xFF;
          rgb[2][n] = p & 0xFF;
          n++;
        }
      }
    }
    int[] med = new int[3];
    for (int c = 0; c < 3; c++) {
      int[] v = Arrays.copyOf(rgb[c], n);
      Arrays.sort(v);
      // For even n this takes the upper of the two middle values.
      med[c] = v[n / 2];
    }
    int near = 0;
    for (int i = 0; i < n; i++) {
      int dd = Math.max(Math.abs(rgb[0][i] - med[0]),
          Math.max(Math.abs(rgb[1][i] - med[1]), Math.abs(rgb[2][i] - med[2])));
      if (dd <= 6) near++;
    }
    // The fourth value is a percentage from 0 to 100.
    return new int[] {med[0], med[1], med[2], Math.round(near * 100f / n)};
  }

  /** Per-pixel max-channel distance from the backdrop, stored as a byte. */
  static byte[] dist(int[] pix, int[] bg) {
    byte[] d = new byte[pix.length];
    for (int i = 0; i < pix.length; i++) {
      int p = pix[i];
      int dd = Math.max(Math.abs(((p >> 16) & 0xFF) - bg[0]),
          Math.max(Math.abs(((p >> 8) & 0xFF) - bg[1]), Math.abs((p & 0xFF) - bg[2])));
      // Distances of 0..255 are stored in a signed byte, so readers mask with & 0xFF. Alpha is
      // ignored.
      d[i] = (byte) dd;
    }
    return d;
  }

  /**
   * Builds the keep mask (1 = foreground, 0 = background). Near-backdrop pixels
   * ({@code d <= tol}) are eroded by one pixel and split into 4-connected components; the
   * components touching the frame are background. Seeds then correct this: a keep seed makes
   * its component foreground, an erase seed makes it background when the component's area is
   * within 0.4x to 2.5x of the seed's area fraction (or the seed gives no area). Foreground
   * near the backdrop color is then trimmed off the background's edge for three passes, and
   * 8-connected foreground specks below a resolution-scaled area are dropped.
   */
  static byte[] mask(byte[] d, int w, int h, int tol, List<Seed> seeds) {
    int n = w * h;
    boolean[] nearBg = new boolean[n];
    for (int i = 0; i < n; i++) nearBg[i] = (d[i] & 0xFF) <= tol;
    // Deep background: near-backdrop pixels whose four neighbours are near-backdrop too.
    boolean[] bg = new boolean[n];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = y * w + x;
        // The image edge counts as a near-backdrop neighbour, so frame pixels can still be deep
        // background.
        bg[i] = nearBg[i]
            && (x == 0 || nearBg[i - 1])
            && (x == w - 1 || nearBg[i + 1])
            && (y == 0 || nearBg[i - w])
            && (y == h - 1 || nearBg[i + w]);
      }
    }
    // Label 4-connected components of deep background, noting area and frame contact.
    int[] comp = new int[n], queue = new int[n], size = new int[n / 2 + 2];
    boolean[] touchesEdge = new boolean[size.length];
    int comps = 0;
    for (int i0 = 0; i0 < n; i0++) {
      if (bg[i0] && comp[i0] == 0) {
        int c = ++comps;
        if (c >= size.length) {
          size = Arrays.copyOf(size, size.length * 2);
          touchesEdge = Arrays.copyOf(touchesEdge, touchesEdge.length * 2);
        }
        int q = 0;
        queue[q++] = i0;
        comp[i0] = c;
        boolean edge = false;
        int area = 0;
        for (int k = 0; k < q; k++) {
          int i = queue[k];
          area++;
          int x = i % w, y = i / w;
          if (x == 0 || y == 0 || x == w - 1 || y == h - 1) edge = true;
          if (x > 0 && bg[i - 1] && comp[i - 1] == 0) { comp[i - 1] = c; queue[q++] = i - 1; }
          if (x < w - 1 && bg[i + 1] && comp[i + 1] == 0) { comp[i + 1] = c; queue[q++] = i + 1; }
          if (y > 0 && bg[i - w] && comp[i - w] == 0) { comp[i - w] = c; queue[q++] = i - w; }
          if (y < h - 1 && bg[i + w] && comp[i + w] == 0) { comp[i + w] = c; queue[q++] = i + w; }
        }
        size[c] = area;
        touchesEdge[c] = edge;
      }
    }
    // Each component is background (true) or foreground (false).
    boolean[] isBg = new boolean[comps + 1];
    for (int c = 1; c <= comps; c++) isBg[c] = touchesEdge[c]; // edge-background by default
    // Scales with width: 800 gives 6, and 200 gives round(1.5) = 2.
    int radius = Math.max(2, Math.round(w * 6f / 800));
    // Seeds apply in list order, so a later seed hitting the same component overrides an earlier
    // one.
    if (seeds != null) for (Seed s : seeds) {
      int x = Math.round(s.nx * (w - 1)), y = Math.round(s.ny * (h - 1));
      int c = compAt(comp, w, h, x, y, radius);
      if (c == 0) continue; // no component near the seed
      if (s.keep) isBg[c] = false;
      else {
        // Only erase a component whose area is close to the seed's measured area.
        float frac = (float) size[c] / n;
        // Example: an areaFrac of 0.1 accepts components covering 0.04 to 0.25 of the image. Note
        // that size[c] counts the eroded component, while gapArea counts the uneroded d <= tol
        // run.
        if (s.areaFrac <= 0 || (frac >= s.areaFrac * 0.4f && frac <= s.areaFrac * 2.5f)) {
          isBg[c] = true;
        }
      }
    }
    // Background is a background component plus the near-backdrop pixels bordering one.
    byte[] fg = new byte[n];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = y * w + x;
        int c = comp[i];
        boolean isBackground = c != 0 && isBg[c];
        // Restores the one-pixel ring lost to erosion, but only where it borders a background
        // component.
        if (!isBackground && nearBg[i]) {
          isBackground = (x > 0 && comp[i - 1] != 0 && isBg[comp[i - 1]])
              || (x < w - 1 && comp[i + 1] != 0 && isBg[comp[i + 1]])
              || (y > 0 && comp[i - w] != 0 && isBg[comp[i - w]])
              || (y < h - 1 && comp[i + w] != 0 && isBg[comp[i + w]]);
        }
        fg[i] = (byte) (isBackground ? 0 : 1);
      }
    }
    // Trim foreground pixels within 3*tol of the backdrop off the background's edge.
    for (int pass = 0; pass < 3; pass++) {
      // Reads fg and writes a copy, so each pass peels only one pixel layer, at most 3 in total.
      byte[] trimmed = fg.clone();
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int i = y * w + x;
          if (fg[i] == 0 || (d[i] & 0xFF) > tol * 3) continue;
          if ((x > 0 && fg[i - 1] == 0) || (x < w - 1 && fg[i + 1] == 0)
              || (y > 0 && fg[i - w] == 0) || (y < h - 1 && fg[i + w] == 0)) trimmed[i] = 0;
        }
      }
      fg = trimmed;
    }
    // Speck removal: keep only sizable fg components. Threshold scales with resolution:
    // 40px at 800x800, floor 4 for tiny renders.
    int keepArea = Math.max(4, Math.round(n * 40f / 640000f));
    // comp is reused here as a visited flag, and queue as the flood buffer.
    Arrays.fill(comp, 0);
    for (int i0 = 0; i0 < n; i0++) {
      if (fg[i0] == 0 || comp[i0] != 0) continue;
      int q = 0;
      queue[q++] = i0;
      comp[i0] = 1;
      for (int k = 0; k < q; k++) {
        int i = queue[k];
        int x = i % w, y = i / w;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx, ny = y + dy;
            if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
            int j = ny * w + nx;
            if (fg[j] != 0 && comp[j] == 0) {
              comp[j] = 1;
              queue[q++] = j;
            }
          }
        }
      }
      if (q < keepArea) for (int k = 0; k < q; k++) fg[queue[k]] = 0;
    }
    return fg;
  }

  /** Most frequent non-zero component in a (2*radius+1)^2 window around (cx, cy); 0 if none. */
  static int compAt(int[] comp, int w, int h, int cx, int cy, int radius) {
    HashMap<Integer, Integer> votes = new HashMap<>();
    for (int y = Math.max(0, cy - radius); y <= Math.min(h - 1, cy + radius); y++) {
      for (int x = Math.max(0, cx - radius); x <= Math.min(w - 1, cx + radius); x++) {
        int c = comp[y * w + x];
        if (c != 0) votes.merge(c, 1, Integer::sum);
      }
    }
    int best = 0, bestN = 0;
    for (Map.Entry<Integer, Integer> e : votes.entrySet()) {
      // Strict > means a tie goes to whichever entry the HashMap iterates first.
      if (e.getValue() > bestN) {
        bestN = e.getValue();
        best = e.getKey();
      }
    }
    return best;
  }

  /**
   * Area fraction of the 4-connected backdrop run (pixels with {@code d <= tol}) nearest the
   * normalized seed point, searched within a small radius. Returns 0 if no backdrop pixel lies
   * within that radius.
   */
  static float gapArea(byte[] d, int w, int h, int tol, float nx, float ny) {
    int n = w * h;
    boolean[] bg = new boolean[n];
    for (int i = 0; i < n; i++) bg[i] = (d[i] & 0xFF) <= tol;
    int sx = Math.round(nx * (w - 1)), sy = Math.round(ny * (h - 1));
    int radius = Math.max(2, Math.round(w * 6f / 800));
    int seed = -1;
    // Scans squares of growing half-width, so the hit is nearest in Chebyshev distance, topmost
    // then leftmost on ties. The break leaves only the x loop; the seed < 0 tests end the others.
    for (int yy = 0; yy <= radius && seed < 0; yy++)
      for (int y = sy - yy; y <= sy + yy && seed < 0; y++)
        for (int x = sx - yy; x <= sx + yy; x++)
          if (x >= 0 && y >= 0 && x < w && y < h && bg[y * w + x]) {
            seed = y * w + x;
            break;
          }
    if (seed < 0) return 0f;
    int[] queue = new int[n];
    boolean[] seen = new boolean[n];
    int q = 0;
    queue[q++] = seed;
    seen[seed] = true;
    for (int k = 0; k < q; k++) {
      int i = queue[k];
      int x = i % w, y = i / w;
      if (x > 0 && bg[i - 1] && !seen[i - 1]) { seen[i - 1] = true; queue[q++] = i - 1; }
      if (x < w - 1 && bg[i + 1] && !seen[i + 1]) { seen[i + 1] = true; queue[q++] = i + 1; }
      if (y > 0 && bg[i - w] && !seen[i - w]) { seen[i - w] = true; queue[q++] = i - w; }
      if (y < h - 1 && bg[i + w] && !seen[i + w]) { seen[i + w] = true; queue[q++] = i + w; }
    }
    // q is at least 1 here, so the result lies in (0, 1].
    return (float) q / n;
  }

  /**
   * Anti-jitter: for each 16x16 tile whose luma all lies within 3 of the previous frame's, copy the
   * previous output into {@code out}. Does nothing when there is no previous output or luma.
   */
  static void steady(byte[] out, byte[] luma, byte[] prevOut, byte[] prevLuma, int w, int h) {
    if (prevOut == null || prevLuma == null) return;
    final int T = 16;
    for (int ty = 0; ty < h; ty += T) {
      for (int tx = 0; tx < w; tx += T) {
        // Tiles on the right and bottom edges are clipped to the image.
        int x1 = Math.min(w, tx + T), y1 = Math.min(h, ty + T);
        boolean steady = true;
        for (int y = ty; y < y1 && steady; y++) {
          for (int x = tx; x < x1; x++) {
            int i = y * w + x;
            if (Math.abs((luma[i] & 0xFF) - (prevLuma[i] & 0xFF)) > 3) {
              steady = false;
              break;
            }
          }
        }
        if (steady) {
          for (int y = ty; y < y1; y++) {
            int i = y * w + tx;
            System.arraycopy(prevOut, i, out, i, x1 - tx);
          }
        }
      }
    }
  }

  // --- tile RLE ---

  /** Runs of alternating 0 and 1 bytes, as 16-bit lengths; starts with a run of zeros. */
  static byte[] rle(byte[] mask) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0, n = mask.length;
    byte cur = 0;
    while (i < n) {
      int run = 0;
      // Runs are capped at 0x7FFF. When the cap is hit, the next run of the other value is written
      // with length 0 to keep the alternation. For example, 40000 zeros encode as 32767, 0, 7233.
      // Bytes are expected to be 0 or 1, and the first run is 0 when the mask starts with 1.
      while (i < n && mask[i] == cur && run < 0x7FFF) {
        run++;
        i++;
      }
      out.write(run >> 8);
      out.write(run & 0xFF);
      cur ^= 1;
    }
    return out.toByteArray();
  }

  /**
   * Expand into {@code dst}, alternating runs of 0 and 0xFF starting with 0; a missing tail
   * takes the value of the next run.
   */
  static void unrle(byte[] rle, byte[] dst) {
    int o = 0, i = 0;
    byte cur = 0;
    // An odd trailing byte is ignored, and empty input leaves dst all zero.
    while (i + 1 < rle.length) {
      int run = ((rle[i] & 0xFF) << 8) | (rle[i + 1] & 0xFF);
      Arrays.fill(dst, o, Math.min(dst.length, o + run), cur);
      o += run;
      // The second value is 0xFF, not 1, so tiles encoded from 1 bytes expand to 0xFF.
      cur = (byte) (cur != 0 ? 0 : 0xFF);
      i += 2;
    }
    if (o < dst.length) Arrays.fill(dst, o, dst.length, cur);
  }

  /** One user-directed flood seed: normalized position, run area, and keep-vs-erase intent. */
  static final class Seed {
    /**
     * nx and ny run from 0 to 1 and are scaled by (w - 1) and (h - 1). An areaFrac of 0 or less
     * disables the erase area check.
     */
    final float nx, ny, areaFrac;
    final boolean keep;

    Seed(float nx, float ny, float areaFrac, boolean keep) {
      this.nx = nx;
      this.ny = ny;
      this.areaFrac = areaFrac;
      this.keep = keep;
    }
  }
}
