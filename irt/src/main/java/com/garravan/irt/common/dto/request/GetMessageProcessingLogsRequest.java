/*
 * Carries the filters for one page of message processing logs: a saved filter id, a date range,
 * flow names, statuses, and several message identifiers and header values.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class GetMessageProcessingLogsRequest {

    private String messageMonitorFilterId;

    /**
     * An int, so it is zero rather than null when the caller leaves it out.
     */
    private int pageNumber;

    private Date fromDate;

    private Date toDate;

    private List<String> iflowNames;

    private List<MessageMonitorFilterStatus> statuses;

    private String customStatus;

    private String correlationId;

    private String sender;

    private String receiver;

    private String messageGuid;

    private String applicationMessageId;

    private String applicationMessageType;

    private String customHeaderValue;

    private String customHeaderName;

}
