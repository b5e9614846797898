package com.garravan.irt.service.messagesender.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of sending one message to a PRO system: the shared fields (the status code is null when
 * the request failed before a response arrived) and the error message, if any.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SendMessageResult extends MessageSenderAbstractDto {

    private String errorMessage;

    public SendMessageResult(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode, String errorMessage) {
        super(integrationObjectName, systemId, messageId, timeSent, statusCode);
        this.errorMessage = errorMessage;
    }
}
