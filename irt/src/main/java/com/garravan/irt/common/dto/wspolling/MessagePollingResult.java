/*
 * Carries the outcome of polling one message: identifiers, the resulting MessagePollingStatus,
 * timing, the received message and its handling result, and advice ids. Lombok generates
 * accessors, toString and a builder. A static helper scans a batch of results for statuses that
 * mean the payload did not load.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class MessagePollingResult implements Serializable {

    private String externalId;
    private String irtInsertedEntityId;
    private String messageEntryId;
    private MessagePollingStatus status;
    /**
     * Final and initialized here, so it is fixed when the object is created, and Lombok generates
     * no setter for it.
     */
    private final Date entityCreationDate = new Date();
    private Date startTime;
    private boolean unexpectedTestRunResult;
    private String additionalMessage;
    private String messageInterface;
    private MessageProcessingStage messageProcessingStage;
    private ProReceivedMessage proReceivedMessage;
    private HandleMessageResult handleMessageResult;
    private Integer step;
    private List<String> adviceIds;

    /**
     * Creates the list on first access and stores it, so callers can add advice ids straight away
     * and later calls return that same list.
     */
    public List<String> getAdviceIds() {
        if (this.adviceIds == null) {
            this.adviceIds = new ArrayList<>();
        }
        return this.adviceIds;
    }

    /**
     * Returns true as soon as any result has CANT_GET_PAYLOAD, PAYLOAD_NOT_FOUND or
     * NOT_READY_FOR_DOWNLOAD. An empty list returns false, and a null status matches none of the
     * three.
     */
    public static boolean checkIfMessagePollingRequestsHaveNotLoadedMessages(List<MessagePollingResult> messagePollingResults) {
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            if (MessagePollingStatus.CANT_GET_PAYLOAD.equals(messagePollingResult.getStatus())
                    || MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus())
                    || MessagePollingStatus.NOT_READY_FOR_DOWNLOAD.equals(messagePollingResult.getStatus())
            ) {
                return true;
            }
        }
        return false;
    }
}
