/*
 * Checks PlainKey's keying of drawings on plain paper, its tile copying between frames and its
 * run-length codec. Pixels are ARGB ints, while distances and masks are bytes on a W x W grid. The
 * fixture is white paper with a black square outline over rows and columns 5..14, which encloses
 * 8x8 cells of paper.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlainKeyTest {
    static final int W = 20, N = W * W;

    /** White paper with a black square outline over cells 5..14. */
    static int[] drawing() {
        int[] px = new int[N];
        Arrays.fill(px, 0xFFFFFFFF);
        for (int i = 5; i < 15; i++) {
            // The chained assignment draws the top and bottom rows and the left and right columns
            // of the square in one pass.
            px[5 * W + i] = px[14 * W + i] = px[i * W + 5] = px[i * W + 14] = 0xFF000000;
        }
        return px;
    }

    static int count(byte[] b) {
        int n = 0;
        // Signed bytes are summed, so a mask of 1s counts its set cells, while bytes above 127
        // would count as negative.
        for (byte x : b) n += x;
        return n;
    }

    @Test public void backdropIsTheBorderMedianWithItsShareOfNearPixels() {
        int[] px = new int[16 * 16];
        Arrays.fill(px, 0xFFF0E0D0);
        // The top row turns dark: 16 of the 112 frame pixels (2 deep) are far from the median.
        for (int x = 0; x < 16; x++) px[x] = 0xFF101010;
        // The backdrop is each channel's median over the 2-deep border: 0xF0, 0xE0, 0xD0. The
        // fourth value, 86, is 96 near pixels out of 112 as a rounded percentage.
        assertArrayEquals(new int[]{0xF0, 0xE0, 0xD0, 86}, PlainKey.backdrop(px, 16, 16));
        // Alpha is ignored. The second pixel differs by 5, 0 and 16 and gives 16, and black gives
        // 240; both match the largest channel difference.
        byte[] d = PlainKey.dist(new int[]{0xFFF0E0D0, 0x00F5E0C0, 0xFF000000}, new int[]{0xF0, 0xE0, 0xD0});
        assertEquals(0, d[0]);
        assertEquals(16, d[1]);
        assertEquals(240, d[2] & 0xff);
    }

    @Test public void maskKeepsWhatTheBackdropEnclosesAndSeedsOverrideIt() {
        byte[] d = PlainKey.dist(drawing(), new int[]{255, 255, 255});
        // Paper touching the frame is background; the enclosed paper counts as the drawing.
        byte[] fg = PlainKey.mask(d, W, W, 4, null);
        // The 36 outline cells plus the 64 enclosed paper cells make 100.
        assertEquals(100, count(fg));
        assertEquals(1, fg[10 * W + 10]);
        assertEquals(0, fg[0]);
        float inside = PlainKey.gapArea(d, W, W, 4, .5f, .5f);
        // gapArea gives 64 of the 400 cells as a fraction of the grid.
        assertEquals(64f / N, inside, 1e-6);
        // An erase seed on the enclosed paper, with its measured area, clears it; one whose area
        // is far off leaves it.
        assertEquals(36, count(PlainKey.mask(d, W, W, 4, List.of(new PlainKey.Seed(.5f, .5f, inside, false)))));
        // Against the measured 0.16, an area of 0.9 leaves all 100 cells, while an area of 0 still
        // clears the enclosed paper back to 36.
        assertEquals(100, count(PlainKey.mask(d, W, W, 4, List.of(new PlainKey.Seed(.5f, .5f, .9f, false)))));
        assertEquals(36, count(PlainKey.mask(d, W, W, 4, List.of(new PlainKey.Seed(.5f, .5f, 0, false)))));
        // A keep seed on the outer paper keeps it; a later erase seed there wins.
        PlainKey.Seed keepOut = new PlainKey.Seed(0, 0, 0, true);
        // Keeping the outer paper turns every cell on, N in all.
        assertEquals(N, count(PlainKey.mask(d, W, W, 4, List.of(keepOut))));
        assertEquals(100, count(PlainKey.mask(d, W, W, 4, List.of(keepOut, new PlainKey.Seed(0, 0, 0, false)))));
        // Next to the outline, the nearest paper run is the outer one; no paper near gives 0.
        assertEquals(300f / N, PlainKey.gapArea(d, W, W, 4, 5 / 19f, .5f), 1e-6);
        // With an all-zero distance and a threshold of -1, no cell counts as paper, so the area is
        // 0.
        assertEquals(0f, PlainKey.gapArea(new byte[N], W, W, -1, .5f, .5f), 0);
    }

    @Test public void steadyCopiesUnchangedTilesAndRleRoundTrips() {
        byte[] out = new byte[32 * 32], prev = new byte[32 * 32], luma = new byte[32 * 32], prevLuma = new byte[32 * 32];
        Arrays.fill(prev, (byte) 1);
        luma[20 * 32 + 20] = 4; // the bottom-right tile changed by more than 3
        luma[0] = 3;            // the top-left one only by 3
        // A cell is copied from prev only when its tile changed by at most 3 in luma. out[0] and
        // out[20] take 1, and the changed cell stays 0.
        PlainKey.steady(out, luma, prev, prevLuma, 32, 32);
        assertEquals(1, out[0]);
        assertEquals(1, out[20]);
        assertEquals(0, out[20 * 32 + 20]);
        byte[] none = new byte[4];
        // With no previous mask nothing is copied, and out stays zero.
        PlainKey.steady(none, luma, null, prevLuma, 2, 2);
        assertEquals(0, count(none));

        byte[] rle = PlainKey.rle(new byte[]{1, 1, 0, 1});
        // Runs are big-endian 16-bit counts that alternate, starting with zeros: 0 zeros, 2 ones,
        // 1 zero, 1 one.
        assertArrayEquals(new byte[]{0, 0, 0, 2, 0, 1, 0, 1}, rle);
        byte[] back = new byte[4];
        PlainKey.unrle(rle, back);
        // Decoding writes 255, read as -1, for set cells rather than the 1 that was encoded.
        assertArrayEquals(new byte[]{-1, -1, 0, -1}, back);
        byte[] long0 = PlainKey.rle(new byte[40_000]);
        // A run over 32767 is split into 32767 zeros (0x7FFF), an empty run of ones, then 7233
        // zeros (0x1C41), 40000 in all.
        assertArrayEquals(new byte[]{0x7F, (byte) 0xFF, 0, 0, 0x1C, 0x41}, long0);
        byte[] big = new byte[40_000];
        big[0] = 9;
        // The 9 in big is overwritten, so decoding leaves no stale values in the covered cells.
        PlainKey.unrle(long0, big);
        assertEquals(0, count(big));
        // A short code leaves the tail to the next run's value; an odd last byte is ignored.
        byte[] tail = new byte[5];
        PlainKey.unrle(new byte[]{0, 2, 7}, tail);
        // The pair {0, 2} writes 2 zeros, the lone 7 is dropped, and the remaining 3 cells take
        // the ones value 255.
        assertArrayEquals(new byte[]{0, 0, -1, -1, -1}, tail);
    }
}
