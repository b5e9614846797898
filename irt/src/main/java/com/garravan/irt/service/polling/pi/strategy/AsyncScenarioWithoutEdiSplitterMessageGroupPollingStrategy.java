/*
 * Assembles the message group for an asynchronous scenario without splitting, deciding where the
 * second-stage outbound message is found. It first tries the root entry itself and, when that
 * yields a usable payload, returns a group with just that one outbound result. Otherwise it falls
 * back to the leaf child entries found by successor criteria, as in the split case. The root-entry
 * path either skips the download or fetches the payload under up to three caption types, and the
 * child lookup runs at most once per call.
 */
package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.dto.AsyncPiMessageGroup;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy extends MessageGroupPollingCommonOperations implements MessageGroupPollingStrategy {

    private static final Logger log = LoggerFactory.getLogger(AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy.class);

    public AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy(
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
        log.debug("Polling test message group for async scenario without EDI splitter");
        String groupId = UUID.randomUUID().toString();
        rootAfd.setGroupId(groupId);

        MessagePollingResult inboundMessagePollingResult = load1stStageMessageFromAfdIfNecessary(rootAfd);

        List<AdapterFrameworkIrtData> childAfds = null;
        MessagePollingResult rootAfdOutboundMessagePollingResult = null;
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
        // With the SAP log module and a receiver party or component set on the scenario, children
        // are looked up first; if there are none, the root's outbound payload is fetched directly,
        // bypassing the receiver check in load2ndStageOutboundMessageFromRootAfdIfNeeds.
        if (proMessagesRetrievingWay.isSapLogModule() && (StringUtils.isNotEmpty(piObjectData.getHeader().getReceiverPartyID())
            || StringUtils.isNotEmpty(piObjectData.getHeader().getReceiverComponentID()))) {
            childAfds = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());
            if (childAfds.isEmpty()) {
                rootAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd);
            }
        }
        // Reached when the branch above did not run or found children, so a non-empty child list
        // still gets a root check before the children are used.
        if (rootAfdOutboundMessagePollingResult == null) {
            rootAfdOutboundMessagePollingResult = load2ndStageOutboundMessageFromRootAfdIfNeeds(rootAfd);
        }
        // SUCCESSFUL, DOWNLOADED and MESSAGE_ALREADY_EXISTS all mean the root carries the outbound
        // payload, so the children are not consulted; any other status, such as
        // NO_NEED_TO_DOWNLOAD, falls through to the child path.
        if (Arrays.asList(
            MessagePollingStatus.SUCCESSFUL,
            MessagePollingStatus.DOWNLOADED,
            MessagePollingStatus.MESSAGE_ALREADY_EXISTS
        ).contains(rootAfdOutboundMessagePollingResult.getStatus())) {
            log.debug("2nd stage outbound message payload was found on root AFD entry {}", rootAfd.getMessageId());
            return AsyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(inboundMessagePollingResult)
                .outboundMessagePollingResults(Collections.singletonList(rootAfdOutboundMessagePollingResult))
                .build();
        }

        log.debug("2nd stage outbound message payload wasn't found on root AFD entry {}", rootAfd.getMessageId());
        // Null here means the SAP log branch did not run, so the lookup happens now; otherwise the
        // earlier list is reused rather than queried again.
        if (childAfds == null) {
            childAfds = lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId());
        }
        // With no children the root's result, whatever its status, becomes the group's only
        // outbound result, so the group is never returned without one.
        if (childAfds.isEmpty()) {
            log.debug("List of first level child AFDs is empty for root AFD entry {}", rootAfd.getMessageKey());
            return AsyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(inboundMessagePollingResult)
                .outboundMessagePollingResults(Collections.singletonList(rootAfdOutboundMessagePollingResult))
                .build();
        }
        // Same leaf filter as the split strategy: children that are parents of other children are
        // skipped, and each kept child is stamped with the group id before it is loaded.
        Set<String> parentIds = childAfds.stream()
            .map(AdapterFrameworkIrtData::getParentId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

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

    /**
     * Skips the fetch when the log source is not the PI message log and the root has no receiver
     * or its receiver equals the scenario's receiver component. In that case it returns a
     * NO_NEED_TO_DOWNLOAD result at the after-sender-mapping stage with the root's interface and
     * start time. With the PI message log the payload is always fetched.
     */
    private MessagePollingResult load2ndStageOutboundMessageFromRootAfdIfNeeds(AdapterFrameworkIrtData rootAfd) {
        if (!ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isPiMessageLog()
            && (rootAfd.getReceiverName() == null || rootAfd.getReceiverName().equals(piObjectData.getHeader().getReceiverComponentID()))) {
            log.debug("2nd stage outbound message payload won't be checked on root AFD entry {} (id: {}) because AFD either doesn't have receiver or it's equal to virtual receiver of scenario",
                rootAfd.getCompressedMessageInterface(),
                rootAfd.getMessageId()
            );
            return MessagePollingResult.builder()
                .messageInterface(rootAfd.getCompressedMessageInterface())
                .status(MessagePollingStatus.NO_NEED_TO_DOWNLOAD).startTime(rootAfd.getStartTime())
                .messageProcessingStage(MessageProcessingStage.AFTER_SENDER_MAPPING)
                .additionalMessage("Polling of 2nd stage outbound message is skipped because receiver is empty or equal to virtual receiver of scenario")
                .build();
        } else {
            return load2ndStageOutboundMessageFromRootAfd(rootAfd);
        }
    }

    /**
     * When adapter payloads may be recorded, tries the REST adapter caption, then the CSV
     * conversion caption, returning the first whose adapter payload exists; otherwise, or if
     * neither has one, loads with the standard caption.
     */
    private MessagePollingResult load2ndStageOutboundMessageFromRootAfd(AdapterFrameworkIrtData rootAfd) {

        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.REST_ADAPTER);
            if (isAdapterPayloadExist(messagePollingResult)) return messagePollingResult;
            messagePollingResult = load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.CSV_CONVERSION);
            if (isAdapterPayloadExist(messagePollingResult)) return messagePollingResult;
        }
        return load2ndStageOutboundMessageFromRootAfd(rootAfd, CaptionType.STANDARD);
    }

    /**
     * The root entry is passed as both the message and its root to build the request for the
     * after-sender-mapping stage. The processor's result then gets the root's compressed interface
     * and start time, so every caption attempt reports the same ones.
     */
    private MessagePollingResult load2ndStageOutboundMessageFromRootAfd(AdapterFrameworkIrtData rootAfd, CaptionType captionType) {
        String caption = defineCaption(MessageProcessingStage.AFTER_SENDER_MAPPING, captionType);
        ProReceivedMessage testingResultDto = createOutboundTestMessageDto(rootAfd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, caption);

        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent, testingResultDto, piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(), pollingHttpClient
        );
        messagePollingResult.setMessageInterface(rootAfd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(rootAfd.getStartTime());

        return messagePollingResult;
    }
}
