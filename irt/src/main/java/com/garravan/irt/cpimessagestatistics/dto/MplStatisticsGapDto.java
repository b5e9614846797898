package com.garravan.irt.cpimessagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

/**
 * A period of an agent for which no message statistics could be collected.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsGapDto {

    private String agentId;
    private Date dateFrom;
    private Date dateTo;

}
