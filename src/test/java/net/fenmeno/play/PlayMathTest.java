/*
 * Checks PlayMath's pure helpers for playlist stepping, frame stepping, volume boost and A-B
 * looping, using plain JUnit with no Android runtime.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayMathTest {
    @Test public void nextIndexStepsWrapsStopsAndShufflesAwayFromTheCurrent() {
        // An empty list gives -1.
        assertEquals(-1, PlayMath.nextIndex(0, 0, 1, PlayMath.END_NEXT, 0));
        assertEquals(3, PlayMath.nextIndex(2, 5, 1, PlayMath.END_NEXT, 0));
        // Only "next" going forward stops at the end; every other step wraps.
        assertEquals(-1, PlayMath.nextIndex(4, 5, 1, PlayMath.END_NEXT, 0));
        assertEquals(4, PlayMath.nextIndex(0, 5, -1, PlayMath.END_NEXT, 0));
        assertEquals(0, PlayMath.nextIndex(4, 5, 1, PlayMath.END_REPEAT, 0));
        assertEquals(4, PlayMath.nextIndex(0, 5, -1, PlayMath.END_REPEAT, 0));
        // Shuffle maps [0,1) onto the other count - 1 indices, skipping the current one.
        assertEquals(3, PlayMath.nextIndex(2, 5, 1, PlayMath.END_SHUFFLE, 0.6));
        assertEquals(1, PlayMath.nextIndex(2, 5, 1, PlayMath.END_SHUFFLE, 0.3));
        assertEquals(1, PlayMath.nextIndex(0, 5, 1, PlayMath.END_SHUFFLE, 0));
        assertEquals(4, PlayMath.nextIndex(0, 5, 1, PlayMath.END_SHUFFLE, 0.999));
        // 0.999 × 4 picks the last remaining index: 4 when the current index is 0, and 3 when it
        // is 4.
        assertEquals(3, PlayMath.nextIndex(4, 5, 1, PlayMath.END_SHUFFLE, 0.999));
        // A one-video shuffle has nowhere else to go: it wraps onto itself.
        assertEquals(0, PlayMath.nextIndex(0, 1, 1, PlayMath.END_SHUFFLE, 0.5));
    }

    @Test public void frameStepAndBoostFollowTheirRatesAndBounds() {
        // 1000/24 ≈ 41.7 rounds to a 42 ms step, and 1000/30 ≈ 33.3 to 33. Stepping back from 10
        // at 60 fps would go below 0, so it stops at 0.
        assertEquals(1042, PlayMath.frameStep(1000, 24, 1));
        assertEquals(967, PlayMath.frameStep(1000, 30, -1));
        assertEquals(0, PlayMath.frameStep(10, 60, -1));
        // A missing or implausible rate steps as 30 fps.
        for (float bad : new float[]{0, 1, 241, Float.NaN}) assertEquals(1033, PlayMath.frameStep(1000, bad, 1));
        assertEquals(1004, PlayMath.frameStep(1000, 240, 1));
        // Percent to millibels: boost only, capped at 300 %.
        assertEquals(0, PlayMath.boostMb(50));
        assertEquals(0, PlayMath.boostMb(100));
        assertEquals(602, PlayMath.boostMb(200));
        assertEquals(954, PlayMath.boostMb(300));
        assertEquals(954, PlayMath.boostMb(1000));
    }

    @Test public void abJumpLoopsOnlyOutsideItsWindow() {
        // A negative A, or a B equal to A, turns the loop off.
        assertEquals(-1, PlayMath.abJump(30_000, -1, 20_000));
        assertEquals(-1, PlayMath.abJump(30_000, 10_000, 10_000));
        // From 1.5 s before A up to just before B the position is left alone. 8 499 jumps to A,
        // and reaching B at 20 000 jumps back to A.
        assertEquals(-1, PlayMath.abJump(8_500, 10_000, 20_000));
        assertEquals(-1, PlayMath.abJump(19_999, 10_000, 20_000));
        assertEquals(10_000, PlayMath.abJump(8_499, 10_000, 20_000));
        assertEquals(10_000, PlayMath.abJump(20_000, 10_000, 20_000));
    }
}
