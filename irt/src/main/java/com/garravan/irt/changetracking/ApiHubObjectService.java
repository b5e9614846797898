/*
 * Synchronizes objects from an API hub into the tracked-object store for one agent.
 * prepareApiHubObjectsForSync fetches the remote packages or API specifications and pairs each
 * with its last stored version by name. Stored versions that are no longer seen become deletion
 * pairs. syncApiHubObject then handles one pair at a time: it downloads the payload through
 * loadApiHubObject when the pair needs it, settles whether the object is updated, unchanged,
 * created or deleted, and writes the outcome through the inherited DAOs. Packages count as changed
 * when their last change date is newer, and specifications count as changed when their downloaded
 * bytes differ. Specifications are found only through stored, non-deleted packages, so a package
 * must be stored before its specifications can be discovered.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.ApiHubTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.CommonClientHelper;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedApiHubObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ApiHubObjectService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(ApiHubObjectService.class);

    /**
     * Hub client behind every remote call here: package listing, specification listing and lookup,
     * and payload downloads.
     */
    private final SapApiHubClient sapApiHubClient;

    public ApiHubObjectService(
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TicketDao ticketDao,
            AgentDao agentDao,
            TagDao tagDao,
            LicenseService licenseService,
            TrackedObjectDeletionService trackedObjectDeletionService,
            UserService userService,
            LandscapeService landscapeService,
            LandscapeSearchService landscapeSearchService,
            RequestContextCreationService requestContextCreationService,
            SapApiHubClient sapApiHubClient
    ) {
        super(trackedObjectDao, blobStoreEntryDao, ticketDao, agentDao, tagDao, licenseService, trackedObjectDeletionService,
                userService, landscapeService, landscapeSearchService, requestContextCreationService);
        this.sapApiHubClient = sapApiHubClient;
    }

    /**
     * Builds the pairs for one object type of one agent. For API_PACKAGE it reads the agent's
     * favorite packages, and for any other type it reads the specifications of each stored
     * package. changedApiPackageNames matters only for non-package types, where it triggers an
     * extra lookup of the modifier. Matched stored versions are removed from the name map as pairs
     * are built, so the deletion loops must run last.
     */
    public List<ObjectVersionsPair> prepareApiHubObjectsForSync(Agent agent, TrackedObjectType objectType, Set<String> changedApiPackageNames) {
        log.debug("#prepareApiHubObjectsForSync(Agent agent, TrackedObjectType objectType): {}, {}", agent.getId(), objectType);

        // Passed to every DAO call in this method.
        boolean batchMode = true;
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        // Latest stored versions of this type with no deleted filter, so an object that reappears
        // is paired with its deleted version and is later marked updated by
        // checkIfApiObjectHasNewerVersion.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Keyed by name, which is also the key that buildObjectVersionsPair uses to match and
        // remove entries.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getName);

        // Built once and reused for every hub call below.
        RequestContext requestContext = RequestContext.apiHub(CommonClientHelper.transformToConnectionProperties(agent));
        if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
            List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(requestContext);
            for (ApiPackage apiPackage : apiPackages) {
                // A skipped package gets no pair, so if it is stored it stays in the map and is
                // reported as deleted below.
                if (!apiPackage.isHasSynchronizedObjects()) {
                    continue;
                }
                TrackedObject apiPackageObject = ApiHubTrackedObjectsFactory.createTrackedObjectForApiPackage(agent, apiPackage);

                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, apiPackageObject, TrackedObject::getName);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }

            // Only stored versions never matched remain here; ones already marked deleted are left
            // out so they are not deleted again.
            for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
                if (!trackedObject.isDeleted()) {
                    ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                    objectVersionsPair.setOldVersionObject(trackedObject);
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }

            return cttPreparedTrackedObjects;
        }

        // Specifications are discovered per stored, live package, not from the hub's package list.
        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PACKAGE));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> apiPackages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject apiPackage : apiPackages) {
            // One hub call per stored package, filtered to the requested object type.
            List<ApiSpecification> apiSpecificationsByPackage = sapApiHubClient.getHubApiSpecificationsByPackage(requestContext, apiPackage.getName(), objectType);
            for (ApiSpecification apiSpecification : apiSpecificationsByPackage) {
                TrackedObject newTrackedObjectVersion = ApiHubTrackedObjectsFactory.createTrackedObjectForApiObject(agent, apiPackage, apiSpecification);
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion, TrackedObject::getName);
                // For packages listed as changed, one more call per specification fetches the
                // modifier; the pair already holds this same object, so setting changeBy
                // afterwards still reaches the pair.
                if (changedApiPackageNames.contains(apiPackage.getName())) {
                    ApiSpecification apiSpecificationWithCreatedByAndModifiedBy = sapApiHubClient.getHubApiSpecificationByName(requestContext, apiSpecification.getTechnicalName());
                    newTrackedObjectVersion.setChangeBy(apiSpecificationWithCreatedByAndModifiedBy.getModifiedBy());
                }
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                // Carries the package's external id from the stored additional data into the
                // deletion pair.
                objectVersionsPair.setExternalPackageId(trackedObject.getDeserializedAdditionalData().getPackageExternalId());
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Downloads the raw payload of one object and times the download alone, in nanoseconds from
     * System.nanoTime. format is the extension chosen by syncApiHubObject and is used only for
     * specification types. Any other type throws IllegalArgumentException.
     */
    private LoadedApiHubObjectResult loadApiHubObject(Agent agent, TrackedObject trackedObject, String format) {
        RequestContext requestContext = RequestContext.apiHub(CommonClientHelper.transformToConnectionProperties(agent));
        byte[] apiHubObject;
        long downloadTime;
        switch (trackedObject.getObjectType()) {
            case API_PACKAGE: {
                long startTime = System.nanoTime();
                apiHubObject = sapApiHubClient.downloadApiPackage(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                break;
            }
            case SOAP_API:
            case REST_API:
            case ODATA_API:
            case ODATAV4_API: {
                long startTime = System.nanoTime();
                apiHubObject = sapApiHubClient.downloadApiObject(requestContext, trackedObject.getName(), format);
                downloadTime = System.nanoTime() - startTime;
                break;
            }
            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }
        // The else-if chain logs only the highest threshold passed. A 15 MB payload (15,728,640
        // bytes) is above 10 × 1,048,576 but below 52,428,800, so only the 10Mb line is logged.
        // Payloads of 1 MB or less are not logged.
        if (apiHubObject.length > FileUtils.ONE_MB * 50) {
            log.info("API Hub object with type {} larger than 50Mb was found.", trackedObject.getObjectType());
        } else if (apiHubObject.length > FileUtils.ONE_MB * 10) {
            log.info("API Hub object with type {} larger than 10Mb was found.", trackedObject.getObjectType());
        } else if (apiHubObject.length > FileUtils.ONE_MB) {
            log.info("API Hub object with type {} larger than 1Mb was found.", trackedObject.getObjectType());
        }
        LoadedApiHubObjectResult loadedApiHubObjectResult = new LoadedApiHubObjectResult();
        loadedApiHubObjectResult.setDownloadTime(downloadTime);
        loadedApiHubObjectResult.setPayload(apiHubObject);
        return loadedApiHubObjectResult;
    }

    /**
     * Applies one prepared pair in a transaction and returns a summary of the outcome, with
     * download time and stored payload size where a payload was loaded. The pair's type may be
     * changed to OBJECT_IS_UPDATED here after a byte comparison, so the switch below acts on the
     * final type.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiHubObject(Agent agent, ObjectVersionsPair objectVersionsPair, ProductLicense productLicense, Set<String> changedApiPackageNames)
            throws IOException, LicenseException {
        boolean batchMode = true;

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;

        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // Deletion pairs carry only the old version, so the type falls back to it.
        TrackedObjectType objectType = newTrackedObjectVersion != null ? newTrackedObjectVersion.getObjectType() : oldTrackedObjectVersion.getObjectType();
        String fileExtension;
        // The extension names the stored blob and is also passed to the hub as the download
        // format.
        switch (objectType) {
            case API_PACKAGE:
                fileExtension = "xml";
                break;
            case SOAP_API:
                fileExtension = "wsdl";
                break;
            case REST_API:
            case ODATA_API:
            case ODATAV4_API:
                fileExtension = "json";
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + objectType);
        }

        LoadedApiHubObjectResult loadedApiHubObjectResult = null;
        BlobStoreEntry payloadEntry = null;

        // Since && binds tighter than ||, this reads (not deleted AND not a package AND the new
        // version's swcName is in changedApiPackageNames) OR created. Specifications outside
        // changed packages are therefore never downloaded or compared.
        if (
                // If object is generally deleted then payload is not needed
                !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType()) &&
                        // API objects of changed packages are loaded to compare them with the last version
                        !TrackedObjectType.API_PACKAGE.equals(objectType) && changedApiPackageNames.contains(newTrackedObjectVersion.getSwcName())
                        ||
                        // New objects need payload to be created
                        ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(objectVersionsPair.getType())
        ) {
            loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
            payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
            newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
            newTrackedObjectVersion.setPayloadEntry(payloadEntry);
            // An existing object is marked updated if its payload differs or it was deleted
            if (oldTrackedObjectVersion != null) {
                // The stored payload entry is attached to the old version because
                // checkIfApiObjectHasNewerVersion reads it from there.
                BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode);
                oldTrackedObjectVersion.setPayloadEntry(lastRegisteredObjectVersionPayload);
                if (checkIfApiObjectHasNewerVersion(oldTrackedObjectVersion, loadedApiHubObjectResult)) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        }

        // For non-package types prepared by prepareApiHubObjectsForSync, OBJECT_IS_UPDATED is set
        // only by the comparison above, so payloadEntry and loadedApiHubObjectResult are already
        // filled when that case runs.
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                // API packages load their payload here
                if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())) {
                    loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
                    payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Hands the old version, the new version and the new payload entry to the
                // inherited createNewVersionAndUpdatePrevious, which does the persisting.
                createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, payloadEntry, null, productLicense, true);

                cttObjectSynchronizationResult =
                        new CttObjectSynchronizationResult(
                                newTrackedObjectVersion.getId(), oldTrackedObjectVersion.getId(), newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                                oldTrackedObjectVersion.getGroupId(), false, false, loadedApiHubObjectResult.getDownloadTime(), payloadEntry.getPayloadSize()
                        );
                break;
            case OBJECT_IS_NOT_UPDATED:
                // Reports zero download time and size even when a comparison download happened
                // above; the old version's group id is kept.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(), false, true, 0L, 0L
                );
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());

                // API packages load their payload here
                if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())) {
                    loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
                    payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }

                // The blob is inserted before the tracked object whose payloadId points at it.
                // clearPayload then drops the bytes, and getPayloadSize is still read for the
                // result below.
                blobStoreEntryDao.insert(payloadEntry, batchMode);
                payloadEntry.clearPayload();

                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                        newTrackedObjectVersion.getGroupId(), true, false, loadedApiHubObjectResult.getDownloadTime(), payloadEntry.getPayloadSize()
                );
                break;
            case OBJECT_IS_DELETED:
                log.debug("Marking {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                // Deletion is a flag on the latest stored version, updated in place rather than
                // removed.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        oldTrackedObjectVersion.getId(), null, oldTrackedObjectVersion.getName(), oldTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(), false, false, true
                );
                break;
            default:
                break;
        }

        return cttObjectSynchronizationResult;
    }

    /**
     * Pairs a freshly built object with its stored version looked up by keyFetcher and removes
     * that entry from the map. With no match the pair is OBJECT_IS_CREATED. A matched API package
     * is OBJECT_IS_UPDATED only if its last change date is strictly later than the stored one. No
     * type is set here for matched specifications or for unchanged packages.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
            Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion, Function<TrackedObject, String> keyFetcher
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        // The key is computed twice, once for the check and once for the removal; both must give
        // the same value.
        if (lastRegisteredVersionsMap.containsKey(keyFetcher.apply(newTrackedObjectVersion))) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(keyFetcher.apply(newTrackedObjectVersion));
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // API packages are marked updated when their last change date is newer
            if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())
                    && newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
            ) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    /**
     * Builds, but does not insert, a compressed payload blob named fileName.fileExtension. The
     * caller either inserts it or passes it to createNewVersionAndUpdatePrevious.
     */
    private BlobStoreEntry createBlobStoreEntryForApiHubObject(String organizationId, byte[] payload, String fileName, String fileExtension) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(fileName);
        payloadEntry.getDeserializedAdditionalData().setExtension(fileExtension);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Returns true when the stored payload bytes differ from the downloaded ones, or when the
     * stored version is marked deleted. It needs the payload entry to be attached to
     * lastRegisteredVersion first.
     */
    private boolean checkIfApiObjectHasNewerVersion(TrackedObject lastRegisteredVersion, LoadedApiHubObjectResult loadedApiHubObjectResult) {
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = lastRegisteredVersion.getPayloadEntry();
            // The stored blob is kept compressed, so it is decompressed in place before the
            // comparison with the raw downloaded bytes.
            lastRegisteredObjectVersionPayload.decompress();
            boolean versionsAreEquals = Arrays.equals(lastRegisteredObjectVersionPayload.getPayload(), loadedApiHubObjectResult.getPayload());
            return !versionsAreEquals || lastRegisteredVersion.isDeleted();
        } catch (IOException ex) {
            log.debug("Cannot check if API object has newer version: ", ex);
            // Because the method declares no throws clause, ApplicationException must be
            // unchecked, so the failure propagates out of syncApiHubObject.
            throw new ApplicationException("Cannot check if API object has newer version: ", ex);
        }
    }
}
