/*
 * Event for a TrackedObject change carrying both the previous and the new version plus the Agent,
 * so a change can be compared field by field. Lombok getters cover both versions, and equality and
 * toString include the base fields.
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
public class TrackedObjectUpdatedEvent extends AbstractEvent {
    private TrackedObject oldTrackedObjectVersion;
    private TrackedObject newTrackedObjectVersion;
    private Agent agent;

    /**
     * The new version comes before the old one here, the reverse of the field order; both are
     * TrackedObject, so swapped arguments still compile.
     */
    public TrackedObjectUpdatedEvent(
        String executedBy,
        Date executionDate,
        TrackedObject newTrackedObjectVersion,
        TrackedObject oldTrackedObjectVersion,
        Agent agent,
        boolean batchMode
    ) {
        super(executedBy, executionDate, batchMode);
        this.newTrackedObjectVersion = newTrackedObjectVersion;
        this.oldTrackedObjectVersion = oldTrackedObjectVersion;
        this.agent = agent;
    }
}
