/*
 * Drives the naming-convention endpoints end to end. A CPI agent and its iFlows are inserted
 * straight through the DAOs, a semicolon-separated rules CSV is posted as a multipart upload, and
 * the resulting tag counts are read back from the retrieve-existing endpoint. Objects created
 * after the upload are tagged only through a published TrackedObjectCreatedEvent, so the first
 * test checks the upload-time and event-time paths against one combined count. Each test makes its
 * own agent with a random system id, and tag names carry that id.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * J62: the naming convention rules of a CPI system, once uploaded, tag the system's objects whose
 * names they accept (the others get the system's no-naming-validation tag), and an object created
 * afterwards (as a synchronisation announces it) is tagged by its name too.
 */
class NamingConventionJobTest extends JobTestBase {

    /**
     * The header row is followed by two CPI_IFLOW rows whose first name key is a regular
     * expression. Of the names used below, ORD_Create fits Orders, FIN_Payments fits Finance, and
     * Misc-Flow and misc fit neither.
     */
    private static final String RULES = "Tag;Object type;Name key 1;Name key 2;Name key 3;Name key 4;Name key 5;Name key 6\n"
        + "Orders;CPI_IFLOW;ORD_.*;;;;;\nFinance;CPI_IFLOW;FIN_[A-Za-z0-9_]+;;;;;\n";

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Test
    void j62ObjectsAreTaggedByTheRulesTheirNamesMatch() {
        Agent agent = cpiAgent();
        iFlow(agent, "ORD_Create");
        iFlow(agent, "Misc-Flow");
        String token = signIn();

        // Only ORD_Create exists at upload time and matches, so Orders counts 1. Misc-Flow fails
        // both patterns.
        assertThat(uploadRules(agent, RULES, token)).contains("{\"tagName\":\"" + agent.getSystemId() + ":Orders\",\"objectsCount\":1}");
        // These objects are inserted after the upload, so they can be tagged only through the
        // event, as a synchronisation would announce them.
        for (String name : List.of("FIN_Payments", "misc")) {
            eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), iFlow(agent, name), agent, false));
        }

        Map<String, Object> existing = (Map<String, Object>) call(HttpMethod.GET, "/api/naming-convention-rules/retrieve-existing?agentId="
            + agent.getId(), token, Map.of()).get("data");
        // Expected: one object per rule tag, and the two non-matching names under
        // no-naming-validation. Every tag name is the agent's system id, a colon and the tag.
        assertThat((List<Map<String, Object>>) existing.get("namingConventionRuleTagsWithObjectsCount"))
            .extracting(count -> count.get("tagName") + "=" + count.get("objectsCount"))
            .containsExactlyInAnyOrder(agent.getSystemId() + ":Orders=1", agent.getSystemId() + ":Finance=1", agent.getSystemId() + ":no-naming-validation=2");
        assertThat((List<Map<String, Object>>) existing.get("untaggedTrackedObjects")).extracting(object -> object.get("name"))
            .containsExactlyInAnyOrder("Misc-Flow", "misc");
    }

    /** J62: an upload whose rule row names a tag but no object type is refused with the domain error that says so. */
    @Test
    void j62RuleRowWithoutObjectTypeIsRefusedByName() {
        Agent agent = cpiAgent();

        // The extra row fills only the tag column, so it has no object type.
        assertThat(uploadRules(agent, RULES + "Misc\n", signIn())).contains("Tag type doesn't exist in the csv");
    }

    private Agent cpiAgent() {
        Agent agent = new Agent();
        agent.setOrganizationId(ORGANIZATION);
        agent.setPlatform(Platform.CPI);
        // Six characters of a random UUID keep the system id, and so the tag names built from it,
        // distinct per test.
        agent.setSystemId("NC" + UUID.randomUUID().toString().substring(0, 6));
        agent.serializeAdditionalData();
        agentDao.insert(agent, false);
        return agent;
    }

    /** Uploads the rules as the CSV file of a multipart form and answers the body of the response. */
    private String uploadRules(Agent agent, String rules, String token) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own; giving it one makes the part go out as a
        // file upload named rules.csv.
        form.add("namingConventionRulesFile", new ByteArrayResource(rules.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "rules.csv";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return http.exchange("/api/naming-convention-rules?agentId=" + agent.getId(), HttpMethod.POST, new HttpEntity<>(form, headers),
            String.class).getBody();
    }

    private TrackedObject iFlow(Agent agent, String name) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setName(name);
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }
}
