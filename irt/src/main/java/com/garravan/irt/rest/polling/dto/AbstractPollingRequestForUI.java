/*
 * Holds the fields shared by every polling request view in this package: status, flags, reason,
 * error message and the polled entity's type and id.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import lombok.Getter;

@Getter
class AbstractPollingRequestForUI {

    private WsPollingStatus status;
    private boolean ignoreMessagesCache;
    private String reason;
    private boolean finished;
    private String errorMessage;
    private String entityType;
    private String entityId;

    /**
     * Assigns each argument unchanged, with no validation; several parameters are Strings, so a
     * subclass that swaps them still compiles.
     */
    public AbstractPollingRequestForUI(
        final WsPollingStatus status,
        final boolean ignoreMessagesCache,
        final String reason,
        final boolean finished,
        final String errorMessage,
        final String entityType,
        final String entityId
    ) {
        this.status = status;
        this.ignoreMessagesCache = ignoreMessagesCache;
        this.reason = reason;
        this.finished = finished;
        this.errorMessage = errorMessage;
        this.entityType = entityType;
        this.entityId = entityId;
    }

}
