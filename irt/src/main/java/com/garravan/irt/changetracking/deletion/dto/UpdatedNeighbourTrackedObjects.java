package com.garravan.irt.changetracking.deletion.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;
import lombok.ToString;

/**
 * The versions next to a deleted tracked object version after its chain was rewired: the next and
 * previous neighbours as updated, or the flag that the deleted version had no neighbours.
 */
@Getter
@ToString
public class UpdatedNeighbourTrackedObjects {

    private final TrackedObject nextNeighbour;
    private final TrackedObject previousNeighbour;
    private final Boolean hasNoNeighbours;

    public UpdatedNeighbourTrackedObjects(boolean hasNoNeighbours) {
        this.nextNeighbour = null;
        this.previousNeighbour = null;
        this.hasNoNeighbours = hasNoNeighbours;
    }

    public UpdatedNeighbourTrackedObjects(TrackedObject nextNeighbour, TrackedObject previousNeighbour) {
        this.nextNeighbour = nextNeighbour;
        this.previousNeighbour = previousNeighbour;
        this.hasNoNeighbours = nextNeighbour == null && previousNeighbour == null;
    }
}
