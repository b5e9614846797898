/*
 * Projects preset CttSynchronizationRequest instances onto two in-memory CPI agents that differ
 * only in host, and checks which registry types survive and whether the projection is empty.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;

import org.junit.jupiter.api.Test;

/** The projection of a synchronisation request onto an agent's registries, which decides whether the request is refused as empty. */
class SynchronizationRequestProjectionTest {

    @Test
    void aCpiAgentKeepsSecurityContentAndPartnerDirectoryAndOnlyAnIntegrationSuiteKeepsTpm() {
        // Both agents are CPI agents and are never stored; only the host differs, and the
        // assertions expect the projections to differ between them.
        Agent neo = cpiAgent("tenant.hana.ondemand.test");
        Agent integrationSuite = cpiAgent("tenant.integrationsuite.test");

        // A security-content request keeps just SECURITY_CONTENT on this agent.
        assertThat(CttSynchronizationRequest.createRequestForSecurityContentObject().makeProjectionToAgentPlatform(neo).getRegistryTypes())
            .containsExactly(RegistryType.SECURITY_CONTENT);
        // containsExactly also fixes the order of the three kept registry types.
        assertThat(CttSynchronizationRequest.createDefaultRequest().makeProjectionToAgentPlatform(neo).getRegistryTypes())
            .containsExactly(RegistryType.CLOUD_INTEGRATION, RegistryType.PARTNER_DIRECTORY, RegistryType.SECURITY_CONTENT);
        // The same MIG request projects to empty on the first host but not on the second, so only
        // the host decides the outcome here.
        assertThat(CttSynchronizationRequest.createMigDefaultRequest().makeProjectionToAgentPlatform(neo).isEmpty()).isTrue();
        assertThat(CttSynchronizationRequest.createMigDefaultRequest().makeProjectionToAgentPlatform(integrationSuite).isEmpty()).isFalse();
    }

    /**
     * Only platform and host are set, since those are the two inputs the projection is checked
     * against.
     */
    private static Agent cpiAgent(String host) {
        Agent agent = new Agent();
        agent.setPlatform(Platform.CPI);
        agent.setHost(host);
        return agent;
    }
}
