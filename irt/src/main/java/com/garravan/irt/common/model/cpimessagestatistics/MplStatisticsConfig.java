package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Processing state for one agent's statistics collection. No equality is defined, so instances
 * compare by reference.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatisticsConfig extends AbstractEntity {

    /**
     * Agent ID
     */
    private String agentId;

    /**
     * Last processing date
     */
    private LocalDateTime lastProcessingDate;

    /**
     * This config is locked or unlocked
     */
    private boolean locked;

    /**
     * This config is enabled or disabled
     */
    private boolean enabled;

}
