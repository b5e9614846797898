/*
 * Synchronizes an agent's tracked objects with the current CPI tenant state. Each pair of old and
 * new versions has one of four outcomes: it is created, gets a new version, is refreshed in place,
 * or is marked deleted. Artifacts are downloaded and parsed into models, stored as blob entries,
 * announced through Spring events and written into a JGit working tree. Per-run flags, such as Git
 * initialization and forced synchronization, come from a Hazelcast map keyed by the
 * synchronization id, and the Git service receives that same map. Further helpers build the filter
 * for referenced artifacts still to be synchronized, and rewrite the setting Irt Gradle file once
 * a run has stored its objects.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.synchronization.git.CpiGitRepositoryManagementService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFileDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiUrlDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModelFiles;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.changetracking.synchronization.CpiTrackedObjectsFactory.createBlobStoreEntryForCpiArtifactArchive;
import static com.garravan.irt.changetracking.synchronization.CpiTrackedObjectsFactory.createBlobStoreEntryForCpiObject;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_MESSAGE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Spring service whose collaborators all arrive through the constructor. It keeps no mutable state
 * of its own, so everything a run shares lives in the Hazelcast map and in the objects passed in.
 */
@Service
public class CpiTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(CpiTrackedObjectSynchronizationService.class);

    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final ArtifactResourcesClient artifactResourcesClient;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final CpiObjectService cpiObjectService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final RequestContextCreationService requestContextCreationService;
    private final ApplicationEventPublisher eventPublisher;
    private final HazelcastInstance hazelcastInstance;
    /**
     * Read from the property irt.ctt.require-valid-bpmn-iflow-model-during-synchronization, which
     * defaults to true. When true, an iflow whose BPMN model cannot be parsed aborts the
     * synchronization with an ApplicationException. When false, the failure is only logged and the
     * object is still stored.
     */
    private final boolean requireValidBpmnIflowModelDuringSynchronization;
    /**
     * Used only on the forced-update path of updateIfNecessary, to fill in custom tags that the
     * old version lacks, looked up by package technical name.
     */
    private final CustomTagsRetriever customTagsRetriever;

    public CpiTrackedObjectSynchronizationService(
        IntegrationPackageClient integrationPackageClient,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        ArtifactResourcesClient artifactResourcesClient,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectDao trackedObjectDao,
        CpiObjectService cpiObjectService,
        CpiGitRepositoryManagementService cpiGitRepositoryManagementService,
        RequestContextCreationService requestContextCreationService,
        ApplicationEventPublisher eventPublisher,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.ctt.require-valid-bpmn-iflow-model-during-synchronization:true}") boolean requireValidBpmnIflowModelDuringSynchronization,
        CustomTagsRetriever customTagsRetriever
    ) {

        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.artifactResourcesClient = artifactResourcesClient;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.cpiObjectService = cpiObjectService;
        this.cpiGitRepositoryManagementService = cpiGitRepositoryManagementService;
        this.requestContextCreationService = requestContextCreationService;
        this.eventPublisher = eventPublisher;
        this.hazelcastInstance = hazelcastInstance;
        this.requireValidBpmnIflowModelDuringSynchronization = requireValidBpmnIflowModelDuringSynchronization;
        this.customTagsRetriever = customTagsRetriever;
    }

    /**
     * Applies one old/new pair to storage and returns the per-object result, which stays null if
     * the pair type matches none of the four cases. Every case that obtains a model also puts it
     * into loadedCpiObjectHolder so the caller can read it. The whole method runs in one
     * transaction, so DAO writes made here commit or roll back together with the work done by
     * cpiObjectService.
     */
    @Transactional
    public CttObjectSynchronizationResult syncCpiObject(
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        Wrapper<LoadedCpiObjectResult> loadedCpiObjectHolder,
        ProductLicense productLicense,
        List<IntegrationContent> integrationRuntimeArtifacts
    ) throws IOException, LicenseException {
        boolean batchMode = true;

        // The map name must match the one used in updateSettingsIrtGradleFileInGitRepository. An
        // entry for this synchronization id must already exist, because its flags are read below
        // without a null check.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;

        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // Runs before the switch for every pair type. It acts only while a Git repository is being
        // initialized and the old version is a runtime artifact type, clearing that artifact's old
        // folder before any case writes the object again.
        deleteOldArtifactFolderFromGitRepository(oldTrackedObjectVersion, agent, git, synchronizationResult.isInitializeGitRepository());

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                // The updated case always downloads the current artifact from the tenant, using
                // the external package id carried by the pair.
                LoadedCpiObjectResult loadedCpiObjectResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), newTrackedObjectVersion);
                loadedCpiObjectHolder.setItem(loadedCpiObjectResult);
                CpiObjectModel cpiObjectModel = loadedCpiObjectResult.getCpiObjectModel();

                enrichIflowPropertiesBasedOnBpmnModel(newTrackedObjectVersion, cpiObjectModel);

                // Compression is chosen per object type: types listed as non-compressed keep their
                // payload raw and all other types are compressed.
                boolean compressPayload = !TrackedObjectType.getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                BlobStoreEntry payloadEntry = createBlobStoreEntryForCpiObject(
                    cpiObjectModel, agent.getOrganizationId(), compressPayload
                );

                // The payload id is set before the version is created so that the new row points
                // at the entry. Unlike the created case, the entry is not inserted here; it is
                // passed to createNewVersionAndUpdatePrevious.
                newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Only archive types get artifact resources, references and a separate archive
                // blob. Other types skip this block, and then the runtime fields are not refreshed
                // in this case.
                if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(
                        agent,
                        objectVersionsPair.getExternalPackageId(),
                        newTrackedObjectVersion
                    );
                    // The resources are stored on the pair the caller passed in, so they remain
                    // available after this method returns.
                    objectVersionsPair.setArtifactResources(artifactResources);
                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);

                    BlobStoreEntry cpiArtifactArchive = createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    // The archive id and the runtime fields change the deserialized additional
                    // data. The following serializeAdditionalData writes both into the stored form
                    // before the new version is saved.
                    updateAdditionalDataRelatedToRuntimeArtifacts(newTrackedObjectVersion, integrationRuntimeArtifacts);
                    newTrackedObjectVersion.serializeAdditionalData();
                    // The archive blob is inserted before its payload is cleared. After the clear
                    // only its id is still used, so the bytes are not kept in memory for the rest
                    // of the run.
                    blobStoreEntryDao.insert(cpiArtifactArchive, true);
                    cpiArtifactArchive.clearPayload();
                }

                cpiObjectService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion, newTrackedObjectVersion, payloadEntry, null, productLicense, true
                );
                // The group id comes from the old version because the new version continues the
                // same group. Both booleans are false here, whereas the created case sets the
                // first one and the unchanged case sets the second one. The download time is in
                // nanoseconds, as measured in loadCpiObject.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    loadedCpiObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );

                // The event carries both versions and the source label "Synchronization". It is
                // published inside the transaction, after the new version has been created.
                eventPublisher.publishEvent(
                    new TrackedObjectUpdatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        oldTrackedObjectVersion,
                        agent,
                        true
                    )
                );

                // Updated objects are written to Git whenever a Git handle is present, not only
                // during initialization. The shared map and id let the Git service record progress
                // for this run.
                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        cpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            case OBJECT_IS_NOT_UPDATED:
                // OBJECT_IS_NOT_UPDATED loads a model only when Git is being initialized or a
                // forced sync is requested; otherwise unchangedCpiObjectModel stays null.
                LoadedCpiObjectResult loadedUnchangedCpiObjectResult = null;
                CpiObjectModel unchangedCpiObjectModel = null;
                // A model is needed in two situations: to write an unchanged object into a freshly
                // initialized repository, and for a forced refresh in updateIfNecessary. If forced
                // is true, one of the two branches below always sets unchangedCpiObjectModel.
                if ((git != null && synchronizationResult.isInitializeGitRepository()) || synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    // A stored archive id means the model can be rebuilt from the database instead
                    // of being downloaded again. Its download time is therefore reported as 0.
                    String cpiArtifactArchiveId = oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                    if (cpiArtifactArchiveId != null) {
                        // The archive blob is fetched with its payload, then decompressed into the
                        // raw archive bytes that the model factories expect.
                        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiArtifactArchiveId, true);
                        byte[] decompressedPayload = blobStoreEntry.getDecompressedPayload();

                        unchangedCpiObjectModel = getCpiObjectModelFromDb(oldTrackedObjectVersion, decompressedPayload);
                        loadedUnchangedCpiObjectResult = new LoadedCpiObjectResult(unchangedCpiObjectModel, 0L);
                        loadedCpiObjectHolder.setItem(loadedUnchangedCpiObjectResult);

                        // Even when the model comes from the database, the artifact resources are
                        // still fetched from the tenant. The references are applied to the new
                        // version, whose additional data is merged into the old one only on the
                        // forced path.
                        ArtifactResources artifactResources = loadArtifactResources(
                            agent,
                            objectVersionsPair.getExternalPackageId(),
                            newTrackedObjectVersion
                        );
                        objectVersionsPair.setArtifactResources(artifactResources);
                        enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);
                    } else {
                        // No archive stored yet, so the object is downloaded as in the created
                        // case, using the new version's external id.
                        loadedUnchangedCpiObjectResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                        unchangedCpiObjectModel = loadedUnchangedCpiObjectResult.getCpiObjectModel();
                        loadedCpiObjectHolder.setItem(loadedUnchangedCpiObjectResult);
                    }
                }

                // Always runs for unchanged objects. The model may be null here, but it is only
                // used when synchronization is forced, and in that case the block above has loaded
                // it.
                updateIfNecessary(
                    oldTrackedObjectVersion, newTrackedObjectVersion, synchronizationResult,
                    integrationRuntimeArtifacts, agent, unchangedCpiObjectModel, true
                );

                // No previous id is reported and both sizes are 0, because nothing new was stored.
                // The second boolean marks the object as unchanged.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    0L,
                    0L
                );

                // Unlike the updated and created cases, an unchanged object is written to Git only
                // during initialization. That condition also guarantees that the model was loaded
                // above.
                if (git != null && synchronizationResult.isInitializeGitRepository()) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        unchangedCpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // A newly found object is always downloaded from the tenant, using the new
                // version's external id and the pair's external package id.
                LoadedCpiObjectResult loadedArtifactResult = loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                loadedCpiObjectHolder.setItem(loadedArtifactResult);
                CpiObjectModel createdCpiObjectModel = loadedArtifactResult.getCpiObjectModel();

                // BPMN enrichment and the runtime fields both change the deserialized data, so
                // they happen before the first serialization. Otherwise objects outside the
                // archive branch would be inserted without them.
                enrichIflowPropertiesBasedOnBpmnModel(objectVersionsPair.getNewVersionObject(), createdCpiObjectModel);
                // Runtime fields are set before the first serialization. The archive id is added
                // later, and the archive branch below serializes again.
                updateAdditionalDataRelatedToRuntimeArtifacts(newTrackedObjectVersion, integrationRuntimeArtifacts);
                newTrackedObjectVersion.serializeAdditionalData();

                boolean compressCreatedPayload = !TrackedObjectType.getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                BlobStoreEntry createdPayloadEntry = createBlobStoreEntryForCpiObject(
                    createdCpiObjectModel, agent.getOrganizationId(), compressCreatedPayload
                );
                // The payload id is assigned before any insert, so the tracked object row written
                // below points at the right blob.
                newTrackedObjectVersion.setPayloadId(createdPayloadEntry.getId());

                // Archive types get their references and a second blob for the artifact archive.
                // The id of that blob goes into additional data, which is then serialized again.
                if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(
                        agent,
                        objectVersionsPair.getExternalPackageId(),
                        objectVersionsPair.getNewVersionObject()
                    );
                    objectVersionsPair.setArtifactResources(artifactResources);
                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);

                    BlobStoreEntry cpiArtifactArchive = createBlobStoreEntryForCpiArtifactArchive(createdCpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();

                    blobStoreEntryDao.insert(cpiArtifactArchive, true);
                    cpiArtifactArchive.clearPayload();
                }

                // Insert order is archive blob first, then payload blob, then the tracked object
                // that references both. Each payload is cleared once it is stored, because only
                // its id is read afterwards.
                blobStoreEntryDao.insert(createdPayloadEntry, true);
                createdPayloadEntry.clearPayload();
                trackedObjectDao.insert(newTrackedObjectVersion, true);

                // The group id is taken from the new version because no old version exists. The
                // first boolean marks the object as created.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    loadedArtifactResult.getDownloadTime(),
                    createdPayloadEntry.getPayloadSize()
                );

                // Created objects are written to Git whenever a handle exists. In this case the
                // Git write happens before the created event is published.
                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        createdCpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }

                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        agent,
                        true
                    )
                );
                break;
            case OBJECT_IS_DELETED:
                // Deletion is soft: the row is kept with its deleted flag set. Its runtime fields
                // are refreshed from the runtime list and cleared if the artifact no longer
                // appears there.
                log.debug("Marking {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                updateAdditionalDataRelatedToRuntimeArtifacts(oldTrackedObjectVersion, integrationRuntimeArtifacts);
                oldTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.update(oldTrackedObjectVersion, true);

                eventPublisher.publishEvent(
                    new TrackedObjectDeletedEvent(
                        "Synchronization",
                        new Date(),
                        oldTrackedObjectVersion,
                        agent,
                        true
                    )
                );

                // The eight-argument result has no timing or size. Its third boolean marks the
                // object as deleted.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );

                if (git != null) {
                    TrackedObjectType objectType = oldTrackedObjectVersion.getObjectType();

                    // Runtime artifact types lose their artifact folder and packages lose their
                    // package folder. Any other type leaves the Git tree untouched.
                    if (TrackedObjectType.getCpiRuntimeArtifactTypes().contains(objectType)) {
                        cpiGitRepositoryManagementService.deleteArtifactFolderFromGitRepository(
                            git,
                            oldTrackedObjectVersion,
                            agent
                        );
                    } else if (TrackedObjectType.PACKAGE.equals(objectType)) {
                        cpiGitRepositoryManagementService.deletePackageFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                    }
                }
                break;
        }

        return cttObjectSynchronizationResult;
    }

    /**
     * Handles resource objects, whose payload entry already sits on the new version, so nothing is
     * downloaded, no events are published and nothing is written to Git. The ids go into the
     * caller's lists: new version ids for created and updated pairs, the old version id for
     * unchanged pairs, and nothing for deleted pairs.
     */
    @Transactional
    public CttObjectSynchronizationResult syncResource(
        ObjectVersionsPair objectVersionsPair,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense
    ) throws IOException, LicenseException {
        boolean batchMode = true;

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject lastTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The payload entry prepared on the new version is handed on as is. This method
                // does not insert it.
                cpiObjectService.createNewVersionAndUpdatePrevious(
                    lastTrackedObjectVersion, newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry(), null, productLicense, true
                );

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    lastTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    false
                );

                insertedResourceIds.add(newTrackedObjectVersion.getId());
                break;
            case OBJECT_IS_NOT_UPDATED:
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    false
                );

                // An unchanged resource keeps its existing row, so the old version's id is the one
                // reported as existing.
                existedResourceIds.add(lastTrackedObjectVersion.getId());
                // For unchanged resources only the function libraries oid is compared and copied
                // over.
                updateCpiResourceIfNecessary(lastTrackedObjectVersion, newTrackedObjectVersion, true);
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The payload blob is inserted before the tracked object that references it, and
                // its bytes are cleared once it is stored.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), true);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                trackedObjectDao.insert(newTrackedObjectVersion, true);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    false
                );

                insertedResourceIds.add(newTrackedObjectVersion.getId());
                break;
            case OBJECT_IS_DELETED:
                log.debug("Marking {} object {} as deleted.", lastTrackedObjectVersion.getObjectType().getTitle(), lastTrackedObjectVersion.getName());
                // Soft deletion only: no runtime fields exist for resources, so only the flag
                // changes before the update.
                lastTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(lastTrackedObjectVersion, true);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    lastTrackedObjectVersion.getId(),
                    null,
                    lastTrackedObjectVersion.getName(),
                    lastTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
                break;
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Builds one failure result per child resource of the last stored version, when a
     * synchronization has failed. A pair without an old version has no stored children, so it
     * yields an empty list. Each result has null ids, its third boolean set and the root cause
     * message of the exception.
     */
    public List<CttObjectSynchronizationResult> createFailedSynchronizationResultsForIFlowResources(
        Agent agent,
        ObjectVersionsPair objectVersionsPair,
        Exception ex
    ) {
        boolean batchMode = true;

        if (objectVersionsPair.getOldVersionObject() == null) {
            return new ArrayList<>();
        }

        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        // Child links are looked up from the old version's id. The search below then keeps only
        // the latest version of each linked object for this agent within its organization.
        List<String> resourcesIds = trackedObjectDao.getAllChildLinksByObjectId(objectVersionsPair.getOldVersionObject().getId(), true);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(resourcesIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        for (TrackedObject resource : resources) {
            cttObjectSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    null,
                    null,
                    resource.getName(),
                    resource.getObjectType(),
                    resource.getGroupId(),
                    false,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                )
            );
        }
        return cttObjectSynchronizationResults;
    }

    /**
     * Clears the deleted flag on the old version when the check below says it was set
     * unexpectedly, and persists that change with the given batch flag.
     */
    public void restoreObjectIfNeeded(TrackedObject oldVersionObject, TrackedObject newVersionObject, boolean batchMode) {
        if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            oldVersionObject.setDeleted(false);
            trackedObjectDao.update(oldVersionObject, batchMode);
        }
    }

    /**
     * Returns true only when both versions exist, the old one is deleted, the new one is not, and
     * their last change times differ by at most 10 milliseconds in either direction. Example: old
     * 1000 and new 1008 differ by 8, so it returns true. Old 1000 and new 1011 differ by 11, so it
     * returns false.
     */
    public static boolean needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(
        TrackedObject oldVersionObject,
        TrackedObject newVersionObject
    ) {
        if (oldVersionObject == null || newVersionObject == null) {
            return false;
        }

        long diffBetweenTwoDates = newVersionObject.getLastChangeDate().getTime() - oldVersionObject.getLastChangeDate().getTime();
        return Math.abs(diffBetweenTwoDates) <= 10 && !newVersionObject.isDeleted() && oldVersionObject.isDeleted();
    }

    /**
     * Turns references collected during synchronization into a filter and a list of types to
     * synchronize in an extra pass. An empty reference set returns an empty list and leaves the
     * filter untouched, because clear is only reached after that check.
     */
    public List<TrackedObjectType> getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        CpiTrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        if (artifactReferencesThatShouldBeSynchronized.isEmpty()) {
            return new ArrayList<>();
        }

        // Any names from the previous pass are dropped, so the filter holds only what this call
        // adds.
        trackedObjectsSynchronizationFilter.clear();

        Set<TrackedObjectType> objectTypesToSynchronize = new HashSet<>();
        for (ArtifactReference reference : artifactReferencesThatShouldBeSynchronized) {
            // References whose type has no matching tracked object type are ignored entirely. They
            // add no package and no name to the filter.
            if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                continue;
            }

            TrackedObjectType objectType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());
            // References are matched by bundle symbolic name within their mapped type. Example:
            // with the map holding name A under type T, a reference to A of type T is skipped,
            // while a reference to B of type T is added.
            if (objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType) && objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType).contains(reference.getBundleSymbolicName())) {
                continue;
            }

            // When a reference names its package, that package is added to the filter as well, so
            // it is synchronized along with the artifact.
            if (StringUtils.isNoneBlank(reference.getPackageTechnicalName())) {
                trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getPackageTechnicalName(), PACKAGE);
            }

            trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getBundleSymbolicName(), objectType);
            objectTypesToSynchronize.add(objectType);
        }

        // Already synchronized package names are always set, even if no reference added a package.
        // Each collected type also gets its own set, and a missing map entry becomes an empty set.
        trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(PACKAGE, new HashSet<>()), PACKAGE);
        for (TrackedObjectType objectType : objectTypesToSynchronize) {
            trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(objectType, new HashSet<>()), objectType);
        }

        // The list is built from a HashSet, so its order is not defined.
        return new ArrayList<>(objectTypesToSynchronize);
    }

    /**
     * Reads the run's result from the same Hazelcast map and works in a set order: packages first,
     * then archive-type artifacts, splitting each into deleted and live objects. Live packages (by
     * name) and live artifacts are added to the setting Irt Gradle file first, and all deleted
     * objects are removed in one final call.
     */
    public void updateSettingsIrtGradleFileInGitRepository(String synchronizationId, Git git, Agent agent) throws IOException {
        boolean batchMode = true;

        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        List<TrackedObject> deletedObjects = new ArrayList<>();

        List<TrackedObject> packages = getObjectsForUpdatingSettingIrtGradleFile(
            synchronizationResult,
            Collections.singleton(PACKAGE),
            agent,
            true
        );
        Set<String> newPackageNames = new HashSet<>();
        for (TrackedObject packageObject : packages) {
            if (packageObject.isDeleted()) {
                deletedObjects.add(packageObject);
            } else {
                newPackageNames.add(packageObject.getName());
            }
        }

        // The Gradle file is addressed through the repository's work tree directory.
        Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
        cpiGitRepositoryManagementService.addPackagesToSettingIrtGradleFile(newPackageNames, gitRepositoryPath);

        // Only archive types that this run actually synchronized are queried. A run that
        // synchronized none of them passes an empty type set.
        Set<TrackedObjectType> objectTypes = SetUtils.intersection(TrackedObjectType.getCpiObjectWithArchiveTypes(), synchronizationResult.getSynchronizedObjectTypes());
        List<TrackedObject> artifacts = getObjectsForUpdatingSettingIrtGradleFile(
            synchronizationResult,
            objectTypes,
            agent,
            true
        );
        List<TrackedObject> newArtifacts = new ArrayList<>();
        for (TrackedObject artifact : artifacts) {
            if (artifact.isDeleted()) {
                deletedObjects.add(artifact);
            } else {
                newArtifacts.add(artifact);
            }
        }

        cpiGitRepositoryManagementService.addArtifactsToSettingIrtGradleFile(newArtifacts, gitRepositoryPath);
        cpiGitRepositoryManagementService.deletePackagesAndArtifactsFromSettingIrtGradleFile(gitRepositoryPath, deletedObjects);
    }

    /**
     * Guards the Git cleanup: it does nothing without a Git handle, outside repository
     * initialization, without an old version, or for types that are not runtime artifacts.
     */
    @Deprecated
    private void deleteOldArtifactFolderFromGitRepository(
        TrackedObject oldTrackedObjectVersion,
        Agent agent,
        Git git,
        boolean initializeGitRepository
    ) {
        if (
            git != null &&
                initializeGitRepository &&
                oldTrackedObjectVersion != null &&
                TrackedObjectType.getCpiRuntimeArtifactTypes().contains(oldTrackedObjectVersion.getObjectType())
        ) {
            cpiGitRepositoryManagementService.deleteOldArtifactFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
        }
    }

    /**
     * Downloads one object from the tenant and wraps it in the model for its type. Packages and
     * file documents are fetched by name, runtime artifacts by external package id and external
     * id, and URL documents from the URL stored in additional data. Download time is measured with
     * System.nanoTime, so it is in nanoseconds. Unknown types throw IllegalArgumentException.
     */
    private LoadedCpiObjectResult loadCpiObject(
        Agent agent,
        String externalPackageId,
        TrackedObject trackedObject
    ) {
        // One request context is built per call and shared by whichever branch runs.
        RequestContext commonClientWrapperEntity = requestContextCreationService.createRequestContext(agent);

        byte[] cpiObject;
        CpiObjectModel model;
        long downloadTime;
        switch (trackedObject.getObjectType()) {
            case PACKAGE:
                // startTime is declared in the first case, and because a switch body forms one
                // scope, the later cases assign it without redeclaring it.
                long startTime = System.nanoTime();
                cpiObject = integrationPackageClient.downloadPackage(
                    commonClientWrapperEntity,
                    trackedObject.getName()
                );
                downloadTime = System.nanoTime() - startTime;
                model = PackageModel.create(trackedObject.getName(), cpiObject);
                break;

            case CPI_IFLOW:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(
                    commonClientWrapperEntity,
                    externalPackageId,
                    trackedObject.getExternalId()
                );
                downloadTime = System.nanoTime() - startTime;
                model = IFlowModel.create(trackedObject.getName(), cpiObject);
                break;

            case VALUE_MAPPING:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(
                    commonClientWrapperEntity,
                    externalPackageId,
                    trackedObject.getExternalId()
                );
                downloadTime = System.nanoTime() - startTime;
                model = ValueMappingModel.create(trackedObject.getName(), cpiObject);
                break;

            case SCRIPT_COLLECTION:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(
                    commonClientWrapperEntity,
                    externalPackageId,
                    trackedObject.getExternalId()
                );
                downloadTime = System.nanoTime() - startTime;
                model = ScriptCollectionModel.create(trackedObject.getName(), cpiObject);
                break;

            case CPI_MESSAGE_MAPPING:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(
                    commonClientWrapperEntity,
                    externalPackageId,
                    trackedObject.getExternalId()
                );
                downloadTime = System.nanoTime() - startTime;
                model = CpiMessageMappingModel.create(trackedObject.getName(), cpiObject);
                break;

            case CPI_FUNCTION_LIBRARIES:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(
                    commonClientWrapperEntity,
                    externalPackageId,
                    trackedObject.getExternalId()
                );
                downloadTime = System.nanoTime() - startTime;
                model = CpiFunctionLibrariesModel.create(trackedObject.getName(), cpiObject);
                break;

            case FILE_DOCUMENT:
                startTime = System.nanoTime();
                cpiObject = cpiIntegrationDocumentClient.downloadFileDocument(
                    commonClientWrapperEntity,
                    trackedObject.getName()
                );
                downloadTime = System.nanoTime() - startTime;
                // File documents also need the file name kept in additional data to build their
                // model.
                model = CpiFileDocumentModel.create(trackedObject.getName(), cpiObject, trackedObject.getDeserializedAdditionalData().getFileName());
                break;

            case URL_DOCUMENT:
                startTime = System.nanoTime();
                // URL documents are fetched by URL alone, without the request context.
                cpiObject = cpiIntegrationDocumentClient.downloadUrlDocument(trackedObject.getDeserializedAdditionalData().getUrl());
                downloadTime = System.nanoTime() - startTime;
                model = CpiUrlDocumentModel.create(trackedObject.getName(), cpiObject);
                break;

            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }

        // Only the largest threshold that the size exceeds is logged. Example: a 12 MB object
        // fails the 50 MB test and passes the 10 MB test, so only the 10Mb message appears.
        // Objects of 1 MB or less are not logged.
        if (cpiObject.length > 50 * BlobStoreEntry.MEGABYTE_IN_BYTES) {
            log.info("CPI object with type {} larger than 50Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > 10 * BlobStoreEntry.MEGABYTE_IN_BYTES) {
            log.info("CPI object with type {} larger than 10Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > BlobStoreEntry.MEGABYTE_IN_BYTES) {
            log.info("CPI object with type {} larger than 1Mb was found.", trackedObject.getObjectType());
        }

        LoadedCpiObjectResult loadedCpiObjectResult = new LoadedCpiObjectResult();
        loadedCpiObjectResult.setDownloadTime(downloadTime);
        loadedCpiObjectResult.setCpiObjectModel(model);

        return loadedCpiObjectResult;
    }

    /**
     * Mirrors the type-to-model mapping of loadCpiObject, but builds from archive bytes read out
     * of the blob store. Both switches must stay in step so that a type loaded one way can also be
     * rebuilt the other way.
     */
    private CpiObjectModel getCpiObjectModelFromDb(TrackedObject trackedObject, byte[] archivePayload) {
        CpiObjectModel model;
        switch (trackedObject.getObjectType()) {
            case PACKAGE:
                model = PackageModel.create(trackedObject.getName(), archivePayload);
                break;

            case CPI_IFLOW:
                model = IFlowModel.create(trackedObject.getName(), archivePayload);
                break;

            case VALUE_MAPPING:
                model = ValueMappingModel.create(trackedObject.getName(), archivePayload);
                break;

            case SCRIPT_COLLECTION:
                model = ScriptCollectionModel.create(trackedObject.getName(), archivePayload);
                break;

            case CPI_MESSAGE_MAPPING:
                model = CpiMessageMappingModel.create(trackedObject.getName(), archivePayload);
                break;

            case CPI_FUNCTION_LIBRARIES:
                model = CpiFunctionLibrariesModel.create(trackedObject.getName(), archivePayload);
                break;

            case FILE_DOCUMENT:
                model = CpiFileDocumentModel.create(trackedObject.getName(), archivePayload, trackedObject.getDeserializedAdditionalData().getFileName());
                break;

            case URL_DOCUMENT:
                model = CpiUrlDocumentModel.create(trackedObject.getName(), archivePayload);
                break;

            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }

        return model;
    }

    /**
     * Parses the BPMN model of an iflow and copies sender and receiver metadata, finishing step
     * ids, step names, the parallel multicast flag and the migration vendor (from the metainfo
     * file) into additional data. Non-iflow models, including null, are left alone because the
     * instanceof test fails. It does not serialize, so the caller must do that afterwards.
     */
    private void enrichIflowPropertiesBasedOnBpmnModel(
        TrackedObject trackedObject,
        CpiObjectModel cpiObjectModel
    ) {
        if (cpiObjectModel instanceof IFlowModel) {
            IFlowModel iFlowModel = (IFlowModel) cpiObjectModel;

            // Any exception is caught. Setters that ran before the failure keep their values, so a
            // failed parse can leave some fields already updated.
            try {
                IFlowModelFiles iFlowModelFiles = iFlowModel.getIFlowModelFiles();
                ParsedIFlowData parsedIFlowData = IFlowModelParser.parseIFlow(iFlowModelFiles.getBpmnModel(), iFlowModel.getTechnicalName());

                trackedObject.getDeserializedAdditionalData().setSenderMetadataList(parsedIFlowData.getSenderMetadataList());
                trackedObject.getDeserializedAdditionalData().setReceiverMetadataList(parsedIFlowData.getReceiverMetadataList());
                trackedObject.getDeserializedAdditionalData().setFinishingModelStepIds(parsedIFlowData.getFinishingModelStepIds());
                trackedObject.getDeserializedAdditionalData().setModelStepIdToName(parsedIFlowData.getModelStepIdToName());
                trackedObject.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(parsedIFlowData.isHasParallelMulticastAndNotUpdatedManuallyYet());
                trackedObject.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.defineBasedOnMetainfoFile(iFlowModelFiles.getMetainfoContent()));
            } catch (Exception ex) {
                // The message names the object and its swc name, and it is either thrown wrapped
                // or logged with the stack trace, depending on the configured flag.
                String errorMessage = String.format("Can't enrich IFlow properties based on bpmn model for %s (%s): ", trackedObject.getName(), trackedObject.getSwcName());
                if (requireValidBpmnIflowModelDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                } else {
                    log.error(errorMessage, ex);
                }
            }
        }
    }

    /**
     * Refreshes an unchanged object in place and writes it only if something really changed.
     * Change is detected by comparing the serialized additional data before and after the refresh,
     * plus a version check. Runtime fields are always refreshed; the other steps run only when
     * synchronization is forced.
     */
    private void updateIfNecessary(
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        CttSynchronizationResult synchronizationResult,
        List<IntegrationContent> integrationRuntimeArtifacts,
        Agent agent,
        CpiObjectModel cpiObjectModel,
        boolean batchMode
    ) {
        boolean objectHasBeenChanged;
        // The serialized snapshot is taken before any change, so the comparison below
        // detects real differences.
        String oldTrackedObjectVersionAdditionalDataBeforeModifications = oldTrackedObjectVersion.getAdditionalData();

        // Runtime fields are refreshed on every call, so an unchanged object still records a new
        // deployment or status.
        updateAdditionalDataRelatedToRuntimeArtifacts(oldTrackedObjectVersion, integrationRuntimeArtifacts);
        oldTrackedObjectVersion.serializeAdditionalData();

        // The forced path re-derives iflow properties from the model, ensures an archive blob
        // exists, copies the description and custom tags, and merges in the new version's
        // additional data.
        if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            enrichIflowPropertiesBasedOnBpmnModel(oldTrackedObjectVersion, cpiObjectModel);
            if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                // The archive blob is created only once. An old version that already has an
                // archive id keeps it, even if the model changed.
                if (oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId() == null) {
                    BlobStoreEntry cpiArtifactArchive = createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiArtifactArchiveId(cpiArtifactArchive.getId());

                    blobStoreEntryDao.insert(cpiArtifactArchive, batchMode);
                    cpiArtifactArchive.clearPayload();
                }

                oldTrackedObjectVersion.getDeserializedAdditionalData().setArtifactDescription(newTrackedObjectVersion.getDeserializedAdditionalData().getArtifactDescription());
            }

            // Custom tags are fetched only when the old version has none and the new one carries a
            // non-empty package technical name, so tags already present are never replaced here.
            if (
                !ofNullable(oldTrackedObjectVersion.getDeserializedAdditionalData().getCustomTags()).isPresent()
                && isNotEmpty(newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName())
            ) {
                oldTrackedObjectVersion.getDeserializedAdditionalData()
                    .setCustomTags(customTagsRetriever
                        .getCustomTags(newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName(), agent));
            }
            oldTrackedObjectVersion.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObjectVersion.getDeserializedAdditionalData());
        }

        oldTrackedObjectVersion.serializeAdditionalData();

        // A difference anywhere in the serialized form counts as a change, including the runtime
        // fields set above.
        objectHasBeenChanged = !oldTrackedObjectVersionAdditionalDataBeforeModifications.equals(oldTrackedObjectVersion.getAdditionalData());

        // The version is copied only when it differs and the new one is non-empty. Example: old
        // 1.0.0 and new 1.0.1 gives an update, while an empty new version keeps 1.0.0.
        if (!Objects.equals(oldTrackedObjectVersion.getVersion(), newTrackedObjectVersion.getVersion()) && isNotEmpty(newTrackedObjectVersion.getVersion())) {
            log.debug(
                "Update version for tracked object {} forcibly. Old: {}, new: {}",
                oldTrackedObjectVersion.getName(), oldTrackedObjectVersion.getVersion(), newTrackedObjectVersion.getVersion()
            );
            oldTrackedObjectVersion.setVersion(newTrackedObjectVersion.getVersion());
            objectHasBeenChanged = true;
        }

        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    /**
     * Resources track only their function libraries oid. Objects.equals treats two nulls as equal,
     * so only a real difference triggers serialization and a database update.
     */
    private void updateCpiResourceIfNecessary(
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) {
        boolean objectHasBeenChanged = false;
        if (
            !Objects.equals(
                oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid(),
                newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid()
            )
        ) {
            oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid());
            objectHasBeenChanged = true;
        }

        if (objectHasBeenChanged) {
            oldTrackedObjectVersion.serializeAdditionalData();
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    /**
     * Queries the latest versions of the given types for this agent. During Git initialization it
     * takes every group processed in the run; otherwise it takes only the objects created or
     * deleted in the run. Objects belonging to IRT test packages are then dropped: packages by
     * their own name, other types by their package technical name.
     */
    private List<TrackedObject> getObjectsForUpdatingSettingIrtGradleFile(
        CttSynchronizationResult synchronizationResult,
        Set<TrackedObjectType> objectTypes,
        Agent agent,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(synchronizationResult.getOrganizationId())
            .objectTypes(new ArrayList<>(objectTypes))
            .agentId(agent.getId())
            .isLastObjects(true)
            .build();
        if (synchronizationResult.isInitializeGitRepository()) {
            Set<String> groupIds = new HashSet<>();

            for (TrackedObjectType objectType : objectTypes) {
                // getObjectsInfo is keyed by type title, so every type passed in needs an entry
                // there.
                groupIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getProcessedGroupIds());
            }

            searchCriteria.setGroupIds(new ArrayList<>(groupIds));
        } else {
            Set<String> objectIds = new HashSet<>();

            for (TrackedObjectType objectType : objectTypes) {
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getCreatedObjectIds());
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getDeletedObjectIds());
            }

            searchCriteria.setTrackedObjectIds(new ArrayList<>(objectIds));
        }

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        return trackedObjects.stream()
            .filter(
                trackedObject ->
                    PACKAGE.equals(trackedObject.getObjectType()) && !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getName())
                        ||
                        !PACKAGE.equals(trackedObject.getObjectType()) && !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName())

            )
            .collect(Collectors.toList());
    }

    /**
     * Copies runtime data from the first runtime artifact whose id equals the tracked object's
     * name. Empty strings become null, and if no artifact matches, all four fields are cleared.
     * The change is made only in the deserialized data, so the caller must serialize afterwards.
     */
    private void updateAdditionalDataRelatedToRuntimeArtifacts(
        TrackedObject trackedObject,
        List<IntegrationContent> integrationRuntimeArtifacts
    ) {
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        Optional<IntegrationContent> integrationContentOpt = integrationRuntimeArtifacts.stream()
            .filter(integrationRuntimeArtifact -> integrationRuntimeArtifact.getId().equals(trackedObject.getName()))
            .findFirst();
        if (integrationContentOpt.isPresent()) {
            IntegrationContent integrationContent = integrationContentOpt.get();
            String runtimeArtifactVersion = isNotEmpty(integrationContent.getVersion()) ? integrationContent.getVersion() : null;
            additionalData.setRuntimeArtifactVersion(runtimeArtifactVersion);

            String status = isNotEmpty(integrationContent.getStatus()) ? integrationContent.getStatus() : null;
            additionalData.setRuntimeStatus(status);

            String deployedBy = isNotEmpty(integrationContent.getDeployedBy()) ? integrationContent.getDeployedBy() : null;
            additionalData.setDeployedBy(deployedBy);

            Date deployedOn = ofNullable(integrationContent.getDeployedOn()).isPresent() ? integrationContent.getDeployedOn() : null;
            additionalData.setDeployedOn(deployedOn);
        } else {
            clearRuntimeArtifactProperties(additionalData);
        }
    }

    private void clearRuntimeArtifactProperties(TrackedObject.AdditionalData additionalData) {
        additionalData.setRuntimeArtifactVersion(null);
        additionalData.setRuntimeStatus(null);
        additionalData.setDeployedBy(null);
        additionalData.setDeployedOn(null);
    }

    /**
     * Fetches the artifact's resources and references from the tenant, converting the tracked
     * object type by its enum name. For message mappings, resources with extension mmap are
     * removed from the list.
     */
    private ArtifactResources loadArtifactResources(Agent agent, String externalPackageId, TrackedObject trackedObject) {
        log.debug(
            "#loadArtifactResources: agent={}, externalPackageId={}, objectType={}, objectName={}, objectExternalId={}",
            agent.getSystemId(), externalPackageId, trackedObject.getObjectType(), trackedObject.getName(), trackedObject.getExternalId()
        );

        ArtifactResources resources = artifactResourcesClient.getArtifactResources(
            requestContextCreationService.createRequestContext(agent),
            externalPackageId,
            trackedObject.getExternalId(),
            CpiArtifactType.fromTrackedObjectType(trackedObject.getObjectType().name())
        );

        if (CPI_MESSAGE_MAPPING.equals(trackedObject.getObjectType())) {
            resources.setResourceList(
                resources.getResourceList()
                    .stream()
                    .filter(resource -> !resource.getResourceExtension().equals("mmap"))
                    .collect(Collectors.toList())
            );
        }
        return resources;
    }

    /**
     * A null reference list leaves any references already stored untouched. Otherwise each
     * reference is copied with a new ModelMapper into a LinkedHashSet, which keeps the tenant's
     * order and drops entries that are equal.
     */
    private void enrichTrackedObjectWithCpiArtifactReferences(
        TrackedObject newTrackedObjectVersion,
        ArtifactResources artifactResources
    ) {
        if (artifactResources.getReferenceList() == null) {
            return;
        }

        newTrackedObjectVersion.getDeserializedAdditionalData().setArtifactReferences(
            artifactResources.getReferenceList().stream()
                .map(reference -> new ModelMapper().map(reference, CpiArtifactReference.class))
                .collect(Collectors.toCollection(LinkedHashSet::new))
        );
    }
}
