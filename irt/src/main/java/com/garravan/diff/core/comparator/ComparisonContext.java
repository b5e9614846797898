package com.garravan.diff.core.comparator;

/**
 * State of one comparison, shared by the comparators it passes through.
 */
public class ComparisonContext {

    private int lastDiffId;

    /**
     * Numbers the differences of one report: 1, 2, 3...
     */
    public int nextDiffId() {
        return ++lastDiffId;
    }
}
