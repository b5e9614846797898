package com.fendenex.environet.evo.analytics.svc;

/**
 * Font family definitions.
 */
public enum FontFamily {
    /**
     * Names are used as given; reordering changes ordinal values.
     */
    COURIER ,
    HELVETICA,
    TIMES_NEW_ROMAN;
}
