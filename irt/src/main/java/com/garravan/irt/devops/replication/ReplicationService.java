/*
 * Replicates synchronized tracked objects to CPI binary landscapes that have replication enabled.
 * processReplication checks the replication license, picks the landscapes and removes draft
 * objects once for all of them. Then, for each landscape, it removes objects blocked by denying
 * rules, creates a ticket with the remaining ids and starts transport creation for that ticket.
 * Per-landscape state travels in a ReplicationContext, and createTicket must run before
 * prepareTransport because prepareTransport reads the ticket id that createTicket stores. Skips,
 * progress and failures are reported by publishing ReplicationEvent instances rather than by
 * return values.
 */
package com.garravan.irt.devops.replication;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.event.ReplicationEvent;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.service.LicenseService;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ReplicationService {

    private final LandscapeDao landscapeDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectsServiceFacade trackedObjectsService;

    private final TicketCreationService ticketCreationService;

    private final TicketStatusTransitionService ticketStatusTransitionService;

    private final DenyingRulesFilteringService denyingRulesFilteringService;

    private final LicenseService licenseService;

    private final CreateTransportsProcessApi createTransportsProcessApi;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * With dontThrowLicenceError true, a license that is expired or not set ends the call quietly;
     * otherwise the LicenseException reaches the caller. The skipDraftVersions step changes the id
     * list of the caller's request.
     */
    public void processReplication(ReplicationRequest request, boolean dontThrowLicenceError) {
        log.debug("#processReplication: request={}, dontThrowLicenceError={}", request, dontThrowLicenceError);
        // Always false here, so every DAO and service call in this run uses the non-batch session.
        boolean batchMode = false;
        try {
            licenseService.validateReplicationLicenseEndDate(request.getOrganizationId(), batchMode);
        } catch (LicenseException ex) {
            if (dontThrowLicenceError) {
                log.debug("Replication license is expired or not set, processing will be skipped");
                return;
            }
            throw ex;
        }

        // An explicit landscape id that matches nothing throws here; this happens outside the
        // per-landscape try block, so the exception reaches the caller.
        List<Landscape> landscapes = lookupLandscapesToProcess(request, batchMode);
        if (landscapes.isEmpty()) {
            log.debug("No matching CPI binary landscapes found with source agent id '{}' and enabled replication", request.getAgentId());
            return;
        }

        // This list is shared by every landscape below, and skipDraftVersions has already narrowed
        // request's ids to match it.
        List<TrackedObject> nonDraftTrackedObjects = skipDraftVersions(request);
        // This covers both an empty input list and one made up only of drafts (or of ids that were
        // not found), because skipDraftVersions leaves an empty list untouched.
        if (request.getTrackedObjectIds().isEmpty()) {
            log.debug("Skipping execution of replication for request {} because object ids are empty after filtering of draft versions", request);
            applicationEventPublisher.publishEvent(ReplicationEvent.skipped(request.getOrganizationId(),
                null, "Replication is skipped because all objects are draft versions"));
            return;
        }
        trackedObjectsService.initTags(nonDraftTrackedObjects, request.getOrganizationId(), batchMode);

        landscapes.forEach(landscape -> {
            // Each context gets request.clone() instead of request, because skipDeniedObjects
            // replaces the id list on the context's request with the subset allowed for that
            // landscape.
            ReplicationContext replicationContext = new ReplicationContext(request.clone(), landscape, batchMode);

            // Any exception from one landscape is logged and published as a failed event, and the
            // loop goes on with the next landscape.
            try {
                skipDeniedObjects(replicationContext, nonDraftTrackedObjects);

                if (replicationContext.getReplicationRequest().getTrackedObjectIds().isEmpty()) {
                    log.debug("Skipping execution of replication for request {} on landscape {} because object ids are empty after filtering of denied objects",
                        replicationContext.getReplicationRequest(), landscape.getName()
                    );
                    applicationEventPublisher.publishEvent(ReplicationEvent.skipped(replicationContext.getReplicationRequest().getOrganizationId(),
                        replicationContext.getReplicationProcessId(),
                        String.format("Replication %s is skipped for landscape %s because all objects were filtered out by denying rules",
                            replicationContext.getReplicationProcessId(),
                            landscape.getName()
                        )
                    ));
                    return;
                }

                processReplicationForLandscape(replicationContext);
            } catch (Exception ex) {
                String errorMessage = String.format("Couldn't process replication for landscape %s in scope of replication process %s: %s",
                    landscape.getName(),
                    replicationContext.getReplicationProcessId(),
                    ex.getMessage()
                );
                log.error(errorMessage, ex);
                applicationEventPublisher.publishEvent(ReplicationEvent.failed(request.getOrganizationId(),
                    replicationContext.getReplicationProcessId(),
                    errorMessage,
                    ex
                ));
            }
        });
    }

    /**
     * When the request names a landscape, only that landscape is used and no duplicate-target
     * check is applied. Otherwise every matching landscape for the source agent is used, minus
     * those whose first target system repeats.
     */
    private List<Landscape> lookupLandscapesToProcess(ReplicationRequest request, boolean batchMode) {
        List<Landscape> landscapes;
        if (request.getLandscapeId() != null) {
            landscapes = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(request.getOrganizationId())
                    .landscapeIds(Collections.singletonList(request.getLandscapeId()))
                    .binaryLandscape(true)
                    .enableReplication(true)
                    .build(),
                batchMode
            );
            if (landscapes.isEmpty()) {
                throw new ApplicationException(String.format("Couldn't find CPI binary landscape with enabled replication by id %s", request.getLandscapeId()));
            }
        } else {
            landscapes = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(request.getOrganizationId())
                    .binaryLandscape(true)
                    .enableReplication(true)
                    .sourceAgentId(request.getAgentId())
                    .build(),
                batchMode
            );
            landscapes = skipLandscapesThatHaveDuplicatedTargetSystems(landscapes);
        }
        return landscapes;
    }

    /**
     * The filtering service gets a copy of the shared list, so anything it changes in its argument
     * does not reach the list used for later landscapes. It returns the objects that are denied,
     * not the ones that are kept.
     */
    private void skipDeniedObjects(ReplicationContext replicationContext, List<TrackedObject> nonDraftTrackedObjects) {
        List<TrackedObject> filteredOutTrackedObjects = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
            new ArrayList<>(nonDraftTrackedObjects),
            null,
            replicationContext.getLandscape(),
            replicationContext.isUseSqlBatchSession()
        );
        // If nothing is denied, the cloned request keeps the full non-draft id list and no
        // progress event is sent.
        if (filteredOutTrackedObjects.isEmpty()) {
            return;
        }
        applicationEventPublisher.publishEvent(ReplicationEvent.progress(replicationContext.getReplicationRequest().getOrganizationId(),
            replicationContext.getReplicationProcessId(),
            String.format("%d synchronized tracked objects were filtered out after applying denying rules", filteredOutTrackedObjects.size())
        ));
        // The denied objects are matched to the request's ids by entity id. For example, ids [a,
        // b, c] with b denied leave [a, c].
        Set<String> filteredOutTrackedObjectIds = Utils.getValuesSet(filteredOutTrackedObjects, AbstractEntity::getId);
        replicationContext.getReplicationRequest().setTrackedObjectIds(
            replicationContext.getReplicationRequest().getTrackedObjectIds().stream()
                .filter(trackedObjectId -> !filteredOutTrackedObjectIds.contains(trackedObjectId))
                .toList()
        );
    }

    /**
     * The order matters: prepareTransport starts transport creation for the ticket whose id
     * createTicket stores in the context.
     */
    private void processReplicationForLandscape(ReplicationContext replicationContext) {
        log.debug("#processReplicationForLandscape: replicationContext={}", replicationContext);

        createTicket(replicationContext);
        prepareTransport(replicationContext);
    }

    /**
     * Any failure, including an event-publishing failure, is wrapped in an ApplicationException
     * with the prefix "Couldn't create ticket". processReplication catches that exception for the
     * current landscape.
     */
    private void createTicket(ReplicationContext replicationContext) {
        log.debug("Creating ticket for replication");

        try {
            CreateTicketRequestV1 createTicketRequest = new CreateTicketRequestV1();
            createTicketRequest.setName("Replication of changes in " + replicationContext.getLandscape().getSourceAgentSystemId());
            createTicketRequest.setLandscapeId(replicationContext.getLandscape().getId());
            //have to send object ids because some of them can be filtered by denying rules
            createTicketRequest.setTrackedObjectIds(replicationContext.getReplicationRequest().getTrackedObjectIds());

            Ticket createdTicket = ticketCreationService.createTicket(
                createTicketRequest,
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getLandscape().getOrganizationId()
            );

            applicationEventPublisher.publishEvent(ReplicationEvent.progress(replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationProcessId(),
                String.format("Ticket %s was created in scope of replication process %s", createdTicket.getTechnicalTicketId(), replicationContext.getReplicationProcessId())
            ));

            // The context stores the internal entity id; the technical ticket id is used only in
            // the progress message above.
            replicationContext.setCreatedTicketId(createdTicket.getId());
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't create ticket: %s", ex.getMessage()), ex);
        }
    }

    /**
     * This relies on createdTicketId having been set by createTicket. It moves that one ticket
     * into transport status, collects the resulting transport-creation requests and hands them to
     * the create-transports process together with this run's replication process id.
     */
    private void prepareTransport(ReplicationContext replicationContext) {
        log.debug("Preparing transport for replication");

        try {
            List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.setStatusInTransportAndPrepareRequestsForTransportStarting(
                new StartTransportsForTicketsRequest(Collections.singletonList(replicationContext.getCreatedTicketId()), false),
                replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                false,
                replicationContext.isUseSqlBatchSession()
            );

            String createTransportsRequestId = createTransportsProcessApi.createTransportsForReplication(
                createTransportRequests,
                replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getReplicationProcessId()
            );
            log.debug("create transports process was started: {}", createTransportsRequestId);
        } catch (Exception ex) {
            // Failures are wrapped with the prefix "Couldn't prepare transport", so the failed
            // event shows which step broke.
            throw new ApplicationException(String.format("Couldn't prepare transport: %s", ex.getMessage()), ex);
        }
    }

    /**
     * Keeps the first landscape found for each first target system id, in search order, and
     * reports every later one as skipped. For example, L1 to T1, L2 to T2, L3 to T1 gives [L1,
     * L2]. Because HashMap accepts a null key, landscapes with no first target id also count as
     * duplicates of each other.
     */
    private List<Landscape> skipLandscapesThatHaveDuplicatedTargetSystems(List<Landscape> landscapes) {
        // This map is changed inside the filter lambda, which works only because the stream is
        // sequential.
        Map<String, Landscape> targetSystemIdToLandscape = new HashMap<>();
        return landscapes.stream()
            //landscape with several target systems should be allowed but landscapes with the same first target system - shouldn't
            .filter(landscape -> {
                if (targetSystemIdToLandscape.containsKey(landscape.getFirstTargetAgentSystemId())) {
                    Landscape landscapeWithSameTargetSystem = targetSystemIdToLandscape.get(landscape.getFirstTargetAgentSystemId());
                    String warnMessage = String.format(
                        "Replication will be skipped for landscape %s because there is another landscape %s with same target system id %s",
                        landscape.getName(),
                        landscapeWithSameTargetSystem.getName(),
                        landscape.getFirstTargetAgentSystemId()
                    );
                    log.warn(warnMessage);
                    // The skipped event has no process id, since no ReplicationContext exists yet
                    // for this landscape.
                    applicationEventPublisher.publishEvent(ReplicationEvent.skipped(landscape.getOrganizationId(), null, warnMessage));
                    return false;
                } else {
                    targetSystemIdToLandscape.put(landscape.getFirstTargetAgentSystemId(), landscape);
                    return true;
                }
            })
            .toList();
    }

    /**
     * Loads the requested objects and overwrites the request's id list with the ids of the
     * non-draft objects found. Ids with no stored object therefore drop out too. The overwritten
     * list keeps the order returned by the DAO.
     */
    private List<TrackedObject> skipDraftVersions(ReplicationRequest request) {
        // An empty id list returns at once without a query, and the request is left as it is.
        if (request.getTrackedObjectIds().isEmpty()) {
            return Collections.emptyList();
        }

        List<TrackedObject> nonDraftTrackedObjects = filterNonDraftVersions(
            trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(request.getOrganizationId())
                    .trackedObjectIds(request.getTrackedObjectIds())
                    .build()
            )
        );
        request.setTrackedObjectIds(
            nonDraftTrackedObjects.stream().map(AbstractEntity::getId).toList()
        );
        return nonDraftTrackedObjects;
    }

    private List<TrackedObject> filterNonDraftVersions(List<TrackedObject> trackedObjects) {
        // The check is exact and case-sensitive against "Draft", so an object whose version is
        // null or differently cased counts as non-draft.
        return trackedObjects.stream().filter(trackedObject -> !"Draft".equals(trackedObject.getVersion())).toList();
    }
}
