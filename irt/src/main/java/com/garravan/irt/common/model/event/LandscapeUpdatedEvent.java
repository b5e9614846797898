/*
 * Event holding a Landscape after an update, plus the inherited executor, date and batch flag;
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
public class LandscapeUpdatedEvent extends AbstractEvent {
    private Landscape updatedLandscape;

    /**
     * Only the updated state is kept; unlike the tracked-object update event, there is no previous
     * version.
     */
    public LandscapeUpdatedEvent(String executedBy, Date executionDate, Landscape updatedLandscape, boolean batchMode) {
        super(executedBy, executionDate, batchMode);
        this.updatedLandscape = updatedLandscape;
    }
}
