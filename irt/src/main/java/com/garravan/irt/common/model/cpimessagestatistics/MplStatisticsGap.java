/*
 * Records one agent's time span, from dateFrom to dateTo, with Lombok generating accessors,
 * equality, toString and both constructors.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MplStatisticsGap extends AbstractEntity {

    /**
     * Start period of gap
     */
    private LocalDateTime dateFrom;

    /**
     * End period of gap
     */
    private LocalDateTime dateTo;

    /**
     * Agent ID
     */
    private String agentId;
}
