/*
 * Exercises tickets, releases, transports, landscapes, tags, users and name mappings through the
 * REST API of the running service. Rows the API refuses to create without a licence are written
 * straight through the mappers and DAOs. Private builders at the bottom create two-agent
 * landscapes, tickets, transports, transport items, tracked objects and compressed payloads. The
 * agents map keeps each landscape's agents in item order, so tests can reach the DEV and PRD agent
 * by landscape id. The import test runs the transport process by hand on a Camel exchange and then
 * its post-synchronisation through CttSynchronizationSupport. It uses its own second tenant and
 * SMTP server, both stopped in finally.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.tuple;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequestFactory;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.stubs.cloud.CloudStandIn;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * DevOps jobs (J54-J58, J63, J64) and J65 through the running service. Tickets and transports stand behind the
 * licence check (ticket creation refuses without a licence), so they are put in through the
 * mappers, and the test goes on from just behind the check.
 */
class DevOpsJobsTest extends JobTestBase {

    /**
     * Agents created by landscape(), keyed by landscape id in item order: index 0 is the DEV
     * source and index 1 the PRD target.
     */
    private final Map<String, List<Agent>> agents = new HashMap<>();

    @Autowired
    private LandscapeDao landscapeDao;
    @Autowired
    private TrackedObjectNameMappingDao nameMappingDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private ApplicationEventPublisher events;
    @Autowired
    private TransportHistoryEdgeService transportHistoryEdgeService;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TicketMapper ticketMapper;
    @Autowired
    private TransportMapper transportMapper;
    @Autowired
    private TransportDao transportDao;
    @Autowired
    private StartTransportProcessRequestFactory startRequestFactory;
    @Autowired
    private TransportProcessManager transportProcessManager;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private TransportStatusTransitionService transportStatusTransitionService;
    @Autowired
    private TransportConfigurationDao transportConfigurationDao;

    /**
     * J54: creating a ticket over HTTP fails at the licence, so a ticket is inserted through the
     * mapper, then edited and moved on over HTTP.
     */
    @Test
    void j54TicketCreationRefusesAtTheLicenceAndAStoredTicketIsUpdatedAndMovedOn() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        // Read as a raw String response so the refusal text can be matched.
        ResponseEntity<String> refused = exchange(HttpMethod.POST, "/api/ticket", token,
            Map.of("name", "New ticket", "ticketType", "DEVELOPMENT", "targetLandscapeId", landscapeId), String.class);
        assertThat(refused.getBody()).contains("Cannot find License");

        Ticket ticket = ticket(landscapeId, TicketStatus.PREPARED);
        // The stored ticket is edited in place and sent back whole, so the PUT keeps every other
        // field; the empty dependency lists leave it without linked tickets.
        Map<String, Object> stored = data(call(HttpMethod.GET, "/api/ticket/" + ticket.getId(), token, null));
        stored.put("name", "Renamed ticket");
        call(HttpMethod.PUT, "/api/ticket", token, Map.of("ticket", stored, "dependentTechnicalTicketIds", List.of(),
            "dependsOnTechnicalTicketIds", List.of()));
        // Moving on from PREPARED must give IN_DEVELOPMENT, which is checked below together with
        // the new name.
        call(HttpMethod.POST, "/api/ticket/" + ticket.getId() + "/move-to-next-stage", token, null);

        assertThat(data(call(HttpMethod.GET, "/api/ticket/" + ticket.getId(), token, null))).containsEntry("name", "Renamed ticket");
        assertThat(ticketStatus(token, "/api/ticket/" + ticket.getId())).isEqualTo("IN_DEVELOPMENT");
    }

    /** J55: a release with an unfinished ticket is not released; once its tickets are completed it is. */
    @Test
    void j55ReleaseIsCreatedAndReleasedOnlyWithFinishedTickets() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        // The release gets a random title, a default ticket type and the landscape as default
        // target; its id from the response builds the release path.
        Map<String, Object> release = data(call(HttpMethod.POST, "/api/release", token, Map.of("release",
            Map.of("title", "Release " + UUID.randomUUID(), "version", "1.0", "defaultTicketType", "DEVELOPMENT", "defaultTargetLandscapeId", landscapeId))));
        String path = "/api/release/" + release.get("id");
        Ticket unfinished = ticket(landscapeId, TicketStatus.IN_DEVELOPMENT);
        // One completed ticket and one IN_DEVELOPMENT ticket are attached, so the first release
        // attempt must fail and name the unfinished one.
        call(HttpMethod.POST, path + "/attach-tickets", token, List.of(ticket(landscapeId, TicketStatus.COMPLETED).getId(), unfinished.getId()));

        assertThat(exchange(HttpMethod.POST, "/api/release/release", token, List.of(release.get("id")), String.class).getBody())
            .contains("has unfinished Tickets: " + unfinished.getTechnicalTicketId());
        // Cancelling the unfinished ticket lets the same release call go through.
        call(HttpMethod.POST, "/api/ticket/" + unfinished.getId() + "/cancel", token, null);
        call(HttpMethod.POST, "/api/release/release", token, List.of(release.get("id")));

        Map<String, Object> released = data(call(HttpMethod.GET, path, token, null));
        // The status is an object whose id holds the status name; releasedBy must be the signed-in
        // user.
        assertThat(((Map<String, Object>) released.get("status")).get("id")).isEqualTo("RELEASED");
        assertThat(released).containsEntry("releasedBy", "superUser");
    }

    /** J58: the overview of a ticket shows the transports its history links (as the transport start records them); a binary landscape's ticket has none. */
    @Test
    void j58TransportsOverviewOfATicket() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        // Two transports of the same ticket, one IMPORTED and one CREATED, are added to the
        // overview graph as a started transport records them.
        Ticket ticket = ticket(landscapeId, TicketStatus.IN_TRANSPORT);
        Transport first = transport(landscapeId, ticket, TransportStatus.IMPORTED);
        Transport second = transport(landscapeId, ticket, TransportStatus.CREATED);
        transportHistoryEdgeService.addEdgesToGraphBasedOnTriggeredTransport(first.getId(), ticket.getId(), ORGANIZATION, false);
        transportHistoryEdgeService.addEdgesToGraphBasedOnTriggeredTransport(second.getId(), ticket.getId(), ORGANIZATION, false);

        assertThat(exchange(HttpMethod.GET, "/api/transports-overview/tickets/" + ticket.getId(), token, null, String.class).getBody())
            .contains(first.getTechnicalTransportId(), second.getTechnicalTransportId());
        // A ticket on a binary landscape is refused by the overview, with a message under data
        // instead of a list of transports.
        Ticket onBinary = ticket(landscape(Platform.PRO, true, null), TicketStatus.IN_TRANSPORT);
        assertThat(call(HttpMethod.GET, "/api/transports-overview/tickets/" + onBinary.getId(), token, null))
            .containsEntry("data", "Ticket " + onBinary.getTechnicalTicketId() + " is not available for transports overview");
    }

    /** J58: an existing ticket is reused as the next ticket of a binary landscape's transport that has no overview history yet. */
    @Test
    void j58TicketIsReusedForATransportWithoutHistory() {
        // Both landscapes are binary CPI ones. The transport gets its landscape object, a random
        // composite landscape id and its ticket in memory only, and no history edges exist for it.
        String landscapeId = landscape(Platform.CPI, true, null);
        String nextLandscapeId = landscape(Platform.CPI, true, null);
        Ticket ticket = ticket(landscapeId, TicketStatus.IN_TRANSPORT);
        Ticket next = ticket(nextLandscapeId, TicketStatus.IN_DEVELOPMENT);
        Transport transport = transport(landscapeId, ticket, TransportStatus.IMPORTED);
        transport.setLandscape(landscapeDao.getByIdAndOrganizationId(landscapeId, ORGANIZATION, false));
        transport.getLandscape().setCompositeLandscapeId(UUID.randomUUID().toString());
        transport.setTickets(List.of(ticket));

        // Only the absence of an exception is checked.
        assertThatCode(() -> transportHistoryEdgeService.updateGraphDuringNextTicketReuse(next.getId(), ticket.getId(), transport, nextLandscapeId, ORGANIZATION, false))
            .doesNotThrowAnyException();
    }

    /** J64: tag renames and deletions reach the landscapes' denying rules. */
    @Test
    void j64TagRenamesAndDeletionsReachTheDenyingRules() {
        String token = signIn();
        // Random tag name; its id is found by matching that name in the full tag list.
        String tag = "tag-" + UUID.randomUUID();
        call(HttpMethod.POST, "/api/tag", token, Map.of("name", tag));
        List<Map<String, Object>> tags = (List) call(HttpMethod.GET, "/api/tag", token, null).get("data");
        Object tagId = tags.stream().filter(t -> tag.equals(t.get("name"))).findFirst().orElseThrow().get("id");
        // Denying rules in the landscape's additional data JSON: the tag alone in commonCriteria,
        // and the tag followed by kept in denyIfObjectExistsCriteria.
        String landscapeId = landscape(Platform.PRO, false, "{\"transportDenyingRules\":{\"commonCriteria\":{\"objectTags\":[\"" + tag
            + "\"]},\"denyIfObjectExistsCriteria\":{\"objectTags\":[\"" + tag + "\",\"kept\"]}}}");

        // Renaming must replace the tag in both lists and keep its position, so the renamed tag
        // stays ahead of kept.
        call(HttpMethod.PUT, "/api/tag", token, Map.of("id", tagId, "name", tag + "-renamed"));
        TransportDenyingRules renamed = denyingRules(landscapeId);
        assertThat(renamed.getCommonCriteria().getObjectTags()).containsExactly(tag + "-renamed");
        assertThat(renamed.getDenyIfObjectExistsCriteria().getObjectTags()).containsExactly(tag + "-renamed", "kept");
        // Deleting removes the tag from the deny list and leaves kept.
        call(HttpMethod.DELETE, "/api/tag", token, List.of(tagId));
        assertThat(denyingRules(landscapeId).getDenyIfObjectExistsCriteria().getObjectTags()).containsExactly("kept");
    }

    /**
     * J64: an object the synchronisation finds on a binary landscape's source system gets its name mapping to the
     * target system, and the same object found later on the target system is linked to that mapping.
     */
    @Test
    void j64NameMappingsFollowTrackedObjectsAcrossTheLandscape() {
        // Binary landscape: agent 0 is the source system, agent 1 the target.
        String landscapeId = landscape(Platform.PRO, true, null);
        // Eight UUID characters keep the name, and so the name-mapping search, apart from other
        // runs.
        String name = "Party" + UUID.randomUUID().toString().substring(0, 8);
        // Both objects share the name but are only built in memory, each with its own random group
        // id.
        TrackedObject source = trackedObject(name, agents.get(landscapeId).get(0));
        TrackedObject target = trackedObject(name, agents.get(landscapeId).get(1));
        TrackedObjectNameMappingSearchCriteria byName = TrackedObjectNameMappingSearchCriteria.builder(ORGANIZATION).objectNames(List.of(name)).build();

        // The source's creation event must yield two mappings for the name: the source one bound
        // to its group id, and a target one with no group yet.
        events.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), source, agents.get(landscapeId).get(0), false));
        assertThat(nameMappingDao.searchByCriteria(byName, false)).extracting(TrackedObjectNameMapping::isSource, TrackedObjectNameMapping::getTrackedObjectGroupId)
            .containsExactlyInAnyOrder(tuple(true, source.getGroupId()), tuple(false, null));
        // The same name then created on the target binds the target mapping to the target object's
        // group id.
        events.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), target, agents.get(landscapeId).get(1), false));
        assertThat(nameMappingDao.searchByCriteria(byName, false)).extracting(TrackedObjectNameMapping::isSource, TrackedObjectNameMapping::getTrackedObjectGroupId)
            .containsExactlyInAnyOrder(tuple(true, source.getGroupId()), tuple(false, target.getGroupId()));
    }

    /** J65: a user who loses the DevOps roles, or is deleted, leaves the landscapes' reviewer and developer lists. */
    @Test
    void j65UpdatedOrDeletedUsersLeaveTheLandscapes() {
        String token = signIn();
        // Both users get the IRTDevOpsOperator role; their e-mails join keeper in the two lists.
        String demoted = user(token);
        String deleted = user(token);
        // %1$s and %2$s place the same two e-mails into both lists of the additional data.
        String landscapeId = landscape(Platform.PRO, false, String.format(
            "{\"transportReviewerEmails\":[\"%1$s\",\"%2$s\",\"keeper\"],\"landscapeDevelopers\":[\"%1$s\",\"%2$s\",\"keeper\"]}", demoted, deleted));

        Map<String, Object> user = listedUser(token, demoted);
        // Replacing the roles with IRTUser alone drops the DevOps role; the other user is deleted
        // by the id found in the user list.
        user.put("userRoles", List.of("IRTUser"));
        call(HttpMethod.PUT, "/api/user", token, user);
        call(HttpMethod.DELETE, "/api/user/" + listedUser(token, deleted).get("id"), token, null);

        // Read back from the DAO, both lists must shrink to keeper.
        Landscape.AdditionalData data = landscapeDao.getByIdAndOrganizationId(landscapeId, ORGANIZATION, false).getDeserializedAdditionalData();
        assertThat(data.getTransportReviewerEmails()).containsExactly("keeper");
        assertThat(data.getLandscapeDevelopers()).containsExactly("keeper");
    }

    /** J57: an iFlow's transport configuration comes from its stored configuration, and a target value set for the landscape is kept. */
    @Test
    void j57TransportConfigurationOfAnIflowIsReadAndSaved() throws Exception {
        String token = signIn();
        String landscapeId = landscape(Platform.CPI, true, null);
        // The iFlow is built on the DEV agent with one Address parameter that holds the source
        // value.
        TrackedObject iflow = iflowWithConfiguration(agents.get(landscapeId).get(0),
            "[{\"parameterKey\":\"Address\",\"parameterValue\":\"https://dev.example.org\",\"dataType\":\"xsd:string\"}]");

        // Path from landscape id and iFlow id; the GET appends the object type, while the PUT goes
        // to the bare path.
        String path = "/api/transport/transport-configuration/" + landscapeId + "/" + iflow.getId();
        Map<String, Object> configurationData = (Map<String, Object>) data(call(HttpMethod.GET, path + "/CPI_IFLOW", token, null)).get("transportConfigurationData");
        Map<String, Object> parameter = ((List<Map<String, Object>>) configurationData.get("externalConfigurationParameters")).get(0);
        String targetItemId = targetItemId(landscapeId);
        // With no target value stored, the target item (orderNum 1) shows the source value, which
        // means it inherits it.
        assertThat((Map<String, Object>) parameter.get("landscapeItemIdToValue")).containsEntry(targetItemId, "https://dev.example.org");

        ((Map<String, Object>) parameter.get("transportConfigurationParameterMetadata")).put("inheritFromSource", false);
        ((Map<String, Object>) parameter.get("landscapeItemIdToValue")).put(targetItemId, "https://prd.example.org");
        // Inheritance is switched off and a target value is set on the data just read, then sent
        // back with the target item listed for update. The next GET must show targetItemId=new
        // value.
        call(HttpMethod.PUT, path, token, Map.of("transportConfigurationData", configurationData, "landscapeItemIdsToUpdate", List.of(targetItemId)));

        assertThat(data(call(HttpMethod.GET, path + "/CPI_IFLOW", token, null)).toString()).contains(targetItemId + "=https://prd.example.org");
    }

    /** J57: the landscape's replacement strategy turns the source system's part of an inherited value into the target's, beside a parameter without a value. */
    @Test
    void j57ReplacementStrategyRewritesInheritedValuesBesideAParameterWithoutValue() throws Exception {
        String token = signIn();
        // DEV and PRD are the system descriptions landscape() gives its two items. The pair maps
        // dev in a DEV value to prd for PRD, so the inherited Address is expected with prd in
        // place of dev. Proxy has no parameterValue and must not break the read.
        String landscapeId = landscape(Platform.CPI, true, "{\"replacementStrategyParameters\":[{\"DEV\":\"dev\",\"PRD\":\"prd\"}]}");
        TrackedObject iflow = iflowWithConfiguration(agents.get(landscapeId).get(0), "[{\"parameterKey\":\"Address\",\"parameterValue\":\"https://dev.example.org\","
            + "\"dataType\":\"xsd:string\"},{\"parameterKey\":\"Proxy\",\"dataType\":\"xsd:string\"}]");

        Map<String, Object> configuration = data(call(HttpMethod.GET,
            "/api/transport/transport-configuration/" + landscapeId + "/" + iflow.getId() + "/CPI_IFLOW", token, null));
        assertThat(configuration.toString()).contains(targetItemId(landscapeId) + "=https://prd.example.org");
    }

    /** J57: an iFlow's configuration pinned to its latest version and then unpinned applies to the whole iFlow again. */
    @Test
    void j57UnpinnedConfigurationOfTheLatestVersionAppliesToTheIflowAgain() throws Exception {
        String token = signIn();
        String landscapeId = landscape(Platform.CPI, true, null);
        TrackedObject iflow = iflowWithConfiguration(agents.get(landscapeId).get(0),
            "[{\"parameterKey\":\"Address\",\"parameterValue\":\"https://dev.example.org\",\"dataType\":\"xsd:string\"}]");
        String path = "/api/transport/transport-configuration/" + landscapeId + "/" + iflow.getId();
        Map<String, Object> configurationData = (Map<String, Object>) data(call(HttpMethod.GET, path + "/CPI_IFLOW", token, null)).get("transportConfigurationData");

        // Saved once pinned to the iFlow's version and once unpinned, each time with no items to
        // update. Afterwards a configuration must still be found by landscape and the iFlow's
        // group id.
        for (boolean pinned : List.of(true, false)) {
            configurationData.put("usedForParticularVersion", pinned);
            call(HttpMethod.PUT, path, token, Map.of("transportConfigurationData", configurationData, "landscapeItemIdsToUpdate", List.of()));
        }

        assertThat(transportConfigurationDao.getLatestTransportConfigurationByLandscapeIdAndTrackedObjectGroupId(landscapeId, iflow.getGroupId(), false))
            .isNotNull();
    }

    /** J56: deleting an inactive CTS root transport deletes its child transport and the traces of both. */
    @Test
    void j56DeletedCtsRootTransportTakesTheTraceOfItsChildAlong() throws Exception {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        Ticket ticket = ticket(landscapeId, TicketStatus.COMPLETED);
        Transport root = transport(landscapeId, ticket, TransportStatus.IMPORTED);
        Transport child = transport(landscapeId, ticket, TransportStatus.IMPORTED);
        List<String> traceIds = new ArrayList<>();
        // Both transports become inactive CTS transports, root and child. Each gets a trace
        // payload stored as a blob entry, with its id written into the additional data before the
        // update.
        for (Transport transport : List.of(root, child)) {
            transport.setTransportType(transport == root ? TransportType.CTS_ROOT : TransportType.CTS_CHILD);
            transport.setActive(false);
            traceIds.add(payload("trace of " + transport.getTechnicalTransportId()));
            // The id just added is the last entry in traceIds.
            transport.getDeserializedAdditionalData().setTraceId(traceIds.get(traceIds.size() - 1));
            transport.serializeAdditionalData();
            transportDao.update(transport, false);
        }
        // Link from root to child, which deleting the root follows.
        transportMapper.addCtsTransportLink(root.getId(), child.getId());

        call(HttpMethod.DELETE, "/api/transport", token, List.of(root.getId()));

        // The child transport and both trace blobs must be gone, although only the root was
        // deleted.
        assertThat(transportMapper.getByIdAndOrganizationId(child.getId(), ORGANIZATION)).isNull();
        assertThat(traceIds).allSatisfy(traceId -> assertThat(blobStoreEntryDao.getByIdAndOrganizationId(traceId, ORGANIZATION, false)).isNull());
    }

    /**
     * J56: a transport on a binary landscape of a CPI composite landscape (DEV -> QA -> PRD, made over HTTP as J53 does) is listed,
     * shown and sent to approval; the binary landscape reads back with its successor and that successor's systems.
     */
    @Test
    void j56TransportsOfATicketAreListedAndShown() {
        String token = signIn();
        // Three CPI agents for the chain DEV to QA to PRD.
        Agent dev = insertAgent(agentDao, Platform.CPI);
        Agent qa = insertAgent(agentDao, Platform.CPI);
        Agent prd = insertAgent(agentDao, Platform.CPI);
        // Two binary landscapes, DEV to QA and QA to PRD, in one composite. binary() names the
        // first DQ plus the DEV agent's system id, which is how the filter below finds it.
        Map<String, Object> composite = (Map<String, Object>) data(call(HttpMethod.POST, "/api/composite-landscape", token, Map.of("platform", "CPI",
            "createBinaryLandscapeRequests", List.of(binary(dev, "DEV", qa, "QA"), binary(qa, "QA", prd, "PRD"))))).get("createdCompositeLandscape");
        String landscapeId = ((List<Map<String, Object>>) composite.get("landscapes")).stream()
            .filter(landscape -> ("DQ" + dev.getSystemId()).equals(landscape.get("name"))).findFirst().orElseThrow().get("id").toString();
        // The first landscape's successor must list the QA and PRD agents in that order.
        Map<String, Object> successor = ((List<Map<String, Object>>) data(call(HttpMethod.GET, "/api/landscape/" + landscapeId, token, null)).get("successors")).get(0);
        assertThat((List<Map<String, Object>>) successor.get("landscapeItems")).extracting(item -> item.get("agentId")).containsExactly(qa.getId(), prd.getId());
        Ticket ticket = ticket(landscapeId, TicketStatus.IN_TRANSPORT);
        Transport transport = transport(landscapeId, ticket, TransportStatus.CREATED);

        // The transport must appear in the full list, read back with its technical id and CREATED
        // status, and then move to WAITING_FOR_APPROVAL in the stored row.
        List<Map<String, Object>> transports = (List) call(HttpMethod.GET, "/api/transport", token, null).get("data");
        assertThat(transports).anySatisfy(listed -> assertThat(listed).containsEntry("id", transport.getId()));
        assertThat(data(call(HttpMethod.GET, "/api/transport/" + transport.getId(), token, null)))
            .containsEntry("technicalTransportId", transport.getTechnicalTransportId()).containsEntry("status", "CREATED");
        call(HttpMethod.PUT, "/api/transport/" + transport.getId() + "/update-status", token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"));
        assertThat(transportMapper.getByIdAndOrganizationId(transport.getId(), ORGANIZATION).getStatus()).isEqualTo(TransportStatus.WAITING_FOR_APPROVAL);
    }

    /**
     * J56: a ticket's transport of a DEV iFlow into PRD (a second cloud stand-in, its own tenant). The import refuses at the
     * licence check; behind it the process is registered and executed, and its post-synchronisation of PRD is run from
     * just behind that synchronisation's licence check, as the transport pipeline would hand it on.
     */
    @Test
    void j56ImportOfATicketsTransportRunsIntoTheTargetTenantWithItsMail() throws Exception {
        // A second CloudStandIn on port 0 serves as the PRD tenant; it and the mail server are
        // stopped in finally.
        CloudStandIn prdTenant = CloudStandIn.start(0);
        int port;
        // A socket bound to port 0 gets a free port from the system and is closed at once, so
        // GreenMail can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The SMTP account matches the mail properties posted below, which are deleted again in
        // finally by their keys.
        smtp.setUser("irt@example.org", "irt", "secret");
        smtp.start();
        String token = signIn();
        Map<String, String> mailSettings = Map.of("smtpHost", "127.0.0.1", "smtpPort", String.valueOf(port), "smtpUsername", "irt",
            "pwdSmtpPassword", "secret", "mailProtocol", "smtp", "emailFrom", "irt@example.org");
        try {
            call(HttpMethod.POST, "/api/properties", token, mailSettings);
            // The operator's e-mail is the expected recipient of the completion mail.
            String operator = user(token);
            // A six-character suffix keeps the package and iFlow ids apart from other runs on the
            // DEV tenant.
            String suffix = UUID.randomUUID().toString().substring(0, 6);
            String packageId = "J56Pkg" + suffix;
            String iflowId = "J56_Orders_" + suffix;
            CloudStandInSupport.deployIFlow(packageId, iflowId, "/j56/" + suffix);
            // PRD gets only the package, so the iFlow can reach it only through the import.
            CloudStandInSupport.call(prdTenant.url(), "POST", "/api/v1/IntegrationPackages",
                ("{\"Id\":\"" + packageId + "\",\"Name\":\"" + packageId + "\"}").getBytes(StandardCharsets.UTF_8));
            // Binary CPI landscape that sends mail on transport process completion; agent 0 is
            // pointed at the DEV tenant and agent 1 at PRD, and each is stored.
            String landscapeId = landscape(Platform.CPI, true, "{\"emailNotificationConfig\":{\"enableForTransportProcessCompletion\":true}}");
            Agent dev = agents.get(landscapeId).get(0);
            Agent prd = agents.get(landscapeId).get(1);
            CloudStandInSupport.pointAt(dev, CloudStandInSupport.url());
            agentDao.update(dev, false);
            CloudStandInSupport.pointAt(prd, prdTenant.url());
            agentDao.update(prd, false);
            // Synchronising DEV first creates the iFlow's tracked object, which the source
            // transport item refers to.
            CttSynchronizationSupport.synchronize(synchronizationService, camelContext, dev, cpiRequest(packageId, iflowId));
            TrackedObject source = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(dev.getId())
                .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).isLastObjects(true).build(), false).get(0);

            Ticket ticket = ticket(landscapeId, TicketStatus.IN_TRANSPORT);
            // The transport is IN_PROGRESS, with a SOURCE item on DEV and a NOT_IMPORTED_YET item
            // on PRD that points back to it.
            Transport transport = transport(landscapeId, ticket, TransportStatus.IN_PROGRESS);
            TransportItem sourceItem = transportItem(transport, dev, source.getId(), TransportItemStatus.SOURCE, null, iflowId);
            TransportItem targetItem = transportItem(transport, prd, null, TransportItemStatus.NOT_IMPORTED_YET, sourceItem.getId(), iflowId);
            // The HTTP import stops at the licence; the lines after it do the same work by hand.
            ResponseEntity<String> refused = exchange(HttpMethod.POST, "/api/transport/" + transport.getId() + "/import", token, Map.of(), String.class);
            assertThat(refused.getBody()).contains("Cannot find License");

            // The start request is built from an ImportRequest. Its import process info is
            // initialised with the request id and stored before registration.
            StartTransportProcessRequest start = startRequestFactory.create(ImportRequest.create(transport.getId(), false, "DevOps user", operator, ORGANIZATION, false));
            start.getTransport().initImportProcessInfoOnImportOrRollbackStart(start.getRequestId(), false);
            transportDao.update(start.getTransport(), false);
            // registerNewTransportProcesses is reached by reflection with a one-element list; the
            // first returned process becomes the exchange body.
            Method register = TransportProcessManager.class.getDeclaredMethod("registerNewTransportProcesses", List.class);
            register.setAccessible(true);
            Exchange execution = new DefaultExchange(camelContext);
            execution.getIn().setBody(((List<?>) register.invoke(transportProcessManager, List.of(start))).get(0));
            // Empty collections under the header names that the two steps below use.
            execution.getIn().setHeader("postSynchronizationRequests", new ArrayList<>());
            execution.getIn().setHeader("processedObjectIdsPerTypeMap", new HashMap<>());
            // executeTransport runs first, then preparePostSynchronizationRequests leaves a list
            // of requests in the body; the first of these is run for PRD.
            for (String step : List.of("bean:transportExecutionService?method=executeTransport",
                "bean:transportProcessSynchronizationService?method=preparePostSynchronizationRequests")) {
                producerTemplate.send(step, execution);
                assertThat(execution.getException()).as(step).isNull();
            }
            CttSynchronizationSupport.synchronize(synchronizationService, camelContext, prd, (CttSynchronizationRequest) execution.getIn().getBody(List.class).get(0));

            // Waits up to 30000 ms for one mail; its subject must name the transport and its
            // recipient must be the operator.
            assertThat(smtp.waitForIncomingEmail(30000, 1)).isTrue();
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertThat(mail.getSubject()).isEqualTo("Import process of " + transport.getTechnicalTransportId() + " was completed");
            assertThat(mail.getAllRecipients()[0].toString()).isEqualTo(operator);
            // The PRD item must be imported, with a tracked object on the PRD agent whose
            // decompressed payload equals the source's; the transport must end IMPORTED.
            TransportItem imported = transportMapper.getTransportItemsByIds(List.of(targetItem.getId())).get(0);
            assertThat(imported.getStatus()).isEqualTo(TransportItemStatus.IMPORTED_SUCCESSFULLY);
            TrackedObject target = trackedObjectDao.getByIdAndOrganizationIdWithPayload(imported.getTrackedObjectId(), ORGANIZATION, false);
            assertThat(target.getAgentId()).isEqualTo(prd.getId());
            assertThat(target.getPayloadEntry().getDecompressedPayload()).isEqualTo(
                trackedObjectDao.getByIdAndOrganizationIdWithPayload(source.getId(), ORGANIZATION, false).getPayloadEntry().getDecompressedPayload());
            assertThat(transportMapper.getByIdAndOrganizationId(transport.getId(), ORGANIZATION).getStatus()).isEqualTo(TransportStatus.IMPORTED);
        } finally {
            call(HttpMethod.DELETE, "/api/properties", token, List.copyOf(mailSettings.keySet()));
            smtp.stop();
            prdTenant.stop();
        }
    }

    /**
     * J63: moving a transport to WAITING_FOR_APPROVAL must call the HTTP webhook the landscape
     * lists for that event, with basic auth.
     */
    @Test
    void j63TransportSentToApprovalCallsTheLandscapesWebhook() throws Exception {
        // Capacity 4; add throws inside the handler once the queue is full.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free loopback port, which is read back from the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            // Each call is recorded as the Authorization header, a space and the body; the reply
            // is 200 with no body (-1).
            received.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String token = signIn();
            String name = "hook-" + UUID.randomUUID();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
            // HTTP integration with basic auth, found again by its random name to get its id.
            call(HttpMethod.POST, "/api/external-integration", token, Map.of("name", name, "integrationType", "HTTP",
                "additionalData", "{\"url\":\"" + url + "\",\"basicAuth\":true,\"username\":\"hook\",\"password\":\"secret\"}"));
            List<Map<String, Object>> integrations = (List) call(HttpMethod.GET, "/api/external-integration/http", token, null).get("data");
            Object integrationId = integrations.stream().filter(i -> name.equals(i.get("name"))).findFirst().orElseThrow().get("id");
            // The landscape calls that integration on TRANSPORT_WAITING_FOR_APPROVAL.
            String landscapeId = landscape(Platform.PRO, false,
                "{\"webhookIntegrations\":{\"TRANSPORT_WAITING_FOR_APPROVAL\":[\"" + integrationId + "\"]}}");
            Transport transport = transport(landscapeId, ticket(landscapeId, TicketStatus.IN_TRANSPORT), TransportStatus.CREATED);

            call(HttpMethod.PUT, "/api/transport/" + transport.getId() + "/update-status", token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"));

            // Waits up to 20 seconds; with no call the result is null and startsWith fails. The
            // header must equal a fixed Basic value, and the body must name the event and the
            // transport.
            String request = received.poll(20, TimeUnit.SECONDS);
            assertThat(request).startsWith("Basic aG9vazpzZWNyZXQ= ")
                .contains("TRANSPORT_WAITING_FOR_APPROVAL", transport.getTechnicalTransportId());
        } finally {
            server.stop(0);
        }
    }

    /** Transport status rules: approval is asked for from CREATED only, and given by a reviewer only. */
    @Test
    void transportStatusTransitionsFollowTheirRules() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        Transport transport = transport(landscapeId, ticket(landscapeId, TicketStatus.IN_TRANSPORT), TransportStatus.CREATED);
        String path = "/api/transport/" + transport.getId() + "/update-status";

        // The first move from CREATED succeeds; repeating it is refused because the transport is
        // no longer CREATED. IN_PROGRESS is refused for superUser on this landscape, which was
        // built with no additional data.
        call(HttpMethod.PUT, path, token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"));
        assertThat(exchange(HttpMethod.PUT, path, token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"), String.class).getBody())
            .contains("only if it is in CREATED status");
        assertThat(exchange(HttpMethod.PUT, path, token, Map.of("transportStatus", "IN_PROGRESS"), String.class).getBody())
            .contains("User superUser cannot approve Transport");
    }

    /** Transport status after an import or rollback follows its target items: one still to import keeps it IN_PROGRESS, a reverted one makes it REVERTED. */
    @Test
    void transportStatusAfterImportOrRollbackFollowsItsTargetItems() {
        String landscapeId = landscape(Platform.CPI, true, null);
        // Two cases: a target item still NOT_IMPORTED_YET keeps the transport IN_PROGRESS, and a
        // REVERTED one makes it REVERTED. Each case gets its own ticket and transport.
        Map.of(TransportItemStatus.NOT_IMPORTED_YET, TransportStatus.IN_PROGRESS, TransportItemStatus.REVERTED, TransportStatus.REVERTED)
            .forEach((itemStatus, transportStatus) -> {
                Transport transport = transport(landscapeId, ticket(landscapeId, TicketStatus.IN_TRANSPORT), TransportStatus.IN_PROGRESS);
                TransportItem source = transportItem(transport, agents.get(landscapeId).get(0), null, TransportItemStatus.SOURCE, null, "Flow");
                transportItem(transport, agents.get(landscapeId).get(1), null, itemStatus, source.getId(), "Flow");
                // transport() only sets the landscape id, so the landscape object is attached
                // before the status service runs.
                transport.setLandscape(landscapeDao.getByIdAndOrganizationId(landscapeId, ORGANIZATION, false));
                transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(transport, "superUser", "superUser");
                // Labelled with the item status so a failure shows which case broke.
                assertThat(transportMapper.getByIdAndOrganizationId(transport.getId(), ORGANIZATION).getStatus()).as(itemStatus.name()).isEqualTo(transportStatus);
            });
    }

    /** Ticket status rules: IN_DEVELOPMENT moves neither way by hand, IN_TRANSPORT completes and COMPLETED reopens. */
    @Test
    void ticketStatusTransitionsFollowTheirRules() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        String inDevelopment = "/api/ticket/" + ticket(landscapeId, TicketStatus.IN_DEVELOPMENT).getId();
        String inTransport = "/api/ticket/" + ticket(landscapeId, TicketStatus.IN_TRANSPORT).getId();

        // IN_DEVELOPMENT can be moved neither forward nor back by these calls; each refusal text
        // is matched.
        assertThat(exchange(HttpMethod.POST, inDevelopment + "/move-to-next-stage", token, null, String.class).getBody())
            .contains("is not allowed in that method");
        assertThat(exchange(HttpMethod.POST, inDevelopment + "/move-to-prev-stage", token, null, String.class).getBody())
            .contains("possible to switch to prev stage only if");
        // IN_TRANSPORT goes forward to COMPLETED, and back from COMPLETED to IN_DEVELOPMENT.
        call(HttpMethod.POST, inTransport + "/move-to-next-stage", token, null);
        assertThat(ticketStatus(token, inTransport)).isEqualTo("COMPLETED");
        call(HttpMethod.POST, inTransport + "/move-to-prev-stage", token, null);
        assertThat(ticketStatus(token, inTransport)).isEqualTo("IN_DEVELOPMENT");
    }

    /**
     * Request for CPI iFlows, restricted by name to one iFlow and its package.
     */
    private static CttSynchronizationRequest cpiRequest(String packageId, String iflowId) {
        CttSynchronizationRequest request = CttSynchronizationRequest.createRequestForCpiIflows();
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.addTrackedObjectName(iflowId, TrackedObjectType.CPI_IFLOW);
        filter.addTrackedObjectName(packageId, TrackedObjectType.PACKAGE);
        request.setTrackedObjectsSynchronizationFilter(filter);
        return request;
    }

    /**
     * Links the item to the landscape item of the given agent; orElseThrow fails if that agent is
     * not in the transport's landscape. A null sourceItemId marks a source item, otherwise that id
     * serves as both the source and the previous item id.
     */
    private TransportItem transportItem(Transport transport, Agent agent, String trackedObjectId, TransportItemStatus status, String sourceItemId, String name) {
        TransportItem item = new TransportItem();
        item.setTransportId(transport.getId());
        item.setLandscapeItemId(landscapeDao.getByIdAndOrganizationId(transport.getLandscapeId(), ORGANIZATION, false).getLandscapeItems().stream()
            .filter(landscapeItem -> agent.getId().equals(landscapeItem.getAgentId())).findFirst().orElseThrow().getId());
        item.setTrackedObjectId(trackedObjectId);
        item.setObjectName(name);
        item.setSourceTransportItem(sourceItemId == null);
        item.setSourceTransportItemId(sourceItemId);
        item.setPrevTransportItemId(sourceItemId);
        item.setStatus(status);
        transportMapper.addTransportItem(item);
        return item;
    }

    /**
     * The name is the first letter of each description plus the source's system id, so DEV and QA
     * give DQ followed by that id. It uses the default CPI parameter mapping rules and no
     * replacement parameters.
     */
    private static Map<String, Object> binary(Agent source, String sourceDescription, Agent target, String targetDescription) {
        return Map.of("name", sourceDescription.charAt(0) + "" + targetDescription.charAt(0) + source.getSystemId(), "platform", "CPI",
            "sourceAgentId", source.getId(), "sourceItemDescription", sourceDescription, "targetAgentId", target.getId(),
            "targetItemDescription", targetDescription, "replacementStrategyParameters", List.of(),
            "parameterMappingRules", ParameterMappingRules.createDefaultParameterMappingRules(Platform.CPI, null, true));
    }

    /**
     * Reads the rules from the stored landscape; orElseThrow fails when the additional data holds
     * none.
     */
    private TransportDenyingRules denyingRules(String landscapeId) {
        return landscapeDao.getByIdAndOrganizationId(landscapeId, ORGANIZATION, false).getDeserializedAdditionalData().getTransportDenyingRules().orElseThrow();
    }

    /**
     * Creates an active IRTDevOpsOperator user with a random e-mail and returns that e-mail, which
     * tests use to find the user.
     */
    private String user(String token) {
        String email = "devops-" + UUID.randomUUID() + "@example.com";
        call(HttpMethod.POST, "/api/user", token, Map.of("email", email, "name", "DevOps user", "password", "Secret-123", "active", true,
            "userRoles", List.of("IRTDevOpsOperator")));
        return email;
    }

    /**
     * Finds the user in data.users by e-mail; orElseThrow fails if the user is not listed.
     */
    private Map<String, Object> listedUser(String token, String email) {
        List<Map<String, Object>> users = (List) data(call(HttpMethod.GET, "/api/user", token, null)).get("users");
        return users.stream().filter(user -> email.equals(user.get("email"))).findFirst().orElseThrow();
    }

    /**
     * The item with orderNum 1, which for landscape() is the PRD target.
     */
    private String targetItemId(String landscapeId) {
        return landscapeDao.getByIdAndOrganizationId(landscapeId, ORGANIZATION, false).getLandscapeItems().stream()
            .filter(item -> item.getOrderNum() == 1).findFirst().orElseThrow().getId();
    }

    /**
     * Two tracked objects named Order_Flow on one agent, each with its own group id: the iFlow
     * with a minimal BPMN payload, and its configuration with the given parameter JSON. The link
     * from iFlow to configuration is added after both inserts, and the iFlow is returned.
     */
    private TrackedObject iflowWithConfiguration(Agent agent, String configurationParameters) throws Exception {
        TrackedObject iflow = trackedObject("Order_Flow", agent);
        iflow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iflow.setPayloadId(payload("<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" id=\"Definitions_1\">"
            + "<bpmn2:collaboration id=\"Collaboration_1\"/></bpmn2:definitions>"));
        trackedObjectDao.insert(iflow);
        TrackedObject configuration = trackedObject("Order_Flow", agent);
        configuration.setObjectType(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        configuration.setPayloadId(payload(configurationParameters));
        trackedObjectDao.insert(configuration);
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iflow.getId(), configuration.getId()), false);
        return iflow;
    }

    /**
     * Stores UTF-8 content, compressed, as a tracked-object payload and returns the id read after
     * insertion.
     */
    private String payload(String content) throws Exception {
        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(ORGANIZATION);
        payload.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payload.setPayload(content.getBytes(StandardCharsets.UTF_8));
        payload.compress();
        blobStoreEntryDao.insert(payload, false);
        return payload.getId();
    }

    /**
     * Only built, not stored; PARTY by default with a random group id, so callers change the type
     * or insert it as they need.
     */
    private TrackedObject trackedObject(String name, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.PARTY);
        return trackedObject;
    }

    /**
     * Status name taken from the ticket's status object.
     */
    private Object ticketStatus(String token, String path) {
        return ((Map<String, Object>) data(call(HttpMethod.GET, path, token, null)).get("status")).get("id");
    }

    /**
     * Unwraps the data field of a response map.
     */
    private static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    /**
     * Builds a landscape with two new secured test agents, item 0 DEV and item 1 PRD, and records
     * the agents under the landscape's id. additionalData is stored as the raw JSON given, or
     * null.
     */
    private String landscape(Platform platform, boolean binary, String additionalData) {
        Landscape landscape = new Landscape();
        landscape.setId(UUID.randomUUID().toString());
        landscape.setName("landscape-" + UUID.randomUUID());
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setPlatform(platform);
        landscape.setBinary(binary);
        landscape.setAdditionalData(additionalData);
        landscape.setLandscapeItems(new ArrayList<>());
        for (int orderNum = 0; orderNum < 2; orderNum++) {
            Agent agent = new Agent();
            agent.setOrganizationId(ORGANIZATION);
            agent.setPlatform(platform);
            // System id S plus eight UUID characters.
            agent.setSystemId("S" + UUID.randomUUID().toString().substring(0, 8));
            agent.setSecuredTestSystem(true);
            agent.serializeAdditionalData();
            agentDao.insert(agent, false);
            agents.computeIfAbsent(landscape.getId(), id -> new ArrayList<>()).add(agent);
            LandscapeItem item = new LandscapeItem();
            item.setAgentId(agent.getId());
            item.setLandscapeId(landscape.getId());
            item.setOrderNum(orderNum);
            item.setSystemDescription(orderNum == 0 ? "DEV" : "PRD");
            landscape.getLandscapeItems().add(item);
        }
        // The landscape row is inserted before its items, which refer to its id.
        landscapeDao.insert(landscape, false);
        landscape.getLandscapeItems().forEach(item -> landscapeDao.addLandscapeItem(item, false));
        return landscape.getId();
    }

    /**
     * Inserted through the mapper instead of the HTTP ticket creation that asks for a licence; the
     * technical id is T- plus a UUID.
     */
    private Ticket ticket(String landscapeId, TicketStatus status) {
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORGANIZATION);
        ticket.setName("ticket");
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(status);
        ticket.setTechnicalTicketId("T-" + UUID.randomUUID());
        ticket.setTargetLandscapeId(landscapeId);
        ticket.setCreatedBy("superUser");
        ticket.setCreationDate(new Date());
        ticketMapper.insert(ticket);
        return ticket;
    }

    /**
     * Inserted through the mapper and linked to the ticket; only the landscape id is set, not the
     * landscape object.
     */
    private Transport transport(String landscapeId, Ticket ticket, TransportStatus status) {
        Transport transport = new Transport();
        transport.setOrganizationId(ORGANIZATION);
        transport.setName("transport");
        transport.setLandscapeId(landscapeId);
        transport.setStatus(status);
        transport.setTechnicalTransportId("TR-" + UUID.randomUUID());
        transport.setCreatedBy("superUser");
        transport.setCreationDate(new Date());
        transport.setActive(true);
        transportMapper.insert(transport);
        transportMapper.addLinkBetweenTransportAndTicket(transport.getId(), ticket.getId());
        return transport;
    }
}
