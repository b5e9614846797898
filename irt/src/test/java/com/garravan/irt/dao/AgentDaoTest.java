package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Which agents the jobs see (AgentSearchCriteria) and which ones the licence counts. */
class AgentDaoTest extends DaoTestBase {

    @Autowired
    private AgentDao agentDao;

    @BeforeEach
    void agents() {
        insert(ORGANIZATION, "PRD", true, false, false);
        insert(ORGANIZATION, "DEC", true, false, true);
        insert(ORGANIZATION, "UNS", false, false, false);
        insert(ORGANIZATION, "VIR", true, true, false);
        insert(OTHER_ORGANIZATION, "OTH", true, false, false);
    }

    /**
     * The DAO finds every agent the other filters match: AgentService leaves out decentral engines
     * and unsecured systems itself, while the builder callers (landscapes, exports, tag import)
     * look agents up by id or system id whatever their flags.
     */
    @Test
    void searchLeavesTheDecentralAndSecuredFlagsToTheService() {
        AgentSearchCriteria builderDefaults = AgentSearchCriteria.builder(ORGANIZATION).build();

        assertThat(agentDao.searchByCriteria(builderDefaults)).extracting(Agent::getSystemId).containsExactly("DEC", "PRD", "UNS", "VIR");
    }

    @Test
    void licenceCountsOnlyRealCentralAgentsOfTheOrganization() {
        assertThat(agentDao.getCountOfLicensedAgentsByOrganizationId(ORGANIZATION, false)).isEqualTo(2);
    }

    private void insert(String organizationId, String systemId, boolean secured, boolean virtual, boolean decentral) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setSystemId(systemId);
        agent.setSecuredTestSystem(secured);
        agent.setVirtual(virtual);
        if (decentral) {
            agent.getDeserializedAdditionalData().setDecentralAdapterEngineSettings(new Agent.DecentralAdapterEngineSettings("AE", "parent"));
        }
        agent.serializeAdditionalData();
        agentDao.insert(agent, false);
    }
}
