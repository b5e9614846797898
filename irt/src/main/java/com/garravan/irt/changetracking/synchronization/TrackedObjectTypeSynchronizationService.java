/*
 * Compares newly reported tracked objects of one type with the last registered versions stored for
 * the same agent and organization, and classifies each one as created, updated or deleted.
 * Subclasses first load the last versions into a map keyed by name. They then call
 * buildObjectVersionsPair once per new object, which removes each matched name from that map.
 * Finally they call setTypeObjectIsDeleted, which turns whatever remains in the map into deletion
 * pairs, so calling it before every new object is paired would report existing objects as deleted.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;

@RequiredArgsConstructor
public abstract class TrackedObjectTypeSynchronizationService {

    protected final TrackedObjectDao trackedObjectDao;

    /**
     * Keying by name lets the later steps look up and remove entries by a new object's name; the
     * returned map is the mutable state the pairing and deletion steps share.
     */
    protected Map<String, TrackedObject> getLastRegisteredVersionsNameToObjectMap(
        TrackedObjectType trackedObjectType,
        Set<String> objectNames,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {

        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(
            createTrackedObjectSearchCriteria(
                trackedObjectType,
                objectNames,
                agentId,
                organizationId
            ),
            batchMode
        );
        return Utils.buildIdToObjectMap(
            lastRegisteredVersions,
            TrackedObject::getName
        );
    }

    protected ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

            // A match counts as an update when the stored version was deleted or the new change
            // date is strictly later; e.g. stored 10:00 and new 10:05 gives OBJECT_IS_UPDATED,
            // while new 10:00 against a live stored version leaves the type unset by this method.
            if (lastRegisteredVersion.isDeleted() || newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    protected void setTypeObjectIsDeleted(
        List<ObjectVersionsPair> cttPreparedTrackedObjects,
        Map<String, TrackedObject> lastRegisteredVersionsMap
    ) {
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            // Entries already deleted are skipped, and only names that buildObjectVersionsPair did
            // not remove reach this loop.
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }
    }

    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(
        TrackedObjectType objectType,
        Set<String> objectNames,
        String agentId,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        // A null or empty name set leaves the name filter unset, so the search is not narrowed by
        // name.
        if (CollectionUtils.isNotEmpty(objectNames)) {
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(objectNames));
        }
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

}
