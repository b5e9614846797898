package com.garravan.irt.service.messagesender.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The rows of a send-messages CSV file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendMessagesParsedRequest {

    private List<Item> items;

    /**
     * One row: the integration object (its message header as text), the system to send to, and
     * the folder with the payloads to send.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {

        private String integrationObjectName;

        private String systemId;

        private String payloadsFolderPath;
    }
}
