/*
 * Lists three unit conversion options: none, English units or metric units.
 */
package com.fendenex.environet.evo.metadata.svc;

public enum UnitConversion {
    NONE,
    ENGLISH,
    METRIC;
}
