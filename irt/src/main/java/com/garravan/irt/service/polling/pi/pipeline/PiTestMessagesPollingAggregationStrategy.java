/*
 * Camel aggregation step that folds one polled message group into the running counters of its test
 * run and integration object. Each call reads the group result from the exchange body and the
 * polling context and message run from headers. It then bumps the test run's polled count, the
 * object's processed or skipped count, and may mark the test run COMPLETED. All state lives in the
 * shared context objects, not in the exchanges, so the old exchange is never read.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.service.polling.IntegrationObjectPollingCache;
import com.garravan.irt.service.polling.pi.dto.MessageGroupPollingResult;

import java.util.Collections;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PiTestMessagesPollingAggregationStrategy implements AggregationStrategy {

    private static final Logger log = LoggerFactory.getLogger(PiTestMessagesPollingAggregationStrategy.class);

    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    @Override
    public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
        long startTime = System.currentTimeMillis();
        MessageGroupPollingResult groupPollingResult = newExchange.getIn().getBody(MessageGroupPollingResult.class);
        PiTestMessagesPollingContext piTestMessagesPollingContext = newExchange.getIn().getHeader(
            "piTestMessagesPollingContext", PiTestMessagesPollingContext.class
        );
        MessageRun messageRun = newExchange.getIn().getHeader("messageRun", MessageRun.class);
        log.debug("Aggregation is executed for message run: {}, XI message id: {}", messageRun.getId(), messageRun.getExternalMessageId());
        IntegrationObjectPollingRequest integrationObjectPollingRequest = piTestMessagesPollingContext.getIntegrationObjectPollingRequest();
        TestRunPollingRequest testRunPollingRequest = piTestMessagesPollingContext.getTestRunPollingRequests().get(messageRun.getTestRunId());
        // Computed before any counter changes, from the group's single root entry wrapped in a
        // one-element list.
        boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(
            Collections.singletonList(groupPollingResult.getMessageEntryPollingRequest())
        );
        if (groupPollingResult.getMessageEntryPollingRequest() != null) {
            // Only results with SUCCESSFUL status that are not flagged as unexpected test run
            // results count toward the test run; e.g. three results with one FAILED and one
            // unexpected add 1.
            for (MessagePollingResult messagePollingResult : groupPollingResult.getMessageEntryPollingRequest().getMessagePollingResults()) {
                if (messagePollingResult != null && MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())
                    && !messagePollingResult.isUnexpectedTestRunResult()) {
                    testRunPollingRequest.incCountOfPolledMessagesOrGroups();
                }
            }
        }
        testRunPollingRequest.updatePollingRequestEntities(
            groupPollingResult.getMessageEntryPollingRequest(),
            null,
            groupPollingResult.getMessageEntryPollingRequest().getStatus()
        );
        log.debug(
            "testRun's rootMessageEntryPollingRequest = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
            groupPollingResult.getMessageEntryPollingRequest(), atLeastOneMessageWasDownloadedSuccessfully
        );
        // A root entry counts as processed only when it was not handled in an earlier run and at
        // least one of its messages downloaded; every other case counts as skipped, so each
        // aggregation bumps exactly one of the two counters.
        if (groupPollingResult.getMessageEntryPollingRequest() != null
            && !groupPollingResult.getMessageEntryPollingRequest().getStatus().equals(MessageEntryPollingRequestStatus.PROCESSED_EARLIER)
            && atLeastOneMessageWasDownloadedSuccessfully) {
            integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
        } else {
            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        }

        // With 3 required and 3 polled the test run finishes only if it also already has results;
        // with 2 polled it stays open for later groups.
        if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()
            && testRunPollingRequest.getTestRun().isHasTestRunResults()) {
            testRunPollingRequest.setFinished(true);
            testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
        }
        log.debug(
            "Aggregation for message run: {}, XI message id: {} completed in {} ms",
            messageRun.getId(), messageRun.getExternalMessageId(), System.currentTimeMillis() - startTime
        );
        // Returning the new exchange drops the previous one, since nothing is accumulated in the
        // exchanges themselves.
        return newExchange;
    }

    public PiTestMessagesPollingAggregationStrategy(final IntegrationObjectPollingCache integrationObjectPollingCache) {
        this.integrationObjectPollingCache = integrationObjectPollingCache;
    }
}
