/*
 * Names the two channel roles, sender and receiver.
 */
package com.garravan.irt.common.model.enumeration;

public enum ChannelDirection {
    SENDER, RECEIVER
}
