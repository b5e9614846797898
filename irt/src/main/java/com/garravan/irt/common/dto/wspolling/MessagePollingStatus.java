/*
 * Lists the possible outcomes of polling a single message.
 */
package com.garravan.irt.common.dto.wspolling;

public enum MessagePollingStatus {
    SUCCESSFUL,
    FAILED,
    CANCELED,
    CANT_GET_PAYLOAD,
    PAYLOAD_NOT_FOUND,
    DOWNLOADED,
    MESSAGE_ALREADY_EXISTS,
    NO_NEED_TO_DOWNLOAD,
    NOT_READY_FOR_DOWNLOAD
}
