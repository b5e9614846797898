/*
 * Holds the polled message entries of one integration-object polling request and carries them
 * through handling, filtering and persistence for a chosen recording request. The constructor
 * flattens every entry's results into one list that refers to the same result objects as the entry
 * lists, so changes made through either view are seen by both.
 * tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence must run first: it
 * sets the handled flag that belongsTo, parseMessageAndPartnerValues and persistHandledMessages
 * check, throwing IllegalStateException otherwise. A failure while handling or persisting one
 * result marks that result FAILED with the exception message and does not stop the others.
 * Handling, persisting and post-processing are supplied by the caller through the three nested
 * function interfaces.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolledMessage {

    private static final Logger log = LoggerFactory.getLogger(PolledMessage.class);

    private final IntegrationObjectPollingRequest integrationObjectPollingRequest;
    private final List<MessageEntryPollingRequest> messageEntryPollingRequestList;
    /**
     * Filled once in the constructor; entries added to the entry lists afterwards do not appear
     * here.
     */
    private final List<MessagePollingResult> messagePollingResults = new ArrayList<>();

    /**
     * Set to true after the first handling pass and never set back, so later passes for other
     * recording requests rely on their own clearing of results.
     */
    private boolean messagesAreHandled = false;

    private String parsedMessageValue;
    private String parsedPartnerValue;

    public PolledMessage(IntegrationObjectPollingRequest integrationObjectPollingRequest,
                         List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        this.integrationObjectPollingRequest = integrationObjectPollingRequest;
        this.messageEntryPollingRequestList = messageEntryPollingRequestList;

        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            messagePollingResults.addAll(messageEntryPollingRequest.getMessagePollingResults());
        }
    }

    /**
     * Nulling every result is what keeps persistence and value parsing limited to messages handled
     * in the current pass.
     */
    public void clearHandleMessageResults() {
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            messagePollingResult.setHandleMessageResult(null);
        }
    }

    /**
     * Handles each downloaded result against the given recording request with persistInDb false,
     * so the same batch can be handled again for another recording request; each call replaces the
     * previous call's handle results.
     */
    public void tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(RecordingRequest recordingRequest,
                                                                                          HandleMessageFunction handleMessageFunction) {
        log.debug(
            "trying to handle messages in context of recording request {}",
            recordingRequest.getId()
        );

        // clean old handle results
        clearHandleMessageResults();

        // switch owner recording request
        switchOwnerRecordingRequest(recordingRequest);

        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            if (messagePollingResult.getStatus().equals(MessagePollingStatus.DOWNLOADED)) {
                // Sync service responses (third stage) are left unhandled unless the configuration
                // records them; their handle result stays null, so they are neither persisted nor
                // used for parsing.
                if (!recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage()
                    && messagePollingResult.getProReceivedMessage().getStage().equals(MessageProcessingStage.SYNC_SERVICE_RESPONSE)) {
                    continue;
                }
                try {
                    messagePollingResult.setHandleMessageResult(
                        handleMessageFunction.handleMessage(
                            messagePollingResult.getProReceivedMessage(),
                            recordingRequest.getOrganizationId(),
                            false
                        )
                    );
                } catch (Exception ex) {
                    log.error("Error: ", ex);
                    // The status change removes the result from later passes, since only
                    // DOWNLOADED results are handled or re-owned.
                    messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                    messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                }
            }
        }

        // Set even when some results failed; the flag only records that a pass ran.
        messagesAreHandled = true;
    }

    /**
     * Walks the entry lists rather than the flattened list, but reaches the same result objects;
     * only results with a handle result that is not yet in the database are persisted.
     */
    public void persistHandledMessages(PersistMessageFunction persistMessageFunction,
                                       PostHandleMessageResultFunction postHandleMessageResultFunction) {
        if (!messagesAreHandled) {
            throw new IllegalStateException(
                "Messages handling wasn't executed, it's not possible to process persistence."
            );
        }

        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (messagePollingResult.getHandleMessageResult() != null && !messagePollingResult.getHandleMessageResult().isPersistedInDb()) {
                    try {
                        persistMessageFunction.persistRecordedMessage(
                            messagePollingResult.getHandleMessageResult().getCreatedMessage(),
                            messagePollingResult.getProReceivedMessage()
                        );
                        // The post handler runs only after persistence succeeded; if either
                        // throws, the result is marked FAILED.
                        postHandleMessageResultFunction.handleMessageResult(messagePollingResult.getHandleMessageResult(), messagePollingResult);
                    } catch (Exception ex) {
                        log.error("Error: ", ex);
                        messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                        messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                    }
                }
            }
        }
    }

    /**
     * Picks one message value and one partner value from the created messages whose direction
     * matches the configured expression directions, then writes both onto every created message.
     */
    public void parseMessageAndPartnerValues(IntegrationObject.RecordingConfiguration usedRecordingConfiguration) {
        if (!messagesAreHandled) {
            throw new IllegalStateException(
                "Messages handling wasn't executed, it's not possible to process persistence."
            );
        }

        // Reset so that values parsed for an earlier recording request cannot carry over.
        parsedMessageValue = null;
        parsedPartnerValue = null;

        Direction messageExpressionDirection = usedRecordingConfiguration.messageExpressionDirection();
        Direction partnerExpressionDirection = usedRecordingConfiguration.partnerExpressionDirection();

        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            HandleMessageResult handleMessageResult = messagePollingResult.getHandleMessageResult();
            if (handleMessageResult == null || handleMessageResult.getCreatedMessage() == null) {
                continue;
            }

            // A later matching message overwrites an earlier value, even with a blank one, until
            // both values are non-blank; e.g. an inbound message with message "X" followed by an
            // outbound one with partner "P", with directions inbound and outbound, ends the scan
            // at the second result.
            if (messageExpressionDirection.equals(handleMessageResult.getCreatedMessage().getDirection())) {
                parsedMessageValue = handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().getMessage();
            }
            if (partnerExpressionDirection.equals(handleMessageResult.getCreatedMessage().getDirection())) {
                parsedPartnerValue = handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().getPartner();
            }

            if (StringUtils.isNotBlank(parsedMessageValue) && StringUtils.isNotBlank(parsedPartnerValue)) {
                break;
            }
        }

        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            HandleMessageResult handleMessageResult = messagePollingResult.getHandleMessageResult();
            if (handleMessageResult == null || handleMessageResult.getCreatedMessage() == null) {
                continue;
            }

            // all created messages get the same parsed message and partner values
            handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().setMessage(parsedMessageValue);
            // If no created message matched a direction, null is written and replaces that
            // message's own value.
            handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().setPartner(parsedPartnerValue);
        }
    }

    /**
     * Decides whether the handled messages pass the recording configuration's message and partner
     * filters.
     */
    public boolean belongsTo(RecordingRequest recordingRequest) {
        if (!messagesAreHandled) {
            throw new IllegalStateException(
                "Messages handling wasn't executed, it's not possible to process persistence."
            );
        }

        IntegrationObject.RecordingConfiguration usedRecordingConfiguration =
            recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();

        // Besides setting the parsed fields, this rewrites the message and partner values of every
        // created message.
        parseMessageAndPartnerValues(usedRecordingConfiguration);

        // && binds tighter than ||, so an empty filter matches anything and a non-empty one needs
        // a non-blank value contained in it; e.g. filter [A, B] with parsed B matches, with parsed
        // null does not.
        boolean messageMatches = CollectionUtils.isEmpty(usedRecordingConfiguration.getMessageFilter())
            || StringUtils.isNotBlank(parsedMessageValue)
            && usedRecordingConfiguration.getMessageFilter().contains(parsedMessageValue);

        boolean partnerMatches = CollectionUtils.isEmpty(usedRecordingConfiguration.getPartnerFilter())
            || StringUtils.isNotBlank(parsedPartnerValue)
            && usedRecordingConfiguration.getPartnerFilter().contains(parsedPartnerValue);

        return messageMatches && partnerMatches;
    }

    /**
     * Every entry gets the new owner id, but only downloaded results have their received message
     * re-pointed to the request and retyped from it.
     */
    private void switchOwnerRecordingRequest(RecordingRequest recordingRequest) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            messageEntryPollingRequest.setOwnerEntityId(recordingRequest.getId());
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (!messagePollingResult.getStatus().equals(MessagePollingStatus.DOWNLOADED)) {
                    continue;
                }

                messagePollingResult.getProReceivedMessage().setRecordingRequestId(recordingRequest.getId());
                messagePollingResult.getProReceivedMessage().setType(ReceivedMessage.Type.resolveType(recordingRequest));
            }
        }
    }

    public IntegrationObjectPollingRequest getIntegrationObjectPollingRequest() {
        return integrationObjectPollingRequest;
    }

    public List<MessageEntryPollingRequest> getMessageEntryPollingRequestList() {
        return messageEntryPollingRequestList;
    }

    public List<MessagePollingResult> getMessagePollingResults() {
        return messagePollingResults;
    }

    public boolean isMessagesAreHandled() {
        return messagesAreHandled;
    }

    public String getParsedMessageValue() {
        return parsedMessageValue;
    }

    public String getParsedPartnerValue() {
        return parsedPartnerValue;
    }

    /**
     * Called with persistInDb false by the handling pass; persistence happens later through
     * PersistMessageFunction.
     */
    public interface HandleMessageFunction {
        HandleMessageResult handleMessage(ProReceivedMessage proReceivedMessage, String organizationId, boolean persistInDb);
    }

    public interface PersistMessageFunction {
        void persistRecordedMessage(Message message, ReceivedMessage receivedMessage);
    }

    public interface PostHandleMessageResultFunction {
        void handleMessageResult(HandleMessageResult handleMessageResult, MessagePollingResult messagePollingResult);
    }
}
