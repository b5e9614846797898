/*
 * Runs one connectivity check per agent against the API hub and collects the outcomes into a
 * single TestConfigurationResultV1. For each agent it builds an "API Access" entry and stamps it
 * with a fresh run id. It swaps a "SECURED" password for the stored one, then reads the favourites
 * packages and records success or error on the entry. The result holds one system entry per agent,
 * in input order.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.CommonClientHelper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiHubConfigurationTester {

    private static final Logger log = LoggerFactory.getLogger(ApiHubConfigurationTester.class);

    private final AgentMapper agentMapper;

    private final SapApiHubClient sapApiHubClient;

    private static final String API_ACCESS_TITLE = "API Access";

    /**
     * Shared template for every call. Each agent works on an entry taken from clone(), because the
     * steps below call setters on that entry.
     */
    private static final TestConfigurationResultV1.Test API_ACCESS = TestConfigurationResultV1.Test.create(1, API_ACCESS_TITLE);

    public ApiHubConfigurationTester(
        AgentMapper agentMapper,
        SapApiHubClient sapApiHubClient
    ) {
        this.agentMapper = agentMapper;
        this.sapApiHubClient = sapApiHubClient;
    }

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();

        // An empty list yields a result with no entries. One failing agent does not stop the loop,
        // because testApiAccess catches every Exception.
        for (Agent agent : agents) {
            TestConfigurationResultV1.Test[] tests = { API_ACCESS.clone() };
            // A random UUID per agent is written to each of its tests and to its SystemEntry, so
            // both carry the same run id.
            String groupId = UUID.randomUUID().toString();

            for (TestConfigurationResultV1.Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }

            // A password equal to "SECURED" is replaced with the one stored under the same agent
            // id. If no agent has that id, "SECURED" itself is sent.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            testApiAccess(tests[0], agent);

            testConfigDto.getEntries().add(new TestConfigurationResultV1.SystemEntry(agent.getSystemId(), groupId, Arrays.asList(tests)));
        }

        return testConfigDto;
    }

    /**
     * The check counts as a success as soon as the favourites call returns. Any exception marks
     * the entry ERROR, with ExceptionUtils.getMessage giving the short class name plus the
     * message. Both paths set finished.
     */
    private void testApiAccess(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(RequestContext.apiHub(CommonClientHelper.transformToConnectionProperties(agent)));
            log.debug("Agent {} Configuration Test. {} Api Hub Packages were read successfully.}", agent.getSystemId(), apiPackages.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing API.", agent.getSystemId(), ex);
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
            testEntry.setErrorMsg(ExceptionUtils.getMessage(ex));
        }
    }


}
