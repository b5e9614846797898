/*
 * Sets up a binary CPI landscape with two freshly inserted agents and drives its replication first
 * through the REST endpoint, then stage by stage by calling the service's private methods by
 * reflection. Each stage feeds the next. The landscapes returned by lookupLandscapesToProcess go
 * into a ReplicationContext, and the request that skipDraftVersions trims in place supplies the
 * object ids later attached to a hand-inserted ticket. That ticket's id is set on the context
 * before prepareTransport, whose outcome is read back from a Hazelcast map by the context's
 * replication process id. The steps must run in this order, because the request is mutated between
 * them.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.CloudStandInSupport;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.replication.ReplicationContext;
import com.garravan.irt.devops.replication.ReplicationService;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;

/**
 * J59: replication is started for a binary CPI landscape from the service; the landscape's access
 * check passes and the replication stops at its licence check. The steps after that check are
 * private to the service and are run from just behind it: the landscape is found by its source
 * agent, draft versions are left out, and the replication of the landscape stops at the next
 * licence check, the one of the ticket it creates. From just behind that check (the ticket put in
 * as the ticket creation would, its objects attached without the licence validation as there), the
 * transport of the ticket is prepared for the landscape and refused at the transports' licence check.
 */
class ReplicationJobTest extends JobTestBase {

    @Autowired
    private LandscapeDao landscapeDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private ReplicationService replicationService;
    @Autowired
    private TicketDao ticketDao;
    @Autowired
    private TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    /**
     * The only handle the test has on the start-transports result that prepareTransport leaves
     * behind, which it reads from a distributed map.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Test
    void j59ReplicationOfALandscapeRunsFromBehindItsLicenceCheckToTheTransportsLicenceCheck() throws Exception {
        // Six uppercase characters of a random UUID make the agent system ids, the landscape name
        // and the technical ticket id distinct on every run, so repeated runs against the same
        // stored data don't collide.
        String suffix = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        Agent dev = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "RDV" + suffix);
        Landscape landscape = new Landscape();
        landscape.setId(UUID.randomUUID().toString());
        landscape.setName("replication-" + suffix);
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setPlatform(Platform.CPI);
        landscape.setBinary(true);
        landscape.setEnableReplication(true);
        landscape.setLandscapeItems(new ArrayList<>());
        // The second agent is inserted inline. Order numbers come from the list size at the moment
        // each item is added, so dev gets 0 and the RPR agent gets 1.
        for (Agent agent : List.of(dev, CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "RPR" + suffix))) {
            LandscapeItem item = new LandscapeItem();
            item.setAgentId(agent.getId());
            item.setLandscapeId(landscape.getId());
            item.setOrderNum(landscape.getLandscapeItems().size());
            landscape.getLandscapeItems().add(item);
        }
        // The landscape row is written before its items, each of which already carries the
        // landscape's id.
        landscapeDao.insert(landscape, false);
        landscape.getLandscapeItems().forEach(item -> landscapeDao.addLandscapeItem(item, false));
        String token = signIn();

        // An unknown landscape id comes back with a body that names it. The known one passes that
        // check and fails at the licence check, which is as far as the public endpoint gets.
        assertThat(exchange(HttpMethod.POST, "/api/replication/start", token, Map.of("landscapeId", "unknown", "trackedObjectIds", List.of("o1")),
            String.class).getBody()).contains("unknown");
        assertThat(exchange(HttpMethod.POST, "/api/replication/start", token, Map.of("landscapeId", landscape.getId(), "trackedObjectIds",
            List.of("o1")), String.class).getBody()).contains("LicenseException", "Cannot find License");

        TrackedObject released = iFlow(dev, "1.0.0");
        // The request lists a released version and a version named "Draft" for dev, so that
        // skipDraftVersions has exactly one id to drop.
        ReplicationRequest request = new ReplicationRequest(dev.getId(), ORGANIZATION, "SYSTEM", null,
            List.of(released.getId(), iFlow(dev, "Draft").getId()));
        // The cast is unchecked because step returns Object.
        List<Landscape> landscapes = (List<Landscape>) step("lookupLandscapesToProcess", request, false);
        assertThat(landscapes).extracting(Landscape::getId).containsExactly(landscape.getId());
        // The result is not used. The method narrows the request's own id list to the released
        // object, and the ticket attachment and the transport assertion below both depend on that
        // narrowing.
        step("skipDraftVersions", request);
        assertThat(request.getTrackedObjectIds()).containsExactly(released.getId());
        // The failure comes from the ticket creation inside the call. Because step rethrows the
        // cause, the message checked here is the service's own rather than the reflection
        // wrapper's.
        assertThatThrownBy(() -> step("processReplicationForLandscape", new ReplicationContext(request, landscapes.get(0), false)))
            .hasMessageContaining("Couldn't create ticket").hasMessageContaining("Cannot find License");

        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORGANIZATION);
        // The name is built from the source agent system id of the landscape that the lookup
        // returned, matching the ticket the failed step would have created.
        ticket.setName("Replication of changes in " + landscapes.get(0).getSourceAgentSystemId());
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
        ticket.setTargetLandscapeId(landscape.getId());
        ticket.setTechnicalTicketId("T-" + suffix);
        ticket.setCreatedBy("SYSTEM");
        ticket.setCreationDate(new Date());
        ticket.serializeAdditionalData();
        ticketDao.insert(ticket, false);
        // Only the released id is attached here, because the request was already trimmed by
        // skipDraftVersions.
        ticketTrackedObjectsLinkingService.attachTrackedObjects(ticket, request.getTrackedObjectIds(), false, ORGANIZATION, false);
        // A fresh context is built, because the one passed to processReplicationForLandscape was
        // never kept. Its replication process id, read after prepareTransport, picks this run's
        // entry out of a map that may hold results from other runs.
        ReplicationContext context = new ReplicationContext(request, landscapes.get(0), false);
        context.setCreatedTicketId(ticket.getId());
        step("prepareTransport", context);
        StartTransportsResult start = hazelcastInstance.<String, StartTransportsResult>getMap("startTransportsResultMap").values().stream()
            .filter(result -> context.getReplicationProcessId().equals(result.getReplicationProcessId())).findFirst().orElseThrow();
        // The refusal leaves the stage FAILED but keeps the initial request. That request shows
        // what prepareTransport built: one transport for the landscape, carrying the ticket and
        // the single released object.
        assertThat(start.getStage()).isEqualTo(StartTransportsResult.Stage.FAILED);
        assertThat(start.getErrorMessage()).contains("Cannot find License");
        assertThat(start.getInitialRequest().getCreateTransportRequests()).singleElement().satisfies(transport -> {
            assertThat(transport.getLandscapeId()).isEqualTo(landscape.getId());
            assertThat(transport.getTicketIds()).containsExactly(ticket.getId());
            assertThat(transport.getTrackedObjectIds()).containsExactly(released.getId());
        });
        // the refusal rolls the ticket, moved to IN_TRANSPORT for the requests, back
        assertThat(ticketDao.getByIdAndOrganizationId(ticket.getId(), ORGANIZATION, false).getStatus()).isEqualTo(TicketStatus.IN_DEVELOPMENT);
    }

    private TrackedObject iFlow(Agent agent, String version) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        // A random group id keeps each inserted object apart from others with the same name.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setName("Orders_" + version);
        trackedObject.setSwcName("Replicated");
        trackedObject.setVersion(version);
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    /**
     * The name must be unique among ReplicationService's declared methods, because parameter types
     * are not matched and the first method with that name is taken.
     */
    private Object step(String name, Object... arguments) throws Exception {
        Method method = Arrays.stream(ReplicationService.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            // The call goes to the bean behind the Spring proxy, whose injected fields are set. A
            // class-based proxy instance would not carry them.
            return method.invoke(AopTestUtils.getTargetObject(replicationService), arguments);
        } catch (InvocationTargetException ex) {
            // The cause is unwrapped so that assertions see the service's exception type and
            // message.
            throw (Exception) ex.getCause();
        }
    }
}
