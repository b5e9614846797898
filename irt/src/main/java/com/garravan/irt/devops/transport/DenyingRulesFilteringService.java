/*
 * Works out which tracked objects may not be transported to a landscape, removes them from the
 * caller's list in place and returns the removed ones. The landscape-based entry runs three passes
 * in a fixed order on the same mutable list: the landscape's denying rules, then per-object or
 * per-group transport configurations, then, for CPI and API Management landscapes only, resources
 * whose parent iFlow or API proxy was already removed. Each pass removes exactly what it returns,
 * so later passes see only the objects that survived earlier ones. All lookups go through the
 * DAOs, with batchMode passed through unchanged.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DenyingRulesFilteringService {

    private static final Logger log = LoggerFactory.getLogger(DenyingRulesFilteringService.class);

    private final LandscapeDao landscapeDao;

    private final TransportConfigurationDao transportConfigurationDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    public DenyingRulesFilteringService(LandscapeDao landscapeDao,
                                        TransportConfigurationDao transportConfigurationDao,
                                        TrackedObjectDao trackedObjectDao,
                                        TrackedObjectNameMappingDao trackedObjectNameMappingDao) {
        this.landscapeDao = landscapeDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
    }

    /**
     * Loads the landscape by id within the organization and delegates to the landscape-based
     * overload, so the same in-place removal applies.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(List<TrackedObject> trackedObjectsToFilter,
                                                                             Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                             String landscapeId,
                                                                             String organizationId,
                                                                             boolean batchMode) {
        return filterTrackedObjectsThatAreDeniedForTransport(
                trackedObjectsToFilter,
                trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode),
                batchMode
        );
    }

    /**
     * The order of the passes matters: the resource pass reads the objects removed by the first
     * two passes to find parent iFlows and API proxies. The input list must support removal,
     * because every pass shrinks it through its iterator.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(List<TrackedObject> trackedObjectsToFilter,
                                                                             Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                             Landscape landscape,
                                                                             boolean batchMode) {
        List<TrackedObject> filteredOutTrackedObjects = filterByTransportDenyingRules(
                trackedObjectsToFilter,
                trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                landscape,
                batchMode
        );
        filteredOutTrackedObjects.addAll(
                filterByTransportConfigurations(trackedObjectsToFilter, landscape, batchMode)
        );
        // Landscapes on any other platform skip the parent-resource pass.
        if (Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT).contains(landscape.getPlatform())) {
            filteredOutTrackedObjects.addAll(
                    filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(trackedObjectsToFilter, filteredOutTrackedObjects)
            );
        }
        return filteredOutTrackedObjects;
    }

    /**
     * Objects skipped here stay in the list for the configuration pass, which checks every object.
     * A null or empty group-id set means no object is skipped because of its group; a non-empty
     * set limits this pass to objects whose group id is in it.
     */
    protected List<TrackedObject> filterByTransportDenyingRules(List<TrackedObject> trackedObjectsToFilter,
                                                                Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                Landscape landscape,
                                                                boolean batchMode) {
        List<TrackedObject> filteredOutTrackedObjects = new ArrayList<>();
        for (ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator(); trackedObjectListIterator.hasNext(); ) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            // Types outside the transport-allowed set are never denied by rules; they are left in
            // the list as they are.
            boolean objectIsNotAllowedForTransport = !TrackedObjectType.getAllowedForTransport().contains(trackedObjectToCheck.getObjectType());
            boolean objectShouldNotBeCheckedDuringFiltering =
                    CollectionUtils.isNotEmpty(trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering)
                            && !trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering.contains(trackedObjectToCheck.getGroupId());
            if (objectIsNotAllowedForTransport || objectShouldNotBeCheckedDuringFiltering) {
                continue;
            }

            // When the landscape has no denying rules, isTransportDenied is never called, so the
            // global partner-directory and security-content denial is not applied either.
            Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();
            if (transportDenyingRules.isPresent() &&
                    isTransportDenied(trackedObjectToCheck, transportDenyingRules.get(), landscape, batchMode)) {
                filteredOutTrackedObjects.add(trackedObjectToCheck);
                // Removing through the iterator keeps the iteration valid while the caller's list
                // shrinks.
                trackedObjectListIterator.remove();
            }
        }
        return filteredOutTrackedObjects;
    }

    /**
     * Uses two bulk queries instead of one per object: configurations keyed by tracked object id,
     * and the latest configuration per group keyed by group id.
     */
    private List<TrackedObject> filterByTransportConfigurations(List<TrackedObject> trackedObjectsToFilter,
                                                                Landscape landscape,
                                                                boolean batchMode) {
        Map<String, TransportConfiguration> trackedObjectIdToTransportConfigurationMap = Utils.buildMapFromList(
                transportConfigurationDao.getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
                        landscape.getId(),
                        Utils.getValuesList(trackedObjectsToFilter, AbstractEntity::getId),
                        batchMode
                ),
                TransportConfiguration::getTrackedObjectId,
                Function.identity()
        );
        Map<String, TransportConfiguration> trackedObjectGroupIdToTransportConfigurationMap = Utils.buildMapFromList(
                transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                        landscape.getId(),
                        Utils.getValuesList(trackedObjectsToFilter, TrackedObject::getGroupId),
                        batchMode
                ),
                TransportConfiguration::getTrackedObjectGroupId,
                Function.identity()
        );

        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
        for (ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator(); trackedObjectListIterator.hasNext(); ) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            TransportConfiguration transportConfigurationForCurrentTrackedObject = null;
            // containsKey gives an object-level configuration priority over its group's. For
            // example, if the object's own configuration allows transport and its group's latest
            // one denies it, the object is kept.
            if (trackedObjectIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getId())) {
                transportConfigurationForCurrentTrackedObject =
                        trackedObjectIdToTransportConfigurationMap.get(trackedObjectToCheck.getId());
            } else if (trackedObjectGroupIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getGroupId())) {
                transportConfigurationForCurrentTrackedObject =
                        trackedObjectGroupIdToTransportConfigurationMap.get(trackedObjectToCheck.getGroupId());
            }

            // Objects that have no configuration at either level stay in the list.
            if (transportConfigurationForCurrentTrackedObject != null &&
                    transportConfigurationForCurrentTrackedObject.isTransportDenied()) {
                filteredTrackedObjects.add(trackedObjectToCheck);
                trackedObjectListIterator.remove();
            }
        }
        return filteredTrackedObjects;
    }

    /**
     * Checks in a fixed order: global denial first, then the rule's criteria type. COMMON denies
     * whether or not the object matches. ALLOW_IF_MATCHES denies only when the object does not
     * match. DENY_IF_OBJECT_EXISTS ignores the match flag and denies when the object already
     * exists on the target. Any other criteria type allows the transport.
     */
    private boolean isTransportDenied(TrackedObject trackedObjectToCheck,
                                      TransportDenyingRules transportDenyingRules,
                                      Landscape landscape,
                                      boolean batchMode) {
        if (checkIfDeniedGlobally(trackedObjectToCheck, landscape)) {
            return true;
        }

        TransportDenyingRules.CheckResult checkResult = transportDenyingRules.checkIfObjectMatches(trackedObjectToCheck);
        TransportDenyingRules.CriteriaType criteriaType = checkResult.getCriteriaType();

        if (TransportDenyingRules.CriteriaType.COMMON.equals(criteriaType)) {
            return true;
        }
        if (TransportDenyingRules.CriteriaType.ALLOW_IF_MATCHES.equals(criteriaType) && !checkResult.isMatches()) {
            return true;
        }
        if (TransportDenyingRules.CriteriaType.DENY_IF_OBJECT_EXISTS.equals(criteriaType)) {
            return doesObjectExistsOnTargetLandscape(landscape, batchMode, trackedObjectToCheck);
        }

        return false;
    }

    /**
     * Denies partner-directory and security-content objects on every landscape that is not binary,
     * whatever the rules say.
     */
    private boolean checkIfDeniedGlobally(TrackedObject trackedObjectToCheck, Landscape landscape) {
        return !landscape.isBinary() && TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectToCheck.getObjectType());
    }

    /**
     * Only the first target landscape item is consulted, so the landscape needs at least one
     * target item. The name-mapping lookup decides first; the tracked-object search runs only when
     * no mapping entry is found.
     */
    protected boolean doesObjectExistsOnTargetLandscape(Landscape landscape, boolean batchMode, TrackedObject trackedObjectToCheck) {
        boolean objectExists = false;
        LandscapeItem targetLandscapeItem = landscape.getTargetLandscapeItems().get(0);

        TrackedObjectNameMapping objectNameMappingEntry = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                landscape.getOrganizationId(),
                targetLandscapeItem.getId(),
                trackedObjectToCheck.getObjectType(),
                trackedObjectToCheck.getName(),
                landscape.getSourceLandscapeItem().getId(),
                batchMode
        );
        if (objectNameMappingEntry != null) {
            // A mapping entry settles the result on its own: the object exists only if the related
            // object is not deleted and the entry has a group id. When the entry says the object
            // does not exist, no fallback search runs.
            objectExists = !objectNameMappingEntry.isRelatedObjectDeleted() && objectNameMappingEntry.getTrackedObjectGroupId() != null;
        } else {
            // Without a mapping, any latest-version object with the same type and name on the
            // target item's agent counts as existing.
            List<TrackedObjectProjectionWithAllForeignKeys> targetObjectSearchResult =
                    trackedObjectDao.searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
                            TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                                    .agentId(targetLandscapeItem.getAgentId())
                                    .objectTypes(Collections.singletonList(trackedObjectToCheck.getObjectType()))
                                    .objectNames(Collections.singletonList(trackedObjectToCheck.getName()))
                                    .isLastObjects(true)
                                    .build(),
                            batchMode
                    );

            if (CollectionUtils.isNotEmpty(targetObjectSearchResult)) {
                objectExists = true;
            }
        }
        return objectExists;
    }

    /**
     * Collects the names of removed iFlows and API proxies, then removes each remaining CPI
     * resource or API Management object whose parent name is in that set. For example, if iFlow
     * "A" was denied, a resource whose name extracts to "A" is removed too, and an iFlow
     * configuration is matched the same way through its own name extraction.
     */
    private List<TrackedObject> filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(List<TrackedObject> trackedObjectsToFilter,
                                                                                   List<TrackedObject> alreadyFilteredTrackedObjects) {
        Set<String> alreadyFilteredIFlowOrApiProxyNames = alreadyFilteredTrackedObjects.stream()
                .filter(trackedObject -> Arrays.asList(TrackedObjectType.CPI_IFLOW, TrackedObjectType.API_PROXY).contains(trackedObject.getObjectType()))
                .map(TrackedObject::getName)
                .collect(Collectors.toSet());
        List<TrackedObject> filteredResourceTrackedObjects = new ArrayList<>();
        for (ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator(); trackedObjectListIterator.hasNext(); ) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            if (!TrackedObjectType.getCpiResourceTypes().contains(trackedObjectToCheck.getObjectType()) &&
                    !TrackedObjectType.getApiManagementObjectTypes().contains(trackedObjectToCheck.getObjectType())) {
                continue;
            }
            String iFlowOrApiProxyName;
            // iFlow configurations use a different name-extraction helper from other resource
            // types.
            if (trackedObjectToCheck.getObjectType().equals(TrackedObjectType.CPI_IFLOW_CONFIGURATION)) {
                iFlowOrApiProxyName = TrackedObject.extractIFlowNameFromIFlowConfigurationName(trackedObjectToCheck.getName());
            } else {
                iFlowOrApiProxyName = TrackedObject.extractIFlowOrApiProxyNameFromResourceName(trackedObjectToCheck.getName());
            }
            if (alreadyFilteredIFlowOrApiProxyNames.contains(iFlowOrApiProxyName)) {
                filteredResourceTrackedObjects.add(trackedObjectToCheck);
                trackedObjectListIterator.remove();
            }
        }
        return filteredResourceTrackedObjects;
    }
}
