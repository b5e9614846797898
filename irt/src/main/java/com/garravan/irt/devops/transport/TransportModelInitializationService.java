/*
 * Fills a transport and its items with objects loaded through three DAOs, and works out
 * per-landscape-item flags for importing, rolling back and completing, along with the
 * transport-level target ids. initTransportItems first computes the flags from item statuses, then
 * attaches landscape items and tracked objects to every transport item.
 * checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport reads the tracked
 * objects already set on items, so it gives meaningful results only after initTransportItems or
 * initTrackedObjectsForTransportItems has run. All methods change the objects passed in rather
 * than returning new ones, and the only shared state is the three constructor-injected DAOs.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static java.util.Arrays.asList;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Service is responsible for filling transports with nested objects
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportModelInitializationService {

    /**
     * Set once through the constructor that Lombok generates for final fields.
     */
    private final TransportDao transportDao;
    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Replaces the transport's ticket list with the tickets whose ids are linked to this
     * transport, searched within the transport's own organization rather than a caller-supplied
     * one.
     */
    public void initTickets(Transport transport) {
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId());
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(transport.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria);
        transport.setTickets(tickets);
    }

    /**
     * Resolves tracked objects for many items with a single query; batchMode is passed unchanged
     * to the DAO search.
     */
    public void initTrackedObjectsForTransportItems(List<TransportItem> transportItems, String organizationId, boolean batchMode) {
        log.debug(
            "#initTrackedObjectsForTransportItems(List<TransportItem> transportItems, String organizationId, boolean batchMode): {} entries, {}, {}",
            CollectionUtils.size(transportItems),
            organizationId,
            batchMode
        );
        // An empty or null list returns before building criteria, so no query is issued.
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        // Null ids are dropped and duplicates removed, so items that share a tracked object cause
        // one lookup for it.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .trackedObjectIds(transportItems
                .stream()
                .map(TransportItem::getTrackedObjectId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(toList()))
            .build();

        // toMap throws IllegalStateException on duplicate keys, so this relies on the search
        // returning each tracked object id only once.
        Map<String, TrackedObject> idToTrackedObjectMap = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .collect(toMap(AbstractEntity::getId, identity()));
        for (TransportItem transportItem : transportItems) {
            // Items with no tracked object id keep whatever tracked object they already have;
            // items whose id was not found get null.
            if (transportItem.getTrackedObjectId() != null) {
                transportItem.setTrackedObject(idToTrackedObjectMap.get(transportItem.getTrackedObjectId()));
            }
        }
    }

    /**
     * Flags are computed before anything is attached, because that step only needs item statuses
     * and landscape item ids. Unlike the batch method, ids here are neither filtered nor
     * deduplicated, and the search always runs with batch mode off.
     */
    public void initTransportItems(Transport transport, String organizationId, boolean completingTransport) {
        Landscape landscape = transport.getLandscape();
        detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, completingTransport);
        Map<String, LandscapeItem> landscapeItemsMap = buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);

        List<String> trackedObjectIds = getValuesList(transport.getTransportItems(), TransportItem::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

        Map<String, TrackedObject> trackedObjectsMap = buildIdToObjectMap(
            trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false),
            AbstractEntity::getId
        );
        for (TransportItem transportItem : transport.getTransportItems()) {
            // Both lookups overwrite the item's references, leaving null when an id has no match
            // in the landscape or the search result.
            transportItem.setLandscapeItem(landscapeItemsMap.get(transportItem.getLandscapeItemId()));
            transportItem.setTrackedObject(trackedObjectsMap.get(transportItem.getTrackedObjectId()));
            // When additional data lists security content references that could not be found,
            // their readable forms are joined into one message; two references A and B yield
            // "...on the system: A, B".
            if (!CollectionUtils.isEmpty(transportItem.getDeserializedAdditionalData().getNotFoundSecurityContentReferences())) {
                String securityContentValidationErrors = String.format(
                    "The following security content references are not found on the system: %s",
                    StringUtils.join(transportItem.getDeserializedAdditionalData().getReadableNotFoundSecurityContentReferences(), ", ")
                );
                transportItem.setSecurityContentValidationErrors(securityContentValidationErrors);
            }
        }
    }

    /**
     * Appends only those child transports that are present in the given active map and silently
     * skips the rest; because it appends, calling it twice on the same transport adds the children
     * again.
     */
    public void initCtsTransportRequestItems(Map<String, Transport> idToActiveTransportMap, Transport transport) {
        List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId());
        for (String childTransportId : ctsChildTransportIds) {
            if (idToActiveTransportMap.containsKey(childTransportId)) {
                transport.getCtsChildTransports().add(idToActiveTransportMap.get(childTransportId));
            }
        }
    }

    /**
     * The landscape item list is read as ordered stages, with index 0 as the source and every
     * later index as a target. Each target's flags depend on its own transport items and, in one
     * case, on those of the stage right before it. The transport ends up pointing at the last
     * stage that allows import, rollback or completion.
     */
    public void detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(
        Landscape landscape,
        Transport transport,
        boolean completingTransport
    ) {
        // TODO: refactor this method, separate enabling import, possibility to rollback and possibility to complete transport
        // TODO: divide for proper methods , each of them will return particular boolean fields and cover different aspects
        Map<String, List<TransportItem>> landscapeItemIdToTransportItems = buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();

        // With no transport items the method returns before any flag is set, so every landscape
        // item keeps its previous flags.
        if (MapUtils.isEmpty(landscapeItemIdToTransportItems)) {
            return;
        }

        // The source stage can never be imported into or rolled back.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        sourceLandscapeItem.setPossibilityToImportTo(false);
        sourceLandscapeItem.setPossibilityToRollback(false);

        // A single REVERTED or REVERT_FAILED item on any target disables import on every stage,
        // through the check that follows the per-item loop.
        boolean hasRevertedTransportItem = false;
        outer:
        for (LandscapeItem landscapeItem : landscape.getTargetLandscapeItems()) {
            for (TransportItem transportItem : landscapeItemIdToTransportItems.get(landscapeItem.getId())) {
                if (asList(TransportItemStatus.REVERTED, TransportItemStatus.REVERT_FAILED).contains(transportItem.getStatus())) {
                    hasRevertedTransportItem = true;
                    break outer;
                }
            }
        }

        // Remembers the last rollbackable stage so the loop after this one can clear the flag on
        // earlier stages.
        int indexOfLastLandscapeItemWithPossibilityToRollback = -1;
        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem currentLandscapeItem = landscapeItems.get(i);
            List<TransportItem> transportItemsForCurrentLandscapeItem = landscapeItemIdToTransportItems.get(currentLandscapeItem.getId());

            // possibleToImportTo becomes true as soon as any item has a status outside the seven
            // listed. NOT_IMPORTED_YET is among those seven, so a stage that is merely waiting
            // does not set it.
            boolean possibleToImportTo = false;
            boolean possibilityToRollback = false;

            // Each all-flag starts true and is cleared by the first item that does not match.
            // HANDLED_BY_ANOTHER_TRANSPORT counts as already imported.
            boolean allTransportItemsAlreadyImported = true;
            boolean allTransportItemsSkipped = true;
            boolean allTransportItemsRequireSynchronization = true;

            boolean hasUploadedToChangelistTransportItem = false;

            for (TransportItem transportItemForCurrentLandscapeItem : transportItemsForCurrentLandscapeItem) {
                if (
                    !asList(
                        TransportItemStatus.IMPORTED_SUCCESSFULLY,
                        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                        TransportItemStatus.NOT_IMPORTED_YET,
                        TransportItemStatus.SKIPPED,
                        TransportItemStatus.REVERTED,
                        TransportItemStatus.REVERT_FAILED,
                        TransportItemStatus.UPLOADED_TO_CHANGELIST
                    ).contains(transportItemForCurrentLandscapeItem.getStatus())
                ) {
                    possibleToImportTo = true;
                }
                if (!asList(
                    TransportItemStatus.IMPORTED_SUCCESSFULLY,
                    TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
                    TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(transportItemForCurrentLandscapeItem.getStatus()
                )) {
                    allTransportItemsAlreadyImported = false;
                }
                if (!TransportItemStatus.SKIPPED.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    allTransportItemsSkipped = false;
                }
                // An IMPORTED_SUCCESSFULLY or OBJECT_NOT_FOUND item enables rollback, except on
                // the PRO platform when the transport type is not WEB_SERVICE.
                if (
                    asList(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.OBJECT_NOT_FOUND).contains(
                        transportItemForCurrentLandscapeItem.getStatus()
                    )
                    && (!Platform.PRO.equals(landscape.getPlatform()) || TransportType.WEB_SERVICE.equals(transport.getTransportType()))
                ) {
                    possibilityToRollback = true;
                }
                if (TransportItemStatus.UPLOADED_TO_CHANGELIST.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    hasUploadedToChangelistTransportItem = true;
                }
                if (!TransportItemStatus.SYNCHRONIZATION_REQUIRED.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    allTransportItemsRequireSynchronization = false;
                }
            }
            currentLandscapeItem.setAllTransportItemsAlreadyImported(allTransportItemsAlreadyImported);
            currentLandscapeItem.setAllTransportItemsSkipped(allTransportItemsSkipped);

            // Import is blocked when the transport is not IN_PROGRESS, when any target has a
            // reverted item, when this stage has an item uploaded to a changelist, or when every
            // item here requires synchronization.
            if (
                !TransportStatus.IN_PROGRESS.equals(transport.getStatus())
                    || hasRevertedTransportItem
                    || hasUploadedToChangelistTransportItem
                    || allTransportItemsRequireSynchronization
            ) {
                currentLandscapeItem.setPossibilityToImportTo(false);
            } else {
                // A stage that is fully imported or fully skipped gets false, and a stage with a
                // pending status gets true. Only a stage with mixed settled statuses, such as all
                // NOT_IMPORTED_YET, is decided by the stage before it.
                if (allTransportItemsAlreadyImported || allTransportItemsSkipped || possibleToImportTo) {
                    currentLandscapeItem.setPossibilityToImportTo(possibleToImportTo);
                } else {
                    // For i = 1 the previous stage is the source, so its source items usually
                    // decide the outcome.
                    LandscapeItem previousLandscapeItem = landscapeItems.get(i - 1);
                    List<TransportItem> transportItemsForPreviousLandscapeItem = landscapeItemIdToTransportItems.get(
                        previousLandscapeItem.getId()
                    );
                    boolean hasSourceTransportItem = getValuesSet(transportItemsForPreviousLandscapeItem, TransportItem::isSourceTransportItem)
                        .contains(true);
                    Set<TransportItemStatus> previousTransportItemStatuses = getValuesSet(
                        transportItemsForPreviousLandscapeItem,
                        TransportItem::getStatus
                    );

                    // && binds tighter than ||. The previous stage qualifies if it has a source
                    // item, if its statuses are exactly one of IMPORTED_SUCCESSFULLY,
                    // SKIPPED_BECAUSE_ALREADY_EXIST or SKIPPED, or if they are exactly the first
                    // two. For example, {IMPORTED_SUCCESSFULLY, SKIPPED} fails because it is a
                    // pair that is not the allowed one.
                    if (
                        hasSourceTransportItem
                            || previousTransportItemStatuses.size() == 1
                            && (
                                previousTransportItemStatuses.contains(TransportItemStatus.IMPORTED_SUCCESSFULLY)
                                    || previousTransportItemStatuses.contains(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST)
                                    || previousTransportItemStatuses.contains(TransportItemStatus.SKIPPED)
                            )
                            || previousTransportItemStatuses.size() == 2
                            && previousTransportItemStatuses.contains(TransportItemStatus.IMPORTED_SUCCESSFULLY)
                            && previousTransportItemStatuses.contains(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST)
                    ) {
                        currentLandscapeItem.setPossibilityToImportTo(true);
                    } else {
                        currentLandscapeItem.setPossibilityToImportTo(false);
                    }
                }
            }

            // When completing a binary-landscape transport that is in progress, a fully imported
            // or skipped stage is made importable, overriding every earlier false, including the
            // block caused by reverted items.
            if (landscape.isBinary() && (allTransportItemsAlreadyImported || allTransportItemsSkipped)
                && TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && completingTransport) {
                currentLandscapeItem.setPossibilityToImportTo(true);
            }

            // Completion is offered on a binary landscape only while the transport is in progress
            // and this stage is fully imported or fully skipped.
            if (landscape.isBinary() && (allTransportItemsAlreadyImported || allTransportItemsSkipped)
                && TransportStatus.IN_PROGRESS.equals(transport.getStatus())) {
                currentLandscapeItem.setPossibilityToCompleteTransport(true);
            } else {
                currentLandscapeItem.setPossibilityToCompleteTransport(false);
            }

            // A valid PI web-service transport on the integration directory that has a created
            // changelist to activate can be completed at every target stage, whatever the item
            // statuses.
            if (landscape.isBinary()
                && landscape.getPlatform().isPi()
                && transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY
                && transport.getTransportType() == TransportType.WEB_SERVICE
                && transport.getValid() == Boolean.TRUE
                && transport.getDeserializedAdditionalData().getCreatedChangelistToActivate() != null
            ) {
                currentLandscapeItem.setPossibilityToCompleteTransport(true);
            }

            // Rollback is off for created, reverted, canceled or declined transports and for
            // inactive ones. Otherwise the stage flag follows the per-item result.
            if (
                asList(TransportStatus.CREATED, TransportStatus.REVERTED, TransportStatus.CANCELED, TransportStatus.DECLINED)
                    .contains(transport.getStatus()) || !transport.isActive()
            ) {
                currentLandscapeItem.setPossibilityToRollback(false);
            } else {
                currentLandscapeItem.setPossibilityToRollback(possibilityToRollback);
                if (possibilityToRollback) {
                    indexOfLastLandscapeItemWithPossibilityToRollback = i;
                    // Each rollbackable stage overwrites the transport's rollback target, so the
                    // last one wins. The transport flag is only ever set to true here, never
                    // reset.
                    transport.setLandscapeItemIdToRollback(currentLandscapeItem.getId());
                    transport.setPossibleToRollback(true);
                }
            }

            // The import target likewise ends on the last importable stage, and only when the
            // transport's valid flag is TRUE, so null counts as not valid.
            if (currentLandscapeItem.isPossibilityToImportTo() && Boolean.TRUE.equals(transport.getValid())) {
                transport.setLandscapeItemIdToImportTo(currentLandscapeItem.getId());
                transport.setPossibleToImport(true);
            }

            // The last completable stage becomes the completion target.
            if (currentLandscapeItem.isPossibilityToCompleteTransport()) {
                transport.setLandscapeItemIdToCompleteTransport(currentLandscapeItem.getId());
                transport.setPossibleToCompleteTransport(true);
            }
        }
        // only the last target landscape item with possibility to rollback keeps it
        for (int ind = 1; ind < indexOfLastLandscapeItemWithPossibilityToRollback; ind++) {
            landscapeItems.get(ind).setPossibilityToRollback(false);
        }
    }

    /**
     * Compares the object ids linked to the real transport's tracked object with the ids of this
     * transport's source items. Each missing id is recorded either as a found tracked object or as
     * a bare id.
     */
    public void checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(Transport transport, String organizationId) {
        String sourceAgentId = transport.getLandscape().getSourceAgentId();
        List<TrackedObject> transportTrackedObjects = getTransportTrackedObjects(transport, sourceAgentId, organizationId);
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            return;
        }
        // Only the first match is used when several tracked objects share the transport's external
        // id.
        TrackedObject transportTrackedObject = transportTrackedObjects
            .get(0);
        List<String> externalVersionAndSwcIds = getExternalVersionAndSwcIdsOfSourceTransportItems(transport);
        List<String> externalVersionAndSwcIdsNotAddedToIrtTransport =
            getExternalVersionAndSwcIdsNotAddedToIrtTransport(transportTrackedObject, externalVersionAndSwcIds);
        // When every linked id is already covered, no second query is made.
        if (CollectionUtils.isEmpty(externalVersionAndSwcIdsNotAddedToIrtTransport)) {
            return;
        }
        Map<String, TrackedObject> externalVersionAndSwcIdsToTrackedObjectNotAddedToIrtTransport =
            getExternalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport(externalVersionAndSwcIdsNotAddedToIrtTransport, sourceAgentId, organizationId);
        handleExternalVersionAndSwcIdsNotAddedToIrtTransport(transport, externalVersionAndSwcIdsNotAddedToIrtTransport,
            externalVersionAndSwcIdsToTrackedObjectNotAddedToIrtTransport);
    }

    /**
     * Finds the transport's own tracked object in the source agent by external id, restricted to
     * the latest, non-deleted objects.
     */
    private List<TrackedObject> getTransportTrackedObjects(Transport transport, String sourceAgentId, String organizationId) {
        TrackedObjectSearchCriteria transportTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        transportTrackedObjectSearchCriteria.setAgentId(sourceAgentId);
        transportTrackedObjectSearchCriteria.setExternalIds(Collections.singletonList(transport.getExternalId()));
        transportTrackedObjectSearchCriteria.setIsLastObjects(true);
        transportTrackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(transportTrackedObjectSearchCriteria, false);
    }

    /**
     * Only items with SOURCE status whose tracked object has already been resolved contribute ids.
     * Items without a tracked object are skipped rather than counted as missing.
     */
    private List<String> getExternalVersionAndSwcIdsOfSourceTransportItems(Transport transport) {
        List<String> externalVersionAndSwcIds = new ArrayList<>();
        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            if (
                TransportItemStatus.SOURCE.equals(sourceTransportItem.getStatus())
                    && sourceTransportItem.getTrackedObject() != null
            ) {
                externalVersionAndSwcIds.add(sourceTransportItem.getTrackedObject().getExternalVersionIdAndSwcId());
            }
        }
        return externalVersionAndSwcIds;
    }

    /**
     * Keeps the order of the linked ids, including any duplicates among them. Each check is a
     * linear scan of the source id list.
     */
    private List<String> getExternalVersionAndSwcIdsNotAddedToIrtTransport(TrackedObject transportTrackedObject, List<String> externalVersionAndSwcIds) {
        List<String> externalVersionAndSwcIdsNotAddedToIrtTransport = new ArrayList<>();
        for (String externalVersionAndSwcId : transportTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()) {
            if (!externalVersionAndSwcIds.contains(externalVersionAndSwcId)) {
                externalVersionAndSwcIdsNotAddedToIrtTransport.add(externalVersionAndSwcId);
            }
        }
        return externalVersionAndSwcIdsNotAddedToIrtTransport;
    }

    /**
     * The result is keyed by the combined external version and SWC id, not by entity id, so the
     * handler can look up the missing ids directly.
     */
    private Map<String, TrackedObject> getExternalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport(
        List<String> externalVersionAndSwcIdsNotAddedToIrtTransport, String sourceAgentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectsNotAddedToIrtTransport = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectsNotAddedToIrtTransport.setAgentId(sourceAgentId);
        trackedObjectsNotAddedToIrtTransport.setExternalVersionAndSwcIds(externalVersionAndSwcIdsNotAddedToIrtTransport);
        return buildIdToObjectMap(
            trackedObjectDao.searchByCriteria(trackedObjectsNotAddedToIrtTransport, false),
            TrackedObject::getExternalVersionIdAndSwcId
        );
    }

    /**
     * Found ids add their tracked object to the transport, and unresolved ids are kept as strings.
     * Both go into the transport's existing lists, which are appended to rather than replaced.
     */
    private void handleExternalVersionAndSwcIdsNotAddedToIrtTransport(Transport transport, List<String> externalVersionAndSwcIdsNotAddedToIrtTransport,
        Map<String, TrackedObject> externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport) {
        for (String externalVersionAndSwcIdNotUsedInTransport : externalVersionAndSwcIdsNotAddedToIrtTransport) {
            if (externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport.containsKey(externalVersionAndSwcIdNotUsedInTransport)) {
                transport.getTrackedObjectsNotAddedToIrtTransport().add(externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport.get(externalVersionAndSwcIdNotUsedInTransport));
            } else {
                transport.getExternalVersionAndSwcIdsNotAddedToIrtTransport().add(externalVersionAndSwcIdNotUsedInTransport);
            }
        }
    }

}
