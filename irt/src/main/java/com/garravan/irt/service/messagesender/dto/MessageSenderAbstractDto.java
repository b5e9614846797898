/*
 * Holds the fields shared by message sending results (integration object, system, message id, send
 * time as text, status code), with Lombok accessors, equals and both constructors.
 */
package com.garravan.irt.service.messagesender.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class MessageSenderAbstractDto {

    protected String integrationObjectName;

    protected String systemId;

    protected String messageId;

    protected String timeSent;

    protected Integer statusCode;

}
