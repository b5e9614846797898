/*
 * Synchronizes one agent's stored integration flow records with the design-time artifacts and
 * runtime deployment data that the caller passes in. syncWithAgent rejects virtual agents, runs
 * syncFlows and turns the insert, update and delete lists gathered in a SyncObjectsContainer into
 * a CpiSynchronizationResult. syncFlows loads the tracked packages and stored iflows and walks the
 * packages, test packages first. It matches each remote iflow to a stored one by technical name
 * and sorts it into insert, update or unchanged, then soft-deletes stored iflows left unmatched by
 * their hash. Sender metadata of test iflows is collected while their packages are walked and is
 * attached to the matching normal iflows, so the package order matters.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.IntegrationObjectTypeAndCount;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.dto.CpiSynchronizationResult;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;
import com.garravan.irt.service.CpiPackagesFilterService;
import com.garravan.irt.service.IntegrationObjectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CpiIntegrationObjectsSynchronizationService {
    private static final Logger log = LoggerFactory.getLogger(CpiIntegrationObjectsSynchronizationService.class);

    /**
     * Mappers bound through the constructor qualifiers; syncFlows uses them to write the data rows
     * and their parent IntegrationObject rows.
     */
    private final CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectService integrationObjectService;
    private final CpiPackagesFilterService cpiPackagesFilterService;


    public CpiIntegrationObjectsSynchronizationService(@Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
                                                       @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
                                                       IntegrationObjectDao integrationObjectDao,
                                                       TrackedObjectDao trackedObjectDao,
                                                       IntegrationObjectService integrationObjectService,
                                                       CpiPackagesFilterService cpiPackagesFilterService) {
        this.batchCpiIntegrationObjectDataMapper = batchCpiIntegrationObjectDataMapper;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectService = integrationObjectService;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
    }

    /**
     * Runs in one Spring transaction, so the inserts, updates and soft deletes issued by syncFlows
     * are committed together, and an unchecked exception rolls them all back.
     */
    @Transactional
    public CpiSynchronizationResult syncWithAgent(Agent agent,
                                                  List<String> objectNames,
                                                  List<String> packageTechnicalNames,
                                                  List<IntegrationContent> integrationRuntimeArtifacts,
                                                  Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#syncWithAgent: agent={}, objectNames={}, packageTechnicalNames={}", agent.getSystemId(), objectNames, packageTechnicalNames);

        // Virtual agents are rejected before any query or write runs.
        if (agent.isVirtual()) {
            throw new IllegalStateException(
                "Synchronization is not supported for virtual agents. " +
                    "You can change 'virtual' attribute on the Agents Configuration view."
            );
        }

        // Collects the insert, update and delete lists that syncFlows fills; the counts below are
        // read from it afterwards.
        SyncObjectsContainer objectsContainer = new SyncObjectsContainer();

        List<CpiIntegrationObjectData> storedFlows = syncFlows(agent, objectsContainer, packageTechnicalNames, objectNames, integrationRuntimeArtifacts, packageNameToCpiArtifacts);

        CpiSynchronizationResult result = new CpiSynchronizationResult();
        result.getIntegrationFlowsResult().setNewCount(objectsContainer.getIntegrationFlows().getToInsert().size());
        result.getIntegrationFlowsResult().setUpdatedCount(objectsContainer.getIntegrationFlows().getToUpdate().size());
        result.getIntegrationFlowsResult().setDeletedCount(objectsContainer.getIntegrationFlows().getToDelete().size());
        // The total is the size of the list syncFlows returns: unchanged plus inserted plus
        // updated flows, so 5 unchanged, 2 new and 1 updated give 8; deleted flows are not part of
        // it.
        result.getIntegrationFlowsResult().setTotalCount(storedFlows.size());

        // Per-type counts of deleted integration objects for the agent are read after the soft
        // deletes above, in the same transaction; when the list has no IFLOW entry the deleted
        // total falls back to 0.
        Map<IntegrationObjectType, Integer> totalDeletedIntegrationObjectsCountMap = Utils.buildMapFromList(
            batchIntegrationObjectMapper.getDeletedIntegrationObjectAndCountListByAgentId(agent.getId()),
            IntegrationObjectTypeAndCount::getObjectType,
            IntegrationObjectTypeAndCount::getObjectsCount
        );
        result.getIntegrationFlowsResult().setTotalDeletedCount(totalDeletedIntegrationObjectsCountMap.getOrDefault(IntegrationObjectType.IFLOW, 0));

        return result;
    }

    /**
     * Every call throws NotImplementedException, so it has no effect on stored data.
     */
    public void fillIntegrationObjectsAdditionalParameters(Agent agent) {
        throw new NotImplementedException("fillIntegrationObjectsAdditionalParameters hasn't implemented yet");
    }

    private List<CpiIntegrationObjectData> syncFlows(Agent agent,
                                                     SyncObjectsContainer objectsContainer,
                                                     List<String> packageTechnicalNames,
                                                     List<String> objectNames,
                                                     List<IntegrationContent> integrationRuntimeArtifacts,
                                                     Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#syncFlows: agent={}, objectsContainer={}, packageTechnicalNames={}, objectNames={}", agent.getSystemId(), objectsContainer, packageTechnicalNames, objectNames);
        // Passed unchanged to every DAO and service search and to the soft delete.
        boolean batchMode = true;

        // Only runtime artifacts of type INTEGRATION_FLOW supply version, status and deployment
        // data; other runtime types are ignored.
        List<IntegrationContent> deployedFlows = integrationRuntimeArtifacts.stream()
            .filter(integrationContent -> "INTEGRATION_FLOW".equals(integrationContent.getType()))
            .collect(Collectors.toList());

        List<CpiIntegrationObjectData> newStoredFlows = new ArrayList<>();

        // Selects the latest, not deleted package tracked objects of this agent; the name
        // restriction is added only when packageTechnicalNames is non-empty, so null or empty
        // means every package.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PACKAGE));
        if (CollectionUtils.isNotEmpty(packageTechnicalNames)) {
            trackedObjectSearchCriteria.setObjectNames(packageTechnicalNames);
        }
        List<TrackedObject> packages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Removes skipped packages in place, so the list returned by the DAO must be mutable.
        CollectionUtils.filter(packages, currentPackage -> !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(currentPackage.getName()));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        // initObjectData is set so that each IntegrationObject carries its concrete CPI data,
        // which getConcreteObjectData reads below.
        List<IntegrationObject> allHcpIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // allStoredIFlows keeps every stored iflow, including those in skipped packages, and
        // serves as the lookup by technical name; the map groups only iflows of packages that are
        // not skipped.
        List<CpiIntegrationObjectData> allStoredIFlows = new ArrayList<>();
        Map<String, List<IntegrationObject>> packageNameToIntegrationObjectsMap = new HashMap<>();
        for (IntegrationObject integrationObject : allHcpIntegrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Links the data back to its parent so that the update and delete steps can reach the
            // IntegrationObject and its hash.
            cpiIntegrationObjectData.setIntegrationObject(integrationObject);
            allStoredIFlows.add(cpiIntegrationObjectData);
            String packageTechnicalName = cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName();
            if (!cpiPackagesFilterService.checkIfPackageShouldBeSkipped(packageTechnicalName)) {
                if (!packageNameToIntegrationObjectsMap.containsKey(packageTechnicalName)) {
                    packageNameToIntegrationObjectsMap.put(packageTechnicalName, new ArrayList<>());
                }
                packageNameToIntegrationObjectsMap.get(packageTechnicalName).add(integrationObject);
            }
        }

        // Test packages go first so that irtTestIFlowTrackedObjectMap already holds their tracked
        // objects when the normal iflows that need their sender metadata are handled.
        packages = moveIrtTestPackagesToTheBeginningOfList(packages);

        Set<String> processedPackageNames = new HashSet<>();
        Map<String, TrackedObject> irtTestIFlowTrackedObjectMap = new HashMap<>();

        // Starts as the set of delete candidates: every stored iflow of a kept package. Each
        // stored flow matched by a remote flow is removed later, and what remains is marked
        // deleted.
        List<CpiIntegrationObjectData> storedIFlowsInFilteredPackages = new ArrayList<>();
        for (TrackedObject packageObject : packages) {
            List<IntegrationObject> integrationObjectsInThePackage = packageNameToIntegrationObjectsMap.getOrDefault(packageObject.getName(), new ArrayList<>());
            for (IntegrationObject integrationObject : integrationObjectsInThePackage) {
                CpiIntegrationObjectData objectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                objectData.setIntegrationObject(integrationObject);
                storedIFlowsInFilteredPackages.add(objectData);
            }
        }
        // With an objectNames restriction only the named stored flows can be deleted, which keeps
        // an iflow-level sync from deleting the rest of the package.
        if (CollectionUtils.isNotEmpty(objectNames)) {
            CollectionUtils.filter(storedIFlowsInFilteredPackages, storedIflow -> objectNames.contains(storedIflow.getTechnicalName()));
        }

        for (TrackedObject packageObject : packages) {
            List<CpiArtifact> iFlowArtifacts = packageNameToCpiArtifacts.getOrDefault(packageObject.getName(), new ArrayList<>()).stream()
                .filter(cpiArtifact -> TrackedObjectType.CPI_IFLOW.name().equals(cpiArtifact.getTrackedObjectType()))
                .collect(Collectors.toList());
            // A package without iflow artifacts is marked processed, but its stored flows stay
            // among the delete candidates, so they end up in toDelete.
            if (iFlowArtifacts.isEmpty()) {
                processedPackageNames.add(packageObject.getName());
                continue;
            }

            List<CpiIntegrationObjectData> remoteFlows = CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(iFlowArtifacts);
            // The same name restriction applied to the stored flows is applied to the remote
            // flows, so both sides cover the same iflows.
            if (CollectionUtils.isNotEmpty(objectNames)) {
                CollectionUtils.filter(remoteFlows, remoteFlow -> objectNames.contains(remoteFlow.getTechnicalName()));
            }

            // Fetches the latest, not deleted iflow tracked objects for just the remote flows of
            // this package and indexes them by name.
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(Utils.getValuesList(remoteFlows, CpiIntegrationObjectData::getTechnicalName));
            List<TrackedObject> iflowTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            Map<String, TrackedObject> technicalTrackedObjectNameToTrackedObject = Utils.buildIdToObjectMap(iflowTrackedObjects, TrackedObject::getName);

            for (CpiIntegrationObjectData remoteFlow : remoteFlows) {
                // The stored flow is looked up among all stored iflows of the agent, not only
                // those of this package, so a flow found under another stored package is updated
                // rather than inserted a second time.
                CpiIntegrationObjectData storedFlow = CpiIntegrationObjectData.searchByTechnicalName(allStoredIFlows, remoteFlow.getTechnicalName());
                IntegrationContent runtimeArtifactContent = IntegrationContent.searchByTechnicalName(deployedFlows, remoteFlow.getTechnicalName());
                TrackedObject iFlowTrackedObject = technicalTrackedObjectNameToTrackedObject.get(remoteFlow.getTechnicalName());
                // Without a tracked object the remote flow is skipped entirely; a matching stored
                // flow is then not removed from the delete candidates.
                if (iFlowTrackedObject == null) {
                    log.error(String.format("Tracked object iflow is not found by technical name %s", remoteFlow.getTechnicalName()));
                    continue;
                }
                // Test iflows are recorded under their own name for the sender metadata lookup of
                // the normal iflows handled later.
                if (CpiIntegrationConstants.isIrtTestPackage(packageObject.getName())) {
                    irtTestIFlowTrackedObjectMap.put(iFlowTrackedObject.getName(), iFlowTrackedObject);
                }

                // Fills the remote flow's sender metadata map before the comparison below, so that
                // the comparison sees the freshly built map.
                initSenderMetadata(remoteFlow, iFlowTrackedObject, irtTestIFlowTrackedObjectMap);

                // New flow: runtime data, deployment flag and tracked object details are set on
                // the remote flow itself, which is then queued for insert.
                if (storedFlow == null) {
                    copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, remoteFlow);
                    // A null or blank status, for example when no deployed runtime artifact
                    // matched, makes the flow not deployed.
                    remoteFlow.setDeployed(StringUtils.isNotBlank(remoteFlow.getStatus()));
                    remoteFlow.getDeserializedAdditionalData().setTrackedObjectId(iFlowTrackedObject.getId());
                    remoteFlow.getDeserializedAdditionalData().setMigrationVendor(iFlowTrackedObject.getDeserializedAdditionalData().getMigrationVendor());
                    remoteFlow.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(iFlowTrackedObject.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet());
                    // Serialized after all additional data fields are set, so the stored form
                    // includes them.
                    remoteFlow.serializeAdditionalData();
                    objectsContainer.getIntegrationFlows().getToInsert().add(remoteFlow);
                    // Skips the unchanged and delete-candidate handling at the end of the loop
                    // body, since there is no stored flow to handle.
                    continue;
                } else {
                    // Runtime data is copied onto the remote flow first, so that it carries the
                    // current version and status when it is compared with the stored flow.
                    copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, remoteFlow);
                    boolean senderMetadataMapsAreEqual = Objects.equals(
                        remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList(),
                        storedFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList()
                    );
                    // An update is queued when the content differs, the sender metadata map
                    // differs, the tracked object id changed, or the agent forces synchronization;
                    // for example, an identical flow whose tracked object was recreated with a new
                    // id is still updated.
                    if (storedFlow.isChanged(remoteFlow) ||
                        !senderMetadataMapsAreEqual ||
                        !StringUtils.equals(storedFlow.getDeserializedAdditionalData().getTrackedObjectId(), iFlowTrackedObject.getId()) ||
                        agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly()) {
                        storedFlow.updateContent(remoteFlow);
                        storedFlow.updatePackageInfo(remoteFlow);
                        // The stored flow also receives the runtime fields directly; when no
                        // runtime artifact matched, the copy does nothing and the deployment flag
                        // follows the remote status.
                        copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, storedFlow);
                        storedFlow.setDeployed(StringUtils.isNotBlank(remoteFlow.getStatus()));
                        storedFlow.getDeserializedAdditionalData().setIflowTechnicalNameToSenderMetadataList(remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList());
                        storedFlow.getDeserializedAdditionalData().setTrackedObjectId(iFlowTrackedObject.getId());
                        storedFlow.getDeserializedAdditionalData().setMigrationVendor(iFlowTrackedObject.getDeserializedAdditionalData().getMigrationVendor());
                        storedFlow.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(iFlowTrackedObject.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet());
                        // A null design version in the remote data leaves the stored version as it
                        // is.
                        Optional.ofNullable(remoteFlow.getDeserializedAdditionalData().getDesignArtifactVersion()).ifPresent(designVersion -> {
                            storedFlow.getDeserializedAdditionalData().setDesignArtifactVersion(designVersion);
                        });
                        storedFlow.serializeAdditionalData();
                        objectsContainer.getIntegrationFlows().getToUpdate().add(storedFlow);
                    }
                }

                // A stored flow that needed no update goes straight into the result list; updated
                // ones are added after the writes, so each flow is counted once.
                if (!objectsContainer.getIntegrationFlows().getToUpdate().contains(storedFlow)) {
                    newStoredFlows.add(storedFlow);
                }
                // List.remove matches by equals, so the stored flow leaves the delete candidates
                // whether or not it was updated.
                storedIFlowsInFilteredPackages.remove(storedFlow);
            }

            processedPackageNames.add(packageObject.getName());
        }

        // Stored flows of processed packages that no remote flow matched are queued for soft
        // deletion.
        if (!storedIFlowsInFilteredPackages.isEmpty()) {
            objectsContainer.getIntegrationFlows().getToDelete().addAll(storedIFlowsInFilteredPackages);
        }

        // Packages that were never processed still have stored iflows. This happens when a package
        // was not among the tracked packages returned for this agent, or when it was filtered out.
        // Their iflows, after the optional objectNames filter, are marked as deleted, but only when no package restriction was given, or
        // when the package is inside that restriction. Packages with no iflow artifacts count as
        // processed in the loop above, so they are not handled here.
        for (String packageName : packageNameToIntegrationObjectsMap.keySet()) {
            if (!processedPackageNames.contains(packageName) &&
                (!CollectionUtils.isNotEmpty(packageTechnicalNames) || packageTechnicalNames.contains(packageName))) {
                List<IntegrationObject> hcpIntegrationObjects = packageNameToIntegrationObjectsMap.get(packageName);
                List<CpiIntegrationObjectData> iflowsToDelete = new ArrayList<>();
                hcpIntegrationObjects.forEach(integrationObject -> {
                    CpiIntegrationObjectData objectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    objectData.setIntegrationObject(integrationObject);
                    if (CollectionUtils.isEmpty(objectNames) || objectNames.contains(objectData.getTechnicalName())) {
                        iflowsToDelete.add(objectData);
                    }
                });
                objectsContainer.getIntegrationFlows().getToDelete().addAll(iflowsToDelete);
            }
        }

        // Reloaded after the package loop so that insert and update can look up any latest iflow
        // tracked object of the agent by technical name, not only those found per package.
        Map<String, TrackedObject> iFlowNameToTrackedObject = getIFlowNameToTrackedObject(agent, batchMode);

        log.debug("{} flows prepared for insert", objectsContainer.getIntegrationFlows().getToInsert().size());
        for (CpiIntegrationObjectData integrationFlow : objectsContainer.getIntegrationFlows().getToInsert()) {
            // The data row is written before its parent, and its id is read afterwards to link the
            // parent through setHcpObjectDataId; when the tracked object lookup below fails, this
            // data row is already written and no parent is created.
            batchCpiIntegrationObjectDataMapper.insert(integrationFlow);
            TrackedObject trackedObject = iFlowNameToTrackedObject.get(integrationFlow.getTechnicalName());
            if (trackedObject == null) {
                log.error("Can't find tracked object by technical name {}", integrationFlow.getTechnicalName());
                continue;
            }
            IntegrationObject hcpIntegrationObject = new IntegrationObject();
            hcpIntegrationObject.setOrganizationId(agent.getOrganizationId());
            hcpIntegrationObject.setAgentId(agent.getId());
            // The parent row joins the tracked object's group, which ties the integration object
            // to the tracked iflow.
            hcpIntegrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
            hcpIntegrationObject.setHash(integrationFlow.getHash());
            hcpIntegrationObject.setTitle(integrationFlow.getTitle());
            hcpIntegrationObject.setLastSynchronizationDate(new Date());
            hcpIntegrationObject.setHcpObjectDataId(integrationFlow.getId());
            hcpIntegrationObject.setObjectData(integrationFlow);
            hcpIntegrationObject.setObjectType(IntegrationObjectType.IFLOW);
            batchIntegrationObjectMapper.insert(hcpIntegrationObject);
        }

        log.debug("{} flows prepared for update", objectsContainer.getIntegrationFlows().getToUpdate().size());
        for (CpiIntegrationObjectData integrationFlow : objectsContainer.getIntegrationFlows().getToUpdate()) {
            // The parent object was attached when the stored flows were loaded, so no lookup is
            // needed here.
            IntegrationObject integrationObject = integrationFlow.getIntegrationObject();
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setTitle(integrationFlow.getTitle());
            TrackedObject trackedObject = iFlowNameToTrackedObject.get(integrationFlow.getTechnicalName());
            // Without a tracked object neither the parent row nor the data row is updated,
            // although the flow still counts as updated in the result.
            if (trackedObject == null) {
                log.error("Can't find tracked object by technical name {}", integrationFlow.getTechnicalName());
                continue;
            }
            integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
            batchIntegrationObjectMapper.update(integrationObject);
            batchCpiIntegrationObjectDataMapper.update(integrationFlow);
        }

        log.debug("{} flows prepared for delete", objectsContainer.getIntegrationFlows().getToDelete().size());
        if (CollectionUtils.isNotEmpty(objectsContainer.getIntegrationFlows().getToDelete())) {
            // Deletion is done by the parent objects' hashes in one call for the agent, which sets
            // the deleted flag and the last synchronization date instead of removing rows.
            List<String> integrationObjectHashes = new ArrayList<>();
            objectsContainer.getIntegrationFlows().getToDelete().forEach(
                integrationFlow -> integrationObjectHashes.add(
                    integrationFlow.getIntegrationObject().getHash()
                )
            );
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), integrationObjectHashes, new Date(), batchMode);
        }

        // The returned list holds the unchanged flows gathered in the loop, then the inserted and
        // the updated ones.
        newStoredFlows.addAll(objectsContainer.getIntegrationFlows().getToInsert());
        newStoredFlows.addAll(objectsContainer.getIntegrationFlows().getToUpdate());
        return newStoredFlows;
    }

    /**
     * Builds a lookup from technical name to the latest, not deleted iflow tracked object of the
     * agent, used when the parent rows are written.
     */
    private Map<String, TrackedObject> getIFlowNameToTrackedObject(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * Stable partition: test packages first, then the others, each group in its original order, so
     * packages A, T, B with T a test package become T, A, B. The input list is not changed.
     */
    private List<TrackedObject> moveIrtTestPackagesToTheBeginningOfList(final List<TrackedObject> packages) {
        List<TrackedObject> irtTestPackages = new ArrayList<>();
        List<TrackedObject> cpiPackages = new ArrayList<>();
        for (TrackedObject packageObject : packages) {
            if (CpiIntegrationConstants.isIrtTestPackage(packageObject.getName())) {
                irtTestPackages.add(packageObject);
            } else {
                cpiPackages.add(packageObject);
            }
        }
        List<TrackedObject> reorderedPackages = new ArrayList<>();
        reorderedPackages.addAll(irtTestPackages);
        reorderedPackages.addAll(cpiPackages);
        return reorderedPackages;
    }

    /**
     * Writes into the remote flow's sender metadata map in place, so that map must be non-null.
     * The flow's own tracked sender metadata always goes under its technical name.
     */
    private void initSenderMetadata(CpiIntegrationObjectData remoteFlow, TrackedObject iFlowTrackedObject,
                                    Map<String, TrackedObject> irtTestIFlowTrackedObjectMap) {
        Map<String, List<SenderMetadata>> iFlowTechnicalNameToSenderMetadataList = remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList();
        String iFlowTechnicalName = remoteFlow.getTechnicalName();
        iFlowTechnicalNameToSenderMetadataList.put(iFlowTechnicalName, iFlowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList());

        // Only normal iflows get the entries of their test copies; a test iflow keeps just its own
        // entry.
        if (!CpiIntegrationConstants.isIrtTestPackage(iFlowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())) {
            initSenderMetadataForTestObjects(iFlowTechnicalName, irtTestIFlowTrackedObjectMap, SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA, iFlowTechnicalNameToSenderMetadataList);
            initSenderMetadataForTestObjects(iFlowTechnicalName, irtTestIFlowTrackedObjectMap, SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA, iFlowTechnicalNameToSenderMetadataList);
        }
    }

    /**
     * Adds the sender metadata of the test copy of an iflow for the given data source under the
     * test object's name; when that test copy was not seen among the test packages, the map stays
     * as it was.
     */
    private void initSenderMetadataForTestObjects(String iFlowTechnicalName, Map<String, TrackedObject> irtTestIFlowTrackedObjectMap, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning,
                                                  Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList) {
        String irtTestObjectName = CpiIntegrationConstants.buildIrtTestObjectName(iFlowTechnicalName, sourceOfDataForTestCaseRunning);
        TrackedObject irtTestTrackedObject = irtTestIFlowTrackedObjectMap.get(irtTestObjectName);
        if (irtTestTrackedObject != null) {
            iflowTechnicalNameToSenderMetadataList.put(irtTestTrackedObject.getName(), irtTestTrackedObject.getDeserializedAdditionalData().getSenderMetadataList());
        }
    }

    /**
     * A null runtime artifact means the flow is not deployed; the target keeps its current
     * version, status and deployment fields.
     */
    private void copyRuntimeInformationToCpiIntegrationObjectData(IntegrationContent sourceRuntimeArtifactContent,
                                                                  CpiIntegrationObjectData targetObjectData) {
        if (sourceRuntimeArtifactContent == null) {
            return;
        }
        targetObjectData.setVersion(sourceRuntimeArtifactContent.getVersion());
        targetObjectData.setStatus(sourceRuntimeArtifactContent.getStatus());
        targetObjectData.setDeploymentDate(sourceRuntimeArtifactContent.getDeployedOn());
        targetObjectData.setDeployedBy(sourceRuntimeArtifactContent.getDeployedBy());
    }

    /**
     * Holds the insert, update and delete lists for one kind of object; the getters return the
     * live lists, which callers fill directly, and toString prints sizes only so that log lines
     * stay short.
     */
    private static class SyncObjectsContainerEntry<T> {
        private final List<T> toInsert = new ArrayList<>();
        private final List<T> toUpdate = new ArrayList<>();
        private final List<T> toDelete = new ArrayList<>();

        @Override
        public String toString() {
            return "{toInsert: size=" + toInsert.size() +
                ", toUpdate: size=" + toUpdate.size() +
                ", toDelete: size=" + toDelete.size() +
                '}';
        }

        public List<T> getToInsert() {
            return toInsert;
        }

        public List<T> getToUpdate() {
            return toUpdate;
        }

        public List<T> getToDelete() {
            return toDelete;
        }
    }

    /**
     * Per-run container built fresh in syncWithAgent; it holds only the iflow lists, and its
     * toString is used in the debug log of syncFlows.
     */
    private static class SyncObjectsContainer {
        private final SyncObjectsContainerEntry<CpiIntegrationObjectData> integrationFlows = new SyncObjectsContainerEntry<>();

        public SyncObjectsContainerEntry<CpiIntegrationObjectData> getIntegrationFlows() {
            return integrationFlows;
        }

        @Override
        public String toString() {
            return "CpiIntegrationObjectsSynchronizationService.SyncObjectsContainer" +
                "(integrationFlows=" + getIntegrationFlows() +
                ")";
        }
    }
}
