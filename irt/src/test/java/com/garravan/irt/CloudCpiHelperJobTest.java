/*
 * Checks the CPI Helper lookup for an iFlow deployed through CloudStandInSupport under an agent
 * with system id J28.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J28: the CPI Helper data of an iFlow found on the tenant (the cloud stand-in) by its package's technical name. */
class CloudCpiHelperJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Test
    @SuppressWarnings("unchecked")
    void j28FindsTheIFlowAndAsksToSynchronize() {
        CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J28");
        CloudStandInSupport.deployIFlow("J28Package", "J28_Invoices", "/j28/invoices");

        // The request gives system id, package, object type and artifact name; the data map holds
        // the matched agent, a synchronisation flag and a warning.
        Map<String, Object> data = (Map<String, Object>) call(HttpMethod.POST, "/api/cpi-helper-integration", signIn(), Map.of(
            "systemId", "J28", "packageTechnicalName", "J28Package", "objectType", "IFlow", "artifactTechnicalName", "J28_Invoices")).get("data");

        // No tracked object was seeded for J28_Invoices, and the response asks for synchronisation
        // while its warning says not found.
        assertThat(data.get("needToSynchronize")).isEqualTo(true);
        assertThat((Map<String, Object>) data.get("agent")).containsEntry("systemId", "J28");
        assertThat(data.get("warningMessage").toString()).contains("not found");
    }
}
