/*
 * Finishes a transport process after its objects have been moved to a target system, and records
 * what happened. The Spring service first maps each object's transport context to the matching
 * target transport item's status. It then links the resulting objects to the transport's tickets,
 * copies tags onto the new target objects and moves the transport to its next status. A separate
 * pair of Camel-bound entry points closes a process: it stamps the end time, gathers errors,
 * stores the progress trace in a compressed blob and unregisters the process from the manager. The
 * batch flag from the start request goes with every DAO and service call.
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
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.pro.simplequery.dto.TransportObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
class TransportProcessFinalizer {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessFinalizer.class);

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

    private final TransportProcessManager transportProcessManager;

    /**
     * Takes all collaborators through constructor injection; the tracked-objects facade is the
     * bean qualified as "trackedObjectsService".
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
        TransportProcessManager transportProcessManager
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
    }

    /**
     * Joins the caller's transaction, so the ticket links, tag links and status transitions below
     * commit or roll back together with it.
     */
    @Transactional
    public void updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds(TransportProcess transportProcess) {
        log.debug("#updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds(TransportProcess transportProcess): {}", transportProcess);
        // Read once and passed to every DAO and service call below, so all reads and writes use
        // the same SQL session mode.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        // syncResult runs while the stage is FINALIZATION; the stage is then set to
        // TRANSPORT_PROCESS_COMPLETED, and the method calls syncResult again at the end, after
        // every context status has been updated.
        transportProcess.setStage(TransportProcessStage.FINALIZATION);
        transportProcess.syncResult();
        transportProcess.setStage(TransportProcessStage.TRANSPORT_PROCESS_COMPLETED);

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        // Filled by the loop and read by attachTagsToTargetObjects: this map looks up a source or
        // previous object by id, and the next one links each target tracked object id to that
        // source or previous id.
        Map<String, TrackedObject> idToSourceOrPrevTrackedObject = new HashMap<>();
        Map<String, String> targetTrackedObjectIdToSourceOrPrevTrackedObjectId = new HashMap<>();

        // Replaces the transport's in-memory items with fresh copies from the database before any
        // item status is read below.
        reloadTargetTransportItemsFromDb(transportProcess);

        // Indexes the request's target items by id so each result context can find its item
        // through getTransportItemId.
        Map<String, TransportItem> targetTransportItems = Utils.buildMapFromList(
            transportProcess.getStartTransportProcessRequest().getTargetTransportItems(),
            AbstractEntity::getId,
            TransportItem::getSelf
        );
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            try {
                // A context with no item id cannot be matched to a target item, so it is logged
                // and skipped with its status left unchanged.
                if (objectTransportContext.getTransportItemId() == null) {
                    log.warn("Unexpected state: transport item id is not initialized for object transport context {}", objectTransportContext);
                    continue;
                }
                TransportItem targetTransportItem = targetTransportItems.get(objectTransportContext.getTransportItemId());

                // Imported and already-existing items both get their objects attached to tickets;
                // they differ only in the status shown for the context.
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
                // Contexts handled by another transport add nothing to the tag maps. For the rest,
                // the previous tracked object is preferred over the source object as the donor of
                // tags.
                if (objectTransportContext.getStatus() != TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT) {
                    TrackedObject sourceOrPrevTrackedObject = objectTransportContext.getPrevTrackedObject() != null
                        ? objectTransportContext.getPrevTrackedObject()
                        : objectTransportContext.getSourceTrackedObject();
                    if (sourceOrPrevTrackedObject == null) {
                        log.debug("sourceOrPrevTrackedObject is null for objectTransportContext {}", objectTransportContext);
                        continue;
                    }
                    // Registered even when the item has no target tracked object id, but only
                    // objects that appear as values in the second map are ever read back.
                    idToSourceOrPrevTrackedObject.put(sourceOrPrevTrackedObject.getId(), sourceOrPrevTrackedObject);
                    if (StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                        targetTrackedObjectIdToSourceOrPrevTrackedObjectId.put(
                            targetTransportItem.getTrackedObjectId(),
                            sourceOrPrevTrackedObject.getId()
                        );
                    }
                }
            } catch (Exception ex) {
                // A failure in one context does not stop the loop. That context is marked FAILED
                // and its message is kept, and finishTransportProcess later adds it to the
                // numbered error list.
                log.error("updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds error: ", ex);
                objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }

        // Stays null unless the transport is a CTS child, where it holds the root transport whose
        // objects are searched too.
        Transport ctsRootTransport = null;
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();

        // allMatch over the item statuses: {IMPORTED_SUCCESSFULLY, SKIPPED} gives true, while a
        // single REVERTED or FAILED item gives false. An empty item map also gives true.
        Set<TransportItemStatus> importedOrSkippedStatuses = SetUtils.hashSet(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,

            TransportItemStatus.SKIPPED,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
        );
        boolean transportHasOnlyImportedOrSkippedStatuses = targetTransportItems.values().stream().map(TransportItem::getStatus).allMatch(importedOrSkippedStatuses::contains);

        // Only an IMPORT process whose items all ended imported or skipped may move the transport
        // toward waiting for approval; the transition service decides whether that is needed.
        if (
            transportHasOnlyImportedOrSkippedStatuses &&
                transportProcess.getStartTransportProcessRequest().getTransportProcessType() == TransportProcessType.IMPORT
        ) {
            transportStatusTransitionService.moveTransportToWaitingForApprovalIfNecessary(
                transport,
                targetLandscapeItem,
                transportProcess.getStartTransportProcessRequest().getCreatorUserName()
            );
        }
        // For CTS and file transports, the tracked objects named after the transport's external id
        // on the target agent are attached to every ticket of the transport; a CTS child also
        // brings in the objects found for its root transport.
        if (Arrays.asList(TransportType.CTS_ROOT, TransportType.CTS_CHILD, TransportType.FILE).contains(transport.getTransportType())) {
            List<TrackedObject> transportTrackedObjects = searchTransportTrackedObjects(transport, targetLandscapeItem.getAgentId(), batchMode);
            if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                ctsRootTransport = transport.getRootTransport();

                transportTrackedObjects.addAll(searchTransportTrackedObjects(ctsRootTransport, targetLandscapeItem.getAgentId(), batchMode));
            }

            // Nothing is attached when neither search found an object; otherwise every ticket
            // receives the same id list, with ticket status and license checks turned off.
            if (CollectionUtils.isNotEmpty(transportTrackedObjects)) {
                for (Ticket ticket : transport.getTickets()) {
                    ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                        AttachTrackedObjectsRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .ticketId(ticket.getId())
                            .trackedObjectIds(Utils.getValuesList(transportTrackedObjects, AbstractEntity::getId))
                            .validateTicketStatus(false)
                            .validateObjectLicense(false)
                            .useLatestVersions(true)
                            .build(),
                        batchMode
                    );
                }
            }
        }

        // Tags are copied only after the loop above has filled both maps. The imported/reverted
        // transition and the final syncResult come last, so they see the statuses set here.
        attachTagsToTargetObjects(transport, idToSourceOrPrevTrackedObject, targetTrackedObjectIdToSourceOrPrevTrackedObjectId, batchMode);
        transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(
            transport,
            transportProcess.getOrganizationId(),
            transportProcess.getStartTransportProcessRequest().getCreatorUserName(),
            transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId()
        );
        transportProcess.syncResult();
    }

    /**
     * Rebuilds the transport's item list in its original order. Each item whose id came back from
     * the database is swapped for the loaded copy; any item not returned keeps its in-memory
     * instance.
     */
    private void reloadTargetTransportItemsFromDb(TransportProcess transportProcess) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        List<String> targetTransportItemIds = transportProcess.getStartTransportProcessRequest().getTargetTransportItems().stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        Map<String, TransportItem> targetTransportItemsLoadedFromDb = transportDao.getTransportItemsByIds(
            targetTransportItemIds,
            transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession()
        ).stream()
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
     * Runs in its own new transaction, suspending any caller's. Camel binds the request id from
     * the message body and the error text from the "errorMessage" header. An unknown request id
     * does nothing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcessIfRegistered(@Body String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#finishTransportProcessByRequestId(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        transportProcessManager.getTransportProcess(requestId)
            .ifPresent(transportProcess -> finishTransportProcess(transportProcess, errorMessage));
    }

    /**
     * Also runs in a new transaction, so the finish data is committed separately from the caller's
     * transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcess(@Body TransportProcess transportProcess, @Header("errorMessage") String errorMessage) {
        log.debug("#finishTransportProcess(TransportProcess transportProcess, String errorMessage): {}, {}", transportProcess, errorMessage);
        try {
            transportProcess.setFinished(true);
            transportProcess.setEndTime(new Date());
            // Duration is end minus start in milliseconds; it needs a start time set on the
            // process.
            transportProcess.setDuration(transportProcess.getEndTime().getTime() - transportProcess.getStartTime().getTime());
            // Builds the overall error text. With header "timeout" and two failed contexts A and
            // B, the text is "timeout\n1. A: x\n2. B: y\n". With no header and no context errors,
            // the text is empty and stored as null.
            StringBuilder totalErrorMessageBuilder = new StringBuilder();
            if (errorMessage != null) {
                totalErrorMessageBuilder.append(errorMessage).append("\n");
            }
            int errorNumber = 1;
            for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
                if (objectTransportContext.getErrorMessage() != null) {
                    totalErrorMessageBuilder.append(
                        String.format("%d. %s: %s\n", errorNumber, objectTransportContext.getSourceTrackedObjectName(), objectTransportContext.getErrorMessage())
                    );
                    errorNumber++;
                }
            }
            String totalErrorMessage = totalErrorMessageBuilder.toString();
            transportProcess.setErrorMessage(StringUtils.isNotEmpty(totalErrorMessage) ? totalErrorMessage : null);
            // Must run after setErrorMessage, because the trace payload and the transport's stored
            // error message both read it.
            saveTransportTracesAndProcessInfo(transportProcess);
        } finally {
            transportProcess.syncResult();
            transportProcessManager.unregisterTransportProcess(transportProcess.getStartTransportProcessRequest().getTransport());
        }
    }

    /**
     * Called once per context. For each ticket of the transport, it collects the names of the
     * ticket's tracked objects, grouped by agent id. For file-transport object types it also adds
     * the names from their XI reference metadata. The target object is attached to a ticket only
     * when the source agent and source object name appear in that ticket's set.
     */
    private void attachObjectsToTicket(
        ObjectTransportContext resultItem,
        TransportItem transportItem,
        Transport transport,
        boolean batchMode
    ) {
        Map<String, Map<String, Set<String>>> ticketIdToAgentIdToObjectNamesSetMapMap = new HashMap<>();
        for (Ticket ticket : transport.getTickets()) {
            List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.getTrackedObjectsByTicketId(ticket.getId(), transport.getOrganizationId());
            Map<String, Set<String>> agentIdToObjectNamesSetMap = new HashMap<>();
            for (TrackedObject trackedObject : trackedObjects) {
                // Creates the name set the first time an agent id is seen, so the add on the
                // following lines always finds a set.
                if (!agentIdToObjectNamesSetMap.containsKey(trackedObject.getAgentId())) {
                    agentIdToObjectNamesSetMap.put(trackedObject.getAgentId(), new HashSet<>());
                }
                agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(trackedObject.getName());

                if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    for (XiReferenceMetadata xiReferenceMetadata : trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList()) {
                        agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(xiReferenceMetadata.getName());
                    }
                }
            }
            ticketIdToAgentIdToObjectNamesSetMapMap.put(ticket.getId(), agentIdToObjectNamesSetMap);
        }

        for (Ticket ticket : transport.getTickets()) {
            Map<String, Set<String>> agentIdToObjectNamesSetMap = ticketIdToAgentIdToObjectNamesSetMapMap.get(ticket.getId());
            if (
                agentIdToObjectNamesSetMap.containsKey(resultItem.getSourceAgentId())
                    && agentIdToObjectNamesSetMap.get(resultItem.getSourceAgentId()).contains(resultItem.getSourceTrackedObjectName())
            ) {
                // Along with the target tracked object, any latest transport configuration objects
                // named "<landscape name> - <source object name>" on the source agent are attached
                // in the same request.
                List<TrackedObject> transportConfigurationTrackedObjects = searchTransportConfigurationTrackedObjects(resultItem, transport, batchMode);
                List<String> trackedObjectIdsToAttachToTicket = Utils.getValuesList(transportConfigurationTrackedObjects, AbstractEntity::getId);
                trackedObjectIdsToAttachToTicket.add(transportItem.getTrackedObjectId());

                ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                    AttachTrackedObjectsRequest.builder()
                        .organizationId(transport.getOrganizationId())
                        .ticketId(ticket.getId())
                        .trackedObjectIds(trackedObjectIdsToAttachToTicket)
                        .objectsToAttachAreFromTargetTransportItems(true)
                        .validateTicketStatus(false)
                        .validateObjectLicense(false)
                        .useLatestVersions(!Platform.PRO.equals(transport.getLandscape().getPlatform()) || transport.getLandscape().isUseIntegratedTransportManagement())
                        .build(),
                    batchMode
                );
            }
        }
    }

    /**
     * Removes the source tracked object from every ticket of the transport. It is used when a
     * revert deleted the object from the target and no target tracked object remains.
     */
    private void detachDeletedObjectsFromTickets(ObjectTransportContext resultItem, Transport transport, boolean batchMode) {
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
     * Finds the latest tracked objects on the source agent whose name is the landscape name and
     * the source object name joined by " - ", e.g. "QA - OrderFlow".
     */
    private List<TrackedObject> searchTransportConfigurationTrackedObjects(ObjectTransportContext resultItem, Transport transport, boolean batchMode) {
        String transportConfigurationTrackedObjectName = String.format("%s - %s", transport.getLandscape().getName(), resultItem.getSourceTrackedObjectName());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(resultItem.getSourceAgentId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(transportConfigurationTrackedObjectName));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Finds the latest tracked objects with the transport object name built from the transport's
     * external id on the given agent; the caller passes the target landscape item's agent id.
     */
    private List<TrackedObject> searchTransportTrackedObjects(Transport transport, String agentId, boolean batchMode) {
        String transportTrackedObjectName = TransportObject.buildTransportObjectName(transport.getExternalId(), true);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(transportTrackedObjectName));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * The tag ids for each target object are the source or previous object's non-technical tag ids
     * plus the tag id of every successor landscape's source item. For example, if the source has
     * non-technical t1 and technical t2 and one successor is tagged s1, then t1 and s1 are linked
     * to the target object's group.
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
        List<String> successorLandscapeTagIds = landscapeWithSuccessors.getSuccessors()
            .stream()
            .map(successorLandscape -> successorLandscape.getSourceLandscapeItem().getTagId())
            .collect(Collectors.toList());

        // initTags runs on all collected source or previous objects before the loop reads getTags
        // on them.
        trackedObjectsServiceFacade.initTags(new ArrayList<>(idToSourceOrPrevTrackedObject.values()), transport.getOrganizationId(), batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        // Only target ids recorded in the loop of the calling method are searched, so each found
        // object has an entry in the id map.
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(targetTrackedObjectIdToSourceOrPrevTrackedObjectId.keySet()));
        List<TrackedObject> targetTrackedObjects = trackedObjectsServiceFacade.searchByCriteria(trackedObjectSearchCriteria, false, batchMode);

        for (TrackedObject targetTrackedObject : targetTrackedObjects) {
            String sourceOrPrevTrackedObjectId = targetTrackedObjectIdToSourceOrPrevTrackedObjectId.get(targetTrackedObject.getId());
            TrackedObject sourceOrPrevTrackedObject = idToSourceOrPrevTrackedObject.get(sourceOrPrevTrackedObjectId);
            List<Tag> tags = sourceOrPrevTrackedObject.getTags().stream().filter(tag -> !tag.isTechnical()).collect(Collectors.toList());
            List<String> tagIds = Utils.getValuesList(tags, AbstractEntity::getId);
            tagIds.addAll(successorLandscapeTagIds);

            // A link call is skipped only when there are no non-technical tags and no successor
            // tags, and links are made to the target object's group rather than the object itself.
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
     * Writes the trace blob and the process info onto the transport. Any exception is logged as a
     * warning and swallowed, so finishing goes on to its finally block. Because both steps share
     * one try, a failure while writing traces also skips the transport update.
     */
    private void saveTransportTracesAndProcessInfo(TransportProcess transportProcess) {
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        try {
            // Trace text is written only when there are progress logs: the logs are joined one per
            // line, followed by the error message if there is one.
            if (!transportProcess.getProgressLogs().isEmpty()) {
                StringBuilder tracesPayload = new StringBuilder();
                tracesPayload.append(StringUtils.join(transportProcess.getProgressLogs(), "\n"));
                if (StringUtils.isNotEmpty(transportProcess.getErrorMessage())) {
                    tracesPayload.append("\n").append(transportProcess.getErrorMessage()).append("\n");
                }

                // An existing trace blob is decompressed and the new text is appended after a
                // dashed separator, then recompressed and updated. Otherwise a new compressed
                // entry is created and its id is stored in the transport's additional data.
                if (transport.getDeserializedAdditionalData().getTraceId() != null) {
                    BlobStoreEntry transportTracesEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                        transport.getDeserializedAdditionalData().getTraceId(),
                        transport.getOrganizationId(),
                        batchMode
                    );
                    transportTracesEntry.decompress();
                    String updatedPayload = new String(transportTracesEntry.getPayload(), StandardCharsets.UTF_8)
                        + "\n\n----------------------------------------------------------------------------------------------------\n\n"
                        + tracesPayload;
                    transportTracesEntry.setPayload(updatedPayload.getBytes(StandardCharsets.UTF_8));
                    transportTracesEntry.compress();
                    blobStoreEntryDao.update(transportTracesEntry, batchMode);
                } else {
                    BlobStoreEntry transportTracesEntry = createTransportTracesBlobStoreEntry(transport, tracesPayload.toString().getBytes(StandardCharsets.UTF_8));
                    transport.getDeserializedAdditionalData().setTraceId(transportTracesEntry.getId());
                    blobStoreEntryDao.insert(transportTracesEntry, batchMode);
                }
            }
            // The transport is updated last, so the new trace id, the import info and the process
            // error message are serialized and saved in one write.
            transport.updateImportProcessInfoOnImportFinish(transportProcess.getStartTransportProcessRequest().isRollback());
            transport.getDeserializedAdditionalData().setTransportProcessErrorMessage(transportProcess.getErrorMessage());
            transport.serializeAdditionalData();
            transportDao.update(transport, batchMode);
        } catch (Exception ex) {
            log.warn("Couldn't save traces for transport " + transport.getTechnicalTransportId(), ex);
        }
    }

    /**
     * Builds a TRANSPORT_TRACES entry created by "SYSTEM" and named "<technical transport
     * id>-traces" with extension "txt". It compresses the payload before serializing the
     * additional data, and may throw IOException, which the caller catches.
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
}
