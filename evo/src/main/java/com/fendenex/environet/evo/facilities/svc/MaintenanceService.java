/*
 * Forwards maintenance-event requests to the Niagara server through the injected NiagaraClient: a
 * GET carrying the caller's query for listing, and a POST to the cleanup endpoint for ending
 * events. Neither method keeps state of its own between calls.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import org.springframework.stereotype.Service;

/**
 * Maintenance events, kept by the Niagara server.
 */
@Service
public class MaintenanceService {

    private final NiagaraClient niagaraClient;

    public MaintenanceService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query) {
        return niagaraClient.sendRequest(NiagaraRequestBuilder.get("/maintenance-events").withQuery(query).build(),
                QueryResult.class, MaintenanceEventDto.class);
    }

    /** Ends the events whose time is over; the result counts them. */
    public BatchResultDto cleanupMaintenanceEvents() {
        // When the client yields null, callers still get an empty BatchResultDto, so they never
        // need a null check.
        BatchResultDto result = niagaraClient.sendRequest(NiagaraRequestBuilder.post("/maintenance-events/cleanup").build(),
                BatchResultDto.class);
        return result != null ? result : new BatchResultDto();
    }
}
