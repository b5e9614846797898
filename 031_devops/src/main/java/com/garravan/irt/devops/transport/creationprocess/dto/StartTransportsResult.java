/*
 * Progress record for starting a batch of transports, built on AbstractProgressResult from a
 * request id and an organization id. It keeps the stage, the original StartTransportsRequest, sets
 * of related and finished creation request ids, and the created transport ids.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString
public class StartTransportsResult extends AbstractProgressResult {

    private Stage stage;
    private StartTransportsRequest initialRequest;
    private Set<String> relatedTransportCreationRequestIds;
    private Set<String> finishedTransportCreationRequestIds;
    private List<String> createdTransportIds;

    public StartTransportsResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    public enum Stage {
        START_TRANSPORT_IN_PROGRESS,
        STARTED_SUCCESSFULLY,
        FAILED
    }

    /**
     * When the field is null, this getter stores an empty HashSet and keeps it, so callers can add
     * ids to the returned set directly. Because it is a set, adding the same request id twice
     * keeps only one entry. createdTransportIds has no such getter and can be null.
     */
    public Set<String> getRelatedTransportCreationRequestIds() {
        if (relatedTransportCreationRequestIds == null) {
            relatedTransportCreationRequestIds = new HashSet<>();
        }
        return relatedTransportCreationRequestIds;
    }

    public Set<String> getFinishedTransportCreationRequestIds() {
        if (finishedTransportCreationRequestIds == null) {
            finishedTransportCreationRequestIds = new HashSet<>();
        }
        return finishedTransportCreationRequestIds;
    }
}
