/*
 * Polls the group of PI adapter-framework messages that belong to one async-sync bridge scenario,
 * starting from a root message. pollMessageGroup gives the root a fresh group ID, finds the root's
 * successor children, and then takes one of two paths depending on the test-separately flag in
 * piObjectData's additional data. The whole-bridge path loads the parent scenario's 2nd-stage
 * outbound messages. It then looks up the child scenario's messages by correlation ID for each
 * message it used. The separate path skips the parent scenario's outbound messages. Both paths end
 * in load3rdAnd4thStageOutboundMessages, which sorts messages into the 3rd or 4th stage and
 * appends their polling results to the group.
 */
package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.dto.AsyncSyncBridgePiMessageGroup;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields used below but not declared here, such as piObjectData, agent and integrationObject, come
 * from the superclass.
 */
public class AsyncSyncBridgeScenarioMessageGroupPollingStrategy extends MessageGroupPollingCommonOperations implements MessageGroupPollingStrategy {

    private static final Logger log = LoggerFactory.getLogger(AsyncSyncBridgeScenarioMessageGroupPollingStrategy.class);

    public AsyncSyncBridgeScenarioMessageGroupPollingStrategy(MessageRun messageRun,
                                                              RecordingRequest recordingRequest,
                                                              Agent agent,
                                                              IntegrationObject integrationObject,
                                                              PollingHttpClient pollingHttpClient,
                                                              AdapterMessageMonitorClient adapterMessageMonitorClient,
                                                              PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor) {
        super(
            messageRun, recordingRequest, agent, integrationObject,
            pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor
        );
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for async-sync bridge scenario");

        // The group ID is set before any lookup because every child message later copies rootAfd's
        // group ID. A new random UUID per call gives each poll its own group.
        rootAfd.setGroupId(UUID.randomUUID().toString());
        AsyncSyncBridgePiMessageGroup messageGroup = AsyncSyncBridgePiMessageGroup.builder()
            .rootAfd(rootAfd)
            .build();

        // Both branches use this list in different roles. The separate path treats these children
        // directly as 3rd or 4th stage candidates. The whole-bridge path treats them as the parent
        // scenario's 2nd-stage outbound messages.
        List<AdapterFrameworkIrtData> rootAfdChildren = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());

        // The flag decides which message is the inbound message: the root's 3rd stage when the
        // child scenario is tested alone, otherwise the root's 1st stage.
        if (piObjectData.getDeserializedAdditionalData().isTestSeparately()) {
            messageGroup.setInboundMessagePollingResult(load3rdStageAsInboundMessageFromAfdIfNecessary(rootAfd));
            pollOnlyFinalMessagesToTestChildScenarioSeparately(messageGroup, rootAfd, rootAfdChildren);
        } else {
            messageGroup.setInboundMessagePollingResult(load1stStageMessageFromAfdIfNecessary(rootAfd));
            pollMessagesForTheWholeBridge(messageGroup, rootAfd, rootAfdChildren);
        }

        return messageGroup;
    }

    /**
     * Polls only 3rd and 4th stage outbound messages to test the child scenario separately.
     * In this case 1st and 2nd stage outbound messages are not needed.
     */
    private void pollOnlyFinalMessagesToTestChildScenarioSeparately(AsyncSyncBridgePiMessageGroup messageGroup,
                                                                    AdapterFrameworkIrtData rootAfd,
                                                                    List<AdapterFrameworkIrtData> rootAfdChildren) {
        load3rdAnd4thStageOutboundMessages(messageGroup, rootAfdChildren, rootAfd);
    }

    /**
     * Polls the messages of the whole bridge: the parent scenario and the child scenario.
     */
    private void pollMessagesForTheWholeBridge(AsyncSyncBridgePiMessageGroup messageGroup,
                                               AdapterFrameworkIrtData rootAfd,
                                               List<AdapterFrameworkIrtData> rootAfdChildren) {
        /*
         1. Find outbound messages of the parent scenario. There are 2 possible options:
         1.1. No child adapter framework messages, the root message itself is used.
         1.2. Child messages were found by successor criteria, each of them is used.
         */
        List<AdapterFrameworkIrtData> afdsThatAreUsedInCorrelation = new ArrayList<>();
        // With no successor children, the root itself is both the 2nd-stage source and the
        // correlation key, so load2ndStageMessageFromAfd receives rootAfd twice.
        if (rootAfdChildren.isEmpty()) {
            // 1.1
            afdsThatAreUsedInCorrelation.add(rootAfd);
            messageGroup.getParentScenarioOutboundMessagePollingResults()
                .add(load2ndStageMessageFromAfd(rootAfd, rootAfd));
        } else {
            // 1.2
            for (AdapterFrameworkIrtData rootAfdChild : rootAfdChildren) {
                // Each child takes the root's group ID, so all results from one poll share one
                // group.
                rootAfdChild.setGroupId(rootAfd.getGroupId());
                afdsThatAreUsedInCorrelation.add(rootAfdChild);
                messageGroup.getParentScenarioOutboundMessagePollingResults()
                    .add(load2ndStageMessageFromAfd(rootAfdChild, rootAfd));
            }
        }
        /*
         2. Find outbound messages of the child scenario by correlation ID.
         */
        for (AdapterFrameworkIrtData afdToLookupSecondScenarioMessages : afdsThatAreUsedInCorrelation) {
            // Each correlating message triggers its own lookup and its own call below. Each batch
            // therefore gets a separate outbound group ID.
            List<AdapterFrameworkIrtData> secondScenarioMessages = lookupChildAfdsByCorrelationId(
                afdToLookupSecondScenarioMessages.getMessageId()
            );
            load3rdAnd4thStageOutboundMessages(messageGroup, secondScenarioMessages, rootAfd);
        }
    }

    private void load3rdAnd4thStageOutboundMessages(AsyncSyncBridgePiMessageGroup messageGroup,
                                                    List<AdapterFrameworkIrtData> afdsWith3or4Stage,
                                                    AdapterFrameworkIrtData rootAfd) {
        /*
         0. Messages that are parents of other messages are 3rd stage messages, any other messages are 4th stage.
         */
        Set<String> parentIds = afdsWith3or4Stage.stream()
            .map(AdapterFrameworkIrtData::getParentId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // One outbound group ID per call is shared by every 3rd and 4th stage message in this
        // batch.
        String outboundGroupId = UUID.randomUUID().toString();
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        for (AdapterFrameworkIrtData childAfd : afdsWith3or4Stage) {
            childAfd.setGroupId(rootAfd.getGroupId());
            childAfd.setOutboundGroupId(outboundGroupId);

            // Example: A has no parent, B's parent is A, and C's parent is B, so parentIds is {A,
            // B}. A is a parent with no parent of its own and is loaded as 3rd stage. B is a
            // parent but has a parent, so it yields no result. C is nobody's parent and is loaded
            // as 4th stage.
            if (parentIds.contains(childAfd.getMessageId())) {
                // 1. loading 3rd stage messages
                if (childAfd.getParentId() == null) {
                    // only parents that have no parent themselves are loaded as 3rd stage
                    CollectionUtils.addIgnoreNull(messagePollingResults, load3rdStageMessageFromAfdIfNecessary(childAfd, rootAfd));
                }
            } else {
                // 2. loading 4th stage messages
                MessagePollingResult messagePollingResult = load4thStageMessageFromAfd(childAfd, rootAfd);
                // The retry happens only when the payload was not found and the retrieving way
                // resolves to the PI message log. The retry result replaces the first one even if
                // it fails too.
                if (MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus())
                    && ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(
                    ProMessagesRetrievingWayResolver.resolve(agent, integrationObject))
                ) {
                    // payload wasn't found in the PI message log, retry loading the message without caption
                    messagePollingResult = load4thStageMessageFromAfdWithoutCaption(childAfd, rootAfd);
                }
                // Unlike 3rd-stage results, which addIgnoreNull filters, 4th-stage results are
                // added without a null check.
                messagePollingResults.add(messagePollingResult);
            }
        }
        // Results are appended rather than replaced, so repeated calls from the correlation loop
        // accumulate into one list on the group.
        messageGroup.getChildScenarioOutboundMessagePollingResults().addAll(messagePollingResults);
    }
}
