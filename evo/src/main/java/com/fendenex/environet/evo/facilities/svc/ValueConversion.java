/*
 * Conversions applied to a value; linear is the only one.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum ValueConversion {
    LINEAR;
}
