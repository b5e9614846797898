/*
 * Lists nine component states, ALARM through WARNING, in alphabetical order.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum ComponentStatus {
    ALARM,
    DISABLED,
    DOWN,
    FAULT,
    INFO,
    MAINTENANCE,
    NORMAL,
    UNKNOWN,
    WARNING;
}
