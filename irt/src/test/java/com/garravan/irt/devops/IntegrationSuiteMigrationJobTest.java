/*
 * End-to-end job test through the HTTP API. It inserts three CPI agents and their iFlows directly
 * through the DAOs, creates two composite landscapes over the API (dev to migrated, migrated to
 * prd), and posts both ids to the overview endpoint. The assertions expect one overview entry per
 * iFlow name, in the order Billing then Orders. Each entry is expected to have three items and to
 * count how many systems hold that iFlow.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J61: the Integration Suite migration overview joins the branches of a migration composite landscape
 * (DEV to NEW) and of a target composite landscape (NEW to PRD) from the iFlows of the systems.
 */
class IntegrationSuiteMigrationJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;

    @Test
    @SuppressWarnings("unchecked")
    void j61OverviewFollowsEachIFlowAcrossMigrationAndTargetLandscapes() {
        // The token from signIn authorises every call below, including those made inside
        // composite.
        String token = signIn();
        Agent dev = insertAgent(agentDao, Platform.CPI);
        Agent migrated = insertAgent(agentDao, Platform.CPI);
        Agent prd = insertAgent(agentDao, Platform.CPI);
        // Billing lives only on dev, and Orders on dev and migrated; prd has none, which gives the
        // counts 1 and 2 asserted below.
        iFlow(dev, "Orders");
        iFlow(dev, "Billing");
        iFlow(migrated, "Orders");
        // The migrated agent is the target of the first landscape and the source of the second,
        // which is what joins the two branches.
        String migrationId = composite(token, dev, "DEV", migrated, "NEW");
        String targetId = composite(token, migrated, "CF", prd, "PRD");

        List<Map<String, Object>> overview = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/integration-suite-migration/overview", token,
            Map.of("migrationCompositeLandscapeId", migrationId, "targetCompositeLandscapeId", targetId)).get("data");

        // The first item of each entry carries the iFlow name, and containsExactly also fixes the
        // order.
        assertThat(overview).extracting(entity -> ((List<Map<String, Object>>) entity.get("items")).get(0).get("trackedObjectName"))
            .containsExactly("Billing", "Orders");
        assertThat(overview).extracting(entity -> entity.get("existentTrackedObjectsCount")).containsExactly(1, 2);
        // Three items per entry, one for each of the three agents, whether or not the iFlow exists
        // there.
        assertThat(overview).allSatisfy(entity -> assertThat((List<?>) entity.get("items")).hasSize(3));
    }

    private String composite(String token, Agent source, String sourceDescription, Agent target, String targetDescription) {
        // One binary landscape per composite, with no replacement parameters and the default CPI
        // parameter mapping rules. Its name concatenates both descriptions and the source system
        // id.
        Map<String, Object> binary = Map.of("name", sourceDescription + targetDescription + source.getSystemId(), "platform", "CPI",
            "sourceAgentId", source.getId(), "sourceItemDescription", sourceDescription,
            "targetAgentId", target.getId(), "targetItemDescription", targetDescription, "replacementStrategyParameters", List.of(),
            "parameterMappingRules", ParameterMappingRules.createDefaultParameterMappingRules(Platform.CPI, null, true));
        Map<String, Object> created = (Map<String, Object>) call(HttpMethod.POST, "/api/composite-landscape", token,
            Map.of("platform", "CPI", "createBinaryLandscapeRequests", List.of(binary))).get("data");
        // The new landscape id is read from data.createdCompositeLandscape.id in the response.
        return (String) ((Map<String, Object>) created.get("createdCompositeLandscape")).get("id");
    }

    private void iFlow(Agent agent, String name) {
        TrackedObject iFlow = new TrackedObject();
        iFlow.setOrganizationId(ORGANIZATION);
        iFlow.setAgentId(agent.getId());
        // Agent id plus name as group id gives iFlows of the same name on different agents
        // different groups.
        iFlow.setGroupId(agent.getId() + name);
        iFlow.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        iFlow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iFlow.setName(name);
        iFlow.setChangeBy("cpi");
        trackedObjectDao.insert(iFlow);
    }
}
