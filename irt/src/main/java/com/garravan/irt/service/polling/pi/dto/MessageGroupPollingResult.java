/*
 * Pairs a root message id with its adapter record and a message-entry polling request; fields are
 * set only through constructors, since no setters exist.
 */
package com.garravan.irt.service.polling.pi.dto;

import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class MessageGroupPollingResult implements Serializable {

    private String rootMessageId;
    private AdapterFrameworkIrtData rootMessage;
    private MessageEntryPollingRequest messageEntryPollingRequest;

    /**
     * Leaves rootMessage null for callers that know only the id.
     */
    public MessageGroupPollingResult(String rootMessageId, MessageEntryPollingRequest messageEntryPollingRequest) {
        this.rootMessageId = rootMessageId;
        this.messageEntryPollingRequest = messageEntryPollingRequest;
    }
}
