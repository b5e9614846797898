/*
 * Holds one agent's statistics configuration (its last processing date and its locked and enabled
 * flags), with Lombok-generated accessors, toString and constructors.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsConfigDto {

    private String agentId;
    private Date lastProcessingDate;
    private boolean locked;
    private boolean enabled;

}
