package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** J51: the CSV export of the tracked objects of an agent. */
class CsvExportJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private TrackedObjectDao trackedObjectDao;

    @Test
    void j51ExportsTrackedObjectsAsCsv() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J51");
        String token = signIn();

        // an agent that is no secured test system has its tracked objects exported too
        agent.setSecuredTestSystem(false);
        agentDao.update(agent, false);
        TrackedObject iFlow = new TrackedObject();
        iFlow.setOrganizationId(ORGANIZATION);
        iFlow.setAgentId(agent.getId());
        iFlow.setGroupId(agent.getId() + "J51_Invoices");
        iFlow.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        iFlow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iFlow.setName("J51_Invoices");
        iFlow.setChangeBy("cpi");
        trackedObjectDao.insert(iFlow);
        ResponseEntity<String> objects = exchange(HttpMethod.POST, "/api/csv-export/tracked-objects/last-objects", token,
            Map.of("agentId", agent.getId(), "trackedObjectsRequest", Map.of()), String.class);
        assertThat(objects.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(objects.getBody()).contains("J51_Invoices", "cpi");
    }
}
