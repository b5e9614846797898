/*
 * Lists the eight named font colors; the constants carry no values.
 */
package com.fendenex.environet.evo.analytics.svc;

/**
 * Font color definitions.
 */
public enum FontColor {
    BLACK,
    GRAY,
    RED,
    ORANGE,
    YELLOW,
    GREEN,
    BLUE,
    PURPLE;
}
