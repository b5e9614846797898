/*
 * Declares one operation that takes a batch of transport creation requests plus replication
 * session, organization and user context, and returns a String.
 */
package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.util.List;

public interface CreateTransportsProcessApi {

    String createTransports(List<CreateTransportRequest> createTransportRequests, String replicationSessionId, String organizationId, String currentUserName);
}
