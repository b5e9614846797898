/*
 * Carries an advice message with a random UUID id, so two advices with the same text still differ.
 * The three-argument constructor also sets lead sentences for integration object and message entry
 * polling requests; the one-argument constructor leaves both null.
 */
package com.garravan.irt.common.dto.wspolling;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class AdviceEntity {

    private String id;

    private String message;

    private String firstSentenceForIntegrationObjectPollingRequest;

    private String firstSentenceForMessageEntryPollingRequest;

    public AdviceEntity(String message) {
        this.id = UUID.randomUUID().toString();
        this.message = message;
    }

    public AdviceEntity(String firstSentenceForIntegrationObjectPollingRequest, String firstSentenceForMessageEntryPollingRequest, String message) {
        this.id = UUID.randomUUID().toString();
        this.message = message;

        this.firstSentenceForIntegrationObjectPollingRequest = firstSentenceForIntegrationObjectPollingRequest;
        this.firstSentenceForMessageEntryPollingRequest = firstSentenceForMessageEntryPollingRequest;
    }
}
