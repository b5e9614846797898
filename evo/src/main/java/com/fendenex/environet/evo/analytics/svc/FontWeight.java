package com.fendenex.environet.evo.analytics.svc;

/**
 * Font weight definitions.
 */
public enum FontWeight {
    /**
     * Names are used as given; reordering changes ordinal values.
     */
    NORMAL,
    BOLD;
}
