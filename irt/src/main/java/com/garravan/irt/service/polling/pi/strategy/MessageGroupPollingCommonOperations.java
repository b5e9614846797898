/*
 * Polls the messages of one message group from adapter framework data records (afd) and turns each
 * into a polling result for a given processing stage. Each load resolves a caption, filters the
 * afd by status and message interface, builds a ProReceivedMessage, optionally attaches an
 * operation mapping read from audit log entries, then hands it to the payload polling processor
 * and stamps the afd's interface and start time on the result. When adapter payload recording is
 * enabled, REST adapter and CSV conversion caption variants are tried before the STANDARD one. A
 * non-null messageRun switches every load into test-run mode, and the constructor fixes the stage
 * captions.
 */
package com.garravan.irt.service.polling.pi.strategy;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.AuditLogEntryData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.ObjectUtils;

public abstract class MessageGroupPollingCommonOperations {

    /**
     * Group 1 takes everything up to the last slash of the quoted name, group 2 the part after it
     * and group 3 the SWCV token; e.g. text Executing Request Mapping "urn:a/b/OM_X" (SWCV 1.0)
     * gives "urn:a/b", "OM_X" and "1.0", because the lazy group 1 must grow past "urn:a" when
     * group 2 cannot contain a slash.
     */
    private static final Pattern OPERATION_MAPPING_NAME_PATTERN = Pattern.compile(
        "Executing\\s+(?:Request|Response)\\s+Mapping\\s+\"([^\"]+?)/([^/]+)\"\\s+\\(SWCV\\s+(\\S+)\\)"
    );
    /**
     * Statuses accepted for inbound afds when the agent does not allow wrong statuses;
     * contains(null) is false, so a null status counts as wrong.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_INBOUND_MESSAGE = SetUtils.hashSet("success", "logVersion", "applicationError");
    /**
     * Wider inbound set, used only when the agent's additional data allows afds with wrong
     * statuses; it adds systemError, waiting and canceled.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_INBOUND_MESSAGE_WITH_WRONG_STATUSES = SetUtils.hashSet("success", "logVersion", "applicationError", "systemError", "waiting", "canceled");
    /**
     * Outbound afds are checked against this set alone, with no agent flag, and it holds the same
     * values as the wider inbound set.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_OUTBOUND_MESSAGE = SetUtils.hashSet("success", "logVersion", "applicationError", "systemError", "waiting", "canceled");

    protected final Agent agent;
    protected final IntegrationObject integrationObject;
    protected final ProIntegrationObjectData piObjectData;
    protected final PollingHttpClient pollingHttpClient;
    protected final AdapterMessageMonitorClient adapterMessageMonitorClient;
    protected final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    protected final ConnectionProperties connectionProperties;

    /**
     * Non-null means test-run mode: stage 1 and 3 inbound loads return null and outbound DTOs
     * become TESTING_RESULT carrying this run's ids.
     */
    protected final MessageRun messageRun;
    /**
     * May be null, in which case adapter payload recording and 3rd stage recording are both
     * treated as disabled.
     */
    protected final RecordingRequest recordingRequest;

    /**
     * Captions used by defineCaption for STANDARD and, at stages 3 and 4, CSV_CONVERSION; assigned
     * in the constructor but not final, so subclasses can change them.
     */
    protected String stage1Caption;
    protected String stage2Caption;
    protected String stage3Caption;
    protected String stage4Caption;

    /**
     * integrationObject is dereferenced at once to extract its ProIntegrationObjectData, so it
     * must not be null.
     */
    public MessageGroupPollingCommonOperations(
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObject integrationObject,
        PollingHttpClient pollingHttpClient,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor
    ) {
        this.messageRun = messageRun;
        this.recordingRequest = recordingRequest;
        this.agent = agent;
        this.integrationObject = integrationObject;
        this.piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        this.pollingHttpClient = pollingHttpClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        // With the SAP log module the captions are irtLogStage1 to irtLogStage4; otherwise stages
        // 1 and 3 share "BI" and stages 2 and 4 share "AM".
        if (ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isSapLogModule()) {
            this.stage1Caption = "irtLogStage1";
            this.stage2Caption = "irtLogStage2";
            this.stage3Caption = "irtLogStage3";
            this.stage4Caption = "irtLogStage4";
        } else {
            this.stage1Caption = "BI";
            this.stage2Caption = "AM";
            this.stage3Caption = "BI";
            this.stage4Caption = "AM";
        }
    }

    /**
     * Recording-only; a wrong afd status here throws rather than returning a result, because
     * loadInboundMessage is given BEFORE_SENDER_MAPPING.
     */
    protected MessagePollingResult load1stStageMessageFromAfdIfNecessary(AdapterFrameworkIrtData rootAfd) {
        if (isRelateToTestRun()) {
            return null;
        }
        return loadInboundMessage(rootAfd, MessageProcessingStage.BEFORE_SENDER_MAPPING);
    }

    /**
     * Loads the sync response as an INBOUND message; unlike stage 1, a wrong status yields a
     * NO_NEED_TO_DOWNLOAD or NOT_READY_FOR_DOWNLOAD result instead of an exception.
     */
    protected MessagePollingResult load3rdStageAsInboundMessageFromAfdIfNecessary(AdapterFrameworkIrtData rootAfd) {
        if (isRelateToTestRun()) {
            return null;
        }
        return loadInboundMessage(rootAfd, MessageProcessingStage.SYNC_SERVICE_RESPONSE);
    }

    /**
     * Tries REST adapter, then CSV conversion, then STANDARD; because isAdapterPayloadExist only
     * rejects CANT_GET_PAYLOAD and PAYLOAD_NOT_FOUND, a status-filtered result from the REST
     * attempt also ends the chain.
     */
    protected MessagePollingResult load2ndStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, CaptionType.REST_ADAPTER);
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }

            messagePollingResult = loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, CaptionType.CSV_CONVERSION);
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }
        return loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.AFTER_SENDER_MAPPING, CaptionType.STANDARD);
    }

    /**
     * Returns null in test-run mode, when there is no recording request, or when its configuration
     * does not ask for the 3rd stage message.
     */
    protected MessagePollingResult load3rdStageMessageFromAfdIfNecessary(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        if (isRelateToTestRun()) {
            return null;
        }

        if (recordingRequest == null || !recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage()) {
            return null;
        }

        return load3rdStageMessageFromAfd(afd, rootAfd);
    }

    /**
     * Only REST adapter then STANDARD are tried; a CSV variant would resolve to the same
     * stage3Caption as STANDARD anyway.
     */
    protected MessagePollingResult load3rdStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.SYNC_SERVICE_RESPONSE, CaptionType.REST_ADAPTER);
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }
        return loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.SYNC_SERVICE_RESPONSE, CaptionType.STANDARD);
    }

    /**
     * The STANDARD result is always loaded from afd, while the REST adapter variant is loaded with
     * rootAfd as both afd and root, i.e. from the root message. When that variant has a payload
     * and both results carry a DTO, from, to, interface info and message interface are copied from
     * the STANDARD result so the returned REST result reports the child message's routing;
     * otherwise the STANDARD result is returned.
     */
    protected MessagePollingResult load4thStageMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        MessagePollingResult messagePollingResult4thStage = loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.AFTER_RESULT_MAPPING, CaptionType.STANDARD);

        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult senderJsonResponseMessagePollingResult = loadOutboundMessageFromAfd(rootAfd, rootAfd, MessageProcessingStage.AFTER_RESULT_MAPPING, CaptionType.REST_ADAPTER);
            if (isAdapterPayloadExist(senderJsonResponseMessagePollingResult)
                && senderJsonResponseMessagePollingResult.getProReceivedMessage() != null
                && messagePollingResult4thStage.getProReceivedMessage() != null) {
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setFrom(messagePollingResult4thStage.getProReceivedMessage().getFrom());
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setInterfaceInfo(messagePollingResult4thStage.getProReceivedMessage().getInterfaceInfo());
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setTo(messagePollingResult4thStage.getProReceivedMessage().getTo());
                senderJsonResponseMessagePollingResult.setMessageInterface(messagePollingResult4thStage.getMessageInterface());
                return senderJsonResponseMessagePollingResult;
            }
        }

        return messagePollingResult4thStage;
    }

    /**
     * A null caption type gives a null caption, so a wrong-status result here gets an external id
     * like "msgId|null" from String.format.
     */
    protected MessagePollingResult load4thStageMessageFromAfdWithoutCaption(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd) {
        return loadOutboundMessageFromAfd(afd, rootAfd, MessageProcessingStage.AFTER_RESULT_MAPPING, null);
    }

    /**
     * When the afd has no outbound group id a fresh random UUID is used, so two calls for the same
     * afd give different outbound group ids; order number is always "1".
     */
    protected ProReceivedMessage createInboundMessageDto(AdapterFrameworkIrtData afd, MessageProcessingStage messageProcessingStage, String caption) {
        return convertAfdToPolledMessageDtoBuilder(afd)
            .type(ReceivedMessage.Type.RECORDED_MESSAGE)
            .direction(Direction.INBOUND)
            .stage(messageProcessingStage)
            .objectType(integrationObject.getObjectType())
            .groupId(afd.getGroupId())
            .outboundGroupId(ObjectUtils.defaultIfNull(afd.getOutboundGroupId(), UUID.randomUUID().toString()))
            .orderNum("1")
            .caption(caption)
            .status(afd.getStatus())
            .build();
    }

    /**
     * In test-run mode the type is TESTING_RESULT and the inbound message and test run ids come
     * from messageRun, otherwise RECORDED_MESSAGE with both null. runDuration is afd end minus
     * rootAfd start via getTime(), e.g. 1000 and 3500 give 2500; both times must be non-null.
     */
    protected ProReceivedMessage createOutboundTestMessageDto(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, MessageProcessingStage stage, String caption) {
        boolean relateToTestRun = isRelateToTestRun();
        return convertAfdToPolledMessageDtoBuilder(afd)
            .type(relateToTestRun ? ReceivedMessage.Type.TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE)
            .direction(Direction.OUTBOUND)
            .stage(stage)
            .objectType(integrationObject.getObjectType())
            .groupId(afd.getGroupId())
            .outboundGroupId(ObjectUtils.defaultIfNull(afd.getOutboundGroupId(), UUID.randomUUID().toString()))
            .orderNum("1")
            .caption(caption)
            .inboundMessageId(relateToTestRun ? messageRun.getInboundMessageId() : null)
            .testRunId(relateToTestRun ? messageRun.getTestRunId() : null)
            .runDuration(afd.getEndTime().getTime() - rootAfd.getStartTime().getTime())
            .status(afd.getStatus())
            .build();
    }

    /**
     * Sends the parent id as the only criterion, in the third argument of getMessagesByIDs, and
     * converts the search result to afds.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsByRefToMessageId(String parentMessageId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, null, Collections.singletonList(parentMessageId), null);
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult);
    }

    /**
     * Same search as above but with the correlation id as the only criterion, in the fourth
     * argument.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsByCorrelationId(String correlationId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, null, null, Collections.singletonList(correlationId));
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult);
    }

    /**
     * An empty or partial search result yields a new empty list; otherwise the parent itself is
     * filtered out so only other messages remain, which requires every returned afd to have a
     * non-null message id.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsBySuccessorsCriteria(String parentMessageId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesWithSuccessors(connectionProperties, Collections.singletonList(parentMessageId));
        if (messagesLookupResult == null
            || messagesLookupResult.getList() == null
            || messagesLookupResult.getList().getValue() == null
            || CollectionUtils.isEmpty(messagesLookupResult.getList().getValue().getAdapterFrameworkData())
        ) {
            return new ArrayList<>();
        }
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult)
            .stream()
            .filter(afd -> !afd.getMessageId().equals(parentMessageId))
            .collect(Collectors.toList());
    }

    /**
     * Same fallback chain as stage 2: REST adapter, CSV conversion, then STANDARD, stopping at the
     * first result that isAdapterPayloadExist accepts.
     */
    protected MessagePollingResult loadInboundMessage(AdapterFrameworkIrtData afd, MessageProcessingStage messageProcessingStage) {
        MessagePollingResult messagePollingResult;
        if (isRecordAdapterPayloadsIfPossible()) {
            messagePollingResult = loadInboundMessage(afd, messageProcessingStage, CaptionType.REST_ADAPTER);
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
            messagePollingResult = loadInboundMessage(afd, messageProcessingStage, CaptionType.CSV_CONVERSION);
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return loadInboundMessage(afd, messageProcessingStage, CaptionType.STANDARD);
    }

    /**
     * Which status set applies depends on the agent flag: status "systemError" is rejected with
     * the flag off but passes with it on, while "delivering" is rejected either way.
     */
    protected MessagePollingResult loadInboundMessage(AdapterFrameworkIrtData afd, MessageProcessingStage messageProcessingStage, CaptionType captionType) {
        String caption = defineCaption(messageProcessingStage, captionType);
        if (
            !ALLOWED_STATUSES_FOR_INBOUND_MESSAGE.contains(afd.getStatus())
                && !agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()
                || !ALLOWED_STATUSES_FOR_INBOUND_MESSAGE_WITH_WRONG_STATUSES.contains(afd.getStatus())
                && agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()
        ) {
            MessagePollingResult resultForAfdWithWrongStatus = createResultForAfdWithWrongStatus(afd, messageProcessingStage, caption);

            // Only stage 1 treats a wrong status as fatal; the exception carries the built result
            // so callers can still record it.
            if (MessageProcessingStage.BEFORE_SENDER_MAPPING.equals(messageProcessingStage)) {
                throw new MessageIsNotDownloadedSuccessfullyException(
                    String.format("Inbound message can't be downloaded because it has status '%s'", afd.getStatus()),
                    resultForAfdWithWrongStatus
                );
            }

            return resultForAfdWithWrongStatus;
        }

        ProReceivedMessage inboundMessageDto = createInboundMessageDto(afd, messageProcessingStage, caption);
        initOperationMappingNameIfNecessary(afd, inboundMessageDto);

        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            inboundMessageDto,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient
        );
        // A failed download is fatal only for STANDARD; REST and CSV variants return their result
        // so the caller can check it and fall back to the next caption type.
        if (!MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())
            && !MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus())
            && CaptionType.STANDARD.equals(captionType)) {
            throw new MessageIsNotDownloadedSuccessfullyException("Inbound message is not downloaded successfully", messagePollingResult);
        }
        // Interface and start time are taken from the afd, overwriting whatever the processor set.
        messagePollingResult.setMessageInterface(afd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(afd.getStartTime());
        return messagePollingResult;
    }

    /**
     * Never throws for status; a disallowed status or an interface outside the configured list
     * each return a result without loading any payload.
     */
    private MessagePollingResult loadOutboundMessageFromAfd(AdapterFrameworkIrtData afd, AdapterFrameworkIrtData rootAfd, MessageProcessingStage stage, CaptionType captionType) {
        String caption = defineCaption(stage, captionType);

        if (!ALLOWED_STATUSES_FOR_OUTBOUND_MESSAGE.contains(afd.getStatus())) {
            return createResultForAfdWithWrongStatus(afd, stage, caption);
        }

        // A null or empty interface list means every interface is polled; otherwise an afd whose
        // interface is not listed gets NO_NEED_TO_DOWNLOAD with external id "messageId|caption".
        Set<String> messageInterfacesWhichShouldBePolled = piObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled();
        if (CollectionUtils.isNotEmpty(messageInterfacesWhichShouldBePolled) && !messageInterfacesWhichShouldBePolled.contains(afd.getCompressedMessageInterface())) {
            return MessagePollingResult.builder()
                .externalId(String.format("%s|%s", afd.getMessageId(), caption))
                .messageProcessingStage(stage)
                .status(MessagePollingStatus.NO_NEED_TO_DOWNLOAD)
                .messageInterface(afd.getCompressedMessageInterface())
                .additionalMessage("Message interface doesn't match configured list of interfaces to poll")
                .startTime(afd.getStartTime())
                .build();
        }

        // Download failures are not checked here; the processor's result is returned as is, only
        // with interface and start time set from the afd.
        ProReceivedMessage testingResultDto = createOutboundTestMessageDto(afd, rootAfd, stage, caption);
        initOperationMappingNameIfNecessary(afd, testingResultDto);
        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            testingResultDto,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient
        );
        messagePollingResult.setMessageInterface(afd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(afd.getStartTime());
        return messagePollingResult;
    }

    /**
     * Maps stage and caption type to a caption, e.g. AFTER_SENDER_MAPPING with REST_ADAPTER gives
     * "Receiver JSON Request" and with STANDARD gives stage2Caption; a null caption type or a
     * stage outside the four handled ones gives null.
     */
    protected String defineCaption(MessageProcessingStage stage, CaptionType captionType) {
        if (captionType == null) {
            return null;
        }
        switch (stage) {
            case BEFORE_SENDER_MAPPING: {
                switch (captionType) {
                    case STANDARD:
                        return stage1Caption;
                    case REST_ADAPTER:
                        return "Sender JSON Request";
                    case CSV_CONVERSION:
                        return "CSV Version";
                    default:
                        return null;
                }
            }
            case AFTER_SENDER_MAPPING: {
                switch (captionType) {
                    case STANDARD:
                        return stage2Caption;
                    case REST_ADAPTER:
                        return "Receiver JSON Request";
                    case CSV_CONVERSION:
                        return "FCC Version";
                    default:
                        return null;
                }
            }
            // At stages 3 and 4 CSV_CONVERSION shares the STANDARD caption, so these stages have
            // no distinct CSV caption.
            case SYNC_SERVICE_RESPONSE: {
                switch (captionType) {
                    case STANDARD:
                    case CSV_CONVERSION:
                        return stage3Caption;
                    case REST_ADAPTER:
                        return "Receiver JSON Response";
                    default:
                        break;
                }
            }
            case AFTER_RESULT_MAPPING: {
                switch (captionType) {
                    case STANDARD:
                    case CSV_CONVERSION:
                        return stage4Caption;
                    case REST_ADAPTER:
                        return "Sender JSON Response";
                    default:
                        break;
                }
            }
            default:
                return null;
        }
    }

    /**
     * Sets the fields shared by inbound and outbound DTOs; processing type is null when the afd
     * has no quality of service, otherwise it is resolved by its short name.
     */
    private ProReceivedMessage.ProReceivedMessageBuilder convertAfdToPolledMessageDtoBuilder(AdapterFrameworkIrtData afd) {
        return ProReceivedMessage.builder()
            .messageId(afd.getMessageId())
            .refToMessageId(afd.getReferenceId())
            .processingType(afd.getQualityOfService() != null ? ProcessingType.fromShortName(afd.getQualityOfService()) : null)
            .remoteProcessingDate(afd.getEndTime())
            .messageKey(afd.getMessageKey());
    }

    /**
     * Statuses "delivering" and "toBeDelivered" give NOT_READY_FOR_DOWNLOAD; any other status
     * gives NO_NEED_TO_DOWNLOAD, e.g. "canceled" on an inbound afd with the flag off yields
     * "Status 'canceled' is not allowed for polling". No DTO is attached, which is why callers
     * check getProReceivedMessage for null.
     */
    private MessagePollingResult createResultForAfdWithWrongStatus(
        AdapterFrameworkIrtData childAfd,
        MessageProcessingStage messageProcessingStage,
        String caption
    ) {
        boolean afdIsNotProcessedYet = Arrays.asList("delivering", "toBeDelivered").contains(childAfd.getStatus());
        return MessagePollingResult.builder()
            .externalId(String.format("%s|%s", childAfd.getMessageId(), caption))
            .messageProcessingStage(messageProcessingStage)
            .status(
                afdIsNotProcessedYet
                    ? MessagePollingStatus.NOT_READY_FOR_DOWNLOAD
                    : MessagePollingStatus.NO_NEED_TO_DOWNLOAD
            )
            .messageInterface(childAfd.getCompressedMessageInterface())
            .additionalMessage(
                afdIsNotProcessedYet
                    ? "Message is not processed yet on PI system"
                    : String.format("Status '%s' is not allowed for polling", childAfd.getStatus())
            )
            .startTime(childAfd.getStartTime())
            .build();
    }

    /**
     * Test-run mode is decided solely by whether a message run was supplied.
     */
    private boolean isRelateToTestRun() {
        return messageRun != null;
    }

    /**
     * False when there is no recording request; otherwise the recording configuration decides
     * whether REST and CSV caption variants are tried first.
     */
    protected boolean isRecordAdapterPayloadsIfPossible() {
        return recordingRequest != null && recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecordAdapterPayloadsIfPossible();
    }

    /**
     * Any status other than these two counts as a payload, including NO_NEED_TO_DOWNLOAD and
     * NOT_READY_FOR_DOWNLOAD results from status filtering.
     */
    protected boolean isAdapterPayloadExist(MessagePollingResult messagePollingResult) {
        return !MessagePollingStatus.CANT_GET_PAYLOAD.equals(messagePollingResult.getStatus()) && !MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus());
    }

    /**
     * Runs only when the object's data marks receiver rules sharing an interface but differing in
     * operation mapping; then each load makes an extra getLogEntries call before the payload is
     * fetched.
     */
    private void initOperationMappingNameIfNecessary(AdapterFrameworkIrtData afd, ProReceivedMessage testingResultDto) {
        if (!piObjectData.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()) {
            return;
        }

        testingResultDto.setOperationMapping(fetchOperationMappingName(afd));
    }

    /**
     * The first audit entry whose text matches wins and is returned as "name|namespace|swcv"; a
     * null or empty response, or no match, gives null.
     */
    private String fetchOperationMappingName(AdapterFrameworkIrtData afd) {
        GetLogEntriesResponse getLogEntriesResponse = adapterMessageMonitorClient.getLogEntries(connectionProperties, afd.getMessageKey());
        if (getLogEntriesResponse != null
            && getLogEntriesResponse.getResponse() != null
            && CollectionUtils.isNotEmpty(getLogEntriesResponse.getResponse().getAuditLogEntryData())
        ) {
            for (AuditLogEntryData auditLogEntryData : getLogEntriesResponse.getResponse().getAuditLogEntryData()) {
                Matcher matcher = OPERATION_MAPPING_NAME_PATTERN.matcher(auditLogEntryData.getLocalizedText().getValue());
                if (matcher.find()) {
                    return String.format("%s|%s|%s", matcher.group(2), matcher.group(1), matcher.group(3));
                }
            }
        }
        return null;
    }

    /**
     * Selects which caption a load uses; REST_ADAPTER and CSV_CONVERSION are tried before STANDARD
     * only when adapter payload recording is enabled.
     */
    protected enum CaptionType {
        STANDARD,
        REST_ADAPTER,
        CSV_CONVERSION
    }
}
