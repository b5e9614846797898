/*
 * Applies one synchronization outcome for an object's old and new versions to the tracked-object
 * and blob stores, choosing the work by the pair's type. An update inserts the new payload and a
 * new version linked to the last one, then prunes old versions and runs tagging rules. An
 * unchanged object can have only its stored fingerprint refreshed. A new object is inserted,
 * tagged and announced by an event, and a deleted one is flagged. Each branch sets the fingerprint
 * before serializing additional data, and clears a payload once it is no longer needed, so that
 * order must be kept.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentTrackedObjectSynchronizationService.class);

    private final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final ApplicationEventPublisher eventPublisher;
    private final TaggingService taggingService;

    /**
     * All DAO writes made by one call share one transaction. The exceptions this method raises are
     * not declared, so they are unchecked, and by Spring's default any of them rolls back the
     * writes made so far.
     */
    @Transactional
    public CttObjectSynchronizationResult syncSecurityContentObject(ObjectVersionsPair objectVersionsPair,
                                                                    CttSynchronizationResult synchronizationResult,
                                                                    ProductLicense productLicense,
                                                                    Agent agent,
                                                                    boolean batchMode) {
        log.debug("#syncSecurityContentObject: objectVersionsPair={}, productLicense={}, agent={}", objectVersionsPair, productLicense, agent);
        // Stays null if the pair's type matches none of the four cases below.
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED -> {
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage()));
                }
                // The fingerprint is computed from the decompressed payload and stored in the
                // deserialized additional data. It must be set before
                // createNewVersionAndUpdatePrevious serializes that data, or the inserted row
                // would lack it.
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, newTrackedObjectPayloadEntry, productLicense, batchMode);
                // Tagging runs only after the new version and the old version's forward link have
                // been written.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // Reports the new version's id with the old one's id as its predecessor. The group
                // comes from the old version, which createNewVersionAndUpdatePrevious has just
                // copied onto the new one. Neither the created nor the unchanged flag is set, and
                // the new payload's size is reported.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );
            }
            case OBJECT_IS_NOT_UPDATED -> {
                log.debug("Object is not updated for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Without the forcible flag nothing is written, and the stored version is reported
                // unchanged as it is.
                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    // As in the created and updated branches, a missing payload entry aborts the
                    // call with the pair's error message.
                    if (newTrackedObjectVersion.getPayloadEntry() == null) {
                        throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage()));
                    }
                    byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    // Only the stored old version is touched. No blob or new version is inserted,
                    // so the payload is cleared right after its fingerprint is taken.
                    updateIfNecessary(oldTrackedObjectVersion, cpiObjectModel, batchMode);
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                }
                // Points at the existing version with no predecessor, sets the unchanged flag and
                // reports a payload size of 0.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    0L,
                    0L
                );
            }
            case OBJECT_IS_CREATED -> {
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage()));
                }
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                // The blob entry is inserted first, and its in-memory payload is cleared only
                // after the fingerprint has been taken from it.
                blobStoreEntryDao.insert(newTrackedObjectPayloadEntry, batchMode);
                newTrackedObjectPayloadEntry.clearPayload();
                // User info is resolved with the agent's organization id, since a created object
                // has no earlier version to take it from.
                objectVersionChangedByGarravanService.setUserInfoToTrackedObject(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);
                // Serializes the additional data so the fingerprint set above is part of the
                // inserted row.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // Marks the result as created. Its group id is whatever the new object already
                // carries, because no earlier version exists to copy it from.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );
                // The event is published inside the transaction, after all inserts and tagging for
                // the object.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode));
            }
            case OBJECT_IS_DELETED -> {
                log.debug(
                    "Marked {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName()
                );
                // A soft delete: the old row is only flagged and updated, with no new version or
                // blob. The result uses the constructor without payload sizes.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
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
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Package-private. It writes the new version as the successor of the last registered one and
     * may throw LicenseException from the pruning step.
     */
    void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredTrackedObjectVersion,
                                           TrackedObject trackedObject,
                                           BlobStoreEntry blobStoreEntry,
                                           ProductLicense productLicense,
                                           boolean batchMode) throws LicenseException {
        // Chains the versions: the new one keeps the old group, and its revision is the old
        // revision plus one, so an old revision 4 gives 5.
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);

        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        blobStoreEntry.clearPayload();
        // User info uses the organization of the last registered version, not the agent's.
        objectVersionChangedByGarravanService.setUserInfoToTrackedObject(trackedObject, lastRegisteredTrackedObjectVersion.getOrganizationId(), batchMode);
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);

        // The forward link takes the id the new version holds after its insert. Serializing before
        // the update keeps the old row's stored additional data in step with its in-memory state.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);

        // Pruning runs last, once the new version and both links are written.
        cpiObjectService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Writes the old version only when refreshing its fingerprint changes its serialized
     * additional data.
     */
    private void updateIfNecessary(TrackedObject oldTrackedObject, CpiObjectModel cpiObjectModel, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        oldTrackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        // Compares the serialized text from before and after the change. For example, if the
        // stored fingerprint already equals the computed one, both strings match and no update is
        // issued.
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
        }
    }
}
