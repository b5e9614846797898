/*
 * States that a boolean point's status can take: alert, normal, off or on.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum PointStatusBooleanState {
    ALERT,
    NORMAL,
    OFF,
    ON;
}
