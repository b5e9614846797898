/*
 * How a value was obtained: calculated, constant, estimated or metered.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum ValueConfidence {
    CALCULATED,
    CONSTANT,
    ESTIMATED,
    METERED;
}
