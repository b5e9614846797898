/*
 * Starts an asynchronous transport-creation run and returns a fresh request id that callers can
 * use to follow its progress. Both public entry points call one private method, and only the
 * replication variant adds a replicationProcessId header.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CreateTransportsProcessStarter implements CreateTransportsProcessApi {
    
    /**
     * Used for a one-way send, so nothing is taken from the route's reply.
     */
    private final ProducerTemplate producerTemplate;
    
    @Override
    public String createTransports(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        String currentUserName,
        String currentUserEmail
    ) {
        // Passes null, so the replicationProcessId header is left out of the exchange altogether
        // instead of being set to null.
        return createTransports(createTransportRequests, organizationId, currentUserName, currentUserEmail, null);
    }
    
    @Override
    public String createTransportsForReplication(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        String currentUserName,
        String currentUserEmail,
        String replicationProcessId
    ) {
        return createTransports(createTransportRequests, organizationId, currentUserName, currentUserEmail, replicationProcessId);
    }
    
    private String createTransports(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        String currentUserName,
        String currentUserEmail,
        String replicationProcessId
    ) {
        // A random UUID is used as the request id. It goes on the exchange as the requestId header
        // and is also returned, so the id the caller gets matches the one the routes carry.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("currentUserName", currentUserName);
        headers.put("currentUserEmail", currentUserEmail);
        if (replicationProcessId != null) {
            headers.put("replicationProcessId", replicationProcessId);
        }
        StartTransportsRequest startTransportsRequest = new StartTransportsRequest();
        startTransportsRequest.setCreateTransportRequests(createTransportRequests);
        // InOnly means no reply is expected. A direct endpoint still runs its consumer in the
        // calling thread, so the call returns only when that route step ends.
        producerTemplate.sendBodyAndHeaders("direct:startTransportsEntryPoint", ExchangePattern.InOnly, startTransportsRequest, headers);
        return requestId;
    }
}
