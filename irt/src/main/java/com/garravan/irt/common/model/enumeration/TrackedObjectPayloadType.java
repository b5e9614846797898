/*
 * Payload kinds for tracked objects; communication channel is the only one.
 */
package com.garravan.irt.common.model.enumeration;

public enum TrackedObjectPayloadType {
    COMMUNICATION_CHANNEL_PAYLOAD
}
