/*
 * Walks the links between tracked objects, starting from one object, to collect objects whose type
 * is in a requested list. The public entry point first replaces an outdated version with the
 * latest non-deleted version of its group, then hands off to a recursive private walk. Container
 * types listed in a constant are walked down to their children. Other types are walked up to their
 * parents, and for some types the search starts from their children. Each step follows only the
 * newest version per group. The caller's visited-id set is changed in place to stop cycles, and
 * file transports that have only phantom links are added to a caller-supplied list.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsHierarchyServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackedObjectsHierarchyService implements TrackedObjectsHierarchyServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsHierarchyService.class);

    /**
     * These types are walked downward to their children, and they are excluded from parent
     * searches, so an upward walk never climbs into them.
     */
    private static final List<TrackedObjectType> OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES = Arrays.asList(
            TrackedObjectType.PACKAGE,
            TrackedObjectType.PRO_IFLOW,
            TrackedObjectType.SCENARIO,
            TrackedObjectType.CTS_TRANSPORT,
            TrackedObjectType.ID_FILE_TRANSPORT,
            TrackedObjectType.ESR_FILE_TRANSPORT,
            TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
            TrackedObjectType.ESR_CTS_CHILD_TRANSPORT
    );

    private final TrackedObjectDao trackedObjectDao;

    /**
     * @return list of tracked objects with the required types, in the hierarchy starting by trackedObject
     */
    @Override
    public List<TrackedObject> findTrackedObjectsInHierarchy(TrackedObject trackedObject, 
                                                             Set<String> alreadyCheckedObjects,
                                                             List<TrackedObjectType> neededTrackedObjectTypes,
                                                             List<TrackedObjectType> allowedTrackedObjectTypes,
                                                             List<TrackedObjectType> notAllowedTrackedObjectTypes,
                                                             List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                                                             boolean batchMode) {
        // an outdated version is replaced by the latest not-deleted version of its group
        if (trackedObject.getNextVersionId() != null) {
            // Throws ApplicationException when the group has no latest non-deleted version.
            trackedObject = searchLatestTrackedObject(trackedObject, batchMode);
        }

        return findTrackedObjectsInHierarchy(
                trackedObject,
                alreadyCheckedObjects,
                neededTrackedObjectTypes,
                allowedTrackedObjectTypes,
                notAllowedTrackedObjectTypes,
                fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                batchMode,
                0
        );
    }

    /**
     * Looks up the newest non-deleted object of the same organization, agent and group.
     */
    private TrackedObject searchLatestTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format("Cannot find latest not-deleted version for object %s (%s)",
                    trackedObject.getName(), trackedObject.getId()));
        }

        // Takes the first result as is; the search flag for last objects is what selects the
        // latest version.
        trackedObject = trackedObjects.get(0);
        return trackedObject;
    }

    /**
     * @return list of tracked objects with the required types, in the hierarchy starting by trackedObject
     */
    private List<TrackedObject> findTrackedObjectsInHierarchy(TrackedObject trackedObject, 
                                                              Set<String> alreadyCheckedObjects,
                                                              List<TrackedObjectType> neededTrackedObjectTypes,
                                                              List<TrackedObjectType> allowedTrackedObjectTypes,
                                                              List<TrackedObjectType> notAllowedTrackedObjectTypes,
                                                              List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                                                              boolean batchMode,
                                                              int level) {
        // Level is only used for trace logging; it starts at 0, so the root logs as 1, and each
        // child or parent gets the incremented value.
        level++;
        log.trace("findTrackedObjectsInHierarchy: level={}, name={}, type={}, revision={}", level, trackedObject.getName(), trackedObject.getObjectType(), trackedObject.getRevision());
        List<TrackedObject> foundTrackedObjects = new ArrayList<>();

        // skip already visited objects to stop on recursive links
        if (alreadyCheckedObjects.contains(trackedObject.getId())) {
            return foundTrackedObjects;
        }
        // Marked visited even if the filters below reject it, so another path to the same object
        // also stops here.
        alreadyCheckedObjects.add(trackedObject.getId());

        // stop criteria - if we found what we looked for
        if (neededTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            foundTrackedObjects.add(trackedObject);
            return foundTrackedObjects;
        }

        // filter out tracked object types which are not allowed
        if (allowedTrackedObjectTypes != null && !allowedTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            return foundTrackedObjects;
        }
        if (notAllowedTrackedObjectTypes != null && notAllowedTrackedObjectTypes.contains(trackedObject.getObjectType())) {
            return foundTrackedObjects;
        }
        
        if (OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES.contains(trackedObject.getObjectType())) {
            // The child links give ids only; the search drops deleted children before recursing.
            List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
            trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // a file transport without found children but with reference metadata has only phantom links,
            // so it is collected separately and not traversed further
            if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObject.getObjectType())
                && 
                CollectionUtils.isEmpty(childTrackedObjects)
                && 
                CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList())) {
                    fileTransportTrackedObjectsHavingOnlyPhantomLinks.add(trackedObject);
                    return foundTrackedObjects;
            }

            // Several versions of one child group may be linked, so only the newest in each group
            // is walked.
            List<TrackedObject> mostRecentChildTrackedObjects = getMostRecentTrackedObjectsForEachGroup(childTrackedObjects);

            for (TrackedObject childTrackedObject : mostRecentChildTrackedObjects) {
                foundTrackedObjects.addAll(findTrackedObjectsInHierarchy(
                    childTrackedObject,
                    alreadyCheckedObjects,
                    neededTrackedObjectTypes,
                    allowedTrackedObjectTypes,
                    notAllowedTrackedObjectTypes,
                    fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                    batchMode,
                    level
                ));
            }
        } else {
            // collect the ids whose parents are searched; for some types the child links are used as well
            List<String> trackedObjectIdsForSearchingParents = new ArrayList<>();
            // Chooses whose parents to search. For SYSTEM with child links c1 and c2 the list
            // becomes c1, c2 and the system's own id. For the first four types, only the
            // children's parents are searched, not the object's own.
            switch (trackedObject.getObjectType()) {
                case EXTERNAL_DEFINITION:
                case SERVICE_INTERFACE:
                case FUNCTION_MODULE:
                case IMPORTED_ARCHIVE:
                    trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
                    break;
                case SYSTEM:
                case COMPONENT:
                    trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
                    break;
                case PARTY:
                    List<String> partyChildrenIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
                    trackedObjectIdsForSearchingParents.addAll(partyChildrenIds);
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                    trackedObjectSearchCriteria.setTrackedObjectIds(partyChildrenIds);
                    trackedObjectSearchCriteria.setIsDeleted(false);
                    List<TrackedObject> partyChildren = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
                    List<TrackedObject> mostRecentPartyChildren = getMostRecentTrackedObjectsForEachGroup(partyChildren);
                    for(TrackedObject partyChild : mostRecentPartyChildren) {
                        // Adds the grandchildren of the party, reached through the newest version
                        // of each child, so their parents are searched too.
                        trackedObjectIdsForSearchingParents.addAll(trackedObjectDao.getAllChildLinksByObjectId(partyChild.getId(), batchMode));
                    }
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
                    break;
                default:
                    trackedObjectIdsForSearchingParents.add(trackedObject.getId());
            }

            for (String trackedObjectId : trackedObjectIdsForSearchingParents) {
                // Parents are fetched per id. A parent reached from two ids is walked only once,
                // because the second visit returns empty.
                List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(trackedObjectId, batchMode);
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                // Excluding container types keeps the upward walk from entering the
                // downward-walked types.
                trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(OBJECT_TYPES_HIGHER_THAN_LICENSED_OBJECT_TYPES);
                trackedObjectSearchCriteria.setTrackedObjectIds(parentIds);
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> parentTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
                List<TrackedObject> mostRecentParentTrackedObjects = getMostRecentTrackedObjectsForEachGroup(parentTrackedObjects);

                for (TrackedObject parentTrackedObject : mostRecentParentTrackedObjects) {
                    foundTrackedObjects.addAll(findTrackedObjectsInHierarchy(
                        parentTrackedObject,
                        alreadyCheckedObjects,
                        neededTrackedObjectTypes,
                        allowedTrackedObjectTypes,
                        notAllowedTrackedObjectTypes,
                        fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                        batchMode,
                        level
                    ));
                }
            }
        }

        // Results follow the traversal order: depth first, in the order children or parents were
        // returned.
        return foundTrackedObjects;
    }

    /**
     * Picks one object per group id. Within a group, versions are sorted by last change date,
     * newest first, with nulls placed first, so a version with no last change date is chosen ahead
     * of any dated one.
     */
    private List<TrackedObject> getMostRecentTrackedObjectsForEachGroup(List<TrackedObject> trackedObjects) {
        Map<String, List<TrackedObject>> groupIdToTrackedObjects = Utils.buildIdToObjectsMapFromList(trackedObjects, TrackedObject::getGroupId);
        List<TrackedObject> mostRecentTrackedObjects = new ArrayList<>();

        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjects.entrySet()) {
            List<TrackedObject> trackedObjectsInOneGroup = entry.getValue();
            // The sort reorders the lists held in the map built just above, not the caller's list.
            trackedObjectsInOneGroup.sort(Comparator.comparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.reverseOrder())));
            mostRecentTrackedObjects.add(trackedObjectsInOneGroup.get(0));
        }

        return mostRecentTrackedObjects;
    }
}
