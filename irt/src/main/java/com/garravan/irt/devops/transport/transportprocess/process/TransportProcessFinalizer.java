/*
 * Finishes a transport process in two steps, each in its own transactional call. The first step
 * reloads the target transport items from the database. It turns each item's stored status into a
 * per-object result, links the transported object versions to the transport's tickets and copies
 * tags onto the target objects. It then moves the transport's status. The second step closes the
 * process, merges all error messages and appends the progress logs to a compressed traces blob. It
 * then publishes a completion event and always unregisters the process. Both steps share the
 * TransportProcess, whose StartTransportProcessRequest carries the transport, the target items and
 * the batch-session flag that every DAO call receives.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.pro.simplequery.dto.TransportObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond the injected collaborators; everything for a run travels in the
 * TransportProcess argument, so one instance can serve concurrent processes.
 */
@Service
class TransportProcessFinalizer {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessFinalizer.class);

    /**
     * FastDateFormat is thread-safe, so one shared constant can serve all callers; the pattern
     * gives day-month-year, 24-hour time and a numeric zone offset.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final TagServiceFacade tagServiceFacade;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Registry of running processes: looked up by request id when finishing, and unregistered by
     * transport once finishing ends.
     */
    private final TransportProcessManager transportProcessManager;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Constructor injection; the Qualifier picks the TrackedObjectsServiceFacade bean named
     * trackedObjectsService when several implementations exist.
     */
    public TransportProcessFinalizer(
        TransportDao transportDao,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
        TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
        TransportStatusTransitionService transportStatusTransitionService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TagServiceFacade tagServiceFacade,
        LandscapeSearchService landscapeSearchService,
        TransportProcessManager transportProcessManager,
        ApplicationEventPublisher applicationEventPublisher
    ) {
        this.transportDao = transportDao;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.tagServiceFacade = tagServiceFacade;
        this.landscapeSearchService = landscapeSearchService;
        this.transportProcessManager = transportProcessManager;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Runs in one transaction: a failure outside the per-item try block rolls back every ticket
     * link, tag link and status move made here. Per-item failures are caught and recorded on the
     * item's context instead.
     */
    @Transactional
    public void updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds(
        TransportProcess transportProcess
    ) {
        log.debug("#updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds: transportProcess={}", transportProcess);

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        // Passed to every DAO and service call below so that all of them use the same kind of SQL
        // session.
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();

        transportProcess.setStage(TransportProcessStage.FINALIZATION);
        // syncResult runs between the two stage changes, so FINALIZATION is the stage captured
        // here; TRANSPORT_PROCESS_COMPLETED is captured by the syncResult call at the end of the
        // method.
        transportProcess.syncResult();
        transportProcess.setStage(TransportProcessStage.TRANSPORT_PROCESS_COMPLETED);

        Transport transport = startTransportProcessRequest.getTransport();
        // Must run before the loop reads item statuses; it swaps the transport's copies of the
        // target items for freshly loaded database rows.
        reloadTargetTransportItemsFromDb(transportProcess);

        // Index of target items by id, looked up once per result context through its transport
        // item id.
        Map<String, TransportItem> targetTransportItems = Utils.buildMapFromList(
            startTransportProcessRequest.getTargetTransportItems(),
            AbstractEntity::getId,
            TransportItem::getSelf
        );

        // Filled by the loop and consumed by attachTagsToTargetObjects: source-or-previous object
        // by its id, and target object id to that source-or-previous id. For example, target T1
        // imported from source S1 gives {S1→S1 object} and {T1→S1}.
        Map<String, TrackedObject> idToSourceOrPrevTrackedObject = new HashMap<>();
        Map<String, String> targetTrackedObjectIdToSourceOrPrevTrackedObjectId = new HashMap<>();

        // The try block is inside the loop, so an exception marks only that one context FAILED and
        // the remaining contexts are still processed.
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            try {
                // Contexts with no item id are skipped with a warning; their status is left as it
                // is and they add nothing to the tag maps.
                if (objectTransportContext.getTransportItemId() == null) {
                    log.warn("Unexpected state: transport item id is not initialized for object transport context {}", objectTransportContext);
                    continue;
                }
                // An id missing from the map yields null here; the getStatus call below then
                // throws, and the catch marks the context FAILED.
                TransportItem targetTransportItem = targetTransportItems.get(objectTransportContext.getTransportItemId());

                // Imported and already-existing items both have their target object linked to the
                // tickets; only the recorded process status differs.
                if (TransportItemStatus.IMPORTED_SUCCESSFULLY.equals(targetTransportItem.getStatus())) {
                    objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
                    attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                } else if (TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST.equals(targetTransportItem.getStatus())) {
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                    attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                } else if (TransportItemStatus.REVERTED.equals(targetTransportItem.getStatus())) {
                    if (StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                        attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                    } else if (TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                        detachDeletedObjectsFromTickets(objectTransportContext, transport, batchMode);
                    }
                    objectTransportContext.setStatus(TransportProcessStatus.REVERTED);
                }

                // The three branches above set other statuses, so this only holds for items whose
                // stored status matched none of them; such contexts add nothing to the tag maps.
                if (objectTransportContext.getStatus() == TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT) {
                    continue;
                }

                // The previous version, when present, wins over the source object as the place
                // tags are copied from.
                TrackedObject sourceOrPrevTrackedObject = objectTransportContext.getPrevTrackedObject() != null
                    ? objectTransportContext.getPrevTrackedObject()
                    : objectTransportContext.getSourceTrackedObject();

                if (sourceOrPrevTrackedObject == null) {
                    log.debug("sourceOrPrevTrackedObject is null for objectTransportContext {}", objectTransportContext);
                } else {
                    idToSourceOrPrevTrackedObject.put(sourceOrPrevTrackedObject.getId(), sourceOrPrevTrackedObject);

                    // Only items that point at a target object get a mapping; if two contexts name
                    // the same target id, the later one overwrites the earlier one.
                    if (StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                        targetTrackedObjectIdToSourceOrPrevTrackedObjectId.put(
                            targetTransportItem.getTrackedObjectId(),
                            sourceOrPrevTrackedObject.getId()
                        );
                    }
                }
            } catch (Exception ex) {
                log.error("updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds error: ", ex);
                // The exception message is kept on the context so
                // enrichWithConsolidatedErrorInformationIfNeeds can number it in the process error
                // message.
                objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }

        // These steps run after the loop because they depend on the reloaded statuses and on the
        // tag maps the loop has just filled.
        moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(transportProcess);
        attachFileTransportTrackedObjectsToTicketsForPiCtsOrFileTransports(
            transport,
            startTransportProcessRequest.getTargetLandscapeItem(), batchMode
        );
        attachTagsToTargetObjects(
            transport,
            idToSourceOrPrevTrackedObject,
            targetTrackedObjectIdToSourceOrPrevTrackedObjectId, batchMode
        );
        // Runs last, after tickets and tags are updated, using the creator recorded in the start
        // request.
        transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(
            transport,
            startTransportProcessRequest.getCreatorUserName(),
            startTransportProcessRequest.getCreatorUserTechnicalId()
        );
        transportProcess.syncResult();
    }

    /**
     * REQUIRES_NEW suspends any caller's transaction and commits this work on its own. A request
     * id with no registered process makes this a no-op. The Camel annotations bind the message
     * body as the request id and the errorMessage header as the extra error text.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcessIfRegistered(
        @Body String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishTransportProcessIfRegistered: requestId={}, errorMessage={}", requestId, errorMessage);
        transportProcessManager.getTransportProcess(requestId).ifPresent(
            transportProcess -> finishTransportProcess(transportProcess, errorMessage)
        );
    }

    /**
     * Each step is taken only if the one before it did not throw, so the event is published only
     * after the process has been closed and its traces saved. The finally block still syncs the
     * result and unregisters the transport's process on any failure, so the process does not stay
     * registered.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcess(
        @Body TransportProcess transportProcess,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishTransportProcess: transportProcess={}, errorMessage={}", transportProcess, errorMessage);
        try {
            transportProcess.finish();
            // Must run before the traces are saved, because that step writes the merged error
            // message into both the traces blob and the transport's additional data.
            enrichWithConsolidatedErrorInformationIfNeeds(transportProcess, errorMessage);
            saveTransportTracesAndProcessInfo(transportProcess);

            applicationEventPublisher.publishEvent(
                new TransportProcessCompletedEvent(
                    transportProcess.getType(),
                    transportProcess.getStartTransportProcessRequest().getTransport(),
                    transportProcess.getStartTransportProcessRequest().getReplicationProcessId(),
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId()
                )
            );
        } finally {
            transportProcess.syncResult();
            transportProcessManager.unregisterTransportProcess(
                transportProcess.getStartTransportProcessRequest().getTransport()
            );
        }
    }

    /**
     * The transport only moves toward approval for IMPORT processes whose target items all report
     * an imported-or-skipped status. allMatch is true for an empty list, so an IMPORT with no
     * target items also qualifies.
     */
    private void moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(
        TransportProcess transportProcess
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean transportHasOnlyImportedOrSkippedStatuses = startTransportProcessRequest.getTargetTransportItems().stream()
            .map(TransportItem::getStatus)
            .allMatch(TransportItemStatus::isImportedOrSkipped);

        if (transportHasOnlyImportedOrSkippedStatuses
            && startTransportProcessRequest.getTransportProcessType() == TransportProcessType.IMPORT
        ) {
            transportStatusTransitionService.moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(
                startTransportProcessRequest.getTransport(),
                startTransportProcessRequest.getTargetLandscapeItem(),
                startTransportProcessRequest.getCreatorUserName()
            );
        }
    }

    /**
     * Does nothing for transports with no type or with a type that is not CTS or file transport.
     * Otherwise it links the latest versions of the objects that represent the transport itself to
     * every ticket of the transport.
     */
    private void attachFileTransportTrackedObjectsToTicketsForPiCtsOrFileTransports(
        Transport transport,
        LandscapeItem targetLandscapeItem,
        boolean batchMode
    ) {
        if (transport.getTransportType() == null || !transport.getTransportType().isCtsOrFileTransport()) {
            return;
        }
        // The search runs on the agent of the target landscape item and returns only the last
        // versions of objects whose name is built from the transport's external id.
        List<TrackedObject> transportTrackedObjects = searchPiTransportTrackedObjects(
            transport,
            targetLandscapeItem.getAgentId(),
            batchMode
        );
        // A CTS child transport also picks up the objects of its root transport, so tickets get
        // both sets.
        if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
            Transport ctsRootTransport = transport.getRootTransport();
            transportTrackedObjects.addAll(searchPiTransportTrackedObjects(ctsRootTransport, targetLandscapeItem.getAgentId(), batchMode));
        }
        if (transportTrackedObjects.isEmpty()) {
            return;
        }
        // Every ticket receives the same id list, with ticket-status and license checks turned off
        // and latest versions requested.
        for (Ticket ticket : transport.getTickets()) {
            ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                AttachTrackedObjectsRequest.builder()
                    .organizationId(transport.getOrganizationId())
                    .ticketId(ticket.getId())
                    .trackedObjectIds(
                        Utils.getValuesList(transportTrackedObjects, AbstractEntity::getId)
                    )
                    .validateTicketStatus(false)
                    .validateObjectLicense(false)
                    .useLatestVersions(true)
                    .build(),
                batchMode
            );
        }
    }

    /**
     * Only items among the target items are replaced; every other item in the transport's list is
     * kept as it was, in the same order.
     */
    private void reloadTargetTransportItemsFromDb(TransportProcess transportProcess) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        List<String> targetTransportItemIds = transportProcess.getStartTransportProcessRequest().getTargetTransportItems()
            .stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if the query returns two rows with the
        // same id.
        Map<String, TransportItem> targetTransportItemsLoadedFromDb = transportDao
            .getTransportItemsByIds(targetTransportItemIds, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession())
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        transport.setTransportItems(
            transport.getTransportItems().stream()
                .map(
                    transportItem -> {
                        if (targetTransportItemsLoadedFromDb.containsKey(transportItem.getId())) {
                            return targetTransportItemsLoadedFromDb.get(transportItem.getId());
                        } else {
                            return transportItem;
                        }
                    }
                )
                .collect(Collectors.toList())
        );
    }

    /**
     * Links the item's target object, plus any matching transport configuration objects, to each
     * ticket of the transport that already holds an object with the same source agent and name.
     * The per-ticket index is rebuilt on every call, so the tickets' objects are queried once per
     * result item.
     */
    private void attachObjectsToTicket(
        ObjectTransportContext resultItem,
        TransportItem transportItem,
        Transport transport,
        boolean batchMode
    ) {
        // Maps ticket id to agent id to the object names that ticket already holds on that agent.
        Map<String, Map<String, Set<String>>> ticketIdToAgentIdToObjectNamesSetMapMap = new HashMap<>();

        for (Ticket ticket : transport.getTickets()) {
            List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.getTrackedObjectsByTicketId(ticket.getId(), transport.getOrganizationId());

            Map<String, Set<String>> agentIdToObjectNamesSetMap = new HashMap<>();
            for (TrackedObject trackedObject : trackedObjects) {
                if (!agentIdToObjectNamesSetMap.containsKey(trackedObject.getAgentId())) {
                    agentIdToObjectNamesSetMap.put(trackedObject.getAgentId(), new HashSet<>());
                }
                agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(
                    trackedObject.getName()
                );
                // File-transport object types also add the names of their XI references, so a
                // ticket holding such an object counts as holding each referenced name too.
                if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    for (XiReferenceMetadata xiReferenceMetadata : trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList()) {
                        agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(xiReferenceMetadata.getName());
                    }
                }
            }

            ticketIdToAgentIdToObjectNamesSetMapMap.put(
                ticket.getId(), agentIdToObjectNamesSetMap
            );
        }

        for (Ticket ticket : transport.getTickets()) {
            Map<String, Set<String>> agentIdToObjectNamesSetMap = ticketIdToAgentIdToObjectNamesSetMapMap.get(ticket.getId());

            // For example, a ticket holding object X on agent A matches a result item whose source
            // agent is A and whose source name is X; tickets with no match are left untouched.
            if (agentIdToObjectNamesSetMap.containsKey(resultItem.getSourceAgentId()) &&
                agentIdToObjectNamesSetMap.get(resultItem.getSourceAgentId()).contains(resultItem.getSourceTrackedObjectName())
            ) {
                List<TrackedObject> transportConfigurationTrackedObjects = searchTransportConfigurationTrackedObjects(
                    resultItem,
                    transport,
                    batchMode
                );
                List<String> trackedObjectIdsToAttachToTicket = Utils.getValuesList(
                    transportConfigurationTrackedObjects, AbstractEntity::getId
                );
                // The target item's own object is added after the configuration objects, so one
                // request links all of them.
                trackedObjectIdsToAttachToTicket.add(transportItem.getTrackedObjectId());

                ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                    AttachTrackedObjectsRequest.builder()
                        .organizationId(transport.getOrganizationId())
                        .ticketId(ticket.getId())
                        .trackedObjectIds(trackedObjectIdsToAttachToTicket)
                        .objectsToAttachAreFromTargetTransportItems(true)
                        .validateTicketStatus(false)
                        .validateObjectLicense(false)
                        .useLatestVersions(
                            !Platform.PRO.equals(transport.getLandscape().getPlatform()) ||
                                transport.getLandscape().isUseIntegratedTransportManagement()
                        )
                        .build(),
                    batchMode
                );
            }
        }
    }

    /**
     * Removes the source object's id from every ticket of the transport; it is called only for
     * reverted items whose object was deleted from the target.
     */
    private void detachDeletedObjectsFromTickets(
        ObjectTransportContext resultItem,
        Transport transport,
        boolean batchMode
    ) {
        for (Ticket ticket : transport.getTickets()) {
            ticketTrackedObjectsLinkingService.detachTrackedObjects(
                ticket.getId(),
                Collections.singletonList(resultItem.getSourceTrackedObject().getId()),
                transport.getOrganizationId(),
                false,
                batchMode
            );
        }
    }

    /**
     * Finds last versions on the source agent named after the landscape and the object; for
     * example, landscape DEV and object X give the name "DEV - X".
     */
    private List<TrackedObject> searchTransportConfigurationTrackedObjects(
        ObjectTransportContext resultItem,
        Transport transport,
        boolean batchMode
    ) {
        String transportConfigurationTrackedObjectName = String.format(
            "%s - %s", transport.getLandscape().getName(), resultItem.getSourceTrackedObjectName()
        );
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(transport.getOrganizationId())
            .agentId(resultItem.getSourceAgentId())
            .isLastObjects(true)
            .objectNames(Collections.singletonList(transportConfigurationTrackedObjectName))
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Returns the last versions of objects on the given agent whose name TransportObject builds
     * from the transport's external id.
     */
    private List<TrackedObject> searchPiTransportTrackedObjects(Transport transport, String agentId, boolean batchMode) {
        String transportTrackedObjectName = TransportObject.buildTransportObjectName(transport.getExternalId(), true);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(transport.getOrganizationId())
            .agentId(agentId)
            .isLastObjects(true)
            .objectNames(Collections.singletonList(transportTrackedObjectName))
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Links each target object's group to the source-or-previous object's non-technical tags and
     * to the tags of the landscape's successors.
     */
    private void attachTagsToTargetObjects(
        Transport transport,
        Map<String, TrackedObject> idToSourceOrPrevTrackedObject,
        Map<String, String> targetTrackedObjectIdToSourceOrPrevTrackedObjectId,
        boolean batchMode
    ) {
        Landscape landscapeWithSuccessors = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            transport.getLandscapeId(),
            transport.getOrganizationId(),
            false,
            batchMode
        );
        // One tag id per successor, taken from the successor's source landscape item; all of them
        // are added to every target object.
        List<String> successorLandscapeTagIds = landscapeWithSuccessors.getSuccessors().stream()
            .map(
                successorLandscape -> successorLandscape.getSourceLandscapeItem().getTagId()
            )
            .collect(Collectors.toList());

        // Tags are loaded onto the source-or-previous objects here, before their getTags calls
        // below.
        trackedObjectsServiceFacade.initTags(new ArrayList<>(idToSourceOrPrevTrackedObject.values()), transport.getOrganizationId(), batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(targetTrackedObjectIdToSourceOrPrevTrackedObjectId.keySet()));
        // Only target objects found by this search are tagged, so an id collected in the loop but
        // not found is skipped.
        List<TrackedObject> targetTrackedObjects = trackedObjectsServiceFacade.searchByCriteria(trackedObjectSearchCriteria, false, batchMode);
        for (TrackedObject targetTrackedObject : targetTrackedObjects) {
            String sourceOrPrevTrackedObjectId = targetTrackedObjectIdToSourceOrPrevTrackedObjectId.get(targetTrackedObject.getId());
            TrackedObject sourceOrPrevTrackedObject = idToSourceOrPrevTrackedObject.get(sourceOrPrevTrackedObjectId);
            // Technical tags are not copied to the target.
            List<Tag> tags = sourceOrPrevTrackedObject.getTags().stream()
                .filter(
                    tag -> !tag.isTechnical()
                ).collect(Collectors.toList());
            List<String> tagIds = Utils.getValuesList(tags, AbstractEntity::getId);
            // For example, two non-technical tags plus one successor tag give three ids linked to
            // the target object's group; with none, no call is made.
            tagIds.addAll(successorLandscapeTagIds);
            if (CollectionUtils.isNotEmpty(tagIds)) {
                tagServiceFacade.addLinksBetweenTagsAndTrackedObjectGroups(
                    tagIds,
                    Collections.singletonList(targetTrackedObject.getGroupId()),
                    transport.getOrganizationId(),
                    batchMode
                );
            }
        }
    }

    /**
     * Any exception here is only logged as a warning, so finishTransportProcess still publishes
     * its event. With no progress logs no blob is written, but the transport's import info and
     * error message are still saved.
     */
    private void saveTransportTracesAndProcessInfo(TransportProcess transportProcess) {
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        try {
            if (!transportProcess.getProgressLogs().isEmpty()) {
                StringBuilder tracesPayload = new StringBuilder();
                // Progress log lines are joined with newlines, and the merged error message, if
                // any, follows on its own line.
                tracesPayload
                    .append(StringUtils.join(transportProcess.getProgressLogs(), "\n"));

                if (StringUtils.isNotEmpty(transportProcess.getErrorMessage())) {
                    tracesPayload.append("\n")
                        .append(transportProcess.getErrorMessage())
                        .append("\n");
                }

                // When a traces blob already exists, its payload is decompressed, the new traces
                // are appended after a dashed separator, and it is recompressed and updated, so
                // each run adds to the same blob.
                if (transport.getDeserializedAdditionalData().getTraceId() != null) {
                    BlobStoreEntry transportTracesEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                        transport.getDeserializedAdditionalData().getTraceId(), transport.getOrganizationId(), batchMode
                    );
                    transportTracesEntry.decompress();
                    String updatedPayload = new String(transportTracesEntry.getPayload(), StandardCharsets.UTF_8) +
                        "\n\n----------------------------------------------------------------------------------------------------\n\n" +
                        tracesPayload;
                    transportTracesEntry.setPayload(updatedPayload.getBytes(StandardCharsets.UTF_8));
                    transportTracesEntry.compress();
                    blobStoreEntryDao.update(transportTracesEntry, batchMode);
                } else {
                    BlobStoreEntry transportTracesEntry = createTransportTracesBlobStoreEntry(transport, tracesPayload.toString().getBytes(StandardCharsets.UTF_8));
                    // The new entry's id is stored on the transport so that the next finish
                    // appends to this blob instead of creating another one.
                    transport.getDeserializedAdditionalData().setTraceId(
                        transportTracesEntry.getId()
                    );
                    blobStoreEntryDao.insert(transportTracesEntry, batchMode);
                }
            }
            // The rollback flag from the start request is passed on when the import process info
            // is updated on the transport.
            transport.updateImportProcessInfoOnImportFinish(transportProcess.getStartTransportProcessRequest().isRollback());
            transport.getDeserializedAdditionalData().setTransportProcessErrorMessage(
                transportProcess.getErrorMessage()
            );
            // The deserialized additional data is serialized before the update, so the trace id
            // and error message set above are stored with the transport.
            transport.serializeAdditionalData();
            transportDao.update(transport, batchMode);
        } catch (Exception ex) {
            log.warn("Couldn't save traces for transport " + transport.getTechnicalTransportId(), ex);
        }
    }

    /**
     * Builds a compressed TRANSPORT_TRACES entry created by SYSTEM, named after the transport's
     * technical id plus "-traces" with a txt extension.
     */
    private BlobStoreEntry createTransportTracesBlobStoreEntry(Transport transport, byte[] payload) throws IOException {
        BlobStoreEntry transportTracesEntry = new BlobStoreEntry();
        transportTracesEntry.setOrganizationId(transport.getOrganizationId());
        transportTracesEntry.setEntryType(BlobStoreEntryType.TRANSPORT_TRACES);
        transportTracesEntry.setCreatedBy("SYSTEM");
        transportTracesEntry.setCreationDate(new Date());
        transportTracesEntry.setPayload(payload);
        transportTracesEntry.compress();
        transportTracesEntry.getDeserializedAdditionalData().setName(transport.getTechnicalTransportId() + "-traces");
        transportTracesEntry.getDeserializedAdditionalData().setExtension("txt");
        transportTracesEntry.serializeAdditionalData();
        return transportTracesEntry;
    }

    /**
     * Always replaces the process error message with a merged one. For example, the header
     * "Timeout" plus contexts A and B with errors e1 and e2 give "Timeout\n1. A: e1\n2. B: e2\n".
     * When there is no header and no context error, the blank result is stored as null.
     */
    private void enrichWithConsolidatedErrorInformationIfNeeds(TransportProcess transportProcess, String errorMessage) {
        StringBuilder consolidatedErrorMessageBuilder = new StringBuilder();
        if (errorMessage != null) {
            consolidatedErrorMessageBuilder.append(errorMessage).append("\n");
        }
        // Counts only contexts that carry an error, so the numbers stay gapless whatever their
        // position in the result list.
        int errorNumber = 1;
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            if (objectTransportContext.getErrorMessage() != null) {
                consolidatedErrorMessageBuilder.append(
                    String.format(
                        "%d. %s: %s\n",
                        errorNumber,
                        objectTransportContext.getSourceTrackedObjectName(),
                        objectTransportContext.getErrorMessage()
                    )
                );
                errorNumber++;
            }
        }
        String consolidatedErrorMessage = consolidatedErrorMessageBuilder.toString();
        transportProcess.setErrorMessage(StringUtils.defaultIfBlank(consolidatedErrorMessage, null));
    }
}
