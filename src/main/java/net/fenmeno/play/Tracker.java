/*
 * Estimates how a subject moved between two same-sized grayscale frames, as a 2-D similarity. step
 * rejects frames that differ too much, builds an averaging pyramid of each frame, and picks at
 * most one strong corner per 6-pixel grid cell inside the region mask. Each corner is tracked
 * coarse-to-fine with Lucas–Kanade, and only points that also track back to within one pixel of
 * their start are kept. The surviving pairs go to ransac, which scores two-point similarities and
 * refines the best one by least squares, and the result is checked against scale and rotation
 * bounds. warp and trusted are standalone helpers that resample a frame by a Sim and build an
 * eroded mask.
 */
package net.fenmeno.play;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Lucas–Kanade point tracking plus a robust 2-D similarity fit, in pure Java.
 *
 * <p>Corners are picked on a coarse grid, tracked forward and backward through an image
 * pyramid, and the surviving correspondences are fitted with RANSAC followed by a
 * least-squares refinement. When too few reliable corners survive, or the fitted motion
 * is implausible, the step reports the subject as lost instead of returning a motion.
 */
final class Tracker {

    /**
     * Half-width of the Lucas–Kanade window, so each patch is 9×9 samples.
     */
    static final int WIN = 4;
    /**
     * Upper bound on the corners taken per step, counted after cells are sorted by response.
     */
    static final int MAX_POINTS = 80;
    /**
     * Minimum count checked at three gates in step: detected corners, forward-backward survivors,
     * and RANSAC inliers.
     */
    static final int MIN_INLIERS = 8;

    /**
     * Frame dimensions; every luma and mask array passed in is indexed as y * w + x over w * h
     * entries.
     */
    final int w, h;
    private final int levels;

    Tracker(int width, int height) {
        this.w = width;
        this.h = height;
        // A frame of 160×120 gets three levels of 160×120, 80×60 and 40×30.
        this.levels = (Math.min(width, height) >= 96) ? 3 : 2;
    }

    /** Result of one tracking step. When {@code lost} is set, {@code sim} is the identity. */
    static final class Step {
        final Sim sim;
        /**
         * Counted points over all detected corners: goodCount / n when tracking fails, inliers / n
         * after fitting, and 0 for the two earliest rejections.
         */
        final float confidence;
        final boolean lost;
        /**
         * Short reason shown when lost; null on success.
         */
        final String why;

        Step(Sim sim, float confidence, boolean lost, String why) {
            this.sim = sim;
            this.confidence = confidence;
            this.lost = lost;
            this.why = why;
        }
    }

    /** A 2-D similarity: out = s·R·p + t. */
    static final class Sim {
        /**
         * Unit scale, zero angle, no translation.
         */
        static final Sim ID = new Sim(1, 0, 0, 0);
        final double a; // s·cos
        final double b; // s·sin
        final double tx, ty;

        Sim(double a, double b, double tx, double ty) {
            this.a = a;
            this.b = b;
            this.tx = tx;
            this.ty = ty;
        }

        /** this composed after other: result(p) = this(other(p)). */
        Sim after(Sim other) {
            // this(other(p))
            double a = this.a * other.a - this.b * other.b;
            // Treating (a, b) as a complex number, the linear part is the product of the two; the
            // translation is other's translation mapped through this linear part, plus this
            // translation.
            double b = other.b * this.a + other.a * this.b;
            double tx = this.a * other.tx - this.b * other.ty + this.tx;
            double ty = this.b * other.tx + this.a * other.ty + this.ty;
            return new Sim(a, b, tx, ty);
        }

        /** Inverse such that inverse(this(p)) = p. */
        Sim inverse() {
            // Inverts the linear part as the complex reciprocal (a − ib) / (a² + b²), then maps
            // the negated translation through it; for a = 2, b = 0, tx = 4 the inverse has a =
            // 0.5, tx = −2.
            double norm2 = this.a * this.a + this.b * this.b;
            double a = this.a / norm2;
            double b = -this.b / norm2;
            double tx = -(a * this.tx - b * this.ty);
            double ty = -(b * this.tx + a * this.ty);
            return new Sim(a, b, tx, ty);
        }

        /**
         * Uniform scale factor, the magnitude of a + ib.
         */
        double scale() {
            return Math.sqrt(a * a + b * b);
        }

        /**
         * Rotation in radians, in the range (−π, π].
         */
        double angle() {
            return Math.atan2(b, a);
        }

        /**
         * Order is a, b, tx, ty, the same order of reads back.
         */
        float[] toArray() {
            return new float[] {(float) a, (float) b, (float) tx, (float) ty};
        }

        static Sim of(float[] a) {
            return new Sim(a[0], a[1], a[2], a[3]);
        }
    }

    /** Mean absolute luma difference over every third pixel — a cheap scene-cut gate. */
    static double frameDiff(byte[] a, byte[] b) {
        // Samples indices 0, 3, 6, and so on, so a 10-byte frame gives 4 samples; an empty first
        // array gives 0.
        long diff = 0;
        int samples = 0;
        for (int i = 0; i < a.length; i += 3) {
            diff += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
            samples++;
        }
        return samples == 0 ? 0 : (double) diff / samples;
    }

    /** Estimate the similarity transform taking {@code prev} onto {@code cur}. */
    Step step(byte[] prev, byte[] cur, byte[] region) {
        // A mean difference above 45 grey levels is reported as a cut before any pyramid work.
        if (frameDiff(prev, cur) > 45) {
            return new Step(Sim.ID, 0, true, "scene cut");
        }
        float[][] prevPyr = pyramid(prev);
        float[][] curPyr = pyramid(cur);

        // Corners come from the full-resolution level, and only where the region mask is nonzero.
        float[] corners = corners(prevPyr[0], region);
        // corners holds interleaved x, y pairs.
        int n = corners.length / 2;
        if (n < MIN_INLIERS) {
            return new Step(Sim.ID, 0, true, "not enough detail on the subject");
        }

        float[] nextPts = new float[n * 2];
        boolean[] good = new boolean[n];
        int goodCount = 0;
        for (int i = 0; i < n; i++) {
            // trackPoint returns null when any pyramid level lacks texture under the window or the
            // result is NaN.
            float[] forward = trackPoint(prevPyr, curPyr, corners[i * 2], corners[i * 2 + 1]);
            if (forward == null) {
                continue;
            }
            // Forward-backward consistency: the point should track back home.
            float[] back = trackPoint(curPyr, prevPyr, forward[0], forward[1]);
            // A corner whose backward track lands more than 1 px from where it started is dropped.
            if (back == null || Math.hypot(back[0] - corners[i * 2], back[1] - corners[i * 2 + 1]) > 1.0) {
                continue;
            }
            // Sampling clamps to the edge instead of failing, so forward results outside the
            // full-resolution image are dropped here.
            if (forward[0] < 0 || forward[1] < 0 || forward[0] > w - 1 || forward[1] > h - 1) {
                continue;
            }
            nextPts[i * 2] = forward[0];
            nextPts[i * 2 + 1] = forward[1];
            good[i] = true;
            goodCount++;
        }
        if (goodCount < MIN_INLIERS) {
            return new Step(Sim.ID, goodCount / (float) n, true, "lost the subject");
        }

        // Pack the surviving correspondences and run the robust fit.
        double[] src = new double[goodCount * 2];
        double[] dst = new double[goodCount * 2];
        int idx = 0;
        for (int i = 0; i < n; i++) {
            if (good[i]) {
                src[idx * 2] = corners[i * 2];
                src[idx * 2 + 1] = corners[i * 2 + 1];
                dst[idx * 2] = nextPts[i * 2];
                dst[idx * 2 + 1] = nextPts[i * 2 + 1];
                idx++;
            }
        }
        boolean[] inlier = new boolean[goodCount];
        Sim sim = ransac(src, dst, goodCount, inlier);
        int inliers = 0;
        for (boolean b : inlier) {
            if (b) {
                inliers++;
            }
        }
        // Divides by all detected corners, not only the tracked ones.
        float confidence = inliers / (float) n;
        // Inliers must also reach 40% of the tracked pairs: with 30 tracked, at least 12 are
        // needed.
        if (sim == null || inliers < MIN_INLIERS || inliers < goodCount * 0.4) {
            return new Step(Sim.ID, confidence, true, "the motion didn't add up");
        }
        double s = sim.scale();
        double rot = Math.abs(sim.angle());
        // 0.8 and 1.25 are reciprocals, so shrinking and growing get symmetric limits.
        if (s < 0.8 || s > 1.25 || rot > Math.toRadians(20)) {
            // Scale or rotation outside the accepted bounds is treated as a tracking failure.
            return new Step(Sim.ID, confidence, true, "implausible jump");
        }
        return new Step(sim, confidence, false, null);
    }

    // ---------- pyramid -------------------------------------------------------

    private float[][] pyramid(byte[] luma) {
        // Level 0 is the raw unsigned luma as floats; each higher level halves both dimensions by
        // averaging 2×2 blocks.
        float[][] pyr = new float[levels][];
        pyr[0] = new float[w * h];
        for (int i = 0; i < w * h; i++) {
            pyr[0][i] = luma[i] & 0xFF;
        }
        for (int l = 1; l < levels; l++) {
            // Integer halving drops an odd last row or column: a 101-wide level gives a 50-wide
            // next level.
            int lw = levelWidth(l - 1) / 2;
            int lh = levelHeight(l - 1) / 2;
            float[] prev = pyr[l - 1];
            float[] cur = new float[lw * lh];
            int pw = levelWidth(l - 1);
            for (int y = 0; y < lh; y++) {
                for (int x = 0; x < lw; x++) {
                    int sx = x * 2, sy = y * 2;
                    float v = prev[sy * pw + sx] + prev[sy * pw + sx + 1]
                            + prev[(sy + 1) * pw + sx] + prev[(sy + 1) * pw + sx + 1];
                    cur[y * lw + x] = v * 0.25f;
                }
            }
            pyr[l] = cur;
        }
        return pyr;
    }

    /**
     * w >> level equals repeated integer halving, so this matches the sizes pyramid builds.
     */
    private int levelWidth(int level) {
        return w >> level;
    }

    private int levelHeight(int level) {
        return h >> level;
    }

    /**
     * Clamps the point so x0 + 1 and y0 + 1 stay inside the image, then blends the four
     * neighbours; at x = 3.25 a row gives 0.75·img[3] + 0.25·img[4].
     */
    private static float sampleBilinear(float[] img, int w, int h, float x, float y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > w - 1.001f) {
            x = w - 1.001f;
        }
        if (y > h - 1.001f) {
            y = h - 1.001f;
        }
        int x0 = (int) x;
        int y0 = (int) y;
        float fx = x - x0;
        float fy = y - y0;
        int i = y0 * w + x0;
        float a = img[i] * (1 - fx) + img[i + 1] * fx;
        float b = img[i + w] * (1 - fx) + img[i + w + 1] * fx;
        return a * (1 - fy) + b * fy;
    }

    // ---------- corners -------------------------------------------------------

    private float[] corners(float[] img, byte[] region) {
        // One corner at most per 6×6 cell; the grid has ceil(w/6) × ceil(h/6) cells.
        int stride = 6;
        final int grid = ((w + stride - 1) / stride) * ((h + stride - 1) / stride);
        float[] response = new float[grid];
        int[] pos = new int[grid];
        // -1 marks a cell with no candidate pixel.
        Arrays.fill(pos, -1);
        // The 5-px margin keeps the 3×3 gradient neighbourhood, which reaches 2 px out, inside the
        // image. The region mask is indexed like the image.
        for (int y = 5; y < h - 5; y++) {
            for (int x = 5; x < w - 5; x++) {
                int idx = y * w + x;
                if (region[idx] == 0) continue;
                float ixx = 0, iyy = 0, ixy = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int p = idx + oy * w + ox;
                        // Central differences at the neighbour p, which reach one pixel beyond it.
                        float gx = (img[p + 1] - img[p - 1]) * 0.5f;
                        float gy = (img[p + w] - img[p - w]) * 0.5f;
                        ixx += gx * gx;
                        ixy += gx * gy;
                        iyy += gy * gy;
                    }
                }
                float trace = ixx + iyy;
                // Smaller eigenvalue of the 2×2 structure tensor: trace/2 minus the root of
                // trace²/4 − det, with the radicand clamped at zero to absorb rounding.
                float r = (float) (trace / 2 - Math.sqrt(Math.max(0, trace * trace / 4 - (ixx * iyy - ixy * ixy))));
                // For w = 100 there are 17 columns, so x = 37, y = 20 falls in cell 3·17 + 6 = 57.
                int cell = (y / stride) * ((w + stride - 1) / stride) + (x / stride);
                if (r > response[cell]) {
                    response[cell] = r;
                    pos[cell] = idx;
                }
            }
        }
        Integer[] order = new Integer[grid];
        for (int i = 0; i < grid; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Float.compare(response[b], response[a]));
        // A cell must reach at least 4 and at least 1% of the strongest response.
        float threshold = grid > 0 ? Math.max(4f, response[order[0]] * 0.01f) : 4f;
        List<Integer> points = new ArrayList<>();
        // Cells are sorted by descending response, so the loop ends at the first weak or empty
        // cell.
        for (int i = 0; i < grid && response[order[i]] >= threshold && pos[order[i]] >= 0; i++) {
            points.add(pos[order[i]]);
            if (points.size() >= MAX_POINTS) {
                break;
            }
        }
        float[] out = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            // Turns linear indices back into integer pixel coordinates.
            out[i * 2] = points.get(i) % w;
            out[i * 2 + 1] = points.get(i) / w;
        }
        return out;
    }

    // ---------- Lucas-Kanade --------------------------------------------------

    private float[] trackPoint(float[][] prevPyr, float[][] curPyr, float x, float y) {
        // dx, dy hold the running displacement in the pixel units of the level being processed.
        float dx = 0, dy = 0;
        // Coarse to fine: starts at the smallest level, where motion is smallest in pixels.
        for (int l = levels - 1; l >= 0; l--) {
            int lw = levelWidth(l), lh = levelHeight(l);
            float scale = 1f / (1 << l);
            // The point scaled into this level's coordinates.
            float px = x * scale, py = y * scale;
            float[] pimg = prevPyr[l];
            float[] cimg = curPyr[l];
            float ixx = 0, iyy = 0, ixy = 0;
            // The template patch and its gradients come from the previous frame and stay fixed
            // through the iterations, so the normal matrix is built once per level.
            final int side = 2 * WIN + 1;
            float[] ix = new float[side * side];
            float[] iy = new float[side * side];
            float[] tmpl = new float[side * side];
            int k = 0;
            for (int j = -WIN; j <= WIN; j++) {
                for (int i = -WIN; i <= WIN; i++) {
                    float sx = px + i, sy = py + j;
                    float gx = (sampleBilinear(pimg, lw, lh, sx + 1, sy) - sampleBilinear(pimg, lw, lh, sx - 1, sy)) * 0.5f;
                    float gy = (sampleBilinear(pimg, lw, lh, sx, sy + 1) - sampleBilinear(pimg, lw, lh, sx, sy - 1)) * 0.5f;
                    ix[k] = gx;
                    iy[k] = gy;
                    tmpl[k] = sampleBilinear(pimg, lw, lh, sx, sy);
                    k++;
                    ixx += gx * gx;
                    ixy += gx * gy;
                    iyy += gy * gy;
                }
            }
            float det = ixx * iyy - ixy * ixy;
            // A near-singular normal matrix means the window has no usable texture.
            if (det < 1e-3f) {
                return null; // no texture here at this scale
            }
            float gx = 0, gy = 0;
            // Up to 12 steps, each solving the 2×2 normal system by Cramer's rule; gx, gy
            // accumulate the refinement found at this level.
            for (int iter = 0; iter < 12; iter++) {
                float mx = 0, my = 0;
                k = 0;
                for (int j = -WIN; j <= WIN; j++) {
                    for (int i = -WIN; i <= WIN; i++) {
                        float sx = px + i + dx + gx;
                        float sy = py + j + dy + gy;
                        float err = tmpl[k] - sampleBilinear(cimg, lw, lh, sx, sy);
                        mx += ix[k] * err;
                        my += iy[k] * err;
                        k++;
                    }
                }
                float ux = (iyy * mx - ixy * my) / det;
                float uy = (ixx * my - ixy * mx) / det;
                gx += ux;
                gy += uy;
                // Stops once a step moves less than 0.03 px.
                if (ux * ux + uy * uy < 9e-4f) {
                    break;
                }
            }
            dx += gx;
            dy += gy;
            // Doubling converts the displacement into the next finer level's pixel units; level 0
            // keeps its own units.
            if (l > 0) {
                dx *= 2;
                dy *= 2;
            }
        }
        float nx = x + dx, ny = y + dy;
        if (Float.isNaN(nx) || Float.isNaN(ny)) {
            return null;
        }
        return new float[] {nx, ny};
    }

    // ---------- similarity fit ------------------------------------------------

    /** Exact two-point solution: the similarity mapping {src0,src1} onto {dst0,dst1}. */
    private static Sim fromTwoPoints(double s0x, double s0y, double s1x, double s1y,
                                     double d0x, double d0y, double d1x, double d1y) {
        // With the segment between the points as a complex number, a + ib is the destination
        // segment divided by the source segment; coincident source points give null.
        double svx = s1x - s0x, svy = s1y - s0y;
        double dvx = d1x - d0x, dvy = d1y - d0y;
        double norm2 = svx * svx + svy * svy;
        if (norm2 < 1e-6) {
            return null;
        }
        double a = (svx * dvx + svy * dvy) / norm2;
        double b = (svx * dvy - svy * dvx) / norm2;
        // The translation puts src0 exactly on dst0.
        double tx = d0x - (a * s0x - b * s0y);
        double ty = d0y - (b * s0x + a * s0y);
        return new Sim(a, b, tx, ty);
    }

    /** Least-squares similarity over the inlier-flagged pairs. */
    private static Sim fitLeastSquares(double[] src, double[] dst, int n, boolean[] inlier) {
        // Centres both point sets, solves a and b from the centred pairs, then maps one centroid
        // onto the other; src (0,0),(2,0) and dst (1,1),(1,3) give a = 0, b = 1, tx = 1, ty = 1, a
        // quarter turn.
        double scx = 0, scy = 0, dcx = 0, dcy = 0, cnt = 0;
        int m = 0;
        for (int i = 0; i < n; i++) {
            if (inlier[i]) {
                scx += src[i * 2];
                scy += src[i * 2 + 1];
                dcx += dst[i * 2];
                dcy += dst[i * 2 + 1];
                cnt++;
                m++;
            }
        }
        // Fewer than two flagged pairs give null.
        if (m < 2) {
            return null;
        }
        scx /= cnt;
        scy /= cnt;
        dcx /= cnt;
        dcy /= cnt;
        double numA = 0, numB = 0, den = 0;
        for (int i = 0; i < n; i++) {
            if (inlier[i]) {
                double sx = src[i * 2] - scx, sy = src[i * 2 + 1] - scy;
                double ddx = dst[i * 2] - dcx, ddy = dst[i * 2 + 1] - dcy;
                numA += sx * ddx + sy * ddy;
                numB += sx * ddy - sy * ddx;
                den += sx * sx + sy * sy;
            }
        }
        // All flagged source points coincide, so only the centroid translation is returned.
        if (den < 1e-6) {
            return new Sim(1, 0, dcx - scx, dcy - scy);
        }
        double a = numA / den;
        double b = numB / den;
        return new Sim(a, b, dcx - (a * scx - b * scy), dcy - (b * scx + a * scy));
    }

    /**
     * Distance between the source point mapped by s and its destination point.
     */
    private static double pointError(Sim s, double sx, double sy, double dx, double dy) {
        double px = s.a * sx - s.b * sy + s.tx;
        double py = s.b * sx + s.a * sy + s.ty;
        return Math.hypot(px - dx, py - dy);
    }

    /** Robust similarity fit; {@code inlier[i]} is set for the correspondences that agree. */
    static Sim ransac(double[] src, double[] dst, int n, boolean[] inlier) {
        // The fixed seed makes every call draw the same index sequence, so the same input gives
        // the same result.
        Random rng = new Random(12345);
        // Inlier distance in pixels.
        double threshold = 1.5;
        Sim best = null;
        int bestCount = -1;
        int iterations = 80;
        for (int it = 0; it < iterations; it++) {
            // Each of the 80 draws picks two indices; a draw that repeats an index or hits
            // coincident points uses up an iteration without a candidate.
            int i1 = rng.nextInt(n);
            int i2 = rng.nextInt(n);
            if (i1 == i2) {
                continue;
            }
            Sim candidate = fromTwoPoints(
                    src[i1 * 2], src[i1 * 2 + 1], src[i2 * 2], src[i2 * 2 + 1],
                    dst[i1 * 2], dst[i1 * 2 + 1], dst[i2 * 2], dst[i2 * 2 + 1]);
            if (candidate == null) {
                continue;
            }
            int count = 0;
            for (int i = 0; i < n; i++) {
                if (pointError(candidate, src[i * 2], src[i * 2 + 1], dst[i * 2], dst[i * 2 + 1]) < threshold) {
                    count++;
                }
            }
            // The strict comparison keeps the earliest candidate among ties.
            if (count > bestCount) {
                bestCount = count;
                best = candidate;
            }
        }
        // With no valid draw, all pairs are fitted by least squares, which can itself return null.
        if (best == null) {
            Arrays.fill(inlier, true);
            return fitLeastSquares(src, dst, n, inlier);
        }
        // Flags first come from the best two-point model, then are reset from the refined model so
        // they match what is returned.
        for (int i = 0; i < n; i++) {
            inlier[i] = pointError(best, src[i * 2], src[i * 2 + 1], dst[i * 2], dst[i * 2 + 1]) < threshold;
        }
        Sim refined = fitLeastSquares(src, dst, n, inlier);
        if (refined == null) {
            // Keeps the two-point model when the refit has too few flagged pairs.
            return best;
        }
        for (int i = 0; i < n; i++) {
            inlier[i] = pointError(refined, src[i * 2], src[i * 2 + 1], dst[i * 2], dst[i * 2 + 1]) < threshold;
        }
        return refined;
    }

    // ---------- warp ----------------------------------------------------------

    /** Inverse-map warp by {@code sim}; pixels that fall outside the source become 0. */
    static byte[] warp(byte[] src, int w, int h, Sim sim, byte[] out) {
        // A supplied out buffer, at least w * h long, is overwritten and returned; otherwise a new
        // one is allocated.
        if (out == null) {
            out = new byte[w * h];
        }
        // Each output pixel copies the source pixel that the inverse transform maps it to.
        Sim inv = sim.inverse();
        for (int y = 0; y < h; y++) {
            // Row-constant parts of inv(x, y) = (a·x − b·y + tx, b·x + a·y + ty), so the inner
            // loop adds only the x terms.
            double baseX = -inv.b * y + inv.tx;
            double baseY = inv.a * y + inv.ty;
            for (int x = 0; x < w; x++) {
                // Nearest-neighbour sampling by rounding.
                int sx = (int) Math.round(inv.a * x + baseX);
                int sy = (int) Math.round(inv.b * x + baseY);
                out[y * w + x] = (sx < 0 || sy < 0 || sx >= w || sy >= h) ? 0 : src[sy * w + sx];
            }
        }
        return out;
    }

    /** Threshold mask levels into a 0/1 mask at {@code level}, then erode it {@code passes} times. */
    static byte[] trusted(byte[] levels, int w, int h, int level, int passes) {
        byte[] mask = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            // 1 where the mask level, read unsigned, is at least level.
            mask[i] = (byte) ((levels[i] & 0xFF) >= level ? 1 : 0);
        }
        // Each pass keeps a pixel only if it and its four direct neighbours are set, shrinking the
        // mask by one pixel; because next starts zeroed, the outer one-pixel border is 0 after any
        // pass.
        for (int p = 0; p < passes; p++) {
            byte[] next = new byte[w * h];
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    int idx = y * w + x;
                    next[idx] = (byte) (mask[idx] != 0 && mask[idx - 1] != 0 && mask[idx + 1] != 0
                            && mask[idx - w] != 0 && mask[idx + w] != 0 ? 1 : 0);
                }
            }
            mask = next;
        }
        return mask;
    }
}
