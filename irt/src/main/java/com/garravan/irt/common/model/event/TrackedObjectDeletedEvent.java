/*
 * Event for a deleted TrackedObject and its Agent, plus the inherited executor, date and batch
 * flag. The removed object's state is kept as passed in, and Lombok equality and toString also
 * cover the base fields.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TrackedObjectDeletedEvent extends AbstractEvent {
    private TrackedObject deletedTrackedObject;
    private Agent agent;

    /**
     * Argument order: executor, date, object, agent, then the batch flag last.
     */
    public TrackedObjectDeletedEvent(
        String executedBy,
        Date executionDate,
        TrackedObject deletedTrackedObject,
        Agent agent,
        boolean batchMode
    ) {
        super(executedBy, executionDate, batchMode);
        this.deletedTrackedObject = deletedTrackedObject;
        this.agent = agent;
    }
}
