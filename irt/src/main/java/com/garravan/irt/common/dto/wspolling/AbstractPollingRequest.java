/*
 * Holds the polling state shared by the global, agent and entity-level requests: a status that
 * starts as INITIAL, a cache-bypass flag, a reason, a finished flag and an error message, with
 * accessors and constructors generated by Lombok. updateStatusIfNecessary copies a cancellation
 * from an older copy of a request onto a newer one.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AbstractPollingRequest implements Serializable {

    protected WsPollingStatus status = WsPollingStatus.INITIAL;
    protected boolean ignoreMessagesCache;
    protected String reason;
    protected boolean finished;
    protected String errorMessage;

    /**
     * Type and id of the polled entity, overridden by the agent, integration object and entity
     * levels (the entity level types it as EntityType); the global request has none.
     */
    public Object getEntityType() {
        return null;
    }

    public String getEntityId() {
        return null;
    }

    /**
     * CANCELED in the old request always overrides the new one; NEED_TO_CANCEL is copied only when
     * the new status is neither NEED_TO_CANCEL nor CANCELED, so it never moves CANCELED back.
     * Example: old NEED_TO_CANCEL and new INITIAL gives NEED_TO_CANCEL, while old NEED_TO_CANCEL
     * and new CANCELED stays CANCELED. Any other old status leaves the new one untouched. Both
     * arguments must be non-null.
     */
    public static void updateStatusIfNecessary(
        AbstractPollingRequest oldAbstractPollingRequest,
        AbstractPollingRequest abstractPollingRequest
    ) {
        if (WsPollingStatus.CANCELED.equals(oldAbstractPollingRequest.getStatus()) && !WsPollingStatus.CANCELED.equals(abstractPollingRequest.getStatus())) {
            abstractPollingRequest.setStatus(WsPollingStatus.CANCELED);
        } else if (WsPollingStatus.NEED_TO_CANCEL.equals(oldAbstractPollingRequest.getStatus()) && !WsPollingStatus.NEED_TO_CANCEL.equals(abstractPollingRequest.getStatus()) && !WsPollingStatus.CANCELED.equals(abstractPollingRequest.getStatus())) {
            abstractPollingRequest.setStatus(WsPollingStatus.NEED_TO_CANCEL);
        }
    }
}
