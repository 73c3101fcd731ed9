/*
 * Checks MaskPost.clean, which takes a sequence of W x H byte masks and returns one cleaned mask
 * per frame, along with its dilate helper. frame builds a 20x20 mask with one filled rectangle,
 * and at reads a cell back as 0..255.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import org.junit.Test;

public class MaskPostTest {
    static final int W = 20, H = 20;

    static byte[] frame(int x0, int y0, int x1, int y1, int v) {
        byte[] f = new byte[W * H];
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) f[y * W + x] = (byte) v;
        return f;
    }

    /**
     * Masking with 0xff reads the signed byte as unsigned, so 255 comes back as 255 rather than
     * -1.
     */
    static int at(byte[] f, int x, int y) { return f[y * W + x] & 0xff; }

    @Test public void specksGoSoftEdgesNearTheSubjectStayAndAVanishedSubjectLeavesNoTrail() {
        // An empty sequence gives an empty result rather than an error.
        assertEquals(0, MaskPost.clean(new byte[0][], W, H).length);
        // One frame: the larger blob is kept, a faint edge next to it survives, one far off does not.
        byte[] one = frame(2, 2, 10, 10, 255);
        // A column of 100 at x = 10 touches the 8x8 block. The single 100 at (15,15) and the 3x3
        // block at 2..4 by 14..16 stand apart from it.
        for (int y = 2; y < 10; y++) one[y * W + 10] = (byte) 100;
        one[15 * W + 15] = (byte) 100;
        for (int y = 14; y < 17; y++) for (int x = 2; x < 5; x++) one[y * W + x] = (byte) 255;
        byte[] out = MaskPost.clean(new byte[][]{one}, W, H)[0];
        assertEquals(255, at(out, 5, 5));
        assertEquals(100, at(out, 10, 5));
        assertEquals(0, at(out, 15, 15));
        // (3,15) lies in the separate 3x3 block, which is cleared even though it is fully on.
        assertEquals(0, at(out, 3, 15));
        // A steady subject with a speck in the middle frame only: the speck is dropped there,
        // since it does not touch the subject of the frame before.
        byte[] speck = frame(2, 2, 10, 10, 255);
        for (int y = 14; y < 18; y++) for (int x = 14; x < 18; x++) speck[y * W + x] = (byte) 255;
        byte[][] run = MaskPost.clean(new byte[][]{frame(2, 2, 10, 10, 255), speck, frame(2, 2, 10, 10, 255)}, W, H);
        assertEquals(255, at(run[1], 5, 5));
        assertEquals(0, at(run[1], 15, 15));
        // The subject moves on by 3 as a larger blob appears away from it: the attached one is
        // kept over the larger one.
        byte[] next = frame(5, 2, 13, 10, 255);
        // Rows 14..19 are fully on, 120 cells against the subject's 64, yet that larger blob is
        // dropped in favour of the one attached to the subject.
        for (int p = 14 * W; p < W * H; p++) next[p] = (byte) 255;
        byte[][] moved = MaskPost.clean(new byte[][]{frame(2, 2, 10, 10, 255), next}, W, H);
        // x = 12 lies only in the moved subject, so a value there shows that the shifted block was
        // kept.
        assertTrue(at(moved[1], 12, 5) > 0);
        assertEquals(0, at(moved[1], 10, 17));
        // Gone in the last frame: it snaps to empty, no ghost trail.
        byte[][] gone = MaskPost.clean(new byte[][]{frame(2, 2, 10, 10, 255), frame(2, 2, 10, 10, 255), new byte[W * H]}, W, H);
        for (byte b : gone[2]) assertEquals(0, b);
        // The middle frame keeps its subject above half strength even though the next frame is
        // empty.
        assertTrue(at(gone[1], 5, 5) > 128);
    }

    @Test public void dilateGrowsByFourNeighboursPerStep() {
        boolean[] dot = new boolean[25];
        dot[12] = true;
        // A zero radius returns the same array, not a copy.
        assertSame(dot, MaskPost.dilate(dot, 5, 5, 0));
        int n = 0;
        for (boolean b : MaskPost.dilate(dot, 5, 5, 2)) if (b) n++;
        // Two steps of four-neighbour growth from the centre of a 5x5 grid give a diamond of 1 + 4
        // + 8 = 13 cells. One step never reaches the diagonal cell 6.
        assertEquals(13, n);
        assertFalse(MaskPost.dilate(dot, 5, 5, 1)[6]);
    }
}
