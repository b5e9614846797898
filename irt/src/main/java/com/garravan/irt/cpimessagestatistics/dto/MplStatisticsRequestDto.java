/*
 * Requests statistics for one agent between two dates at a chosen time unit; Lombok adds a builder
 * as well as no-arg and all-args constructors in field order.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import com.garravan.irt.common.model.enumeration.TimeUnit;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Setter
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsRequestDto {

    private String agentId;
    private Date dateFrom;
    private Date dateTo;
    private TimeUnit timeUnit;

}
