/*
 * Assembles the message group for an asynchronous scenario whose output is split. It finds every
 * child entry that refers to the root message and keeps only the leaf children. It then loads the
 * root's first-stage inbound message and each leaf's second-stage message under one fresh group
 * id. The lookup and loading helpers come from the shared common operations base class.
 */
package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.dto.AsyncPiMessageGroup;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy extends MessageGroupPollingCommonOperations implements MessageGroupPollingStrategy {

    private static final Logger log = LoggerFactory.getLogger(AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy.class);

    public AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy(
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObject integrationObject,
        PollingHttpClient pollingHttpClient,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor
    ) {
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor);
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for async scenario with EDI splitter");
        List<AdapterFrameworkIrtData> childAfds = lookupChildAfdsByRefToMessageId(rootAfd.getMessageId());

        // Ids named as parent by some child; a child in this set has its own children and is left
        // out, so only end-of-chain messages are loaded. E.g. children A (no parent) and B and C
        // (parent A) give {A}, so B and C are loaded and A is not.
        Set<String> parentIds = childAfds.stream()
            .map(AdapterFrameworkIrtData::getParentId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // Set on the root before its inbound message loads and on each kept child in peek, which
        // runs per element just before its map, so every loaded message shares the group id.
        String groupId = UUID.randomUUID().toString();
        rootAfd.setGroupId(groupId);

        MessagePollingResult inboundMessagePollingResult = load1stStageMessageFromAfdIfNecessary(rootAfd);

        List<MessagePollingResult> messagePollingResults = childAfds.stream()
            .filter(childAfd -> !parentIds.contains(childAfd.getMessageId()))
            .peek(childAfd -> childAfd.setGroupId(groupId))
            .map(childAfd -> load2ndStageMessageFromAfd(childAfd, rootAfd))
            .collect(Collectors.toList());

        return AsyncPiMessageGroup.builder()
            .rootAfd(rootAfd)
            .inboundMessagePollingResult(inboundMessagePollingResult)
            .outboundMessagePollingResults(messagePollingResults)
            .build();
    }
}
