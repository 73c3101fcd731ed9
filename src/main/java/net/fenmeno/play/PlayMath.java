package net.fenmeno.play;

import java.util.ArrayList;
import java.util.List;

/** Pure, Android-free playback logic — seek math, progression rules, A-B state. */
final class PlayMath {
    private PlayMath() {}

    // --- end-of-playlist behaviour -----------------------------------
    static final int END_STOP = 0;
    static final int END_NEXT = 1;
    static final int END_REPEAT = 2;
    static final int END_SHUFFLE = 3;

    /** Index to play after `cur` (-1 = stop). Shuffle picks a different index from `rnd`
     *  in [0,1); other modes step by `dir`, wrapping around unless END_NEXT runs off
     *  the end going forward. */
    static int nextIndex(int cur, int count, int dir, int mode, double rnd) {
        if (count <= 0) return -1;
        if (mode == END_SHUFFLE && count > 1) {
            // j is in [0, count-2] and skips over cur, so shuffle never repeats cur and stays
            // uniform. For example, count 5, cur 2 and rnd 0.6 give j 2, which returns 3. This
            // needs rnd < 1.
            int j = (int) (rnd * (count - 1));
            return j >= cur ? j + 1 : j;
        }
        int n = cur + dir;
        if (n >= count || n < 0) {
            // Only END_NEXT going forward stops. Going backward, every mode wraps to the last
            // index.
            if (mode == END_NEXT && dir > 0) return -1;
            n = dir > 0 ? 0 : count - 1;
        }
        return n;
    }

    // --- history ------------------------------------------------

    /** MRU push, deduped, capped: newest first; entries sharing the uri are replaced. */
    static List<String[]> pushHistory(List<String[]> cur, String uri, String uname, int cap) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{uri, uname == null ? "" : uname});
        for (String[] e : cur) {
            // cap includes the new entry, so cap <= 1 keeps only it. Each e[0] must be non-null.
            if (!e[0].equals(uri) && out.size() < cap) out.add(e);
        }
        return out;
    }

    // --- frame step: one frame forward, clamped at stream start --------------

    static long frameStep(long posMs, float fps, int dir) {
        // Falls back to 30 fps when the rate is missing or implausible.
        float f = fps > 1 && fps < 241 ? fps : 30f;
        // For example, 24 fps is 42 ms per step and 30 fps is 33. A negative dir steps back and
        // stops at 0.
        return Math.max(0, posMs + Math.round(dir * 1000f / f));
    }

    // --- volume boost: percent above 100 → millibels, boost only, capped at 300 -

    static int boostMb(int percent) {
        int pct = Math.min(percent, 300);
        // The input is a percentage. For example, 200 gives 2000*log10(2) = 602 mB, and 300 or
        // more gives 954. Values of 100 and below give 0.
        return pct <= 100 ? 0 : (int) Math.round(2000 * Math.log10(pct / 100.0));
    }

    // --- A-B loop: a position inside [a - 1.5 s, b) passes straight through; anything
    //     else jumps to a. Returns the target, or -1 when there's no jump. -

    static long abJump(long posMs, long a, long b) {
        if (a < 0 || b <= a) return -1;
        // With a = 10000 and b = 20000, a position of 9000 passes through, 8000 jumps to 10000,
        // and 20000 jumps to 10000.
        return posMs >= b || posMs < a - 1500 ? a : -1;
    }
}
