/*
 * Event holding a newly created Landscape plus the inherited executor, date and batch flag;
 * equality and toString also cover the base fields.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Landscape;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class LandscapeCreatedEvent extends AbstractEvent {
    private Landscape newLandscape;

    /**
     * The batch flag comes last here but goes to the base constructor's third slot.
     */
    public LandscapeCreatedEvent(String executedBy, Date executionDate, Landscape newLandscape, boolean batchMode) {
        super(executedBy, executionDate, batchMode);
        this.newLandscape = newLandscape;
    }
}
