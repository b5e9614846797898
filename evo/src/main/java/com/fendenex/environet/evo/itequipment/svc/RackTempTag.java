/*
 * Five constants, in alphabetical order, that tag rack temperature values.
 */
package com.fendenex.environet.evo.itequipment.svc;

public enum RackTempTag {
    AVG,
    BOTTOM,
    MAX,
    MIDDLE,
    TOP;
}
