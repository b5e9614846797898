/*
 * Compares what the API Management registry currently reports for an agent with the last
 * tracked-object versions stored for that agent, and turns each difference into an
 * ObjectVersionsPair marked created, updated or deleted. Top-level objects (API proxies and key
 * value maps) are matched by name against remote metadata. A proxy's inner files are matched by
 * external id, and their payloads are compared byte by byte. Both public methods share one
 * pattern: load the last registered versions into a map, remove each one that a remote object
 * matches, and only after that loop mark every leftover as deleted. Running the deletion step
 * earlier would report live objects as deleted.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_CREATED;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_DELETED;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_UPDATED;
import static com.garravan.irt.common.model.enumeration.BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD;
import static org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage;

/**
 * Keeps no state between calls; each public method builds its own lookup map, so concurrent calls
 * do not share matching state.
 */
@Service
@Slf4j
@AllArgsConstructor
public class ApiManagementTrackedObjectTypeSynchronizationService {

    /**
     * Builds the per-agent request context passed to both remote clients.
     */
    private final RequestContextCreationService requestContextCreationService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Source of the last registered versions and of the child links between a proxy and its inner
     * objects.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used only to load a stored inner-object payload for byte comparison.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Returns pairs for one object type. A pair holding only a new version is a creation, one
     * holding only an old version is a deletion, and one holding both is typed updated only when a
     * change is detected.
     */
    public List<ObjectVersionsPair> prepareApiManagementObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareApiManagementObjectsForSync(Agent agent, TrackedObjectType objectType, ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter): {}, {}, {}", agent.getId(), objectType, apiManagementTrackedObjectsSynchronizationFilter);
        // Passed unchanged to every DAO call in this method.
        boolean batchMode = true;
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        List<String> objectNamesToSynchronize = new ArrayList<>();

        // A null filter means no name restriction: every remote object of the type is considered.
        if (apiManagementTrackedObjectsSynchronizationFilter != null) {
            if (apiManagementTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                log.debug("preparing of Api Management objects will be skipped for type {}: apiManagementTrackedObjectsSynchronizationFilter: {}", objectType, apiManagementTrackedObjectsSynchronizationFilter);
                // Returns before anything is loaded, so a skipped type also produces no deletions.
                return cttPreparedTrackedObjects;
            } else {
                // An empty list here means no name restriction, because each later name check
                // first tests isNotEmpty.
                objectNamesToSynchronize.addAll(apiManagementTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            }
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        if (CollectionUtils.isNotEmpty(objectNamesToSynchronize)) {
            // Restricting the stored side by the same names keeps unlisted stored objects out of
            // the map, so they are not reported as deleted at the end.
            trackedObjectSearchCriteria.setObjectNames(objectNamesToSynchronize);
        }
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Keyed by name because remote metadata carries no tracked-object id; names are the only
        // shared key.
        Map<String, TrackedObject> lastRegisteredVersionsMap = buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getName);

        // Any type other than API_PROXY takes the key-map branch below.
        if (TrackedObjectType.API_PROXY.equals(objectType)) {
            List<ApiProxyMetaData> apiProxyMetaDataList = apiProxyObjectClient.getApiObjectMetaData(
                requestContextCreationService.createRequestContext(agent)
            );

            log.debug("apiProxyMetaDataList = {}", apiProxyMetaDataList);
            for (ApiProxyMetaData apiProxyMetaData : apiProxyMetaDataList) {
                if (CollectionUtils.isNotEmpty(objectNamesToSynchronize) && !objectNamesToSynchronize.contains(apiProxyMetaData.getName())) {
                    log.debug("API Proxy {} will not be synchronized because its name not in the list: {}", apiProxyMetaData.getName(), objectNamesToSynchronize);
                    continue;
                }
                TrackedObject newTrackedObjectVersion = ApiManagementTrackedObjectsFactory.createApiProxyTrackedObject(
                    agent,
                    apiProxyMetaData
                );
                // Removes the matched name from the map, which keeps this object out of the
                // deletion pass at the end.
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPairForApiProxyOrKeyValueMap(lastRegisteredVersionsMap, newTrackedObjectVersion);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        } else {
            List<KeyMapEntryMetaData> keyMapEntryMetaDataList = keyMapEntriesClient.getKeyMapEntryMetaDataList(
                requestContextCreationService.createRequestContext(agent)
            );

            log.debug("keyMapEntryMetaDataList = {}", keyMapEntryMetaDataList);
            // Plain and encrypted maps come from the same listing, so only entries whose
            // encryption flag matches the requested type are kept. For example,
            // ENCRYPTED_KEY_VALUE_MAP keeps only entries with isEncrypted true.
            boolean encrypted = TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectType);
            for (KeyMapEntryMetaData keyMapEntryMetaData : keyMapEntryMetaDataList) {
                // Entries without a modification date are skipped before any other check. They
                // also stay out of the result, so a stored version with the same name would end up
                // reported as deleted.
                if (keyMapEntryMetaData.getModificationDate() == null) {
                    log.debug("Key Value Map {} will not be synchronized because it is internal service object: {}", keyMapEntryMetaData.getName(), objectNamesToSynchronize);
                    continue;
                }
                if (keyMapEntryMetaData.isEncrypted() != encrypted) {
                    continue;
                }
                if (CollectionUtils.isNotEmpty(objectNamesToSynchronize) && !objectNamesToSynchronize.contains(keyMapEntryMetaData.getName())) {
                    log.debug("Key Value Map {} will not be synchronized because its name not in the list: {}", keyMapEntryMetaData.getName(), objectNamesToSynchronize);
                    continue;
                }
                TrackedObject newTrackedObjectVersion = ApiManagementTrackedObjectsFactory.createKeyValueMapTrackedObject(
                    agent,
                    keyMapEntryMetaData
                );
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPairForApiProxyOrKeyValueMap(lastRegisteredVersionsMap, newTrackedObjectVersion);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        // Whatever is still in the map had no remote counterpart in this run, so it is emitted as
        // deleted unless already marked deleted.
        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap);
        return cttPreparedTrackedObjects;
    }

    /**
     * Builds pairs for the files inside one proxy. Files that fail are appended to
     * failedSynchronizationResults instead of the returned list, so the caller must supply a
     * mutable list.
     */
    public List<ObjectVersionsPair> prepareApiProxyInnerObjectsForSync(
        Agent agent,
        ObjectVersionsPair apiProxyObjectVersionsPair,
        ApiProxyModel apiProxyModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults
    ) {
        boolean batchMode = true;

        // A deleted proxy pair has no new version, so the group id is taken from the old version
        // in that case.
        List<String> apiProxyChildrenIds = !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(apiProxyObjectVersionsPair.getType()) ?
            trackedObjectDao.getAllChildLinksByGroupId(apiProxyObjectVersionsPair.getNewVersionObject().getGroupId(), batchMode) :
            trackedObjectDao.getAllChildLinksByGroupId(apiProxyObjectVersionsPair.getOldVersionObject().getGroupId(), batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(apiProxyChildrenIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Inner objects are keyed by external id, unlike top-level objects, because the id
        // produced by the factory is what the loop looks up.
        Map<String, TrackedObject> lastRegisteredVersionsMap = buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

        List<ObjectVersionsPair> preparedInnerObjects = new ArrayList<>();

        // For a deleted proxy no remote call is made and no file is examined; only the deletion
        // pass below produces output.
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(apiProxyObjectVersionsPair.getType())) {
            Set<String> innerObjectTypes = apiProxyModel.getInnerObjectTypes();
            // The returned map is keyed as "innerType|baseName", which the lookup below rebuilds
            // from each file path.
            Map<String, ApiProxyMetaData> apiObjectMetaDataForInnerObjects = apiProxyObjectClient.getApiObjectMetaDataForInnerObjects(
                requestContextCreationService.createRequestContext(agent),
                apiProxyModel.getApiManagementObjectName(),
                innerObjectTypes
            );
            TrackedObject apiProxyTrackedObject = apiProxyObjectVersionsPair.getNewVersionObject();
            Map<String, byte[]> fileNameToPayloadMap = apiProxyModel.getInnerApiProxyObjects();

            for (Map.Entry<String, byte[]> entry : fileNameToPayloadMap.entrySet()) {
                String fileNameWithLocation = entry.getKey();
                // For a path such as "root/Policy/Verify.xml" this yields "Verify.xml", and the
                // lookup key becomes the inner-object value for that path, then "|Verify".
                String fileNameWithExtension = StringUtils.substringAfterLast(fileNameWithLocation, "/");
                ApiProxyMetaData apiProxyMetaData = apiObjectMetaDataForInnerObjects.get(
                    String.format(
                        "%s|%s",
                        ApiProxyModel.getInnerObjectByFileNameWithLocation(fileNameWithLocation),
                        StringUtils.substringBeforeLast(fileNameWithExtension, ".")
                    )
                );
                // The metadata may be null when no key matched; it is passed to the factory as is.
                TrackedObject apiProxyInnerObject = ApiManagementTrackedObjectsFactory.createApiProxyInnerObject(
                    agent,
                    apiProxyTrackedObject,
                    apiProxyMetaData,
                    fileNameWithLocation,
                    null
                );
                // Looked up before the try so the catch block can still report the old group id
                // and whether the object was new.
                TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(apiProxyInnerObject.getExternalId());

                try {
                    // An unknown folder name throws here, which routes this file to the failure
                    // list rather than aborting the whole proxy.
                    TrackedObjectType trackedObjectType = determineTrackedObjectType(fileNameWithLocation);
                    apiProxyInnerObject.setObjectType(trackedObjectType);

                    if (entry.getValue() == null) {
                        throw new ApplicationException(String.format("Cannot find payload for %s", fileNameWithLocation));
                    }
                    // The payload is compressed into a new blob entry, which is attached to the
                    // object so the comparison step can read it back.
                    BlobStoreEntry payloadEntry = createBlobStoreEntryForInnerObject(fileNameWithExtension, entry.getValue(), agent.getOrganizationId());
                    apiProxyInnerObject.setPayloadId(payloadEntry.getId());
                    apiProxyInnerObject.setPayloadEntry(payloadEntry);

                    // a policy may reference a key value map; remember its name
                    if (TrackedObjectType.API_POLICY.equals(trackedObjectType)) {
                        String xmlFile = new String(entry.getValue(), StandardCharsets.UTF_8);
                        // Only the first match is used, and because "." does not cross line
                        // breaks, the element start and mapIdentifier must sit on the same line.
                        // Greedy ".*" makes the capture the last mapIdentifier on that line.
                        Pattern keyValueMapNamePattern = Pattern.compile("<KeyValueMapOperations .*mapIdentifier=\"(.*?)\"");
                        Matcher matcher = keyValueMapNamePattern.matcher(xmlFile);
                        if (matcher.find()) {
                            apiProxyInnerObject.getDeserializedAdditionalData().setKeyValueMapName(matcher.group(1));
                            // Re-serializes so the stored additional data reflects the name just
                            // set on the deserialized view.
                            apiProxyInnerObject.serializeAdditionalData();
                        }
                    }

                    // Payload comparison runs only when the parent proxy itself was created or
                    // updated. Otherwise an existing inner object keeps no type even if its bytes
                    // differ.
                    boolean apiProxyWasCreatedOrUpdated = Arrays
                        .asList(OBJECT_IS_CREATED, OBJECT_IS_UPDATED)
                        .contains(apiProxyObjectVersionsPair.getType());

                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPairForApiProxyInnerObject(
                        lastRegisteredVersionsMap,
                        apiProxyInnerObject,
                        apiProxyWasCreatedOrUpdated,
                        batchMode
                    );
                    preparedInnerObjects.add(objectVersionsPair);
                } catch (Exception ex) {
                    // The object goes to the failure list instead, so it must not also appear as
                    // an old version in the deletion pass.
                    lastRegisteredVersionsMap.remove(apiProxyInnerObject.getExternalId());
                    log.debug(
                        "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}, file mane {}. Cause: {}",
                        apiProxyInnerObject,
                        lastRegisteredVersion,
                        RegistryType.API_MANAGEMENT.getTitle(),
                        agent,
                        fileNameWithExtension,
                        ex
                    );
                    // The group id falls back to the new object's when nothing was registered
                    // before, and the second flag records that case as a first-time object.
                    failedSynchronizationResults.add(
                        new CttObjectSynchronizationResult(
                            apiProxyInnerObject.getId(),
                            null,
                            apiProxyInnerObject.getName(),
                            apiProxyInnerObject.getObjectType(),
                            lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() : apiProxyInnerObject.getGroupId(),
                            lastRegisteredVersion == null,
                            false,
                            true,
                            getRootCauseMessage(ex)
                        )
                    );
                }
            }
        }

        // For a deleted proxy the loop is skipped, so every non-deleted child version still in the
        // map is marked deleted. Inner objects that failed in the loop are removed from the map in
        // the catch block, so they are not reported as deleted here.
        setTypeObjectIsDeleted(preparedInnerObjects, lastRegisteredVersionsMap);

        return preparedInnerObjects;
    }

    /**
     * Appends, rather than returns, so deletions land after the matched pairs in the same list.
     * Records already flagged deleted are skipped so a deletion is not reported twice.
     */
    private void setTypeObjectIsDeleted(List<ObjectVersionsPair> cttPreparedTrackedObjects, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }
    }

    /**
     * Matches by name and removes the match from the shared map. A matched object with no detected
     * change is returned with both versions and no type set here.
     */
    private ObjectVersionsPair buildObjectVersionsPairForApiProxyOrKeyValueMap(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        TrackedObject lastRegisteredVersion = null;
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
        } else {
            objectVersionsPair.setType(OBJECT_IS_CREATED);
        }

        // API proxies are never typed updated here, so a matched proxy keeps no type. Other
        // objects are typed updated only when the new change date is strictly later: 10:05 against
        // a stored 10:00 is an update, while equal times are not.
        if (
            !TrackedObjectType.API_PROXY.equals(newTrackedObjectVersion.getObjectType()) &&
                lastRegisteredVersion != null &&
                newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
        ) {
            objectVersionsPair.setType(OBJECT_IS_UPDATED);
        }

        return objectVersionsPair;
    }

    /**
     * Same matching as the top-level variant, but keyed by external id, and change is detected by
     * payload content instead of dates.
     */
    private ObjectVersionsPair buildObjectVersionsPairForApiProxyInnerObject(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        boolean apiProxyWasCreatedOrUpdated,
        boolean batchMode
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);

        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getExternalId())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getExternalId());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            if (apiProxyWasCreatedOrUpdated && checkIfApiProxyInnerObjectHasNewerVersion(lastRegisteredVersion, newTrackedObjectVersion, batchMode)) {
                objectVersionsPair.setType(OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(OBJECT_IS_CREATED);
        }

        return objectVersionsPair;
    }

    /**
     * Returns true when the payload bytes differ or when the stored version is flagged deleted, so
     * an inner file that reappears unchanged is still treated as updated.
     */
    private boolean checkIfApiProxyInnerObjectHasNewerVersion(
        TrackedObject lastRegisteredVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) {
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(
                lastRegisteredVersion.getPayloadId(),
                lastRegisteredVersion.getOrganizationId(),
                batchMode
            );
            // Both sides are decompressed before comparing, because the new entry was compressed
            // when it was created and the stored one is loaded in its stored form.
            lastRegisteredObjectVersionPayload.decompress();
            newTrackedObjectVersion.getPayloadEntry().decompress();

            boolean versionsAreEquals = Arrays.equals(
                lastRegisteredObjectVersionPayload.getPayload(),
                newTrackedObjectVersion.getPayloadEntry().getPayload()
            );
            // Drops the loaded payload once compared; only the boolean result is kept.
            lastRegisteredObjectVersionPayload.clearPayload();

            return !versionsAreEquals || lastRegisteredVersion.isDeleted();
        } catch (IOException ex) {
            log.debug("Cannot checkIfApiProxyInnerObjectHasNewerVersion: ", ex);
            // Wrapped as ApplicationException, which the caller's catch turns into a failure entry
            // for this file.
            throw new ApplicationException("Cannot checkIfApiProxyInnerObjectHasNewerVersion: ", ex);
        }
    }

    /**
     * Uses the second-to-last path segment, i.e. the parent folder. "root/Policy/Verify.xml" gives
     * "Policy", which maps to API_POLICY. A path without "/" has no such segment and throws an
     * index exception, which the caller's catch also records as a failure.
     */
    private TrackedObjectType determineTrackedObjectType(String fileNameWithLocation) {
        String[] sourcePath = fileNameWithLocation.split("/");
        switch (sourcePath[sourcePath.length - 2]) {
            case "APIProxyEndPoint":
                return TrackedObjectType.API_PROXY_ENDPOINT;
            case "APIResource":
                return TrackedObjectType.API_RESOURCE;
            case "APITargetEndPoint":
                return TrackedObjectType.API_TARGET_ENDPOINT;
            case "Documentation":
                return TrackedObjectType.API_DOCUMENTATION;
            case "FileResource":
                return TrackedObjectType.API_FILE_RESOURCE;
            case "Policy":
                return TrackedObjectType.API_POLICY;
            default:
                throw new ApplicationException(String.format("Cannot define Tracked Object Type for %s", fileNameWithLocation));
        }
    }

    /**
     * Builds the blob entry in memory; nothing here persists it. Name and extension are split at
     * the last dot: "Verify.xml" gives "Verify" and "xml", while a name without a dot keeps the
     * whole string as name and gets an empty extension.
     */
    private BlobStoreEntry createBlobStoreEntryForInnerObject(
        String fileNameWithExtension,
        byte[] payload,
        String organizationId
    ) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // Compression must follow setPayload because it acts on the payload already set; the
        // comparison step later reverses it with decompress.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(StringUtils.substringBeforeLast(fileNameWithExtension, "."));
        payloadEntry.getDeserializedAdditionalData().setExtension(StringUtils.substringAfterLast(fileNameWithExtension, "."));
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
