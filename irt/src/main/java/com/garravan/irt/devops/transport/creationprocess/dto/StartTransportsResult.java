/*
 * Progress record for starting transports: it holds the current stage, the originating request, an
 * optional replication process id, the created transport ids and two sets of transport-creation
 * request ids, related and finished, which can be compared to judge completion.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class StartTransportsResult extends AbstractProgressResult {

    private Stage stage;
    private StartTransportsRequest initialRequest;

    private String replicationProcessId;

    private Set<String> relatedTransportCreationRequestIds;
    private Set<String> finishedTransportCreationRequestIds;

    private List<String> createdTransportIds;

    public StartTransportsResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * Lazily creates an empty mutable set on first access, so callers can add ids directly and
     * never receive null, even after a setter stored null.
     */
    public Set<String> getRelatedTransportCreationRequestIds() {
        if (relatedTransportCreationRequestIds == null) {
            relatedTransportCreationRequestIds = new HashSet<>();
        }
        return relatedTransportCreationRequestIds;
    }

    /**
     * Same lazy initialisation as the related-ids getter, so finished ids can be added without a
     * null check.
     */
    public Set<String> getFinishedTransportCreationRequestIds() {
        if (finishedTransportCreationRequestIds == null) {
            finishedTransportCreationRequestIds = new HashSet<>();
        }
        return finishedTransportCreationRequestIds;
    }

    public enum Stage {
        START_TRANSPORT_IN_PROGRESS,
        STARTED_SUCCESSFULLY,
        FAILED
    }
}
