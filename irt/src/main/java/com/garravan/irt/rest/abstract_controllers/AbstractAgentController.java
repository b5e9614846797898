/*
 * Base class for agent controllers that holds the agent, user, deletion, configuration-testing and
 * identity-provider services for its subclasses. Its helpers add the caller's organization id and
 * user name to each agent update, and pass test-configuration checks for a list of group ids on to
 * ProConfigurationTester.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.AgentDeletionService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IdpService;
import com.garravan.irt.service.ProConfigurationTester;
import com.garravan.irt.service.UserService;

import java.util.List;

public abstract class AbstractAgentController {

    /**
     * Receives agent updates, together with the organization and the name of the user making the
     * change.
     */
    protected final AgentService agentService;

    protected final UserService userService;

    protected final AgentDeletionService agentDeletionService;

    /**
     * Runs the JMS message-receiving configuration tests for doGetTestConfigurationResults.
     */
    protected final ProConfigurationTester proConfigurationTester;

    protected final IdpService idpService;

    /**
     * The organization id and current user name are resolved on each call, so the update is
     * recorded against whoever made this request.
     */
    protected void doUpdateAgent(Agent agent) {
        agentService.update(agent, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
    }

    /**
     * Returns one result entry per test as produced by the tester; the group ids are passed
     * through unchanged.
     */
    protected List<TestConfigurationResultV1.Test> doGetTestConfigurationResults(List<String> groupIds) {
        return proConfigurationTester.getJmsReceivingMessageTestConfigurationResult(groupIds);
    }

    public AbstractAgentController(
            final AgentService agentService,
            final UserService userService,
            final AgentDeletionService agentDeletionService,
            final ProConfigurationTester proConfigurationTester,
            final IdpService idpService
    ) {
        this.agentService = agentService;
        this.userService = userService;
        this.agentDeletionService = agentDeletionService;
        this.proConfigurationTester = proConfigurationTester;
        this.idpService = idpService;
    }
}
