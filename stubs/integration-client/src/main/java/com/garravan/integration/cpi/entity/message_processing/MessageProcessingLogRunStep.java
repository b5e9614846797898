// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogRunStep {

    private String activity;

    private String branchId;

    private int childCount;

    private String error;

    private String messageProcessingLogId;

    private String modelStepId;

    private boolean relatesToFirstMpl;

    private String runId;

    private String status;

    private String stepId;

    private java.util.Date stepStart;

    private java.util.Date stepStop;

    private String traceId;

    /** Trace of a run step: its payload and message/exchange properties. */
    @Data
    @NoArgsConstructor
    public static class TraceMessage {
        private String traceId;
        private byte[] payload;
        private String mimeType;
        private java.util.Date processingDate;
        private java.util.List<MessageRunStepProperty> properties = new java.util.ArrayList<>();
    }
}
