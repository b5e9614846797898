/*
 * Drives the MIG update process, and the linking of agreements to MIGs, for a TPM agent, with HTTP
 * calls served by the server that CloudStandInSupport talks to. The first test routes the agent's
 * HTTP sessions to loopback, creates an active MIG there and registers an update process. It then
 * runs a MIG synchronisation whose finished event goes to a seda endpoint, carrying the process id
 * and MIG name as headers, and polls until the MIG shows all elements selected. The second test
 * stores an agreement and two MIGs directly, then calls the linking service with a result built by
 * hand.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.client.RestTemplateWrapperHolder;
import com.garravan.irt.CloudStandInSupport;
import com.garravan.irt.CttProcessesJobTest;
import com.garravan.irt.CttSynchronizationSupport;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.changetracking.synchronization.CloudTpmTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.integration.RequestContextCreationUtils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** J37 MIG update on a TPM system (an Integration Suite host), from just behind the licence check of its synchronisations. */
class MigUpdateJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private MigUpdateProcessManager migUpdateProcessManager;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CamelContext camelContext;

    @Test
    void j37AllSegmentsAndFieldsOfAnActiveMigAreSelectedInANewDraft() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J37");
        // The .invalid top-level domain is reserved and never resolves in public DNS, so this host
        // is reachable only through the resolver installed below.
        agent.setHost("j37.integrationsuite.invalid");
        agentDao.update(agent, false);
        // the Integration Suite host name is resolved to the stand-in's loopback address by the agent's HTTP sessions
        Constructor<?> session = Class.forName("com.garravan.integration.common.client.BaseRestClient$Session").getDeclaredConstructor(CloseableHttpClient.class);
        session.setAccessible(true);
        Object loopbackSession = session.newInstance(HttpClientBuilder.create().setDnsResolver(host -> new InetAddress[] {InetAddress.getLoopbackAddress()}).build());
        // Both lookup keys get a factory returning the same loopback session: the agent id, and
        // the key from buildKeyForWebApiRequestsWithIntegrationSuiteUrl. The test relies on this
        // being registered before the synchronisation sends its requests.
        RestTemplateWrapperHolder.getRestTemplateWrapper(agent.getId(), key -> loopbackSession);
        RestTemplateWrapperHolder.getRestTemplateWrapper(RequestContextCreationUtils.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(agent.getId()), key -> loopbackSession);
        // The MIG starts as Active, while the final check looks for Draft, so the process must
        // leave a new draft rather than edit the active version.
        CloudStandInSupport.call("POST", "/api/1.0/migs", "{\"id\":\"MIG_J37\",\"displayName\":\"J37 Orders\",\"versionId\":\"MIG_J37_V1\",\"status\":\"Active\"}");

        StartMigUpdateProcessRequest start = StartMigUpdateProcessRequest.builder().requestId(UUID.randomUUID().toString()).objectName("MIG_J37")
            .displayedName("J37 Orders").organizationId(ORGANIZATION).agentId(agent.getId()).currentUserName("superUser").build();
        // The process is registered under the request id before the synchronisation, because the
        // finished event refers to that id in its MIG_PROCESS_ID header.
        migUpdateProcessManager.registerNewMigUpdateProcess(start);
        CttSynchronizationRequest request = CttSynchronizationRequest.createMigDefaultRequest();
        request.setAgentId(agent.getId());
        // purgeWhenStopping is a Camel seda option that drops messages still queued when the
        // consumer stops.
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), "seda:executeEnableAllElements?purgeWhenStopping=true");
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name(), "MIG_J37");
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(), start.getRequestId());
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, request);

        // The seda endpoint hands the event to another thread, so the result is polled with await
        // instead of read right after synchronize returns.
        CttProcessesJobTest.await(() -> CloudStandInSupport.call("GET", "/api/1.0/migs", "").body().contains("\"allSelected\":true"));
        assertThat(CloudStandInSupport.call("GET", "/api/1.0/migs", "").body()).contains("\"status\":\"Draft\"").contains("\"allSelected\":true");
    }

    // --- J37: links of an agreement to the MIG versions that changed in a synchronisation ---

    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private CloudTpmTrackedObjectsLinkingService cloudTpmLinkingService;

    /** J37: an unchanged agreement that names two MIG versions, both new in this synchronisation, is linked to both. */
    @Test
    void j37AgreementIsLinkedToEveryChangedMigItNames() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J37L");
        TrackedObject agreement = new TrackedObject();
        for (String mig : List.of("MIG_J37_SOURCE", "MIG_J37_TARGET")) {
            // Each link names a MIG and a version id. The MIGs inserted below carry the same names
            // and use these version ids as their external version ids.
            TrackedObject.AdditionalData.LinkToTrackedObjectByName link = new TrackedObject.AdditionalData.LinkToTrackedObjectByName(TrackedObjectType.CLOUD_MIG, mig, false);
            link.setVersionId(mig + "_V1");
            agreement.getDeserializedAdditionalData().getLinkedTrackedObjectNames().add(link);
        }
        // The links are serialised into the stored additional data before the insert. The
        // agreement itself gets no external version id.
        agreement.serializeAdditionalData();
        insertTpmObject(agreement, agent, TrackedObjectType.CLOUD_AGREEMENT, "AGREEMENT_J37", null);
        List<String> migIds = List.of(insertTpmObject(new TrackedObject(), agent, TrackedObjectType.CLOUD_MIG, "MIG_J37_SOURCE", "MIG_J37_SOURCE_V1").getId(),
            insertTpmObject(new TrackedObject(), agent, TrackedObjectType.CLOUD_MIG, "MIG_J37_TARGET", "MIG_J37_TARGET_V1").getId());
        CttSynchronizationResultItem migs = new CttSynchronizationResultItem();
        migs.setObjectType(TrackedObjectType.CLOUD_MIG);
        // Both MIGs are reported as created. The updated list is set to an empty list rather than
        // left unset.
        migs.setCreatedObjectIds(new ArrayList<>(migIds));
        migs.setUpdatedObjectIds(new ArrayList<>());
        CttSynchronizationResult result = new CttSynchronizationResult();
        result.getObjectsInfo().put(TrackedObjectType.CLOUD_MIG.getTitle(), migs);

        cloudTpmLinkingService.buildLinksBetweenTpmTrackedObjects(result, agent);

        // The agreement is not part of the result, yet the test expects it to be linked to exactly
        // the two created MIGs, no more and no fewer.
        assertThat(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(List.of(agreement.getId()), false))
            .extracting(TrackedObjectToTrackedObjectLink::getChildId).containsExactlyInAnyOrderElementsOf(migIds);
    }

    /**
     * Fills the given object as a TPM object of the agent. Joining agent id and name for the group
     * id gives one group per name and agent.
     */
    private TrackedObject insertTpmObject(TrackedObject trackedObject, Agent agent, TrackedObjectType type, String name, String externalVersionId) {
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(agent.getId() + name);
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setExternalVersionId(externalVersionId);
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }
}
