/*
 * Pairs a time unit with an interval; Lombok equality compares both fields, relying on the
 * interval DTO's own equals.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import com.garravan.irt.common.model.enumeration.TimeUnit;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class MplStatisticsTimeUnit {

    private TimeUnit timeUnit;
    private MplStatisticsIntervalDto mplStatisticsIntervalDto;

}
