/*
 * Exercises KeepTrack, which keeps time-stamped key masks on a reduced grid and answers which mask
 * applies at a given time. The first test adds keys with putKey, then fills the tracking arrays
 * (times, keyOf, sims, masks) by hand and reads regions back with regionAt. The second turns keys
 * into JSON click prompts, and the third checks the static drawing, rotation and box helpers. A
 * 640x64 source maps to a 320x32 grid, so every fixture mask has that size.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import android.util.Base64;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepTrackTest {
    /** A 320x32 mask with v over cells x0..x1-1, y0..y1-1. */
    static byte[] box(byte[] m, int x0, int y0, int x1, int y1, int v) {
        // A null mask allocates a fresh zeroed 320x32 grid, so calls can be nested to paint
        // several rectangles onto one array, as the clicks test does.
        if (m == null) m = new byte[320 * 32];
        // End bounds are exclusive, and cells are row-major with a fixed stride of 320.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) m[y * 320 + x] = (byte) v;
        return m;
    }

    @Test public void keysSortMergeWithin20msAndRegionsFollowTheNearestFrame() {
        // The expected grid sizes are 320x180 for a 1920x1080 source and a width of 16 for a
        // 100x2000 one.
        assertEquals(320, new KeepTrack(1920, 1080).mw);
        assertEquals(180, new KeepTrack(1920, 1080).mh);
        assertEquals(16, new KeepTrack(100, 2000).mw);
        KeepTrack kt = new KeepTrack(640, 64);
        byte[] dst = new byte[320 * 32];
        dst[0] = 9;
        // With no keys, regionAt returns -1 and also clears the destination, which is why dst[0]
        // is set to 9 first.
        assertEquals(-1, kt.regionAt(0, dst));
        assertEquals(0, dst[0]);
        byte[] a = box(null, 0, 0, 10, 32, 255), b = box(null, 100, 0, 110, 32, 255), c = box(null, 200, 0, 210, 32, 255);
        // Keys are added out of order. The third, at 119 000 µs, falls within 20 ms of the key at
        // 100 000 and replaces it instead of adding one, which leaves two keys sorted by time.
        kt.putKey(100_000, a);
        kt.putKey(50_000, b);
        kt.tracked = true;
        KeepTrack.Key k = kt.putKey(119_000, c);
        // Adding a key drops the tracked flag. version reaches 3 after three putKey calls, even
        // though one of them merged.
        assertFalse(kt.tracked);
        assertEquals(3, kt.version);
        assertEquals(2, kt.keys.size());
        assertEquals(50_000, kt.keys.get(0).timeUs);
        // keyAt(100 000) finds the merged key, and that key holds the array c itself; 120 000
        // finds no key.
        assertSame(k, kt.keyAt(100_000));
        assertSame(c, k.mask);
        assertNull(kt.keyAt(120_000));
        // Untracked: the nearest key as drawn, the earlier one on a tie.
        assertEquals(1, kt.regionAt(90_000, dst));
        // 90 000 is 10 ms from the merged key and 40 ms from the key at 50 000, so region 1 is
        // chosen. 75 000 is a tie at 25 ms from each key only because the merged key kept the time
        // 100 000.
        assertArrayEquals(c, dst);
        assertEquals(0, kt.regionAt(75_000, dst));
        assertArrayEquals(b, dst);
        // Tracked: the nearest frame's key, moved by its similarity, or its cleaned mask.
        kt.times = new long[]{0, 33_000, 66_000};
        kt.keyOf = new int[]{0, 0, 7};
        kt.sims = new float[][]{Tracker.Sim.ID.toArray(), Tracker.Sim.ID.toArray(), new float[]{1, 0, 5, 0}};
        kt.tracked = true;
        assertEquals(1, kt.regionAt(50_000, dst));
        // A set cell reads -1 because 255 is stored in a signed byte. Cells 209 and 214 are inside
        // the moved mask and 204 is outside it.
        assertEquals(-1, dst[209]);
        assertEquals(-1, dst[214]);
        assertEquals(0, dst[204]);
        // 49 000 is nearer the frame at 33 000 (16 ms against 17 ms), whose similarity is the
        // identity, so mask b comes back unchanged.
        assertEquals(0, kt.regionAt(49_000, dst));
        assertArrayEquals(b, dst);
        // When masks holds an entry for the nearest frame, that mask is returned instead of a
        // moved key mask: at 40 000 the frame at 33 000 supplies a.
        kt.masks = new byte[][]{null, a, null};
        assertEquals(0, kt.regionAt(40_000, dst));
        assertArrayEquals(a, dst);
    }

    @Test public void clicksGiveBoxPositiveAndNegativePointsPerKey() throws Exception {
        KeepTrack kt = new KeepTrack(640, 64);
        // A sure block with a 4x4 hole, and a removed blob beside it; an empty key is left out.
        byte[] m = box(box(box(null, 10, 8, 30, 24, KeepTrack.SURE), 18, 14, 22, 18, 0), 100, 10, 105, 15, KeepTrack.REMOVED);
        // The first key has a sure block at x 10..29, y 8..23, with a zeroed hole at 18..21 by
        // 14..17, and a removed 5x5 blob at 100..104 by 10..14.
        kt.putKey(0, m);
        // An all-zero key produces no entry, so three keys give two JSON objects.
        kt.putKey(1_000_000, new byte[320 * 32]);
        // Mostly inside cells with a small strong patch: the main click goes in the patch.
        kt.putKey(2_000_000, box(box(null, 40, 0, 80, 32, 100), 200, 10, 210, 20, 210));
        JSONArray out = kt.clicks();
        assertEquals(2, out.length());
        JSONObject s = out.getJSONObject(0);
        assertEquals(0, s.getLong("timeUs"));
        assertEquals(320, s.getInt("w"));
        JSONArray bx = s.getJSONArray("box");
        // Box values are cell bounds divided by the grid size, with right and bottom as exclusive
        // ends: 10/320, 8/32, 30/320, 24/32.
        assertEquals(10 / 320.0, bx.getDouble(0), 1e-9);
        assertEquals(8 / 32.0, bx.getDouble(1), 1e-9);
        assertEquals(30 / 320.0, bx.getDouble(2), 1e-9);
        assertEquals(24 / 32.0, bx.getDouble(3), 1e-9);
        // The deepest inside point, then one for the sure blob.
        assertEquals(2, s.getJSONArray("pos").length());
        JSONArray neg = s.getJSONArray("neg");
        assertEquals(2, neg.length());
        // The removed blob's middle, then the first deepest cell of the hole (cell centres).
        assertEquals("[0.3203125,0.390625]", neg.getJSONArray(0).toString());
        assertEquals("[0.0609375,0.484375]", neg.getJSONArray(1).toString());
        // The mask travels as Base64 of the raw key bytes and decodes back to the same array.
        assertArrayEquals(m, Base64.decode(s.getString("mask"), Base64.DEFAULT));
        double px = out.getJSONObject(1).getJSONArray("pos").getJSONArray(0).getDouble(0);
        // The third key's main positive click lands inside the strong patch's x range, not in the
        // larger weak block.
        assertTrue(px > 200 / 320.0 && px < 210 / 320.0);
    }

    @Test public void drawingAndFrameHelpers() {
        byte[] g = new byte[100];
        // The 16 filled cells are exactly those whose centres, (i + 0.5)/10, fall between 0.2 and
        // 0.6 on both axes.
        KeepTrack.fillPolygon(g, 10, 10, List.of(new float[]{.2f, .2f}, new float[]{.6f, .2f}, new float[]{.6f, .6f}, new float[]{.2f, .6f}), 128);
        int n = 0;
        for (int p = 0; p < 100; p++) if (g[p] != 0) { n++; assertTrue(p % 10 >= 2 && p % 10 <= 5 && p / 10 >= 2 && p / 10 <= 5); }
        assertEquals(16, n);
        byte[] two = new byte[100];
        // Two points enclose no area, so nothing is drawn.
        KeepTrack.fillPolygon(two, 10, 10, List.of(new float[]{0, 0}, new float[]{1, 1}), 128);
        assertArrayEquals(new byte[100], two);
        KeepTrack.stamp(g, 10, 10, .5f, .5f, 2, KeepTrack.REMOVED);
        n = 0;
        for (byte b : g) if (b == KeepTrack.REMOVED) n++;
        // 12 cells change, which matches the cells whose centres lie less than 2 cells from the
        // point (5, 5).
        assertEquals(12, n);
        byte[] c = new byte[100];
        // At the corner only three in-grid cells are set. Each reads -1, hence the negated sum,
        // and the diagonal cell 11 stays clear.
        KeepTrack.stamp(c, 10, 10, 0, 0, 2, 255);
        n = 0;
        for (byte b : c) n -= b;
        assertEquals(3, n);
        assertEquals(0, c[11]);
        byte[] img = {0, 1, 2, 3, 4, 5};
        // A zero rotation returns the very same array. The other angles turn the 3x2 image; at 90
        // the first output row is 3, 0, the bottom row's first pixel followed by the top row's.
        assertSame(img, KeepTrack.rotate(img, 3, 2, 0));
        assertArrayEquals(new byte[]{3, 0, 4, 1, 5, 2}, KeepTrack.rotate(img, 3, 2, 90));
        assertArrayEquals(new byte[]{5, 4, 3, 2, 1, 0}, KeepTrack.rotate(img, 3, 2, 180));
        assertArrayEquals(new byte[]{2, 5, 1, 4, 0, 3}, KeepTrack.rotate(img, 3, 2, 270));
        byte[] bb = new byte[100];
        bb[3 * 10 + 2] = 77;
        bb[5 * 10 + 4] = (byte) 200;
        // The cells (2,3) and (4,5), one of them negative as a signed byte, give 0.2, 0.3, 0.5,
        // 0.6: the first cell's left and top, and one past the last cell, over 10.
        assertArrayEquals(new float[]{.2f, .3f, .5f, .6f}, KeepTrack.bbox(bb, 10, 10, 0), 1e-6f);
        assertNull(KeepTrack.bbox(new byte[100], 10, 10, .1f));
        // A box touching the left edge is widened from 0 to -0.085, and its other sides stay as
        // they are.
        assertArrayEquals(new float[]{-.085f, 0, .5f, 1}, KeepTrack.edgePad(new float[]{0, 0, .5f, 1}), 1e-6f);
    }
}
