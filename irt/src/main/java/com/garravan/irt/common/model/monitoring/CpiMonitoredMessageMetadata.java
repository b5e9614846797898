/*
 * Holds one monitored message's metadata as plain fields with Lombok accessors; the generated
 * toString also prints the fields inherited from MonitoredMessageMetadata.
 */
package com.garravan.irt.common.model.monitoring;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Setter
@Getter
@ToString(callSuper = true)
public class CpiMonitoredMessageMetadata extends MonitoredMessageMetadata {

    private String correlationId;
    private String status;
    private String customStatus;
    private String logLevel;
    private Date logStart;
    private Date logEnd;
    private String applicationMessageId;
    private String applicationMessageType;
    private String sender;
    private String receiver;
    private String alternateWebLink;
    private String customHeaders;

}
