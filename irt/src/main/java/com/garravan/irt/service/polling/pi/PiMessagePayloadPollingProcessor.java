/*
 * Polls one adapter-framework data record at a time and turns it into a ProReceivedMessage whose
 * payload, headers and dynamic configuration are then downloaded, recording a MessagePollingResult
 * for it. The inbound loader and the second, third and fourth stage loaders first check the
 * record's status. Each then picks a caption, stage and direction, and builds the message with
 * fillFieldsForProReceivedMessage. Next, loadMessagePayloadAndUpdateIntegrationPollingRequest runs
 * loadMessagePayload and appends its result to the caller's MessageEntryPollingRequest.
 * loadMessagePayload first rejects messages whose hashed external id is already stored, then
 * downloads by web page scraping or through XiMessageDownloader. It passes testing results
 * straight to ProMessageHandler. The bean holds only its injected collaborators and a configured
 * prefix; all per-poll state lives in the request objects the callers pass in, which these methods
 * change.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.exception.GroupNotFoundByRegexException;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.integration.dto.ReceivedMessage.Type;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.pro.integration.util.DynamicConfigurationItem;
import com.garravan.irt.pro.integration.util.DynamicConfigurationUtils;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.exception.AfdIsNotAllowedForPollingException;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.Direction.OUTBOUND;
import static com.garravan.irt.common.model.enumeration.MessageProcessingStage.BEFORE_SENDER_MAPPING;
import static com.garravan.irt.common.model.enumeration.MessageProcessingStage.SYNC_SERVICE_RESPONSE;
import static com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay.PI_MESSAGE_LOG;
import static com.garravan.irt.common.util.IrtUtils.trimStringAndReturnNullIfBlank;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

/**
 * Spring service holding no mutable state of its own, so one instance serves all polling calls;
 * everything that changes per message is kept on the arguments.
 */
@Service
public class PiMessagePayloadPollingProcessor {

    private static final Logger log = LoggerFactory.getLogger(PiMessagePayloadPollingProcessor.class);

    private final MessageDao messageDao;
    private final ProMessageHandler proMessageHandler;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Prefix put in front of an order number taken from a payload by the outbound correlation
     * regex. It comes from the aggregation-testing property, and the trailing colon in the
     * placeholder makes Spring inject an empty string when the property is unset, so the order
     * number is then stored as extracted.
     */
    private final String aggregationTestingDynamicCorrelationIdPrefixForIrtDb;

    public PiMessagePayloadPollingProcessor(
            MessageDao messageDao,
            ProMessageHandler proMessageHandler,
            AdapterMessageMonitorClient adapterMessageMonitorClient,
            @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-irt-db:}") String aggregationTestingDynamicCorrelationIdPrefixForIrtDb
    ) {
        this.messageDao = messageDao;
        this.proMessageHandler = proMessageHandler;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.aggregationTestingDynamicCorrelationIdPrefixForIrtDb = aggregationTestingDynamicCorrelationIdPrefixForIrtDb;
    }

    /**
     * Loads the first-stage, inbound message for a record. It throws
     * AfdIsNotAllowedForPollingException before building anything when the status is not allowed.
     * It passes null for inbound message id and test run id, because an inbound message is the one
     * later stages refer back to. The returned result has already been appended to
     * messageEntryPollingRequest by the helper it calls.
     */
    public MessagePollingResult loadInboundMessage(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            String ownerEntityId,
            AdapterFrameworkData adapterFrameworkData,
            String groupId,
            Agent agent,
            Type proReceivedMessageType,
            MessageEntryPollingRequest messageEntryPollingRequest,
            PollingHttpClient pollingHttpClient
    ) {

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // True when the resolver picks the PI message log as the retrieval way for this agent and
        // object; it only changes the caption chosen below.
        boolean isPiMessageLog = PI_MESSAGE_LOG.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject));

        // Runs before the message is built, so a record with another status leaves no polling
        // result in the entry at all; the exception propagates to the caller.
        validateInboundAfdStatus(adapterFrameworkData);

        // Caption and stage are worked out separately but both depend on the testSeparately flag
        // of the object's additional data.
        String caption = determineCaptionForInboundMessage(proIntegrationObjectData, isPiMessageLog);
        MessageProcessingStage messageProcessingStage = determineStageForInboundMessage(proIntegrationObjectData);
        ProReceivedMessage proReceivedMessageInbound = fillFieldsForProReceivedMessage(
                integrationObject.getObjectType(),
                ownerEntityId,
                adapterFrameworkData,
                groupId,
                proReceivedMessageType,
                Direction.INBOUND,
                caption,
                messageProcessingStage,
                null,
                null
        );
        return loadMessagePayloadAndUpdateIntegrationPollingRequest(
                integrationObjectPollingRequest, ownerEntityId, agent, proReceivedMessageType, messageEntryPollingRequest, proReceivedMessageInbound, pollingHttpClient
        );
    }

    /**
     * Stage for the inbound message: objects tested separately record it as SYNC_SERVICE_RESPONSE,
     * all others as BEFORE_SENDER_MAPPING.
     */
    private MessageProcessingStage determineStageForInboundMessage(ProIntegrationObjectData proIntegrationObjectData) {
        return proIntegrationObjectData.getDeserializedAdditionalData().isTestSeparately()
                ? SYNC_SERVICE_RESPONSE
                : BEFORE_SENDER_MAPPING;
    }

    /**
     * The message-log check wins over testSeparately. For example, isPiMessageLog false with
     * testSeparately true gives "irtLogStage3", while isPiMessageLog true gives "BI" whatever the
     * flag. The caption goes into the external id and its hash, so it keeps the same message id at
     * different stages apart.
     */
    private String determineCaptionForInboundMessage(ProIntegrationObjectData proIntegrationObjectData, boolean isPiMessageLog) {
        return isPiMessageLog
                ? "BI"
                : proIntegrationObjectData.getDeserializedAdditionalData().isTestSeparately()
                ? "irtLogStage3"
                : "irtLogStage1";
    }

    /**
     * Loads a second-stage, outbound message. Unlike the other stage loaders it does not throw on
     * an unwanted status. It records a skip result instead and returns without downloading, so the
     * caller still sees an entry for the record.
     */
    public void load2ndStageMessage(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            String ownerEntityId,
            AdapterFrameworkData adapterFrameworkData,
            String groupId,
            Agent agent,
            String caption,
            String outboundGroupId,
            Type proReceivedMessageType,
            String inboundMessageId,
            String testRunId,
            MessageEntryPollingRequest messageEntryPollingRequest,
            PollingHttpClient pollingHttpClient
    ) {

        // Wider set than the inbound and later-stage validators: besides success and logVersion it
        // lets through systemError, waiting and canceled.
        List<String> allowedStatuses = Arrays.asList("success", "logVersion", "systemError", "waiting", "canceled");
        AdapterFrameworkIrtData adapterFrameworkIrtData = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData);
        // Skipped when the status is outside the list, or when an interface filter is given and
        // does not contain this record's compressed interface. CollectionUtils.isNotEmpty treats a
        // null or empty filter as no filter, so then every interface passes.
        if (!allowedStatuses.contains(adapterFrameworkData.getStatus().getValue()) ||
                (CollectionUtils.isNotEmpty(integrationObjectPollingRequest.getMessageInterfacesWhichShouldBePolled()) &&
                        !integrationObjectPollingRequest.getMessageInterfacesWhichShouldBePolled().contains(adapterFrameworkIrtData.getCompressedMessageInterface()))
        ) {

            MessagePollingResult messagePollingResult = new MessagePollingResult();
            // Same "messageId|caption" form that loadMessagePayload uses, so skipped and
            // downloaded results can be matched by external id.
            messagePollingResult.setExternalId(String.format("%s|%s", adapterFrameworkData.getMessageID().getValue(), caption));
            // The skip result always reports AFTER_SENDER_MAPPING, even for objects tested
            // separately, whose downloaded second-stage messages get AFTER_RESULT_MAPPING below.
            messagePollingResult.setMessageProcessingStage(MessageProcessingStage.AFTER_SENDER_MAPPING);
            messagePollingResult.setMessageEntryId(messageEntryPollingRequest.getMessageEntryId());
            // The two statuses named here are never in the allowed list, so they only reach this
            // branch as rejections and are marked for a later retry. Any other skip is final: for
            // example status "success" with a filtered-out interface gives NO_NEED_TO_DOWNLOAD.
            if (Arrays.asList("delivering", "toBeDelivered").contains(adapterFrameworkData.getStatus().getValue())) {
                messagePollingResult.setStatus(MessagePollingStatus.NOT_READY_FOR_DOWNLOAD);
            } else {
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
            }
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
            // The skip result is pushed into the integration request for every message type,
            // whereas the download path below does this only for TESTING_RESULT.
            integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, proReceivedMessageType, messagePollingResult, null);
            return;
        }

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // The stage follows testSeparately: AFTER_RESULT_MAPPING when the object is tested
        // separately, otherwise AFTER_SENDER_MAPPING.
        MessageProcessingStage messageProcessingStage = proIntegrationObjectData.getDeserializedAdditionalData().isTestSeparately()
                ? MessageProcessingStage.AFTER_RESULT_MAPPING
                : MessageProcessingStage.AFTER_SENDER_MAPPING;

        ProReceivedMessage proReceivedMessageOutbound = fillFieldsForProReceivedMessage(
                integrationObject.getObjectType(),
                ownerEntityId,
                adapterFrameworkData,
                groupId,
                proReceivedMessageType,
                Direction.OUTBOUND,
                caption,
                messageProcessingStage,
                inboundMessageId,
                testRunId
        );

        // fillFieldsForProReceivedMessage has no outbound group parameter, so it is set afterwards
        // and before the download, which hands this same message object on.
        proReceivedMessageOutbound.setOutboundGroupId(outboundGroupId);
        loadMessagePayloadAndUpdateIntegrationPollingRequest(
                integrationObjectPollingRequest, ownerEntityId, agent, proReceivedMessageType, messageEntryPollingRequest, proReceivedMessageOutbound, pollingHttpClient
        );
    }

    /**
     * Loads a third-stage, outbound message, throwing AfdIsNotAllowedForPollingException unless
     * the status is success or logVersion. Its stage is always SYNC_SERVICE_RESPONSE, whatever the
     * object's testSeparately flag.
     */
    public void load3dStageMessage(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            String ownerEntityId,
            AdapterFrameworkData adapterFrameworkData,
            String groupId,
            Agent agent,
            String caption,
            String outboundGroupId,
            Type proReceivedMessageType,
            String inboundMessageId,
            String testRunId,
            MessageEntryPollingRequest messageEntryPollingRequest,
            PollingHttpClient pollingHttpClient
    ) {


        validate3rdStageAfdStatus(adapterFrameworkData);

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        ProReceivedMessage proReceivedMessageOutbound = fillFieldsForProReceivedMessage(
                integrationObject.getObjectType(),
                ownerEntityId,
                adapterFrameworkData,
                groupId,
                proReceivedMessageType,
                OUTBOUND,
                caption,
                MessageProcessingStage.SYNC_SERVICE_RESPONSE,
                inboundMessageId,
                testRunId
        );

        proReceivedMessageOutbound.setOutboundGroupId(outboundGroupId);
        loadMessagePayloadAndUpdateIntegrationPollingRequest(
                integrationObjectPollingRequest, ownerEntityId, agent, proReceivedMessageType, messageEntryPollingRequest, proReceivedMessageOutbound, pollingHttpClient
        );
    }

    /**
     * Loads a fourth-stage, outbound message with the same status rule as the third stage. Its
     * stage is fixed to AFTER_RESULT_MAPPING.
     */
    public void load4thStageMessage(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            String ownerEntityId,
            AdapterFrameworkData adapterFrameworkData,
            String groupId,
            Agent agent,
            String caption,
            String outboundGroupId,
            Type proReceivedMessageType,
            String inboundMessageId,
            String testRunId,
            MessageEntryPollingRequest messageEntryPollingRequest,
            PollingHttpClient pollingHttpClient
    ) {


        validate4thStageAfdStatus(adapterFrameworkData);

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        ProReceivedMessage proReceivedMessageOutbound = fillFieldsForProReceivedMessage(
                integrationObject.getObjectType(),
                ownerEntityId,
                adapterFrameworkData,
                groupId,
                proReceivedMessageType,
                OUTBOUND,
                caption,
                MessageProcessingStage.AFTER_RESULT_MAPPING,
                inboundMessageId,
                testRunId
        );

        proReceivedMessageOutbound.setOutboundGroupId(outboundGroupId);
        loadMessagePayloadAndUpdateIntegrationPollingRequest(
                integrationObjectPollingRequest, ownerEntityId, agent, proReceivedMessageType, messageEntryPollingRequest, proReceivedMessageOutbound, pollingHttpClient
        );
    }

    /**
     * Copies the identifying fields of an adapter-framework record into a new ProReceivedMessage.
     * Optional parts (reference id, quality of service, end time, message key, status) are
     * null-checked and left null when missing, and each wrapped value is cast to its expected
     * type. The callers pass their ownerEntityId as recordingRequestId. The order number always
     * starts as "1" and is replaced only when loadMessagePayload applies a correlation regex.
     */
    ProReceivedMessage fillFieldsForProReceivedMessage(
            IntegrationObjectType integrationObjectType,
            String recordingRequestId,
            AdapterFrameworkData adapterFrameworkData,
            String groupId,
            Type messageType,
            Direction direction,
            String caption,
            MessageProcessingStage stage,
            String inboundMessageId,
            String testRunId
    ) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();

        proReceivedMessage.setType(messageType);
        // Message id and caption together form the external id and duplicate-check hash later, so
        // this value must be set before loadMessagePayload runs.
        proReceivedMessage.setMessageId((String) adapterFrameworkData.getMessageID().getValue());
        proReceivedMessage.setRefToMessageId(adapterFrameworkData.getReferenceID() != null
                ? (String) adapterFrameworkData.getReferenceID().getValue()
                : null);
        proReceivedMessage.setGroupId(groupId);
        proReceivedMessage.setObjectType(integrationObjectType);

        // Processing type is set from the short QoS name only when the record carries one;
        // loadMessagePayload may overwrite it from the downloaded data or the scenario type.
        if (adapterFrameworkData.getQualityOfService() != null) {
            String qos = (String) adapterFrameworkData.getQualityOfService().getValue();
            proReceivedMessage.setProcessingType(ProcessingType.fromShortName(qos));
        }

        // hardcode
        proReceivedMessage.setOrderNum("1");

        // The end time is unwrapped as an XMLGregorianCalendar and turned into a java.util.Date
        // through GregorianCalendar; without an end time the remote processing date stays null.
        proReceivedMessage.setRemoteProcessingDate(adapterFrameworkData.getEndTime() != null
                ? ((XMLGregorianCalendar) adapterFrameworkData.getEndTime().getValue()).toGregorianCalendar().getTime()
                : null
        );
        proReceivedMessage.setRecordingRequestId(recordingRequestId);
        proReceivedMessage.setMessageKey(adapterFrameworkData.getMessageKey() != null
                ? (String) adapterFrameworkData.getMessageKey().getValue()
                : null
        );
        proReceivedMessage.setDirection(direction);
        proReceivedMessage.setCaption(caption);
        proReceivedMessage.setStage(stage);
        // Status is null-safe here, though the stage loaders read the status without a check
        // before reaching this method.
        proReceivedMessage.setStatus(adapterFrameworkData.getStatus() != null
                ? (String) adapterFrameworkData.getStatus().getValue()
                : null
        );
        proReceivedMessage.setInboundMessageId(inboundMessageId);
        proReceivedMessage.setTestRunId(testRunId);

        return proReceivedMessage;
    }

    /**
     * Downloads the content for a prepared message and returns its outcome:
     * MESSAGE_ALREADY_EXISTS, PAYLOAD_NOT_FOUND, CANT_GET_PAYLOAD, FAILED, DOWNLOADED, or, for
     * testing results, the handler's SUCCESSFUL or FAILED. It changes proReceivedMessage in place
     * and attaches it to the result only after a download succeeds.
     */
    public MessagePollingResult loadMessagePayload(
            Agent agent,
            ProReceivedMessage proReceivedMessage,
            ProcessingType scenarioProcessingType,
            PollingHttpClient pollingHttpClient
    ) {
        log.debug(
                "#loadMessagePayload(Agent agent, ProReceivedMessage proReceivedMessage, String messageEntryId, ProcessingType scenarioProcessingType, PollingHttpClient pollingHttpClient): agentId = {}, externalId = {}, scenarioProcessingType = {}",
                agent.getId(), proReceivedMessage.getExternalId(), scenarioProcessingType
        );
        boolean batchMode = false;
        MessagePollingResult messagePollingResult = new MessagePollingResult();
        // Readable external id for the result, while the message itself gets the hash computed
        // next.
        messagePollingResult.setExternalId(String.format("%s|%s", proReceivedMessage.getMessageId(), proReceivedMessage.getCaption()));

        // Hash of message id plus caption. Polling the same record at the same stage again gives
        // the same hash, which the lookup below uses to detect duplicates.
        String messageExternalIdHash = HashBuilder.init()
                .append(proReceivedMessage.getMessageId())
                .append(proReceivedMessage.getCaption())
                .build();

        messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());
        proReceivedMessage.setExternalId(messageExternalIdHash);
        log.debug(
                "proReceivedMessage.getMessageId() = {}, proReceivedMessage.getCaption() = {}, hash = {}",
                proReceivedMessage.getMessageId(), proReceivedMessage.getCaption(), messageExternalIdHash
        );

        // Any id found under this hash means the message was stored before.
        List<String> foundIdsByExternalId = messageDao.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash, false);

        // Returns before any network call; the result then carries no ProReceivedMessage, only the
        // status and stage.
        if (CollectionUtils.isNotEmpty(foundIdsByExternalId)) {
            log.debug("Message with key {} is already stored in DB", messageExternalIdHash);
            messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
            return messagePollingResult;
        }
        // Everything below runs in one try block. Any exception not handled in place, including a
        // failed correlation regex or a handler error, ends as FAILED with the exception's message
        // rather than propagating.
        try {
            // The agent's configured downloading way picks the source: web page scraping through
            // pollingHttpClient, or any other value through XiMessageDownloader.
            if (agent.getDeserializedAdditionalData().getProMessagesDownloadingWay().equals(ProMessagesDownloadingWay.WEB_PAGE_SCRAPING)) {
                Map<String, String> messageHeaders;
                // When the client reports that the page for this message key must be loaded,
                // headers are fetched by key and caption. Otherwise the client already has that
                // page and only the caption is passed.
                if (pollingHttpClient.needLoadAdapterFrameworkDataPage(proReceivedMessage.getMessageKey())) {
                    messageHeaders = pollingHttpClient.getMessageHeaders(proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption());
                } else {
                    messageHeaders = pollingHttpClient.getMessageHeaders(proReceivedMessage.getCaption());
                }

                Pair<String, String> payloadAndContentType = pollingHttpClient.getPayloadAndContentType(proReceivedMessage.getCaption());
                // A missing pair or a missing payload text both count as payload not found; a null
                // content type alone does not.
                if (payloadAndContentType == null || payloadAndContentType.getLeft() == null) {
                    String errorMessage = String.format(
                            "can't find payload for message with key = %s, caption = %s",
                            proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption()
                    );
                    log.debug(errorMessage);
                    messagePollingResult.setStatus(MessagePollingStatus.PAYLOAD_NOT_FOUND);
                    messagePollingResult.setAdditionalMessage(errorMessage);
                    return messagePollingResult;
                }

                String payload = payloadAndContentType.getLeft();
                String contentType = payloadAndContentType.getRight();

                // When a correlation regex is set, the order number becomes prefix plus the
                // regex's first group, and a payload with no match fails the whole download.
                if (StringUtils.isNotEmpty(proReceivedMessage.getOutboundMessageCorrelationIdRegex())) {
                    String orderNumber = retrieveOrderNumberFromPayloadUsingOutboundMessageCorrelationIdRegex(
                            payload, proReceivedMessage.getOutboundMessageCorrelationIdRegex()
                    );
                    proReceivedMessage.setOrderNum(aggregationTestingDynamicCorrelationIdPrefixForIrtDb + orderNumber);
                }

                // The scraped payload is text, so it is encoded as UTF-8 and marked as not needing
                // decompression.
                proReceivedMessage.setPayload(payload.getBytes(StandardCharsets.UTF_8));
                proReceivedMessage.setContentType(contentType);
                proReceivedMessage.setNeedToDecompressPayload(false);

                // Without headers, sender, receiver and interface stay unset; blank header values
                // are stored as null through trimStringAndReturnNullIfBlank.
                if (messageHeaders != null) {
                    proReceivedMessage.setFrom(CommunicationComponentID.builder()
                            .partyID(trimStringAndReturnNullIfBlank(messageHeaders.get("SenderParty")))
                            .componentID(trimStringAndReturnNullIfBlank(messageHeaders.get("SenderComponent")))
                            .build()
                    );
                    proReceivedMessage.setInterfaceInfo(DesignObjectID.builder()
                            .name(trimStringAndReturnNullIfBlank(messageHeaders.get("Interface")))
                            .namespace(trimStringAndReturnNullIfBlank(messageHeaders.get("InterfaceNamespace")))
                            .build());

                    proReceivedMessage.setTo(CommunicationComponentID.builder()
                            .partyID(trimStringAndReturnNullIfBlank(messageHeaders.get("ReceiverParty")))
                            .componentID(trimStringAndReturnNullIfBlank(messageHeaders.get("ReceiverComponent")))
                            .build());

                }

                // Dynamic configuration from the scraped page goes through the parser for the old
                // system, unlike the metadata parser in the other branch.
                List<DynamicConfigurationItem> dynamicConfigurations = pollingHttpClient.getDynamicConfigurations(proReceivedMessage.getCaption());
                proReceivedMessage.setDynamicConfiguration(DynamicConfigurationUtils.parseDynamicConfigurationsForOldSystem(dynamicConfigurations));
                // Only a defined scenario type on an inbound message overrides the processing
                // type. Bridge scenarios map to their underlying QoS: SYNC_ASYNC_BRIDGE becomes
                // BEST_EFFORT, ASYNC_SYNC_BRIDGE_EO becomes EXACTLY_ONCE, and
                // ASYNC_SYNC_BRIDGE_EOIO becomes EXACTLY_ONCE_IN_ORDER. Any other value leaves the
                // type as it was.
                if (scenarioProcessingType != null && !ProcessingType.UNDEFINED.equals(scenarioProcessingType)) {
                    if (Direction.INBOUND.equals(proReceivedMessage.getDirection())) {
                        switch (scenarioProcessingType) {
                            case EXACTLY_ONCE:
                                proReceivedMessage.setProcessingType(ProcessingType.EXACTLY_ONCE);
                                break;
                            case EXACTLY_ONCE_IN_ORDER:
                                proReceivedMessage.setProcessingType(ProcessingType.EXACTLY_ONCE_IN_ORDER);
                                break;
                            case BEST_EFFORT:
                                proReceivedMessage.setProcessingType(ProcessingType.BEST_EFFORT);
                                break;
                            case SYNC_ASYNC_BRIDGE:
                                proReceivedMessage.setProcessingType(ProcessingType.BEST_EFFORT);
                                break;
                            case ASYNC_SYNC_BRIDGE_EO:
                                proReceivedMessage.setProcessingType(ProcessingType.EXACTLY_ONCE);
                                break;
                            case ASYNC_SYNC_BRIDGE_EOIO:
                                proReceivedMessage.setProcessingType(ProcessingType.EXACTLY_ONCE_IN_ORDER);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Reached for non-inbound messages with a defined scenario type; the
                        // processing type set from the record's QoS is kept.
                        log.warn("scenarioProcessingType == null for message with external id {}", proReceivedMessage.getExternalId());
                    }
                }

            } else {
                Optional<XiMessage> xiMessageAsOptional;
                try {
                    // A new downloader is made for each message, with connection properties taken
                    // from the agent.
                    xiMessageAsOptional = new XiMessageDownloader(
                            adapterMessageMonitorClient,
                            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent)
                    ).downloadXiMessage(proReceivedMessage);
                } catch (WsPollingGettingPayloadException ex) {
                    // A payload decoding failure gets its own CANT_GET_PAYLOAD status instead of
                    // the generic FAILED from the outer catch.
                    log.error("Can't get decoded payload: ", ex);
                    messagePollingResult.setStatus(MessagePollingStatus.CANT_GET_PAYLOAD);
                    messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                    return messagePollingResult;
                }
                // An empty result means the monitor had no message for this key and caption.
                if (!xiMessageAsOptional.isPresent()) {
                    String errorMessage = String.format(
                            "Couldn't find payload for message with key = %s, caption = %s",
                            proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption()
                    );

                    log.debug(errorMessage);
                    messagePollingResult.setStatus(MessagePollingStatus.PAYLOAD_NOT_FOUND);
                    messagePollingResult.setAdditionalMessage(errorMessage);
                    return messagePollingResult;
                }

                XiMessage xiMessage = xiMessageAsOptional.get();
                if (StringUtils.isNotEmpty(proReceivedMessage.getOutboundMessageCorrelationIdRegex())) {
                    // The regex runs on the original payload decoded as ISO-8859-1, which maps
                    // every byte to one character, so decoding cannot fail whatever the bytes are.
                    String stringifiedXiPayload = new String(xiMessage.getOriginalPayload(), ISO_8859_1);
                    String orderNumber = retrieveOrderNumberFromPayloadUsingOutboundMessageCorrelationIdRegex(
                            stringifiedXiPayload, proReceivedMessage.getOutboundMessageCorrelationIdRegex()
                    );
                    log.debug("Parsed order number: {}", orderNumber);
                    proReceivedMessage.setOrderNum(aggregationTestingDynamicCorrelationIdPrefixForIrtDb + orderNumber);
                }

                // Only the first message data part is used: its body becomes the stored payload
                // and its headers fill sender, receiver and interface.
                XiMessageData xiMessageData = xiMessage.getFirstXiMessageData();
                proReceivedMessage.setPayload(xiMessageData.getBody());
                proReceivedMessage.setNeedToDecompressPayload(false);
                proReceivedMessage.setFrom(CommunicationComponentID.builder()
                        .partyID(xiMessageData.getSenderParty())
                        .componentID(xiMessageData.getSenderComponent())
                        .build()
                );
                proReceivedMessage.setInterfaceInfo(DesignObjectID.builder()
                        .name(xiMessageData.getInterfaceName())
                        .namespace(xiMessageData.getInterfaceNamespace())
                        .build()
                );
                proReceivedMessage.setTo(CommunicationComponentID.builder()
                        .partyID(xiMessageData.getReceiverParty())
                        .componentID(xiMessageData.getReceiverComponent())
                        .build());
                // QoS here is matched by title, while fillFieldsForProReceivedMessage matches the
                // record's QoS by short name; when present, this value replaces the earlier one.
                if (xiMessageData.getQualityOfService() != null) {
                    proReceivedMessage.setProcessingType(ProcessingType.fromTitle(xiMessageData.getQualityOfService()));
                }
                // Metadata bytes are decoded as ISO-8859-1 before the dynamic configuration is
                // parsed out of them.
                String dynamicConfigurations = DynamicConfigurationUtils.parseDynamicConfigurations(new String(xiMessageData.getMetadata(), ISO_8859_1));
                proReceivedMessage.setDynamicConfiguration(dynamicConfigurations);
                log.trace("messageKey = {}, caption = {}, dynamicConfigurations = {}", proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption(), dynamicConfigurations);
            }
            // Both download branches end here, so the interface is derived from whichever sender,
            // receiver and interface fields were set.
            messagePollingResult.setMessageInterface(proReceivedMessage.toMessageInterface());
            // A missing run duration is stored as 0 rather than null.
            proReceivedMessage.setRunDuration(defaultIfNull(proReceivedMessage.getRunDuration(), 0L));
            // Testing results are handed to ProMessageHandler right away with the agent's
            // organization id. Other types are returned as DOWNLOADED with the message attached,
            // and the handler is not called.
            if (proReceivedMessage.getType().equals(ReceivedMessage.Type.TESTING_RESULT)) {
                messagePollingResult.setProReceivedMessage(proReceivedMessage);
                HandleMessageResult handleMessageResult = proMessageHandler.handleMessage(proReceivedMessage, agent.getOrganizationId());
                processHandleMessageResult(handleMessageResult, messagePollingResult);
            } else {
                messagePollingResult.setProReceivedMessage(proReceivedMessage);
                messagePollingResult.setStatus(MessagePollingStatus.DOWNLOADED);
            }
        } catch (Exception ex) {
            log.error("Error: ", ex);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
        }
        return messagePollingResult;
    }

    /**
     * Turns a handler outcome into the polling status. It reads the message from
     * messagePollingResult, so that must be set first, as loadMessagePayload does. The inserted
     * entity id and unexpected-result flag are copied whether or not handling succeeded.
     */
    public void processHandleMessageResult(HandleMessageResult handleMessageResult, MessagePollingResult messagePollingResult) {
        ProReceivedMessage proReceivedMessage = messagePollingResult.getProReceivedMessage();
        boolean success = handleMessageResult.isSuccess();
        messagePollingResult.setIrtInsertedEntityId(proReceivedMessage.getIrtInsertedEntityId());
        messagePollingResult.setUnexpectedTestRunResult(proReceivedMessage.isUnexpectedTestRunResult());
        if (success) {
            log.debug("message successfully handled {}", proReceivedMessage);
            // On success the stored payload is cleared from the created object: the created
            // message for recorded and baseline types, the created test run result for
            // TESTING_RESULT. Other types just become SUCCESSFUL, and null objects or payload
            // entries are skipped.
            if (proReceivedMessage.getType().equals(ReceivedMessage.Type.RECORDED_MESSAGE)
                    || proReceivedMessage.getType().equals(ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT)
            ) {
                if (handleMessageResult.getCreatedMessage() != null) {
                    if (handleMessageResult.getCreatedMessage().getPayloadEntry() != null) {
                        handleMessageResult.getCreatedMessage().getPayloadEntry().clearPayload();
                    }
                }
            } else if (proReceivedMessage.getType().equals(ReceivedMessage.Type.TESTING_RESULT)) {
                if (handleMessageResult.getCreatedTestRunResult() != null) {
                    if (handleMessageResult.getCreatedTestRunResult().getPayloadEntry() != null) {
                        handleMessageResult.getCreatedTestRunResult().getPayloadEntry().clearPayload();
                    }
                }
            }
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
        } else {
            // A failed handling reports FAILED with the handler's own error text instead of an
            // exception message.
            log.debug("message failed {}", proReceivedMessage);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
    }

    /**
     * Inbound gate: only success and logVersion pass, and any other status throws with the message
     * id and status in the text. The third and fourth stage validators apply the same list and
     * differ only in their message.
     */
    private void validateInboundAfdStatus(AdapterFrameworkData afd) {
        List<String> allowedStatuses = Arrays.asList("success", "logVersion");
        if (!allowedStatuses.contains(afd.getStatus().getValue())) {
            throw new AfdIsNotAllowedForPollingException(
                    String.format("1st stage afd %s has status %s, but only %s are allowed", afd.getMessageID().getValue(), afd.getStatus().getValue(), allowedStatuses)
            );
        }
    }

    private void validate3rdStageAfdStatus(AdapterFrameworkData afd) {
        List<String> allowedStatuses = Arrays.asList("success", "logVersion");
        if (!allowedStatuses.contains(afd.getStatus().getValue())) {
            throw new AfdIsNotAllowedForPollingException(
                    String.format("3rd stage afd %s has status %s, but only %s are allowed", afd.getMessageID().getValue(), afd.getStatus().getValue(), allowedStatuses)
            );
        }
    }

    private void validate4thStageAfdStatus(AdapterFrameworkData afd) {
        List<String> allowedStatuses = Arrays.asList("success", "logVersion");
        if (!allowedStatuses.contains(afd.getStatus().getValue())) {
            throw new AfdIsNotAllowedForPollingException(
                    String.format("4th stage afd %s has status %s, but only %s are allowed", afd.getMessageID().getValue(), afd.getStatus().getValue(), allowedStatuses)
            );
        }
    }

    /**
     * Shared tail of every stage loader. It reads the scenario processing type from the object's
     * additional data, downloads, tags the result with the entry id and appends it to the entry's
     * results. Only for TESTING_RESULT does it also push the result into the integration polling
     * request.
     */
    private MessagePollingResult loadMessagePayloadAndUpdateIntegrationPollingRequest(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            String ownerEntityId,
            Agent agent,
            Type proReceivedMessageType,
            MessageEntryPollingRequest messageEntryPollingRequest,
            ProReceivedMessage proReceivedMessage,
            PollingHttpClient pollingHttpClient
    ) {

        ProcessingType scenarioProcessingType = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class)
                .getDeserializedAdditionalData()
                .getScenarioProcessingType();
        MessagePollingResult messagePollingResult = loadMessagePayload(
                agent, proReceivedMessage, scenarioProcessingType, pollingHttpClient
        );
        // Set after loadMessagePayload because that method does not know the entry, including for
        // early returns such as MESSAGE_ALREADY_EXISTS.
        messagePollingResult.setMessageEntryId(messageEntryPollingRequest.getMessageEntryId());
        messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

        // Compares the type passed by the caller, not the message's own type; the two are the same
        // here because the loaders pass the one value to both.
        if (proReceivedMessageType.equals(ReceivedMessage.Type.TESTING_RESULT)) {
            integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, proReceivedMessageType, messagePollingResult, null);
        }
        return messagePollingResult;
    }

    /**
     * Finds the first match of the regex anywhere in the payload and returns its first capturing
     * group. For example, regex "<Id>(\d+)</Id>" on "<a><Id>42</Id></a>" returns "42", stored as
     * prefix plus "42". No match throws GroupNotFoundByRegexException; an invalid regex or one
     * without a group also throws. In loadMessagePayload each of these becomes FAILED.
     */
    private String retrieveOrderNumberFromPayloadUsingOutboundMessageCorrelationIdRegex(
            String payload, String outboundMessageCorrelationIdRegex
    ) {
        Pattern pattern = Pattern.compile(outboundMessageCorrelationIdRegex);
        Matcher matcher = pattern.matcher(payload);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new GroupNotFoundByRegexException(
                    String.format(
                            "Cannot retrieve order number from payload using regex %s",
                            outboundMessageCorrelationIdRegex
                    )
            );
        }
    }
}
