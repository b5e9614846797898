/*
 * Root of the polling view: one global request holds its agent requests, and each of those holds
 * agent data and integration object requests. It adds identity, owner, timing, filter and overview
 * details to the common fields, and is the only public class among these.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@ToString
public class GlobalPollingRequestForUI extends AbstractPollingRequestForUI {

    private String pollingRequestId;
    private String organizationId;
    private String username;
    private List<AgentPollingRequestForUI> agentPollingRequests;
    private Date startTime;
    private Date endTime;
    private long duration;
    private long timePassed;
    private boolean filtered;
    private String overview;

    /**
     * Builder values left unset default to null, zero or false, so duration and timePassed read 0
     * unless set.
     */
    @Builder(builderMethodName = "builder")
    public GlobalPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        String pollingRequestId,
        String organizationId,
        String username,
        List<AgentPollingRequestForUI> agentPollingRequests,
        Date startTime,
        Date endTime,
        long duration,
        long timePassed,
        boolean filtered,
        String overview
    ) {
        super(
            status,
            ignoreMessagesCache,
            reason,
            finished,
            errorMessage,
            entityType,
            entityId
        );
        this.pollingRequestId = pollingRequestId;
        this.organizationId = organizationId;
        this.username = username;
        this.agentPollingRequests = agentPollingRequests;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.timePassed = timePassed;
        this.filtered = filtered;
        this.overview = overview;
    }
}
