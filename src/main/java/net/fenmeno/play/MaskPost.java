package net.fenmeno.play;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Mask temporal stabilization
 *
 * Reduces the blob/ghosting glitches segmentation video has: spurious specks that
 * appear a few frames and vanish again, and fragments that blink in and out.
 *
 * No frame is ever replaced with a guess. Every mask is cleaned on its own, then a
 * forward pass and a backward pass smooth the soft probabilities and the two are
 * averaged, so a delay in one direction is offset by the other while glitches are
 * diluted.
 */
final class MaskPost {
    private MaskPost() {}

    /**
     * Each mask is read as unsigned bytes 0–255 and must hold at least maskW*maskH entries. The
     * result has the same frame count and layout, and an empty input gives an empty result.
     */
    static byte[][] clean(byte[][] masks, int maskW, int maskH) {
        int count = masks.length;
        float[][] soft = new float[count][];
        boolean[] previous = null;
        for (int index = 0; index < count; index++) {
            float[] probabilities = new float[maskW * maskH];
            for (int p = 0; p < probabilities.length; p++) {
                // The & 0xFF undoes Java's signed byte, so a stored 200 (held as -56) reads as
                // 0.784 rather than a negative probability.
                probabilities[p] = (masks[index][p] & 0xFF) / 255f;
            }
            // drop specks disconnected from the previous frame's person, then feather
            boolean[] kept = components(probabilities, maskW, maskH, previous);
            // Null means no pixel was above 0.5. The frame then keeps its faint values unmasked,
            // and the next frame has no reference, so it falls back to its largest blob.
            if (kept != null) {
                // Soft edge values up to two pixels outside the confident blob survive. Previous
                // stores the blob before this growth.
                boolean[] feather = dilate(kept, maskW, maskH, 2);
                for (int p = 0; p < probabilities.length; p++) {
                    if (!feather[p]) {
                        probabilities[p] = 0;
                    }
                }
                previous = kept;
            } else {
                previous = null;
            }
            soft[index] = probabilities;
        }
        // bidirectional smoothing, then to bytes
        float[][] forward = ema(soft, maskW, maskH, false);
        float[][] backward = ema(soft, maskW, maskH, true);
        byte[][] result = new byte[count][];
        for (int index = 0; index < count; index++) {
            byte[] out = new byte[maskW * maskH];
            for (int p = 0; p < out.length; p++) {
                float averaged = (forward[index][p] + backward[index][p]) * 0.5f;
                // A value of 0.5 gives 127.5, which rounds to 128. Results above 127 become
                // negative bytes, so readers must mask them with 0xFF.
                out[p] = (byte) Math.round(Math.max(0f, Math.min(1f, averaged)) * 255f);
            }
            result[index] = out;
        }
        return result;
    }

    // exponential smoothing along time, adapted by how much the person mask area changes
    // between neighbours: small changes follow the current frame more, large jumps are
    // smoothed more heavily
    private static float[][] ema(float[][] soft, int maskW, int maskH, boolean reverse) {
        int count = soft.length;
        float[][] smoothed = new float[count][];
        float[] carry = null;
        int carryArea = 0;
        for (int k = 0; k < count; k++) {
            int index = reverse ? count - 1 - k : k;
            // The clone is needed because both passes read the same soft frames. Writing in place
            // would feed forward-smoothed values into the backward pass.
            float[] current = soft[index].clone();
            int area = 0;
            for (float v : current) {
                if (v > 0.5f) {
                    area++;
                }
            }
            if (carry != null) {
                // The max(1, ...) avoids dividing by zero after an empty frame. For example, 1000
                // to 1050 pixels is a change of 0.05 (alpha 0.55), 1000 to 1200 is 0.2 (alpha
                // 0.25), and 1000 to 2000 is 1.0 (alpha 0.1). Coming from an empty frame, the
                // change equals the new area, so an appearing person fades in at 0.1.
                float change = Math.abs(area - carryArea) / (float) Math.max(1, carryArea);
                float alpha = change < 0.08f ? 0.55f : (change < 0.25f ? 0.25f : 0.1f);
                // With area 0 and carryArea positive, the change is exactly 1, so this fires on
                // every such frame.
                if (area == 0 && carryArea > 0 && change > 0.9f) {
                    alpha = 1f; // person vanished: snap to empty, no ghost trail
                }
                for (int p = 0; p < current.length; p++) {
                    current[p] = alpha * current[p] + (1f - alpha) * carry[p];
                }
                int blended = 0;
                for (float v : current) {
                    if (v > 0.5f) {
                        blended++;
                    }
                }
                // The next change is measured against the blended output, not the raw frame.
                area = blended;
            }
            carry = current;
            carryArea = area;
            smoothed[index] = current;
        }
        return smoothed;
    }

    // label the connected blobs of confident "person" pixels; if a previous person mask
    // exists, keep every component that overlaps it by more than 30%, otherwise keep the
    // largest blob. Iterative flood fill with an explicit stack.
    private static boolean[] components(float[] person, int maskW, int maskH, boolean[] previousKept) {
        int size = maskW * maskH;
        int[] label = new int[size];
        ArrayList<Integer> sizes = new ArrayList<>();
        ArrayList<Integer> overlap = new ArrayList<>();
        // The previous blob is grown by 3 pixels, so a person who moved slightly still overlaps
        // it.
        boolean[] context = previousKept == null ? null : dilate(previousKept, maskW, maskH, 3);
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        int labels = 0;
        for (int start = 0; start < size; start++) {
            if (person[start] <= 0.5f || label[start] != 0) {
                continue;
            }
            labels++;
            int area = 0;
            int hits = 0;
            stack.push(start);
            // Label 0 means unvisited and ids start at 1, so sizes and overlap are indexed by id -
            // 1. Pixels are labelled on push, so each enters the stack once.
            label[start] = labels;
            while (!stack.isEmpty()) {
                int index = stack.pop();
                area++;
                if (context != null && context[index]) {
                    hits++;
                }
                int x = index % maskW;
                int y = index / maskW;
                // Neighbours are four-way only, so blobs that touch diagonally stay separate.
                if (x > 0 && person[index - 1] > 0.5f && label[index - 1] == 0) {
                    label[index - 1] = labels; stack.push(index - 1);
                }
                if (x < maskW - 1 && person[index + 1] > 0.5f && label[index + 1] == 0) {
                    label[index + 1] = labels; stack.push(index + 1);
                }
                if (y > 0 && person[index - maskW] > 0.5f && label[index - maskW] == 0) {
                    label[index - maskW] = labels; stack.push(index - maskW);
                }
                if (y < maskH - 1 && person[index + maskW] > 0.5f && label[index + maskW] == 0) {
                    label[index + maskW] = labels; stack.push(index + maskW);
                }
            }
            sizes.add(area);
            overlap.add(hits);
        }
        if (labels == 0) {
            return null;
        }
        boolean[] keep = new boolean[labels + 1];
        int largest = 0;
        boolean anyAttached = false;
        for (int id = 0; id < labels; id++) {
            // The strict > keeps the earliest blob in row-major order when sizes tie.
            if (sizes.get(id) > sizes.get(largest)) {
                largest = id;
            }
            // For example, a 200-pixel blob needs at least 61 pixels inside the context to be
            // kept.
            if (context != null && overlap.get(id) > 0.3f * sizes.get(id)) {
                keep[id + 1] = true;
                anyAttached = true;
            }
        }
        // This also covers a previous mask that no blob overlaps enough, so at least one blob is
        // always kept.
        if (!anyAttached) {
            keep[largest + 1] = true;
        }
        boolean[] out = new boolean[size];
        for (int p = 0; p < size; p++) {
            int id = label[p];
            out[p] = id > 0 && keep[id];
        }
        return out;
    }

    /**
     * Each step grows into the four neighbours, so radius r covers a diamond of Manhattan distance
     * r. Grown pixels go into a copy and spread only on the next step. A radius of 0 or less
     * returns src itself.
     */
    static boolean[] dilate(boolean[] src, int maskW, int maskH, int radius) {
        for (int step = 0; step < radius; step++) {
            boolean[] next = src.clone();
            for (int y = 0; y < maskH; y++) {
                for (int x = 0; x < maskW; x++) {
                    int index = y * maskW + x;
                    if (!src[index] && ((x > 0 && src[index - 1]) || (x < maskW - 1 && src[index + 1])
                            || (y > 0 && src[index - maskW]) || (y < maskH - 1 && src[index + maskW]))) {
                        next[index] = true;
                    }
                }
            }
            src = next;
        }
        return src;
    }
}
