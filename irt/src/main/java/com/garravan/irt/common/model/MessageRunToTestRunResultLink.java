/*
 * Pairs a message run id with a test run result id as one entity.
 */
package com.garravan.irt.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class MessageRunToTestRunResultLink extends AbstractEntity {

    private String messageRunId;
    private String testRunResultId;

    public MessageRunToTestRunResultLink(final String messageRunId, final String testRunResultId) {
        this.messageRunId = messageRunId;
        this.testRunResultId = testRunResultId;
    }
}
