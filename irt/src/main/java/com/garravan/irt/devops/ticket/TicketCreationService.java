/*
 * Creates tickets for an organization from several request shapes and persists them with their
 * links. Three public createTicket overloads turn a versioned API request, a request by names, or
 * an internal request into one CreateTicketRequest, and all of them go through the private
 * createTicket. Only the internal overload asks that path to check the tracked-object license. The
 * private path validates the ticket, resolves alerts and tracked objects, and inserts it under a
 * cluster-wide lock per organization that assigns the next numbered technical id. It then links
 * alerts, objects and test cases, publishes events, and can update the transport history graph.
 * createDevelopmentTickets repeats this once for each migration ticket to derive development
 * tickets.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateTestingTemplateRequest;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.AlertServiceFacade;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.facade.TestCaseCreationServiceFacade;
import com.garravan.irt.common.facade.TestingTemplateServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators all arrive through the constructor; no mutable state is kept
 * between calls, so concurrent creations meet only in the Hazelcast lock used by insertTicket.
 */
@Service
public class TicketCreationService {

    private static final Logger log = LoggerFactory.getLogger(TicketCreationService.class);

    private final AgentDao agentDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TestCaseDao testCaseDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketSearchService ticketSearchService;
    private final TicketValidationService ticketValidationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final TransportHistoryEdgeService transportHistoryEdgeService;
    private final AlertServiceFacade alertServiceFacade;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final TestCaseCreationServiceFacade testCaseCreationServiceFacade;
    /**
     * Used near the end of the private createTicket, after the webhook event, to report ticket
     * creation for the organization's progress.
     */
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    private final TestingTemplateServiceFacade testingTemplateServiceFacade;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Source of the shared operationLocks map that serialises ticket numbering per organization
     * across cluster members.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Read from the irt.config.ticket-id-prefix property and used as the text before the hyphen in
     * every technical ticket id this service assigns.
     */
    private final String ticketIdPrefix;

    /**
     * Plain constructor injection; the tracked-objects facade is picked by bean name because more
     * than one bean of that type can exist.
     */
    public TicketCreationService(AgentDao agentDao,
                                 TicketDao ticketDao,
                                 TransportDao transportDao,
                                 TestCaseDao testCaseDao,
                                 TrackedObjectDao trackedObjectDao,
                                 LandscapeSearchService landscapeSearchService,
                                 TicketSearchService ticketSearchService,
                                 TicketValidationService ticketValidationService,
                                 TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
                                 TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
                                 TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator,
                                 TicketTestCasesLinkingService ticketTestCasesLinkingService,
                                 TransportModelInitializationService transportModelInitializationService,
                                 LandscapeAccessValidator landscapeAccessValidator,
                                 DenyingRulesFilteringService denyingRulesFilteringService,
                                 TransportHistoryEdgeService transportHistoryEdgeService,
                                 AlertServiceFacade alertServiceFacade,
                                 @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                 TestCaseCreationServiceFacade testCaseCreationServiceFacade,
                                 OrganizationProgressNotifierFacade organizationProgressNotifier,
                                 TestingTemplateServiceFacade testingTemplateServiceFacade,
                                 ApplicationEventPublisher applicationEventPublisher,
                                 HazelcastInstance hazelcastInstance,
                                 @Value("${irt.config.ticket-id-prefix}") String ticketIdPrefix) {
        this.agentDao = agentDao;
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.testCaseDao = testCaseDao;
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeSearchService = landscapeSearchService;
        this.ticketSearchService = ticketSearchService;
        this.ticketValidationService = ticketValidationService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.ticketTrackedObjectsLicenseValidator = ticketTrackedObjectsLicenseValidator;
        this.ticketTestCasesLinkingService = ticketTestCasesLinkingService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.denyingRulesFilteringService = denyingRulesFilteringService;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
        this.alertServiceFacade = alertServiceFacade;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.testCaseCreationServiceFacade = testCaseCreationServiceFacade;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.testingTemplateServiceFacade = testingTemplateServiceFacade;
        this.applicationEventPublisher = applicationEventPublisher;
        this.hazelcastInstance = hazelcastInstance;
        this.ticketIdPrefix = ticketIdPrefix;
    }

    /**
     * Versioned API entry point: the request is mapped field by field to the internal request and
     * created without the tracked-object license check.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestV1 createTicketRequestV1, String creatorEmail, String organizationId) {
        log.debug("#createTicket: createTicketRequestV1={}, creatorEmail={}, organizationId={}",
            createTicketRequestV1, creatorEmail, organizationId);

        return createTicket(
            TicketStructMapperV1.INSTANCE.createTicketRequestV1ToCreateTicketRequest(createTicketRequestV1),
            creatorEmail, organizationId, false
        );
    }

    /**
     * API entry point that identifies the target landscape and tracked objects by name instead of
     * by id.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestByNamesV1 createTicketRequestByNamesV1, String creatorEmail, String organizationId) {
        log.debug("#createTicket: createTicketRequestByNamesV1={}, creatorEmail={}, organizationId={}",
            createTicketRequestByNamesV1, creatorEmail, organizationId);

        boolean batchMode = true;
        // The landscape is found by name within the organization; its source agent system id is
        // then used to locate the agent whose objects are meant.
        Landscape landscape = landscapeSearchService.getLandscapeByNameAndOrganizationId(createTicketRequestByNamesV1.getLandscapeName(), organizationId, batchMode);

        Agent sourceAgent = agentDao.getBySystemIdAndOrganizationId(landscape.getSourceAgentSystemId(), organizationId, batchMode);

        // Names are matched only against the source agent's latest, non-deleted objects, so a name
        // with no such match is simply left out and no error is raised here.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(createTicketRequestByNamesV1.getTrackedObjectNames());
        trackedObjectSearchCriteria.setAgentId(sourceAgent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> sourceTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // The built request is always a DEVELOPMENT ticket aimed at the named landscape; alert
        // ids, previous or old ticket ids and a transport id are not set, so those branches of the
        // private createTicket stay inactive.
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setCttProObjectIds(Utils.getValuesList(sourceTrackedObjects, AbstractEntity::getId));
        createTicketRequest.setName(createTicketRequestByNamesV1.getName());
        createTicketRequest.setExternalTicketId(createTicketRequestByNamesV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestByNamesV1.getExternalTicketLink());
        createTicketRequest.setAssigneeEmail(createTicketRequestByNamesV1.getAssigneeEmail());
        createTicketRequest.setDescriptionLog(createTicketRequestByNamesV1.getDescription());
        createTicketRequest.setReleaseId(createTicketRequestByNamesV1.getReleaseId());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(landscape.getId());

        // License validation is off for this path, as for the versioned-id entry point.
        return createTicket(createTicketRequest, creatorEmail, organizationId, false);
    }

    /**
     * Internal entry point; the only public overload that turns on the tracked-object license
     * check, both before insert and when objects are attached.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequest createTicketRequest, String creatorEmail, String organizationId) throws LicenseException {
        return createTicket(createTicketRequest, creatorEmail, organizationId, true);
    }

    /**
     * Derives one development ticket from each given MIGRATION ticket, copying its assignee,
     * target landscape and the objects that belong to the first item of that landscape. The new
     * tickets are placed in the release named by the request.
     */
    @Transactional
    public void createDevelopmentTickets(CreateDevelopmentTicketsRequest createDevelopmentTicketsRequest, String organizationId, String currentUserEmail) {
        log.debug("#createDevelopmentTickets: createDevelopmentTicketsRequest={}, organizationId={}, currentUserEmail={}",
            createDevelopmentTicketsRequest, organizationId, currentUserEmail);

        boolean batchMode = true;

        // Access to every distinct target landscape is checked once, before any ticket is created,
        // so a missing permission fails the whole call before the loop writes anything.
        Set<String> targetLandscapeIds = getTargetLandscapeIdsForMigrationTickets(createDevelopmentTicketsRequest.getMigrationTicketIds(), organizationId, batchMode);
        landscapeAccessValidator.validateByLandscapeIds(LandscapeAccessValidator.Operation.CREATE_TICKET, new ArrayList<>(targetLandscapeIds), batchMode);

        // Each migration ticket is checked inside the loop, so a non-migration ticket or a
        // non-DRAFT release stops the call partway; tickets created earlier in the loop are then
        // undone only if the surrounding transaction rolls back.
        for (String migrationTicketId : createDevelopmentTicketsRequest.getMigrationTicketIds()) {
            Ticket migrationTicket = ticketSearchService.getFullyInitializedTicketById(migrationTicketId, organizationId, false, batchMode);
            if (!TicketType.MIGRATION.equals(migrationTicket.getTicketType())) {
                throw new ApplicationException(String.format("It's possible to create development tickets only from MIGRATION tickets, " +
                    "but Ticket %s is %s", migrationTicket.getTechnicalTicketId(), migrationTicket.getTicketType()));
            }

            Release release = migrationTicket.getRelease();
            // A migration ticket with no release passes; one linked to a release passes only while
            // that release is DRAFT.
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format("Ticket %s has a link to Release %s which is in %s status. " +
                        "But this operation is available only for DRAFT releases",
                    migrationTicket.getTechnicalTicketId(), release.getTitle(), release.getStatus()));
            }

            Landscape targetLandscape = migrationTicket.getTargetLandscape();
            // The first landscape item is taken as the source item of the target landscape; a
            // landscape with no items makes get(0) throw IndexOutOfBoundsException.
            LandscapeItem sourceLandscapeItemOfTargetLandscape = targetLandscape.getLandscapeItems().get(0);

            List<TrackedObject> trackedObjects = migrationTicket.getCttProObjects();
            // CollectionUtils.filter removes, in place, every object whose agent differs from that
            // item's agent, so the list returned by the migration ticket is changed. For example,
            // objects on agents A, A and B with the item on A leave two objects.
            CollectionUtils.filter(trackedObjects, trackedObject -> trackedObject.getAgentId().equals(sourceLandscapeItemOfTargetLandscape.getAgentId()));

            CreateTicketRequest createTicketRequest = new CreateTicketRequest();
            createTicketRequest.setCttProObjectIds(Utils.getValuesList(trackedObjects, AbstractEntity::getId));
            // The name embeds the migration ticket's technical id, such as "Development Ticket
            // created from ABC-7".
            createTicketRequest.setName(String.format("Development Ticket created from %s", migrationTicket.getTechnicalTicketId()));
            createTicketRequest.setAssigneeEmail(migrationTicket.getAssigneeEmail());
            createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
            createTicketRequest.setTargetLandscapeId(targetLandscape.getId());
            createTicketRequest.setReleaseId(createDevelopmentTicketsRequest.getReleaseId());
            createTicketRequest.setCttProObjectIds(Utils.getValuesList(trackedObjects, AbstractEntity::getId));
            // This is a direct call, so it runs inside this method's transaction rather than
            // starting its own through the Spring proxy, and it uses the license-checking path.
            Ticket developmentTicket = createTicket(createTicketRequest, currentUserEmail, organizationId);

            // Test cases of the migration ticket's testing template are also linked to the
            // template that insertTicket created for the new ticket; the development ticket shares
            // them and does not get copies.
            List<String> migrationTicketTestCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(migrationTicket.getTestingTemplateId());
            for (String migrationTicketTestCaseId : migrationTicketTestCaseIds) {
                testCaseDao.addLinkToTestingTemplate(migrationTicketTestCaseId, developmentTicket.getTestingTemplateId());
            }
        }
    }

    /**
     * Core creation path shared by every public method. Checks run first: a non-blank
     * organization, a valid external link, denied transports and the optional license check. Then
     * the ticket is inserted, and only after that are alerts, objects and test cases linked, since
     * those links need the new ticket's id. Events go out last.
     */
    private Ticket createTicket(CreateTicketRequest createTicketRequest, String creatorEmail, String organizationId, boolean validateTrackedObjectsLicense) throws LicenseException {
        log.debug("#createTicket: createTicketRequest={}, creatorEmail={}, organizationId={}, validateTrackedObjectsLicense={}",
            createTicketRequest, creatorEmail, organizationId, validateTrackedObjectsLicense);

        boolean batchMode = true;

        // A blank or null organization id fails at once, before any lookup, because every search,
        // lock key and link below is scoped by it.
        Assert.isTrue(StringUtils.isNotBlank(organizationId), "Organization id parameter must be not blank!");

        ticketValidationService.validateExternalTicketLinkOrThrowException(
            createTicketRequest.getExternalTicketLink(),
            "Cannot create ticket. External ticket link must be a valid URI"
        );

        Ticket newTicket = new Ticket();
        newTicket.setOrganizationId(organizationId);
        newTicket.setCreationDate(new Date());
        newTicket.setCreatedBy(creatorEmail);
        // The request's values are copied first because the status switch, the denying-rule filter
        // and the license check all read type and landscape from the ticket rather than from the
        // request.
        initTicketValues(createTicketRequest, newTicket);
        // Switching on an enum throws NullPointerException when the value is null, so the request
        // must carry a ticket type. Types other than DEVELOPMENT and MIGRATION get no status from
        // this method.
        switch (newTicket.getTicketType()) {
            case DEVELOPMENT -> newTicket.setStatus(TicketStatus.IN_DEVELOPMENT);
            case MIGRATION -> newTicket.setStatus(TicketStatus.PREPARED);
            default -> {
                //do nothing
            }
        }

        // Both lists start empty so the linking and test-case loops below do nothing when the
        // request carries no alert ids.
        List<String> alertIds = new ArrayList<>();
        List<Alert> alerts = new ArrayList<>();
        if (createTicketRequest.getAlertIds() != null) {
            AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
            alertSearchCriteria.setAlertIds(createTicketRequest.getAlertIds());
            alertSearchCriteria.setInitAttachments(true);
            alerts = alertServiceFacade.searchAlerts(alertSearchCriteria, organizationId, batchMode);

            // Ids are taken from the alerts actually found, not from the request, so a requested
            // id with no matching alert is neither linked nor used for test cases.
            alertIds = Utils.getValuesList(alerts, AbstractEntity::getId);
        }

        List<TrackedObject> trackedObjects = new ArrayList<>();
        // Explicit object ids take priority; the previous ticket is used as a source of objects
        // only when no ids are given. If neither is present, no objects are attached.
        if (CollectionUtils.isNotEmpty(createTicketRequest.getCttProObjectIds())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTicketRequest.getCttProObjectIds());
            trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        } else if (StringUtils.isNotEmpty(createTicketRequest.getPreviousTicketId())) {
            trackedObjects = ticketTrackedObjectsSearchService.findAttachedTargetNonIrtTrackedObjectsByTicketId(createTicketRequest.getPreviousTicketId(), organizationId, batchMode);
        }

        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            // Tags are loaded onto the objects before filtering, which the denying-rule check may
            // use.
            trackedObjectsServiceFacade.initTags(trackedObjects, newTicket.getOrganizationId(), batchMode);

            // Any object denied for transport into the ticket's main landscape rejects the whole
            // request, with the count and names in the message. No partial ticket is created,
            // since this runs before the insert.
            List<TrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                trackedObjects, null, newTicket.getMainLandscapeId(), newTicket.getOrganizationId(), batchMode
            );
            if (!filteredObjectsDeniedForTransport.isEmpty()) {
                List<String> trackedObjectNames = Utils.getValuesList(filteredObjectsDeniedForTransport, TrackedObject::getName);
                throw new ApplicationException(String.format("%s objects in request can't be added to the ticket because their currentTransport is denied: %s",
                    filteredObjectsDeniedForTransport.size(), trackedObjectNames));
            }

            // The license check runs only for the internal entry point; the flag is passed on
            // again when objects are attached after insert.
            if (validateTrackedObjectsLicense) {
                ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(
                    trackedObjects, newTicket.getTicketType(), newTicket.getMainLandscapeId(),
                    newTicket.getOrganizationId(), batchMode
                );
            }
        }

        // Final validation of the assembled ticket; the true argument is passed because this is a
        // creation, not an update.
        ticketValidationService.validateTicketBeforeCreationOrUpdate(newTicket, true, organizationId, batchMode);

        // Additional data is serialised before the insert so the stored row carries it.
        newTicket.serializeAdditionalData();
        // Assigns the technical id and the testing template id and persists the ticket; every step
        // below depends on the ticket existing.
        insertTicket(newTicket, ticketIdPrefix);

        if (CollectionUtils.isNotEmpty(alertIds)) {
            for (String alertId : alertIds) {
                // One link row per found alert; duplicates in the request's ids produce duplicates
                // here only if the alert search returns the same alert more than once.
                ticketDao.addLinkBetweenTicketAndAlert(newTicket.getId(), alertId, batchMode);
            }
        }

        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            List<String> trackedObjectIds = Utils.getValuesList(trackedObjects, AbstractEntity::getId);
            // The objects were already resolved above, so only their ids are passed to be
            // attached, again with the license flag.
            ticketTrackedObjectsLinkingService.attachTrackedObjects(
                newTicket, trackedObjectIds, validateTrackedObjectsLicense, organizationId, batchMode
            );
        }

        // For each found alert, test cases are created from it and linked to the new ticket; with
        // no alerts the loop does nothing even when the flag is set.
        if (createTicketRequest.isCreateTestCaseAutomatically()) {
            for (Alert alert : alerts) {
                List<TestCase> testCases = testCaseCreationServiceFacade.createFromAlert(alert, newTicket, organizationId);

                LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest = new LinkTicketWithTestCasesRequest();
                linkTicketWithTestCasesRequest.setSelectedTestCaseIdsForAdding(Utils.getValuesList(testCases, AbstractEntity::getId));

                ticketTestCasesLinkingService.linkTicketWithTestCases(newTicket.getId(), linkTicketWithTestCasesRequest, organizationId);
            }
        }

        // Objects from an old ticket are attached in addition to any attached above; this is
        // separate from previousTicketId, which is used only when no object ids are given.
        if (createTicketRequest.getOldTicketId() != null) {
            ticketTrackedObjectsLinkingService.attachTrackedObjectsFromOldTicket(
                createTicketRequest.getOldTicketId(), newTicket, validateTrackedObjectsLicense, organizationId, batchMode
            );
        }

        // The webhook event is published only after all links are in place, so listeners see the
        // finished ticket; it carries the main landscape and the new ticket's id.
        WebhookTicketEvent webhookEvent = new WebhookTicketEvent(
            WebhookEventType.TICKET_CREATED, organizationId, creatorEmail, newTicket.getMainLandscapeId(), newTicket.getId()
        );
        applicationEventPublisher.publishEvent(webhookEvent);

        organizationProgressNotifier.publishTicketCreatedOrganizationProgressEvent(newTicket, batchMode);

        String currentTransportId = createTicketRequest.getTransportId();
        // Without a transport id the ticket is returned here; an empty or null id leaves the
        // transport history untouched.
        if (StringUtils.isEmpty(currentTransportId)) {
            return newTicket;
        }

        Transport currentTransport = transportDao.getByIdAndOrganizationId(currentTransportId, organizationId);
        // The transport's tickets are initialised before the graph update, which uses the loaded
        // transport along with the request.
        transportModelInitializationService.initTickets(currentTransport);

        // Records the new ticket in the transport history graph as the one following the current
        // transport.
        transportHistoryEdgeService.updateGraphDuringNextTicketCreation(
            newTicket.getId(), createTicketRequest, currentTransport, organizationId, batchMode
        );

        return newTicket;
    }

    /**
     * Collects the distinct target landscape ids of the given tickets for the single access check;
     * a search that finds no ticket for an id adds no landscape for it.
     */
    private Set<String> getTargetLandscapeIdsForMigrationTickets(List<String> migrationTicketIds, String organizationId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(migrationTicketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        return Utils.getValuesSet(tickets, Ticket::getTargetLandscapeId);
    }

    /**
     * Copies only the request fields the ticket stores directly; id, status, technical id, testing
     * template and creation data are set elsewhere.
     */
    private void initTicketValues(CreateTicketRequest createTicketRequest, Ticket newTicket) {
        newTicket.setName(createTicketRequest.getName());
        newTicket.setTicketType(createTicketRequest.getTicketType());
        newTicket.setDescriptionLog(createTicketRequest.getDescriptionLog());
        newTicket.setReleaseId(createTicketRequest.getReleaseId());
        newTicket.setAssigneeEmail(createTicketRequest.getAssigneeEmail());
        newTicket.setSourceLandscapeId(createTicketRequest.getSourceLandscapeId());
        newTicket.setTargetLandscapeId(createTicketRequest.getTargetLandscapeId());
        newTicket.setMigrationLandscapeId(createTicketRequest.getMigrationLandscapeId());
        newTicket.setExternalTicketId(createTicketRequest.getExternalTicketId());
        newTicket.setExternalTicketLink(createTicketRequest.getExternalTicketLink());
    }

    @SuppressWarnings("SameParameterValue")
    private void insertTicket(Ticket ticket, String ticketPrefix) {
        boolean batchMode = true;
        // The lock lives in a cluster-wide map, so it serialises creators on all nodes that share
        // this Hazelcast instance, not just threads in one JVM.
        IMap<String, Object> operationLocks = hazelcastInstance.getMap("operationLocks");
        // One key per organization: organizations number their tickets independently and do not
        // wait on each other.
        String keyToLock = String.format("maxTicketNumber-%s", ticket.getOrganizationId());
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            operationLocks,
            keyToLock,
            (elem, synchronizedMap) -> {
                // The start position passed below is one past the length of the prefix with its
                // hyphen. For a prefix of ABC this gives "ABC-" and 5, which is the first
                // character after the hyphen when counting from 1.
                String prefixWithHyphen = String.format("%s-", ticketPrefix);

                Integer maxTicketNumber = ticketDao.getMaxTicketNumberByOrganizationIdAndPrefix(
                    ticket.getOrganizationId(), prefixWithHyphen, prefixWithHyphen.length() + 1, batchMode
                );

                // With no existing ticket for this prefix the query gives null, which is treated
                // as 0, so the first ticket becomes ABC-1. A maximum of 41 gives ABC-42.
                if (maxTicketNumber == null) {
                    maxTicketNumber = 0;
                }
                maxTicketNumber += 1;

                ticket.setTechnicalTicketId(String.format("%s-%s", ticketPrefix, maxTicketNumber));

                // Each ticket gets its own testing template, titled with the fresh technical id;
                // it is created before the insert because its id is stored on the ticket.
                CreateOrUpdateTestingTemplateRequest createOrUpdateTestingTemplateRequest = new CreateOrUpdateTestingTemplateRequest();
                createOrUpdateTestingTemplateRequest.setTitle(String.format("Test cases for ticket %s", ticket.getTechnicalTicketId()));
                TestingTemplate testingTemplate = testingTemplateServiceFacade.createTestingTemplate(
                    createOrUpdateTestingTemplateRequest,
                    ticket.getOrganizationId(),
                    ticket.getCreatedBy()
                );
                ticket.setTestingTemplateId(testingTemplate.getId());
                // Inserting inside the callback keeps the new maximum visible to the next lock
                // holder; inserting after release would let the next caller reuse the same number.
                ticketDao.insert(ticket, batchMode);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock while getting max ticket number for organization %s", ticket.getOrganizationId()),
            String.format("Interrupted exception occurred while getting max ticket number for organization %s", ticket.getOrganizationId())
        );
    }
}
