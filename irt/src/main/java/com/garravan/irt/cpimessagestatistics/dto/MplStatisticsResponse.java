/*
 * Returns statistics rows together with gap entries; containsGaps is a separate field and is not
 * derived from the gap list here.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsResponse {

    private List<MplStatisticsDto> mplStatisticsDtos;
    private List<MplStatisticsGapDto> mplStatisticsGapDtos;
    private boolean containsGaps;

}
