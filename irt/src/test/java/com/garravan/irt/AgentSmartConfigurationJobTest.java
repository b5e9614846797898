/*
 * Drives the agent smart-configuration REST endpoints with one signed-in token. A POST to create
 * must fail with a licence message. An agent inserted straight through AgentDao is then configured
 * step by step against the server at CloudStandInSupport.url(), and a sample composite landscape
 * is created for it. Every step after the failed create passes the same agent id and token, so
 * each step works on the agent as the earlier steps left it.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * J02: agent smart configuration. Creation refuses at the licence check; behind it, for an agent put
 * in through the DAO, the public API (S_USER and API_KEY), iFlow-messages and web API steps are checked
 * against the cloud stand-in, and a sample composite landscape is created.
 */
class AgentSmartConfigurationJobTest extends JobTestBase {

    /**
     * Base path; every request below appends its step name to it.
     */
    private static final String PATH = "/api/agent-smart-configuration";

    @Autowired
    private AgentDao agentDao;

    @Test
    void j02CreationRefusesAtTheLicenceAndTheStepsBehindItRun() {
        String token = signIn();
        String url = CloudStandInSupport.url();
        // exchange hands back the whole response, status and body, so the refused creation can be
        // checked instead of read as data.
        ResponseEntity<String> create = exchange(HttpMethod.POST, PATH + "/create", token, Map.of("systemId", "J02NEW", "url", url), String.class);
        assertThat(create.getStatusCode()).isNotEqualTo(HttpStatus.OK);
        assertThat(create.getBody()).contains("Cannot find License");

        // Inserted through the DAO rather than the create endpoint, which refused above; the steps
        // below need only its id.
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J02");
        String user = CloudStandInSupport.USER;
        String password = CloudStandInSupport.PASSWORD;
        call(HttpMethod.POST, PATH + "/public-api-configuration", token, Map.of("agentId", agent.getId(), "apiAccessMode", "S_USER",
            "apiUrl", url, "username", user, "password", password));
        // The same S_USER step with credentials other than CloudStandInSupport.USER and PASSWORD;
        // the body must hold the access error, starting with J02.
        ResponseEntity<String> wrongUser = exchange(HttpMethod.POST, PATH + "/public-api-configuration", token, Map.of("agentId", agent.getId(),
            "apiAccessMode", "S_USER", "apiUrl", url, "username", "nobody", "password", "wrong"), String.class);
        assertThat(wrongUser.getBody()).contains("J02: Error while accessing Public API");
        // API_KEY mode reuses the same user and password as client id and secret, with the token
        // URL on the same server under /oauth/token.
        call(HttpMethod.POST, PATH + "/public-api-configuration", token, Map.of("agentId", agent.getId(), "apiAccessMode", "API_KEY",
            "apiUrl", url, "apiClientId", user, "apiClientSecret", password, "apiTokenUrl", url + "/oauth/token"));
        call(HttpMethod.POST, PATH + "/iflow-messages-api-configuration", token, Map.of("agentId", agent.getId(),
            "apiUrl", url.replace("127.0.0.1", "localhost") + "/api/v1"));
        // Read back from the DAO, not from the object held here, because the endpoint changed the
        // stored agent.
        assertThat(agentDao.getById(agent.getId()).getDeserializedAdditionalData().getMessageProcessingHost()).isEqualTo("localhost");
        call(HttpMethod.POST, PATH + "/web-api-configuration", token, Map.of("agentId", agent.getId(), "apiAccessMode", "S_USER",
            "username", user, "password", password));

        // No request body; the agent id travels in the path.
        Map<String, Object> sample = call(HttpMethod.POST, PATH + "/" + agent.getId() + "/sample-composite-landscape", token, null);
        assertThat(sample.get("message").toString()).contains("is successfully created");
    }
}
