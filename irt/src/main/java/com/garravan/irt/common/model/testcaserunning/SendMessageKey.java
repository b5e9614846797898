/*
 * Value key pairing a test run id with a group id; Lombok @Data generates equals and hashCode over
 * both fields, so keys built from equal ids are equal.
 */
package com.garravan.irt.common.model.testcaserunning;

import lombok.Data;

@Data
public class SendMessageKey {

    private String testRunId;
    private String groupId;

    /**
     * Private, so instances come only from buildKey.
     */
    private SendMessageKey(String testRunId, String groupId) {
        this.testRunId = testRunId;
        this.groupId = groupId;
    }

    public static SendMessageKey buildKey(String testRunId, String groupId) {
        return new SendMessageKey(testRunId, groupId);
    }
}
