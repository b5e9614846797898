/*
 * Synchronizes API proxies and other API management objects, fetched through an agent, into
 * versioned tracked objects stored with blob-store payloads, and keeps the links from proxies to
 * their inner objects. For each old/new version pair, syncApiManagementObjects first downloads a
 * proxy and decides whether it changed, then acts on the pair's type: it creates a new version,
 * leaves the current one (with optional forced metadata update), inserts a first version or marks
 * the object deleted. Depending on the object type and case, it also publishes tracked-object
 * events, applies tagging rules and mirrors the object into a Git repository.
 * syncApiProxyInnerObject does the same per case for a proxy's inner objects and fills
 * caller-owned id lists that addLinksBetweenApiProxyAndChildren later turns into parent/child
 * links. Per-run settings (tagging rules, Git initialization) come from a cluster-wide Hazelcast
 * map keyed by synchronization id.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.irt.changetracking.ApiManagementObjectsService;
import com.garravan.irt.changetracking.synchronization.git.ApiManagementGitRepositoryManagementService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiManagementObjectModel;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.KeyValueMapModel;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service; all per-run state arrives through method arguments or the shared
 * Hazelcast map, so one instance can serve concurrent synchronizations.
 */
@Slf4j
@Service
public class ApiManagementTrackedObjectSynchronizationService {

    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;
    /**
     * Source of the distributed map that holds each run's CttSynchronizationResult.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * JSON mapper used only to turn a downloaded key value map into pretty-printed bytes.
     */
    private final ObjectMapper jsonMapper;
    private final ApplicationEventPublisher eventPublisher;
    private final TaggingService taggingService;

    /**
     * Constructor injection; the qualifier selects the mapper bean named jsonObjectMapper when
     * several ObjectMapper beans exist.
     */
    public ApiManagementTrackedObjectSynchronizationService(
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        ApiManagementObjectsService apiManagementObjectsService,
        ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService,
        HazelcastInstance hazelcastInstance,
        ApplicationEventPublisher eventPublisher,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        TaggingService taggingService
    ) {
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.apiManagementObjectsService = apiManagementObjectsService;
        this.apiManagementGitRepositoryManagementService = apiManagementGitRepositoryManagementService;
        this.hazelcastInstance = hazelcastInstance;
        this.jsonMapper = jsonMapper;
        this.eventPublisher = eventPublisher;
        this.taggingService = taggingService;
    }

    /**
     * Processes one version pair in one transaction and returns the per-object result, or null
     * when the pair's type matches no case; for OBJECT_IS_DELETED the new version may be null,
     * every other case reads fields of the new version.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiManagementObjects(
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder,
        ProductLicense productLicense
    ) throws IOException, LicenseException {
        // All DAO calls and events here are issued in batch mode.
        boolean batchMode = true;
        // The run's settings must already be stored under synchronizationId; a missing entry makes
        // the later getTaggingRules and isInitializeGitRepository calls fail.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        // The type comes from the new version when present, otherwise from the old one, which
        // covers deletions where no new version exists.
        TrackedObjectType objectType = newTrackedObjectVersion != null ? newTrackedObjectVersion.getObjectType() : oldTrackedObjectVersion.getObjectType();

        LoadedApiManagementObjectResult loadedApiManagementObjectResult = null;
        long lastRegisteredObjectVersionPayloadSize = 0;

        // Proxies are downloaded up front (unless deleted) because their change check needs the
        // fresh bytes; other types are fetched later, only in the cases that need them.
        if (TrackedObjectType.API_PROXY.equals(objectType) && !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())) {
            // The loaded proxy is also handed back through the holder so the caller can reuse it
            // after this method returns.
            loadedApiManagementObjectResult = loadApiProxy(agent, newTrackedObjectVersion.getName());
            loadedApiProxyResultHolder.setItem(loadedApiManagementObjectResult);
            // Builds the compressed payload entry now but does not insert it; the created and
            // updated cases below decide what to persist.
            BlobStoreEntry payloadEntry = createBlobStoreEntryForApiManagementObject(
                loadedApiManagementObjectResult.getApiManagementObjectModel(),
                agent.getOrganizationId()
            );
            newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
            newTrackedObjectVersion.setPayloadEntry(payloadEntry);

            // With no old version there is nothing to compare, so the pair's type is kept as
            // given.
            if (oldTrackedObjectVersion != null) {
                BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(
                    oldTrackedObjectVersion.getPayloadId(),
                    agent.getOrganizationId(),
                    batchMode
                );
                oldTrackedObjectVersion.setPayloadEntry(lastRegisteredObjectVersionPayload);

                // This check can only promote the pair to OBJECT_IS_UPDATED; it never demotes a
                // pair that arrived as updated or created.
                if (checkIfApiProxyHasNewerVersion(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    loadedApiManagementObjectResult
                )) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
                // Remembered so the unchanged case can report the size of the version already
                // stored.
                lastRegisteredObjectVersionPayloadSize = lastRegisteredObjectVersionPayload.getPayloadSize();
            }
        }

        // Each case builds the result differently; only the deleted case uses the 8-argument
        // result constructor, whose last flag is set to true.
        switch (objectVersionsPair.getType()) {
            // A new version is created from the old one; for proxies the payload was prepared
            // above, for other types it is downloaded here.
            case OBJECT_IS_UPDATED: {
                BlobStoreEntry payloadEntry;
                if (TrackedObjectType.API_PROXY.equals(objectType)) {
                    payloadEntry = newTrackedObjectVersion.getPayloadEntry();

                    ApiManagementObjectModel apiProxyModel = loadedApiManagementObjectResult.getApiManagementObjectModel();
                    // Besides the compressed payload, a proxy also gets a separate uncompressed
                    // archive entry built from its bundled model.
                    BlobStoreEntry apiProxyArchive = createBlobStoreEntryForApiProxyArchive(apiProxyModel, agent.getOrganizationId());

                    // The archive id is written into the new version's additional data and
                    // re-serialized before the version is handed on, so the stored version points
                    // at its archive; the id must already be readable on the entry before it is
                    // inserted.
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setApiProxyArchiveId(apiProxyArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();

                    // The archive is inserted right away, then its payload is cleared so the
                    // in-memory entry no longer holds the bytes.
                    blobStoreEntryDao.insert(apiProxyArchive, batchMode);
                    apiProxyArchive.clearPayload();
                } else {
                    // Non-proxy objects are loaded as key value maps here, since nothing was
                    // downloaded for them before the switch.
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                    payloadEntry = createBlobStoreEntryForApiManagementObject(
                        loadedApiManagementObjectResult.getApiManagementObjectModel(),
                        agent.getOrganizationId()
                    );
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }

                log.debug(
                    "Creating new version for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // The payload entry is passed along rather than inserted here, unlike the created
                // case, which inserts it directly.
                apiManagementObjectsService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    payloadEntry,
                    null,
                    productLicense,
                    batchMode
                );
                // Tagging rules come from the run's shared settings and are applied only after the
                // new version exists.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), true);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    loadedApiManagementObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );
                // Update events are published only for API management types listed as allowed for
                // transport.
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectUpdatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        oldTrackedObjectVersion,
                        agent,
                        batchMode
                    ));
                }
                // Cleared only after the result has read the payload size and the event has been
                // published.
                payloadEntry.clearPayload();

                // Git mirroring is optional; a null repository skips it, and the shared result map
                // and run id are passed on with the object.
                if (git != null) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        loadedApiManagementObjectResult,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            }
            // Nothing new is stored; for a proxy the old version may still get refreshed metadata,
            // and Git may be filled when the repository is being initialized.
            case OBJECT_IS_NOT_UPDATED: {
                // Forced synchronization is an agent setting and applies to API proxies only.
                if (
                    TrackedObjectType.API_PROXY.equals(newTrackedObjectVersion.getObjectType()) &&
                        agent.getDeserializedAdditionalData().isSynchronizeTrackedObjectsForcibly()

                ) {
                    // Only the additional data is merged from the fresh version into the stored
                    // one and written back; payload and version stay as they are.
                    oldTrackedObjectVersion.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObjectVersion.getDeserializedAdditionalData());
                    oldTrackedObjectVersion.serializeAdditionalData();

                    log.debug(
                        "Updating current version forcibly for {} {}",
                        oldTrackedObjectVersion.getObjectType().getTitle(),
                        oldTrackedObjectVersion.getName()
                    );
                    trackedObjectDao.updateAdditionalDataById(
                        oldTrackedObjectVersion.getAdditionalData(),
                        oldTrackedObjectVersion.getId(),
                        batchMode
                    );
                }

                // Proxies already have their loaded result from the download above; other types
                // are loaded here only when Git is being initialized, as that is the only consumer
                // in this case.
                if (!TrackedObjectType.API_PROXY.equals(objectType) && git != null && synchronizationResult.isInitializeGitRepository()) {
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                }

                // No previous id is reported; download time is 0 and size is 0 for a non-proxy
                // that was not loaded, since the size is only set on the proxy path.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    loadedApiManagementObjectResult != null ? loadedApiManagementObjectResult.getDownloadTime() : 0,
                    lastRegisteredObjectVersionPayloadSize
                );
                // An unchanged object is written to Git only while the repository is being
                // initialized.
                if (git != null && synchronizationResult.isInitializeGitRepository()) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        loadedApiManagementObjectResult,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            }
            // First version of the object: payload, proxy archive and tracked object are all
            // inserted here.
            case OBJECT_IS_CREATED: {
                log.debug(
                    "Last version not found for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                BlobStoreEntry payloadEntry;
                if (TrackedObjectType.API_PROXY.equals(objectType)) {
                    payloadEntry = newTrackedObjectVersion.getPayloadEntry();

                    ApiManagementObjectModel apiProxyModel = loadedApiManagementObjectResult.getApiManagementObjectModel();
                    BlobStoreEntry apiProxyArchive = createBlobStoreEntryForApiProxyArchive(apiProxyModel, agent.getOrganizationId());

                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setApiProxyArchiveId(apiProxyArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();

                    blobStoreEntryDao.insert(apiProxyArchive, batchMode);
                    apiProxyArchive.clearPayload();
                } else {
                    loadedApiManagementObjectResult = loadKeyValueMap(agent, newTrackedObjectVersion.getName());
                    payloadEntry = createBlobStoreEntryForApiManagementObject(
                        loadedApiManagementObjectResult.getApiManagementObjectModel(),
                        agent.getOrganizationId()
                    );
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                // The payload is inserted before the tracked object that references it by payload
                // id.
                blobStoreEntryDao.insert(payloadEntry, batchMode);
                payloadEntry.clearPayload();

                // Tagging runs after the insert so the rules see a stored object.
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), true);

                // Created flag set; the group id comes from the new version because there is no
                // old one.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    loadedApiManagementObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );

                // In this case Git is written before the event is published, the reverse of the
                // updated case.
                if (git != null) {
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        loadedApiManagementObjectResult,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectCreatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        agent,
                        batchMode
                    ));
                }
                break;
            }
            // Deletion is a soft delete: the old version is flagged and updated, not removed.
            case OBJECT_IS_DELETED: {
                log.debug(
                    "Marking {} object {} as deleted.",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                // Uses the old version throughout because the new one may be null for deletions.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                if (TrackedObjectType.getApiManagementTypesAllowedForTransport().contains(objectType)) {
                    eventPublisher.publishEvent(new TrackedObjectDeletedEvent(
                        "Synchronization",
                        new Date(),
                        oldTrackedObjectVersion,
                        agent,
                        batchMode
                    ));
                }
                // Reports the deleted object with no previous id and no download time or size.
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

                // Removes the object's folder from the mirrored Git repository.
                if (git != null) {
                    apiManagementGitRepositoryManagementService.deleteFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                }
                break;
            }
            default: {
                break;
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Handles one inner object of a proxy whose payload entry was already built by the caller; the
     * two id lists are owned by the caller and are appended to here for later linking.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiProxyInnerObject(
        ObjectVersionsPair objectVersionsPair,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense,
        Agent agent
    ) throws IOException, LicenseException {
        boolean batchMode = true;
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // Unlike the top-level sync, events are published in each case handled here, with no
        // transport filter.
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED: {
                log.debug(
                    "Creating new version for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                apiManagementObjectsService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectVersion.getPayloadEntry(),
                    null,
                    productLicense,
                    batchMode
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(), false,
                    false,
                    false
                );
                // New version ids go to the inserted list so the proxy can be linked to them
                // later.
                insertedResourceIds.add(newTrackedObjectVersion.getId());
                // The batch flag is passed as the literal true, the same value batchMode holds.
                eventPublisher.publishEvent(
                    new TrackedObjectUpdatedEvent("Synchronization", new Date(), newTrackedObjectVersion, oldTrackedObjectVersion, agent, true)
                );
                break;
            }
            case OBJECT_IS_NOT_UPDATED: {
                // Reports the unchanged object under the new version's id with no previous id.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(), false,
                    true,
                    false
                );
                // The old version's id, not the new one's, goes to the existed list because the
                // old version remains the stored one.
                existedResourceIds.add(oldTrackedObjectVersion.getId());
                // The prepared payload is not stored, so its bytes are cleared.
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                break;
            }
            case OBJECT_IS_CREATED: {
                log.debug(
                    "Last version not found for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // Payload first, then the tracked object that references it.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();

                // Inserted after its payload; its id then goes to the inserted list.
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(), true,
                    false,
                    false
                );
                insertedResourceIds.add(newTrackedObjectVersion.getId());
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                );
                break;
            }
            case OBJECT_IS_DELETED: {
                log.debug(
                    "Marking {} object {} as deleted.",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                // Soft delete as in the top-level sync; the id lists are not touched for deleted
                // inner objects.
                eventPublisher.publishEvent(
                    new TrackedObjectDeletedEvent(
                        "Synchronization",
                        new Date(),
                        oldTrackedObjectVersion,
                        agent,
                        batchMode
                    )
                );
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
                break;
            }
            default: {
                break;
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Chooses which proxy version to link from and swallows any failure after logging it, so a
     * linking error does not propagate to the caller.
     */
    public void addLinksBetweenApiProxyAndChildren(
        ObjectVersionsPair newAndOldObjectState,
        boolean needToAddToExistedTrackedObjects,
        List<String> insertedInnerObjectIds,
        List<String> existedInnerObjectIds
    ) {
        try {
            // When the existing proxy is kept, only newly inserted inner objects need links to it.
            if (needToAddToExistedTrackedObjects) {
                addLinksBetweenApiProxyAndInnerObjects(
                    null,
                    newAndOldObjectState.getOldVersionObject(),
                    insertedInnerObjectIds,
                    existedInnerObjectIds
                );
            } else {
                // A newly inserted proxy needs links to both unchanged and newly inserted inner
                // objects.
                addLinksBetweenApiProxyAndInnerObjects(
                    newAndOldObjectState.getNewVersionObject(),
                    null,
                    insertedInnerObjectIds,
                    existedInnerObjectIds
                );
            }
        } catch (Exception ex) {
            // The log names the new version even in the branch that linked the old one.
            log.error(String.format(
                    "Error occurred while adding links between Api Proxy %s and inner objects. Cause: %s",
                    newAndOldObjectState.getNewVersionObject(),
                    ExceptionUtils.getRootCauseMessage(ex)
                ),
                ex
            );
        }
    }

    /**
     * Links one proxy to inner objects by id; either proxy may be null and then adds nothing for
     * that side.
     */
    @Transactional
    public void addLinksBetweenApiProxyAndInnerObjects(
        TrackedObject insertedApiProxy,
        TrackedObject existedApiProxy,
        List<String> insertedInnerObjectIds,
        List<String> existedInnerObjectIds
    ) {
        boolean batchMode = true;
        // A new proxy version links to unchanged inner objects too, since they keep their old ids.
        if (insertedApiProxy != null) {
            for (String existedInnerObjectId : existedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(insertedApiProxy.getId(), existedInnerObjectId, batchMode);
            }

            for (String insertedInnerObjectId : insertedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(insertedApiProxy.getId(), insertedInnerObjectId, batchMode);
            }
        }

        // An existing proxy only gains links to inner objects that were inserted in this run.
        if (existedApiProxy != null) {
            for (String insertedInnerObjectId : insertedInnerObjectIds) {
                addLinksBetweenApiProxyAndInnerObject(existedApiProxy.getId(), insertedInnerObjectId, batchMode);
            }
        }
    }

    /**
     * Adds one parent/child link unless an equal link already exists, so repeated calls for the
     * same pair do not duplicate it.
     */
    private void addLinksBetweenApiProxyAndInnerObject(String insertedApiProxyId, String insertedInnerObjectId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(insertedApiProxyId);
        trackedObjectToTrackedObjectLink.setChildId(insertedInnerObjectId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());

        // Check-then-insert; both calls use the same batch mode.
        if (!trackedObjectDao.isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Downloads a proxy by name through the agent's request context and wraps it with its download
     * time.
     */
    private LoadedApiManagementObjectResult loadApiProxy(Agent agent, String apiProxyName) {
        log.debug("#loadApiProxy(Agent agent, String technicalName): {}, {}", agent, apiProxyName);
        // Download time is measured in nanoseconds around the remote call only.
        long startTime = System.nanoTime();
        byte[] apiProxy = apiProxyObjectClient.downloadApiProxy(
            requestContextCreationService.createRequestContext(agent),
            apiProxyName
        );
        long downloadTime = System.nanoTime() - startTime;
        ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxyName, apiProxy);
        // Only the highest exceeded size is logged; for example a 12 MiB proxy logs the 10Mb
        // message and not the 1Mb one.
        if (apiProxy.length > 50 * 1024 * 1024) {
            log.info("Api proxy larger than 50Mb was found.");
        } else if (apiProxy.length > 10 * 1024 * 1024) {
            log.info("Api proxy larger than 10Mb was found.");
        } else if (apiProxy.length > 1024 * 1024) {
            log.info("Api proxy larger than 1Mb was found.");
        }
        LoadedApiManagementObjectResult loadedApiProxyResult = new LoadedApiManagementObjectResult();
        loadedApiProxyResult.setDownloadTime(downloadTime);
        loadedApiProxyResult.setApiManagementObjectModel(apiProxyModel);
        return loadedApiProxyResult;
    }

    /**
     * Downloads a key value map, turns it into pretty-printed JSON bytes and wraps those with the
     * download time.
     */
    private LoadedApiManagementObjectResult loadKeyValueMap(Agent agent, String keyValueMapName) {
        log.debug("#loadKeyValueMap(Agent agent, String keyValueMapName): {}, {}", agent, keyValueMapName);
        long startTime = System.nanoTime();
        Map<String, String> keyToValueMap = keyMapEntriesClient.getKeyToValueMap(
            keyValueMapName,
            requestContextCreationService.createRequestContext(agent)
        );
        // Measured before serialization, so only the remote call is counted.
        long downloadTime = System.nanoTime() - startTime;
        // A null map means the download failed and ends this object's sync with an
        // ApplicationException; an empty map is still serialized.
        if (keyToValueMap == null) {
            log.error(String.format("Can't download key value map %s", keyValueMapName));
            throw new ApplicationException(String.format("Can't download key value map %s", keyValueMapName));
        }
        byte[] keyValueMap;
        try {
            // The JSON bytes become the object's payload, so formatting changes alter the stored
            // content.
            keyValueMap = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(keyToValueMap);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("Cannot serialize keyToValueMap %s", keyToValueMap));
        }
        // Size thresholds below apply to the serialized JSON, not to the number of entries.
        KeyValueMapModel keyValueMapModel = KeyValueMapModel.create(keyValueMapName, keyValueMap);
        if (keyValueMap.length > 50 * 1024 * 1024) {
            log.info("KeyValue Map larger than 50Mb was found.");
        } else if (keyValueMap.length > 10 * 1024 * 1024) {
            log.info("KeyValue Map larger than 10Mb was found.");
        } else if (keyValueMap.length > 1024 * 1024) {
            log.info("KeyValue Map larger than 1Mb was found.");
        }
        LoadedApiManagementObjectResult loadedApiManagementObjectResult = new LoadedApiManagementObjectResult();
        loadedApiManagementObjectResult.setDownloadTime(downloadTime);
        loadedApiManagementObjectResult.setApiManagementObjectModel(keyValueMapModel);
        return loadedApiManagementObjectResult;
    }

    /**
     * Returns true when the freshly loaded proxy should become a new version, or when the stored
     * version is flagged deleted, so a proxy that reappears after deletion is always re-versioned.
     */
    protected boolean checkIfApiProxyHasNewerVersion(
            TrackedObject lastRegisteredVersion,
            TrackedObject newTrackedObjectVersion,
            LoadedApiManagementObjectResult loadedApiProxyResult
    ) {
        try {
            boolean versionsAreEquals;
            // With a change date on the new version, only a strictly later date counts as a
            // change; for example equal timestamps give versionsAreEquals true and, if not
            // deleted, false overall.
            if (newTrackedObjectVersion.getLastChangeDate() != null) {
                versionsAreEquals = !newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate());
            }
            else {
                // Without a change date, the stored payload bytes are compared with the downloaded
                // bytes.
                BlobStoreEntry lastRegisteredObjectVersionPayload = lastRegisteredVersion.getPayloadEntry();
                // The stored payload is kept compressed, so it is decompressed in place before
                // comparing it with the raw download.
                lastRegisteredObjectVersionPayload.decompress();
                versionsAreEquals = Arrays.equals(
                   lastRegisteredObjectVersionPayload.getPayload(),
                   loadedApiProxyResult.getApiManagementObjectModel().getApiManagementObjectModel().getRight()
                );
            }
            // Any decompression failure becomes an ApplicationException, ending the sync of this
            // object.
            return !versionsAreEquals || lastRegisteredVersion.isDeleted();
        } catch (IOException ex) {
            log.debug("Cannot checkIfApiProxyHasNewerVersion: ", ex);
            throw new ApplicationException("Cannot checkIfApiProxyHasNewerVersion: ", ex);
        }
    }

    /**
     * Builds a compressed tracked-object payload entry from the model's name/bytes pair; the entry
     * is returned unsaved and callers insert it.
     */
    private BlobStoreEntry createBlobStoreEntryForApiManagementObject(
        ApiManagementObjectModel apiManagementObjectModel,
        String organizationId
    ) throws IOException {
        MutablePair<String, byte[]> pair = apiManagementObjectModel.getApiManagementObjectModel();
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(pair.getRight());
        // Compression runs before the entry is stored, which is why the change check above must
        // decompress.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        // The name is split at its last dot; for example "orders.v2.zip" gives name "orders.v2"
        // and extension "zip", while a name with no dot keeps the whole name and gets an empty
        // extension.
        payloadEntry.getDeserializedAdditionalData().setName(StringUtils.substringBeforeLast(pair.getLeft(), "."));
        payloadEntry.getDeserializedAdditionalData().setExtension(StringUtils.substringAfterLast(pair.getLeft(), "."));
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Builds the proxy's archive entry from its bundled model; unlike the payload entry it is not
     * compressed and is always marked as a zip.
     */
    private BlobStoreEntry createBlobStoreEntryForApiProxyArchive(
        ApiManagementObjectModel apiProxyModel,
        String organizationId
    ) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.API_PROXY_ARCHIVE);
        // The bundled model is stored as given, and the entry's name comes from the model's object
        // name.
        payloadEntry.setPayload(apiProxyModel.getBundledModel());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(apiProxyModel.getApiManagementObjectName());
        payloadEntry.getDeserializedAdditionalData().setExtension("zip");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
