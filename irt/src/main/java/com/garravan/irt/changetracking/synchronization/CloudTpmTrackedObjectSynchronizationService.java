/*
 * Synchronizes one tracked object from the cloud TPM side into the local store, given its stored
 * and incoming versions and the kind of change detected. For created or updated trading partners
 * and MIGs it first downloads the raw payload through the matching client, timing the call, and
 * attaches it as a blob store entry. It then inserts, chains, soft-deletes or refreshes rows
 * through the DAOs. MIG updates get extra handling before the new revision is chained: a stored
 * MIG with the same name and external version id is removed with neighbour rewiring, and revisions
 * in the group are moved between Draft, Active and Deprecated. The in-memory old version is shared
 * state across these steps, since processMigUpdate may overwrite it or re-point it before
 * createNewVersionAndUpdatePrevious links the new revision to it.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.mig.MessageImplementationGuidelinesClient;
import com.garravan.integration.tpm.client.trading.TradingPartnerClient;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.deletion.dto.UpdatedNeighbourTrackedObjects;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.MigStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.MigStatus.Active;
import static com.garravan.irt.common.model.enumeration.MigStatus.Draft;

/**
 * Spring service whose collaborators arrive through the Lombok-generated constructor, which takes
 * every final field; they are fixed for the bean's lifetime.
 */
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(CloudTpmTrackedObjectSynchronizationService.class);

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final RequestContextCreationService requestContextCreationService;

    private final TradingPartnerClient tradingPartnerClient;

    private final MessageImplementationGuidelinesClient messageImplementationGuidelinesClient;

    /**
     * Used only after a new revision has been inserted, to prune older versions as the product
     * license allows.
     */
    private final TrackedObjectsService trackedObjectsService;

    /**
     * Removes a MIG with its related objects and rewires its version-chain neighbours, returning
     * those neighbours so the caller can reconcile its in-memory copies.
     */
    private final TrackedObjectDeletionService trackedObjectDeletionService;

    /**
     * Runs one version pair through the whole sync inside a single Spring transaction and returns
     * a per-object result; the result stays null if the pair's type matches none of the four
     * cases.
     */
    @Transactional
    public CttObjectSynchronizationResult syncTpmObject(ObjectVersionsPair objectVersionsPair,
                                                        CttSynchronizationResult synchronizationResult,
                                                        ProductLicense productLicense,
                                                        Agent agent,
                                                        boolean batchMode) throws IOException {

        log.debug("#syncTpmObject: objectVersionsPair={}, productLicense={}, agent={}", objectVersionsPair, productLicense, agent);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        // download trading partner or mig and compute size and downloadTime
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();

        // Only created or updated trading partners and MIGs get a freshly downloaded payload; for
        // other types the default PayloadDownloadResult above is what the UPDATED and CREATED
        // results report.
        if (identifyIfBlobStoreEntryShouldBeInitialized(newTrackedObjectVersion, objectVersionsPair)) {

            payloadDownloadResult = downloadPayloadPerObjectType(newTrackedObjectVersion, agent);

            // The raw response is stored as UTF-8 bytes under the agent's organization; the entry
            // is only built here and is written when the tracked object is inserted.
            BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(
                payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8), agent.getOrganizationId()
            );

            // Sets both the payload id and the entry object, so the inserted row references the
            // blob and the insert path can reach the entry to compress and persist it.
            linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
        }

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());

                //_____________________initialize variable for identification issues involving MIG____________
                boolean transitionOfSameObjectVersionFromDraftToActiveDetected = false;
                MutableBoolean newTrackedObjectVersionBecameInitial = new MutableBoolean(false);

                // Only MIGs go through draft/active detection and same-version cleanup; for other
                // types both flags stay false, so a plain new revision is chained.
                if (TrackedObjectType.isMig(newTrackedObjectVersion.getObjectType())) {

                    // True when the status of the same MIG version flipped from Draft to Active;
                    // the old row is then updated in place and gets no successor.
                    transitionOfSameObjectVersionFromDraftToActiveDetected = checkIfTransitionedFromDraftToActive(oldTrackedObjectVersion, newTrackedObjectVersion);

                    // Must run before chaining: it may delete a duplicate MIG, overwrite
                    // oldTrackedObjectVersion with its previous neighbour, or set
                    // newTrackedObjectVersionBecameInitial, and each of these changes what the
                    // next call does.
                    processMigUpdate(
                        newTrackedObjectVersion,
                        oldTrackedObjectVersion,
                        transitionOfSameObjectVersionFromDraftToActiveDetected,
                        newTrackedObjectVersionBecameInitial,
                        agent,
                        batchMode
                    );
                }

                // Passes the payload entry attached above, or whatever entry the object already
                // carried, so it is persisted together with the new revision.
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectVersion.getPayloadEntry(),
                    transitionOfSameObjectVersionFromDraftToActiveDetected,
                    newTrackedObjectVersionBecameInitial,
                    productLicense,
                    batchMode
                );

                // Reports the new row and the row it follows; the group id comes from the old
                // version, which is also the group a chained revision joins.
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

                // Unchanged objects are normally left alone; only a forced link rebuild or a
                // forced sync copies link, address and status data from the fresh snapshot onto
                // the stored row.
                if (synchronizationResult.isRebuildLinksForcefully() || synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
                }

                log.debug("Object is not updated for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());

                // Nothing was downloaded in this case, so download time and size are reported as
                // zero and no previous id is given.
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

                // Order matters: compress, insert the blob, then clear it, so the payload id
                // carried by the tracked object points to a stored entry and clearPayload runs
                // only after the insert has used the data.
                newTrackedObjectVersion.getPayloadEntry().compress();

                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);

                newTrackedObjectVersion.getPayloadEntry().clearPayload();
                // Writes the in-memory additional data back into its string form before the row is
                // inserted.
                newTrackedObjectVersion.serializeAdditionalData();

                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);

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
                break;

            case OBJECT_IS_DELETED:
                log.debug("Marked {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                // Deletion is a soft flag on the last known version; the row stays and is updated,
                // and no payload is downloaded.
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
        }

        return cttObjectSynchronizationResult;
    }

    /**
     * Shared insert path for new revisions. With a payload entry present, the entry is compressed,
     * written and cleared and the object's additional data serialized, before the tracked object
     * row is inserted; with a null entry only the tracked object row is inserted.
     */
    private void insertTrackedObjectWithDependencies(TrackedObject trackedObject,
                                                     BlobStoreEntry payloadEntry,
                                                     boolean batchMode) throws IOException {
        if (payloadEntry != null) {
            payloadEntry.compress();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            payloadEntry.clearPayload();
            trackedObject.serializeAdditionalData();
        }

        trackedObjectDao.insert(trackedObject, batchMode);
    }

    /**
     * Chains the new version after the last registered one and updates that predecessor. An object
     * that became initial is inserted alone. A MIG Draft-to-Active change of the same version
     * inserts nothing and sets the old row's status to Active instead. Otherwise the new row gets
     * the previous id, the group and revision plus one, and the old row gets its nextVersionId.
     */
    private void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry payloadEntry,
        boolean migDraftToActive,
        MutableBoolean newTrackedObjectVersionBecameInitial,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException, LicenseException {

        // The predecessor was deleted and had no neighbours, so there is nothing to link or update
        // and no old versions to prune.
        if (newTrackedObjectVersionBecameInitial.booleanValue()) {
            insertTrackedObjectWithDependencies(trackedObject, payloadEntry, batchMode);
            return;
        }

        boolean shouldNotInsertNewRevision = TrackedObjectType.isMig(trackedObject.getObjectType()) && migDraftToActive;

        if (!shouldNotInsertNewRevision) {
            trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
            trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
            // Revisions count up within a group; for example, a predecessor at revision 3 makes
            // this revision 4.
            trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);

            insertTrackedObjectWithDependencies(trackedObject, payloadEntry, batchMode);
        }

        boolean isObjectTypeMig = TrackedObjectType.isMig(trackedObject.getObjectType());
        // A MIG whose version goes backwards, or that repeats the same version under a new
        // external version id, supersedes its predecessor; the predecessor is flagged deleted here
        // and persisted by the update below.
        boolean isNewVersionLower = VersionComparator.isNewVersionLower(trackedObject.getVersion(), lastRegisteredTrackedObjectVersion.getVersion());
        boolean isSameVersionDifferentExternalVersionId = checkIfMigIsCreatedWithSameVersionAndDifferentExternalVersionId(lastRegisteredTrackedObjectVersion, trackedObject);

        if (isObjectTypeMig && (isNewVersionLower || isSameVersionDifferentExternalVersionId)) {
            lastRegisteredTrackedObjectVersion.setDeleted(true);
        }

        if (migDraftToActive) {
            // so we are handling transition draft V2 -> active V2 and there is no need to insert new revision now
            log.debug("proceed to change status of lastRegisteredTrackedObjectVersion without inserting new revision lastRegisteredTrackedObjectVersion={}", lastRegisteredTrackedObjectVersion);
            lastRegisteredTrackedObjectVersion.getDeserializedAdditionalData().setMigStatus(MigStatus.Active.name());
        } else {
            // so now we will have new revision of mig. nextVersionId of previous should be id of this revision
            lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        }
        // Serialization must follow the status change, so the update writes the new Active status
        // and any nextVersionId change.
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);

        // Pruning runs only when a new revision was inserted; the in-place status change adds no
        // version.
        if (!migDraftToActive) {
            trackedObjectsService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
        }
    }

    /**
     * Prepares a MIG update before chaining by mutating oldTrackedObjectVersion and the
     * newTrackedObjectVersionBecameInitial holder for the caller. The MutableBoolean carries the
     * "became initial" outcome back, because a plain boolean argument is passed by value.
     */
    private void processMigUpdate(
        TrackedObject newTrackedObjectVersion,
        TrackedObject oldTrackedObjectVersion,
        Boolean transitionOfSameObjectVersionFromDraftToActiveDetected,
        MutableBoolean newTrackedObjectVersionBecameInitial,
        Agent agent,
        boolean batchMode
    ) {

        // Looks up, for this organization and agent, a stored MIG whose name and external version
        // id equal those of the incoming version.
        Optional<TrackedObject> existingMigWithSameNameAndExternalVersionId = retrieveMigWithSameNameAndExternalVersionId(
            newTrackedObjectVersion,
            agent.getId(),
            batchMode
        );

        // we need to handle issue with scenario below
        // mig has draft V1
        // for mig draft v1 we control integrity through version object id
        // now transition draft v1 -> active v1
        // now draft v2
        // now active v1
        // now active v2
        // in such scenario draft v2 should be deleted
        // an already stored mig with the same name and external version id is the one that gets deleted
        if (!transitionOfSameObjectVersionFromDraftToActiveDetected
            && existingMigWithSameNameAndExternalVersionId.isPresent()
        ) {
            log.debug("proceed to delete existingMigWithSameNameAndExternalVersionId={}", existingMigWithSameNameAndExternalVersionId.get());
            UpdatedNeighbourTrackedObjects updatedNeighbourTrackedObjects = trackedObjectDeletionService.deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(
                existingMigWithSameNameAndExternalVersionId.get(), newTrackedObjectVersion.getOrganizationId(), batchMode
            );

            // After the deletion, one of three outcomes is reconciled on the in-memory old
            // version. If the returned next neighbour is the old version, the deleted row sat
            // directly before it, so the old version takes the rewired previous id and the later
            // update keeps it.
            if (checkIfUpdatedNextNeighbourIsOldTrackedObjectVersion(updatedNeighbourTrackedObjects.getNextNeighbour(), oldTrackedObjectVersion)) {

                oldTrackedObjectVersion.setPreviousVersionId(updatedNeighbourTrackedObjects.getNextNeighbour().getPreviousVersionId());
            } else if (checkIfDeletedObjectIsOldTrackedObjectVersion(existingMigWithSameNameAndExternalVersionId.get(), oldTrackedObjectVersion)
                && Optional.ofNullable(updatedNeighbourTrackedObjects.getPreviousNeighbour()).isPresent()) {
                // the deleted object was the old version, so its previous neighbour takes its place

                ModelMapper modelMapper = new ModelMapper();

                // STRICT matching copies only properties whose names match exactly, so the
                // previous neighbour's values overwrite the old version object and the caller then
                // chains the new revision after that neighbour.
                modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);

                modelMapper.map(updatedNeighbourTrackedObjects.getPreviousNeighbour(), oldTrackedObjectVersion);
            } else if (checkIfNewTrackedObjectVersionBecameInitial(
                existingMigWithSameNameAndExternalVersionId.get(),
                oldTrackedObjectVersion,
                updatedNeighbourTrackedObjects.getHasNoNeighbours())
            ) {

                // The old version itself was deleted and had no neighbours, so the new version has
                // no predecessor and is inserted as a standalone row.
                newTrackedObjectVersionBecameInitial.setTrue();

                log.debug("object {} after deletion became initial", newTrackedObjectVersion);
            }

        }

        // Status shifting is skipped for the in-place Draft-to-Active case and for initial
        // objects.
        if (!transitionOfSameObjectVersionFromDraftToActiveDetected
            && !newTrackedObjectVersionBecameInitial.booleanValue()) {

            // Loads every row in the old version's group, which may have just been remapped; the
            // old version's predecessor is looked for among these rows.
            List<TrackedObject> allRevisionsOfTrackedObject = getAllRevisionsOfTrackedObject(oldTrackedObjectVersion, batchMode);

            Map<MigStatus, List<TrackedObject>> changedStatusToMigs = prepareMigRevisionsWithUpdatedStatus(
                newTrackedObjectVersion,
                oldTrackedObjectVersion,
                allRevisionsOfTrackedObject
            );

            if (!changedStatusToMigs.isEmpty()) {
                log.debug("changedStatusToMigs={}", changedStatusToMigs);

                // EnumMap iterates in MigStatus declaration order; each affected revision has its
                // new status serialized and saved on its own.
                changedStatusToMigs.forEach((migStatus, migTrackedObjects) -> {
                    migTrackedObjects.forEach(migTrackedObject -> {
                        migTrackedObject.getDeserializedAdditionalData().setMigStatus(migStatus.name());
                        migTrackedObject.serializeAdditionalData();
                        trackedObjectDao.update(migTrackedObject, batchMode);
                    });
                });
            }
        }
    }

    /**
     * True only when a next neighbour was returned and it is the old version, meaning the deleted
     * row was its direct predecessor.
     */
    private boolean checkIfUpdatedNextNeighbourIsOldTrackedObjectVersion(TrackedObject updatedNextNeighbourTrackedObject, TrackedObject oldTrackedObjectVersion) {
        return Optional.ofNullable(updatedNextNeighbourTrackedObject).isPresent()
            && updatedNextNeighbourTrackedObject.getId().equals(oldTrackedObjectVersion.getId());
    }

    /**
     * Objects are matched by id rather than by reference.
     */
    private boolean checkIfDeletedObjectIsOldTrackedObjectVersion(TrackedObject deletedTrackedObject, TrackedObject oldTrackedObjectVersion) {

        return oldTrackedObjectVersion.getId().equals(deletedTrackedObject.getId());
    }

    /**
     * Requires that the old version was the deleted row and that the deletion service reported it
     * had no neighbours.
     */
    private boolean checkIfNewTrackedObjectVersionBecameInitial(TrackedObject deletedTrackedObject,
                                                                TrackedObject oldTrackedObjectVersion,
                                                                boolean hasNoNeighbours) {
        return deletedTrackedObject.getId().equals(oldTrackedObjectVersion.getId())
            && hasNoNeighbours;
    }

    /**
     * Decides which revisions of the group change status, keyed by the status they move to. The
     * checks run in a fixed order and the first match wins; an empty map means nothing changes.
     * The first check catches every bigger version that is not the direct next one and has a new
     * external version id, so the later three apply only when the new version is the direct next
     * one.
     */
    private EnumMap<MigStatus, List<TrackedObject>> prepareMigRevisionsWithUpdatedStatus(TrackedObject newTrackedObjectVersion,
                                                                                         TrackedObject oldTrackedObjectVersion,
                                                                                         List<TrackedObject> objectRevisions) {
        EnumMap<MigStatus, List<TrackedObject>> statusToTrackedObjects = new EnumMap<>(MigStatus.class);

        // The old version's predecessor is the first revision whose nextVersionId points at the
        // old version's id; blank or missing next ids are filtered out before the equals call.
        Optional<TrackedObject> previousActiveThatShouldBeDeprecatedOpt = objectRevisions.stream()
            .filter(objectRevision -> StringUtils.isNotBlank(objectRevision.getNextVersionId()))
            .filter(objectRevision -> objectRevision.getNextVersionId().equals(oldTrackedObjectVersion.getId()))
            .findFirst();

        if (checkIfTransitionSkippedNextDirectVersion(oldTrackedObjectVersion, newTrackedObjectVersion)) {

            log.debug("#checkIfTransitionSkippedNextDirectVersion evaluated oldTrackedObjectVersion={}, newTrackedObjectVersion={}", oldTrackedObjectVersion, newTrackedObjectVersion);

            // A mutable list is used here because the predecessor may be appended just below.
            statusToTrackedObjects.put(MigStatus.Deprecated, new ArrayList(Collections.singletonList(oldTrackedObjectVersion)));

            // oldTrackedObjectVersion 1_a Draft and newTrackedObjectVersion 1_c Active
            // previousActiveThatShouldBeDeprecatedOpt 1_b Active should be deprecated
            if (StringUtils.isNotBlank(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
                && oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus().equalsIgnoreCase("Draft")) {

                // Unlike the checks below, this status test ignores case and cannot throw on an
                // unknown status name.
                previousActiveThatShouldBeDeprecatedOpt.ifPresent(previousActiveThatShouldBeDeprecated -> statusToTrackedObjects.get(MigStatus.Deprecated).add(previousActiveThatShouldBeDeprecated));
            }

            return statusToTrackedObjects;
        }

        // a newer active version arrived, the old active one becomes deprecated
        if (checkIfTransitionedFromActiveToActive(oldTrackedObjectVersion, newTrackedObjectVersion)) {

            log.debug("#checkIfTransitionedFromActiveToActive evaluated oldTrackedObjectVersion={}, newTrackedObjectVersion={}", oldTrackedObjectVersion, newTrackedObjectVersion);

            // Immutable singleton list; nothing is added to it later.
            statusToTrackedObjects.put(MigStatus.Deprecated, Collections.singletonList(oldTrackedObjectVersion));

            return statusToTrackedObjects;
        }

        if (checkIfTransitionedFromDraftLatestToNewDraftWithBiggerVersion(oldTrackedObjectVersion, newTrackedObjectVersion)) {

            log.debug("#checkIfTransitionedFromDraftLatestToNewDraftWithBiggerVersion evaluated oldTrackedObjectVersion={}, newTrackedObjectVersion={}", oldTrackedObjectVersion, newTrackedObjectVersion);

            // the old draft becomes active
            // the revision before it becomes deprecated

            previousActiveThatShouldBeDeprecatedOpt.ifPresent(previousActiveThatShouldBeDeprecated -> {
                statusToTrackedObjects.put(MigStatus.Deprecated, Collections.singletonList(previousActiveThatShouldBeDeprecated));
            });

            // The old draft becomes Active and its predecessor, if any, becomes Deprecated. For
            // example, a stored Active 1 followed by Draft 2 and then an incoming Draft that is
            // the direct next version leaves 1 Deprecated and 2 Active.
            statusToTrackedObjects.put(MigStatus.Active, Collections.singletonList(oldTrackedObjectVersion));

            return statusToTrackedObjects;
        }

        if (checkIfTransitionedFromDraftLatestToNewActiveWithBiggerVersion(oldTrackedObjectVersion, newTrackedObjectVersion)) {
            log.debug("#checkIfTransitionedFromDraftLatestToNewActiveWithBiggerVersion evaluated oldTrackedObjectVersion={}, newTrackedObjectVersion={}", oldTrackedObjectVersion, newTrackedObjectVersion);

            List<TrackedObject> deprecatedObjects = new ArrayList<>();

            // Both the predecessor, if one was found, and the old draft become Deprecated.
            previousActiveThatShouldBeDeprecatedOpt.ifPresent(deprecatedObjects::add);
            deprecatedObjects.add(oldTrackedObjectVersion);

            statusToTrackedObjects.put(MigStatus.Deprecated, deprecatedObjects);

            return statusToTrackedObjects;
        }

        // No rule matched, as with a lower or equal version; the empty map makes the caller write
        // nothing.
        return statusToTrackedObjects;
    }

    /**
     * Refreshes a stored row from an unchanged snapshot. It copies linked object names, target
     * addresses and, for cloud MIGs, the status, then saves only if the serialized additional data
     * string differs. The old row's additional data must already be non-null, because equals is
     * called on it.
     */
    private void updateIfNecessary(TrackedObject newTrackedObject, TrackedObject oldTrackedObject, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();

        oldTrackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(newTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames());
        oldTrackedObject.getDeserializedAdditionalData().setTargetAddresses(newTrackedObject.getDeserializedAdditionalData().getTargetAddresses());

        if (oldTrackedObject.getObjectType().equals(TrackedObjectType.CLOUD_MIG)) {
            oldTrackedObject.getDeserializedAdditionalData().setMigStatus(newTrackedObject.getDeserializedAdditionalData().getMigStatus());
        }

        // Serializing first makes the before/after string comparison reflect the copied values.
        oldTrackedObject.serializeAdditionalData();

        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();

        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);

        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
        }
    }

    /**
     * True only for a non-null trading partner or MIG whose pair is neither unchanged nor deleted,
     * which is the case that needs a new payload.
     */
    private boolean identifyIfBlobStoreEntryShouldBeInitialized(TrackedObject trackedObject, ObjectVersionsPair objectVersionsPair) {
        return Optional.ofNullable(trackedObject).isPresent()
            && (trackedObject.getObjectType().equals(TrackedObjectType.CLOUD_TRADING_PARTNER)
                || trackedObject.getObjectType().equals(TrackedObjectType.CLOUD_MIG)
            )
            && !objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED)
            && !objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
    }

    /**
     * startTime is taken before the request context is built, so the measured nanoseconds include
     * creating the context as well as the client call.
     */
    private PayloadDownloadResult createPayloadDownloadResultForTradingPartner(String tradingPartnerId, Agent agent) {
        long startTime = System.nanoTime();
        String tradingPartnerRawResponse = tradingPartnerClient.getRawById(
            tradingPartnerId,
            requestContextCreationService.createRequestContext(agent)
        );

        long downloadTime = System.nanoTime() - startTime;

        return CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(
            tradingPartnerRawResponse,
            downloadTime
        );
    }

    /**
     * The context comes from the variant that preserves the integration suite URL and is built
     * before timing starts, so only the client call is measured in nanoseconds.
     */
    private PayloadDownloadResult createPayloadDownloadResultForMig(String migVersionId, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContextPreservingIntegrationSuiteUrl(agent);

        long startTime = System.nanoTime();
        String migRawResponse = messageImplementationGuidelinesClient.getRawById(migVersionId, requestContext);
        long downloadTime = System.nanoTime() - startTime;

        return CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(
            migRawResponse,
            downloadTime
        );
    }

    /**
     * Trading partners are fetched by external id and MIGs by external version id. Any other type
     * throws, although syncTpmObject only reaches this method for these two.
     */
    private PayloadDownloadResult downloadPayloadPerObjectType(TrackedObject trackedObject, Agent agent) {
        switch (trackedObject.getObjectType()) {
            case CLOUD_TRADING_PARTNER:
                return createPayloadDownloadResultForTradingPartner(trackedObject.getExternalId(), agent);
            case CLOUD_MIG:
                return createPayloadDownloadResultForMig(trackedObject.getExternalVersionId(), agent);
            default:
                throw new ApplicationException(String.format("trackedObject type not eligible for blobStoreEntry creation %s", trackedObject.getObjectType()));
        }
    }

    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * Returns only the first match; if the DAO returns several rows, the rest are ignored.
     */
    private Optional<TrackedObject> retrieveMigWithSameNameAndExternalVersionId(TrackedObject trackedObject,
                                                                                String agentId,
                                                                                boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());

        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(trackedObject.getName()));
        trackedObjectSearchCriteria.setExternalVersionIds(Collections.singletonList(trackedObject.getExternalVersionId()));
        trackedObjectSearchCriteria.setAgentId(agentId);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .findFirst();
    }

    /**
     * The same MIG version seen as Draft and then as Active: the versions and external version ids
     * match and only the status changed. MigStatus.valueOf needs each stored status to be an exact
     * constant name, otherwise it throws IllegalArgumentException.
     */
    private boolean checkIfTransitionedFromDraftToActive(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion) {
        return StringUtils.isNotBlank(newTrackedObjectVersion.getVersion())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getVersion())
            // inputs below should have same values as previous version status was changed from draft v1 => active v1
            && oldTrackedObjectVersion.getVersion().equals(newTrackedObjectVersion.getVersion())
            && oldTrackedObjectVersion.getExternalVersionId().equals(newTrackedObjectVersion.getExternalVersionId())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && StringUtils.isNotBlank(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && MigStatus.valueOf(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Draft)
            && MigStatus.valueOf(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Active);
    }

    /**
     * The new version is strictly bigger, has a different external version id, and both old and
     * new are Active.
     */
    private boolean checkIfTransitionedFromActiveToActive(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion) {
        return StringUtils.isNotBlank(newTrackedObjectVersion.getVersion())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getVersion())
            && isNewVersionBigger(newTrackedObjectVersion, oldTrackedObjectVersion)
            && !oldTrackedObjectVersion.getExternalVersionId().equals(newTrackedObjectVersion.getExternalVersionId())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && StringUtils.isNotBlank(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && MigStatus.valueOf(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Active)
            && MigStatus.valueOf(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Active);
    }

    /**
     * Both versions are Draft, the new version is strictly bigger, and the external version ids
     * differ.
     */
    private boolean checkIfTransitionedFromDraftLatestToNewDraftWithBiggerVersion(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion) {
        return StringUtils.isNotBlank(newTrackedObjectVersion.getVersion())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getVersion())
            && isNewVersionBigger(newTrackedObjectVersion, oldTrackedObjectVersion)
            && !oldTrackedObjectVersion.getExternalVersionId().equals(newTrackedObjectVersion.getExternalVersionId())
            && StringUtils.isNotBlank(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && MigStatus.valueOf(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Draft)
            && MigStatus.valueOf(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Draft);
    }

    /**
     * The old version is Draft and the new one Active, with a strictly bigger new version and a
     * different external version id.
     */
    private boolean checkIfTransitionedFromDraftLatestToNewActiveWithBiggerVersion(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion) {
        return StringUtils.isNotBlank(newTrackedObjectVersion.getVersion())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getVersion())
            && isNewVersionBigger(newTrackedObjectVersion, oldTrackedObjectVersion)
            && !oldTrackedObjectVersion.getExternalVersionId().equals(newTrackedObjectVersion.getExternalVersionId())
            && StringUtils.isNotBlank(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus())
            && MigStatus.valueOf(oldTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Draft)
            && MigStatus.valueOf(newTrackedObjectVersion.getDeserializedAdditionalData().getMigStatus()).equals(Active);
    }

    /**
     * The new version is bigger, VersionComparator does not treat it as the direct next one, and
     * the external version id is new; statuses are not consulted.
     */
    private boolean checkIfTransitionSkippedNextDirectVersion(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion) {
        return StringUtils.isNotBlank(newTrackedObjectVersion.getVersion())
            && StringUtils.isNotBlank(oldTrackedObjectVersion.getVersion())
            && isNewVersionBigger(newTrackedObjectVersion, oldTrackedObjectVersion)
            && !VersionComparator.isDirectNextVersion(newTrackedObjectVersion.getVersion(), oldTrackedObjectVersion.getVersion())
            && !oldTrackedObjectVersion.getExternalVersionId().equals(newTrackedObjectVersion.getExternalVersionId());
    }

    /**
     * Strictly bigger means the comparator does not report the new version as lower and the two
     * version strings differ.
     */
    private boolean isNewVersionBigger(TrackedObject newTrackedObjectVersion, TrackedObject oldTrackedObjectVersion) {
        return !VersionComparator.isNewVersionLower(newTrackedObjectVersion.getVersion(), oldTrackedObjectVersion.getVersion())
            && !oldTrackedObjectVersion.getVersion().equals(newTrackedObjectVersion.getVersion());
    }

    /**
     * Every row sharing the object's group id within its organization.
     */
    private List<TrackedObject> getAllRevisionsOfTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());

        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * A blank version or external version id on either side returns false. Otherwise the result is
     * true when the versions are equal but the external version ids differ, for example two rows
     * both at version 2 with different external ids.
     */
    private boolean checkIfMigIsCreatedWithSameVersionAndDifferentExternalVersionId(TrackedObject oldMig, TrackedObject newMig) {
        if (StringUtils.isBlank(oldMig.getVersion())
            || StringUtils.isBlank(newMig.getVersion())
            || StringUtils.isBlank(oldMig.getExternalVersionId())
            || StringUtils.isBlank(newMig.getExternalVersionId())) {
            return false;
        }

        // input below says their version is same but their external versions id are different
        return oldMig.getVersion().equals(newMig.getVersion())
            && !oldMig.getExternalVersionId().equals(newMig.getExternalVersionId());
    }
}
