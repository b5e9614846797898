/*
 * Base type for the event classes in this package: holds who executed an action, when, and a batch
 * flag, with Lombok getters, equality, toString and an all-fields constructor.
 */
package com.garravan.irt.common.model.event;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public abstract class AbstractEvent {
    protected String executedBy;
    protected Date executionDate;
    protected boolean batchMode;
}
