/*
 * Applies one Partner Directory change, given as an old/new TrackedObject pair, to the
 * tracked-object store. For any pair that is not a deletion, syncPartnerDirectoryObject first
 * parses pid and paramId from the new version's name. For binary parameters and for updated
 * interfaceDetermination parameters, it also downloads the parameter content into a fresh
 * BlobStoreEntry linked to the new version. It then branches on the pair type: it inserts a first
 * or next version with its payload, optionally refreshes interface-determination URLs on an
 * unchanged version, or flags the old version as deleted. In the created and updated branches, the
 * payload entry is inserted, then scanned for URLs, and only then cleared.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.fileevaluator.XpathEvaluator;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PartnerDirectoryTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(PartnerDirectoryTrackedObjectSynchronizationService.class);
    /**
     * XPath run over an interfaceDetermination payload; each value it matches becomes one entry of
     * the stored interface determination URL list.
     */
    static final String SERVICE_INTERFACE_XPATH = "//Interface/Service";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    private final ApplicationEventPublisher eventPublisher;
    private final TaggingService taggingService;

    /**
     * The writes for one pair happen inside a Spring-managed transaction. The returned result
     * depends on the branch. Download time and payload size come from the binary download, or from
     * an empty PayloadDownloadResult when nothing was downloaded. The not-updated case reports
     * zeros, and the deleted case reports no timing values at all.
     */
    @Transactional
    public CttObjectSynchronizationResult syncPartnerDirectoryObject(ObjectVersionsPair objectVersionsPair,
                                                                     CttSynchronizationResult synchronizationResult,
                                                                     ProductLicense productLicense,
                                                                     Agent agent,
                                                                     boolean batchMode) throws IOException {
        log.debug("#syncPartnerDirectoryObject: type={}, productLicense={}, agent={}", objectVersionsPair.getType(), productLicense, agent);
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;

        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // Default kept whenever no download happens, e.g. for deleted pairs or for non-binary
        // parameters that are not updated interfaceDetermination entries.
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        // Stays empty for deleted pairs, so every later interfaceDetermination comparison is false
        // for them and equals is never called on null.
        String paramId = "";

        // Deleted pairs skip this block because name parsing and downloading read the new version,
        // while the deletion branch works only on the old version.
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())) {
            String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(newTrackedObjectVersion.getName());
            paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(newTrackedObjectVersion.getName());

            // True for every non-deleted binary parameter and for an updated
            // interfaceDetermination parameter; in both cases the content is fetched by paramId
            // and pid for the agent.
            if (identifyIfBlobStoreEntryShouldBeInitialized(newTrackedObjectVersion, paramId, objectVersionsPair)) {
                payloadDownloadResult = createPayloadDownloadResultForBinaryParameter(paramId, pid, agent);
                BlobStoreEntry blobStoreEntry = PartnerDirectoryTrackedObjectsFactory.createBlobStoreEntryForBinaryParam(
                    payloadDownloadResult.getRawPayload(), paramId, newTrackedObjectVersion.getDeserializedAdditionalData().getContentType(),
                    agent.getOrganizationId()
                );
                // Sets both the payload id and the entry on the new version, so the branches below
                // store and scan the downloaded content.
                linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
            }

        }

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug(
                    "Creating new version for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // Chains the new version after the old one and stores it together with its payload
                // entry, which is either the one just downloaded or the one it already carried.
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    paramId,
                    newTrackedObjectVersion.getPayloadEntry(),
                    productLicense,
                    batchMode
                );

                // Tagging rules are evaluated only after the new version has been handed to the
                // DAO.
                taggingService.evaluateTrackedObjectWithTaggingRules(
                    newTrackedObjectVersion,
                    synchronizationResult.getTaggingRules(),
                    batchMode
                );

                // Reports the new id with the old id as predecessor, keeps the old version's group
                // id, sets both boolean flags to false, and carries the download timing.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
                break;
            case OBJECT_IS_NOT_UPDATED:
                log.debug(
                    "Object is not updated for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // interface determination URLs are only rebuilt for unchanged objects when a forced sync is requested
                if (paramId.equals("interfaceDetermination")
                    && (synchronizationResult.isRebuildLinksForcefully() || synchronizationResult.isSynchronizeTrackedObjectsForcibly())
                ) {
                    log.debug(
                        "proceed to update forcibly additional data {}",
                        newTrackedObjectVersion.getObjectType().getTitle()
                    );
                    // URLs are read from the new version's payload while it is still loaded, and
                    // the payload is then cleared without being stored; only the URL list is
                    // carried over to the stored old version.
                    setInterfaceDeterminationUrls(newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry());
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                    // Copies the URL list onto the stored old version, which is written only if
                    // its serialized additional data changed.
                    updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
                }
                // Reported with no predecessor id and zero download time and size, even when URLs
                // were refreshed above.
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
                break;
            case OBJECT_IS_CREATED:
                log.debug(
                    "Last version not found for {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );

                // A null or blank content type counts as compressible; only types in the factory's
                // no-compression set are stored uncompressed.
                if (checkIfBlobstoreShouldBeCompressed(newTrackedObjectVersion.getDeserializedAdditionalData().getContentType())) {
                    newTrackedObjectVersion.getPayloadEntry().compress();
                }

                // The payload entry is stored before the tracked object, and it is scanned for
                // URLs before clearPayload drops its content.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                if (paramId.equals("interfaceDetermination")) {
                    setInterfaceDeterminationUrls(newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry());
                }
                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                objectVersionChangedByGarravanService.setUserInfoToTrackedObject(
                    newTrackedObjectVersion,
                    agent.getOrganizationId(),
                    batchMode
                );
                // Additional data, including any URLs just set, is serialized before the insert so
                // the stored string reflects them.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(
                    newTrackedObjectVersion,
                    synchronizationResult.getTaggingRules(),
                    batchMode
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
                // Published only for newly created objects, with the source label Synchronization
                // and the current time.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                );
                break;
            case OBJECT_IS_DELETED:
                log.debug(
                    "Marked {} object {} as deleted.",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                // Deletion only sets a flag on the last registered version; no row is removed and
                // no new version is created.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                // Uses the shorter constructor, whose third flag is true, and passes no timing
                // values.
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

        return cttObjectSynchronizationResult;
    }

    /**
     * Appends trackedObject as the next revision of lastRegisteredTrackedObjectVersion. The new
     * version inherits the group id and gets the previous revision plus one; e.g. a previous
     * revision 4 gives 5. The new version is inserted before the previous one receives its
     * next-version id, because that id is read from the new version after the insert. Old versions
     * are pruned last, according to the product license.
     */
    void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredTrackedObjectVersion,
                                           TrackedObject trackedObject,
                                           String paramId,
                                           BlobStoreEntry blobStoreEntry,
                                           ProductLicense productLicense,
                                           boolean batchMode) throws IOException, LicenseException {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        if (checkIfBlobstoreShouldBeCompressed(trackedObject.getDeserializedAdditionalData().getContentType())) {
            blobStoreEntry.compress();
        }
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        if (paramId.equals("interfaceDetermination")) {
            setInterfaceDeterminationUrls(trackedObject, blobStoreEntry);
        }
        blobStoreEntry.clearPayload();
        // User info is resolved with the previous version's organization here, whereas the created
        // branch uses the agent's organization.
        objectVersionChangedByGarravanService.setUserInfoToTrackedObject(
            trackedObject,
            lastRegisteredTrackedObjectVersion.getOrganizationId(),
            batchMode
        );
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        // The previous version is re-serialized before its update, just as the new one was before
        // its insert.
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Called last, once the new version and the link to it from the previous version have both
        // been handed to the DAO.
        cpiObjectService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Reads the decompressed payload, so it works for compressed and uncompressed entries but must
     * run before clearPayload. An empty match list leaves any URLs already on the object
     * unchanged.
     */
    private void setInterfaceDeterminationUrls(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        XpathEvaluator xpathEvaluator = new XpathEvaluator();
        List<String> interfaceDeterminationUrls = xpathEvaluator.getValuesUsingExpressionFromPayload(
            SERVICE_INTERFACE_XPATH,
            blobStoreEntry.getDecompressedPayload()
        );
        if (CollectionUtils.isNotEmpty(interfaceDeterminationUrls)) {
            trackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(interfaceDeterminationUrls);
        }
    }

    private boolean checkIfBlobstoreShouldBeCompressed(String contentType) {
        // True when contentType is null or blank, or when it is missing from
        // CONTENT_TYPES_WITHOUT_COMPRESSION; a listed type gives false.
        return !StringUtils.isNotBlank(contentType) || !PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType);
    }

    /**
     * The first case needs a non-null binary-parameter object in a non-deleted pair. The second
     * case catches updated interfaceDetermination parameters of any object type. The only caller
     * runs this for non-deleted pairs, so the deletion check always holds there.
     */
    private boolean identifyIfBlobStoreEntryShouldBeInitialized(TrackedObject trackedObject,
                                                                String paramId,
                                                                ObjectVersionsPair objectVersionsPair) {
        return (
            (
                Optional.ofNullable(trackedObject).isPresent() &&
                    trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER) &&
                    !objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_DELETED)
            )
                ||
                (
                    objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED) &&
                        paramId.equals("interfaceDetermination")
                )
        );
    }

    /**
     * Times only the facade call, in nanoseconds. When no parameter is returned, a new
     * PayloadDownloadResult with its default values is given back instead.
     */
    private PayloadDownloadResult createPayloadDownloadResultForBinaryParameter(String id, String pid, Agent agent) {
        long startTime = System.nanoTime();
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOpt = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(id, pid, agent);
        long downloadTime = System.nanoTime() - startTime;
        return partnerDirectoryParameterOpt
            .map(partnerDirectoryParameter -> PartnerDirectoryTrackedObjectsFactory.createPayloadDownloadResult(partnerDirectoryParameter, downloadTime))
            .orElseGet(PayloadDownloadResult::new);
    }

    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * Compares the serialized additional data before and after copying the new version's URL list,
     * so the DAO update is skipped when copying changed nothing.
     */
    private void updateIfNecessary(TrackedObject newTrackedObject, TrackedObject oldTrackedObject, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        oldTrackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(
            newTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
        );
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
        }
    }

    public PartnerDirectoryTrackedObjectSynchronizationService(final TrackedObjectDao trackedObjectDao,
                                                             final BlobStoreEntryDao blobStoreEntryDao,
                                                             final CpiObjectService cpiObjectService,
                                                             final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService,
                                                             final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
                                                             final ApplicationEventPublisher eventPublisher,
                                                             final TaggingService taggingService) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiObjectService = cpiObjectService;
        this.objectVersionChangedByGarravanService = objectVersionChangedByGarravanService;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.eventPublisher = eventPublisher;
        this.taggingService = taggingService;
    }
}
