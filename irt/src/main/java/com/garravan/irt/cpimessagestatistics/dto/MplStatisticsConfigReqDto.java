package com.garravan.irt.cpimessagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to switch message statistics collection of an agent on or off.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsConfigReqDto {

    private boolean enabled;

}
