/*
 * Represents one message entry being polled. Its entry id, integration object id and initial flag
 * are fixed at construction. Owner, status, timing and the list of MessagePollingResult values can
 * change. The static factories build normal entries, with or without a run id, and skipped root
 * entries for PRO and CPI. Skipped root entries are always initial, always SKIPPED, and owned by
 * the integration object id. The static helpers work on lists of entries: one turns each entry's
 * results into a final status and forwards it to the IntegrationObjectPollingRequest, two inspect
 * the results for unloaded or successful downloads, and one builds an error text.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.integration.dto.ReceivedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Request/Param object when we want to poll message for specific message entry.
 *
 */
public class MessageEntryPollingRequest implements Serializable {

    /**
     * Identity fields, assigned once in the constructor.
     */
    private final String messageEntryId;
    private final String integrationObjectId;
    private final boolean initialMessageEntry;

    /**
     * Compared with recording request ids and test run ids in
     * IntegrationObjectPollingRequest.updateIntegrationPollingRequest. The skipped-root factories
     * set it to the integration object id.
     */
    private String ownerEntityId;
    private MessageEntryPollingRequestStatus status;

    /**
     * Stamped with the current time when the object is constructed, independent of startTime.
     */
    private final Date entityCreationDate = new Date();
    private Date startTime;

    /**
     * Starts as an empty mutable list. Every static helper iterates it to decide statuses and
     * outcomes.
     */
    private List<MessagePollingResult> messagePollingResults = new ArrayList<>();

    private String messageInterface;

    private String additionalMessage;
    private String runId;

    /**
     * Builds a normal entry with start time, owner and status. runId, messageInterface and
     * additionalMessage stay null.
     */
    public static MessageEntryPollingRequest create(final String messageEntryId,
                                                     final String integrationObjectId,
                                                     final boolean initialMessageEntry,
                                                     final String ownerEntityId,
                                                     final MessageEntryPollingRequestStatus status,
                                                     final Date startTime) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, initialMessageEntry);
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        return messageEntryPollingRequest;
    }

    /**
     * Same as the other create overload, but also stores runId. The logStart value becomes
     * startTime.
     */
    public static MessageEntryPollingRequest create(final String messageEntryId,
                                                     final String integrationObjectId,
                                                     final boolean initialMessageEntry,
                                                     final String ownerEntityId,
                                                     final MessageEntryPollingRequestStatus status,
                                                     final String runId,
                                                     final Date logStart) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, initialMessageEntry);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        messageEntryPollingRequest.setRunId(runId);
        return messageEntryPollingRequest;
    }

    /**
     * The entry is forced to be initial and SKIPPED, and its owner is the integration object id
     * itself. It carries the message interface and an explanatory message.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForPro(final String messageEntryId,
                                                                              final String integrationObjectId,
                                                                              final String messageInterface,
                                                                              final String additionalMessage,
                                                                              final Date startTime) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, true);
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setMessageInterface(messageInterface);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Like the PRO variant, but it stores a run id instead of a message interface.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForCpi(final String messageEntryId,
                                                                              final String integrationObjectId,
                                                                              final String runId,
                                                                              final String additionalMessage,
                                                                              final Date logStart) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(messageEntryId, integrationObjectId, true);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }


    /**
     * Forwards each entry with a null polling result, so a test run's polled-message count is not
     * raised by this path.
     */
    public static void updateMessageEntryPollingRequests(final List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                          final String ownerEntityId,
                                                          final IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                          final ReceivedMessage.Type receivedMessageType) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            // Defaults to COMPLETED. One MESSAGE_ALREADY_EXISTS result switches it to
            // PROCESSED_EARLIER. For example, results [SUCCESSFUL, MESSAGE_ALREADY_EXISTS] give
            // PROCESSED_EARLIER, and [SUCCESSFUL] gives COMPLETED.
            MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = MessageEntryPollingRequestStatus.COMPLETED;
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.MESSAGE_ALREADY_EXISTS.equals(messagePollingResult.getStatus())) {
                    messageEntryPollingRequestStatus = MessageEntryPollingRequestStatus.PROCESSED_EARLIER;
                    break;
                }
            }
            // The status is stored on the entry before forwarding, so the owning child receives an
            // entry that already reflects it.
            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest, ownerEntityId, receivedMessageType, null, messageEntryPollingRequestStatus
            );
        }
    }

    /**
     * Returns false for an empty list. Checks one entry at a time and stops after the first entry
     * whose results report unloaded messages, so true means at least one entry has them.
     */
    public static boolean checkIfMessageEntryPollingRequestHasNotLoadedMessages(final List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        boolean hasNotLoadedMessages = false;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (hasNotLoadedMessages) {
                break;
            }
            hasNotLoadedMessages = MessagePollingResult.checkIfMessagePollingRequestsHaveNotLoadedMessages(messageEntryPollingRequest.getMessagePollingResults());
        }
        return hasNotLoadedMessages;
    }

    /**
     * Skips null entries and returns true on the first SUCCESSFUL result in any entry. An empty
     * list, or lists with no such result, give false.
     */
    public static boolean checkIfAtLeastOneMessageWasDownloadedSuccessfully(final List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (messageEntryPollingRequest == null) {
                continue;
            }
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The root entry is appended through its toString, including its full results list. The "None
     * of N messages" part is added only when nothing was downloaded. N comes from
     * CollectionUtils.size, which is 0 for a null list.
     */
    public static String buildErrorMessageForAfdThatWasNotHandledSuccessfully(final String messageEntryId,
                                                                               final MessageEntryPollingRequest rootMessageEntryPollingRequest,
                                                                               final boolean atLeastOneMessageWasDownloadedSuccessfully,
                                                                               final List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        StringBuilder errorBuilder = new StringBuilder(String.format("AFD %s was not handled successfully, ", messageEntryId));
        errorBuilder.append("rootMessageEntryPollingRequest = ").append(rootMessageEntryPollingRequest);
        if (!atLeastOneMessageWasDownloadedSuccessfully) {
            errorBuilder.append(String.format("None of %s messages in hierarchy were downloaded successfully",
                CollectionUtils.size(messageEntryPollingRequestList)
            ));
        }
        return errorBuilder.toString();
    }
    public String getMessageEntryId() {
        return this.messageEntryId;
    }

    public String getIntegrationObjectId() {
        return this.integrationObjectId;
    }

    public boolean isInitialMessageEntry() {
        return this.initialMessageEntry;
    }

    public String getOwnerEntityId() {
        return this.ownerEntityId;
    }

    public MessageEntryPollingRequestStatus getStatus() {
        return this.status;
    }

    public Date getEntityCreationDate() {
        return this.entityCreationDate;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public List<MessagePollingResult> getMessagePollingResults() {
        return this.messagePollingResults;
    }

    public String getMessageInterface() {
        return this.messageInterface;
    }

    public String getAdditionalMessage() {
        return this.additionalMessage;
    }

    public String getRunId() {
        return this.runId;
    }

    public void setOwnerEntityId(final String ownerEntityId) {
        this.ownerEntityId = ownerEntityId;
    }

    public void setStatus(final MessageEntryPollingRequestStatus status) {
        this.status = status;
    }

    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    public void setMessagePollingResults(final List<MessagePollingResult> messagePollingResults) {
        this.messagePollingResults = messagePollingResults;
    }

    public void setMessageInterface(final String messageInterface) {
        this.messageInterface = messageInterface;
    }

    public void setAdditionalMessage(final String additionalMessage) {
        this.additionalMessage = additionalMessage;
    }

    public void setRunId(final String runId) {
        this.runId = runId;
    }

    /**
     * Sets identity only. Owner, status and start time stay null until set, usually by the static
     * factories.
     */
    public MessageEntryPollingRequest(final String messageEntryId, final String integrationObjectId, final boolean initialMessageEntry) {
        this.messageEntryId = messageEntryId;
        this.integrationObjectId = integrationObjectId;
        this.initialMessageEntry = initialMessageEntry;
    }
    @Override
    public String toString() {
        // Includes the whole results list, so the output grows with the number of polling results.
        return "MessageEntryPollingRequest(messageEntryId=" + this.getMessageEntryId() + ", integrationObjectId=" + this.getIntegrationObjectId() + ", initialMessageEntry=" + this.isInitialMessageEntry() + ", ownerEntityId=" + this.getOwnerEntityId() + ", status=" + this.getStatus() + ", entityCreationDate=" + this.getEntityCreationDate() + ", startTime=" + this.getStartTime() + ", messagePollingResults=" + this.getMessagePollingResults() + ", messageInterface=" + this.getMessageInterface() + ", additionalMessage=" + this.getAdditionalMessage() + ", runId=" + this.getRunId() + ")";
    }
}
