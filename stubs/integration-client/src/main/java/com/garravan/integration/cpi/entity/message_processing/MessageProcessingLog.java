// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLog implements java.io.Serializable {

    private String alternateWebLink;

    private String applicationMessageId;

    private String applicationMessageType;

    private String correlationId;

    private java.util.List<CustomHeaderProperty> customHeaderProperties = new java.util.ArrayList<>();

    private String customStatus;

    private String integrationFlowName;

    private java.util.Date logEnd;

    private String logLevel;

    private java.util.Date logStart;

    private String messageGuid;

    private String receiver;

    private java.util.List<MessageProcessingLogRun> runs = new java.util.ArrayList<>();

    private String sender;

    private String status;
}
