/*
 * Synchronizes one partner directory object with its stored history inside a transaction, chosen
 * by the comparison result in an ObjectVersionsPair: a created object is stored as a first
 * version, an updated one as a linked new version, a deleted one is flagged, and an unchanged one
 * is only refreshed when forcible sync is on. Binary parameters first have their content fetched
 * through the partner directory facade and wrapped in a fresh blob entry, which the later steps
 * then fingerprint, compress and store. Payload entries are compressed, inserted, scanned for
 * interface determination URLs and then cleared, in that order, before the tracked object's
 * additional data is serialized and saved. Each path ends in a CttObjectSynchronizationResult, and
 * created objects also fire a TrackedObjectCreatedEvent and run tagging rules.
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
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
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

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class PartnerDirectoryTrackedObjectSynchronizationService {

    /**
     * XPath that collects the text of every Service element under any Interface element; its
     * values become the interface determination URLs of the tracked object.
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
     * Returns null if the pair type matches none of the switch cases; all database writes share
     * one transaction.
     */
    @Transactional
    public CttObjectSynchronizationResult syncPartnerDirectoryObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        log.debug("#syncPartnerDirectoryObject: type={}, productLicense={}, agent={}", objectVersionsPair.getType(), productLicense, agent);
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        // Stays empty for deleted pairs, so the interfaceDetermination checks below never match in
        // that case.
        String paramId = "";

        // Deleted pairs skip name parsing; the deleted branch reads only the old version.
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())) {
            String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(newTrackedObjectVersion.getName());
            paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(newTrackedObjectVersion.getName());

            // For binary parameters the stored payload entry is replaced by freshly downloaded
            // content, so fingerprints and stored blobs reflect the current partner directory
            // value.
            if (identifyIfBlobStoreEntryShouldBeInitialized(newTrackedObjectVersion, objectVersionsPair, synchronizationResult.isSynchronizeTrackedObjectsForcibly())) {
                payloadDownloadResult = createPayloadDownloadResultForBinaryParameter(paramId, pid, agent);

                BlobStoreEntry blobStoreEntry = PartnerDirectoryTrackedObjectsFactory.createBlobStoreEntryForBinaryParam(
                    payloadDownloadResult.getRawPayload(),
                    paramId,
                    newTrackedObjectVersion.getDeserializedAdditionalData().getContentType(),
                    agent.getOrganizationId()
                );

                linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
            }
        }

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The fingerprint is computed from the decompressed payload before
                // createNewVersionAndUpdatePrevious compresses and clears the entry.
                byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, paramId, newTrackedObjectVersion.getPayloadEntry(), productLicense, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // Download time and size come from the binary download; for other types they are
                // whatever a default PayloadDownloadResult holds.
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
                log.debug("Object is not updated for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Forcible sync never inserts a new version; it only rewrites the old record's
                // additional data, and only if that data actually changes.
                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    if (paramId.equals("interfaceDetermination")) {
                        log.debug("proceed to update forcibly additional data {}", newTrackedObjectVersion.getObjectType().getTitle());
                        // URLs are set on the new object first; updateIfNecessary then copies them
                        // onto the old record.
                        setInterfaceDeterminationUrls(newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry());
                    }

                    payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, cpiObjectModel, batchMode);

                    // Clearing happens after the model is built, since CpiObjectModel.create needs
                    // the payload bytes.
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                }
                // No previous version id, the second flag set, and zero time and size, even when a
                // binary payload was downloaded for a forcible sync.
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
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());

                // Compression happens before the insert so the stored blob holds the compressed
                // form.
                if (checkIfBlobstoreShouldBeCompressed(newTrackedObjectVersion.getDeserializedAdditionalData().getContentType())) {
                    newTrackedObjectVersion.getPayloadEntry().compress();
                }

                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);

                // Must run before clearPayload, because the URLs are read from the entry's
                // payload.
                if (paramId.equals("interfaceDetermination")) {
                    setInterfaceDeterminationUrls(newTrackedObjectVersion, newTrackedObjectVersion.getPayloadEntry());
                }

                newTrackedObjectVersion.getPayloadEntry().clearPayload();

                objectVersionChangedByGarravanService.setUserInfoToTrackedObject(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);

                // Fingerprint, URLs and user info live in the deserialized form and are persisted
                // only once serialized here.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);

                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // Built after the insert and tagging, from the inserted object; the first flag
                // marks a newly created object.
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

                // Published only on creation, after the insert, carrying the agent and batch flag.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                );
                break;
            case OBJECT_IS_DELETED:
                // Deletion is soft: only the flag is set on the old version, and no blob entry is
                // removed.
                log.debug("Marked {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                // Uses the shorter constructor, whose last flag marks the object as deleted.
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
     * Appends trackedObject to the version chain of lastRegisteredTrackedObjectVersion: it
     * inherits the group id, points back to the old id and takes revision plus one, e.g. old
     * revision 3 gives 4. The blob is stored first, the new object is inserted, then the old
     * version gets its next id and is updated, and finally old versions are pruned against the
     * license.
     */
    void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        String paramId,
        BlobStoreEntry blobStoreEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException, LicenseException {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);

        if (checkIfBlobstoreShouldBeCompressed(trackedObject.getDeserializedAdditionalData().getContentType())) {
            blobStoreEntry.compress();
        }

        // The blob entry is inserted before the tracked object that references it by payload id.
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);

        if (paramId.equals("interfaceDetermination")) {
            setInterfaceDeterminationUrls(trackedObject, blobStoreEntry);
        }

        blobStoreEntry.clearPayload();

        objectVersionChangedByGarravanService.setUserInfoToTrackedObject(
            trackedObject,
            lastRegisteredTrackedObjectVersion.getOrganizationId(),
            batchMode
        );

        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
        // Set only after the insert, so it refers to the new version's stored id.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());

        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Pruning runs last so the freshly inserted version is part of the history it checks.
        cpiObjectService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * An empty or missing match list leaves any URLs already on the tracked object unchanged.
     */
    private void setInterfaceDeterminationUrls(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        XpathEvaluator xpathEvaluator = new XpathEvaluator();
        List<String> interfaceDeterminationUrls = xpathEvaluator.getValuesUsingExpressionFromPayload(SERVICE_INTERFACE_XPATH, blobStoreEntry.getDecompressedPayload());
        if (CollectionUtils.isNotEmpty(interfaceDeterminationUrls)) {
            trackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(interfaceDeterminationUrls);
        }
    }

    /**
     * Compress unless the content type is non-blank and listed as exempt; a null or blank type
     * therefore yields true.
     */
    private boolean checkIfBlobstoreShouldBeCompressed(String contentType) {
        return !(StringUtils.isNotBlank(contentType) && PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType));
    }

    /**
     * True only for a non-null binary parameter whose pair is created, updated, or unchanged while
     * forcible sync is on; deleted pairs always yield false.
     */
    private boolean identifyIfBlobStoreEntryShouldBeInitialized(TrackedObject trackedObject, ObjectVersionsPair objectVersionsPair, boolean isSynchronizeTrackedObjectsForcibly) {
        return Optional.ofNullable(trackedObject).isPresent() && trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER)
            && (
            objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED)
                || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)
                || (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) && isSynchronizeTrackedObjectsForcibly)
        );
    }

    /**
     * Only the facade call is timed, in nanoseconds; an absent parameter yields an empty
     * PayloadDownloadResult instead of failing.
     */
    private PayloadDownloadResult createPayloadDownloadResultForBinaryParameter(
        String id,
        String pid,
        Agent agent
    ) {
        long startTime = System.nanoTime();
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOpt = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(id, pid, agent);
        long downloadTime = System.nanoTime() - startTime;
        return partnerDirectoryParameterOpt
            .map(partnerDirectoryParameter -> PartnerDirectoryTrackedObjectsFactory.createPayloadDownloadResult(partnerDirectoryParameter, downloadTime))
            .orElseGet(PayloadDownloadResult::new);
    }

    /**
     * Both the id and the entry reference are set, because later steps read the entry through
     * getPayloadEntry and persist the id.
     */
    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * The old record's additional data must be non-null before the call, since the change check
     * calls equals on it.
     */
    private void updateIfNecessary(TrackedObject newTrackedObject, TrackedObject oldTrackedObject, CpiObjectModel cpiObjectModel, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();

        oldTrackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(
            newTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
        );

        // The old record takes the fingerprint of the current payload; together with the copied
        // URLs this is all that can change.
        oldTrackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();

        // Compares serialized strings, e.g. an unchanged fingerprint and identical URL list give
        // equal strings and no database write.
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);

        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
        }
    }

}
