/*
 * Serializable Lombok data holder for a group of inbound messages in a test run, keyed by
 * testRunId and groupId and carrying a message count. The constructors accept the count as Long,
 * int or BigDecimal and narrow it to int, throwing when it does not fit.
 */
package com.garravan.irt.common.model.testcaserunning;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.math.BigDecimal;

@Data
@AllArgsConstructor
public class TestMessageGroupData implements Serializable {

    private final String testRunId;
    private final String groupId;
    /**
     * Excluded from equals and hashCode, so groups differing only in count compare equal.
     */
    @EqualsAndHashCode.Exclude
    private int inboundMessagesCount;
    private String automaticMessagePollingRequestId;
    private boolean disableAutomaticPolling;

    /**
     * Math.toIntExact throws ArithmeticException beyond int range, e.g. 3000000000L, and a null
     * Long fails on unboxing.
     */
    public TestMessageGroupData(String testRunId, String groupId, Long inboundMessagesCountLong) {
        this.testRunId = testRunId;
        this.groupId = groupId;
        this.inboundMessagesCount = Math.toIntExact(inboundMessagesCountLong);
    }

    public TestMessageGroupData(String testRunId, String groupId, int inboundMessagesCount) {
        this.testRunId = testRunId;
        this.groupId = groupId;
        this.inboundMessagesCount = inboundMessagesCount;
    }

    /**
     * intValueExact throws ArithmeticException on a fractional part, e.g. 2.5, or on overflow.
     */
    public TestMessageGroupData(String testRunId, String groupId, BigDecimal inboundMessagesCountLong) {
        this.testRunId = testRunId;
        this.groupId = groupId;
        this.inboundMessagesCount = inboundMessagesCountLong.intValueExact();
    }

    /**
     * Leaves the count at 0, the polling request id null and the flag false.
     */
    public TestMessageGroupData(String testRunId, String groupId) {
        this.testRunId = testRunId;
        this.groupId = groupId;
    }

}
