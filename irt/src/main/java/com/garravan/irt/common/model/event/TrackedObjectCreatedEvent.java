/*
 * Event for a newly created TrackedObject together with the Agent tied to it, plus the inherited
 * executor, date and batch flag. Lombok supplies getters and includes the base fields in equality
 * and toString.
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
public class TrackedObjectCreatedEvent extends AbstractEvent {
    private TrackedObject newTrackedObject;
    private Agent agent;

    /**
     * Parameter order differs from the base: batchMode is last here.
     */
    public TrackedObjectCreatedEvent(String executedBy, Date executionDate, TrackedObject newTrackedObject, Agent agent, boolean batchMode) {
        super(executedBy, executionDate, batchMode);
        this.newTrackedObject = newTrackedObject;
        this.agent = agent;
    }
}
