/*
 * The two orientation values, FRONT and REAR.
 */
package com.fendenex.environet.evo.itequipment.svc;

public enum AssetOrientation {
    FRONT,
    REAR;
}
