/*
 * Coordinates one batch of transport creations through a cluster-shared Hazelcast map,
 * "startTransportsResultMap", keyed by the parent request id. Registration stores an in-progress
 * result that lists each child creation request id, then checks licenses. Each finished child is
 * recorded under a lock until the finished ids match the listed ones. The finish step then reads
 * the per-child results from "createTransportResultMap" and either marks success or publishes a
 * failure and throws. Rollback resets the tickets and deletes the created transports. Registration
 * must run first, because every later step reads the map entry it puts.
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
import com.garravan.irt.devops.transport.creationprocess.api.event.TransportsCreationCompletedEvent;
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

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this bean under the default name startTransportsProcessor, and the Camel routes
 * call its methods by that name.
 */
@Service
public class StartTransportsProcessor {

    private static final Logger log = LoggerFactory.getLogger(StartTransportsProcessor.class);

    private final TicketMapper ticketMapper;

    private final TicketDao ticketDao;

    private final TransportDeletionService transportDeletionService;

    private final LicenseService licenseService;

    private final ApplicationEventPublisher applicationEventPublisher;

    private final HazelcastInstance hazelcastInstance;

    public StartTransportsProcessor(
        TicketMapper ticketMapper,
        TicketDao ticketDao,
        TransportDeletionService transportDeletionService,
        LicenseService licenseService,
        ApplicationEventPublisher applicationEventPublisher,
        HazelcastInstance hazelcastInstance
    ) {
        this.ticketMapper = ticketMapper;
        this.ticketDao = ticketDao;
        this.transportDeletionService = transportDeletionService;
        this.licenseService = licenseService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * The ids come from Camel headers and the request from the message body. The returned result
     * becomes the body that the queued route works on.
     */
    public StartTransportsResult registerNewStartTransportsProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("replicationProcessId") String replicationProcessId,
        @Body StartTransportsRequest startTransportsRequest
    ) {
        log.debug(
            "#registerNewStartTransportsProcess: requestId={}, organizationId={}, replicationProcessId={}, startTransportRequest={}",
            requestId, organizationId, replicationProcessId, startTransportsRequest
        );

        StartTransportsResult startTransportsResult = new StartTransportsResult(requestId, organizationId);
        startTransportsResult.setInitialRequest(startTransportsRequest);
        startTransportsResult.setReplicationProcessId(replicationProcessId);
        startTransportsResult.setStage(StartTransportsResult.Stage.START_TRANSPORT_IN_PROGRESS);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        // Each child request is changed in place, and the same list stays inside the stored result
        // through getInitialRequest.
        List<CreateTransportRequest> createTransportRequests = startTransportsRequest.getCreateTransportRequests();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            // Stamping the parent id on every child lets the finish event of that child find this
            // parent entry later.
            createTransportRequest.setStartTransportRequestId(requestId);
            // The router compares the size of this list with the size of the finished ids to
            // detect the last child.
            startTransportsResult.getRelatedTransportCreationRequestIds().add(createTransportRequest.getRequestId());
        }
        // The entry is stored before the license checks. If a check throws, the rollback that the
        // entry route runs can still read it.
        startTransportsResultMap.put(requestId, startTransportsResult);

        // A non-blank replicationProcessId switches the checks to their replication variants.
        doLicenseValidations(createTransportRequests, organizationId, StringUtils.isNotBlank(replicationProcessId));

        return startTransportsResult;
    }

    /**
     * Called once per finished child creation. It returns the parent's state after adding that
     * child's id, so the router can compare counts.
     */
    public StartTransportsResult processTransportCreationFinishedEvent(@Body CreateTransportResult createTransportResult) {
        log.debug("#processTransportCreationFinishedEvent(CreateTransportResult createTransportResult): {}", createTransportResult);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        String startTransportRequestId = createTransportResult.getInitialRequest().getStartTransportRequestId();

        // The lock serializes concurrent finish events for the same parent. Without it, two
        // read-modify-put cycles could each lose the other's added id, and the sizes would never
        // match. The wait is at most 5 minutes.
        // The state is returned from inside the locked update, so it includes this event's id and
        // only the ids finished up to and including this event.
        return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            startTransportsResultMap,
            startTransportRequestId,
            (resultEntry, synchronizedMap) -> {
                resultEntry.getFinishedTransportCreationRequestIds().add(createTransportResult.getRequestId());
                // The changed entry is put back so that the shared map, and any later event, sees
                // the added id.
                startTransportsResultMap.put(startTransportRequestId, resultEntry);
                return resultEntry;
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for StartTransportsResult %s while processing transport creation finished event. Time elapsed.",
                startTransportRequestId
            ),
            String.format(
                "Interrupted exception occurred while processing transport creation finished event. StartTransportsResult request id: %s.",
                startTransportRequestId
            ),
            null
        );
    }

    /**
     * Evaluates the parent operation once every child has finished, or right away when there are
     * no children. On failure it publishes the event and then throws, and the router's catch block
     * runs the rollback.
     */
    @Transactional
    public StartTransportsResult finishStartTransportsOperation(@Body StartTransportsResult startTransportsResult) {
        log.debug("#finishStartTransportsOperation: startTransportsResult: {}", startTransportsResult);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        List<CreateTransportRequest> createTransportRequests = startTransportsResult.getInitialRequest().getCreateTransportRequests();

        boolean allTransportsCreatedSuccessfully = true;
        List<String> errorMessages = new ArrayList<>();
        // With no child requests there are no results to check. The operation is marked successful
        // without publishing a completion event.
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            log.debug("createTransportRequests is empty for StartTransportsRequest {}", startTransportsResult.getRequestId());
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);

            finishStartTransportResult(startTransportsResult);

            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);

            return startTransportsResult;
        }

        // A set keeps each created transport id once, so the list built from it has no duplicates
        // and no fixed order.
        Set<String> createdTransportIds = new HashSet<>();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            // This expects every child request to have a result stored under its own request id.
            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            // Any single child that did not reach CREATED_SUCCESSFULLY makes the whole operation
            // fail, and its error message is collected.
            if (!CreateTransportResult.Stage.CREATED_SUCCESSFULLY.equals(createTransportResult.getStage())) {
                allTransportsCreatedSuccessfully = false;
                errorMessages.add(createTransportResult.getErrorMessage());
            }

            // Blank ids are skipped. Created ids are gathered even from failed children, but only
            // the success path uses them.
            if (StringUtils.isNotBlank(createTransportResult.getCreatedTransportId())) {
                createdTransportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        if (allTransportsCreatedSuccessfully) {
            startTransportsResult.setStage(StartTransportsResult.Stage.STARTED_SUCCESSFULLY);
            startTransportsResult.setCreatedTransportIds(new ArrayList<>(createdTransportIds));

            finishStartTransportResult(startTransportsResult);

            // The success state is written back so that readers of the shared map see the
            // finished, successful result.
            startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);

            applicationEventPublisher.publishEvent(
                new TransportsCreationCompletedEvent(
                    startTransportsResult.getCreatedTransportIds(),
                    startTransportsResult.getReplicationProcessId(),
                    startTransportsResult.getOrganizationId(),
                    null
                )
            );
        } else {
            // For example, the messages "a" and "b" give "Error messages:", a line break, then
            // "a;" followed by the system line separator and "b".
            String errorMessage = String.format("Error messages:%n%s", StringUtils.join(errorMessages, ";" + System.lineSeparator()));

            // A failure event carries no transport ids, only the joined error message.
            applicationEventPublisher.publishEvent(
                new TransportsCreationCompletedEvent(
                    null,
                    startTransportsResult.getReplicationProcessId(),
                    startTransportsResult.getOrganizationId(),
                    errorMessage
                )
            );

            // The map entry is not updated here. The rollback this exception triggers sets the
            // FAILED stage and stores it.
            throw new ApplicationException(errorMessage);
        }

        return startTransportsResult;
    }

    /**
     * Throws through LicenseService when a check fails. Nothing is changed before the checks run,
     * apart from the map entry that registration already put.
     */
    private void doLicenseValidations(
        List<CreateTransportRequest> createTransportRequests,
        String organizationId,
        boolean relatedToReplicationProcess
    ) {
        // Every license call in this method receives false here.
        boolean batchMode = false;
        // These flags make each end-date check run at most once per call. For example, three
        // non-replication child requests that all have development tickets give one DevOps
        // end-date check and three object checks.
        boolean devOpsLicenseEndDateAlreadyValidated = false;
        boolean replicationLicenseEndDateAlreadyValidated = false;
        boolean migrationLicenseEndDateAlreadyValidated = false;
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            boolean hasDevelopmentTickets = false;
            boolean hasMigrationTickets = false;
            List<String> trackedObjectIds = new ArrayList<>(createTransportRequest.getTrackedObjectIds());
            for (List<String> trackedObjectIdsRelatedToCtsChild : createTransportRequest.getCtsChildIdToTrackedObjectIds().values()) {
                trackedObjectIds.addAll(trackedObjectIdsRelatedToCtsChild);
            }

            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
            // Only ticket types decide which checks run. Tickets that are neither DEVELOPMENT nor
            // MIGRATION trigger none.
            List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
            for (Ticket ticket : tickets) {
                if (TicketType.DEVELOPMENT.equals(ticket.getTicketType())) {
                    hasDevelopmentTickets = true;
                } else if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                    hasMigrationTickets = true;
                }
            }

            // For development tickets, a replication run checks only the replication end date.
            // Otherwise the DevOps end date is checked once, plus an object check for each
            // request.
            if (hasDevelopmentTickets) {
                if (relatedToReplicationProcess) {
                    if (!replicationLicenseEndDateAlreadyValidated) {
                        licenseService.validateReplicationLicenseEndDate(organizationId, batchMode);
                        replicationLicenseEndDateAlreadyValidated = true;
                    }
                } else {
                    if (!devOpsLicenseEndDateAlreadyValidated) {
                        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
                        devOpsLicenseEndDateAlreadyValidated = true;
                    }

                    licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                        createTransportRequest.getTrackedObjectIds(),
                        TicketType.DEVELOPMENT,
                        createTransportRequest.getLandscapeId(),
                        organizationId,
                        batchMode
                    );
                }
            }

            // For migration tickets, the migration end date is checked in both modes. The
            // per-request object check is skipped for replication runs.
            if (hasMigrationTickets) {
                if (!migrationLicenseEndDateAlreadyValidated) {
                    licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
                    migrationLicenseEndDateAlreadyValidated = true;
                }

                if (!relatedToReplicationProcess) {
                    licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(
                        createTransportRequest.getTrackedObjectIds(),
                        TicketType.MIGRATION,
                        createTransportRequest.getLandscapeId(),
                        organizationId,
                        batchMode
                    );
                }
            }
        }
    }

    /**
     * Reached from the router's catch blocks with the parent request id and the error text. It
     * needs the parent entry that registration stored.
     */
    @Transactional
    public void rollbackTransportsAndTickets(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#rollbackTransportsAndTickets(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        IMap<String, StartTransportsResult> startTransportsResultMap = hazelcastInstance.getMap("startTransportsResultMap");
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        StartTransportsResult startTransportsResult = startTransportsResultMap.get(requestId);
        List<CreateTransportRequest> createTransportRequests = startTransportsResult.getInitialRequest().getCreateTransportRequests();

        // The ticket ids of every child are collected, but transport ids only for children that
        // already have a stored result.
        List<String> ticketIds = new ArrayList<>();
        List<String> transportIds = new ArrayList<>();
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            ticketIds.addAll(createTransportRequest.getTicketIds());

            CreateTransportResult createTransportResult = createTransportResultMap.get(createTransportRequest.getRequestId());
            if (createTransportResult != null) {
                transportIds.add(createTransportResult.getCreatedTransportId());
            }
        }

        startTransportsResult.setStage(StartTransportsResult.Stage.FAILED);
        startTransportsResult.setErrorMessage(errorMessage);

        log.debug("Deleting Transports and rolling back Tickets related to StartTransportsRequest {}", startTransportsResult.getRequestId());

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(startTransportsResult.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        for (Ticket ticket : tickets) {
            // Each related ticket is set back to IN_DEVELOPMENT and saved one at a time through
            // the mapper.
            ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
            ticketMapper.update(ticket);
        }

        // Deletion is skipped when no child has a stored result.
        if (CollectionUtils.isNotEmpty(transportIds)) {
            transportDeletionService.deleteTransports(transportIds, true, startTransportsResult.getOrganizationId());
        }

        finishStartTransportResult(startTransportsResult);

        // The FAILED stage, the error message and the timing become visible in the shared map only
        // after this put.
        startTransportsResultMap.put(startTransportsResult.getRequestId(), startTransportsResult);
    }

    /**
     * The duration is in milliseconds. For example, a start time of 1000 and an end time of 3500
     * give 2500.
     */
    private void finishStartTransportResult(StartTransportsResult startTransportsResult) {
        startTransportsResult.setFinished(true);
        startTransportsResult.setEndTime(new Date());
        startTransportsResult.setDuration(startTransportsResult.getEndTime().getTime() - startTransportsResult.getStartTime().getTime());
    }

}
