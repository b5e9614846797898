/*
 * Carries one row of message statistics for a time unit and date span, keyed by agent, iflow,
 * sender and receiver, with success, failed, retry and other counts plus aggregated computation
 * time.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import com.garravan.irt.common.model.enumeration.TimeUnit;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@Getter
@Setter
public class MplStatisticsDto {

    private TimeUnit unit;
    private Date dateFrom;
    private Date dateTo;
    private String agentId;
    private String iflowName;
    private String sender;
    private String receiver;
    private int success;
    private int aggregatedComputationTime;
    private int failed;
    private int other;
    private int retry;
}
