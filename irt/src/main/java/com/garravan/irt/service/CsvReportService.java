/*
 * Turns the application's test, ticket, transport, landscape and monitoring data into
 * semicolon-separated CSV reports returned as UTF-8 bytes. Each public export method loads its
 * data through the injected services and DAOs. It often first clears paging on the caller's
 * filter, which it changes in place. It then fills in related objects on the loaded entities, such
 * as agents, tickets, landscapes, tags and tracked objects, and passes the list to a private
 * buildCsvReportFor method. That method writes the separator hint line, a header row, and one or
 * more rows per entity from a value-list helper whose values match the header columns in order.
 * The class keeps no state of its own beyond its collaborators and shared constants, and the
 * static formatDate and wrapValueByDoubleQuotesIfNeeds helpers shape individual cells.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.response.GetTestCasesByFilterResponse;
import com.garravan.irt.common.dto.response.GetTestRunResultsByFilterResponse;
import com.garravan.irt.common.dto.response.GetTestRunsByFilterResponse;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.TestConfigurationUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.landscape.LandscapeModelInitializationService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;
import com.garravan.irt.monitoring.service.MonitoredMessageService;
import com.garravan.irt.service.report.TestSuitesCsvReportBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that gets its collaborators through the single constructor at the end of the
 * class. Each export method runs on its own, so calls may come in any order. The only mutable data
 * touched is the filter objects and entities passed in or loaded for the current call.
 */
@Service
public class CsvReportService {

    /**
     * Used only for debug traces of each export's arguments; the message-processing-log export
     * writes no trace.
     */
    private static final Logger log = LoggerFactory.getLogger(CsvReportService.class);

    /**
     * Every report assembled here with a StringBuilder starts with this line. Spreadsheet programs
     * that honour it then split columns on ';' no matter what list separator the local settings
     * use. It ends in a newline, so the header row always starts on the second line.
     */
    public static final String DEFAULT_CSV_SEPARATOR = "sep=;\n";

    /**
     * Header fragment for the composite landscape overview. It carries its own trailing ';', so
     * fragments are appended back to back with no extra separator.
     */
    public static final String DEPLOYED_BY = "Deployed by;";

    /**
     * Same trailing-separator rule as DEPLOYED_BY; together with RUNTIME_STATUS it forms the three
     * deployment columns that API_MANAGEMENT landscapes leave out.
     */
    public static final String DEPLOYED_AT = "Deployed at;";

    /**
     * Last of the three deployment header fragments; their order must match the order in which
     * getTrackedObjectExtendedInfoValuesForCsvReport adds deployed-by, deployed-on and
     * runtime-status cells.
     */
    public static final String RUNTIME_STATUS = "Runtime status;";

    /**
     * FastDateFormat can be shared across threads, so one static instance serves all concurrent
     * exports. The pattern writes day/month/four-digit year and 24-hour time with seconds, in the
     * JVM's default time zone.
     */
    public static final FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

    /**
     * Version-collision column title used only when the landscape's platform is API_MANAGEMENT;
     * see getTitleForCompositeLandscapeOverviewVersionCollision.
     */
    private static final String NOT_DEPLOYED_CHANGES = "Contains changes that haven't deployed yet;";

    /**
     * Version-collision column title for every platform other than API_MANAGEMENT, whose cells
     * compare runtime and design versions or read the changed flag.
     */
    private static final String DIFFERENCE_BETWEEN_DESIGN_AND_RUNTIME_VERSION = "Design version different than deployed version;";

    /**
     * Written in the version-collision column when a difference or change is detected.
     */
    private static final String CSV_YES_VALUE = "yes";

    /**
     * Fallback cell text when a tracked object, its additional data or a single deployment
     * attribute is missing, so the column never goes blank in the overview report.
     */
    private static final String CSV_NOT_APPLICABLE = "n/a";

    /**
     * Written in the version-collision column when versions match or nothing is flagged as
     * changed.
     */
    private static final String CSV_NO_VALUE = "no";

    /**
     * Supplies the test cases for both test-case exports.
     */
    private final TestCaseService testCaseService;

    /**
     * Supplies paged test runs and the single run whose platform chooses the result layout.
     */
    private final TestRunService testRunService;

    private final TestRunResultService testRunResultService;

    /**
     * Used only by the criteria-based exportTestSuites overload.
     */
    private final TestingTemplateService testingTemplateService;

    /**
     * Gives the test suite runs, single or by criteria, and the last run of a suite.
     */
    private final TestingTemplateRunService testingTemplateRunService;

    /**
     * Called once per test-case row to find the comparison config shown in the last two test-case
     * columns, so large exports make one lookup per test case.
     */
    private final ComparisonSettingsService comparisonSettingsService;

    /**
     * Loads the latest tracked objects for an agent and initialises their tags before the
     * tracked-object report is built.
     */
    private final TrackedObjectsService trackedObjectsService;

    private final TicketSearchService ticketSearchService;

    /**
     * Loads the latest tracked objects attached to each ticket when the ticket export includes
     * object rows.
     */
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;

    /**
     * Used only to load one transport with its links for the changes overview.
     */
    private final TransportSearchService transportSearchService;

    /**
     * Gives all transports of an organization for the transport export.
     */
    private final TransportService transportService;

    /**
     * Sets agents on landscape items before transport rows are formatted.
     */
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    /**
     * Sets tracked objects on transport items, which give the source and target object names.
     */
    private final TransportModelInitializationService transportModelInitializationService;

    private final MonitoredMessageService monitoredMessageService;

    /**
     * Gives the message processing logs for export, scoped by the organization and user that
     * UserService returns.
     */
    private final MessageMonitorFilterService messageMonitorFilterService;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;

    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;

    /**
     * Queried directly by the filter-based exportTestSuites overload instead of going through a
     * service.
     */
    private final TestingTemplateDao testingTemplateDao;

    /**
     * Gives the agent that scopes the tracked-object export and chooses the monitored-message
     * layout, plus the id-to-agent map for ticket exports.
     */
    private final AgentDao agentDao;

    /**
     * Gives all landscapes of an organization so ticket exports can resolve source, target and
     * migration landscapes without a query per ticket.
     */
    private final LandscapeDao landscapeDao;

    /**
     * Gives tickets, ticket relations and ticket-to-object links for the tracked-object and ticket
     * exports.
     */
    private final TicketDao ticketDao;

    /**
     * Gives the organization id and current user with roles; only the message-processing-log
     * export uses it instead of a caller-passed id.
     */
    private final UserService userService;

    /**
     * Returns null for a null date instead of throwing. StringUtils.join writes null elements as
     * empty text, so a missing date becomes an empty cell.
     */
    public static String formatDate(Date creationDate) {
        if (creationDate == null) {
            return null;
        }
        return STANDARD_DATE_FORMAT.format(creationDate);
    }

    /**
     * Puts the value in double quotes when wrap is true, so a comma-joined list such as T-1, T-2
     * stays one cell and reads as "T-1, T-2". A null value stays null and gives an empty cell,
     * while an empty string with wrap=true gives two quote characters, an empty quoted cell.
     */
    public static String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        if (value == null) {
            return null;
        }
        return wrap ? "\"" + value + "\"" : value;
    }

    /**
     * Exports the latest tracked objects of one agent. The agent must belong to the organization,
     * otherwise the call fails with IllegalArgumentException before any object is loaded. The
     * request is changed in place, its page size set to zero, so callers should not reuse it for a
     * paged query.
     */
    public byte[] exportTrackedObjects(
            CttObjectSearchRequest cttObjectSearchRequest,
            String organizationId
    ) {
        log.debug("#exportTrackedObjects(CttObjectSearchRequest cttObjectSearchRequest, String organizationId): {}, {}", cttObjectSearchRequest, organizationId);
        // The criteria hold both the organization and the single requested agent id, so an agent
        // of another organization yields an empty list and the exception below.
        Agent agent = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                        .agentIds(Collections.singletonList(cttObjectSearchRequest.getAgentId()))
                        .build(), false
        ).stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Agent with id %s wasn't found", cttObjectSearchRequest.getAgentId())));
        // for the export we want to get all objects on one page that's why we need to set zero in order to skip nothing
        cttObjectSearchRequest.setCountOfObjectsOnPage(0);
        // The page-size reset above must come first: this call uses the same request object and
        // would otherwise return only one page of objects.
        CttTrackedObjectsSearchResult trackedObjectsLookupResult = trackedObjectsService.getLastObjects(cttObjectSearchRequest.getAgentId(), cttObjectSearchRequest, organizationId, false);
        // Loads every ticket of the organization once into an id-keyed map, so each link below
        // resolves without its own ticket query. Collectors.toMap throws IllegalStateException if
        // two loaded tickets share an id.
        Map<String, Ticket> ticketsMap = ticketDao.searchByCriteria(
                TicketSearchCriteria.builder(organizationId).build(), false
        ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // peek changes each tracked object while the stream is collected. The agent is set on
        // every object because the row builder reads getAgent().getSystemId() for the first
        // column.
        List<TrackedObject> trackedObjects = trackedObjectsLookupResult.getTrackedObjects().stream()
                .peek(trackedObject -> {
                    trackedObject.setAgent(agent);
                    // Only objects reporting at least one ticket query their links, which saves a
                    // DAO call for each untagged object.
                    if (trackedObject.getTicketsCount() > 0) {
                        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(trackedObject.getId(), false)) {
                            // Adds the preloaded Ticket for each link to the object's own ticket
                            // list. The row builder later reduces these to distinct technical
                            // ticket ids.
                            trackedObject.getTickets().add(ticketsMap.get(ticketToTrackedObjectLink.getTicketId()));
                        }
                    }
                })
                .collect(Collectors.toList());
        // Tags are loaded for the whole list in one call before formatting, because the Tags
        // column reads getTags() on every object.
        trackedObjectsService.initTags(trackedObjects, organizationId, false);
        return buildCsvReportForTrackedObjects(trackedObjects);
    }

    /**
     * Exports every monitored message matching the filter, choosing the layout by the platform of
     * the filter's agent. Only PRO and CPI agents are supported. Any other platform throws
     * IllegalArgumentException after the messages have already been fetched.
     */
    public byte[] exportMonitoredMessages(
            MonitoredMessageFilter monitoredMessageFilter
    ) {
        log.debug("#exportMonitoredMessages(MonitoredMessageFilter monitoredMessageFilter): {}", monitoredMessageFilter);
        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        monitoredMessageFilter.setCountOfObjectsOnPage(0);
        // Resetting the skip count means the export always starts at the first match, whatever
        // page the filter came from.
        monitoredMessageFilter.setCountOfSkippedObjects(0);
        GetMonitoredMessagesByFilterResponse response = monitoredMessageService.getMonitoredMessagesByFilter(monitoredMessageFilter);

        // The agent is looked up by the filter's agent and organization ids; only its platform is
        // used here.
        Agent agent = agentDao.getByIdAndOrganizationId(
                monitoredMessageFilter.getAgentId(),
                monitoredMessageFilter.getOrganizationId(),
                false
        );

        // The PRO layout casts each message's metadata to ProMonitoredMessageMetadata, so messages
        // of a PRO agent must carry that metadata type.
        if (Platform.PRO.equals(agent.getPlatform())) {
            return buildCsvReportForProMonitoredMessages(
                    response.getMonitoredMessages()
            );
        } else if (Platform.CPI.equals(agent.getPlatform())) {
            // The CPI layout casts metadata to CpiMonitoredMessageMetadata in the same way.
            return buildCsvReportForCpiMonitoredMessages(
                    response.getMonitoredMessages()
            );
        }
        throw new IllegalArgumentException(String.format("Platform %s is not supported by CSV exporting.", agent.getPlatform()));
    }

    /**
     * Exports tickets matching the filter, newest first. With skipAttachedObjectsInformation=true
     * each ticket becomes one row ending in a tags cell. With false it becomes one row per
     * attached tracked object. The filter is changed in place.
     */
    public byte[] exportTickets(TicketFilter ticketFilter, boolean skipAttachedObjectsInformation) {
        log.debug("#exportTickets(TicketFilter ticketFilter,boolean skipAttachedObjectsInformation): {}, {}", ticketFilter, skipAttachedObjectsInformation);
        // All landscapes of the organization, keyed by id, so each ticket's landscape ids resolve
        // from memory.
        Map<String, Landscape> landscapesMap = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(ticketFilter.getOrganizationId()).build(), false
        )
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // All agents of the organization keyed by id; used only to put an agent on attached
        // tracked objects, whose agentId is then looked up here.
        Map<String, Agent> agentsMap = agentDao.searchByCriteria(
                        AgentSearchCriteria.builder(ticketFilter.getOrganizationId()).build(), false)
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // retrieve all tickets without pages
        ticketFilter.setCountOfObjectsOnPage(0);
        // With the skip count cleared as well, the single unlimited page starts at the first
        // ticket.
        ticketFilter.setCountOfSkippedObjects(0);
        // The last testing template run is requested for the ticket rows.
        ticketFilter.setInitLastTestingTemplateRun(true);
        // Tags are requested only in the layout that prints them (skip=true); the object layout
        // has no tags column.
        ticketFilter.setInitTags(skipAttachedObjectsInformation);
        // Releases are requested because the Release column reads ticket.getRelease().getTitle().
        ticketFilter.setInitReleases(true);
        GetTicketsByFilterResponse ticketsLookupResult = ticketSearchService.getTicketsByFilter(ticketFilter);
        // Seeded with the fetched tickets, then used as a cache for relation endpoints. A related
        // ticket outside the result is loaded once and reused by later relations that point to it.
        Map<String, Ticket> ticketsMap = ticketsLookupResult.getTickets().stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // The landscape setters run only for non-null ids, so a ticket without, say, a migration
        // landscape keeps whatever value it already had instead of being set to null.
        List<Ticket> tickets = ticketsLookupResult.getTickets().stream()
                .peek(ticket -> {
                    if (ticket.getSourceLandscapeId() != null) {
                        ticket.setSourceLandscape(landscapesMap.get(ticket.getSourceLandscapeId()));
                    }
                    if (ticket.getTargetLandscapeId() != null) {
                        ticket.setTargetLandscape(landscapesMap.get(ticket.getTargetLandscapeId()));
                    }
                    if (ticket.getMigrationLandscapeId() != null) {
                        ticket.setMigrationLandscape(landscapesMap.get(ticket.getMigrationLandscapeId()));
                    }
                    // One relation query per ticket. Both ends of each relation are resolved below
                    // and the list is put back on the ticket.
                    List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticket.getId(), false);
                    for (TicketRelation ticketRelation : ticketRelations) {
                        // Loads the first related ticket from the DAO, scoped to this ticket's
                        // organization, only when it is not already cached.
                        if (!ticketsMap.containsKey(ticketRelation.getFirstTicketId())) {
                            ticketsMap.put(ticketRelation.getFirstTicketId(), ticketDao.getByIdAndOrganizationId(ticketRelation.getFirstTicketId(), ticket.getOrganizationId(), false));
                        }
                        // Same cache check and lazy load for the second end of the relation.
                        if (!ticketsMap.containsKey(ticketRelation.getSecondTicketId())) {
                            ticketsMap.put(ticketRelation.getSecondTicketId(), ticketDao.getByIdAndOrganizationId(ticketRelation.getSecondTicketId(), ticket.getOrganizationId(), false));
                        }
                        // Both ends are set after the cache is filled, so they always point to the
                        // cached instance.
                        ticketRelation.setFirstTicket(ticketsMap.get(ticketRelation.getFirstTicketId()));
                        ticketRelation.setSecondTicket(ticketsMap.get(ticketRelation.getSecondTicketId()));
                    }
                    ticket.setTicketRelations(ticketRelations);

                    // Attached objects are loaded only for the object layout. Each gets its agent
                    // from the preloaded map, because the row builder reads
                    // getAgent().getSystemId().
                    if (!skipAttachedObjectsInformation) {
                        ticket.setCttProObjects(
                                ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), ticket.getOrganizationId(), false)
                        );
                        for (TrackedObject attachedTrackedObject : ticket.getCttProObjects()) {
                            attachedTrackedObject.setAgent(agentsMap.get(attachedTrackedObject.getAgentId()));
                        }
                    }
                })
                .sorted(Comparator.comparing(Ticket::getCreationDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // The same flag chooses the header and the row shape, keeping the columns aligned.
        return buildCsvReportForTickets(tickets, skipAttachedObjectsInformation);
    }

    /**
     * Exports all transports of the organization newest first. With
     * addTransportItemsToReport=true, item-level columns are added and each source/target item
     * pair gets its own row. Without it there is one summary row per transport with an Imported By
     * column.
     */
    public byte[] exportTransports(String organizationId, boolean addTransportItemsToReport) {
        log.debug("#exportTransports(String organizationId, boolean addTransportItemsToReport): {}, {}", organizationId, addTransportItemsToReport);
        List<Transport> transportsToExport = new ArrayList<>();
        // Child transports of PRO CTS_ROOT transports are added next to their root. The later sort
        // orders the whole list by creation date, so children are not kept next to their root.
        for (Transport transport : transportService.getTransports(organizationId)) {
            transportsToExport.add(transport);
            if (Platform.PRO.equals(transport.getLandscape().getPlatform())
                    && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                transportsToExport.addAll(transport.getCtsChildTransports());
            }
        }
        // Newest transports come first; the comparator needs a creation date on every transport.
        transportsToExport.sort(Comparator.comparing(Transport::getCreationDate, Comparator.reverseOrder()));

        // Transport items of every exported transport, root and child alike, are gathered so that
        // landscape items and tracked objects are set on them in bulk instead of per transport.
        List<TransportItem> transportItems = transportsToExport.stream().flatMap(transport -> transport.getTransportItems().stream()).collect(Collectors.toList());
        // Landscape items of every transport's landscape. The same landscape can occur many times,
        // once per transport.
        List<LandscapeItem> landscapeItems = transportsToExport.stream().map(Transport::getLandscape).flatMap(landscape -> landscape.getLandscapeItems().stream()).collect(Collectors.toList());

        // distinct drops equal repeats before Collectors.toMap, which throws on a duplicate key.
        // Each transport item is then linked to its LandscapeItem by id.
        TransportItem.initLandscapeItemForTransportItems(transportItems, landscapeItems.stream().distinct().collect(Collectors.toMap(AbstractEntity::getId, Function.identity())));
        // Agents are set on landscape items for the whole list in one call before formatting.
        landscapeModelInitializationService.initAgentForLandscapeItems(
                transportsToExport.stream().map(Transport::getLandscape).flatMap(landscape -> landscape.getLandscapeItems().stream()).collect(Collectors.toList()),
                organizationId
        );
        // Tracked objects are set on the items in bulk; the row builder still null-checks them for
        // the object-name cells.
        transportModelInitializationService.initTrackedObjectsForTransportItems(transportItems, organizationId, false);
        return buildCsvReportForTransports(transportsToExport, addTransportItemsToReport);
    }

    /**
     * Writes a change overview for one transport from a result the caller already computed; the
     * transport itself is loaded only for its landscape name and tickets. The first data row
     * carries the transport id, landscape and ticket ids. Each change log entry of each item then
     * gets its own row, with the first three cells empty so transport data appears once above its
     * changes.
     */
    public byte[] exportChangesOverview(String transportTechnicalId, String organizationId, TransportChangesOverviewResult transportChangesOverviewResult) {
        log.debug("#exportChangesOverview(TransportChangesOverviewResult transportChangesOverviewResult): {}", transportChangesOverviewResult);
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);

        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        // Unlike the other reports, this header ends with a trailing ';'.
        csvReportBuilder.append("Transport ID;Landscape;Tickets;Target Object;Object Type;Scope of change;Context of change;Operation;Old value;New value;Changes;\n");

        // The tickets cell joins the technical ticket ids with ", " and is not quoted, unlike the
        // ticket cells in the other reports.
        csvReportBuilder
            .append(transportTechnicalId).append(";")
            .append(transport.getLandscape().getName()).append(";")
            .append(
                transport.getTickets().stream()
                    .map(Ticket::getTechnicalTicketId)
                    .collect(Collectors.joining(", "))
            ).append(";")
            .append(";;;;\n");

        // Nested loops give one row per change log entry, so an item with three entries repeats
        // its name, type and scope on three rows.
        transportChangesOverviewResult.getTransportItemChangesOverviewResults()
            .forEach(transportItemChangesOverviewResult ->
                transportItemChangesOverviewResult.getChangeLogEntries()
                    .forEach(
                        changeLog -> {
                            // Old and new values fall back to "" because StringBuilder.append with
                            // a null reference writes the text "null".
                            csvReportBuilder.append(";")
                                .append(";")
                                .append(";")
                                .append(transportItemChangesOverviewResult.getTargetTrackedObjectName()).append(";")
                                .append(transportItemChangesOverviewResult.getObjectType()).append(";")
                                .append(transportItemChangesOverviewResult.getChangeScope()).append(";")
                                .append(changeLog.getContextOfChange()).append(";")
                                .append(changeLog.getChangeOperation()).append(";")
                                .append(changeLog.getOldValue() != null ? changeLog.getOldValue() : "").append(";")
                                .append(changeLog.getNewValue() != null ? changeLog.getNewValue() : "").append(";")
                                .append(changeLog.getChangesText()).append(";");
                            csvReportBuilder.append("\n");
                        }
                    )
            );

        // The result is encoded to UTF-8 bytes like every other report here.
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Exports all test cases matching the filter. The full agent object and trimmed data
     * collections are switched off, and batchMode=false is passed down to the comparison settings
     * lookup.
     */
    public byte[] exportTestCases(TestCaseFilter testCaseFilter) {
        log.debug("#exportTestCases(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        testCaseFilter.setCountOfObjectsOnPage(0);
        // The skip count is cleared too, so the single unlimited page starts at the first match.
        testCaseFilter.setCountOfSkippedObjects(0);
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseService.getTestCasesByFilter(testCaseFilter);
        return buildCsvReportForTestCases(getTestCasesByFilterResponse.getTestCases(), false);
    }

    /**
     * Same steps as exportTestCases; the two differ only in the filter the caller passes in.
     */
    public byte[] exportLinkedTestCases(TestCaseFilter testCaseFilter) {
        log.debug("#exportLinkedTestCases(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        testCaseFilter.setCountOfObjectsOnPage(0);
        testCaseFilter.setCountOfSkippedObjects(0);
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseService.getTestCasesByFilter(testCaseFilter);
        return buildCsvReportForTestCases(getTestCasesByFilterResponse.getTestCases(), false);
    }

    /**
     * Exports every test run matching the filter. The filter's paging is reset in place, then the
     * runs go through the shared test-run layout also used by the suite-run exports.
     */
    public byte[] exportTestRuns(TestRunFilter testRunFilter) {
        log.debug("#exportTestRuns(TestRunSearchCriteria testRunSearchCriteria): {}", testRunFilter);
        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        testRunFilter.setCountOfObjectsOnPage(0);
        // The skip count is cleared so the export starts at the first run whatever page the filter
        // came from.
        testRunFilter.setCountOfSkippedObjects(0);
        GetTestRunsByFilterResponse getTestRunsByFilterResponse = testRunService.getTestRunsByFilter(testRunFilter);
        List<TestRun> testRuns = getTestRunsByFilterResponse.getTestRuns();
        return buildCsvReportForTestRuns(testRuns);
    }

    /**
     * Exports the results of one test run. The run id is required and checked before the filter is
     * changed. The run is loaded to read its test system platform: CPI gets the CPI column set,
     * and every other value, null included, gets the PRO set.
     */
    public byte[] exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId) {
        log.debug(
            "#exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId): {}, {}",
            testRunResultFilter,
            organizationId
        );
        if (testRunResultFilter.getTestRunId() == null) {
            throw new ApplicationException("Test run id is not expected to be null for exporting test run results");
        }

        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        testRunResultFilter.setCountOfObjectsOnPage(0);
        testRunResultFilter.setCountOfSkippedObjects(0);

        // The run is loaded only to choose the layout; its results come from the separate filter
        // query below.
        TestRun testRun = testRunService.getByIdAndOrganizationId(testRunResultFilter.getTestRunId(), organizationId);

        GetTestRunResultsByFilterResponse testRunResultsByFilter = testRunResultService.getTestRunResultsByFilter(testRunResultFilter);

        // Platform.CPI.equals is null-safe for a missing platform, which falls through to the PRO
        // layout.
        if (Platform.CPI.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
            return buildCsvReportForCpiTestRunResults(testRunResultsByFilter.getTestRunResults());
        }

        return buildCsvReportForProTestRunResults(testRunResultsByFilter.getTestRunResults());
    }

    /**
     * Exports suites found by criteria; the rows are built by TestSuitesCsvReportBuilder, not by
     * this class.
     */
    public byte[] exportTestSuites(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        log.debug("#exportTestSuites(TestingTemplateSearchCriteria testingTemplateSearchCriteria): {}", testingTemplateSearchCriteria);
        List<TestingTemplate> testingTemplates = testingTemplateService.searchTestingTemplates(testingTemplateSearchCriteria);
        TestSuitesCsvReportBuilder testSuitesCsvReportBuilder = new TestSuitesCsvReportBuilder(testingTemplates);
        return testSuitesCsvReportBuilder.build();
    }

    /**
     * Filter-based counterpart of the previous overload. It resets paging on the filter and
     * queries the DAO directly before handing the suites to the same builder.
     */
    public byte[] exportTestSuites(TestSuiteFilter testSuiteFilter) {
        log.debug("#exportTestSuites(TestSuiteFilterRequest testSuiteFilterRequest): {}", testSuiteFilter);
        // for the export we want to get all the items on one page by default that's why we need to set zero in order to skip nothing
        testSuiteFilter.setCountOfObjectsOnPage(0);
        testSuiteFilter.setCountOfSkippedObjects(0);
        GetTestSuitesByFilterResponse response = testingTemplateDao.selectByFilter(testSuiteFilter, false, false);
        TestSuitesCsvReportBuilder testSuitesCsvReportBuilder = new TestSuitesCsvReportBuilder(response.getTestSuites());
        return testSuitesCsvReportBuilder.build();
    }

    /**
     * Exports test suite runs found by criteria, one row per run, in the order the service returns
     * them.
     */
    public byte[] exportTestSuiteRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria) {
        log.debug("#exportTestSuiteRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria): {}", testingTemplateRunSearchCriteria);
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunService.getTestingTemplateRuns(testingTemplateRunSearchCriteria, false);
        return buildCsvReportForTestSuiteRuns(testingTemplateRuns);
    }

    /**
     * Exports a single suite run through the list-based layout by wrapping it in a one-element
     * list.
     */
    public byte[] exportTestSuiteRun(String testSuiteRunId, String organizationId) {
        log.debug("#exportTestSuiteRun(String testSuiteRunId, String organizationId): {}, {}", testSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        return buildCsvReportForTestSuiteRuns(Collections.singletonList(testingTemplateRun));
    }

    /**
     * Exports the test runs of a suite's most recent run. With no run yet, an empty list gives a
     * report with only the separator line and header.
     */
    public byte[] exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId) {
        log.debug("#exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId): {}, {}", testSuiteId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getLastTestingTemplateRunByTestingTemplateId(testSuiteId, organizationId, false);
        if (testingTemplateRun == null) {
            return buildCsvReportForTestRuns(Collections.emptyList());
        }
        return buildCsvReportForTestRuns(testingTemplateRun.getTestRuns());
    }

    /**
     * Exports the test runs of one suite run; the run is used as returned, without the null check
     * of the last-run variant.
     */
    public byte[] exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId) {
        log.debug("#exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId): {}, {}", testSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        return buildCsvReportForTestRuns(testingTemplateRun.getTestRuns());
    }

    /**
     * Loads a composite landscape and its overview items, then writes one row per item with a
     * column group for the source system and for each landscape's target system.
     */
    public byte[] exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId) {
        log.debug("#exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId): {}, {}", compositeLandscapeId, organizationId);
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, false);
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(compositeLandscape, organizationId, false);
        return buildCsvReportForCompositeLandscapeOverview(compositeLandscape, compositeLandscapeOverviewItems);
    }

    /**
     * Exports message processing logs for the organization and user that UserService gives, not
     * ids from the caller. The header has eleven fixed columns plus one column per distinct custom
     * header name found across all logs.
     */
    public byte[] exportMessageProcessingLogsBySearchCriteria(GetMessageProcessingLogsRequest request) {
        List<MessageProcessingLog> messageProcessingLogs = messageMonitorFilterService.getMessageProcessingLogsForExport(request, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles());
        StringBuilder csvReportBuilder = new StringBuilder();
        csvReportBuilder.append(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Start Time;Duration;IFlow;Message ID;Correlation ID;Application Message ID;Application Message Type;Status;Custom Status;Sender;Receiver");

        // Collects every custom header name across all logs, without repeats and sorted. Names b,
        // a, b spread over two logs give the columns a then b, and every row fills that same
        // order.
        List<String> allCustomHeaders = messageProcessingLogs.stream()
                .flatMap(message -> message.getCustomHeaderProperties().stream())
                .map(CustomHeaderProperty::getName)
                .distinct()
                .sorted()
                .collect(Collectors.toList());

        String customHeaderColumns = allCustomHeaders.stream().collect(Collectors.joining(";"));
        // With no custom headers the joined text is empty, so the header ends in a lone ';' and an
        // empty last title.
        csvReportBuilder.append(";" + customHeaderColumns);
        csvReportBuilder.append("\n");
        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // Each row holds the eleven fixed values followed by one value per name in
            // allCustomHeaders, which keeps custom columns aligned across logs that carry
            // different headers.
            List<Object> valuesList = getMessageProcessingLogValuesForCsvReport(messageProcessingLog, allCustomHeaders);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Exports the migration comparison between two composite landscapes of one organization. The
     * migration landscapes come first and the target landscapes after, and the header writes one
     * column group per landscape in that order.
     */
    public byte[] exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId) {
        log.debug(
                "#exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId): {}, {}, {}",
                migrationCompositeLandscapeId, targetCompositeLandscapeId, organizationId
        );
        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, false);
        CompositeLandscape targetCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, false);
        // The entities are computed by the migration service from both composite landscapes; only
        // their items' values are written here.
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
                migrationCompositeLandscape, targetCompositeLandscape, organizationId, false
        );
        // The first entry of this combined list supplies the source column group, so the migration
        // landscape order decides which source system heads the report.
        List<Landscape> landscapes = new ArrayList<>();
        landscapes.addAll(migrationCompositeLandscape.getLandscapes());
        landscapes.addAll(targetCompositeLandscape.getLandscapes());
        return buildCsvReportForIntegrationSuiteMigrationEntities(integrationSuiteMigrationEntities, landscapes);
    }

    /**
     * Eleven header titles, each ending in ';', matching the eleven values of
     * getTrackedObjectValuesForCsvReport in order.
     */
    private byte[] buildCsvReportForTrackedObjects(List<TrackedObject> trackedObjects) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Agent System;Name;Displayed Name;SWC Name/Folder;Type;Registry Type;Revision;Changed By;Change Date;Tickets;Tags;\n");
        for (TrackedObject trackedObject : trackedObjects) {
            List<Object> valuesList = getTrackedObjectValuesForCsvReport(trackedObject);
            // StringUtils.join writes null elements as empty text, so missing values become empty
            // cells instead of the word null.
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The fourteen shared ticket columns are always written. The flag then adds either nine
     * attached-object columns or a single Consolidated Tags column, matching the row shapes built
     * in getTicketValuesForCsvReport.
     */
    private byte[] buildCsvReportForTickets(List<Ticket> tickets, boolean skipAttachedObjectsInformation) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder
            .append("Landscape;Ticket ID;Title;External Ticket ID;External Ticket Link;Release;Type;Status;Creation Date;Created By;Assignee;Last Testing Result;")
            .append("Depends On Tickets; Dependent Tickets;");
        if (!skipAttachedObjectsInformation) {
            csvReportBuilder
                .append("Object System ID;")
                .append("Object Registry Type;")
                .append("Object Type;")
                .append("Object Name;")
                .append("Object Revision;")
                .append("Object Last Change Date;")
                .append("Object Changed By;")
                .append("Is Object Attached To Ticket;")
                .append("Attached At\n");
        } else {
            // The newline ends the header in both branches; the object branch puts it on its last
            // title.
            csvReportBuilder.append("Consolidated Tags\n");
        }
        for (Ticket ticket : tickets) {
            // One ticket can produce zero, one or many rows. In the object layout a ticket with no
            // attached objects produces no row at all.
            List<List<Object>> rows = getTicketValuesForCsvReport(ticket, skipAttachedObjectsInformation);
            for (List<Object> valuesList : rows) {
                csvReportBuilder.append(StringUtils.join(valuesList, ";"));
                csvReportBuilder.append("\n");
            }
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Summary layout: eight base columns, Imported By, then Active, Valid, Tickets and Transport
     * Item Statuses. Item layout: Imported By moves into the thirteen item columns appended after
     * the statuses.
     */
    private byte[] buildCsvReportForTransports(List<Transport> transports, boolean addTransportItemsToReport) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Landscape;Transport ID;Name;Registry Type;Transport Type;Status;Creation Date;Created By;");
        // Must stay in step with the null placeholder added in getTransportValuesForCsvReport for
        // the summary layout.
        if (!addTransportItemsToReport) {
            csvReportBuilder.append("Imported By;");
        }
        csvReportBuilder.append("Active;Valid;Tickets;Transport Item Statuses");
        if (addTransportItemsToReport) {
            csvReportBuilder
                .append(";Object Type;")
                .append("Source System;")
                .append("Source Object;")
                .append("Target System;")
                .append("Target Object;")
                .append("Transported Object Last Change Date;")
                .append("Transport Item Status;")
                .append("Approved Date;")
                .append("Approved By;")
                .append("Imported By;")
                .append("Source error message;")
                .append("Target error message;")
                .append("Validation errors\n");
        } else {
            csvReportBuilder.append("\n");
        }
        for (Transport transport : transports) {
            // A transport gives one row in summary mode and one row per source/target item pair in
            // item mode.
            List<List<Object>> rows = getTransportValuesForCsvReport(transport, addTransportItemsToReport);
            for (List<Object> valuesList : rows) {
                csvReportBuilder.append(StringUtils.join(valuesList, ";"));
                csvReportBuilder.append("\n");
            }
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Twenty header columns matching getTestCaseValuesForCsvReport. batchMode is only passed on to
     * the comparison settings lookup; both callers pass false.
     */
    private byte[] buildCsvReportForTestCases(List<TestCase> testCases, boolean batchMode) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Created;Agent system;Agent object type;Agent object;Title;Message;Partner;Test objects;Test suites;Inbound;Outbound;Total runs;Last result;Last duration;Test case type;Created by;Confidential;Source archive path;Comparison config id;Comparison config title\n");
        for (TestCase testCase : testCases) {
            List<Object> valuesList = getTestCaseValuesForCsvReport(testCase, batchMode);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * PRO layout: three message-level cells, then ten taken from ProMonitoredMessageMetadata.
     */
    private byte[] buildCsvReportForProMonitoredMessages(List<MonitoredMessage> monitoredMessages) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Integration Object Monitor;");
        csvReportBuilder.append("Registration Date;");
        csvReportBuilder.append("Post Processing Status;");
        csvReportBuilder.append("Start Time;");
        csvReportBuilder.append("End Time;");
        csvReportBuilder.append("Integration Scenario;");
        csvReportBuilder.append("Status;");
        csvReportBuilder.append("Sender Party;");
        csvReportBuilder.append("Sender Component;");
        csvReportBuilder.append("Interface Name;");
        csvReportBuilder.append("Interface Namespace;");
        csvReportBuilder.append("Receiver Party;");
        csvReportBuilder.append("Receiver Component");
        csvReportBuilder.append("\n");
        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            List<Object> valuesList = new ArrayList<>();
            // getIntegrationObjectMonitorShortInfo() is dereferenced for every message, so each
            // one needs that info set.
            valuesList.add(monitoredMessage.getIntegrationObjectMonitorShortInfo().getName());
            valuesList.add(formatDate(monitoredMessage.getRegistrationDate()));
            valuesList.add(monitoredMessage.getPostProcessingStatus());
            // The cast relies on the PRO branch of exportMonitoredMessages; metadata of another
            // type would throw ClassCastException here.
            ProMonitoredMessageMetadata metadata = (ProMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();
            valuesList.add(formatDate(metadata.getStartTime()));
            valuesList.add(formatDate(metadata.getEndTime()));
            valuesList.add(metadata.getScenarioId());
            valuesList.add(metadata.getStatus());
            valuesList.add(metadata.getSenderParty());
            valuesList.add(metadata.getSenderComponent());
            valuesList.add(metadata.getInterfaceName());
            valuesList.add(metadata.getInterfaceNamespace());
            valuesList.add(metadata.getReceiverParty());
            valuesList.add(metadata.getReceiverComponent());
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * CPI layout: sixteen columns, the header ending in a trailing ';'.
     */
    private byte[] buildCsvReportForCpiMonitoredMessages(List<MonitoredMessage> monitoredMessages) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Integration Object Monitor;");
        csvReportBuilder.append("Registration Date;");
        csvReportBuilder.append("Post Processing Status;");
        csvReportBuilder.append("Message Id;");
        csvReportBuilder.append("Correlation Id;");
        csvReportBuilder.append("Status;");
        csvReportBuilder.append("Custom Status;");
        csvReportBuilder.append("Log Level;");
        csvReportBuilder.append("Log Start;");
        csvReportBuilder.append("Log End;");
        csvReportBuilder.append("App Message Id;");
        csvReportBuilder.append("App Message Type;");
        csvReportBuilder.append("Sender;");
        csvReportBuilder.append("Receiver;");
        csvReportBuilder.append("Custom Headers;");
        csvReportBuilder.append("Alternate Web Link;");
        csvReportBuilder.append("\n");
        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            List<Object> valuesList = new ArrayList<>();
            valuesList.add(monitoredMessage.getIntegrationObjectMonitorShortInfo().getName());
            valuesList.add(formatDate(monitoredMessage.getRegistrationDate()));
            valuesList.add(monitoredMessage.getPostProcessingStatus());
            // The cast relies on the CPI branch of exportMonitoredMessages.
            CpiMonitoredMessageMetadata cpiMetadata = (CpiMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();
            valuesList.add(cpiMetadata.getMessageId());
            valuesList.add(cpiMetadata.getCorrelationId());
            valuesList.add(cpiMetadata.getStatus());
            valuesList.add(cpiMetadata.getCustomStatus());
            valuesList.add(cpiMetadata.getLogLevel());
            valuesList.add(formatDate(cpiMetadata.getLogStart()));
            valuesList.add(formatDate(cpiMetadata.getLogEnd()));
            valuesList.add(cpiMetadata.getApplicationMessageId());
            valuesList.add(cpiMetadata.getApplicationMessageType());
            valuesList.add(cpiMetadata.getSender());
            valuesList.add(cpiMetadata.getReceiver());

            // Custom headers are quoted so separators inside the text stay in one cell. The null
            // check keeps a missing value empty, because String.format would otherwise write the
            // quoted word null.
            valuesList.add(cpiMetadata.getCustomHeaders() != null ? String.format("\"%s\"", cpiMetadata.getCustomHeaders()) : null);
            valuesList.add(cpiMetadata.getAlternateWebLink());
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fourteen columns matching getProTestRunValuesForCsvReport, ending with the duration in
     * milliseconds.
     */
    private byte[] buildCsvReportForProTestRunResults(List<TestRunResult> testRunResults) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Inbound Group;Order;Stage;Run Status;Result Status;Processing Type;Message Type;From Party;From Component;Interface Name;Interface Namespace;To Party;To Component;Duration (ms)\n");
        for (TestRunResult testRunResult : testRunResults) {
            List<Object> valuesList = getProTestRunValuesForCsvReport(testRunResult);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Twelve columns matching getCpiTestRunValuesForCsvReport; this layout has no Stage,
     * Processing Type or party/component columns.
     */
    private byte[] buildCsvReportForCpiTestRunResults(List<TestRunResult> testRunResults) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Inbound Group;Order;Run Status;Result Status;Message Type;Step;Model Step Id;Activity;Branch Id;Split Index;Multicast Index;Duration (ms)\n");
        for (TestRunResult testRunResult : testRunResults) {
            List<Object> valuesList = getCpiTestRunValuesForCsvReport(testRunResult);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Twenty-three columns: seventeen run fields, two comparison config cells, and four quoted
     * expression lists from the run's used test configuration.
     */
    private byte[] buildCsvReportForTestRuns(List<TestRun> testRuns) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Agent System;Test System;Agent Object;Test Object;Started;Last Report Generation Date;Result;Message;Partner;Run By;Duration(ms);Successful;Failed;Unexpected;Not Compared;Not Received;Test Case Type;Used comparison config id;Used comparison config title;Used ignore item expressions;Used ignore message property expressions;Used order expressions;Used collection item identification expressions\n");
        for (TestRun testRun : testRuns) {
            List<Object> valuesList = getTestRunValuesForCsvReport(testRun);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Eleven columns matching getTestSuiteRunValuesForCsvReport, one row per suite run.
     */
    private byte[] buildCsvReportForTestSuiteRuns(List<TestingTemplateRun> testingTemplateRuns) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Test Suite;Running Date;Last Report Generation Date;Status;Total Test Cases;Total Runs;Successful Runs;Failed Runs;Not Compared Runs;Unfinished Runs;Run By\n");
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            List<Object> valuesList = getTestSuiteRunValuesForCsvReport(testingTemplateRun);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the header from the composite's landscapes: Object Type, Package Name for CPI only, a
     * source group from the first landscape's source item, then one group per landscape from its
     * first target item. Each group has name, version and collision columns plus the three
     * deployment columns unless the composite is API_MANAGEMENT. A CPI composite with two
     * landscapes gets 2 + 3 × 6 = 20 columns.
     */
    private byte[] buildCsvReportForCompositeLandscapeOverview(CompositeLandscape compositeLandscape, List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Object Type;");
        Platform platform = compositeLandscape.getPlatform();
        if (Platform.CPI.equals(platform)) {
            csvReportBuilder.append("Package Name;");
        }
        // get(0) needs at least one landscape; an empty list throws IndexOutOfBoundsException.
        Landscape firstLandscape = compositeLandscape.getLandscapes().get(0);
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewNameColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionColumn(firstLandscape.getSourceLandscapeItem()));
        // The collision title follows each landscape's own platform, while inclusion of the
        // deployment columns follows the composite's platform.
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionCollision(firstLandscape.getPlatform()));
        if (!Platform.API_MANAGEMENT.equals(platform)) {
            csvReportBuilder.append(DEPLOYED_BY);
            csvReportBuilder.append(DEPLOYED_AT);
            csvReportBuilder.append(RUNTIME_STATUS);
        }
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            LandscapeItem firstTargetLandscapeItem = landscape.getFirstTargetLandscapeItem();
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewNameColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionCollision(landscape.getPlatform()));
            if (!Platform.API_MANAGEMENT.equals(platform)) {
                csvReportBuilder.append(DEPLOYED_BY);
                csvReportBuilder.append(DEPLOYED_AT);
                csvReportBuilder.append(RUNTIME_STATUS);
            }
        }
        csvReportBuilder.append("\n");

        // Rows must match this header: each overview item needs one extended info per column
        // group, in the same order as the groups.
        for (CompositeLandscapeOverviewItem compositeLandscapeOverviewItem : compositeLandscapeOverviewItems) {
            List<Object> valuesList = getTrackedObjectExtendedInfoValuesForCsvReport(compositeLandscapeOverviewItem, platform);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Migration header: Object Type, Package Name, then four columns (name, version, last result,
     * test runs count) for the first landscape's source item and again for each landscape's first
     * target item. One migration and one target landscape give 2 + 4 × 3 = 14 columns.
     */
    private byte[] buildCsvReportForIntegrationSuiteMigrationEntities(List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities, List<Landscape> landscapes) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Object Type;");
        csvReportBuilder.append("Package Name;");
        // Needs at least one landscape across both composites, otherwise get(0) throws.
        Landscape firstLandscape = landscapes.get(0);
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewNameColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewVersionColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(firstLandscape.getSourceLandscapeItem()));
        for (Landscape landscape : landscapes) {
            LandscapeItem firstTargetLandscapeItem = landscape.getFirstTargetLandscapeItem();
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewNameColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewVersionColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(firstTargetLandscapeItem));
        }
        csvReportBuilder.append("\n");

        // Each entity row writes four cells per item, so items must line up with the source group
        // followed by the landscape groups.
        for (IntegrationSuiteMigrationEntity integrationSuiteMigrationEntity : integrationSuiteMigrationEntities) {
            List<Object> valuesList = getIntegrationSuiteMigrationEntityValuesForCsvReport(integrationSuiteMigrationEntity);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces a title such as QAS (Quality) - name; from the agent system id and system
     * description, the trailing ';' acting as separator.
     */
    private String getTitleForCompositeLandscapeOverviewNameColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - name;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Same system prefix as the name title with a version suffix, so a group's columns share one
     * label.
     */
    private String getTitleForCompositeLandscapeOverviewVersionColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - version;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Chooses the collision title: API_MANAGEMENT gets the not-deployed-changes wording, every
     * other platform the design-versus-deployed wording. equals is called on the argument, so the
     * platform must not be null.
     */
    private String getTitleForCompositeLandscapeOverviewVersionCollision(Platform platform) {
        return platform.equals(Platform.API_MANAGEMENT) ? NOT_DEPLOYED_CHANGES
            : DIFFERENCE_BETWEEN_DESIGN_AND_RUNTIME_VERSION;
    }

    /**
     * Reuses the composite overview format so both reports label systems the same way.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewNameColumn(LandscapeItem landscapeItem) {
        return getTitleForCompositeLandscapeOverviewNameColumn(landscapeItem);
    }

    /**
     * Reuses the composite overview version title for the same reason.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewVersionColumn(LandscapeItem landscapeItem) {
        return getTitleForCompositeLandscapeOverviewVersionColumn(landscapeItem);
    }

    /**
     * Third title of a migration column group, using the same system prefix.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - last result;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Fourth and last title of a migration column group.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - test runs count;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Builds the eleven cells of one tracked object in header order; the agent must already be set
     * by exportTrackedObjects.
     */
    private List<Object> getTrackedObjectValuesForCsvReport(TrackedObject trackedObject) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(trackedObject.getAgent().getSystemId());
        valuesList.add(trackedObject.getName());
        valuesList.add(trackedObject.getDisplayedName());
        valuesList.add(trackedObject.getSwcName());
        valuesList.add(trackedObject.getObjectType());
        valuesList.add(trackedObject.getRegistryType());
        valuesList.add(trackedObject.getRevision());
        valuesList.add(trackedObject.getChangeBy());
        valuesList.add(formatDate(trackedObject.getLastChangeDate()));
        // Ticket ids are reduced to distinct values before joining, so an object linked twice to
        // T-1 and once to T-2 shows "T-1, T-2". An object without tickets gets an empty quoted
        // cell.
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(
                trackedObject.getTickets().stream()
                        .map(Ticket::getTechnicalTicketId).distinct().collect(Collectors.joining(", ")), true)
        );
        // Tag names are also made distinct and quoted as one cell.
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(
                trackedObject.getTags().stream()
                        .map(Tag::getName).distinct().collect(Collectors.joining(", ")), true)
        );
        return valuesList;
    }

    /**
     * Builds a ticket's shared fourteen-cell prefix once, then either copies it for each attached
     * object and appends nine object cells, or appends one tags cell to make a single row.
     */
    private List<List<Object>> getTicketValuesForCsvReport(Ticket ticket, boolean skipAttachedObjectsInformation) {
        List<List<Object>> rows = new ArrayList<>();
        List<Object> commonValues = new ArrayList<>();
        commonValues.add(ticket.getMainLandscape().getName());
        commonValues.add(ticket.getTechnicalTicketId());
        commonValues.add(ticket.getName());
        commonValues.add(ticket.getExternalTicketId());
        commonValues.add(ticket.getExternalTicketLink());
        // A ticket without a release leaves the Release cell empty instead of dereferencing null.
        commonValues.add(ticket.getRelease() != null ? ticket.getRelease().getTitle() : null);
        commonValues.add(ticket.getTicketType());
        commonValues.add(ticket.getStatus());
        commonValues.add(formatDate(ticket.getCreationDate()));
        commonValues.add(ticket.getCreatedBy());
        commonValues.add(ticket.getAssigneeEmail());
        commonValues.add(ticket.getLastRunStatus());

        // Dependency ids are joined with ", " and quoted. If the id collection is null,
        // StringUtils.join yields null and the cell stays empty.
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(ticket.getDependsOnTechnicalTicketIds(), ", "), true));
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(ticket.getDependentTechnicalTicketIds(), ", "), true));

        if (!skipAttachedObjectsInformation) {
            for (TrackedObject trackedObject : ticket.getCttProObjects()) {
                // Each object row copies the prefix, so appending object cells never changes
                // commonValues or the rows already added.
                List<Object> copyOfCommonValues = new ArrayList<>(commonValues);
                copyOfCommonValues.add(trackedObject.getAgent().getSystemId());
                copyOfCommonValues.add(trackedObject.getRegistryType());
                copyOfCommonValues.add(trackedObject.getObjectType());
                copyOfCommonValues.add(trackedObject.getName());
                copyOfCommonValues.add(trackedObject.getRevision());
                copyOfCommonValues.add(formatDate(trackedObject.getLastChangeDate()));
                copyOfCommonValues.add(trackedObject.getChangeBy());
                // The attached flag is written as Yes/No, and its timestamp goes through
                // formatDate so a missing date gives an empty cell.
                copyOfCommonValues.add(trackedObject.getAttachedToTicket() ? "Yes" : "No");
                copyOfCommonValues.add(formatDate(trackedObject.getAttachedToTicketAt()));
                rows.add(copyOfCommonValues);
            }
        } else {
            // Unlike the tracked-object report, tag names are not made distinct here.
            commonValues.add(wrapValueByDoubleQuotesIfNeeds(
                    ticket.getTags().stream()
                            .map(Tag::getName).collect(Collectors.joining(", ")), true)
            );
            rows.add(commonValues);
        }

        return rows;
    }

    /**
     * Builds a transport's shared cells, then the row set for the chosen layout. Non-root
     * transports in item mode get one row per source/target item pair, CTS_ROOT transports in item
     * mode get one padded row, and summary mode gets one row.
     */
    private List<List<Object>> getTransportValuesForCsvReport(
            Transport transport,
            boolean addTransportItemsToReport
    ) {
        List<List<Object>> rows = new ArrayList<>();

        List<Object> commonValues = new ArrayList<>();
        commonValues.add(transport.getLandscape().getName());
        commonValues.add(transport.getTechnicalTransportId());
        commonValues.add(transport.getName());
        commonValues.add(transport.getDeserializedAdditionalData().getRegistryType());
        commonValues.add(transport.getTransportType());
        commonValues.add(transport.getStatus());
        commonValues.add(formatDate(transport.getCreationDate()));
        commonValues.add(transport.getCreatedBy());

        if (!addTransportItemsToReport) {
            // Fills the Imported By header column of the summary layout with an empty cell so
            // later cells stay under their titles.
            commonValues.add(null);
        }

        commonValues.add(transport.isActive() ? "Yes" : "No");
        // Boolean.TRUE.equals makes a null valid flag print as No.
        commonValues.add(Boolean.TRUE.equals(transport.getValid()) ? "Yes" : "No");
        commonValues.add(
                wrapValueByDoubleQuotesIfNeeds(
                        transport.getTickets().stream().map(Ticket::getTechnicalTicketId)
                                .collect(Collectors.joining(", ")), true
                )
        );
        // Lists the distinct statuses of target items only, skipping source items, by enum name.
        // Statuses A, B, A give "A, B" in one quoted cell.
        commonValues.add(
                wrapValueByDoubleQuotesIfNeeds(
                        transport.getTransportItems().stream()
                                .filter(transportItem -> !transportItem.isSourceTransportItem())
                                .map(TransportItem::getStatus)
                                .distinct()
                                .map(Enum::name)
                                .collect(Collectors.joining(", "))
                        , true
                )
        );

        if (addTransportItemsToReport && !TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            // Groups the transport items by source item. The loop below treats index 0 of each
            // array as the source and later indexes as its targets.
            Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = TransportItem.buildSourceTransportItemIdToTransportItemsMap(
                    transport.getTransportItems(), transport.getLandscape()
            );

            for (TransportItem[] transportItemsOfOneObject : sourceTransportItemIdToTransportItemsMap.values()) {
                TransportItem sourceTransportItem = transportItemsOfOneObject[0];

                // A source with two targets gives two rows. A source whose array holds only itself
                // gives none.
                for (int targetItemInd = 1; targetItemInd < transportItemsOfOneObject.length; targetItemInd++) {
                    TransportItem targetTransportItem = transportItemsOfOneObject[targetItemInd];

                    List<Object> copyOfCommonValues = new ArrayList<>(commonValues);
                    copyOfCommonValues.add(sourceTransportItem.getTrackedObjectType());
                    // The system cell reads like the header titles, agent system id followed by
                    // the system description in brackets.
                    copyOfCommonValues.add(String.format("%s (%s)", sourceTransportItem.getLandscapeItem().getAgentSystemId(), sourceTransportItem.getLandscapeItem().getSystemDescription()));
                    copyOfCommonValues.add(sourceTransportItem.getTrackedObject() != null ? sourceTransportItem.getTrackedObject().getName() : null);
                    copyOfCommonValues.add(String.format("%s (%s)", targetTransportItem.getLandscapeItem().getAgentSystemId(), targetTransportItem.getLandscapeItem().getSystemDescription()));
                    copyOfCommonValues.add(targetTransportItem.getTrackedObject() != null ? targetTransportItem.getTrackedObject().getName() : null);
                    copyOfCommonValues.add(targetTransportItem.getObjectModificationDate() != null ? formatDate(targetTransportItem.getObjectModificationDate()) : null);
                    copyOfCommonValues.add(targetTransportItem.getStatus());

                    // Defaults: an empty reviewer and null date, which give empty cells when no
                    // approval is found.
                    String approvedBy = "";
                    Date approvedDate = null;
                    // Approvals for CPI landscapes that are not binary are stored per landscape
                    // item, so they are found by the target item's landscape item id.
                    if (Platform.CPI.equals(transport.getLandscape().getPlatform())
                            && !transport.getLandscape().isBinary()
                    ) {
                        if (transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                                .containsKey(targetTransportItem.getLandscapeItemId())
                        ) {
                            LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                                    .getLandscapeItemIdToLandscapeItemApprovalData().get(targetTransportItem.getLandscapeItemId());
                            approvedBy = landscapeItemApprovalData.getReviewer();
                            approvedDate = landscapeItemApprovalData.getApprovalDate();
                        }
                    } else {
                        // Otherwise the transport-wide approval is used: the last entry whose
                        // status is APPROVED or DECLINED, so a decline also fills the Approved
                        // Date and Approved By cells.
                        TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData()
                                .getLastTransportApprovalDataByApprovalStatus(
                                        SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED)
                                );
                        if (transportApprovalData != null) {
                            approvedBy = transportApprovalData.getReviewer();
                            approvedDate = transportApprovalData.getApprovalDate();
                        }
                    }

                    // The date comes before the reviewer, matching the header's Approved Date;
                    // Approved By order.
                    copyOfCommonValues.add(formatDate(approvedDate));
                    copyOfCommonValues.add(approvedBy);
                    copyOfCommonValues.add(transport.getImportedBy());

                    copyOfCommonValues.add(sourceTransportItem.getErrorMessage());
                    copyOfCommonValues.add(targetTransportItem.getErrorMessage());
                    // Validation errors come from the source item's additional data, joined with
                    // ", " and quoted as one cell.
                    copyOfCommonValues.add(
                            wrapValueByDoubleQuotesIfNeeds(
                                    StringUtils.join(sourceTransportItem.getDeserializedAdditionalData().getValidationErrors(), ", "), true
                            )
                    );
                    rows.add(copyOfCommonValues);
                }
            }

        } else if (addTransportItemsToReport && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            // IntStream.range(1, 11) covers 1 to 10, so ten null cells are added to pad the item
            // columns of a root transport.
            IntStream.range(1, 11).forEach(ind -> commonValues.add(null));
            rows.add(commonValues);
        } else {
            rows.add(commonValues);
        }

        return rows;
    }

    /**
     * Builds the twenty test-case cells in header order. The last two need a comparison settings
     * lookup keyed by message, partner, test case id and agent object id.
     */
    private List<Object> getTestCaseValuesForCsvReport(TestCase testCase, boolean batchMode) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(formatDate(testCase.getCreationDate()));
        valuesList.add(testCase.getAgentSystemId());
        valuesList.add(testCase.getAgentObjectTrimmedData().getType());
        valuesList.add(testCase.getAgentObjectTrimmedData().getTitle());
        valuesList.add(testCase.getTitle());
        valuesList.add(testCase.getMessage());
        valuesList.add(testCase.getPartner());
        valuesList.add(testCase.getTestObjectsCount());
        valuesList.add(testCase.getTestSuitesCount());
        valuesList.add(testCase.getReceivedInboundCount());
        valuesList.add(testCase.getReceivedOutboundCount());
        valuesList.add(testCase.getTestRunsCount());
        valuesList.add(testCase.getLastTestRunStatus());
        valuesList.add(testCase.getLastTestRunDuration());
        valuesList.add(testCase.getTestCaseType());
        valuesList.add(testCase.getCreatedBy());
        // The confidential flag is written as Yes/No.
        valuesList.add(testCase.isHasConfidentialData() ? "Yes" : "No");
        valuesList.add(testCase.getDeserializedAdditionalData().getSourceArchivePath());
        ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                testCase.getMessage(), testCase.getPartner(), testCase.getId(), testCase.getAgentObjectId(), batchMode
        );
        // With no matching comparison settings, both config cells are empty.
        if (comparisonSettings != null) {
            valuesList.add(comparisonSettings.getComparisonSettingsData().getId());
            valuesList.add(comparisonSettings.getComparisonSettingsData().getTitle());
        } else {
            valuesList.add(null);
            valuesList.add(null);
        }
        return valuesList;
    }

    /**
     * Builds the twenty-three test-run cells. The used comparison settings and test configuration
     * come from the run's deserialized additional data, which must include a used test
     * configuration.
     */
    private List<Object> getTestRunValuesForCsvReport(TestRun testRun) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRun.getAgentSystemId());
        valuesList.add(testRun.getTestSystemId());
        valuesList.add(testRun.getAgentObjectTitle());
        valuesList.add(testRun.getTestObjectTitle());
        valuesList.add(formatDate(testRun.getRunDate()));
        valuesList.add(formatDate(testRun.getLastReportBuildDate()));
        valuesList.add(testRun.getStatus());
        valuesList.add(testRun.getMessage());
        valuesList.add(testRun.getPartner());
        valuesList.add(testRun.getRunBy());
        valuesList.add(testRun.getDuration());
        valuesList.add(testRun.getSuccessfulMessagesCount());
        valuesList.add(testRun.getFailedMessagesCount());
        valuesList.add(testRun.getUnexpectedMessagesCount());
        valuesList.add(testRun.getNotComparedMessagesCount());
        valuesList.add(testRun.getNotReceivedMessagesCount());
        valuesList.add(testRun.getTestCaseType());
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        valuesList.add(testRunAdditionalData.getUsedComparisonSettingsId());
        valuesList.add(testRunAdditionalData.getUsedComparisonSettingsTitle());
        // Each stored expression string is split by TestConfigurationUtils.splitExpressions and
        // rejoined with ", ", so all expressions of one kind fill one quoted cell.
        List<String> itemIgnoreList = TestConfigurationUtils.splitExpressions(
                testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions()
        );
        List<String> msgPropertyIgnoreList = TestConfigurationUtils.splitExpressions(
                testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions()
        );
        List<String> orderExpressionsList = TestConfigurationUtils.splitExpressions(
                testRunAdditionalData.getUsedTestConfiguration().getOrderExpressions()
        );
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreList, ", "), true));
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(msgPropertyIgnoreList, ", "), true));
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(orderExpressionsList, ", "), true));
        // Collection item identification expressions are already a string list, so they are joined
        // directly without splitting.
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(
                StringUtils.join(
                        testRunAdditionalData.getUsedTestConfiguration().getCollectionItemIdentificationExpressionsStrings(),
                        ", "
                ),
                true
        ));
        return valuesList;
    }

    /**
     * PRO result cells: the sender and receiver party/component and the interface name/namespace
     * come from the result's deserialized additional data.
     */
    private List<Object> getProTestRunValuesForCsvReport(TestRunResult testRunResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRunResult.getGroupId());
        valuesList.add(testRunResult.getOrderNumber());
        valuesList.add(testRunResult.getStage());
        valuesList.add(testRunResult.getRunStatus());
        valuesList.add(testRunResult.getResultStatus());
        valuesList.add(testRunResult.getProcessingType());
        valuesList.add(testRunResult.getMessageType());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getFrom().getPartyID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getFrom().getComponentID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getInterfaceInfo().getName());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getInterfaceInfo().getNamespace());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getTo().getPartyID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getTo().getComponentID());
        valuesList.add(testRunResult.getDuration());
        return valuesList;
    }

    /**
     * CPI result cells: step details such as model step id, activity, branch, split and multicast
     * index come from the deserialized additional data.
     */
    private List<Object> getCpiTestRunValuesForCsvReport(TestRunResult testRunResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRunResult.getGroupId());
        valuesList.add(testRunResult.getOrderNumber());
        valuesList.add(testRunResult.getRunStatus());
        valuesList.add(testRunResult.getResultStatus());
        valuesList.add(testRunResult.getMessageType());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getChildCount());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getModelStepId());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getActivity());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getBranchId());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getSplitIndex());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getMulticastIndex());
        valuesList.add(testRunResult.getDuration());
        return valuesList;
    }

    private List<Object> getTestSuiteRunValuesForCsvReport(TestingTemplateRun testingTemplateRun) {
        List<Object> valuesList = new ArrayList<>();
        // A run without a testing template leaves the Test Suite cell empty.
        valuesList.add(testingTemplateRun.getTestingTemplate() != null ? testingTemplateRun.getTestingTemplate().getTitle() : null);
        valuesList.add(formatDate(testingTemplateRun.getRunDate()));
        valuesList.add(formatDate(testingTemplateRun.getLastReportBuildDate()));
        valuesList.add(testingTemplateRun.getResultStatus());
        valuesList.add(testingTemplateRun.getTestCaseCount());
        valuesList.add(testingTemplateRun.getTotalRunsCount());
        valuesList.add(testingTemplateRun.getSuccessfulCount());
        valuesList.add(testingTemplateRun.getFailedCount());
        valuesList.add(testingTemplateRun.getNotComparedCount());
        valuesList.add(testingTemplateRun.getUnfinishedCount());
        valuesList.add(testingTemplateRun.getRunBy());
        return valuesList;
    }

    /**
     * Builds one overview row: the object type taken from the first extended info (so the list
     * must not be empty), Package Name for CPI, then one group per extended info. Each group holds
     * name, version, collision flag and, except for API_MANAGEMENT, three deployment cells.
     */
    private List<Object> getTrackedObjectExtendedInfoValuesForCsvReport(CompositeLandscapeOverviewItem compositeLandscapeOverviewItem, Platform platform) {
        List<TrackedObjectExtendedInfo> trackedObjectExtendedInfos = compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList();
        List<Object> valuesList = new ArrayList<>();
        TrackedObjectType trackedObjectType = trackedObjectExtendedInfos.get(0).getTrackedObjectShortInfo().getTrackedObjectType();
        valuesList.add(trackedObjectType);
        if (Platform.CPI.equals(platform)) {
            valuesList.add(compositeLandscapeOverviewItem.getPackageName());
        }
        for (TrackedObjectExtendedInfo trackedObjectExtendedInfo : trackedObjectExtendedInfos) {
            valuesList.add(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName());
            // A missing tracked object gives an empty version cell.
            valuesList.add(trackedObjectExtendedInfo.getTrackedObject() != null ? trackedObjectExtendedInfo.getTrackedObject().getVersion() : "");

            valuesList.add(createVersionCollisionIdentifierIfCriteriaAreApplicable(platform, trackedObjectExtendedInfo));
            // Both the tracked object and its deserialized additional data must exist before
            // deployment attributes are read.
            boolean additionalDataExists = Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject()).isPresent()
                    && Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData()).isPresent();
            if (additionalDataExists && !platform.equals(Platform.API_MANAGEMENT)) {
                TrackedObject.AdditionalData additionalData = trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData();
                // Deployed-by and runtime status fall back to n/a when null or empty. Deployed-on
                // falls back only when null and is otherwise written as the object itself, not
                // through formatDate.
                valuesList.add(StringUtils.isNotEmpty(additionalData.getDeployedBy()) ? additionalData.getDeployedBy() : CSV_NOT_APPLICABLE);
                valuesList.add(Optional.ofNullable(additionalData.getDeployedOn()).isPresent() ? additionalData.getDeployedOn() : CSV_NOT_APPLICABLE);
                valuesList.add(StringUtils.isNotEmpty(additionalData.getRuntimeStatus()) ? additionalData.getRuntimeStatus() : CSV_NOT_APPLICABLE);
            } else if (!platform.equals(Platform.API_MANAGEMENT)) {
                // Missing data still fills the three deployment columns with n/a, so later groups
                // stay aligned.
                Collections.addAll(valuesList, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE);
            }
        }
        return valuesList;
    }

    /**
     * Returns n/a unless a tracked object with additional data exists and, for CPI, a non-empty
     * runtime artifact version is present. CPI compares runtime and design versions: design 1.0.2
     * against runtime 1.0.1 gives yes, equal versions give no. Other platforms write yes or no
     * from the changed flag.
     */
    private String createVersionCollisionIdentifierIfCriteriaAreApplicable(Platform platform, TrackedObjectExtendedInfo trackedObjectExtendedInfo) {
        if (Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject()).isPresent() &&
                Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData()).isPresent() &&
                (!Platform.CPI.equals(platform) || !StringUtils.isEmpty(trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData().getRuntimeArtifactVersion()))) {
            if (Platform.CPI.equals(platform)) {
                return trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData().getRuntimeArtifactVersion()
                        .equals(trackedObjectExtendedInfo.getTrackedObject().getVersion()) ? CSV_NO_VALUE : CSV_YES_VALUE;
            }
            return trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData().isChanged() ? CSV_YES_VALUE : CSV_NO_VALUE;
        }
        return CSV_NOT_APPLICABLE;
    }

    /**
     * Writes type and package, then four cells per item in the same order as each migration header
     * group; a missing tracked object gives an empty version.
     */
    private List<Object> getIntegrationSuiteMigrationEntityValuesForCsvReport(IntegrationSuiteMigrationEntity integrationSuiteMigrationEntity) {
        List<Object> valuesList = new ArrayList<>();

        valuesList.add(integrationSuiteMigrationEntity.getTrackedObjectType());
        valuesList.add(integrationSuiteMigrationEntity.getPackageName());
        for (IntegrationSuiteMigrationEntity.Item item : integrationSuiteMigrationEntity.getItems()) {
            valuesList.add(item.getTrackedObjectName());
            valuesList.add(item.getTrackedObject() != null ? item.getTrackedObject().getVersion() : "");
            valuesList.add(item.getLastResult());
            valuesList.add(item.getTestRunsCount());
        }

        return valuesList;
    }

    /**
     * Eleven fixed cells in header order, followed by one cell per custom header name in
     * allCustomHeaders order.
     */
    private List<Object> getMessageProcessingLogValuesForCsvReport(MessageProcessingLog messageProcessingLog, List<String> allCustomHeaders) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(formatDate(messageProcessingLog.getLogStart()));
        valuesList.add(getDuration(messageProcessingLog));
        valuesList.add(messageProcessingLog.getIntegrationFlowName());
        valuesList.add(messageProcessingLog.getMessageGuid());
        valuesList.add(messageProcessingLog.getCorrelationId());
        valuesList.add(messageProcessingLog.getApplicationMessageId());
        valuesList.add(messageProcessingLog.getApplicationMessageType());
        valuesList.add(messageProcessingLog.getStatus());
        valuesList.add(messageProcessingLog.getCustomStatus());
        valuesList.add(messageProcessingLog.getSender());
        valuesList.add(messageProcessingLog.getReceiver());
        valuesList.addAll(prepareCustomValues(messageProcessingLog.getCustomHeaderProperties(), allCustomHeaders));
        return valuesList;
    }

    /**
     * Computes end minus start in milliseconds and breaks it down through Joda-Time.
     * Duration.toPeriod fills only hours, minutes, seconds and milliseconds, so long spans show as
     * hours. 3 723 004 ms gives "1 h 2 m 3 s 4 ms". Zero parts are left out, so a zero duration
     * gives an empty string, and 61 000 ms gives "1 m 1 s " with a trailing space.
     */
    private String getDuration(MessageProcessingLog messageProcessingLog) {
        long startTime = messageProcessingLog.getLogStart().getTime();
        long endTime = messageProcessingLog.getLogEnd().getTime();
        Duration duration = new Duration(endTime - startTime);
        Period period = duration.toPeriod();

        StringBuilder formattedDuration = new StringBuilder();

        formattedDuration.append(period.getDays() != 0 ? period.getDays() + " d " : "");
        formattedDuration.append(period.getHours() != 0 ? period.getHours() + " h " : "");
        formattedDuration.append(period.getMinutes() != 0 ? period.getMinutes() + " m " : "");
        formattedDuration.append(period.getSeconds() != 0 ? period.getSeconds() + " s " : "");
        formattedDuration.append(period.getMillis() != 0 ? period.getMillis() + " ms" : "");

        return formattedDuration.toString();
    }

    /**
     * Gives one value per header name, in column order. The log's properties are filtered by that
     * name: none gives "", one gives its value, several are joined with "|", so two Order
     * properties 7 and 9 give 7|9. Every name scans the whole property list.
     */
    private List<Object> prepareCustomValues(List<CustomHeaderProperty> customHeaderProperties, List<String> allCustomHeaderNames) {
        List<Object> customValues = new ArrayList<>();
        for (String headerName : allCustomHeaderNames) {
            List<CustomHeaderProperty> propertiesForHeader = customHeaderProperties.stream()
                    .filter(property -> property.getName().equals(headerName))
                    .collect(Collectors.toList());
            String value = "";
            if (propertiesForHeader.size() == 1) {
                value = propertiesForHeader.get(0).getValue();
            } else if (propertiesForHeader.size() > 1) {
                value = propertiesForHeader.stream()
                        .map(property -> property.getValue())
                        .collect(Collectors.joining("|"));
            }
            customValues.add(value);
        }
        return customValues;
    }

    /**
     * Spring uses this only constructor for injection; it just stores each collaborator in its
     * final field.
     */
    public CsvReportService(final TestCaseService testCaseService,
                            final TestRunService testRunService,
                            final TestRunResultService testRunResultService,
                            final TestingTemplateService testingTemplateService,
                            final TestingTemplateRunService testingTemplateRunService,
                            final ComparisonSettingsService comparisonSettingsService,
                            final TrackedObjectsService trackedObjectsService,
                            final TicketSearchService ticketSearchService,
                            final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
                            final TransportSearchService transportSearchService,
                            final TransportService transportService,
                            final LandscapeModelInitializationService landscapeModelInitializationService,
                            final TransportModelInitializationService transportModelInitializationService,
                            final MonitoredMessageService monitoredMessageService,
                            final MessageMonitorFilterService messageMonitorFilterService,
                            final CompositeLandscapeSearchService compositeLandscapeSearchService,
                            final CompositeLandscapeOverviewService compositeLandscapeOverviewService,
                            final IntegrationSuiteMigrationService integrationSuiteMigrationService,
                            final TestingTemplateDao testingTemplateDao,
                            final AgentDao agentDao,
                            final LandscapeDao landscapeDao,
                            final TicketDao ticketDao,
                            final UserService userService) {
        this.testCaseService = testCaseService;
        this.testRunService = testRunService;
        this.testRunResultService = testRunResultService;
        this.testingTemplateService = testingTemplateService;
        this.testingTemplateRunService = testingTemplateRunService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.trackedObjectsService = trackedObjectsService;
        this.ticketSearchService = ticketSearchService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.transportSearchService = transportSearchService;
        this.transportService = transportService;
        this.landscapeModelInitializationService = landscapeModelInitializationService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.monitoredMessageService = monitoredMessageService;
        this.messageMonitorFilterService = messageMonitorFilterService;
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
        this.compositeLandscapeOverviewService = compositeLandscapeOverviewService;
        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.testingTemplateDao = testingTemplateDao;
        this.agentDao = agentDao;
        this.landscapeDao = landscapeDao;
        this.ticketDao = ticketDao;
        this.userService = userService;
    }

}
