/*
 * Carries the data for creating a landscape: the landscape, the object name mapping groups to
 * create with it, and the events to publish. The list getters turn a null field into a stored
 * empty list, so builder callers may leave the lists out.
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

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
public class CreateLandscapeCommand {
    private Landscape landscapeToCreate;
    private List<TrackedObjectNameMappingGroup> objectNameMappingGroupsToCreate;
    private List<AbstractEvent> eventsToSend;

    /**
     * Overrides the Lombok getter. It stores the new list on the field, so additions by the caller
     * persist. A later setter call with null makes the next read create a fresh empty list.
     */
    public List<TrackedObjectNameMappingGroup> getObjectNameMappingGroupsToCreate() {
        if (objectNameMappingGroupsToCreate == null) {
            this.objectNameMappingGroupsToCreate = new ArrayList<>();
        }
        return objectNameMappingGroupsToCreate;
    }

    public List<AbstractEvent> getEventsToSend() {
        if (eventsToSend == null) {
            this.eventsToSend = new ArrayList<>();
        }
        return eventsToSend;
    }
}
