/*
 * Holds the state of one replication run for one landscape. The fields are the request, the target
 * landscape and the batch-session flag, plus the ticket id that is stored after the ticket is
 * created and read when the transport is prepared.
 */
package com.garravan.irt.devops.replication;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.UUID;

/**
 * Helper class to pass data between methods.
 */

@Getter
@ToString
public class ReplicationContext {

    /**
     * A new random id is made for each context, so each landscape in one run gets its own process
     * id.
     */
    private final String replicationProcessId = UUID.randomUUID().toString();

    private final ReplicationRequest replicationRequest;

    private final Landscape landscape;

    private final boolean useSqlBatchSession;

    @Setter
    private String createdTicketId;

    public ReplicationContext(ReplicationRequest replicationRequest,
                              Landscape landscape,
                              boolean useSqlBatchSession) {
        this.replicationRequest = replicationRequest;
        this.landscape = landscape;
        this.useSqlBatchSession = useSqlBatchSession;
    }
}
