/*
 * Pairs a calculation date with a Double value that may be null.
 */
package com.garravan.irt.common.dto.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class MetricData {
    private Date calculatedDate;
    private Double value;
}
