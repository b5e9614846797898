/*
 * Camel aggregation strategy for the recording route. For each polled root message, it first
 * updates the matching recording request polling request with the entry and its status. It then
 * counts the root entry as processed or skipped on the shared integration object polling request.
 * It returns the new exchange, so no combined body is built.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;
import com.garravan.irt.service.polling.pi.dto.MessageGroupPollingResult;

import java.util.Collections;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PiPollingForRecordingRequestsAggregationStrategy implements AggregationStrategy {

    private static final Logger log = LoggerFactory.getLogger(PiPollingForRecordingRequestsAggregationStrategy.class);

    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    public PiPollingForRecordingRequestsAggregationStrategy(final IntegrationObjectPollingCache integrationObjectPollingCache) {
        this.integrationObjectPollingCache = integrationObjectPollingCache;
    }

    @Override
    public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {

        // Start time, used only for the duration in the final debug log.
        long begin = System.currentTimeMillis();

        MessageGroupPollingResult messageGroupPollingResult = newExchange.getIn().getBody(MessageGroupPollingResult.class);
        PiRecordingRequestPollingContext context = newExchange.getIn().getHeader(
                PiMessagesPollingPipeline.PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER,
                PiRecordingRequestPollingContext.class
        );

        // The route set this header to the item's root message id before calling the service,
        // because by now the body holds the polling result.
        String rootAfdId = newExchange.getIn().getHeader(PiMessagesPollingPipeline.ROOT_AFD_HEADER, String.class);
        log.debug("Aggregation is executed for root afd: {}", rootAfdId);

        IntegrationObjectPollingRequest integrationObjectPollingRequest = context.getIntegrationObjectPollingRequest();

        // The same root message id keys the context map that the service used, so both sides find
        // the same recording request polling request.
        RecordingRequestPollingRequest recordingRequestPollingRequest = context.getRootMessageIdToRecordingRequestPollingRequest().get(rootAfdId);

        recordingRequestPollingRequest.updatePollingRequestEntities(
                messageGroupPollingResult.getMessageEntryPollingRequest(),
                null,
                messageGroupPollingResult.getMessageEntryPollingRequest().getStatus()
        );

        // Wrapped in a one-element list because the check takes a list of entries.
        boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(
                Collections.singletonList(messageGroupPollingResult.getMessageEntryPollingRequest())
        );

        // Counting rule: an entry counts as processed only if it is not PROCESSED_EARLIER and at
        // least one of its messages was downloaded. For example, a FAILED entry with nothing
        // downloaded, or a group skipped via the cache, increments only the skipped count.
        if (messageGroupPollingResult.getMessageEntryPollingRequest() != null
                && !messageGroupPollingResult.getMessageEntryPollingRequest().getStatus().equals(MessageEntryPollingRequestStatus.PROCESSED_EARLIER)
                && atLeastOneMessageWasDownloadedSuccessfully
        ) {
            integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
            // The per-recording counter moves only together with the processed count, never for
            // skipped entries.
            recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
        } else {
            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        }

        log.debug("Aggregation for rootAfdId: {}, completed in {} ms", rootAfdId, System.currentTimeMillis() - begin);

        // The old exchange is dropped; every item's effect lives in the counters and request
        // objects updated above.
        return newExchange;
    }
}
