/*
 * Pushes agent connection data into the in-memory JCo destination provider. The overridden
 * doIntegration hands the agent list to refreshJcoConfiguration, which updates the provider for
 * each agent with dual-stack recording enabled. The provider component is optional and is null
 * when its bean was not created, for example when the JCo class is missing. Agents that need it
 * are then logged as errors instead of being configured.
 */
package com.garravan.irt.pro.integration.jco;

import com.garravan.irt.common.exception.MissingDependenciesForDualStackRecordingException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.pro.integration.AbstractExternalIntegrationManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcoIntegrationManager extends AbstractExternalIntegrationManager {

    private static final Logger log = LoggerFactory.getLogger(JcoIntegrationManager.class);

    private final InMemoryDestinationDataProviderComponent inMemoryDestinationDataProviderComponent;

    public JcoIntegrationManager(
            OrganizationDao organizationDao,
            AgentMapper agentMapper,
            @Autowired(required = false) InMemoryDestinationDataProviderComponent inMemoryDestinationDataProviderComponent
    ) {
        super(organizationDao, agentMapper);
        this.inMemoryDestinationDataProviderComponent = inMemoryDestinationDataProviderComponent;
    }

    @Override
    protected void doIntegration(List<Agent> proAgents) {
        log.debug("#doIntegration(List<Agent> agents): {}", proAgents);
        refreshJcoConfiguration(proAgents);
    }

    public void refreshJcoConfiguration(List<Agent> proAgents) {
        // A null list fails here with NullPointerException before any agent is processed.
        log.info("Refreshing JCo properties. {} agents were found", proAgents.size());
        for (Agent proAgent : proAgents) {
            // Each agent has its own try block, so a failing agent is logged and the loop goes on
            // to the next one.
            try {
                // Agents without dual-stack recording are skipped, and any destination already
                // stored for them stays in the provider.
                if (proAgent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                    if (inMemoryDestinationDataProviderComponent == null) {
                        throw new MissingDependenciesForDualStackRecordingException();
                    }

                    inMemoryDestinationDataProviderComponent.getInMemoryDestinationDataProvider().changeProperties(proAgent);
                }
            } catch (MissingDependenciesForDualStackRecordingException ex) {
                // Only the message is logged for the missing dependency, while other failures also
                // log the stack trace.
                log.error("Cannot configure JCo connection for agent {}: {}", proAgent.getSystemId(), ex.getMessage());
            } catch (Exception ex) {
                log.error(String.format("Cannot configure JCo connection for agent %s", proAgent.getSystemId()), ex);
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
