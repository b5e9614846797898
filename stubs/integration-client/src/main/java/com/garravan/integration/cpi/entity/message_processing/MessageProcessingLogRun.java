// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogRun {

    private String id;

    private String logLevel;

    private String messageProcessingLogId;

    private String overallState;

    private String processId;

    private java.util.Date runStart;

    private java.util.List<MessageProcessingLogRunStep> runSteps = new java.util.ArrayList<>();

    private java.util.Date runStop;
}
