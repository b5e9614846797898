/*
 * Declares two transport-creation entry points that share the same request list, organization,
 * user and security context arguments; the replication variant also takes a replication process id
 * and returns a String.
 */
package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.util.List;

public interface CreateTransportsProcessApi {

    String createTransports(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        String userId,
        String securityContext
    );

    /**
     * Identical to createTransports except that the extra replicationProcessId argument ties the
     * created transports to a replication process.
     */
    String createTransportsForReplication(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        String userId,
        String securityContext,
        String replicationProcessId
    );
}
