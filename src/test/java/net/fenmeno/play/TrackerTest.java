/*
 * Checks Tracker's pieces against inputs with known answers. Sim maps x' = a·x − b·y + tx, y' =
 * b·x + a·y + ty, and is tested for composition, inverse and angle. warp and the trusted mask are
 * tested on tiny grids. step estimates the motion between two greyscale frames under a mask and
 * says why it gives up, and ransac fits a Sim to matched points while flagging the ones that
 * disagree; texture supplies frames whose shift and zoom are known in advance.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TrackerTest {
    /** A smooth texture with corners everywhere (f scales its detail), moved by (dx, dy) and
     *  zoomed by z about the middle. */
    static byte[] texture(int w, int h, double dx, double dy, double z, double f) {
        byte[] g = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // (u, v) is the point of the base pattern shown at (x, y): the zoom is undone
                // about the centre and the move subtracted. With z = 1 and dx = 2, pixel 10 shows
                // what pixel 8 shows unmoved, so content slides right by dx.
                double u = (x - w / 2.0) / z + w / 2.0 - dx, v = (y - h / 2.0) / z + h / 2.0 - dy;
                // Values stay within 128 ± 100, so 28 to 228; the byte cast turns those above 127
                // negative, so they must be read back with & 0xff.
                g[y * w + x] = (byte) (128 + 60 * Math.sin(u * .5 * f) * Math.cos(v * .4 * f) + 40 * Math.sin((u + 2 * v) * .3 * f));
            }
        return g;
    }

    @Test public void similaritiesComposeInvertAndWarp() {
        Tracker.Sim rot = new Tracker.Sim(0, 1, 0, 0), move = new Tracker.Sim(1, 0, 1, 0);
        Tracker.Sim both = rot.after(move);
        // after applies move first: (x, y) goes to (x + 1, y), then rot turns it to (−y, x + 1),
        // which is a = 0, b = 1, tx = 0, ty = 1.
        assertArrayEquals(new float[]{0, 1, 0, 1}, both.toArray(), 1e-6f);
        // Scale 2 with shift 4 inverts to scale 0.5 with shift −4 / 2 = −2.
        assertArrayEquals(new float[]{.5f, 0, -2, 0}, new Tracker.Sim(2, 0, 4, 0).inverse().toArray(), 1e-6f);
        Tracker.Sim s = new Tracker.Sim(1.1, .3, 5, -2);
        assertArrayEquals(Tracker.Sim.ID.toArray(), s.after(s.inverse()).toArray(), 1e-6f);
        // The angle is that of (a, b) = (0, 1), a quarter turn.
        assertEquals(Math.PI / 2, rot.angle(), 1e-9);
        byte[] src = new byte[16];
        for (int i = 0; i < 16; i++) src[i] = (byte) (i + 1);
        // A shift by (2, 1): each output pixel takes the source pixel 2 left and 1 up, and pixels
        // with no source are 0. For example, output (2, 1), index 6, gets source (0, 0), which is
        // 1.
        byte[] out = Tracker.warp(src, 4, 4, Tracker.Sim.of(new float[]{1, 0, 2, 1}), null);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 5, 6, 0, 0, 9, 10}, out);
        byte[] flat = new byte[25];
        Arrays.fill(flat, (byte) 200);
        // On a flat 5 × 5 frame at 200, this call leaves the corner at 0 and sets (1, 1) and the
        // centre to 1, while the call with 201 and 0 leaves the centre at 0.
        byte[] t = Tracker.trusted(flat, 5, 5, 128, 1);
        assertEquals(0, t[0]);
        assertEquals(1, t[6]);
        assertEquals(1, t[12]);
        assertEquals(0, Tracker.trusted(flat, 5, 5, 201, 0)[12]);
    }

    @Test public void stepFollowsAMoveAndReportsWhyItLoses() {
        int w = 96, h = 96;
        byte[] all = new byte[w * h];
        Arrays.fill(all, (byte) 1);
        Tracker tr = new Tracker(w, h);
        byte[] a = texture(w, h, 0, 0, 1, 1);
        // The second frame is the first moved by (2, 1), so the fit should be a pure shift of that
        // size; why serves as the failure message.
        Tracker.Step st = tr.step(a, texture(w, h, 2, 1, 1, 1), all);
        assertFalse(st.why, st.lost);
        assertEquals(2, st.sim.tx, .1);
        assertEquals(1, st.sim.ty, .1);
        assertEquals(1, st.sim.scale(), .01);
        assertTrue(st.confidence > .5f);
        byte[] inverted = a.clone();
        for (int i = 0; i < inverted.length; i++) inverted[i] = (byte) (255 - (a[i] & 0xff));
        // Every pixel flipped to 255 minus its value is rejected as a scene cut rather than
        // followed.
        assertEquals("scene cut", tr.step(a, inverted, all).why);
        byte[] flat = new byte[w * h];
        Arrays.fill(flat, (byte) 90);
        Tracker.Step none = tr.step(flat, flat, all);
        assertTrue(none.lost);
        assertEquals("not enough detail on the subject", none.why);
        // On giving up, step returns the Sim.ID object itself, not an equal copy.
        assertSame(Tracker.Sim.ID, none.sim);
        // An all-zero mask over a detailed picture is refused for the same reason as a flat
        // picture.
        assertEquals("not enough detail on the subject", tr.step(a, a, new byte[w * h]).why);
        // A smoother picture zoomed by 1.2 is followed; by 1.3 it is more than a step may do.
        assertEquals(1.2, tr.step(texture(w, h, 0, 0, 1, .3), texture(w, h, 0, 0, 1.2, .3), all).sim.scale(), .01);
        assertEquals("implausible jump", tr.step(texture(w, h, 0, 0, 1, .3), texture(w, h, 0, 0, 1.3, .3), all).why);
    }

    @Test public void ransacFitsTheAgreeingPointsAndFlagsTheRest() {
        // Scale 1.05 and a 0.1 rad turn, with shift (3, −4).
        Tracker.Sim truth = new Tracker.Sim(1.05 * Math.cos(.1), 1.05 * Math.sin(.1), 3, -4);
        int n = 24;
        double[] src = new double[n * 2], dst = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double x = (i * 37) % 50, y = (i * 11) % 40;
            src[2 * i] = x;
            src[2 * i + 1] = y;
            // Points 20 to 23 get an extra 15 in x, which makes them the only ones that disagree
            // with truth.
            dst[2 * i] = truth.a * x - truth.b * y + truth.tx + (i >= 20 ? 15 : 0);
            dst[2 * i + 1] = truth.b * x + truth.a * y + truth.ty;
        }
        boolean[] in = new boolean[n];
        Tracker.Sim fit = Tracker.ransac(src, dst, n, in);
        assertArrayEquals(truth.toArray(), fit.toArray(), 1e-4f);
        // in marks exactly the first 20 points as agreeing.
        for (int i = 0; i < n; i++) assertEquals(i < 20, in[i]);
    }
}
