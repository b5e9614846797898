/*
 * Works out which parent–child links between tracked objects should be removed after a
 * synchronization. For the given latest objects it fetches the links where they are parent and the
 * links where they are child. It keeps only links whose other end is also among the agent's last
 * objects and merges both sets. It then drops any link present in either of the two processed-link
 * sets the caller supplies. Because the result is a set, a link found from both sides appears
 * once, according to the link type's equality.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackedObjectsLinkingService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsLinkingService.class);

    protected final TrackedObjectDao trackedObjectDao;

    protected Set<TrackedObjectToTrackedObjectLink> aggregateLinksToDelete(
        List<TrackedObject> latestTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        // Only ids are needed, because the DAO looks links up by parent or child id.
        var latestTrackedObjectsIds = latestTrackedObjects.stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        Set<TrackedObjectToTrackedObjectLink> linksWithChangedTrackedObjectAsParentForDeletion = findLinkWithChangedTrackedObjectAsParentForDeletion(latestTrackedObjectsIds, agent, batchMode);
        Set<TrackedObjectToTrackedObjectLink> linksWithChangedTrackedObjectAsChildForDeletion = findLinkWithChangedTrackedObjectAsChildForDeletion(latestTrackedObjectsIds, agent, batchMode);

        // Copying into a new HashSet merges both directions, so a link whose parent and child both
        // changed is found twice but kept once.
        Set<TrackedObjectToTrackedObjectLink> mergedLinks = new HashSet<>(linksWithChangedTrackedObjectAsParentForDeletion);
        mergedLinks.addAll(linksWithChangedTrackedObjectAsChildForDeletion);

        // Links already in either processed set, whether iFlow-to-additional-object links or
        // tracked object links, are excluded from the returned deletion set.
        return mergedLinks.stream()
            .filter(trackedObjectToTrackedObjectLink -> !processedIFlowToAdditionalObjectLinks.contains(trackedObjectToTrackedObjectLink))
            .filter(trackedObjectToTrackedObjectLink -> !processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink))
            .collect(Collectors.toSet());
    }

    private Set<TrackedObjectToTrackedObjectLink> findLinkWithChangedTrackedObjectAsParentForDeletion(List<String> latestTrackedObjectsIds, Agent agent, boolean batchMode) {
        return findLinksForDeletion(latestTrackedObjectsIds, agent, true, batchMode);
    }

    private Set<TrackedObjectToTrackedObjectLink> findLinkWithChangedTrackedObjectAsChildForDeletion(List<String> latestTrackedObjectsIds, Agent agent, boolean batchMode) {
        return findLinksForDeletion(latestTrackedObjectsIds, agent, false, batchMode);
    }

    /**
     * isParent picks the direction: true looks up links by parent id and checks each link's child,
     * and false looks up by child id and checks each parent; e.g. a changed object A with a link
     * A→B gives dependentIds {B} when isParent is true.
     */
    private Set<TrackedObjectToTrackedObjectLink> findLinksForDeletion(List<String> latestTrackedObjectsIds, Agent agent, boolean isParent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> latestTrackedObjectsLinks = new HashSet<>();
        Set<String> dependentIds;
        if (isParent) {
            latestTrackedObjectsLinks.addAll(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(latestTrackedObjectsIds, batchMode));
            dependentIds = latestTrackedObjectsLinks.stream()
                .map(TrackedObjectToTrackedObjectLink::getChildId)
                .collect(Collectors.toSet());
        } else {
            latestTrackedObjectsLinks.addAll(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(latestTrackedObjectsIds, batchMode));
            dependentIds = latestTrackedObjectsLinks.stream()
                .map(TrackedObjectToTrackedObjectLink::getParentId)
                .collect(Collectors.toSet());
        }

        // The other-end ids are resolved in one search limited to the agent and its organization
        // and to last objects; Collectors.toMap throws IllegalStateException if the search returns
        // two objects with the same id.
        Map<String, TrackedObject> idToDependentObject = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(dependentIds, agent))
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // keep only links whose other end is among the agent's latest tracked objects
        return latestTrackedObjectsLinks.stream()
            .filter(trackedObjectToTrackedObjectLink -> idToDependentObject.containsKey(isParent
                ? trackedObjectToTrackedObjectLink.getChildId()
                : trackedObjectToTrackedObjectLink.getParentId()))
            .collect(Collectors.toSet());
    }

    /**
     * Unlike the type-level criteria, this filters by id, takes the organization and agent from
     * the Agent object and sets no object type.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(Set<String> trackedObjectIds, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        return trackedObjectSearchCriteria;
    }

}
