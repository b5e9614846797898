package com.fendenex.environet.evo.analytics.svc;

/**
 * Font style definitions.
 */
public enum FontStyle {
    /**
     * Names are used as given; reordering changes ordinal values.
     */
    NORMAL,
    ITALIC;
}
