package com.fendenex.environet.evo.facilities.svc;

/**
 * The phase (or linked phases) a circuit is on.
 */
public enum Phase {
    A, B, C, AB, BA, BC, CB, AC, CA, ABC, BCA, CAB;

    /** The number of phases: 1 for A, 2 for AB, 3 for ABC; 0 for null. */
    public static int getPhaseCount(Phase phase) {
        return phase == null ? 0 : phase.name().length();
    }
}
