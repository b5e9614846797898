/*
 * Applies one prepared old/new pair of security content tracked objects to storage and returns a
 * summary of what changed. syncSecurityContentObject branches on the pair's type. An update stores
 * a new revision chained to the previous one through createNewVersionAndUpdatePrevious. A creation
 * stores the payload and the object and then publishes a created event. A deletion flags the old
 * row, and an unchanged pair only produces a result. Updated and created objects are then
 * evaluated against the tagging rules carried by the synchronization result, and in both branches
 * the payload blob is inserted before the object that refers to it.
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
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SecurityContentTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentTrackedObjectSynchronizationService.class);

    private final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final ApplicationEventPublisher eventPublisher;
    private final TaggingService taggingService;

    public SecurityContentTrackedObjectSynchronizationService(
        ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        CpiObjectService cpiObjectService,
        ApplicationEventPublisher eventPublisher,
        TaggingService taggingService
    ) {
        this.objectVersionChangedByGarravanService = objectVersionChangedByGarravanService;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiObjectService = cpiObjectService;
        this.eventPublisher = eventPublisher;
        this.taggingService = taggingService;
    }

    /**
     * Runs in a Spring transaction when called through the bean proxy, so the blob, new version,
     * previous version and pruning writes for one pair commit or roll back together.
     */
    @Transactional
    public CttObjectSynchronizationResult syncSecurityContentObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) {
        log.debug("#syncSecurityContentObject: objectVersionsPair={}, productLicense={}, agent={}", objectVersionsPair, productLicense, agent);
        // Stays null when the pair's type matches none of the cases, so callers can receive null.
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                // The payload entry is missing when the type-level preparation could not build it;
                // that step stores the failure text on the pair, and it is carried into the
                // exception here.
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(
                        String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage())
                    );
                }
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectPayloadEntry,
                    productLicense,
                    batchMode
                );

                // Tagging runs after the new version has been inserted, so rules see the stored
                // object with its id.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);

                // Previous id is the old version's id, and the group id matches the new version's
                // because createNewVersionAndUpdatePrevious copied it over. Among the three result
                // types built here, only the creation branch sets the first flag and only the
                // unchanged branch sets the second.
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
                break;
            case OBJECT_IS_NOT_UPDATED:
                log.debug("Object is not updated for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Nothing is written, so the old version's id is reported and both sizes are zero.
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
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                BlobStoreEntry blobStoreEntry = newTrackedObjectVersion.getPayloadEntry();
                if (blobStoreEntry == null) {
                    throw new ApplicationException(
                        String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage())
                    );
                }
                // The blob entry is inserted first and its in-memory bytes are cleared only after
                // that write.
                blobStoreEntryDao.insert(blobStoreEntry, batchMode);
                blobStoreEntry.clearPayload();

                // A created object has no previous version, so the agent's organization is used
                // here; the update path uses the previous version's organization instead.
                objectVersionChangedByGarravanService.setUserInfoToTrackedObject(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);

                // Additional data is serialized after the user info has been set, so those values
                // are part of the inserted row.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);

                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    0L,
                    blobStoreEntry.getPayloadSize()
                );

                // Published inside the transaction, after the object row and blob have been
                // inserted.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                );
                break;
            case OBJECT_IS_DELETED:
                log.debug("Marked {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());

                // Soft delete: the existing row is kept and only its flag changes; no payload is
                // read or written, and the shorter constructor is used for the result.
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
                break;
            default:
                break;
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Turns trackedObject into the next revision of lastRegisteredTrackedObjectVersion and links
     * the two both ways. Steps run in this order: copy chain fields, insert blob, set user info,
     * insert the new object, point the old version at it, then let cpiObjectService prune older
     * versions under the license, which may throw LicenseException.
     */
    void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry blobStoreEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws LicenseException {

        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        // Replaces the random group id from the factory, so every revision of an object shares its
        // first version's group.
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        // Revision counts up from the previous one; for example, a previous revision of 3 gives 4.
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        blobStoreEntry.clearPayload();
        objectVersionChangedByGarravanService.setUserInfoToTrackedObject(trackedObject, lastRegisteredTrackedObjectVersion.getOrganizationId(), batchMode);
        trackedObject.serializeAdditionalData();

        trackedObjectDao.insert(trackedObject, batchMode);

        // Reads the new object's id after its insert and stores it as the old version's forward
        // link.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);

        // Pruning runs last, once the new version is stored and linked, with the new version
        // passed as the current one.
        cpiObjectService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }
}
