/*
 * The kinds of value a point can hold.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum PointType {
    BOOLEAN,
    ENUM,
    NUMERIC,
    NUMERIC_BITS,
    REGISTER_BIT,
    STRING;
}
