/*
 * Serializable Lombok data holder for one inbound message sent within a test run group. Its
 * testRunId and groupId form a SendMessageKey, and both helper getters are left out of Jackson
 * JSON.
 */
package com.garravan.irt.common.model.testcaserunning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SendMessageData implements Serializable {

    private String testRunId;
    private String groupId;
    private String inboundMessageId;
    private String automaticMessagePollingRequestId = null;
    /**
     * Excluded from Lombok equals and hashCode, so instances differing only in this flag compare
     * equal.
     */
    @EqualsAndHashCode.Exclude
    private boolean disableAutomaticPolling;

    /**
     * Builds a new key on each call from the current testRunId and groupId.
     */
    @JsonIgnore
    public SendMessageKey getSendMessageKey() {
        return SendMessageKey.buildKey(testRunId, groupId);
    }

    @JsonIgnore
    public SendMessageData getSelf() {
        return this;
    }
}
