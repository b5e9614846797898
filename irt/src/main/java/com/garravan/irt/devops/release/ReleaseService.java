/*
 * Manages an organization's migration releases. It lists releases with ticket counts, loads one
 * release with its tickets and the integration scenarios derived from them, creates and updates
 * releases with title and landscape checks, marks releases as released, deletes them, and moves
 * tickets in and out of a release. Most write paths first load the release through
 * getFullyInitializedReleaseById with batchMode true, so reads use the batch-qualified mappers and
 * DAO variants. Attaching tickets, detaching tickets and creating tickets from scenarios all
 * require a DRAFT release. Releasing fails for any release that is already RELEASED.
 * createTicketsFromScenarios ends by calling attachTickets, so the attach checks also run on the
 * tickets it has just created.
 */
package com.garravan.irt.devops.release;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TestCasesAttachmentMode;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.release.ReleaseIntegrationScenario;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.release.dto.request.CreateReleaseRequest;
import com.garravan.irt.devops.release.dto.request.CreateTicketsFromScenariosForReleaseRequest;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketDeletionService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketTestCasesLinkingService;
import com.garravan.irt.devops.ticket.TicketTestCasesSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.ticket.TicketValidationService;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReleaseService {

    private static final Logger log = LoggerFactory.getLogger(ReleaseService.class);

    private final ReleaseMapper releaseMapper;
    private final ReleaseMapper batchReleaseMapper;
    private final TicketMapper ticketMapper;
    private final TicketMapper batchTicketMapper;

    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final IntegrationObjectDao integrationObjectDao;
    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketCreationService ticketCreationService;
    private final TicketDeletionService ticketDeletionService;
    private final TicketValidationService ticketValidationService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TicketTestCasesSearchService ticketTestCasesSearchService;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;

    public ReleaseService(
        ReleaseMapper releaseMapper,
        @Qualifier("batchReleaseMapper") ReleaseMapper batchReleaseMapper,
        TicketMapper ticketMapper,
        @Qualifier("batchTicketMapper") TicketMapper batchTicketMapper,
        LandscapeSearchService landscapeSearchService,
        LandscapeAccessValidator landscapeAccessValidator,
        IntegrationObjectDao integrationObjectDao,
        ReleaseDao releaseDao,
        TicketDao ticketDao,
        TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
        TicketCreationService ticketCreationService,
        TicketDeletionService ticketDeletionService,
        TicketValidationService ticketValidationService,
        TicketModelInitializationService ticketModelInitializationService,
        TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
        TicketTestCasesSearchService ticketTestCasesSearchService,
        TicketTestCasesLinkingService ticketTestCasesLinkingService
    ) {
        this.releaseMapper = releaseMapper;
        this.batchReleaseMapper = batchReleaseMapper;
        this.ticketMapper = ticketMapper;
        this.batchTicketMapper = batchTicketMapper;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.integrationObjectDao = integrationObjectDao;
        this.releaseDao = releaseDao;
        this.ticketDao = ticketDao;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketCreationService = ticketCreationService;
        this.ticketDeletionService = ticketDeletionService;
        this.ticketValidationService = ticketValidationService;
        this.ticketModelInitializationService = ticketModelInitializationService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.ticketTestCasesSearchService = ticketTestCasesSearchService;
        this.ticketTestCasesLinkingService = ticketTestCasesLinkingService;
    }

    /**
     * Builds the release list in two queries: one search for all releases in the organization, and
     * one grouped count of tickets per release id. The count query receives the ids collected from
     * the first map, so it only counts tickets of releases that were found.
     */
    public List<Release> getAllMigrationReleases(boolean fetchOnlyAllowedForCurrentUser, String organizationId) {
        log.debug("#getAllMigrationReleases(boolean fetchOnlyAllowedForCurrentUser, String organizationId): {}, {}", fetchOnlyAllowedForCurrentUser, organizationId);
        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        // Keys releases by id so the ids can be passed to the count query and the releases read
        // back from the map values.
        Map<String, Release> releaseIdToReleaseMap = Utils.buildIdToObjectMap(
            releaseMapper.searchByCriteria(releaseSearchCriteria),
            AbstractEntity::getId
        );

        List<PairOfStringAndInteger> releaseIdAndTicketsCountList = ticketDao.getCountOfTicketsByReleaseIds(organizationId, new ArrayList<>(releaseIdToReleaseMap.keySet()), false);
        // Turns each (releaseId, count) pair into a map entry. Left is the release id and right is
        // the ticket count.
        Map<String, Integer> releaseIdToTicketCounts = Utils.buildMapFromList(releaseIdAndTicketsCountList, MutablePair::getLeft, MutablePair::getRight);

        List<Release> releases = new ArrayList<>(releaseIdToReleaseMap.values());

        // When filtering is requested, one access check runs per release. The counts were already
        // queried for every release, but they are only applied to the releases that survive the
        // filter.
        if (fetchOnlyAllowedForCurrentUser) {
            releases = releases.stream()
                .filter(release -> landscapeAccessValidator.checkIfUserCanWorkWithRelease(release.getId()))
                .collect(Collectors.toList());
        }

        // A release with no tickets has no row in the grouped count, so it gets 0 instead of
        // keeping an unset count. For example, with counts {R1=3}, releases R1 and R2 end up with
        // 3 and 0.
        for (Release release : releases) {
            if (releaseIdToTicketCounts.containsKey(release.getId())) {
                release.setTicketsCount(releaseIdToTicketCounts.get(release.getId()));
            } else {
                release.setTicketsCount(0);
            }
        }

        return releases;
    }

    /**
     * Convenience overload that loads with the default (non-batch) mappers.
     */
    public Release getFullyInitializedReleaseById(String id, String organizationId) {
        return getFullyInitializedReleaseById(id, organizationId, false);
    }

    /**
     * Loads the release, then all tickets whose release id matches, then fills the tickets' active
     * transports and the release's integration scenarios. A missing id, or an id belonging to
     * another organization, throws IllegalArgumentException. Callers such as
     * performReleaseOperation rely on this to abort the whole operation.
     */
    public Release getFullyInitializedReleaseById(String id, String organizationId, boolean batchMode) {
        log.debug("#getFullyInitializedReleaseById(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);

        // batchMode selects the mapper pair used here and is also passed on to
        // fillIntegrationScenarios, so the landscape, tracked-object and integration-object
        // lookups use the same mode.
        ReleaseMapper resolvedReleaseMapper = batchMode ? batchReleaseMapper : releaseMapper;
        TicketMapper resolvedTicketMapper = batchMode ? batchTicketMapper : ticketMapper;

        Release release = resolvedReleaseMapper.getByIdAndOrganizationId(id, organizationId);
        if (release == null) {
            throw new IllegalArgumentException(
                String.format("Couldn't find release by id: %s", id)
            );
        }

        // Ticket search limited to the organization and to this single release id.
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setReleaseIds(Collections.singletonList(id));
        List<Ticket> tickets = resolvedTicketMapper.searchByCriteria(ticketSearchCriteria);
        release.setTickets(tickets);

        // Active transports are initialised on the same ticket instances that were just set on the
        // release, so the returned release carries them.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);
        fillIntegrationScenarios(release, batchMode);
        return release;
    }

    /**
     * Validates the request's release as a new release (title must be unused, default landscapes
     * must resolve), then stamps the organization, creation time and creator before inserting. The
     * same object is returned after insert.
     */
    @Transactional
    public Release createMigrationRelease(CreateReleaseRequest createReleaseRequest, String organizationId, String currentUserName) {
        log.debug(
            "#createMigrationRelease(CreateReleaseRequest createReleaseRequest, String organizationId, String currentUserName): {}, {}, {}",
            createReleaseRequest, organizationId, currentUserName
        );
        // Validation runs before the organization id is stamped. It reads only the title and the
        // default ticket type and landscapes, and takes the organization id as a parameter.
        validateRelease(createReleaseRequest.getRelease(), organizationId, true);
        Release release = createReleaseRequest.getRelease();
        release.setOrganizationId(organizationId);
        release.setCreationDate(new Date());
        release.setCreatedBy(currentUserName);

        releaseMapper.insert(release);
        return release;
    }

    /**
     * Two-phase release. First every id is loaded and checked, with errors collected across all
     * releases. Only if no error was found are all releases switched to RELEASED. So one bad
     * release blocks the whole batch, and no update is written.
     */
    @Transactional
    public void performReleaseOperation(List<String> migrationReleaseIds, String organizationId, String currentUserName) {
        log.debug(
            "#performReleaseOperation(List<String> migrationReleaseIds, String organizationId, String currentUserName): {}, {}, {}",
            migrationReleaseIds, organizationId, currentUserName
        );
        List<Release> releases = new ArrayList<>();

        List<String> validationErrors = new ArrayList<>();
        for (String releaseId : migrationReleaseIds) {
            // Loaded with batchMode true. An unknown id throws immediately from
            // getFullyInitializedReleaseById rather than being collected as a validation error.
            Release release = getFullyInitializedReleaseById(releaseId, organizationId, true);
            releases.add(release);
            // An already released release is reported and skipped. Its tickets are not inspected,
            // so it contributes exactly one error.
            if (ReleaseStatus.RELEASED.equals(release.getStatus())) {
                validationErrors.add(String.format("Release '%s' should be in DRAFT state", release.getTitle()));
                continue;
            }

            List<Ticket> tickets = release.getTickets();
            List<String> unfinishedTicketTechnicalIds = new ArrayList<>();

            // CANCELED tickets never block a release. A MIGRATION ticket counts as finished only
            // in MIGRATED, and a DEVELOPMENT ticket only in COMPLETED. Tickets of any other type
            // are never reported. For example, a DEVELOPMENT ticket in MIGRATED status is reported
            // as unfinished.
            for (Ticket ticket : tickets) {
                if (!TicketStatus.CANCELED.equals(ticket.getStatus())) {
                    // && binds tighter than ||, so this reads as two alternatives: (migration and
                    // not migrated) or (development and not completed).
                    if (TicketType.MIGRATION.equals(ticket.getTicketType()) && !TicketStatus.MIGRATED.equals(ticket.getStatus())
                        || (TicketType.DEVELOPMENT.equals(ticket.getTicketType()) && !TicketStatus.COMPLETED.equals(ticket.getStatus()))) {
                        unfinishedTicketTechnicalIds.add(ticket.getTechnicalTicketId());
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(unfinishedTicketTechnicalIds)) {
                validationErrors.add(String.format("Release '%s' has unfinished Tickets: %s", release.getTitle(), StringUtils.join(unfinishedTicketTechnicalIds, ", ")));
            }
        }

        // All collected messages are joined into one exception, so the caller sees every blocking
        // release in a single response.
        if (CollectionUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(
                String.format("The following validation errors were found:\n%s", StringUtils.join(validationErrors, ",\n"))
            );
        }

        // One timestamp is shared by every release in the batch, so they all get an identical
        // release date.
        Date currentDate = new Date();
        for (Release release : releases) {
            release.setStatus(ReleaseStatus.RELEASED);
            release.setReleaseDate(currentDate);
            release.setReleasedBy(currentUserName);
            batchReleaseMapper.update(release);
        }
    }

    /**
     * Deletes the releases and every ticket attached to them. Ticket ids are derived from the
     * tickets found, not taken from the caller.
     */
    @Transactional
    public void deleteMigrationReleases(List<String> releaseIds, String organizationId) {
        log.debug("#deleteMigrationReleases(List<String> releaseIds, String organizationId): {}, {}", releaseIds, organizationId);

        boolean batchMode = false;

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(releaseIds);
        // Re-resolving the ids through an organization-scoped search drops any id that does not
        // exist in this organization. Only the found ids are used for the ticket search and the
        // final delete.
        List<Release> releases = releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);
        releaseIds = Utils.getValuesList(releases, AbstractEntity::getId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setReleaseIds(releaseIds);

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(tickets)) {
            // Each ticket's release reference is cleared and persisted before the tickets are
            // passed to the deletion service, and all of this happens before the releases
            // themselves are deleted.
            for (Ticket ticket : tickets) {
                ticket.setReleaseId(null);
                ticketMapper.update(ticket);
            }
            List<String> ticketIds = Utils.getValuesList(tickets, AbstractEntity::getId);
            ticketDeletionService.deleteTickets(ticketIds, organizationId);
        }
        releaseDao.deleteByIds(releaseIds, batchMode);
    }

    /**
     * Attaches existing tickets to a DRAFT release. The release id must be non-blank and the id
     * list non-empty. Every found ticket must currently be unattached, otherwise nothing is
     * attached and all conflicts are reported together.
     */
    @Transactional
    public void attachTickets(String releaseId, List<String> ticketIdsToAttach, String organizationId) {
        log.debug("#detachTickets(String releaseId, List<String> ticketIdsToAttach, String organizationId): {}, {}, {}", releaseId, ticketIdsToAttach, organizationId);
        Assert.isTrue(StringUtils.isNotBlank(releaseId), "Release id must be not blank");
        Assert.isTrue(CollectionUtils.isNotEmpty(ticketIdsToAttach), "Ticket Ids to attach must be not empty");
        //getting release with all currently attached tickets
        Release release = getFullyInitializedReleaseById(releaseId, organizationId, true);
        if (!ReleaseStatus.DRAFT.equals(release.getStatus())) {
            throw new ApplicationException("This operation is available only for DRAFT releases");
        }
        List<String> currentlyAttachedTicketIds = Utils.getValuesList(release.getTickets(), AbstractEntity::getId);

        //getting tickets to attach
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIdsToAttach);
        // Requested ids that match no ticket in the organization are silently dropped. The
        // assertion below only fails when none of them were found.
        List<Ticket> ticketsToAttach = ticketDao.searchByCriteria(ticketSearchCriteria, true);
        Assert.isTrue(CollectionUtils.isNotEmpty(ticketsToAttach), "Tickets were not found by provided ticket ids");

        List<String> ticketsValidationErrors = new ArrayList<>();
        for (Ticket ticketToAttach : ticketsToAttach) {

            // A ticket already in this release and a ticket in another release both count as
            // conflicts. They only differ in the message. For example, attaching T1 (in R2) to R1
            // reports that T1 is already attached to R2.
            if (ticketToAttach.getReleaseId() != null) {
                if (release.getId().equals(ticketToAttach.getReleaseId())) {
                    ticketsValidationErrors.add(String.format("Ticket %s (id: %s) is already attached to release '%s'", ticketToAttach.getTechnicalTicketId(), ticketToAttach.getId(), release.getId()));
                } else {
                    ticketsValidationErrors.add(String.format(
                        "Ticket %s (id: %s) can't be attached to release '%s' because it is already attached to release '%s'",
                        ticketToAttach.getTechnicalTicketId(),
                        ticketToAttach.getId(),
                        release.getId(),
                        ticketToAttach.getReleaseId()
                    ));
                }
            }
        }

        // Thrown as IllegalArgumentException with one line per conflicting ticket, before any
        // ticket is updated.
        if (CollectionUtils.isNotEmpty(ticketsValidationErrors)) {
            throw new IllegalArgumentException(StringUtils.join(ticketsValidationErrors, "\n"));
        }

        // Updates go through the batch ticket mapper, one call per ticket.
        for (Ticket ticketToAttach : ticketsToAttach) {
            ticketToAttach.setReleaseId(release.getId());
            batchTicketMapper.update(ticketToAttach);
        }
    }

    /**
     * Detaches tickets from a DRAFT release by clearing their release id. Every requested id must
     * be among the release's current tickets, so an unknown or foreign id fails the whole call.
     */
    @Transactional
    public void detachTickets(String releaseId, List<String> ticketIdsToDetach, String organizationId, String currentUserName) {
        log.debug(
            "#detachTickets(String releaseId, List<String> ticketIdsToDetach, String organizationId, String currentUserName): {}, {}, {}, {}",
            releaseId, ticketIdsToDetach, organizationId, currentUserName
        );
        Assert.isTrue(StringUtils.isNotBlank(releaseId), "Release id must be not blank");
        Assert.isTrue(CollectionUtils.isNotEmpty(ticketIdsToDetach), "Ticket Ids to detach must be not empty");
        //getting release with all currently attached tickets
        Release release = getFullyInitializedReleaseById(releaseId, organizationId, true);
        if (!ReleaseStatus.DRAFT.equals(release.getStatus())) {
            throw new ApplicationException("This operation is available only for DRAFT releases");
        }
        List<String> currentlyAttachedTicketIds = Utils.getValuesList(release.getTickets(), AbstractEntity::getId);

        //only tickets currently attached to this release can be detached
        Assert.isTrue(
            currentlyAttachedTicketIds.containsAll(ticketIdsToDetach),
            String.format(
                "Some of chosen tickets are not attached to current release (id: \"%s\", title: \"%s\"). " +
                    "Only tickets, currently attached to the release can be detached.",
                release.getId(), release.getTitle()
            )
        );

        // The tickets to update are taken from the release's loaded ticket list, not reloaded by
        // id. Duplicate ids in the request therefore still produce one update per ticket.
        List<Ticket> ticketsToDetach = ListUtils.select(release.getTickets(), ticket -> ticketIdsToDetach.contains(ticket.getId()));


        for (Ticket ticketToDetach : ticketsToDetach) {
            ticketToDetach.setReleaseId(null);
            batchTicketMapper.update(ticketToDetach);
        }
    }

    /**
     * Creates tickets for the given tracked objects, links their related tracked objects,
     * optionally links recommended test cases, and finally attaches the new tickets to the
     * release. All of this runs in one transaction.
     */
    @Transactional
    public void createTicketsFromScenarios(
        String releaseId,
        CreateTicketsFromScenariosForReleaseRequest createTicketsFromScenariosForReleaseRequest,
        String organizationId,
        String currentUserEmail
    ) throws LicenseException {
        log.debug("#createTicketsFromScenarios(String releaseId, CreateTicketsFromScenariosForReleaseRequest createTicketsFromScenariosForReleaseRequest, String organizationId, String currentUserEmail): {}, {}, {}, {}",
            releaseId, createTicketsFromScenariosForReleaseRequest, organizationId, currentUserEmail);
        Assert.isTrue(StringUtils.isNotBlank(releaseId), "Release id must be not blank");
        Assert.isTrue(CollectionUtils.isNotEmpty(createTicketsFromScenariosForReleaseRequest.getTrackedObjectsToAdd()),
            "Tracked object Ids to add must be not empty");

        // This load only checks existence and DRAFT status. attachTickets at the end loads the
        // release again with its tickets and repeats the DRAFT check.
        Release release = batchReleaseMapper.getByIdAndOrganizationId(releaseId, organizationId);

        if (release == null) {
            throw new ApplicationException(String.format("Cannot find release by id %s", releaseId));
        }

        if (!ReleaseStatus.DRAFT.equals(release.getStatus())) {
            throw new ApplicationException("This operation is available only for DRAFT releases");
        }

        List<Ticket> createdTickets = new ArrayList<>();

        // TICKET_PER_SCENARIO makes one ticket per tracked object, each carrying only that
        // object's id. ALL_SCENARIOS_IN_ONE_TICKET makes a single ticket carrying every object id.
        // For example, objects A and B give two tickets named "Migration of A scenario" and
        // "Migration of B scenario", or one ticket named "Migration of several integration
        // scenarios".
        switch (createTicketsFromScenariosForReleaseRequest.getTicketCreationMode()) {
            case TICKET_PER_SCENARIO:
                for (TrackedObject trackedObject : createTicketsFromScenariosForReleaseRequest.getTrackedObjectsToAdd()) {

                    CreateTicketRequest createTicketRequest = new CreateTicketRequest();
                    // The name is set only for MIGRATION and DEVELOPMENT. The other request fields
                    // are copied from the request for every ticket type.
                    switch (createTicketsFromScenariosForReleaseRequest.getTicketType()) {
                        case MIGRATION:
                            createTicketRequest.setName(
                                String.format("Migration of %s scenario", trackedObject.getName())
                            );
                            break;
                        case DEVELOPMENT:
                            createTicketRequest.setName(
                                String.format("Development of %s scenario", trackedObject.getName())
                            );
                            break;
                    }
                    createTicketRequest.setAssigneeEmail(createTicketsFromScenariosForReleaseRequest.getTicketAssigneeEmail());
                    createTicketRequest.setTicketType(createTicketsFromScenariosForReleaseRequest.getTicketType());
                    createTicketRequest.setSourceLandscapeId(createTicketsFromScenariosForReleaseRequest.getSourceLandscapeId());
                    createTicketRequest.setTargetLandscapeId(createTicketsFromScenariosForReleaseRequest.getTargetLandscapeId());
                    createTicketRequest.setMigrationLandscapeId(createTicketsFromScenariosForReleaseRequest.getMigrationLandscapeId());
                    createTicketRequest.setCttProObjectIds(Collections.singletonList(trackedObject.getId()));

                    createdTickets.add(
                        ticketCreationService.createTicket(createTicketRequest, currentUserEmail, organizationId)
                    );
                }
                break;

            case ALL_SCENARIOS_IN_ONE_TICKET:
                CreateTicketRequest createTicketRequest = new CreateTicketRequest();
                switch (createTicketsFromScenariosForReleaseRequest.getTicketType()) {
                    case MIGRATION:
                        createTicketRequest.setName("Migration of several integration scenarios");
                        break;
                    case DEVELOPMENT:
                        createTicketRequest.setName("Development of several integration scenarios");
                        break;
                }
                createTicketRequest.setAssigneeEmail(createTicketsFromScenariosForReleaseRequest.getTicketAssigneeEmail());
                createTicketRequest.setTicketType(createTicketsFromScenariosForReleaseRequest.getTicketType());
                createTicketRequest.setSourceLandscapeId(createTicketsFromScenariosForReleaseRequest.getSourceLandscapeId());
                createTicketRequest.setTargetLandscapeId(createTicketsFromScenariosForReleaseRequest.getTargetLandscapeId());
                createTicketRequest.setMigrationLandscapeId(createTicketsFromScenariosForReleaseRequest.getMigrationLandscapeId());
                createTicketRequest.setCttProObjectIds(Utils.getValuesList(createTicketsFromScenariosForReleaseRequest.getTrackedObjectsToAdd(), AbstractEntity::getId));

                createdTickets.add(
                    ticketCreationService.createTicket(createTicketRequest, currentUserEmail, organizationId)
                );
                break;
        }

        // Runs once over all created tickets after creation. The test-case lookup below works on
        // these tickets after their tracked objects have been linked.
        ticketTrackedObjectsLinkingService.attachAllRelatedTrackedObjects(createdTickets, organizationId, true);
        // In ALL mode, each new ticket gets every test case the lookup recommends for adding,
        // flattened from all recommended items into one id list.
        if (TestCasesAttachmentMode.ALL.equals(createTicketsFromScenariosForReleaseRequest.getTestCasesAttachmentMode())) {
            for (Ticket createdTicket : createdTickets) {
                LookupTestCasesForTicketResponse integrationObjectsLookupResponse = ticketTestCasesSearchService.lookupTestCases(createdTicket.getId(), organizationId);
                LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest = new LinkTicketWithTestCasesRequest();
                linkTicketWithTestCasesRequest.setSelectedTestCaseIdsForAdding(new ArrayList<>());
                for (LookupTestCasesForTicketResponse.Item item : integrationObjectsLookupResponse.getRecommendedForAdding()) {
                    linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForAdding().addAll(
                        Utils.getValuesList(item.getTestCases(), AbstractEntity::getId)
                    );
                }
                ticketTestCasesLinkingService.linkTicketWithTestCases(createdTicket.getId(), linkTicketWithTestCasesRequest, organizationId);
            }
        }

        // Called on this instance, so it runs inside this method's transaction. Its checks apply
        // to the freshly created tickets, and a failure there rolls back the whole creation.
        attachTickets(releaseId, Utils.getValuesList(createdTickets, AbstractEntity::getId), organizationId);
    }

    /**
     * Checks that the release exists, is not RELEASED, keeps a unique title and has resolvable
     * default landscapes, then writes it through the default mapper.
     */
    public void updateRelease(Release release, String organizationId) {
        log.debug("#updateRelease(Release release, String organizationId): {}, {}", release, organizationId);
        validateRelease(release, organizationId, false);
        releaseMapper.update(release);
    }

    /**
     * Groups the release's tickets by source integration object. Each distinct integration object
     * found becomes one ReleaseIntegrationScenario listing every ticket that resolved to it. The
     * target object list is left empty. For example, if T1 and T2 both resolve to object X, the
     * result is one scenario X with tickets [T1, T2].
     */
    private void fillIntegrationScenarios(Release release, boolean batchMode) {
        Map<String, ReleaseIntegrationScenario> sourceIntegrationObjectIdToIntegrationScenarioMap = new HashMap<>();
        for (Ticket ticket : release.getTickets()) {
            Landscape landscape;
            // MIGRATION tickets are resolved against their migration landscape and every other
            // type against its target landscape. A missing landscape aborts the whole load.
            if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), release.getOrganizationId(), batchMode);
                if (landscape == null) {
                    throw new ApplicationException(String.format("Cannot find landscape with id %s", ticket.getMigrationLandscapeId()));
                }
            } else {
                landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), release.getOrganizationId(), batchMode);
                if (landscape == null) {
                    throw new ApplicationException(String.format("Cannot find landscape with id %s", ticket.getTargetLandscapeId()));
                }
            }
            IntegrationObjectType integrationObjectType;
            TrackedObjectType trackedObjectType;

            // Only PRO and CPI landscapes produce scenarios. Tickets on any other platform are
            // skipped without error.
            if (landscape.getPlatform() == Platform.PRO) {
                integrationObjectType = IntegrationObjectType.ICO;
                trackedObjectType = TrackedObjectType.ICO;
            } else if (landscape.getPlatform() == Platform.CPI) {
                integrationObjectType = IntegrationObjectType.IFLOW;
                trackedObjectType = TrackedObjectType.CPI_IFLOW;
            } else {
                continue;
            }

            // Requires the landscape to have at least one item. The first item's agent id scopes
            // the integration object search.
            String sourceAgentId = landscape.getLandscapeItems().get(0).getAgentId();

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(release.getOrganizationId());
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setObjectType(integrationObjectType);
            integrationObjectSearchCriteria.setAgentId(sourceAgentId);

            List<String> hashes = new ArrayList<>();
            List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.getTrackedObjectsByTicketId(ticket.getId(), release.getOrganizationId(), batchMode);
            // Only tracked objects of the platform's type that are attached to the ticket
            // contribute a hash. PRO hashes come from the message header parsed out of the object
            // name, and CPI hashes from the name itself.
            for (TrackedObject trackedObject : trackedObjects) {
                if (trackedObjectType.equals(trackedObject.getObjectType()) && trackedObject.getAttachedToTicket()) {
                    if (TrackedObjectType.ICO.equals(trackedObjectType)) {
                        hashes.add(
                            TrackedObject.getMessageHeaderIdFromName(trackedObject.getName()).hash()
                        );
                    } else {
                        hashes.add(CpiIntegrationObjectData.buildHash(trackedObject.getName()));
                    }
                }
            }
            integrationObjectSearchCriteria.setIntegrationObjectHashes(hashes);

            List<IntegrationObject> integrationObjects;

            // PRO landscapes read ICO objects through the PRO query, and CPI landscapes read IFLOW
            // objects through the other query.
            if (IntegrationObjectType.ICO.equals(integrationObjectType)) {
                integrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
            } else {
                integrationObjects = integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
            }

            for (IntegrationObject integrationObject : integrationObjects) {
                // The first ticket seen for an integration object creates its scenario. Later
                // tickets are appended to the same scenario, so a ticket can appear in several
                // scenarios but each object yields only one.
                if (!sourceIntegrationObjectIdToIntegrationScenarioMap.containsKey(integrationObject.getId())) {
                    ReleaseIntegrationScenario integrationScenario = new ReleaseIntegrationScenario();
                    integrationScenario.setSourceIntegrationObject(integrationObject);
                    integrationScenario.setTargetIntegrationObjects(new ArrayList<>());
                    integrationScenario.setTickets(new ArrayList<>());
                    sourceIntegrationObjectIdToIntegrationScenarioMap.put(integrationObject.getId(), integrationScenario);
                }
                sourceIntegrationObjectIdToIntegrationScenarioMap.get(integrationObject.getId()).getTickets().add(ticket);
            }
        }
        release.setIntegrationScenarios(new ArrayList<>(sourceIntegrationObjectIdToIntegrationScenarioMap.values()));
    }

    /**
     * With creationRelease false, the release must already exist in the organization and must not
     * be RELEASED. In both modes the title must be unique and the default landscapes must pass
     * ticket landscape validation.
     */
    private void validateRelease(Release release, String organizationId, boolean creationRelease) {
        boolean batchMode = false;

        if (!creationRelease) {
            Release existentRelease = releaseMapper.getByIdAndOrganizationId(release.getId(), organizationId);
            if (existentRelease == null) {
                throw new ApplicationException(String.format("Cannot find Release by id %s", release.getId()));
            }
            if (ReleaseStatus.RELEASED.equals(existentRelease.getStatus())) {
                throw new ApplicationException("It is not possible to update already released release");
            }
        }

        // Title lookup within the organization.
        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setTitle(release.getTitle());
        List<Release> foundReleases = releaseMapper.searchByCriteria(releaseSearchCriteria);

        // Creating a release fails on any title match.
        if (creationRelease && CollectionUtils.isNotEmpty(foundReleases)) {
            throw new ApplicationException(String.format("Release with title %s already exists. The title must be unique", release.getTitle()));
        }

        // On update, only the first match is compared. Keeping the release's own title passes,
        // while renaming to another release's title fails. For example, release R1 saving title
        // "Q3" passes if the match is R1 and fails if the match is R2.
        if (!creationRelease && CollectionUtils.isNotEmpty(foundReleases)) {
            Release existentRelease = foundReleases.get(0);

            if (!release.getId().equals(existentRelease.getId())) {
                throw new ApplicationException(String.format("Release with title %s already exists. The title must be unique", release.getTitle()));
            }
        }

        // A temporary Ticket carrying the release's default type and landscapes, so the release's
        // defaults are checked by the same landscape validation used for tickets. It is never
        // persisted.
        Ticket ticket = new Ticket();

        ticket.setTicketType(release.getDefaultTicketType());
        ticket.setSourceLandscapeId(release.getDefaultSourceLandscapeId());
        ticket.setTargetLandscapeId(release.getDefaultTargetLandscapeId());
        ticket.setMigrationLandscapeId(release.getDefaultMigrationLandscapeId());

        // MIGRATION defaults resolve source, target and migration landscapes, while DEVELOPMENT
        // resolves only the target landscape. Each lookup is passed a label naming which default
        // landscape it is checking.
        switch (release.getDefaultTicketType()) {
            case MIGRATION:
                ticket.setSourceLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(release.getDefaultSourceLandscapeId(), organizationId, "Source landscape", false)
                );
                ticket.setTargetLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(release.getDefaultTargetLandscapeId(), organizationId, "Target landscape", false)
                );
                ticket.setMigrationLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(release.getDefaultMigrationLandscapeId(), organizationId, "Migration landscape", false)
                );
                break;
            case DEVELOPMENT:
                ticket.setTargetLandscape(
                    landscapeSearchService.getLandscapeByIdAndOrganizationIdOrFailIfNotFound(release.getDefaultTargetLandscapeId(), organizationId, "Target landscape", false)
                );
                break;
        }

        ticketValidationService.validateLandscapes(ticket);
    }
}
