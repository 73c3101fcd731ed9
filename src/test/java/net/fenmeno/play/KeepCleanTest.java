/*
 * Feeds KeepClean synthetic 40x30 frames, each with model output, colour bins, chroma and grey,
 * and checks the masks from finish. The subject stays on, the flat black rows and the background
 * are cleared, a box seen in only one frame is dropped, and an empty last frame depends on the
 * mode. It also checks that step is called with 0 and then 70.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KeepCleanTest {
    static final int W = 40, H = 30, N = W * H;

    /** A frame: the subject over x 10..25, y 2..22 (plus any extra box), its colours apart from
     *  the rest; the picture has two flat black rows on top. */
    static void add(KeepClean kc, boolean fresh, int... extra) {
        byte[] raw = new byte[N], gray = new byte[N], chroma = new byte[N];
        short[] bins = new short[N];
        for (int p = 0; p < N; p++) {
            int x = p % W, y = p / W;
            // The subject covers x 10..25 and y 2..22; extra gives x0, y0, x1, y1 with the end
            // values excluded.
            boolean in = x >= 10 && x < 26 && y >= 2 && y < 23
                    || extra.length > 0 && x >= extra[0] && x < extra[2] && y >= extra[1] && y < extra[3];
            // The flat rows are where the model also (wrongly) sees the subject.
            if (in || y < 2) raw[p] = (byte) 255;
            // The colour bins keep subject and background apart.
            bins[p] = (short) (in ? 100 : 200);
            chroma[p] = 30;
            // Grey varies from pixel to pixel everywhere but the two rows on top, which are flat
            // 0.
            gray[p] = (byte) (y < 2 ? 0 : 60 + (x * 37 + y * 11) % 120);
        }
        kc.addFrame(raw, fresh, bins, chroma, gray, null);
    }

    static int at(byte[] m, int x, int y) { return m[y * W + x] & 0xff; }

    @Test public void finishKeepsTheSubjectAndDropsFlatBandsAndPassingSpecks() {
        for (boolean any : new boolean[]{false, true}) {
            KeepClean kc = new KeepClean(W, H, any);
            List<Integer> steps = new ArrayList<>();
            kc.step = steps::add;
            for (int i = 0; i < 5; i++) {
                // Only the third frame gets the extra box at 32..35, 24..27.
                if (i == 2) add(kc, true, 32, 24, 36, 28);
                else add(kc, true);
            }
            // A sixth frame with every input set to zero.
            kc.addFrame(new byte[N], true, new short[N], new byte[N], new byte[N], null);
            byte[][] out = kc.finish(null);
            assertEquals(6, out.length);
            for (int i = 0; i < 5; i++) {
                assertTrue(any + " " + i, at(out[i], 17, 15) >= 153);
                assertEquals(0, at(out[i], 17, 0));
                assertEquals(0, at(out[i], 2, 15));
            }
            assertEquals(0, at(out[2], 33, 25));
            // An empty frame stays empty, unless frames are judged by the median of three runs
            // ("anything" mode), where the runs before it still hold the subject.
            if (any) assertTrue(at(out[5], 17, 15) >= 153);
            else for (byte b : out[5]) assertEquals(0, b);
            // The step callback gets exactly 0 and then 70.
            assertEquals(List.of(0, 70), steps);
        }
    }
}
