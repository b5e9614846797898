/*
 * Drives tickets through their status workflow and, when tickets enter transport, turns their
 * attached tracked objects into CreateTransportRequest objects that are returned to the caller and
 * not executed here. Each public entry point loads tickets through ticketSearchService and runs
 * one of three validation helpers. It then changes the status, persists it with ticketDao, and may
 * publish a WebhookTicketEvent, cancel transports or deactivate them. Transport preparation groups
 * tickets by main landscape, refreshes attached object versions, and collects and filters the
 * tickets' tracked objects. It then branches by platform into CPI, API management, or PRO
 * builders, with PRO split into internal and external transport management. The builders share
 * mutable maps from tracked object id to ticket ids and a per-landscape group id, so the order of
 * filtering, package completion and request building matters.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.CreateTransportWithLatestVersionsRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TicketStatusTransitionService {

    private static final Logger log = LoggerFactory.getLogger(TicketStatusTransitionService.class);
    /**
     * Millisecond-precision pattern that buildNewTransportName substitutes for the ${current_time}
     * placeholder.
     */
    private static final String DATE_FORMAT_IN_TRANSPORT_NAME = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Checked with Matcher.matches, so it must cover the whole template; the leading and trailing
     * .* allow the placeholder anywhere, but because . does not match line terminators, a template
     * containing a line break does not match and is returned unchanged.
     */
    private static final String ANY_CHARS_END_OF_LINE_CURRENT_TIME_ANY_CHARS_PATTERN = ".*\\$\\{current_time}.*";
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketSearchService ticketSearchService;
    private final TransportSearchService transportSearchService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Injected from irt.ctt.api-mgmt.virtual-object-prefix, falling back to Z_ when the property
     * is absent. It is handed to ApiManagementTransportUtils.getNamesOfVirtualObjects to pick the
     * API management object names that isAllowedForTransport then filters out.
     */
    private final String apiManagementVirtualObjectPrefix;


    /**
     * Constructor injection by Spring; every field is final, so the service keeps no mutable state
     * of its own between calls.
     */
    public TicketStatusTransitionService(TicketDao ticketDao,
                                         TransportDao transportDao,
                                         TrackedObjectDao trackedObjectDao,
                                         TicketSearchService ticketSearchService,
                                         TransportSearchService transportSearchService,
                                         TransportStatusTransitionService transportStatusTransitionService,
                                         TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
                                         TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
                                         RequestContextCreationService requestContextCreationService,
                                         IntegrationPackageClient integrationPackageClient,
                                         ApplicationEventPublisher applicationEventPublisher,
                                         @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix
    ) {
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.trackedObjectDao = trackedObjectDao;
        this.ticketSearchService = ticketSearchService;
        this.transportSearchService = transportSearchService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationPackageClient = integrationPackageClient;
        this.applicationEventPublisher = applicationEventPublisher;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * Reverses one workflow step. The validator decides which status and ticket type combinations
     * may move back. The switch then maps IN_DEVELOPMENT to PREPARED, maps IN_TRANSPORT, MIGRATED
     * and COMPLETED to IN_DEVELOPMENT with transport cancellation, and maps CANCELED back to
     * IN_DEVELOPMENT without touching transports. It is also called by
     * cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation for each ticket linked to
     * the replaced transport, where it runs inside that caller's transaction.
     */
    @Transactional
    public Ticket moveTicketToPrevStage(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#moveTicketToPrevStage(String ticketId, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}", ticketId, organizationId, currentUserName, currentUserEmail);

        Ticket ticket = getTicketAndDoValidationsForMovingToPrevStage(ticketId, organizationId);

        // Every status the validator accepts has a case here, so the default branch is left only
        // for statuses that cannot pass validation. IN_DEVELOPMENT can arrive here only on a
        // MIGRATION ticket, since the validator rejects that status for DEVELOPMENT tickets.
        switch (ticket.getStatus()) {
            case IN_DEVELOPMENT:
                ticket.setStatus(TicketStatus.PREPARED);
                break;
            case IN_TRANSPORT:
            case MIGRATED:
            case COMPLETED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                // The whole transport list of the ticket is handed over, not just active
                // transports; which ones actually change is decided inside
                // TransportStatusTransitionService. The status is set before the call but
                // persisted only afterwards, at the update below.
                transportStatusTransitionService.cancelTransports(ticket.getTransports(), organizationId, currentUserName, currentUserEmail);
                break;
            case CANCELED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                break;
            default:
                // do nothing
                break;
        }

        ticketDao.update(ticket);

        return ticket;
    }

    /**
     * Moves PREPARED tickets to IN_DEVELOPMENT, and IN_TRANSPORT tickets to MIGRATED or COMPLETED.
     * IN_DEVELOPMENT passes the validator but falls to the default branch and is rejected;
     * entering IN_TRANSPORT goes through
     * setStatusInTransportAndPrepareRequestsForTransportStarting instead.
     */
    @Transactional
    public Ticket moveTicketToNextStage(String ticketId, String organizationId, String currentUserName) {
        log.debug("#moveTicketToNextStage(String ticketId, String organizationId, String currentUserName): {}, {}, {}", ticketId, organizationId, currentUserName);

        Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

        switch (ticket.getStatus()) {
            case IN_TRANSPORT:
                // Runs before any change, so if an active transport of the ticket is not IMPORTED,
                // the exception leaves the status untouched. A ticket with no active transports
                // passes.
                validateIfItIsPossibleToFinishTransports(Collections.singletonList(ticket));
                moveFromInTransportToNextStage(ticket);
                ticketDao.update(ticket);

                // Only DEVELOPMENT tickets end in COMPLETED; a MIGRATION ticket becomes MIGRATED
                // and publishes no TICKET_RESOLVED event. The event is published after the ticket
                // update, within the same transaction.
                if (TicketStatus.COMPLETED.equals(ticket.getStatus())) {
                    WebhookTicketEvent webhookEvent = new WebhookTicketEvent(
                            WebhookEventType.TICKET_RESOLVED,
                            organizationId,
                            currentUserName,
                            ticket.getMainLandscapeId(),
                            ticket.getId()
                    );
                    applicationEventPublisher.publishEvent(webhookEvent);
                }

                // Finished transports stay linked but are marked inactive, so later
                // getActiveTransports calls skip them. For a CTS_ROOT transport, its CTS child
                // transports are deactivated one by one as well, each with its own update.
                for (Transport transport : getActiveTransports(ticket)) {
                    transport.setActive(false);
                    transportDao.update(transport);

                    if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                        for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
                            ctsChildTransport.setActive(false);
                            transportDao.update(ctsChildTransport);
                        }
                    }
                }
                break;
            // A PREPARED ticket goes straight to IN_DEVELOPMENT here, with no release check and no
            // webhook event.
            case PREPARED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                ticketDao.update(ticket);
                break;
            default:
                throw new ApplicationException(String.format("Current ticket status `%s` is not allowed in that method", ticket.getStatus()));
        }

        return ticket;
    }

    /**
     * Bulk PREPARED to IN_DEVELOPMENT move in two passes: the first loop validates every ticket
     * and throws on the first failure, and the second changes and persists the statuses. Because
     * no status is touched before all tickets pass, one bad ticket in the list stops the whole
     * batch. An empty list does nothing.
     */
    @Transactional
    public void moveTicketsToDevelopment(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#moveTicketsToDevelopment(List<String> ticketIds, String organizationId, String currentUserName): {}, {}, {}", ticketIds, organizationId, currentUserName);
        List<Ticket> tickets = new ArrayList<>();
        for (String ticketId : ticketIds) {
            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

            // The shared next-stage validator accepts PREPARED, IN_DEVELOPMENT and IN_TRANSPORT;
            // this narrows the accepted status to PREPARED.
            if (!TicketStatus.PREPARED.equals(ticket.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "It is possible to move transport to development only for tickets having PREPARED status but ticket %s has %s status",
                                ticket.getTechnicalTicketId(),
                                ticket.getStatus()
                        )
                );
            }
            // A ticket without a release passes; a linked release must be DRAFT, so tickets of a
            // release in any other status cannot move.
            Release release = ticket.getRelease();
            if (release != null
                    && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                                ticket.getTechnicalTicketId(),
                                release.getTitle(),
                                release.getStatus()
                        )
                );
            }

            tickets.add(ticket);
        }

        for (Ticket ticket : tickets) {
            ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
            ticketDao.update(ticket);
        }
    }

    /**
     * Moves IN_DEVELOPMENT tickets into IN_TRANSPORT and returns their transport creation
     * requests, grouped by main landscape. It works in three phases. First it validates all
     * tickets. Then, per ticket, it refreshes tracked object versions, changes the status and
     * publishes TICKET_IN_TRANSPORT. Finally, per landscape, it builds requests and links any CPI
     * packages added to them. validateObjectsLicense reaches only the version refresh; batchMode
     * is forwarded to the refresh, the request building and the package linking.
     */
    @Transactional
    public List<CreateTransportRequest> setStatusInTransportAndPrepareRequestsForTransportStarting(
            StartTransportsForTicketsRequest startTransportsForTicketsRequest,
            String organizationId,
            String currentUserName,
            boolean validateObjectsLicense,
            boolean batchMode
    ) {
        log.debug(
                "#setStatusInTransportAndPrepareRequestsForTransportStarting: startTransportsForTicketsRequest={}, organizationId={}, currentUserName={}, validateObjectsLicense={}, batchMode={}",
                startTransportsForTicketsRequest,
                organizationId,
                currentUserName,
                validateObjectsLicense,
                batchMode
        );

        List<Ticket> tickets = new ArrayList<>();
        for (String ticketId : startTransportsForTicketsRequest.getTicketIds()) {
            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

            // The status check sits in the validation loop, so the whole list is rejected before
            // any ticket changes status.
            if (!TicketStatus.IN_DEVELOPMENT.equals(ticket.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "It is possible to start transport only for tickets having IN_DEVELOPMENT status but ticket %s has %s status",
                                ticket.getTechnicalTicketId(),
                                ticket.getStatus()
                        )
                );
            }
            Release release = ticket.getRelease();
            if (release != null
                    && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                                ticket.getTechnicalTicketId(),
                                release.getTitle(),
                                release.getStatus()
                        )
                );
            }

            tickets.add(ticket);
        }

        // Landscapes and their tickets are keyed by landscape id, so tickets sharing a landscape
        // end up in one call to createTransportsForLatestTrackedObjects and share one transport
        // group id. A ticket without a main landscape still moves to IN_TRANSPORT and gets its
        // event, but contributes no transport request.
        Map<String, Landscape> landscapeIdToLandscape = new HashMap<>();
        Map<String, List<Ticket>> landscapeIdToTickets = new HashMap<>();
        for (Ticket ticket : tickets) {
            Landscape landscape = ticket.getMainLandscape();
            if (landscape != null) {
                landscapeIdToLandscape.put(landscape.getId(), landscape);
                landscapeIdToTickets.computeIfAbsent(landscape.getId(), k -> new ArrayList<>());
                landscapeIdToTickets.get(landscape.getId()).add(ticket);
                // Versions are refreshed unless only iFlow configuration is imported, and on PRO
                // only when integrated transport management is used. Example: a PRO landscape
                // without integrated transport management skips this step, while a CPI landscape
                // with importOnlyIFlowConfiguration false runs it.
                if (!startTransportsForTicketsRequest.isImportOnlyIFlowConfiguration() &&
                        (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement())
                ) {
                    // Happens before the status change below, while the ticket is still
                    // IN_DEVELOPMENT, and the request sets validateTicketStatus. Moving it after
                    // the change would have the linking service validate an IN_TRANSPORT ticket.
                    // The request-building phase later reads each ticket's tracked objects again,
                    // so the refreshed links feed into the requests.
                    attachLastVersionsOfTrackedObjects(ticket, landscape, validateObjectsLicense, batchMode);
                }
            }

            // Status and event are handled ticket by ticket before any request is built, so a
            // failure in the building phase happens after publishEvent was already called for
            // these tickets.
            ticket.setStatus(TicketStatus.IN_TRANSPORT);
            ticketDao.update(ticket);

            WebhookTicketEvent webhookEvent = new WebhookTicketEvent(
                    WebhookEventType.TICKET_IN_TRANSPORT,
                    organizationId,
                    currentUserName,
                    ticket.getMainLandscapeId(),
                    ticket.getId()
            );
            applicationEventPublisher.publishEvent(webhookEvent);
        }

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();
        // HashMap iteration, so the order of requests across landscapes is not fixed; within one
        // landscape, the order comes from the platform builder.
        for (Map.Entry<String, List<Ticket>> entry : landscapeIdToTickets.entrySet()) {
            Landscape landscape = landscapeIdToLandscape.get(entry.getKey());
            List<Ticket> ticketsWithCommonLandscape = entry.getValue();

            // Filled by the CPI branch with ticket id to the ids of package tracked objects that
            // were added to the request because a target system lacks them. It stays empty for
            // other platforms and for configuration-only imports.
            Map<String, Set<String>> ticketIdToAddedPackageIdsMap = new HashMap<>();
            createTransportRequests.addAll(createTransportsForLatestTrackedObjects(
                    ticketsWithCommonLandscape,
                    landscape,
                    ticketIdToAddedPackageIdsMap,
                    startTransportsForTicketsRequest.isImportOnlyIFlowConfiguration(),
                    batchMode
            ));

            if (!ticketIdToAddedPackageIdsMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> ticketIdToAddedPackageIds : ticketIdToAddedPackageIdsMap.entrySet()) {
                    // Links the added packages to each ticket after the requests already contain
                    // them; the set is copied into a raw ArrayList for the linking call.
                    ticketTrackedObjectsLinkingService.attachTrackedObjects(
                            ticketIdToAddedPackageIds.getKey(),
                            new ArrayList(ticketIdToAddedPackageIds.getValue()),
                            null,
                            false,
                            false,
                            organizationId,
                            batchMode
                    );
                }
            }
        }

        return createTransportRequests;
    }

    /**
     * Cancels an IN_DEVELOPMENT or IN_TRANSPORT ticket. The status is saved first, and then the
     * ticket's full transport list is handed to cancelTransports in the same transaction.
     */
    @Transactional
    public void cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}", ticketId, organizationId, currentUserName, currentUserEmail);

        Ticket ticket = getTicketAndDoValidationsForCanceling(ticketId, organizationId);

        ticket.setStatus(TicketStatus.CANCELED);

        ticketDao.update(ticket);

        transportStatusTransitionService.cancelTransports(ticket.getTransports(), organizationId, currentUserName, currentUserEmail);
    }

    /**
     * Bulk version of finishing transport. Tickets are validated one by one for IN_TRANSPORT
     * status and a DRAFT or absent release. validateIfItIsPossibleToFinishTransports then checks
     * the active transports of all of them together. Only after both checks pass are statuses
     * moved, events published and active transports deactivated.
     */
    @Transactional
    public void finishTransportsForTickets(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#finishTransportsForTickets(List<String> ticketIds, String organizationId, String currentUserName): {}, {}, {}", ticketIds, organizationId, currentUserName);

        List<Ticket> tickets = new ArrayList<>();
        for (String ticketId : ticketIds) {
            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

            if (!TicketStatus.IN_TRANSPORT.equals(ticket.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "It is possible to finish transport only for tickets having IN_TRANSPORT status but ticket %s has %s status",
                                ticket.getTechnicalTicketId(),
                                ticket.getStatus()
                        )
                );
            }
            Release release = ticket.getRelease();
            if (release != null
                    && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(
                        String.format(
                                "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                                ticket.getTechnicalTicketId(),
                                release.getTitle(),
                                release.getStatus()
                        )
                );
            }
            tickets.add(ticket);
        }

        // Collects the problems of all tickets into one exception, so the caller sees every
        // non-IMPORTED transport at once rather than just the first.
        validateIfItIsPossibleToFinishTransports(tickets);

        for (Ticket ticket : tickets) {
            moveFromInTransportToNextStage(ticket);
            ticketDao.update(ticket);

            if (TicketStatus.COMPLETED.equals(ticket.getStatus())) {
                WebhookTicketEvent webhookEvent = new WebhookTicketEvent(
                        WebhookEventType.TICKET_RESOLVED,
                        organizationId,
                        currentUserName,
                        ticket.getMainLandscapeId(),
                        ticket.getId()
                );
                applicationEventPublisher.publishEvent(webhookEvent);
            }

            // Deactivates the ticket's own active transports, with one update each.
            for (Transport transport : getActiveTransports(ticket)) {
                transport.setActive(false);
                transportDao.update(transport);
            }
        }
    }


    /**
     * Replaces a transport whose source objects have newer versions. The steps run in order: load
     * and check the old transport, find its source objects with a next version, and move each
     * linked ticket back one stage. Then it attaches latest versions to those tickets, builds the
     * name, and re-enters the transport start flow. The backward move must leave each ticket
     * IN_DEVELOPMENT, because setStatusInTransportAndPrepareRequestsForTransportStarting rejects
     * any other status.
     */
    @Transactional
    public List<CreateTransportRequest> cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug(
                "#createTransportWithLatestVersions(CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest, " +
                        "String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}",
                createTransportWithLatestVersionsRequest,
                organizationId,
                currentUserName,
                currentUserEmail
        );

        // Fixed to false: the transport lookup, the version search, the link refresh and the
        // request preparation made directly by this flow all run outside batch mode.
        boolean batchMode = false;
        Transport oldTransport = getAndCheckOldTransport(createTransportWithLatestVersionsRequest.getTransportId(), organizationId, false);


        // Active transports created by a batch import are refused; an inactive transport with a
        // batch id may still be replaced.
        if (oldTransport.isActive() && oldTransport.getBatchId() != null) {
            throw new ApplicationException("Operation is not allowed for active transports that were processed in context of batch import. Resolve all tickets related to current batch and then try again.");
        }

        // If none of the old transport's source objects has a newer version, a new transport would
        // carry the same versions, so the operation stops here before any ticket changes.
        List<String> allTrackedObjectIdsWhichHaveNextVersion = getAttachedTrackedObjectIdsWhichHaveNextVersion(oldTransport, organizationId);

        if (CollectionUtils.isEmpty(allTrackedObjectIdsWhichHaveNextVersion)) {
            throw new ApplicationException("All source Tracked Objects are the latest. So it doesn't make sense to create a new Transport");
        }

        // Tickets are read through the old transport's transport-to-ticket links. All of them are
        // moved back before any is refreshed, so the cancellation of their transports happens
        // before new links are attached.
        List<String> ticketIds = Utils.getValuesList(transportDao.selectTransportToTicketLinksByTransportIds(Collections.singletonList(oldTransport.getId()), false), TransportToTicketLink::getTicketId);
        for (String ticketId : ticketIds) {
            moveTicketToPrevStage(ticketId, organizationId, currentUserName, currentUserEmail);
        }

        for (String ticketId : ticketIds) {
            // For each ticket, only links whose tracked object ids appear in the list computed
            // above are refreshed.
            attachLastVersionsOfTrackedObjects(ticketId, organizationId, allTrackedObjectIdsWhichHaveNextVersion, false);
        }

        // The request's name template may contain ${current_time}; the result overrides the
        // platform-specific names the builders assign.
        String transportName = buildNewTransportName(createTransportWithLatestVersionsRequest.getTransportWithLatestVersionsName());

        // Keeps the import-only-configuration mode of the old transport, and turns on object
        // license validation through prepareCreateTransportRequests.
        return prepareCreateTransportRequests(ticketIds, organizationId, currentUserName, transportName, oldTransport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration(), false);
    }

    /**
     * Checks that every active transport of each ticket is IMPORTED, and throws one
     * ApplicationException listing all offenders. Example: ticket T1 with transport A IMPORTED and
     * transport B in another status yields one line for B under an "Impossible to finish Ticket
     * T1" heading. Tickets without active transports add nothing.
     */
    private void validateIfItIsPossibleToFinishTransports(List<Ticket> tickets) {
        List<String> ticketValidationErrors = new ArrayList<>();

        for (Ticket ticket : tickets) {
            List<Transport> transports = getActiveTransports(ticket);
            if (CollectionUtils.isEmpty(transports)) {
                continue;
            }

            List<String> transportValidationErrors = new ArrayList<>();

            for (Transport transport : transports) {
                if (!TransportStatus.IMPORTED.equals(transport.getStatus())) {
                    transportValidationErrors.add(
                            String.format(
                                    "Transport %s is in %s status",
                                    transport.getTechnicalTransportId(),
                                    transport.getStatus()
                            )
                    );
                }
            }

            if (CollectionUtils.isNotEmpty(transportValidationErrors)) {
                ticketValidationErrors.add(
                        String.format(
                                "Impossible to finish Ticket %s:%n%s",
                                ticket.getTechnicalTicketId(),
                                StringUtils.join(transportValidationErrors, ",\n")
                        )
                );
            }
        }

        if (CollectionUtils.isNotEmpty(ticketValidationErrors)) {
            throw new ApplicationException(
                    String.format(
                            "All relevant active Transports should be IMPORTED:%n%s",
                            StringUtils.join(ticketValidationErrors, ";\n")
                    )
            );
        }
    }

    /**
     * Load-and-check for moving back. Allowed combinations are MIGRATION tickets in
     * IN_DEVELOPMENT, IN_TRANSPORT, MIGRATED or CANCELED, and DEVELOPMENT tickets in IN_TRANSPORT,
     * COMPLETED or CANCELED.
     */
    private Ticket getTicketAndDoValidationsForMovingToPrevStage(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()), "Only 'MIGRATION' and 'DEVELOPMENT' types are supported");

        Assert.isTrue(
                (ticket.getTicketType().equals(TicketType.MIGRATION) && Arrays.asList(TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT, TicketStatus.MIGRATED, TicketStatus.CANCELED).contains(ticket.getStatus()))
                        || (ticket.getTicketType().equals(TicketType.DEVELOPMENT) && Arrays.asList(TicketStatus.IN_TRANSPORT, TicketStatus.COMPLETED, TicketStatus.CANCELED).contains(ticket.getStatus())),
                "It's possible to switch to prev stage only if ticket has one of the following statuses: " +
                        "'CANCELED', 'IN_DEVELOPMENT' (for MIGRATION type), 'IN_TRANSPORT', 'MIGRATED' (for MIGRATION type), 'COMPLETED' (for DEVELOPMENT type)");
        // Reopening from COMPLETED, MIGRATED or CANCELED is refused when the linked release is
        // RELEASED. Without a release the check passes, and IN_TRANSPORT and IN_DEVELOPMENT
        // tickets skip it.
        if (Arrays.asList(TicketStatus.COMPLETED, TicketStatus.MIGRATED, TicketStatus.CANCELED).contains(ticket.getStatus()) &&
                ticket.getRelease() != null &&
                ticket.getRelease().getStatus().equals(ReleaseStatus.RELEASED)) {
            throw new ApplicationException("It's impossible to reopen ticket, that related to 'Released' release");
        }

        return ticket;
    }

    /**
     * Shared load-and-check for forward moves: the ticket must exist, be MIGRATION or DEVELOPMENT,
     * and be PREPARED, IN_DEVELOPMENT or IN_TRANSPORT. The bulk callers narrow the status further
     * and check releases themselves.
     */
    private Ticket getTicketAndDoValidationsForMovingToNextStage(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()), "Only 'MIGRATION' and 'DEVELOPMENT' ticket types are supported");
        Assert.isTrue(
                Arrays.asList(TicketStatus.PREPARED, TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT).contains(ticket.getStatus()),
                "It's possible to switch to next stage only if ticket has one of the following statuses: 'PREPARED', 'IN_DEVELOPMENT' and 'IN_TRANSPORT'");

        return ticket;
    }

    /**
     * Cancelling is allowed only from IN_DEVELOPMENT or IN_TRANSPORT; release status is not
     * examined.
     */
    private Ticket getTicketAndDoValidationsForCanceling(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()), "Only 'MIGRATION' and 'DEVELOPMENT' types are supported");
        Assert.isTrue(Arrays.asList(TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT).contains(ticket.getStatus()), "It's possible to cancel a ticket only if it has one of the following statuses: 'IN_DEVELOPMENT', 'IN_TRANSPORT'");

        return ticket;
    }

    /**
     * MIGRATION ends in MIGRATED and DEVELOPMENT ends in COMPLETED. Any other type would keep its
     * status, though the validators used before this call admit only these two types.
     */
    private void moveFromInTransportToNextStage(Ticket ticket) {
        if (ticket.getTicketType().equals(TicketType.MIGRATION)) {
            ticket.setStatus(TicketStatus.MIGRATED);
        } else if (ticket.getTicketType().equals(TicketType.DEVELOPMENT)) {
            ticket.setStatus(TicketStatus.COMPLETED);
        }
    }

    /**
     * Refreshes the ticket's attached source objects to their latest versions before transport
     * starts; the organization id is taken from the landscape, not the ticket. The linking service
     * is asked to validate ticket status, to check licenses when validateObjectsLicense is set,
     * and to use latest versions.
     */
    private void attachLastVersionsOfTrackedObjects(Ticket ticket, Landscape landscape, boolean validateObjectsLicense, boolean batchMode) {
        String organizationId = landscape.getOrganizationId();
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        List<TrackedObject> trackedObjects = ticket.getCttProObjects();

        // CollectionUtils.filter removes non-matching entries, in place, from the list returned by
        // getCttProObjects. Example: attached objects in groups g1 and g2, with only g1 among the
        // source group ids, leave just the attached g1 objects.
        CollectionUtils.filter(
                trackedObjects,
                trackedObject -> ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())
                        && trackedObject.getAttachedToTicket()
        );
        List<String> trackedObjectIds = Utils.getValuesList(trackedObjects, AbstractEntity::getId);

        ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                AttachTrackedObjectsRequest.builder()
                        .organizationId(organizationId)
                        .ticketId(ticket.getId())
                        .trackedObjectIds(trackedObjectIds)
                        .validateTicketStatus(true)
                        .validateObjectLicense(validateObjectsLicense)
                        .useLatestVersions(true)
                        .build(),
                batchMode
        );
    }

    /**
     * Feeds the ticket ids into the regular transport start flow with license validation on. It
     * then stamps the given name onto every returned request, replacing names such as "Transport
     * of Cpi objects" set by the builders.
     */
    private List<CreateTransportRequest> prepareCreateTransportRequests(List<String> ticketIds, String organizationId, String currentUserName, String transportName, boolean importOnlyIFlowConfiguration, boolean batchMode) {
        StartTransportsForTicketsRequest startTransportsForTicketsRequest = new StartTransportsForTicketsRequest();
        startTransportsForTicketsRequest.setTicketIds(ticketIds);
        startTransportsForTicketsRequest.setImportOnlyIFlowConfiguration(importOnlyIFlowConfiguration);
        List<CreateTransportRequest> createTransportRequests = setStatusInTransportAndPrepareRequestsForTransportStarting(startTransportsForTicketsRequest, organizationId, currentUserName, true, batchMode);
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            createTransportRequest.setName(transportName);
        }

        return createTransportRequests;
    }

    /**
     * Builds the requests for tickets sharing one landscape. For each ticket it fetches either the
     * attached objects or their latest versions, records which tickets each object came from, and
     * collects the objects into one set. The set is then filtered by virtual-object names, source
     * agent and attachment, and reduced to objects without a next version. Finally it is handed to
     * the platform builder with a fresh group id shared by all requests of this landscape.
     */
    private List<CreateTransportRequest> createTransportsForLatestTrackedObjects(
            List<Ticket> tickets,
            Landscape landscape,
            Map<String, Set<String>> ticketIdToAddedPackageIdsMap,
            boolean importOnlyIFlowConfiguration,
            boolean batchMode
    ) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // The first landscape item is treated as the source system; isAllowedForTransport keeps
        // only objects from its agent. The landscape must have at least one item, or get(0)
        // throws.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        Set<TrackedObject> trackedObjects = new HashSet<>();
        Map<String, List<String>> trackedObjectIdToTicketIds = new HashMap<>();
        for (Ticket ticket : tickets) {
            List<TrackedObject> trackedObjectsForTicket;

            // PRO with external transport management keeps the objects exactly as attached; every
            // other setup asks for their latest versions.
            if (Platform.PRO.equals(landscape.getPlatform())
                    && !landscape.isUseIntegratedTransportManagement()) {
                trackedObjectsForTicket = ticketTrackedObjectsSearchService.
                        findTrackedObjectsForTicket(
                                ticket.getId(),
                                false,
                                ticket.getOrganizationId(),
                                batchMode
                        );
            } else {
                trackedObjectsForTicket = ticketTrackedObjectsSearchService.
                        findLatestTrackedObjectsForTicket(
                                ticket.getId(),
                                ticket.getOrganizationId(),
                                batchMode
                        );
            }

            // May be null, in which case no group-based skipping happens below.
            Set<String> sourceTrackedObjectGroupIds = ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds();

            for (TrackedObject latestTrackedObjectForTicket : trackedObjectsForTicket) {
                // The ticket mapping is recorded before the skip test, so even skipped objects get
                // an entry; later lookups by object id rely on every collected object having one.
                // An object found on two tickets maps to both ticket ids.
                trackedObjectIdToTicketIds.computeIfAbsent(latestTrackedObjectForTicket.getId(), k -> new ArrayList<>());
                trackedObjectIdToTicketIds.get(latestTrackedObjectForTicket.getId()).add(ticket.getId());

                // On idempotent landscapes, objects outside the ticket's source groups are left
                // out. Example: with source groups {g1}, an object in g2 on an idempotent
                // landscape is skipped; on a non-idempotent landscape, or with null groups, it is
                // kept.
                if (sourceTrackedObjectGroupIds != null && !sourceTrackedObjectGroupIds.contains(latestTrackedObjectForTicket.getGroupId()) && landscape.isIdempotent()) {
                    continue;
                }

                trackedObjects.add(latestTrackedObjectForTicket);
            }
        }

        Set<String> trackedObjectNamesToSkip;
        // Virtual objects are dropped by name only for non-binary CPI and API management
        // landscapes; binary landscapes and other platforms skip nothing.
        if (!landscape.isBinary()) {
            switch (landscape.getPlatform()) {
                case CPI:
                    trackedObjectNamesToSkip = CpiTransportConfigurationUtils.getNamesOfVirtualObjects(landscapeItems, trackedObjects);
                    break;
                case API_MANAGEMENT:
                    trackedObjectNamesToSkip = ApiManagementTransportUtils.getNamesOfVirtualObjects(trackedObjects, apiManagementVirtualObjectPrefix);
                    break;
                default:
                    trackedObjectNamesToSkip = new HashSet<>();
            }
        } else {
            trackedObjectNamesToSkip = new HashSet<>();
        }

        // Keeps objects from the source agent that are attached to the ticket and not named as
        // virtual objects. trackedObjects is mutated, and this filtered set is what the
        // import-only CPI path and the PRO external path receive.
        CollectionUtils.filter(
                trackedObjects,
                trackedObject -> isAllowedForTransport(sourceLandscapeItem, trackedObjectNamesToSkip, trackedObject)
        );

        // Objects without nextVersionId form the latest set used by the default CPI, API
        // management and PRO internal paths. Example: an object whose nextVersionId points to a
        // newer version stays in trackedObjects but is not added here.
        Set<TrackedObject> latestTrackedObjects = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (trackedObject.getNextVersionId() == null) {
                latestTrackedObjects.add(trackedObject);
            }
        }

        // One random group id per call, set on every request built below for this landscape.
        String transportGroupId = UUID.randomUUID().toString();
        switch (landscape.getPlatform()) {
            case CPI:
                if (!importOnlyIFlowConfiguration) {
                    // Runs before the CPI request is built, because it adds package objects to
                    // latestTrackedObjects and trackedObjectIdToTicketIds, which the request
                    // builder then reads. It is skipped for configuration-only imports.
                    ticketIdToAddedPackageIdsMap.putAll(addPackagesThatAreNeededToCreateOnTargetSystems(landscape, latestTrackedObjects, trackedObjectIdToTicketIds, batchMode));
                }
                return createCpiOrApiMgmtTransport(landscape, trackedObjects, latestTrackedObjects,
                        trackedObjectIdToTicketIds, transportGroupId, TrackedObjectType.getCpiTypesAllowedForTransport(), RegistryType.CLOUD_INTEGRATION, importOnlyIFlowConfiguration);
            case API_MANAGEMENT:
                return createCpiOrApiMgmtTransport(landscape, trackedObjects, latestTrackedObjects,
                        trackedObjectIdToTicketIds, transportGroupId, TrackedObjectType.getApiManagementTypesAllowedForTransport(), RegistryType.API_MANAGEMENT, false);
            case PRO:
                if (landscape.isUseIntegratedTransportManagement()) {
                    return createProTransportsForInternalTransportManagement(landscape, latestTrackedObjects,
                            trackedObjectIdToTicketIds, transportGroupId);
                } else {
                    return createProTransportsForExternalTransportManagement(landscape, trackedObjects,
                            trackedObjectIdToTicketIds, transportGroupId);
                }
            default:
                // PRO, CPI and API_MANAGEMENT are the handled platforms; any other platform fails
                // the whole start.
                throw new ApplicationException(String.format("Platform %s is not supported", landscape.getPlatform()));
        }
    }

    /**
     * Finds integration packages that the transported CPI objects belong to but that are neither
     * in the transport nor on a target system, and adds their latest source tracked objects.
     * Example: ticket T1 transports an integration object whose swcName is P, P is not among the
     * transported PACKAGE objects, and a target lacks P. The latest P object is then added to
     * latestTrackedObjects, mapped to T1, and returned as T1 to {P id}. Both caller collections
     * are mutated.
     */
    private Map<String, Set<String>> addPackagesThatAreNeededToCreateOnTargetSystems(Landscape landscape, Set<TrackedObject> latestTrackedObjects, Map<String, List<String>> trackedObjectIdToTicketIds, boolean batchMode) {
        Set<String> addedPackages = new HashSet<>();
        Set<String> neededPackagesNames = new HashSet<>();
        Map<String, Set<String>> packageNameToTicketIds = new HashMap<>();
        latestTrackedObjects.forEach(trackedObject -> {
            if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                addedPackages.add(trackedObject.getName());
            } else if (TrackedObjectType.getCpiCloudIntegrationTypesAllowedForTransport().contains(trackedObject.getObjectType())) {
                neededPackagesNames.add(trackedObject.getSwcName());
                // get does not return null here: every object in latestTrackedObjects came through
                // the caller's loop, which created an entry for it.
                packageNameToTicketIds.computeIfAbsent(trackedObject.getSwcName(), k -> new HashSet<>()).addAll(trackedObjectIdToTicketIds.get(trackedObject.getId()));
            }
        });

        // Package names that are needed but not transported; an empty difference ends the method
        // with no remote calls.
        Set<String> missedPackagesNames = SetUtils.difference(neededPackagesNames, addedPackages);
        if (missedPackagesNames.isEmpty()) {
            return new HashMap<>();
        }

        Set<String> packageNamesToAdd = new HashSet<>();
        // Union over all target items, so a package missing on any one target is added.
        for (LandscapeItem landscapeItem : landscape.getTargetLandscapeItems()) {
            packageNamesToAdd.addAll(getPackageNamesThatAreNeededToAddToTransport(landscape, landscapeItem, missedPackagesNames));
        }

        if (packageNamesToAdd.isEmpty()) {
            return new HashMap<>();
        }

        // Searches for the newest non-deleted PACKAGE objects with these names on the source
        // agent.
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                .agentId(landscape.getSourceAgentId())
                .objectNames(new ArrayList<>(packageNamesToAdd))
                .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
                .isDeleted(false)
                .isLastObjects(true)
                .build();
        List<TrackedObject> packagesToAdd = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);

        Map<String, Set<String>> ticketIdToAddedPackageIdsMap = new HashMap<>();
        packagesToAdd.forEach(trackedObject -> {
            // getOrDefault keeps a returned package with no recorded tickets from failing; each
            // ticket that needed the package gets the package's id.
            packageNameToTicketIds.getOrDefault(trackedObject.getName(), new HashSet<>()).forEach(ticketId -> {
                ticketIdToAddedPackageIdsMap.computeIfAbsent(ticketId, k -> new HashSet<>()).add(trackedObject.getId());
            });

            latestTrackedObjects.add(trackedObject);
            // Overwrites any existing mapping for the package id with the tickets that needed it,
            // so getTicketIdsRelatedToTrackedObjects can resolve the package.
            trackedObjectIdToTicketIds.put(trackedObject.getId(), new ArrayList<>(packageNameToTicketIds.getOrDefault(trackedObject.getName(), new HashSet<>())));
        });

        return ticketIdToAddedPackageIdsMap;
    }

    /**
     * Returns the source names of missing packages that are absent on one target system. With
     * common object name mapping rules, each source name is keyed by its target technical name
     * from createNewTechnicalName; otherwise it is keyed by itself. Names found among the target's
     * integration packages are removed. Collectors.toMap throws IllegalStateException if two
     * source names map to the same target name. One remote call per target item goes through
     * integrationPackageClient.
     */
    private Set<String> getPackageNamesThatAreNeededToAddToTransport(Landscape landscape, LandscapeItem targetLandscapeItem, Set<String> missedPackagesNames) {
        ParameterMappingRules mappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        Map<String, String> newPackageNameToOldPackageNameMap;
        if (mappingRules != null) {
            newPackageNameToOldPackageNameMap = missedPackagesNames.stream()
                    .collect(Collectors.toMap(name -> CpiTransportConfigurationUtils.createNewTechnicalName(name, targetLandscapeItem, TrackedObjectType.PACKAGE, landscape), Function.identity()));
        } else {
            newPackageNameToOldPackageNameMap = missedPackagesNames.stream()
                    .collect(Collectors.toMap(Function.identity(), Function.identity()));
        }

        // packages already present on the target system don't need to be transported
        integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(targetLandscapeItem.getAgent()), null)
                .forEach(integrationPackage -> newPackageNameToOldPackageNameMap.remove(integrationPackage.getTechnicalName()));

        // The values are source names, so the caller searches tracked objects by the names they
        // have on the source system.
        return new HashSet<>(newPackageNameToOldPackageNameMap.values());
    }

    /**
     * Returns a fresh filtered copy, so the ticket's own transport list is not altered; an empty
     * list yields a new empty list.
     */
    private List<Transport> getActiveTransports(Ticket ticket) {
        List<Transport> transports = new ArrayList<>(ticket.getTransports());

        if (CollectionUtils.isEmpty(transports)) {
            return new ArrayList<>();
        } else {
            CollectionUtils.filter(transports, transport -> transport.isActive());
            return transports;
        }
    }

    /**
     * Finds the transport by id or technical id; the null check also covers a lookup that returns
     * null instead of throwing. PRO transports are refused.
     */
    private Transport getAndCheckOldTransport(String transportId, String organizationId, boolean batchMode) {
        Transport oldTransport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, organizationId, batchMode);
        if (oldTransport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", transportId));
        }
        if (Platform.PRO.equals(oldTransport.getLandscape().getPlatform())) {
            throw new ApplicationException("Current operation is not available for PRO transports.");
        }
        return oldTransport;
    }

    /**
     * Returns ids of the transport's source objects that have a newer version.
     * CollectionUtils.filter removes non-source items, in place, from the list returned by
     * getTransportItems. The remaining tracked object ids are loaded in one search, and an id is
     * kept when its object's nextVersionId is set.
     */
    private List<String> getAttachedTrackedObjectIdsWhichHaveNextVersion(Transport transport, String organizationId) {
        List<TransportItem> oldTransportItems = transport.getTransportItems();

        CollectionUtils.filter(
                oldTransportItems,
                transportItem -> transportItem.isSourceTransportItem()
        );

        List<String> sourceTrackedObjectIds = Utils.getValuesList(oldTransportItems, TransportItem::getTrackedObjectId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(sourceTrackedObjectIds);
        List<TrackedObject> sourceTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        List<String> trackedObjectIdsWhichHaveNextVersion = new ArrayList<>();

        for (TrackedObject trackedObject : sourceTrackedObjects) {
            if (trackedObject.getNextVersionId() != null) {
                trackedObjectIdsWhichHaveNextVersion.add(trackedObject.getId());
            }
        }

        return trackedObjectIdsWhichHaveNextVersion;
    }

    /**
     * Refreshes a ticket's links to the given objects only. Example: links to a, b and c, with
     * allTrackedObjectIdsWhichHaveNextVersion {b, d}, attach the latest version for [b]; no
     * overlap means no call. batchMode is used for reading links, while the linking call itself
     * runs with batchMode false and license validation on.
     */
    private void attachLastVersionsOfTrackedObjects(String ticketId, String organizationId, List<String> allTrackedObjectIdsWhichHaveNextVersion, boolean batchMode) {
        List<String> trackedObjectIdsWhichHaveNextVersion = Utils.getValuesList(ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode), TicketToTrackedObjectLink::getTrackedObjectId);

        CollectionUtils.filter(trackedObjectIdsWhichHaveNextVersion, trackedObjectId -> allTrackedObjectIdsWhichHaveNextVersion.contains(trackedObjectId));

        if (CollectionUtils.isNotEmpty(trackedObjectIdsWhichHaveNextVersion)) {
            ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                    AttachTrackedObjectsRequest.builder()
                            .organizationId(organizationId)
                            .ticketId(ticketId)
                            .trackedObjectIds(trackedObjectIdsWhichHaveNextVersion)
                            .validateTicketStatus(true)
                            .validateObjectLicense(true)
                            .useLatestVersions(true)
                            .build(),
                    false
            );
        }
    }

    /**
     * Replaces every ${current_time} in the template with the current time in
     * DATE_FORMAT_IN_TRANSPORT_NAME, using the JVM default time zone. Example: "Fix
     * ${current_time}" becomes "Fix " followed by the formatted timestamp, and a template without
     * the placeholder is returned as is.
     */
    private String buildNewTransportName(String transportNameTemplate) {
        Date currentDate = new Date();

        // The pattern is compiled on every call. matches() only decides whether replacement
        // happens; the substitution itself is a plain String.replace of each occurrence.
        Pattern pattern = Pattern.compile(ANY_CHARS_END_OF_LINE_CURRENT_TIME_ANY_CHARS_PATTERN);
        Matcher matcher = pattern.matcher(transportNameTemplate);

        if (matcher.matches()) {
            FastDateFormat dateFormat = FastDateFormat.getInstance(DATE_FORMAT_IN_TRANSPORT_NAME);
            String currentDateString = dateFormat.format(currentDate);

            return transportNameTemplate.replace("${current_time}", currentDateString);

        } else {
            return transportNameTemplate;
        }
    }

    /**
     * PRO with integrated transport management. Repository objects are grouped by swcName into one
     * FILE request per software component, and integration directory objects go into a single
     * WEB_SERVICE request. Transport-type objects are logged and skipped, and objects of any other
     * registry type are dropped. Example: three repository objects in component X, two in Y and
     * one directory object give three requests.
     */
    private List<CreateTransportRequest> createProTransportsForInternalTransportManagement(Landscape landscape
            , Set<TrackedObject> latestTrackedObjects
            , Map<String, List<String>> trackedObjectIdToTicketIds
            , String transportGroupId
    ) {
        List<String> directoryTrackedObjectIds = new ArrayList<>();
        Map<String, List<String>> swcNameToTrackedObjectIds = new HashMap<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())) {
                log.warn("Tracked object {} ({}) should not be transported", trackedObject.getName(), trackedObject.getObjectType());
                continue;
            }
            if (RegistryType.INTEGRATION_DIRECTORY.equals(trackedObject.getRegistryType())) {
                directoryTrackedObjectIds.add(trackedObject.getId());
            } else if (RegistryType.REPOSITORY.equals(trackedObject.getRegistryType())) {
                swcNameToTrackedObjectIds.computeIfAbsent(trackedObject.getSwcName(), k -> new ArrayList<>());
                List<String> repositoryTrackedObjectIds = swcNameToTrackedObjectIds.get(trackedObject.getSwcName());
                repositoryTrackedObjectIds.add(trackedObject.getId());
            }
        }

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : swcNameToTrackedObjectIds.entrySet()) {
            String swcName = entry.getKey();
            List<String> repositoryTrackedObjectIds = entry.getValue();

            // Ticket ids are the union over the group's objects, so one request can belong to
            // several tickets.
            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, repositoryTrackedObjectIds);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setName(String.format("Transport of %s objects", swcName));
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setType(TransportType.FILE);
            createTransportRequest.setRegistryType(RegistryType.REPOSITORY);
            createTransportRequest.setGroupId(transportGroupId);

            createTransportRequest.setTrackedObjectIds(repositoryTrackedObjectIds);
            createTransportRequest.setSwcName(swcName);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        if (CollectionUtils.isNotEmpty(directoryTrackedObjectIds)) {
            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, directoryTrackedObjectIds);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setName(String.format("Transport of directory objects"));
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setType(TransportType.WEB_SERVICE);
            createTransportRequest.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
            createTransportRequest.setGroupId(transportGroupId);

            createTransportRequest.setTrackedObjectIds(directoryTrackedObjectIds);

            createTransportRequests.add(createTransport(createTransportRequest));
        }
        return createTransportRequests;
    }

    /**
     * PRO with external transport management: builds one request per parent transport object. Each
     * request is filled with child CTS transports, transported objects, and references not
     * registered as tracked objects. The latestTrackedObjects parameter here receives all filtered
     * objects from the caller, including ones with a next version. It throws if a CTS root lacks
     * attached children or usable child content, if a file transport is empty, or if no request
     * results at all.
     */
    private List<CreateTransportRequest> createProTransportsForExternalTransportManagement(Landscape landscape
            , Set<TrackedObject> latestTrackedObjects
            , Map<String, List<String>> trackedObjectIdToTicketIds
            , String transportGroupId
    ) {

        List<TrackedObject> parentTransportTrackedObjects = new ArrayList<>();
        Map<String, List<String>> childIdToParentIds = new HashMap<>();
        Map<String, List<String>> parentIdToChildIds = new HashMap<>();
        // Queries the child links of every transport object, records both directions, and collects
        // the parent transport objects into parentTransportTrackedObjects.
        handleTransportTrackedObjects(latestTrackedObjects, childIdToParentIds, parentIdToChildIds, parentTransportTrackedObjects);

        Map<String, List<TrackedObject>> ctsRootIdToCtsChildren = new HashMap<>();
        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects = new HashMap<>();
        // Sorts objects under their parents: child transport types go under their CTS roots, and
        // other objects go under the transport that contains them.
        buildMappingBetweenParentsAndChildren(latestTrackedObjects, childIdToParentIds, ctsRootIdToCtsChildren, fileTransportIdToTrackedObjects);

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        for (TrackedObject parentTransportTrackedObject : parentTransportTrackedObjects) {
            TrackedObjectType parentObjectType = parentTransportTrackedObject.getObjectType();

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setName(parentTransportTrackedObject.getName());
            createTransportRequest.setLandscapeId(landscape.getId());
            // The list is used as stored in the mapping, without deduplication or copying.
            createTransportRequest.setTicketIds(trackedObjectIdToTicketIds.get(parentTransportTrackedObject.getId()));
            // CTS_TRANSPORT objects produce CTS_ROOT requests; other parent types become FILE
            // requests.
            createTransportRequest.setType(TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) ? TransportType.CTS_ROOT : TransportType.FILE);
            createTransportRequest.setGroupId(transportGroupId);
            createTransportRequest.setExternalId(parentTransportTrackedObject.getExternalId());

            List<TrackedObject> ctsChildren = ctsRootIdToCtsChildren.getOrDefault(parentTransportTrackedObject.getId(), new ArrayList<>());

            // A CTS root with no child transport among the filtered objects is rejected outright.
            if (TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) && CollectionUtils.isEmpty(ctsChildren)) {
                throw new ApplicationException(String.format("CTS Transport %s doesn't have children attached to the Ticket", parentTransportTrackedObject.getName()));
            }

            // Each child contributes its objects and unregistered references under its own id; a
            // child with neither is only logged.
            for (TrackedObject ctsChild : ctsChildren) {
                handleCtsChildTrackedObjects(ctsChild, parentIdToChildIds, fileTransportIdToTrackedObjects, createTransportRequest);
            }

            // After processing the children, the root needs content from at least one of them,
            // either objects or unregistered references.
            if (TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) && MapUtils.isEmpty(createTransportRequest.getCtsChildIdToTrackedObjectIds()) && MapUtils.isEmpty(createTransportRequest.getCtsChildIdToXiReferenceMetadataList())) {
                throw new ApplicationException(String.format("CTS Transport %s should have at least one child transport with objects attached to the Ticket or with links not registered in IRT", parentTransportTrackedObject.getName()));
            }

            // Also runs for CTS roots, adding content linked directly to the parent itself.
            handleFileTransportChildTrackedObjects(parentTransportTrackedObject, parentIdToChildIds, fileTransportIdToTrackedObjects, createTransportRequest);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        // Reached when no parent transport object survived filtering.
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            throw new ApplicationException("List of requests for transport creation is empty. Please check that correct CTS/File transport tracked objects are attached to the ticket");
        }

        return createTransportRequests;
    }

    /**
     * Builds at most one request for CPI or API management. For a CPI configuration-only import,
     * the candidates are iFlows whose configuration is among the filtered objects, older versions
     * included. Otherwise the candidates are latest objects whose type is in trackedObjectTypes.
     * No candidates means an empty list, not an error.
     */
    private List<CreateTransportRequest> createCpiOrApiMgmtTransport(Landscape landscape
            , Set<TrackedObject> trackedObjects
            , Set<TrackedObject> latestTrackedObjects
            , Map<String, List<String>> trackedObjectIdToTicketIds
            , String transportGroupId
            , List<TrackedObjectType> trackedObjectTypes
            , RegistryType registryType
            , boolean importOnlyIFlowConfiguration
    ) {

        List<String> filteredTrackedObjectIds;
        if (registryType.equals(RegistryType.CLOUD_INTEGRATION) && importOnlyIFlowConfiguration) {
            filteredTrackedObjectIds = getOnlyCpiIflowsHavingTheirConfigurationsAttachedToTheTicket(trackedObjects);

        } else {
            filteredTrackedObjectIds = filterTrackedObjects(latestTrackedObjects, trackedObjectTypes);

        }

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(filteredTrackedObjectIds)) {
            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, filteredTrackedObjectIds);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            // The name depends only on registryType; prepareCreateTransportRequests may override
            // it.
            createTransportRequest.setName(RegistryType.CLOUD_INTEGRATION.equals(registryType) ? "Transport of Cpi objects" : "Transport of API Proxy objects");
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setRegistryType(registryType);
            createTransportRequest.setGroupId(transportGroupId);

            createTransportRequest.setTrackedObjectIds(filteredTrackedObjectIds);
            createTransportRequest.setImportOnlyIFlowConfiguration(importOnlyIFlowConfiguration);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        return createTransportRequests;
    }

    /**
     * Every object with parents is sorted here: a child transport type is listed as a CTS child of
     * each parent, and anything else as content of each parent. Example: child transport C under
     * root R lands in ctsRootIdToCtsChildren under R, and an object O linked under C lands in
     * fileTransportIdToTrackedObjects under C. Objects without parents are ignored.
     */
    private void buildMappingBetweenParentsAndChildren(Set<TrackedObject> latestTrackedObjects, Map<String, List<String>> childIdToParentIds,
                                                       Map<String, List<TrackedObject>> ctsRootIdToCtsChildren, Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects) {
        for (TrackedObject trackedObject : latestTrackedObjects) {
            List<String> parentIds = childIdToParentIds.get(trackedObject.getId());
            if (
                    TrackedObjectType.getChildTransportObjectTypes().contains((trackedObject.getObjectType()))
                            && CollectionUtils.isNotEmpty(parentIds)
            ) {
                for (String parentId : parentIds) {
                    List<TrackedObject> ctsChildren = ctsRootIdToCtsChildren.computeIfAbsent(parentId, k -> new ArrayList<>());
                    ctsChildren.add(trackedObject);
                }
            } else if (CollectionUtils.isNotEmpty(parentIds)) {
                for (String parentId : parentIds) {
                    List<TrackedObject> trackedObjects = fileTransportIdToTrackedObjects.computeIfAbsent(parentId, k -> new ArrayList<>());
                    trackedObjects.add(trackedObject);
                }
            }
        }
    }

    /**
     * For each transport-type object, loads its child ids with one DAO call, stores them in
     * parentIdToChildIds, and adds the reverse links to childIdToParentIds. Parent transport types
     * are also collected as request roots. Child transports are mapped too, so their contents can
     * be found later.
     */
    private void handleTransportTrackedObjects(Set<TrackedObject> latestTrackedObjects, Map<String, List<String>> childIdToParentIds,
                                               Map<String, List<String>> parentIdToChildIds, List<TrackedObject> parentTransportTrackedObjects) {
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.getTransportObjectTypes().contains((trackedObject.getObjectType()))) {
                List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), false);
                parentIdToChildIds.put(trackedObject.getId(), childIds);

                for (String childId : childIds) {
                    List<String> parentIdsForChild = childIdToParentIds.computeIfAbsent(childId, k -> new ArrayList<>());
                    parentIdsForChild.add(trackedObject.getId());
                }

                if (TrackedObjectType.getParentTransportObjectTypes().contains((trackedObject.getObjectType()))) {
                    parentTransportTrackedObjects.add(trackedObject);
                }
            }
        }
    }

    /**
     * Keeps iFlows whose configuration object, named via buildNameForIFlowConfiguration, is
     * present in the given set. iFlows without an attached configuration are left out, and the
     * configuration objects themselves are not returned.
     */
    private List<String> getOnlyCpiIflowsHavingTheirConfigurationsAttachedToTheTicket(Set<TrackedObject> latestTrackedObjects) {
        List<String> iflowConfigurationNames = new ArrayList<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.CPI_IFLOW_CONFIGURATION.equals(trackedObject.getObjectType())) {
                iflowConfigurationNames.add(trackedObject.getName());
            }
        }

        List<String> filteredTrackedObjectIds = new ArrayList<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())
                    && iflowConfigurationNames.contains(TrackedObject.buildNameForIFlowConfiguration(trackedObject.getName()))) {
                filteredTrackedObjectIds.add(trackedObject.getId());
            }
        }

        return filteredTrackedObjectIds;
    }

    /**
     * Keeps the ids of objects whose type is in the allowed list; iterating a HashSet leaves the
     * order of ids unspecified.
     */
    private List<String> filterTrackedObjects(Set<TrackedObject> latestTrackedObjects, List<TrackedObjectType> trackedObjectTypes) {
        List<String> filteredTrackedObjectIds = new ArrayList<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (trackedObjectTypes.contains(trackedObject.getObjectType())) {
                filteredTrackedObjectIds.add(trackedObject.getId());
            }
        }
        return filteredTrackedObjectIds;
    }

    /**
     * Creates nothing itself: it stamps a random requestId, trims externalId and returns the same
     * instance. StringUtils.trim leaves null as null.
     */
    private CreateTransportRequest createTransport(CreateTransportRequest createTransportRequest) {
        String requestId = UUID.randomUUID().toString();
        createTransportRequest.setRequestId(requestId);
        createTransportRequest.setExternalId(StringUtils.trim(createTransportRequest.getExternalId()));
        return createTransportRequest;
    }

    /**
     * Union of ticket ids for the given objects. Every id must have an entry in the mapping, since
     * addAll on a missing entry's null throws NullPointerException.
     */
    private Set<String> getTicketIdsRelatedToTrackedObjects(Map<String, List<String>> trackedObjectIdToTicketIds, List<String> trackedObjectIds) {
        Set<String> ticketIds = new HashSet<>();
        for (String trackedObjectId : trackedObjectIds) {
            ticketIds.addAll(trackedObjectIdToTicketIds.get(trackedObjectId));
        }
        return ticketIds;
    }

    /**
     * Fills the request for one CTS child: its contained objects go under
     * ctsChildIdToTrackedObjectIds and its unregistered references under
     * ctsChildIdToXiReferenceMetadataList. Each is keyed by the child id and added only when
     * non-empty. An empty child is logged as an error but does not fail; the caller's later check
     * decides.
     */
    private void handleCtsChildTrackedObjects(TrackedObject ctsChild, Map<String, List<String>> parentIdToChildIds,
                                              Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects, CreateTransportRequest createTransportRequest) {
        List<TrackedObject> trackedObjects = fileTransportIdToTrackedObjects.getOrDefault(ctsChild.getId(), new ArrayList<>());
        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            createTransportRequest.getCtsChildIdToTrackedObjectIds().put(ctsChild.getId(), Utils.getValuesList(trackedObjects, AbstractEntity::getId));
        }

        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = filterXiReferenceMetadataList(ctsChild, trackedObjects, parentIdToChildIds);
        if (CollectionUtils.isNotEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            createTransportRequest.getCtsChildIdToXiReferenceMetadataList().put(ctsChild.getId(), xiReferenceMetadataNotFoundAmongTrackedObjects);
        }

        if (CollectionUtils.isEmpty(trackedObjects) && CollectionUtils.isEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            log.error("CTS Child Transport {} doesn't have either children attached to the Ticket or links not registered in IRT", ctsChild.getName());
        }
    }

    /**
     * Adds content linked directly to a parent transport. Unregistered references go both into
     * ctsChildIdToXiReferenceMetadataList under the parent's id and into the request's
     * xiReferenceMetadataList, and object ids are appended to trackedObjectIds. ID and ESR file
     * transports with neither objects nor references fail. Any other parent type, such as
     * CTS_TRANSPORT, passes even when empty.
     */
    private void handleFileTransportChildTrackedObjects(TrackedObject parentTransportTrackedObject, Map<String, List<String>> parentIdToChildIds,
                                                        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects, CreateTransportRequest createTransportRequest) {
        TrackedObjectType parentObjectType = parentTransportTrackedObject.getObjectType();
        List<TrackedObject> fileTransportChildTrackedObjects = fileTransportIdToTrackedObjects.getOrDefault(parentTransportTrackedObject.getId(), new ArrayList<>());
        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = filterXiReferenceMetadataList(parentTransportTrackedObject, fileTransportChildTrackedObjects, parentIdToChildIds);
        if (CollectionUtils.isNotEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            createTransportRequest.getCtsChildIdToXiReferenceMetadataList().put(parentTransportTrackedObject.getId(), xiReferenceMetadataNotFoundAmongTrackedObjects);
        }
        if ((TrackedObjectType.ID_FILE_TRANSPORT.equals(parentObjectType) || TrackedObjectType.ESR_FILE_TRANSPORT.equals(parentObjectType))
                && CollectionUtils.isEmpty(fileTransportChildTrackedObjects) && CollectionUtils.isEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            throw new ApplicationException(String.format("File Transport %s doesn't have either children attached to the Ticket or links not registered in IRT", parentTransportTrackedObject.getName()));
        } else {
            createTransportRequest.getTrackedObjectIds().addAll(Utils.getValuesList(fileTransportChildTrackedObjects, AbstractEntity::getId));
            createTransportRequest.getXiReferenceMetadataList().addAll(xiReferenceMetadataNotFoundAmongTrackedObjects);
        }
    }

    /**
     * Returns the object's XI references whose versionId matches no external version id, either
     * among the given objects or among the objects its hierarchy links to. Example: references for
     * versions v1, v2 and v3, an attached object with v1, and a hierarchy child with v2 leave only
     * v3. One DAO search runs per call.
     */
    private List<XiReferenceMetadata> filterXiReferenceMetadataList(TrackedObject trackedObject, List<TrackedObject> trackedObjects, Map<String, List<String>> parentIdToChildIds) {
        List<String> trackedObjectIdsWhichShouldBeAttachedAccordingToTheHierarchy = parentIdToChildIds.getOrDefault(trackedObject.getId(), new ArrayList<>());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIdsWhichShouldBeAttachedAccordingToTheHierarchy);
        List<TrackedObject> trackedObjectsWhichShouldBeAttachedAccordingToTheHierarchy = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        Set<String> versionIds = Utils.getValuesSet(trackedObjects, TrackedObject::getExternalVersionId);
        versionIds.addAll(Utils.getValuesSet(trackedObjectsWhichShouldBeAttachedAccordingToTheHierarchy, TrackedObject::getExternalVersionId));

        List<XiReferenceMetadata> xiReferenceMetadataList = trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList();
        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = new ArrayList<>();
        for (XiReferenceMetadata xiReferenceMetadata : xiReferenceMetadataList) {
            if (!versionIds.contains(xiReferenceMetadata.getVersionId())) {
                xiReferenceMetadataNotFoundAmongTrackedObjects.add(xiReferenceMetadata);
            }
        }
        return xiReferenceMetadataNotFoundAmongTrackedObjects;
    }

    /**
     * Requires the object's agent to equal the source landscape item's agent, the object to be
     * attached to the ticket, and its name not to be among the names to skip.
     */
    private static boolean isAllowedForTransport(LandscapeItem sourceLandscapeItem, Set trackedObjectNamesToSkip, TrackedObject trackedObject) {
        return trackedObject.getAgentId().equals(sourceLandscapeItem.getAgentId())
                && trackedObject.getAttachedToTicket()
                && !trackedObjectNamesToSkip.contains(trackedObject.getName());
    }
}
