package com.garravan.irt.service.messagesender.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The rows of a check-messages CSV file, i.e. the rows of a send-messages report.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckMessagesParsedRequest {

    private List<Item> items;

    /**
     * One sent message: integration object, system, message id, time sent and status code.
     */
    @ToString(callSuper = true)
    @EqualsAndHashCode(callSuper = true)
    public static class Item extends MessageSenderAbstractDto {

        public Item(String integrationObjectName, String systemId, String messageId, String timeSent, Integer statusCode) {
            super(integrationObjectName, systemId, messageId, timeSent, statusCode);
        }
    }
}
