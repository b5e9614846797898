/*
 * Returns one page of message processing logs, with the total message count, the page numbers and
 * a default date range.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@ToString
@Getter
@Setter
public class GetMessageProcessingLogsResponse {

    private List<MessageProcessingLog> messageProcessingLogs;

    /**
     * The counters start at zero rather than null, so an empty result still reports numbers.
     */
    private Integer totalMessagesCount = 0;

    private Integer currentPageNumber = 0;

    private Integer totalPagesCount = 0;

    private Date defaultFromDate;

    private Date defaultToDate;
}
