package com.fendenex.environet.evo.facilities.svc;

/**
 * How a circuit is wired: line-to-neutral (LN) or line-to-line (LL) with one, two or three lines.
 */
public enum CircuitType {
    LN(1),
    LL(2),
    LLN(2),
    LLL(3),
    LLLN(3);

    private final int poles;

    CircuitType(int poles) {
        this.poles = poles;
    }

    /** The number of breaker poles (lines) the circuit takes. */
    public int getPoles() {
        return poles;
    }
}
