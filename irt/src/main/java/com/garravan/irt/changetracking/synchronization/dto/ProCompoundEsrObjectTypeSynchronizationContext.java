/*
 * Synchronization context for compound ESR object types, which adds a flag that forces child
 * objects of objects that were not updated to be processed.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProCompoundEsrObjectTypeSynchronizationContext extends ObjectTypeSynchronizationContext {

    protected boolean forciblyProcessChildObjectsForNotUpdatedObjects;

    public ProCompoundEsrObjectTypeSynchronizationContext(
        TrackedObjectType objectType,
        Agent agent,
        boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
        boolean forciblyProcessChildObjectsForNotUpdatedObjects
    ) {
        super(objectType, agent, forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects);
        this.objectType = objectType;
        this.agent = agent;
        this.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
        this.forciblyProcessChildObjectsForNotUpdatedObjects = forciblyProcessChildObjectsForNotUpdatedObjects;
        // Accepted types are the keys of TrackedObjectType's parent-to-child type map, so only
        // types that appear as parents there pass the check below.
        this.getRelatedTypes().addAll(TrackedObjectType.getParentTypeToChildTypeMap().keySet());
        // Must run after the set is filled, or every type would fail; an unaccepted type throws
        // IllegalArgumentException and the constructor never completes.
        this.validateObjectType();
    }
}
