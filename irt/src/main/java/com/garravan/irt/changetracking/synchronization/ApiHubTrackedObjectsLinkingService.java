/*
 * After an API Hub synchronization, links API package records to the API objects they contain. The
 * public method walks each object type in the synchronization result and collects its created and
 * updated ids. It reloads those records for the agent as last, non-deleted objects and passes them
 * to updateLinks. updateLinks works from either side of the relation. For changed packages it
 * finds children whose swcName equals the package name; for changed API objects it finds the
 * package whose name equals their swcName. Links already stored are skipped, and new ones are
 * written through the DAO. New links are also added to a set shared across the whole call, whose
 * size is logged at the end, all within one transaction.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ApiHubTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * One transaction covers all object types, so the links written for every type take part in
     * the same transaction.
     */
    @Transactional
    public void buildLinksBetweenApiPackageAndItsChildren(CttSynchronizationResult synchronizationResult, Agent agent) {
        final boolean batchMode = true;

        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>();

        for (Map.Entry<String, CttSynchronizationResultItem> entry: synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            log.debug("Processing {} objects", objectType);
            // A type with neither created nor updated ids makes no query and adds no links.
            if (CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds())) {
                log.debug("No objects of type {} were created or updated, skipping current step", objectType);
                continue;
            }
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            // Updated ids arrive as pairs, and only the right element of each pair is used as the
            // id to reload.
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            // Filters by the result item's own object type, not by the map key string, which is
            // only used for logging.
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(resultItem.getObjectType()));
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

            // Reloads the changed records, so linking reads their stored name and swcName rather
            // than the ids alone.
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            updateLinks(agent, resultItem.getObjectType(), changedTrackedObjects, existentTrackedObjectLinks, true);
        }

        log.debug("{} were totally built", existentTrackedObjectLinks.size());
    }

    /**
     * Adds missing package-to-child links for one object type. New links are appended to
     * existentTrackedObjectLinks, which the caller owns and shares across types. A type that is
     * neither API_PACKAGE nor an API Hub main type matches neither branch, adds nothing and logs a
     * count of 0.
     */
    private void updateLinks(
        Agent agent,
        TrackedObjectType trackedObjectType,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode
    ) {
        // These ids select the stored links: as parents in the package branch, as children in the
        // other.
        List<String> changedTrackedObjectIds = Utils.getValuesList(changedTrackedObjects, AbstractEntity::getId);

        int newLinksCounter = 0;
        if (TrackedObjectType.API_PACKAGE.equals(trackedObjectType)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // Package names become the swcName filter, since children carry their package's name
            // as swcName.
            trackedObjectSearchCriteria.setSwcNames(Utils.getValuesList(changedTrackedObjects, TrackedObject::getName));
            trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getApiHubMainObjectTypes());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // Groups the found children by swcName, so each changed package can pick its children
            // by name.
            Map<String, List<TrackedObject>> packageNameToChildTrackedObjects = Utils.buildMultiValueMapFromList(
                childTrackedObjects,
                TrackedObject::getSwcName,
                TrackedObject::getSelf
            );

            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                changedTrackedObjectIds,
                batchMode
            );

            // Parent-to-children view of stored links, used to skip children already linked to
            // each package.
            Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(
                trackedObjectToTrackedObjectLinks,
                TrackedObjectToTrackedObjectLink::getParentId,
                TrackedObjectToTrackedObjectLink::getChildId
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                List<TrackedObject> childTrackedObjectsFromOnePackage = packageNameToChildTrackedObjects.get(changedTrackedObject.getName());
                // A package with no matching child is only logged and skipped; no link is removed.
                if (CollectionUtils.isEmpty(childTrackedObjectsFromOnePackage)) {
                    log.warn("{}: Couldn't find child objects with api package name {}", trackedObjectType, changedTrackedObject.getName());
                    continue;
                }
                // A package with no stored links gets an empty list, so all its children are
                // linked. Example: package P with children A and B and a stored link P→A adds only
                // P→B, and the counter becomes 1.
                List<String> alreadyLinkedChildIds = parentIdToChildIds.getOrDefault(changedTrackedObject.getId(), new ArrayList<>());
                for (TrackedObject childTrackedObject : childTrackedObjectsFromOnePackage) {
                    if (!alreadyLinkedChildIds.contains(childTrackedObject.getId())) {
                        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                            changedTrackedObject.getId(),
                            childTrackedObject.getId()
                        );
                        existentTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                        newLinksCounter++;
                    }
                }
            }
        } else if (TrackedObjectType.getApiHubMainObjectTypes().contains(trackedObjectType)) {
            // A set, so several changed objects from one package query that package name once.
            Set<String> swcNames = Utils.getValuesSet(changedTrackedObjects, TrackedObject::getSwcName);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(swcNames));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // Keyed by package name, matching the children's swcName values.
            Map<String, TrackedObject> packageNameToPackageTrackedObject = Utils.buildIdToObjectMap(
                packageTrackedObjects,
                TrackedObject::getName
            );

            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                changedTrackedObjectIds,
                batchMode
            );

            // Child-to-parent view of stored links for the changed objects.
            Map<String, String> childIdToPackagesId = Utils.buildMapFromList(
                trackedObjectToTrackedObjectLinks,
                TrackedObjectToTrackedObjectLink::getChildId,
                TrackedObjectToTrackedObjectLink::getParentId
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                TrackedObject packageTrackedObject = packageNameToPackageTrackedObject.get(changedTrackedObject.getSwcName());
                if (packageTrackedObject == null) {
                    log.warn("{}: Couldn't find api package with name {}", trackedObjectType, changedTrackedObject.getSwcName());
                    continue;
                }
                String alreadyLinkedParentId = childIdToPackagesId.get(changedTrackedObject.getId());
                // Any object that already has a stored parent is left as is, even if that parent
                // is not the package now matched by swcName. Only objects with no parent get a
                // link.
                if (alreadyLinkedParentId == null) {
                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                        packageTrackedObject.getId(),
                        changedTrackedObject.getId()
                    );
                    existentTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }
            }
        }

        // The counter covers only this object type; the total across types is the size of the
        // shared set.
        log.debug("{} new links were added during {} objects linking for API Hub", newLinksCounter, trackedObjectType.getTitle());
    }

    public ApiHubTrackedObjectsLinkingService(final TrackedObjectDao trackedObjectDao) {
        this.trackedObjectDao = trackedObjectDao;
    }
}
