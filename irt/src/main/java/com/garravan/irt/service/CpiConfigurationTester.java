/*
 * Runs connection checks for CPI agents and gathers the results into one TestConfigurationResultV1
 * with one entry per agent. For each agent it clones fixed test templates, tags them with a fresh
 * run id and may swap a masked password for the stored one. It then runs the Web API, Public API,
 * runtime-information and optional Git checks, each writing a status, a finished flag and error
 * text into its test object. When every test of an agent is SUCCESS or INFORMATION, an
 * organization progress event is published.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CpiConfigurationTester {
    private static final Logger log = LoggerFactory.getLogger(CpiConfigurationTester.class);
    private final AgentMapper agentMapper;
    private final IntegrationPackageClient integrationPackageClient;
    private final IntegrationContentClient integrationContentClient;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final RequestContextCreationService requestContextCreationService;


    private static final String WEB_API_ACCESS_TITLE = "Web API Access";
    private static final String PUBLIC_API_ACCESS_TITLE = "Public API Access";
    private static final String IFLMAP_TITLE = "Connection to runtime is not checked. You will be able to check it yourself during running tests.";
    private static final String GIT_API_CONNECTION_TITLE = "Git API connection";
    /**
     * These shared templates carry fixed numbers 1 to 4 and titles. Each run clones them before
     * setting per-run status, so the static instances themselves are not mutated here.
     */
    private static final TestConfigurationResultV1.Test WEB_API_ACCESS = TestConfigurationResultV1.Test.create(
        1,
        WEB_API_ACCESS_TITLE
    );
    private static final TestConfigurationResultV1.Test PUBLIC_API_ACCESS = TestConfigurationResultV1.Test.create(
        2,
        PUBLIC_API_ACCESS_TITLE
    );
    private static final TestConfigurationResultV1.Test IFLMAP = TestConfigurationResultV1.Test.create(
        3,
        IFLMAP_TITLE
    );

    private static final TestConfigurationResultV1.Test GIT_API_CONNECTION = TestConfigurationResultV1.Test.create(
            4,
            GIT_API_CONNECTION_TITLE
    );

    public CpiConfigurationTester(AgentMapper agentMapper,
                                  IntegrationPackageClient integrationPackageClient,
                                  IntegrationContentClient integrationContentClient,
                                  OrganizationProgressNotifier organizationProgressNotifier,
                                  RequestContextCreationService requestContextCreationService
    ) {
        this.agentMapper = agentMapper;
        this.integrationPackageClient = integrationPackageClient;
        this.integrationContentClient = integrationContentClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Agents are handled one after another. Web and Public API failures are caught inside their
     * tests and recorded as ERROR, so those failures do not end the loop over agents.
     */
    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {
            boolean gitIntegrationEnabled = agent.getDeserializedAdditionalData().isGitIntegrationEnabled();

            List<TestConfigurationResultV1.Test> tests = new ArrayList<>();
            tests.add(WEB_API_ACCESS.clone());
            tests.add(PUBLIC_API_ACCESS.clone());
            tests.add(IFLMAP.clone());

            // The Git test is appended last, at index 3, only when it is enabled. The same flag
            // guards its execution further down, which keeps tests.get(3) in range.
            if (gitIntegrationEnabled) {
                tests.add(GIT_API_CONNECTION.clone());
            }

            // One random id per agent is shared by all of that agent's tests and by its system
            // entry, grouping them as a single run.
            String groupId = UUID.randomUUID().toString();

            for (TestConfigurationResultV1.Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // An incoming "SECURED" password is replaced by the stored one only when the stored
            // agent exists and has the same non-null organization id. Otherwise the masked value
            // is tested as is, and another organization's credentials are never used.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null
                        && existentAgent.getOrganizationId() != null
                        && existentAgent.getOrganizationId().equals(agent.getOrganizationId())) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            // The indexes follow the add order above: 0 is Web API, 1 is Public API and 2 is the
            // runtime information entry.
            testWebApiAccess(tests.get(0), agent.getSystemId(), agent);
            testPublicApiAccess(tests.get(1), agent.getSystemId(), agent);
            testIflMapHost(tests.get(2));

            if (gitIntegrationEnabled) {
                GitApiConnectionTester.testGitApiConnection(tests.get(3), agent);
            }

            testConfigDto.getEntries().add(
                    new TestConfigurationResultV1.SystemEntry(
                            agent.getSystemId(),
                            groupId,
                            tests
                    )
            );

            // INFORMATION counts as passing, so the runtime entry, which is always INFORMATION,
            // never blocks the event. The first test with any other status, including none, stops
            // the scan and suppresses the event.
            boolean allTestsSuccessful = true;
            for (TestConfigurationResultV1.Test test : tests) {
                if (!TestConfigurationResultV1.Status.SUCCESS.equals(test.getStatus())
                        && !TestConfigurationResultV1.Status.INFORMATION.equals(test.getStatus())
                ) {
                    allTestsSuccessful = false;
                    break;
                }
            }

            if (allTestsSuccessful) {
                organizationProgressNotifier.publishEvent(
                        new OrganizationProgressEvent(
                                agent.getOrganizationId(),
                                OrganizationProgressEventType.CPI_AGENT_TEST_SUCCESSFUL
                        )
                );
            }
        }

        return testConfigDto;
    }


    /**
     * Probes the Web API by listing all integration packages with a context built from the agent.
     * Any exception turns the entry into ERROR with a message that starts with the system id.
     */
    public void testWebApiAccess(TestConfigurationResultV1.Test testEntry, String systemId, Agent agent) {
        try {
            List<IntegrationPackage> integrationPackages =
                    integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);
            log.debug("Agent {} Configuration Test. {} Integration packages was read successfully.}", systemId, integrationPackages.size());

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Web API.", systemId, ex);
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(agent.getSystemId()).append(": Error while accessing Web API:\n");
            Throwable rootCause = ExceptionUtils.getRootCause(ex);
            // When a client integration exception has a JSON parse failure as its root cause, the
            // wrapper's message is added ahead of the root cause. For other failures only the root
            // cause is appended.
            if (ex instanceof ClientIntegrationException && rootCause instanceof JSONException) {
                errorMessage.append(ExceptionUtils.getMessage(ex)).append("\n");
            }
            errorMessage.append(rootCause);
            testEntry.setErrorMsg(errorMessage.toString());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Probes the Public API by listing all runtime artifacts. On failure, the message is the
     * system-id header followed by the root cause.
     */
    public void testPublicApiAccess(TestConfigurationResultV1.Test testEntry, String systemId, Agent agent) {
        try {
            List<IntegrationContent> integrationRuntimeArtifacts =
                    integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContextCreationService.createRequestContext(agent));
            log.debug("Agent {} Configuration Test. {} Integration runtime artifacts was read successfully.}", systemId, integrationRuntimeArtifacts.size());

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Public API.", systemId, ex);
            String messageHeader = String.format("%s: Error while accessing Public API", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * The runtime connection is not probed here. The entry is marked INFORMATION and finished, so
     * only its title text reaches the user.
     */
    private void testIflMapHost(TestConfigurationResultV1.Test testEntry) {
        testEntry.setStatus(TestConfigurationResultV1.Status.INFORMATION);
        testEntry.setFinished(true);
    }
}
