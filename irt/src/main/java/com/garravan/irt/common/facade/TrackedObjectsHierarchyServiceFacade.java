/*
 * Declares one search that returns TrackedObjects in the hierarchy of a starting object. It takes
 * tag ids, three TrackedObjectType lists, an already-processed list and the
 * addParentsUntilNameCollision flag.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface TrackedObjectsHierarchyServiceFacade {

    List<TrackedObject> findTrackedObjectsInHierarchy(
        TrackedObject trackedObject,
        Set<String> releatedTagIds,
        List<TrackedObjectType> librariesAndAdaptersForIFlows,
        List<TrackedObjectType> resourcesForIFlows,
        List<TrackedObjectType> resourcesForLibrariesAndAdapters,
        List<TrackedObject> processedChilds,
        boolean addParentsUntilNameCollision
    );
}
