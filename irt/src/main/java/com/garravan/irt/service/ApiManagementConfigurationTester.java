/*
 * Checks each agent's API Management access and, when the agent's additional data enables Git
 * integration, also its Git API connection. For each agent it builds the test list and stamps one
 * fresh run id on every entry. It swaps a "SECURED" password for the stored one, runs the checks
 * and appends a system entry to the shared result. The API access check records a failure on its
 * own entry instead of throwing, so the loop moves on to the next agent.
 */
package com.garravan.irt.service;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiManagementConfigurationTester {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementConfigurationTester.class);

    private final AgentMapper agentMapper;

    private final RequestContextCreationService requestContextCreationService;

    private final ApiProxyObjectClient apiProxyObjectClient;

    private static final String API_ACCESS_TITLE = "API Access";

    private static final String GIT_API_CONNECTION_TITLE = "Git API connection";

    /**
     * Templates cloned per agent. API access always sits at index 0; the Git connection sits at
     * index 1 when present.
     */
    private static final TestConfigurationResultV1.Test API_ACCESS = TestConfigurationResultV1.Test.create(1, API_ACCESS_TITLE);

    private static final TestConfigurationResultV1.Test GIT_API_CONNECTION = TestConfigurationResultV1.Test.create(2, GIT_API_CONNECTION_TITLE);

    public ApiManagementConfigurationTester(
        AgentMapper agentMapper,
        RequestContextCreationService requestContextCreationService,
        ApiProxyObjectClient apiProxyObjectClient
    ) {
        this.agentMapper = agentMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.apiProxyObjectClient = apiProxyObjectClient;
    }

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        for (Agent agent : agents) {
            boolean gitIntegrationEnabled = agent.getDeserializedAdditionalData().isGitIntegrationEnabled();
            List<TestConfigurationResultV1.Test> tests = new ArrayList<>();
            tests.add(API_ACCESS.clone());
            // The Git entry is added only when enabled, so tests holds one or two entries. The
            // same flag guards the Git check below, which keeps tests.get(1) in range.
            if (gitIntegrationEnabled) {
                tests.add(GIT_API_CONNECTION.clone());
            }
            String groupId = UUID.randomUUID().toString();

            for (TestConfigurationResultV1.Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // A "SECURED" password is replaced with the one stored for this agent id. A missing
            // agent leaves the value unchanged.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            testApiAccess(tests.get(0), agent);
            if (gitIntegrationEnabled) {
                GitApiConnectionTester.testGitApiConnection(tests.get(1), agent);
            }
            // The list itself goes into the system entry, so it holds exactly one entry per check
            // that ran.
            testConfigDto.getEntries().add(new TestConfigurationResultV1.SystemEntry(agent.getSystemId(), groupId, tests));
        }

        return testConfigDto;
    }

    /**
     * Success means the proxy metadata call returned. On any exception the message is "<systemId>:
     * Error while accessing API:", a newline, then the string form of the root cause. For example,
     * systemId S1 gives a message starting "S1: Error while accessing API:". Both paths set
     * finished.
     */
    private void testApiAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            List<ApiProxyMetaData> apiProxyMetaData = apiProxyObjectClient.getApiObjectMetaData(requestContextCreationService.createRequestContext(agent));
            log.debug("Agent {} Configuration Test. {} Api Proxy Metadata were read successfully.}", agent.getSystemId(), apiProxyMetaData.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing API.", agent.getSystemId(), ex);
            String messageHeader = String.format("%s: Error while accessing API", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }
}
