/*
 * Starts a transport creation run asynchronously and returns its id at once. It gives the run a
 * random request id, puts the id and the caller's organization and user details into Camel
 * headers, and wraps the transport requests in a StartTransportsRequest body. It then sends body
 * and headers to the "direct:startTransportsEntryPoint" route.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CreateTransportsProcessStarter implements CreateTransportsProcessApi {

    private final ProducerTemplate producerTemplate;

    @Override
    public String createTransports(List<CreateTransportRequest> createTransportRequests,
                                   String organizationId,
                                   String currentUserName,
                                   String currentUserEmail) {
        // A fresh UUID per call becomes the "requestId" header and is the only thing the caller
        // gets back to correlate with later results.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("currentUserName", currentUserName);
        headers.put("currentUserEmail", currentUserEmail);

        StartTransportsRequest startTransportsRequest = new StartTransportsRequest();
        startTransportsRequest.setCreateTransportRequests(createTransportRequests);

        // InOnly means no reply body is awaited from the route, so nothing the route computes
        // comes back through this call.
        producerTemplate.sendBodyAndHeaders("direct:startTransportsEntryPoint", ExchangePattern.InOnly, startTransportsRequest, headers);

        return requestId;
    }

    public CreateTransportsProcessStarter(final ProducerTemplate producerTemplate) {
        this.producerTemplate = producerTemplate;
    }
}
