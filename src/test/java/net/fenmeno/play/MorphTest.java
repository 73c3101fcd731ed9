/*
 * Checks Morph's grid operations on small boolean masks written as strings. These cover L1 and
 * chamfer distances, diamond-shaped dilation, erosion and opening, connected labelling, and flood
 * fills from the border or from seeds. Every grid is row-major, so index i is column i % w and row
 * i / w.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import org.junit.Test;

public class MorphTest {
    /** Rows of '#' (true) and '.' (false). */
    static boolean[] m(String... rows) {
        // The width is taken from rows[0], so every row has to have the same length.
        boolean[] b = new boolean[rows.length * rows[0].length()];
        for (int i = 0; i < b.length; i++) b[i] = rows[i / rows[0].length()].charAt(i % rows[0].length()) == '#';
        return b;
    }

    static int count(boolean[] b) {
        int n = 0;
        for (boolean x : b) if (x) n++;
        return n;
    }

    @Test public void distancesCountL1StepsToTheEdgeOrTheOtherSide() {
        boolean[] full = m("#####", "#####", "#####", "#####", "#####");
        // On a full 5x5 block the border row is 1, index 6 at (1,1) is 2, and the centre index 12
        // is 3, because stepping off the grid counts as reaching outside.
        int[] in = Morph.l1Inside(full, 5, 5);
        // The grid edge counts as outside.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, java.util.Arrays.copyOfRange(in, 0, 5));
        assertEquals(2, in[6]);
        assertEquals(3, in[12]);
        // A false cell is at distance 0.
        assertEquals(0, Morph.l1Inside(m("#.#"), 3, 1)[1]);
        // From the single true cell at (0,0), index 11 at (3,2) is 3 + 2 = 5 steps away, and the
        // true cell itself is 0.
        int[] to = Morph.l1To(m("#...", "....", "...."), 4, 3);
        assertEquals(5, to[11]);
        assertEquals(0, to[0]);
        // With no true cell anywhere, every cell stays at INF.
        assertEquals(Morph.INF, Morph.l1To(new boolean[6], 3, 2)[4]);
        // Chamfer 3-4: orthogonal neighbours of a hole 1, diagonal 4/3; no hole at all is sealed.
        float[] edt = Morph.edtInside(m("###", "#.#", "###"), 3, 3);
        assertEquals(1f, edt[1], 1e-6);
        assertEquals(4f / 3, edt[0], 1e-6);
        // Unlike l1Inside, the grid edge does not act as a hole here: the centre of a full block
        // stays at 1e6.
        assertEquals(1e6f, Morph.edtInside(full, 5, 5)[12], 0);
    }

    @Test public void dilateErodeAndOpenWorkInDiamonds() {
        boolean[] dot = m(".....", ".....", "..#..", ".....", ".....");
        // Radius 0 leaves the dot as it is, radii 1 and 2 give diamonds of 5 and 13 cells, and an
        // empty mask stays empty at any radius.
        assertEquals(1, count(Morph.dilate(dot, 5, 5, 0)));
        assertEquals(5, count(Morph.dilate(dot, 5, 5, 1)));
        assertEquals(13, count(Morph.dilate(dot, 5, 5, 2)));
        assertEquals(0, count(Morph.dilate(new boolean[25], 5, 5, 3)));
        boolean[] block = m(".....", ".###.", ".###.", ".###.", ".....");
        // Eroding the 3x3 block by one leaves only its centre, the same mask as dot. Radius 0
        // leaves the block unchanged.
        assertArrayEquals(dot, Morph.erode(block, 5, 5, 1));
        assertArrayEquals(block, Morph.erode(block, 5, 5, 0));
        // Opening drops the block's corners and the tip of a spur, keeping what lies next to its core.
        boolean[] spur = m(".......", ".......", "..###..", "..#####", "..###..", ".......", ".......");
        // Erosion keeps only (3,3) and (4,3). Growing them back restores their four-neighbours, so
        // (2,2), (2,4) and the tip (6,3) are lost while (4,2), (4,4) and (5,3) survive.
        assertArrayEquals(m(".......", ".......", "...##..", "..####.", "...##..", ".......", "......."), Morph.open(spur, 7, 7, 1));
    }

    @Test public void labelsAndReachFollowTheirConnectivity() {
        boolean[] diag = m("#..", ".#.", "..#");
        int[] lab = new int[9];
        // The diagonal line is three components when the flag is false and one when it is true.
        // Labels start at 1, and background cells get 0.
        assertEquals(3, Morph.label(diag, 3, 3, false, lab));
        assertEquals(1, Morph.label(diag, 3, 3, true, lab));
        assertEquals(1, lab[8]);
        assertEquals(0, lab[1]);
        // A closed ring keeps its middle unreached; a diagonal gap does not let the fill through.
        boolean[] ring = m(".....", ".###.", ".#.#.", ".###.", ".....");
        // The fill from the border reaches only the 16 border cells. The ring's cells and its hole
        // stay unreached.
        boolean[] out = Morph.reachFromBorder(ring, 5, 5);
        assertFalse(out[12]);
        assertFalse(out[6]);
        assertTrue(out[0]);
        assertEquals(16, count(out));
        boolean[] leaky = m(".....", ".##..", ".#.#.", "..##.", ".....");
        // Every four-neighbour of the centre is set, and the openings at (3,1) and (1,3) touch the
        // inside only at corners, so the border fill cannot get in. A seed placed at the centre
        // marks it directly.
        assertFalse(Morph.reachFromBorder(leaky, 5, 5)[12]);
        assertTrue(Morph.reachFromSeeds(leaky, 5, 5, m(".....", ".....", "..#..", ".....", "....."))[12]);
    }
}
