package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * DevOps jobs (J54-J58, J63) through the running service. Tickets and transports stand behind the
 * licence check (ticket creation refuses without a licence), so they are put in through the
 * mappers, and the test goes on from just behind the check.
 */
class DevOpsJobsTest extends JobTestBase {

    @Autowired
    private LandscapeDao landscapeDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TicketMapper ticketMapper;
    @Autowired
    private TransportMapper transportMapper;

    @Test
    void j54TicketCreationRefusesAtTheLicenceAndAStoredTicketIsUpdatedAndMovedOn() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        ResponseEntity<String> refused = exchange(HttpMethod.POST, "/api/ticket", token,
            Map.of("name", "New ticket", "ticketType", "DEVELOPMENT", "targetLandscapeId", landscapeId), String.class);
        assertThat(refused.getBody()).contains("Cannot find License");

        Ticket ticket = ticket(landscapeId, TicketStatus.PREPARED);
        Map<String, Object> stored = data(call(HttpMethod.GET, "/api/ticket/" + ticket.getId(), token, null));
        stored.put("name", "Renamed ticket");
        call(HttpMethod.PUT, "/api/ticket", token, Map.of("ticket", stored, "dependentTechnicalTicketIds", List.of(),
            "dependsOnTechnicalTicketIds", List.of()));
        call(HttpMethod.POST, "/api/ticket/" + ticket.getId() + "/move-to-next-stage", token, null);

        assertThat(data(call(HttpMethod.GET, "/api/ticket/" + ticket.getId(), token, null))).containsEntry("name", "Renamed ticket");
        assertThat(ticketStatus(token, "/api/ticket/" + ticket.getId())).isEqualTo("IN_DEVELOPMENT");
    }

    /** J55: a release with an unfinished ticket is not released; once its tickets are completed it is. */
    @Test
    void j55ReleaseIsCreatedAndReleasedOnlyWithFinishedTickets() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        Map<String, Object> release = data(call(HttpMethod.POST, "/api/release", token, Map.of("release",
            Map.of("title", "Release " + UUID.randomUUID(), "version", "1.0", "defaultTicketType", "DEVELOPMENT", "defaultTargetLandscapeId", landscapeId))));
        String path = "/api/release/" + release.get("id");
        Ticket unfinished = ticket(landscapeId, TicketStatus.IN_DEVELOPMENT);
        call(HttpMethod.POST, path + "/attach-tickets", token, List.of(ticket(landscapeId, TicketStatus.COMPLETED).getId(), unfinished.getId()));

        assertThat(exchange(HttpMethod.POST, "/api/release/release", token, List.of(release.get("id")), String.class).getBody())
            .contains("has unfinished Tickets: " + unfinished.getTechnicalTicketId());
        call(HttpMethod.POST, "/api/ticket/" + unfinished.getId() + "/cancel", token, null);
        call(HttpMethod.POST, "/api/release/release", token, List.of(release.get("id")));

        Map<String, Object> released = data(call(HttpMethod.GET, path, token, null));
        assertThat(((Map<String, Object>) released.get("status")).get("id")).isEqualTo("RELEASED");
        assertThat(released).containsEntry("releasedBy", "superUser");
    }

    @Test
    void j56TransportsOfATicketAreListedAndShown() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        Ticket ticket = ticket(landscapeId, TicketStatus.IN_TRANSPORT);
        Transport transport = transport(landscapeId, ticket, TransportStatus.CREATED);

        List<Map<String, Object>> transports = (List) call(HttpMethod.GET, "/api/transport", token, null).get("data");
        assertThat(transports).anySatisfy(listed -> assertThat(listed).containsEntry("id", transport.getId()));
        assertThat(data(call(HttpMethod.GET, "/api/transport/" + transport.getId(), token, null)))
            .containsEntry("technicalTransportId", transport.getTechnicalTransportId()).containsEntry("status", "CREATED");
    }

    @Test
    void j63TransportSentToApprovalCallsTheLandscapesWebhook() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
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
            call(HttpMethod.POST, "/api/external-integration", token, Map.of("name", name, "integrationType", "HTTP",
                "additionalData", "{\"url\":\"" + url + "\",\"basicAuth\":true,\"username\":\"hook\",\"password\":\"secret\"}"));
            List<Map<String, Object>> integrations = (List) call(HttpMethod.GET, "/api/external-integration/http", token, null).get("data");
            Object integrationId = integrations.stream().filter(i -> name.equals(i.get("name"))).findFirst().orElseThrow().get("id");
            String landscapeId = landscape(Platform.PRO, false,
                "{\"webhookIntegrations\":{\"TRANSPORT_WAITING_FOR_APPROVAL\":[\"" + integrationId + "\"]}}");
            Transport transport = transport(landscapeId, ticket(landscapeId, TicketStatus.IN_TRANSPORT), TransportStatus.CREATED);

            call(HttpMethod.PUT, "/api/transport/" + transport.getId() + "/update-status", token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"));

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

        call(HttpMethod.PUT, path, token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"));
        assertThat(exchange(HttpMethod.PUT, path, token, Map.of("transportStatus", "WAITING_FOR_APPROVAL"), String.class).getBody())
            .contains("only if it is in CREATED status");
        assertThat(exchange(HttpMethod.PUT, path, token, Map.of("transportStatus", "IN_PROGRESS"), String.class).getBody())
            .contains("User superUser cannot approve Transport");
    }

    /** Ticket status rules: IN_DEVELOPMENT moves neither way by hand, IN_TRANSPORT completes and COMPLETED reopens. */
    @Test
    void ticketStatusTransitionsFollowTheirRules() {
        String token = signIn();
        String landscapeId = landscape(Platform.PRO, false, null);
        String inDevelopment = "/api/ticket/" + ticket(landscapeId, TicketStatus.IN_DEVELOPMENT).getId();
        String inTransport = "/api/ticket/" + ticket(landscapeId, TicketStatus.IN_TRANSPORT).getId();

        assertThat(exchange(HttpMethod.POST, inDevelopment + "/move-to-next-stage", token, null, String.class).getBody())
            .contains("is not allowed in that method");
        assertThat(exchange(HttpMethod.POST, inDevelopment + "/move-to-prev-stage", token, null, String.class).getBody())
            .contains("possible to switch to prev stage only if");
        call(HttpMethod.POST, inTransport + "/move-to-next-stage", token, null);
        assertThat(ticketStatus(token, inTransport)).isEqualTo("COMPLETED");
        call(HttpMethod.POST, inTransport + "/move-to-prev-stage", token, null);
        assertThat(ticketStatus(token, inTransport)).isEqualTo("IN_DEVELOPMENT");
    }

    private Object ticketStatus(String token, String path) {
        return ((Map<String, Object>) data(call(HttpMethod.GET, path, token, null)).get("status")).get("id");
    }

    private static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    private String landscape(Platform platform, boolean binary, String additionalData) {
        Landscape landscape = new Landscape();
        landscape.setName("landscape-" + UUID.randomUUID());
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setPlatform(platform);
        landscape.setBinary(binary);
        landscape.setAdditionalData(additionalData);
        landscapeDao.insert(landscape, false);
        for (int orderNum = 0; orderNum < 2; orderNum++) {
            Agent agent = new Agent();
            agent.setOrganizationId(ORGANIZATION);
            agent.setPlatform(platform);
            agent.setSystemId("S" + UUID.randomUUID().toString().substring(0, 8));
            agent.setSecuredTestSystem(true);
            agent.serializeAdditionalData();
            agentDao.insert(agent, false);
            LandscapeItem item = new LandscapeItem();
            item.setAgentId(agent.getId());
            item.setLandscapeId(landscape.getId());
            item.setOrderNum(orderNum);
            item.setSystemDescription(orderNum == 0 ? "DEV" : "PRD");
            landscapeDao.addLandscapeItem(item, false);
        }
        return landscape.getId();
    }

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
