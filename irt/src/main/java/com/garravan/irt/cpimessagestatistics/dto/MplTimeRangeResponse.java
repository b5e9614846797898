/*
 * Wraps the list of time units, each paired with an interval, for one response.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class MplTimeRangeResponse {

    private List<MplStatisticsTimeUnit> mplStatisticsTimeUnits;

}
