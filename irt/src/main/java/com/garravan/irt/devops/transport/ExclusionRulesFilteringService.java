/*
 * Decides which tracked objects stay out of a transport: a projection service proposes an
 * exclusion set, and excluded objects that other candidates depend on by name are then taken back
 * out of it. The public method gets the exclusion set, then collects the names to rescue through
 * getTrackedObjectsThatShouldBeAddedToTransport, which uses processChildObjects, processChannel
 * and addObjectsToSetByName, all adding into one shared result set. Dependencies are matched only
 * by name: a party by its party ID, and a component by a "party|component" string built from a
 * channel name. The caller's list is changed in place, and the final exclusion set is returned.
 */
package com.garravan.irt.devops.transport;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ExclusionRulesFilteringService {

    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * Mutates trackedObjectsToFilter by removing whatever ends up excluded, and returns those
     * removed objects, so the input list and the return value together partition the original
     * candidates.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreExcludedFromTransport(
        List<TrackedObject> trackedObjectsToFilter,
        Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
        String landscapeId,
        boolean batchMode
    ) {
        Set<TrackedObject> filteredObjectsThatWillBeExcludedFromTransport = receiversAndInterfacesProjectionService
            .getTrackedObjectsThatWillBeExcludedFromTransport(trackedObjectsToFilter, trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering, landscapeId, batchMode);
        // Computed against the full candidate list, so an object outside the excluded set can
        // still cause an excluded one to be kept.
        Set<TrackedObject> objectsToTransport = getTrackedObjectsThatShouldBeAddedToTransport(
            trackedObjectsToFilter,
            filteredObjectsThatWillBeExcludedFromTransport,
            trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
            batchMode
        );
        // SetUtils.difference gives a view backed by both sets; objectsToTransport is not touched
        // afterwards, so the view stays stable for the removal and the copy below.
        filteredObjectsThatWillBeExcludedFromTransport = SetUtils.difference(filteredObjectsThatWillBeExcludedFromTransport, objectsToTransport);
        trackedObjectsToFilter.removeIf(filteredObjectsThatWillBeExcludedFromTransport::contains);
        // The copy follows set iteration order, not the order of the input list.
        return new ArrayList<>(filteredObjectsThatWillBeExcludedFromTransport);
    }

    private Set<TrackedObject> getTrackedObjectsThatShouldBeAddedToTransport(List<TrackedObject> trackedObjects,
                                                                             Set<TrackedObject> filteredObjectsThatWereExcludedFromTransport,
                                                                             Set<String> trackedObjectGroupIdsThatShouldBeFiltered,
                                                                             boolean batchMode
    ) {
        Set<TrackedObject> objectsToTransport = new HashSet<>();
        // Only these four types can be rescued by name; agreements, scenarios and iflows only
        // trigger rescues through their children.
        Set<TrackedObjectType> filteredTypes = SetUtils.hashSet(
            TrackedObjectType.PARTY,
            TrackedObjectType.COMPONENT,
            TrackedObjectType.SYSTEM,
            TrackedObjectType.CHANNEL
        );
        // Groups by name because several candidates can share one name, for example the same party
        // in different groups; a rescue then keeps every object with that name.
        Map<String, List<TrackedObject>> nameToObjectsMap = trackedObjects
            .stream()
            .filter(trackedObject1 -> filteredTypes.contains(trackedObject1.getObjectType()))
            .collect(Collectors.groupingBy(TrackedObject::getName, Collectors.toList()));

        for (TrackedObject trackedObject : trackedObjects) {
            // A null or empty group set means every candidate is checked; otherwise only
            // candidates in the listed groups trigger rescues, although they can still rescue
            // objects from any group.
            if (CollectionUtils.isNotEmpty(trackedObjectGroupIdsThatShouldBeFiltered) && !trackedObjectGroupIdsThatShouldBeFiltered.contains(trackedObject.getGroupId())) {
                continue;
            }

            switch (trackedObject.getObjectType()) {
                case COMPONENT:
                case SYSTEM:
                    // A component or system that is itself excluded does not keep its party.
                    if (!filteredObjectsThatWereExcludedFromTransport.contains(trackedObject)) {
                        addObjectsToSetByName(objectsToTransport, TrackedObject.getCommunicationComponentIDFromName(trackedObject.getName()).getPartyID(), nameToObjectsMap);
                    }
                    break;
                case CHANNEL:
                    if (!filteredObjectsThatWereExcludedFromTransport.contains(trackedObject)) {
                        processChannel(objectsToTransport, trackedObject, nameToObjectsMap);
                    }
                    break;
                // These parent types rescue through their children whether or not the parent
                // itself is excluded.
                case PRO_IFLOW:
                case SCENARIO:
                case RECEIVER_AGREEMENT:
                case SENDER_AGREEMENT:
                    processChildObjects(objectsToTransport, trackedObject, filteredObjectsThatWereExcludedFromTransport, filteredTypes, batchMode);
                    break;
                default:
                    break;
            }
        }
        return objectsToTransport;
    }

    /**
     * Resolves a parent's direct children through the facade and keeps any excluded object that
     * shares a name with a child or with that child's party or channel component.
     */
    private void processChildObjects(Set<TrackedObject> objectsToTransport, TrackedObject parentTrackedObject, Set<TrackedObject> filteredObjectsThatWereExcludedFromTransport,
                                     Set<TrackedObjectType> filteredTypes, boolean batchMode
    ) {
        // Children of other types are dropped here, so a child agreement or scenario is never
        // expanded further; only one level is followed.
        List<TrackedObject> childObjects = trackedObjectsServiceFacade
            .getChildObjects1stLevel(parentTrackedObject.getAgentId(), parentTrackedObject.getId(), parentTrackedObject.getOrganizationId(), false, batchMode)
            .stream()
            .filter(trackedObject -> filteredTypes.contains(trackedObject.getObjectType()))
            .collect(Collectors.toList());
        // Rebuilt for every parent and limited to excluded objects, since only those matter for
        // the final difference; children from the facade are matched to candidates by name, not by
        // identity.
        Map<String, List<TrackedObject>> excludedObjectNameToObjectMap = filteredObjectsThatWereExcludedFromTransport
            .stream()
            .collect(Collectors.groupingBy(TrackedObject::getName, Collectors.toList()));
        for (TrackedObject childObject : childObjects) {
            // The child itself is rescued first, before its party or component dependencies.
            addObjectsToSetByName(objectsToTransport, childObject.getName(), excludedObjectNameToObjectMap);
            switch (childObject.getObjectType()) {
                case COMPONENT:
                case SYSTEM:
                    addObjectsToSetByName(objectsToTransport, TrackedObject.getCommunicationComponentIDFromName(childObject.getName()).getPartyID(), excludedObjectNameToObjectMap);
                    break;
                case CHANNEL:
                    processChannel(objectsToTransport, childObject, excludedObjectNameToObjectMap);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A channel depends on its party and on its component, so both are looked up by name in the
     * given map.
     */
    private void processChannel(Set<TrackedObject> targetCollection, TrackedObject channel, Map<String, List<TrackedObject>> nameToObjectsMap) {
        CommunicationChannelID channelName = TrackedObject.getCommunicationChannelIDFromName(channel.getName());
        addObjectsToSetByName(targetCollection, channelName.getPartyID(), nameToObjectsMap);
        // The component key joins party and component IDs with a pipe; for party ID "P1" and
        // component ID "C1" the name looked up is "P1|C1".
        addObjectsToSetByName(targetCollection, String.format("%s|%s", channelName.getPartyID(), channelName.getComponentID()), nameToObjectsMap);
    }

    /**
     * Unknown names are ignored, so a dependency that is not among the mapped objects is skipped
     * silently.
     */
    private void addObjectsToSetByName(Set<TrackedObject> targetCollection, String objectName, Map<String, List<TrackedObject>> nameToObjectsMap) {
        if (nameToObjectsMap.containsKey(objectName)) {
            targetCollection.addAll(nameToObjectsMap.get(objectName));
        }
    }

}
