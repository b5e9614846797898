/*
 * Links IFlow tracked objects with security content tracked objects after a synchronization. When
 * the result asks for a forced rebuild, it loads every latest non-deleted security content object
 * of the agent, deletes links that the inherited aggregateLinksToDelete collects, and then relinks
 * them. Otherwise it only relinks the security content objects whose ids the result lists as
 * modified. Both paths end in linkIFlowsWithSecurityContentObjects, which loads the existing links
 * and lets IFlowExternalResourcesLinker add missing ones while counting them.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.changetracking.synchronization.cpilinking.IFlowExternalResourcesLinker;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SecurityContentTrackedObjectsLinkingService extends TrackedObjectsLinkingService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentTrackedObjectsLinkingService.class);

    private final IFlowExternalResourcesLinker iFlowExternalResourcesLinker;

    public SecurityContentTrackedObjectsLinkingService(
        TrackedObjectDao trackedObjectDao,
        IFlowExternalResourcesLinker iFlowExternalResourcesLinker
    ) {
        super(trackedObjectDao);
        this.iFlowExternalResourcesLinker = iFlowExternalResourcesLinker;
    }

    /**
     * One transaction covers the link deletions and additions of a single call.
     */
    @Transactional
    public void buildLinksSecurityContentObjectsAndIFlowTrackedObjects(
        CttSynchronizationResult synchronizationResult,
        List<TrackedObject> iflowTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Agent agent
    ) {
        log.debug("#buildLinksSecurityContentObjectsAndIFlowTrackedObjects: agent: {}, iflowTrackedObjects size: {}, processedIFlowToAdditionalObjectLinks size: {}",
            agent, CollectionUtils.size(iflowTrackedObjects), CollectionUtils.size(processedIFlowToAdditionalObjectLinks)
        );
        // All searches and writes in this service run with batch mode on.
        boolean batchMode = true;
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(processedIFlowToAdditionalObjectLinks, agent, iflowTrackedObjects, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, iflowTrackedObjects, batchMode);
        }
    }

    private void updateChangedTrackedObjectsLinks(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        List<TrackedObject> iflowTrackedObjects,
        boolean batchMode
    ) {
        List<TrackedObject> securityContentObjects = getSecurityContentObjectsByIds(
            synchronizationResult.getModifiedSecurityContentObjectIds(),
            agent.getOrganizationId(),
            batchMode
        );
        // With no modified security content objects, the existing-link lookup and the per-IFlow
        // linker calls are both skipped.
        if (CollectionUtils.isEmpty(securityContentObjects)) {
            return;
        }
        linkIFlowsWithSecurityContentObjects(iflowTrackedObjects, securityContentObjects, batchMode);
    }

    private void updateLinksBetweenAllLatestObjects(
        Set<TrackedObjectToTrackedObjectLink> processedIFlowsToAdditionalObjects,
        Agent agent,
        List<TrackedObject> iflowTrackedObjects,
        boolean batchMode
    ) {
        List<TrackedObject> securityContentObjects = getAllSecurityContentObjectsByAgentId(agent, batchMode);
        // An empty LinkedHashSet is handed in as the accumulator, so the set returned here holds
        // only links found for this run.
        Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToDelete = aggregateLinksToDelete(
            securityContentObjects,
            processedIFlowsToAdditionalObjects,
            new LinkedHashSet<>(),
            agent,
            batchMode
        );
        // The delete call is skipped when nothing was collected, and stale links are removed
        // before any new ones are added.
        if (CollectionUtils.isNotEmpty(trackedObjectToTrackedObjectLinksToDelete)) {
            trackedObjectDao.deleteTrackedObjectLinksUsingCompositeKey(trackedObjectToTrackedObjectLinksToDelete, batchMode);
            log.debug("{} links were deleted", trackedObjectToTrackedObjectLinksToDelete.size());
        }
        linkIFlowsWithSecurityContentObjects(iflowTrackedObjects, securityContentObjects, batchMode);
    }

    private void linkIFlowsWithSecurityContentObjects(
        List<TrackedObject> iflowTrackedObjects,
        List<TrackedObject> securityContentObjects,
        boolean batchMode
    ) {
        // Existing links are looked up with the security content objects as children and copied
        // into a HashSet, which the linker receives for every IFlow.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                securityContentObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()),
                true
            )
        );

        // MutableInt lets each linker call add to one running total across all IFlows.
        MutableInt newLinksCounter = new MutableInt();
        for (TrackedObject iflowTrackedObject : iflowTrackedObjects) {
            iFlowExternalResourcesLinker.processSecurityContentDependencies(null, null, iflowTrackedObject, existentTrackedObjectLinks, securityContentObjects, newLinksCounter, batchMode);
        }
        log.debug("{} links between IFlows and security content objects were added", newLinksCounter.getValue());
    }

    /**
     * Filters only by the given ids, organization, latest version and not deleted; no registry
     * type is set, so the ids decide which objects are returned.
     */
    private List<TrackedObject> getSecurityContentObjectsByIds(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Selects every latest, non-deleted security content object that belongs to the agent within
     * its organization.
     */
    private List<TrackedObject> getAllSecurityContentObjectsByAgentId(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }
}
