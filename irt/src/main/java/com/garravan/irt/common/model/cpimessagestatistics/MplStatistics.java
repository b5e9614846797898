package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Counts per agent, iflow, sender and receiver over one time bucket. Equality ignores the fields
 * inherited from AbstractEntity, so two rows with the same values compare equal even with
 * different identities.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MplStatistics extends AbstractEntity {

    /**
     * Sort of statistics
     *
     * @see TimeUnit
     */
    private TimeUnit timeUnit;

    /**
     * From date. For example, 2022-01-01T10:10:10
     */
    private LocalDateTime dateRangeFrom;

    /**
     * To date. For example, 2022-01-01T11:10:10
     */
    private LocalDateTime dateRangeTo;

    /**
     * Agent ID
     */
    private String agentId;

    /**
     * Iflow name
     */
    private String iflowName;

    /**
     * Current business system sender
     */
    private String sender;

    /**
     * Current business system receiver
     */
    private String receiver;

    /**
     * Number of successfully processed messages
     */
    private int success;

    /**
     * Number of failed messages
     */
    private int failed;

    /**
     * Number of other messages
     */
    private int other;

    /**
     * Number of retried messages
     */
    private int retry;

    /**
     * Aggregated computation time
     */
    private int aggregatedComputationTime;

}
