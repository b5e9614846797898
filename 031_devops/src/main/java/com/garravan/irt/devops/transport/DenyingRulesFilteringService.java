/*
 * Removes tracked objects that a landscape forbids from transport. They are taken out of the
 * caller's list in place, and the removed objects are returned. The landscape-based entry point
 * runs three passes in a fixed order: the denying rules stored in the landscape's additional data,
 * then stored transport configurations, then, on CPI and API Management landscapes only, resources
 * whose owning iFlow or API proxy was already removed. Every pass shrinks the same input list, so
 * each later pass sees only what the earlier passes kept. A rule of the "deny if object exists"
 * kind can query the name-mapping and tracked-object DAOs for the landscape's first target item.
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * The service allows to filter out tracked objects that are denied for transport
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class DenyingRulesFilteringService {

    private final LandscapeDao landscapeDao;

    private final TransportConfigurationDao transportConfigurationDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * Loads the landscape by id within the organization and delegates to the landscape overload,
     * so both overloads mutate the input list in the same way.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(List<TrackedObject> trackedObjectsToFilter,
                                                                             Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                             String landscapeId, String organizationId, boolean batchMode) {
        return filterTrackedObjectsThatAreDeniedForTransport(
            trackedObjectsToFilter,
            trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
            landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode),
            batchMode
        );
    }

    /**
     * The caller's list must be modifiable, because every pass removes from it through its
     * iterator. The list returned by the first pass is reused as the accumulator for the later
     * passes.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(List<TrackedObject> trackedObjectsToFilter,
                                                                             Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                             Landscape landscape, boolean batchMode) {
        List<TrackedObject> filteredTrackedObjects = filterByTransportDenyingRules(
            trackedObjectsToFilter,
            trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
            landscape,
            batchMode
        );
        // Unlike the rule pass, this pass ignores the group-id restriction and checks every object
        // still left in the list after the rules.
        filteredTrackedObjects.addAll(
            filterByTransportConfigurations(
                trackedObjectsToFilter,
                landscape,
                batchMode
            )
        );
        // The combined list of removed objects is passed on, so an iFlow or proxy removed by
        // either a rule or a configuration also pulls out its resources.
        if (Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT).contains(landscape.getPlatform())) {
            filteredTrackedObjects.addAll(
                filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(
                    trackedObjectsToFilter,
                    filteredTrackedObjects
                )
            );
        }
        return filteredTrackedObjects;
    }

    /**
     * Returns only the objects that the rules deny. Objects whose type is not in the
     * allowed-for-transport set stay in the input unchecked. So do objects whose group id lies
     * outside a non-empty group set.
     */
    protected List<TrackedObject> filterByTransportDenyingRules(List<TrackedObject> trackedObjectsToFilter,
                                                                Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
                                                                Landscape landscape, boolean batchMode) {

        List<TrackedObject> filteredOutTrackedObjects = new ArrayList<>();

        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();

            boolean objectIsNotAllowedForTransport = !TrackedObjectType.getAllowedForTransport().contains(trackedObjectToCheck.getObjectType());
            // A null or empty group set means no group restriction, so every allowed-type object
            // is checked.
            boolean objectShouldNotBeCheckedDuringFiltering = CollectionUtils.isNotEmpty(trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering)
                && !trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering.contains(trackedObjectToCheck.getGroupId());
            if (objectIsNotAllowedForTransport || objectShouldNotBeCheckedDuringFiltering) {
                continue;
            }

            // The rules are read from the landscape for each object. When no rules are present,
            // nothing is removed in this pass.
            Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();
            if (transportDenyingRules.isPresent()) {
                if (isTransportDenied(trackedObjectToCheck, transportDenyingRules.get(), landscape, batchMode)) {
                    filteredOutTrackedObjects.add(trackedObjectToCheck);
                    // Removing through the iterator keeps the loop valid while the caller's list
                    // shrinks; calling remove on the list inside this loop would throw
                    // ConcurrentModificationException.
                    trackedObjectListIterator.remove();
                }
            }
        }

        return filteredOutTrackedObjects;
    }

    /**
     * Two queries build the lookups: configurations keyed by tracked-object id, and the latest
     * configurations keyed by group id. A per-object entry takes precedence even when it allows
     * transport. For example, if object A's own configuration allows transport but its group's
     * denies it, A is kept.
     */
    private List<TrackedObject> filterByTransportConfigurations(List<TrackedObject> trackedObjectsToFilter,
                                                                Landscape landscape, boolean batchMode) {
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

        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();

            TransportConfiguration transportConfigurationForCurrentTrackedObject = null;
            if (trackedObjectIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getId())) {
                transportConfigurationForCurrentTrackedObject = trackedObjectIdToTransportConfigurationMap.get(trackedObjectToCheck.getId());
            } else if (trackedObjectGroupIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getGroupId())) {
                transportConfigurationForCurrentTrackedObject = trackedObjectGroupIdToTransportConfigurationMap.get(trackedObjectToCheck.getGroupId());
            }

            // An object with neither an object-level nor a group-level configuration stays in the
            // list.
            if (transportConfigurationForCurrentTrackedObject != null && transportConfigurationForCurrentTrackedObject.isTransportDenied()) {
                filteredTrackedObjects.add(trackedObjectToCheck);
                trackedObjectListIterator.remove();
            }
        }

        return filteredTrackedObjects;
    }

    /**
     * COMMON always denies. ALLOW_IF_MATCHES denies only when the object fails to match.
     * DENY_IF_OBJECT_EXISTS denies when the object is already present on the target. Every other
     * case allows transport.
     */
    private boolean isTransportDenied(TrackedObject trackedObjectToCheck, TransportDenyingRules transportDenyingRules, Landscape landscape, boolean batchMode) {
        TransportDenyingRules.CheckResult checkResult = transportDenyingRules.checkIfObjectMatches(trackedObjectToCheck);
        TransportDenyingRules.CriteriaType criteriaType = checkResult.getCriteriaType();

        if (TransportDenyingRules.CriteriaType.COMMON.equals(criteriaType)) {
            return true;
        }

        if (TransportDenyingRules.CriteriaType.ALLOW_IF_MATCHES.equals(criteriaType) && !checkResult.isMatches()) {
            return true;
        }

        // For this type the match result is not consulted at all; only presence on the target
        // decides.
        if (TransportDenyingRules.CriteriaType.DENY_IF_OBJECT_EXISTS.equals(criteriaType)) {
            return doesObjectExistsOnTargetLandscape(landscape, batchMode, trackedObjectToCheck);
        }
        return false;
    }

    /**
     * Only the first target landscape item is consulted, whatever the number of targets.
     */
    protected boolean doesObjectExistsOnTargetLandscape(Landscape landscape, boolean batchMode, TrackedObject trackedObjectToCheck) {
        boolean objectExists = false;
        LandscapeItem targetLandscapeItem = landscape.getTargetLandscapeItems().get(0);

        // A name mapping, when one is found, settles the answer alone, and the tracked-object
        // search is skipped.
        TrackedObjectNameMapping objectNameMappingEntry = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            landscape.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObjectToCheck.getObjectType(),
            trackedObjectToCheck.getName(),
            landscape.getSourceLandscapeItem().getId(),
            batchMode
        );

        if (objectNameMappingEntry != null) {
            // A mapping counts as an existing object only when its related object is not deleted
            // and it carries a group id.
            objectExists = !objectNameMappingEntry.isRelatedObjectDeleted() && objectNameMappingEntry.getTrackedObjectGroupId() != null;
        } else {
            // Without a mapping, the code searches the target item's agent for the latest objects
            // with the same type and name. Any hit means the object exists.
            List<TrackedObjectProjectionWithAllForeignKeys> targetObjectSearchResult = trackedObjectDao.searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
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
     * First collects the names of removed CPI_IFLOW and API_PROXY objects. It then removes every
     * remaining CPI resource or API Management object whose parent name, taken from its own name,
     * is in that set. For example, once iFlow "X" is removed, a resource whose name resolves to
     * "X" goes too.
     */
    private List<TrackedObject> filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(List<TrackedObject> trackedObjectsToFilter, List<TrackedObject> alreadyFilteredTrackedObjects) {
        Set<String> alreadyFilteredIFlowOrApiProxyNames = alreadyFilteredTrackedObjects
            .stream()
            .filter(trackedObject -> Arrays.asList(TrackedObjectType.CPI_IFLOW, TrackedObjectType.API_PROXY).contains(trackedObject.getObjectType()))
            .map(TrackedObject::getName)
            .collect(Collectors.toSet());

        List<TrackedObject> filteredResourceTrackedObjects = new ArrayList<>();
        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();

            // Objects that are neither CPI resources nor API Management types stay in the list
            // untouched.
            if (!TrackedObjectType.getCpiResourceTypes().contains(trackedObjectToCheck.getObjectType()) &&
                !TrackedObjectType.getApiManagementObjectTypes().contains(trackedObjectToCheck.getObjectType())) {
                continue;
            }

            String iFlowOrApiProxyName;
            // iFlow configuration names are parsed by their own extractor; all other resource
            // types share the generic one.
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
