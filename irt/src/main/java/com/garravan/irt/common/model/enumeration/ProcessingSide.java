/*
 * Which side of an exchange processing concerns: the sender or the receiver.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProcessingSide {
    SENDER,
    RECEIVER
}
