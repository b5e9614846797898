/*
 * Reconciles stored CpiEndpoint rows with the endpoints declared in tracked objects' deserialized
 * additional data for one synchronization run. synchronizeCpiEndpoints gathers current and deleted
 * tracked objects (IFlows with configuration and cloud agreements), loads the stored endpoints of
 * the current objects' groups, then passes each sender, receiver and target address to a helper. A
 * stored match is removed from the loaded list, and a miss becomes a new endpoint to insert.
 * Whatever stays in the loaded list is deleted, as are all endpoints of the deleted objects'
 * groups. The loaded list and the insert list are mutable state shared with the helpers, so every
 * helper call must finish before the insert and delete steps.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowconfiguration.IFlowParameterResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service is responsible for Endpoints synchronization
 * <br>
 * The service is responsible for managing the CpiEndpoint entities
 * <li>synchronize the CpiEndpoints {@link #synchronizeCpiEndpoints(String, Agent, TrackedObjectsSynchronizationFilter)}
 * </br>
 * @see CpiEndpoint
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class CpiEndpointSynchronizationService {

    /**
     * Receives a warning message, keyed by synchronization id, whenever a step fails here.
     */
    private final SynchronizationProcessManager synchronizationProcessManager;

    private final CpiEndpointDao cpiEndpointDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsService trackedObjectsService;

    /**
     * Provides the distributed map that holds the CttSynchronizationResult of each synchronization
     * by id.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Turns an endpoint value from the metadata into the concrete value that is compared and
     * stored, using the IFlow's configuration object.
     */
    private final IFlowParameterResolver iFlowParameterResolver;

    /**
     * Synchronizes the CpiEndpoints of the IFlows (with a retrieved configuration) and of the cloud agreements
     * <ul>
     *     <li>If the tracked objects are synchronized forcibly, all of the last tracked objects of the agent are processed</li>
     *     <li>In other cases only the objects created, updated or deleted by the current synchronization are processed</li>
     * </ul>
     *
     * @param synchronizationId the synchronization id
     * @param agent   the {@link Agent}
     * @param trackedObjectsSynchronizationFilterForInitialSync - the tracked objects synchronization filter
     */
    @Transactional
    public void synchronizeCpiEndpoints(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("initialTrackedObjectSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForInitialSync
    ) {
        log.debug("#synchronizeCpiEndpoints(String synchronizationId, Agent agent, TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter): {}, {}, {}", synchronizationId, agent, trackedObjectsSynchronizationFilterForInitialSync);
        boolean batchMode = true;

        // The result stored under synchronizationId decides forced versus incremental mode and
        // whether Cloud Integration objects, TMP cloud agreements or both are gathered.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        try {
            List<TrackedObject> trackedObjects = new ArrayList<>();
            List<TrackedObject> deletedTrackedObjects = new ArrayList<>();
            // Forced mode works on all last tracked objects of the agent rather than only on this
            // run's changes.
            if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                List<String> artifactTechnicalNames = new ArrayList<>();
                List<String> packageTechnicalNames = new ArrayList<>();
                if (CttSynchronizationResult.checkIfSyncIncludesCloudIntegration(synchronizationResult)) {
                    // A filter that skips packages or IFlows ends the method before any endpoint
                    // is read or written. Otherwise the filter's IFlow and package names narrow
                    // the query. Without a filter, both name lists are passed empty.
                    if (trackedObjectsSynchronizationFilterForInitialSync != null) {
                        if (trackedObjectsSynchronizationFilterForInitialSync.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE) ||
                                trackedObjectsSynchronizationFilterForInitialSync.isSkipSynchronizationOfType(TrackedObjectType.CPI_IFLOW)
                        ) {
                            log.debug("CPI endpoints synchronization will be skipped: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectsSynchronizationFilterForInitialSync);
                            return;
                        }
                        artifactTechnicalNames.addAll(trackedObjectsSynchronizationFilterForInitialSync.getTrackedObjectNames(TrackedObjectType.CPI_IFLOW));
                        packageTechnicalNames.addAll(trackedObjectsSynchronizationFilterForInitialSync.getTrackedObjectNames(TrackedObjectType.PACKAGE));
                    }

                    // The same query runs twice with the fourth argument false and then true.
                    // Objects from the first call are reconciled, and objects from the second call
                    // only have their groups' endpoints deleted.
                    trackedObjects.addAll(trackedObjectsService.getCpiIFlowsWithConfiguration(agent, packageTechnicalNames, artifactTechnicalNames, false, true));
                    deletedTrackedObjects.addAll(trackedObjectsService.getCpiIFlowsWithConfiguration(agent, packageTechnicalNames, artifactTechnicalNames, true, true));
                }

                if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
                    trackedObjects.addAll(getCloudAgreements(agent, false, true));
                    deletedTrackedObjects.addAll(getCloudAgreements(agent, true, true));
                }
            } else {
                // Incremental mode takes the created ids plus the right element of each updated
                // pair. For example, created [a] and updated [(x, b)] give [a, b]. Deleted ids are
                // kept in a separate list.
                if (CttSynchronizationResult.checkIfSyncIncludesCloudIntegration(synchronizationResult)) {
                    CttSynchronizationResultItem resultItem = synchronizationResult.getObjectsInfo().get(TrackedObjectType.CPI_IFLOW.getTitle());

                    // No CPI_IFLOW item means no IFlow changes were recorded, so no IFlows are
                    // added.
                    if (resultItem != null) {
                        List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
                        trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
                        List<String> deletedTrackedObjectIds = resultItem.getDeletedObjectIds();

                        // Empty id lists skip the lookup entirely.
                        if (!trackedObjectIds.isEmpty()) {
                            trackedObjects.addAll(trackedObjectsService.getCpiIFlowsWithConfiguration(agent, trackedObjectIds, true));
                        }
                        if (!deletedTrackedObjectIds.isEmpty()) {
                            deletedTrackedObjects.addAll(trackedObjectsService.getCpiIFlowsWithConfiguration(agent, deletedTrackedObjectIds, true));
                        }
                    }
                }

                // Cloud agreements follow the same created/updated/deleted split, but are looked
                // up by id within the agent's organization.
                if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
                    CttSynchronizationResultItem resultItem = synchronizationResult.getObjectsInfo().get(TrackedObjectType.CLOUD_AGREEMENT.getTitle());
                    List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
                    trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
                    List<String> deletedTrackedObjectIds = resultItem.getDeletedObjectIds();

                    if (!trackedObjectIds.isEmpty()) {
                        trackedObjects.addAll(getCloudAgreements(trackedObjectIds, agent.getOrganizationId(), true));
                    }
                    if (!deletedTrackedObjectIds.isEmpty()) {
                        deletedTrackedObjects.addAll(getCloudAgreements(deletedTrackedObjectIds, agent.getOrganizationId(), true));
                    }
                }
            }

            // These group ids select every stored endpoint that could match one of the current
            // objects; the list may contain repeats.
            List<String> groupIds = trackedObjects
                    .stream()
                    .map(TrackedObject::getGroupId)
                    .collect(Collectors.toList());

            // This list is consumed by the helpers: each matched endpoint is removed, so after the
            // loop it holds only endpoints no current object still declares.
            List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByTrackedObjectGroupIds(
                    groupIds,
                    true
            );

            List<CpiEndpoint> cpiEndpointsToInsert = new ArrayList<>();

            for (TrackedObject trackedObject : trackedObjects) {
                // A null sender list counts as empty. Collecting into a Set means type/value pairs
                // that are equal by TypeAndValue's equals are handled once per object.
                List<SenderMetadata> senderMetadataList = Optional.ofNullable(trackedObject.getDeserializedAdditionalData().getSenderMetadataList())
                        .orElse(Collections.emptyList());

                Set<CpiEndpoint.TypeAndValue> senderTypeAndValueList = senderMetadataList.stream()
                        .map(CpiEndpointMetadata::toTypeAndValue)
                        .collect(Collectors.toSet());

                for (CpiEndpoint.TypeAndValue senderTypeAndValue : senderTypeAndValueList) {
                    // Senders are stored as INBOUND endpoints.
                    processCpiEndpointMetadataList(
                            cpiEndpoints,
                            cpiEndpointsToInsert,
                            CpiEndpoint.Direction.INBOUND,
                            trackedObject,
                            senderTypeAndValue,
                            synchronizationId,
                            true
                    );
                }

                List<ReceiverMetadata> receiverMetadataList = Optional.ofNullable(trackedObject.getDeserializedAdditionalData().getReceiverMetadataList())
                        .orElse(Collections.emptyList());

                Set<CpiEndpoint.TypeAndValue> receiverTypeAndValueList = receiverMetadataList.stream()
                        .map(CpiEndpointMetadata::toTypeAndValue)
                        .collect(Collectors.toSet());

                for (CpiEndpoint.TypeAndValue receiverTypeAndValue : receiverTypeAndValueList) {
                    // Receivers are stored as OUTBOUND endpoints.
                    processCpiEndpointMetadataList(
                            cpiEndpoints,
                            cpiEndpointsToInsert,
                            CpiEndpoint.Direction.OUTBOUND,
                            trackedObject,
                            receiverTypeAndValue,
                            synchronizationId,
                            true
                    );
                }

                // Each target address is handled as an outbound ProcessDirect endpoint of this
                // object's group.
                Set<String> targetAddresses = Optional.ofNullable(trackedObject.getDeserializedAdditionalData().getTargetAddresses())
                        .orElse(Collections.emptySet());

                for (String targetAddress : targetAddresses) {
                    processTargetAddressesList(
                            cpiEndpoints,
                            cpiEndpointsToInsert,
                            trackedObject,
                            targetAddress,
                            synchronizationId
                    );
                }
            }

            // Inserts run only after every object was matched. New endpoints never enter the
            // loaded list, so matching only consumes stored rows and new rows cannot be deleted as
            // stale.
            for (CpiEndpoint cpiEndpoint : cpiEndpointsToInsert) {
                cpiEndpointDao.insert(
                        cpiEndpoint,
                        true
                );
            }

            // endpoints left in the list were not found in the current objects anymore
            if (!cpiEndpoints.isEmpty()) {
                cpiEndpointDao.deleteByIds(
                        Utils.getValuesList(cpiEndpoints, AbstractEntity::getId),
                        true
                );
            }

            // All endpoints of deleted objects' groups are removed regardless of what was matched
            // above.
            List<String> deletedTrackedObjectGroupIds = deletedTrackedObjects
                .stream()
                .map(TrackedObject::getGroupId)
                .collect(Collectors.toList());

            cpiEndpointDao.deleteByTrackedObjectGroupIds(deletedTrackedObjectGroupIds, true);
        } catch (Exception ex) {
            // Any failure stops the remaining steps. The message is logged and added as a warning
            // to the synchronization result, and the exception is not rethrown.
            String errorMessage = String.format(
                    "Error while doing CPI Endpoints synchronization: %s",
                    ExceptionUtils.getMessage(ex)
            );
            log.error(errorMessage, ex);
            synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
        }
    }

    /**
     * Returns the agent's last cloud agreement versions, with the deleted flag choosing between
     * live and deleted ones; used in forced mode.
     */
    private List<TrackedObject> getCloudAgreements(Agent agent, boolean deleted, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(deleted);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Looks up the given ids within the organization only, with no agent, type, deleted or
     * last-version filter; used in incremental mode.
     */
    private List<TrackedObject> getCloudAgreements(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Queues one sender or receiver endpoint for insert, or marks its stored twin as still
     * present. A stored endpoint matches when direction, type, resolved value and group id are all
     * equal.
     */
    private void processCpiEndpointMetadataList(
            List<CpiEndpoint> cpiEndpoints,
            List<CpiEndpoint> cpiEndpointsToInsert,
            CpiEndpoint.Direction direction,
            TrackedObject trackedObject,
            CpiEndpoint.TypeAndValue typeAndValue,
            String synchronizationId,
            boolean batchMode
    ) {
        try {
            // Types other than ProcessDirect and JMS are skipped without logging and never create
            // or keep an endpoint.
            if (!Arrays.asList("ProcessDirect", "JMS").contains(typeAndValue.getType())) {
                return;
            }
            // An empty raw value is logged and skipped, so any stored endpoint it would have
            // matched stays in the list and is later deleted.
            if (StringUtils.isEmpty(typeAndValue.getValue())) {
                log.warn("CPI endpoint value of {} tracked object ({} type) is empty", trackedObject.getName(), typeAndValue.getType());
                return;
            }

            // Matching and storing use the resolved value, not the raw metadata value.
            String url = iFlowParameterResolver.resolveIFlowParameter(
                    trackedObject.getIflowConfigurationTrackedObject(),
                    typeAndValue.getValue(),
                    batchMode
            );

            // A value that resolves to empty is skipped in the same way as an empty raw value.
            if (StringUtils.isEmpty(url)) {
                log.warn("Resolved CPI endpoint value of {} tracked object ({} type) is empty", trackedObject.getName(), typeAndValue.getType());
                return;
            }

            CpiEndpoint existingCpiEndpoint = null;

            // The scan stops at the first match, so if two identical rows are stored, one
            // occurrence consumes only one of them and the other is deleted as stale.
            for (CpiEndpoint cpiEndpoint : cpiEndpoints) {
                if (cpiEndpoint.getDirection().equals(direction) &&
                        cpiEndpoint.getType().equals(typeAndValue.getType()) &&
                        cpiEndpoint.getValue().equals(url) &&
                        cpiEndpoint.getTrackedObjectGroupId().equals(trackedObject.getGroupId())) {
                    existingCpiEndpoint = cpiEndpoint;
                    break;
                }
            }

            if (existingCpiEndpoint != null) {
                // Removing the match keeps the row out of the stale deletion after the loop.
                cpiEndpoints.remove(existingCpiEndpoint);
                return;
            }

            // The new endpoint copies the agent and group from the tracked object; no id is set
            // here.
            CpiEndpoint cpiEndpoint = new CpiEndpoint();
            cpiEndpoint.setAgentId(trackedObject.getAgentId());
            cpiEndpoint.setTrackedObjectGroupId(trackedObject.getGroupId());
            cpiEndpoint.setDirection(direction);
            cpiEndpoint.setType(typeAndValue.getType());
            cpiEndpoint.setValue(url);

            cpiEndpointsToInsert.add(cpiEndpoint);
        } catch (Exception ex) {
            String errorMessage = String.format("Can't handle CPI Endpoint '%s' of IFlow '%s': %s",
                    typeAndValue, trackedObject.getName(), ExceptionUtils.getMessage(ex)
            );
            log.error(errorMessage, ex);
            synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
        }
    }

    /**
     * Handles one target address as an outbound ProcessDirect endpoint. Unlike sender and receiver
     * values, the address is neither resolved nor checked for emptiness before it is matched or
     * stored.
     */
    private void processTargetAddressesList(
            List<CpiEndpoint> cpiEndpoints,
            List<CpiEndpoint> cpiEndpointsToInsert,
            TrackedObject trackedObject,
            String targetAddress,
            String synchronizationId
    ) {
        try {

            CpiEndpoint existingCpiEndpoint = null;

            for (CpiEndpoint cpiEndpoint : cpiEndpoints) {
                // A stored endpoint matches only when it is an outbound ProcessDirect endpoint of
                // the same object group with the same value.
                if (cpiEndpoint.getDirection().equals(CpiEndpoint.Direction.OUTBOUND) &&
                     cpiEndpoint.getType().equals("ProcessDirect") &&
                     cpiEndpoint.getValue().equals(targetAddress) &&
                     cpiEndpoint.getTrackedObjectGroupId().equals(trackedObject.getGroupId())) {
                    existingCpiEndpoint = cpiEndpoint;
                    break;
                }
            }

            // A match is removed so it survives the stale deletion; otherwise a new outbound
            // ProcessDirect endpoint is queued.
            if (existingCpiEndpoint != null) {
                cpiEndpoints.remove(existingCpiEndpoint);
                return;
            }

            CpiEndpoint cpiEndpoint = new CpiEndpoint();
            cpiEndpoint.setAgentId(trackedObject.getAgentId());
            cpiEndpoint.setTrackedObjectGroupId(trackedObject.getGroupId());
            cpiEndpoint.setDirection(CpiEndpoint.Direction.OUTBOUND);
            cpiEndpoint.setType("ProcessDirect");
            cpiEndpoint.setValue(targetAddress);

            cpiEndpointsToInsert.add(cpiEndpoint);
        } catch (Exception ex) {
            // A failure skips only this address and adds a warning to the synchronization result.
            String errorMessage = String.format("Can't handle target address '%s' of IFlow '%s': %s",
                    targetAddress, trackedObject.getName(), ExceptionUtils.getMessage(ex)
            );
            log.error(errorMessage, ex);
            synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
        }
    }
}
