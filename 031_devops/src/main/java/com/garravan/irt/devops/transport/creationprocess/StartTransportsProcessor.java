/*
 * Handles the steps of a transport creation run that a Camel route invokes, with inputs bound from
 * exchange headers and body. The run's progress is a StartTransportsResult kept in the Hazelcast
 * map "startTransportsResultMap" under the run's request id, and each child creation outcome is a
 * CreateTransportResult in "createTransportResultMap" under the child's request id. Registration
 * must come first because it stores the entry that the other methods read. After registration,
 * finished child events add ids under a map-based lock helper, and the run ends either in success
 * or in a rollback. The rollback resets tickets and deletes any created transports.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.transport.TransportDeletionService;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.LicenseService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class StartTransportsProcessor {

    private final TicketMapper ticketMapper;
    private final TicketDao ticketDao;
    private final TransportDeletionService transportDeletionService;
    private final LicenseService licenseService;
    /**
     * Both result maps are looked up by name on every call instead of being held in fields, so
     * each method sees the instance's current map.
     */
    private final HazelcastInstance hazelcastInstance;

    public StartTransportsProcessor(TicketMapper ticketMapper,
                                    TicketDao ticketDao,
                                    TransportDeletionService transportDeletionService,
                                    LicenseService licenseService,
                                    HazelcastInstance hazelcastInstance) {
        this.ticketMapper = ticketMapper;
        this.ticketDao = ticketDao;
        this.transportDeletionService = transportDeletionService;
        this.licenseService = licenseService;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Builds the run's result in stage START_TRANSPORT_IN_PROGRESS, links every child request to
     * this run, stores the entry, and only then checks licenses; a licensing failure propagates
     * out of this method as an exception.
     */
    public StartTransportsResult registerNewStartTransportsProcess(@Header("requestId") String requestId,
                                                                   @Header("organizationId") String organizationId,
                                                                   @Body StartTransportsRequest startTransportsRequest) {
        log.debug("#registerNewStartTransportsProcess(String requestId, String organizationId, StartTransportRequest startTransportRequest): {}, {}, {}",
            requestId, organizationId, startTransportsRequest);
        StartTransportsResult startTransportsResult = new StartTransportsResult(requestId, organizationId);
        startTransportsResult.setInitialRequest(startTransportsRequest);
        startTransportsResult.setStage(StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");

        List<CreateTransportRequest> createTransportRequests = startTransportsRequest.getCreateTransportRequests();
        // Each child gets the parent id so its finished event can find this entry later, and its
        // own request id is recorded as related; an empty list registers a run with no children.
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            createTransportRequest.setStartTransportRequestId(requestId);
            startTransportsResult.getRelatedTransportCreationRequestIds().add(createTransportRequest.getRequestId());
        }

        // The entry is stored before license validation so that rollbackTransportsAndTickets,
        // which fetches it by request id, finds it even when validation below throws.
        startTransportsResultMap.put(requestId, startTransportsResult);

        doLicenseValidations(createTransportRequests, organizationId);

        return startTransportsResult;
    }

    /**
     * Records one child creation as finished on its parent run and returns the parent entry as
     * read back from the map afterwards.
     */
    public StartTransportsResult processTransportCreationFinishedEvent(@Body CreateTransportResult createTransportResult) {
        log.debug("#processTransportCreationFinishedEvent(CreateTransportResult createTransportResult): {}", createTransportResult);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        String startTransportRequestId = createTransportResult.getInitialRequest().getStartTransportRequestId();
        // The update runs through the helper with a five-minute wait and separate messages for a
        // lock timeout and for interruption, since several child events may update the same parent
        // entry.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            startTransportsResultMap,
            startTransportRequestId,
            (resultEntryObject, synchronizedMap) -> {
                StartTransportsResult resultEntry = (StartTransportsResult) resultEntryObject;
                resultEntry.getFinishedTransportCreationRequestIds().add(createTransportResult.getRequestId());
                // The modified entry is written back with put, so the added id is stored in the
                // map.
                startTransportsResultMap.put(startTransportRequestId, resultEntry);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for StartTransportsResult %s while processing transport creation finished event. Time elapsed.", startTransportRequestId),
            String.format("Interrupted exception occurred while processing transport creation finished event. StartTransportsResult request id: %s.", startTransportRequestId)
        );

        // Re-reading after the callback returns the stored state, which can include ids added by
        // other finished events, rather than only this event's change.
        StartTransportsResult startTransportsResult = startTransportsResultMap.get(startTransportRequestId);
        return startTransportsResult;
    }

    /**
     * Decides the run's outcome from the stored child results. It either marks the run
     * STARTED_SUCCESSFULLY with the distinct created transport ids, or throws with every child
     * error message.
     */
    @Transactional
    public StartTransportsResult finishStartTransportsOperation(@Body StartTransportsResult startTransportsResult) {
        log.debug("#finishStartTransportsOperation(StartTransportsResult startTransportsResult): {}", startTransportsResult);
        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        List<CreateTransportRequest> createTransportRequests = startTransportsResult.getInitialRequest().getCreateTransportRequests();
        boolean allTransportsCreatedSuccessfully = true;
        List<String> errorMessages = new ArrayList<>();
        // With no child requests there is nothing to check, so the run is finished and stored as
        // successful straight away.
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            log.debug("createTransportRequests is empty for StartTransportsRequest {}", startTransportsResult.getRequestId());
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            finishStartTransportResult(startTransportsResult);
            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
            return startTransportsResult;
        }

        // A HashSet drops repeated transport ids; ids from children that failed are still gathered
        // but only used on success.
        Set<String> createdTransportIds = new HashSet<>();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            // Any stage other than CREATED_SUCCESSFULLY fails the whole run, and that child's
            // error message is kept for the exception.
            if (!CreateTransportResult.Stage.CREATED_SUCCESSFULLY.equals(createTransportResult.getStage())) {
                allTransportsCreatedSuccessfully = false;
                errorMessages.add(createTransportResult.getErrorMessage());
            }

            if (StringUtils.isNotBlank(createTransportResult.getCreatedTransportId())) {
                createdTransportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        if (allTransportsCreatedSuccessfully) {
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            startTransportsResult.setCreatedTransportIds(new ArrayList<>(createdTransportIds));
            finishStartTransportResult(startTransportsResult);
            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
            return startTransportsResult;
        } else {
            // Messages are joined with ";" plus a line break, so errors "A" and "B" give "Error
            // messages:" then "A;" and "B" on separate lines; the map entry is not updated on this
            // path.
            throw new ApplicationException(String.format("Error messages:%n%s", StringUtils.join(errorMessages, ";" + System.lineSeparator())));
        }
    }

    /**
     * Checks licenses for each child request according to the ticket types it contains. End-date
     * checks run at most once per license type per call, while object-level checks run for every
     * request that has tickets of that type.
     */
    private void doLicenseValidations(List<CreateTransportRequest> createTransportRequests, String organizationId) {
        // Always false here and passed unchanged to every license check.
        boolean batchMode = false;

        // These flags persist across the loop, so three requests with development tickets give one
        // DevOps end-date check but three object checks.
        boolean devOpsLicenseEndDateAlreadyValidated = false;
        boolean migrationLicenseEndDateAlreadyValidated = false;
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            boolean hasDevelopmentTickets = false;
            boolean hasMigrationTickets = false;
            // Object ids tracked directly on the request are merged with the lists under each CTS
            // child, and all of them are checked together.
            List<String> trackedObjectIds = new ArrayList<>();
            trackedObjectIds.addAll(createTransportRequest.getTrackedObjectIds());
            for (List<String> trackedObjectIdsRelatedToCtsChild : createTransportRequest.getCtsChildIdToTrackedObjectIds().values()) {
                trackedObjectIds.addAll(trackedObjectIdsRelatedToCtsChild);
            }

            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
            // Tickets are searched within the organization by the request's ticket ids; ticket
            // types other than DEVELOPMENT and MIGRATION trigger no check.
            List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
            for (Ticket ticket : tickets) {
                if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                    hasDevelopmentTickets = true;
                } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                    hasMigrationTickets = true;
                }
            }

            // A request with both development and migration tickets is checked under both license
            // types with the same object list.
            if (hasDevelopmentTickets) {
                if (!devOpsLicenseEndDateAlreadyValidated) {
                    licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
                    devOpsLicenseEndDateAlreadyValidated = true;
                }
                licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    trackedObjectIds,
                    TicketType.DEVELOPMENT,
                    createTransportRequest.getLandscapeId(),
                    organizationId,
                    batchMode
                );
            }

            if (hasMigrationTickets) {
                if (!migrationLicenseEndDateAlreadyValidated) {
                    licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
                    migrationLicenseEndDateAlreadyValidated = true;
                }
                licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                    trackedObjectIds,
                    TicketType.MIGRATION,
                    createTransportRequest.getLandscapeId(),
                    organizationId,
                    batchMode
                );
            }
        }
    }

    /**
     * Marks the run FAILED with the given message. It sets every ticket of every child request
     * back to IN_DEVELOPMENT, deletes the transports recorded in child results, then finishes and
     * stores the entry.
     */
    @Transactional
    public void rollbackTransportsAndTickets(@Header("requestId") String requestId,
                                             @Header("errorMessage") String errorMessage) {
        log.debug("#rollbackTransportsAndTickets(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        // Relies on the entry stored at registration; the map is read by the header request id.
        StartTransportsResult startTransportsResult = startTransportsResultMap.get(requestId);
        List<CreateTransportRequest> createTransportRequests = startTransportsResult.getInitialRequest().getCreateTransportRequests();
        List<String> ticketIds = new ArrayList<>();
        List<String> transportIds = new ArrayList<>();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            ticketIds.addAll(createTransportRequest.getTicketIds());
            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            // Children without a stored result are skipped, so only transports that have a
            // recorded result are deleted.
            if (createTransportResult != null) {
                transportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        // Stage and message are set on the local object only; they reach the map at the final put,
        // after tickets and transports are handled.
        startTransportsResult.setStage(StartTransportsResult.Stage.FAILED);
        startTransportsResult.setErrorMessage(errorMessage);

        log.debug("Deleting Transports and rolling back Tickets related to StartTransportsRequest {}", startTransportsResult.getRequestId());
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(startTransportsResult.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        // Each matching ticket is updated one by one through the mapper inside this method's
        // transaction.
        for (Ticket ticket : tickets) {
            ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
            ticketMapper.update(ticket);
        }

        // Deletion is skipped when no child result exists, which avoids a call with an empty list.
        if (CollectionUtils.isNotEmpty(transportIds)) {
            transportDeletionService.deleteTransports(transportIds, true, startTransportsResult.getOrganizationId());
        }

        finishStartTransportResult(startTransportsResult);
        startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
    }

    /**
     * Marks the result finished and stamps the end time; it relies on startTime already being set.
     */
    private void finishStartTransportResult(StartTransportsResult startTransportsResult) {
        startTransportsResult.setFinished(true);
        startTransportsResult.setEndTime(new Date());
        // Duration is in milliseconds: a start at 1000 ms and an end at 4500 ms give 3500.
        startTransportsResult.setDuration(startTransportsResult.getEndTime().getTime() - startTransportsResult.getStartTime().getTime());
    }
}
