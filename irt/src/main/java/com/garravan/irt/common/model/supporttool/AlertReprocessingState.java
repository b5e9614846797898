/*
 * Tracks whether an alert can be sent again, or already was.
 */
package com.garravan.irt.common.model.supporttool;

public enum AlertReprocessingState {

    CANNOT_BE_SENT_AGAIN,
    CAN_BE_SENT_AGAIN,
    WAS_SENT_AGAIN
}
