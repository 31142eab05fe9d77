/*
 * Chooses which of the scan's dotted snapshots go out with the result: evenly spread over the
 * whole scan, the first and the last always among them.
 */
package com.ixdenia.lenstamp.presence;

final class Snapshots {
    private Snapshots() {}

    /** Ascending indices into a list of count snapshots, at most max of them. */
    static int[] pick(int count, int max) {
        int n = Math.max(0, Math.min(count, max));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            // With count > max the step (count - 1) / (n - 1) exceeds 1, so rounding keeps the
            // indices strictly ascending; with count <= max it is 1 and every index is kept.
            out[i] = n == 1 ? 0 : (int) Math.round((double) i * (count - 1) / (n - 1));
        }
        return out;
    }
}
