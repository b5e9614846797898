/*
 * Holds the inputs for one update of a plain landscape: the landscape, name-mapping groups to
 * create and delete, and events to send. Only the landscape has a Lombok getter. Each list has a
 * setter and a getter that swaps null for an empty list kept on the command.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.event.AbstractEvent;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@AllArgsConstructor
@Builder
@ToString
public class UpdateLandscapeCommand {

    @Getter
    @Setter
    private Landscape landscapeToUpdate;
    @Setter
    private List<TrackedObjectNameMappingGroup> objectNameMappingGroupsToCreate;
    @Setter
    private List<TrackedObjectNameMappingGroup> objectNameMappingGroupsToDelete;
    @Setter
    private List<AbstractEvent> eventsToSend;

    /**
     * The builder leaves unset lists null. Storing the new empty list means items a caller adds
     * through this getter remain visible on later reads.
     */
    public List<TrackedObjectNameMappingGroup> getObjectNameMappingGroupsToCreate() {
        if (objectNameMappingGroupsToCreate == null) {
            objectNameMappingGroupsToCreate = new ArrayList<>();
        }
        return objectNameMappingGroupsToCreate;
    }

    public List<TrackedObjectNameMappingGroup> getObjectNameMappingGroupsToDelete() {
        if (objectNameMappingGroupsToDelete == null) {
            objectNameMappingGroupsToDelete = new ArrayList<>();
        }
        return objectNameMappingGroupsToDelete;
    }

    /**
     * Same lazy fill as the two mapping-group getters, so callers can append events without a null
     * check.
     */
    public List<AbstractEvent> getEventsToSend() {
        if (eventsToSend == null) {
            eventsToSend = new ArrayList<>();
        }
        return eventsToSend;
    }
}
