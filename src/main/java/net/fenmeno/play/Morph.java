/*
 * Computes distance fields, morphology, connected components and flood reachability over binary
 * masks stored row-major as boolean arrays of length w*h, where cell (x, y) sits at index y*w+x.
 * Erosion and dilation threshold the L1 distance fields from l1Inside and l1To, and open chains
 * erode then dilate with one radius. edtInside gives a separate chamfer estimate of Euclidean
 * distance. label and reachFromSeeds flood with an explicit int stack instead of recursion, and
 * reachFromBorder feeds reachFromSeeds every edge cell. All methods are static and share no state.
 */
package net.fenmeno.play;

import java.util.Arrays;

/**
 * Grid morphology on row-major binary masks, built on two-pass distance
 * transforms. Distances are measured in <b>cells</b>. The metric used for
 * erosion and dilation is L1 (4-connected).
 */
final class Morph {
    private Morph() {
    }

    /** L1 distance from each true cell to the nearest false cell or the grid edge; 0 for false cells. */
    static int[] l1Inside(boolean[] m, int w, int h) {
        int[] d = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!m[i]) {
                    d[i] = 0;
                    continue;
                }
                // Off-grid neighbours count as 0, so a true cell on the edge gets 1. This pass
                // only sees up and left; the backward pass adds down and right, and the minimum of
                // both is the L1 distance. Example: on an all-true 3x3 mask the centre gets
                // min(1,1)+1 = 2 and every edge cell 1.
                d[i] = Math.min(y > 0 ? d[i - w] : 0, x > 0 ? d[i - 1] : 0) + 1;
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (!m[i]) {
                    continue;
                }
                int v = Math.min(
                        y < h - 1 ? d[i + w] : 0,
                        x < w - 1 ? d[i + 1] : 0) + 1;
                if (v < d[i]) {
                    d[i] = v;
                }
            }
        }
        return d;
    }

    /**
     * Sentinel for no true cell reachable; l1To clamps every step to it so repeated +1 cannot grow
     * past it, and edtInside starts interior cells at it.
     */
    static final int INF = 1 << 20;

    /** L1 distance from each cell to the nearest true cell in the mask, capped at {@link #INF}. */
    static int[] l1To(boolean[] m, int w, int h) {
        int[] d = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (m[i]) {
                    d[i] = 0;
                    continue;
                }
                // Off-grid neighbours are INF here, unlike l1Inside, so the grid edge is not a
                // source; a mask with no true cell stays INF everywhere.
                d[i] = Math.min(INF, Math.min(y > 0 ? d[i - w] : INF, x > 0 ? d[i - 1] : INF) + 1);
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (m[i]) {
                    continue;
                }
                int v = Math.min(INF, Math.min(y < h - 1 ? d[i + w] : INF, x < w - 1 ? d[i + 1] : INF) + 1);
                if (v < d[i]) {
                    d[i] = v;
                }
            }
        }
        return d;
    }

    static boolean[] dilate(boolean[] m, int w, int h, int r) {
        int[] d = l1To(m, w, h);
        boolean[] o = new boolean[w * h];
        for (int i = 0; i < o.length; i++) {
            // With r = 0 the result equals the input mask; a mask with no true cell gives an
            // all-false result unless r is at least INF.
            o[i] = d[i] <= r;
        }
        return o;
    }

    static boolean[] erode(boolean[] m, int w, int h, int r) {
        int[] d = l1Inside(m, w, h);
        boolean[] o = new boolean[w * h];
        for (int i = 0; i < o.length; i++) {
            // Strict > keeps cells more than r steps inside, so r = 0 keeps every true cell, whose
            // distance is at least 1. On the all-true 3x3 mask, r = 1 keeps only the centre.
            o[i] = d[i] > r;
        }
        return o;
    }

    /**
     * Morphological opening: erode (drop spurs/thin necks), then dilate back
     * (grow survivors towards their original extent).
     */
    static boolean[] open(boolean[] m, int w, int h, int r) {
        // With r = 1 the 3x3 block erodes to its centre, whose radius-1 L1 ball is a plus shape,
        // so the four corners are not restored.
        return dilate(erode(m, w, h, r), w, h, r);
    }

    /**
     * Approximate Euclidean distance (in cells) from each interior cell to the
     * nearest non-interior cell, using a two-pass chamfer transform with
     * weights 3 (orthogonal) and 4 (diagonal).
     */
    static float[] edtInside(boolean[] m, int w, int h) {
        final int W = 3, Dg = 4;
        int[] d = new int[w * h];
        for (int i = 0; i < d.length; i++) {
            d[i] = m[i] ? INF : 0; // INF for interior, 0 for exterior
        }
        for (int y = 0; y < h; y++) { // forward pass
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Exterior cells stay 0 and act as sources; the grid edge is not a source here,
                // unlike l1Inside.
                if (d[i] == 0) {
                    continue;
                }
                if (x > 0) {
                    d[i] = Math.min(d[i], d[i - 1] + W);
                }
                if (y > 0) {
                    int n = i - w;
                    d[i] = Math.min(d[i], d[n] + W);
                    if (x > 0) {
                        d[i] = Math.min(d[i], d[n - 1] + Dg);
                    }
                    if (x < w - 1) {
                        d[i] = Math.min(d[i], d[n + 1] + Dg);
                    }
                }
            }
        }
        for (int y = h - 1; y >= 0; y--) { // backward pass
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (d[i] == 0) {
                    continue;
                }
                if (x < w - 1) {
                    d[i] = Math.min(d[i], d[i + 1] + W);
                }
                if (y < h - 1) {
                    int n = i + w;
                    d[i] = Math.min(d[i], d[n] + W);
                    if (x < w - 1) {
                        d[i] = Math.min(d[i], d[n + 1] + Dg);
                    }
                    if (x > 0) {
                        d[i] = Math.min(d[i], d[n - 1] + Dg);
                    }
                }
            }
        }
        float[] out = new float[w * h];
        for (int i = 0; i < out.length; i++) {
            // Values are in thirds of a cell, since an orthogonal step costs 3 and a diagonal 4:
            // an orthogonal neighbour of the exterior gets 3/3 = 1, a diagonal one 4/3 ≈ 1.33. A
            // cell still at INF means the mask has no false cell.
            out[i] = d[i] >= INF ? 1e6f : d[i] / (float) W; // sealed → huge distance
        }
        return out;
    }

    /** 4- or 8-connected component labeling into labels; returns component count. */
    static int label(boolean[] m, int w, int h, boolean eight, int[] labels) {
        // labels needs at least w*h entries; clearing it leaves background at 0 and gives
        // components ids 1..count in raster order of their first cell.
        Arrays.fill(labels, 0);
        // Each cell is labelled as it is pushed, so it is pushed at most once and w*h slots cannot
        // overflow.
        int[] stack = new int[w * h];
        int next = 0;
        for (int s = 0; s < m.length; s++) {
            if (!m[s] || labels[s] != 0) {
                continue;
            }
            int id = ++next, sp = 0;
            stack[sp++] = s;
            labels[s] = id;
            while (sp > 0) {
                int cur = stack[--sp];
                int cx = cur % w, cy = cur / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Skips the cell itself and, in 4-connected mode, the four diagonals.
                        if ((dx == 0 && dy == 0) || (!eight && dx != 0 && dy != 0)) {
                            continue;
                        }
                        int nx = cx + dx, ny = cy + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                            continue;
                        }
                        int ni = ny * w + nx;
                        if (m[ni] && labels[ni] == 0) {
                            labels[ni] = id;
                            stack[sp++] = ni;
                        }
                    }
                }
            }
        }
        return next;
    }

    /** Cells reachable from the grid border through non-blocked cells. */
    static boolean[] reachFromBorder(boolean[] blocked, int w, int h) {
        // Blocked border cells are marked too, but reachFromSeeds starts only from unblocked
        // seeds, so they stay unreached.
        boolean[] seeds = new boolean[w * h];
        for (int x = 0; x < w; x++) {
            seeds[x] = true;
            seeds[(h - 1) * w + x] = true;
        }
        for (int y = 0; y < h; y++) {
            seeds[y * w] = true;
            seeds[y * w + w - 1] = true;
        }
        return reachFromSeeds(blocked, w, h, seeds);
    }

    /** Cells reachable from any seed cell through non-blocked cells (seeds included). */
    static boolean[] reachFromSeeds(boolean[] blocked, int w, int h, boolean[] seeds) {
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int sp = 0;
        for (int i = 0; i < seen.length; i++) {
            if (seeds[i] && !blocked[i]) {
                // Marking seen before pushing keeps each cell on the stack at most once, bounding
                // it by w*h.
                seen[i] = true;
                stack[sp++] = i;
            }
        }
        while (sp > 0) {
            int cur = stack[--sp];
            int cx = cur % w, cy = cur / w;
            // Only the four orthogonal neighbours are followed, so two blocked cells touching at a
            // corner still separate the regions on either side.
            if (cx > 0 && !blocked[cur - 1] && !seen[cur - 1]) {
                seen[cur - 1] = true;
                stack[sp++] = cur - 1;
            }
            if (cx < w - 1 && !blocked[cur + 1] && !seen[cur + 1]) {
                seen[cur + 1] = true;
                stack[sp++] = cur + 1;
            }
            if (cy > 0 && !blocked[cur - w] && !seen[cur - w]) {
                seen[cur - w] = true;
                stack[sp++] = cur - w;
            }
            if (cy < h - 1 && !blocked[cur + w] && !seen[cur + w]) {
                seen[cur + w] = true;
                stack[sp++] = cur + w;
            }
        }
        return seen;
    }
}
