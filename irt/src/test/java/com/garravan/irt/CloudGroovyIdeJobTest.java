/*
 * Drives the Groovy IDE endpoints against CloudStandIn tenants. One test deploys the script
 * executor for a newly inserted agent, then sends three scripts through the run endpoint: one that
 * succeeds, one that parses XML and one that throws. The other test points an agent at a second,
 * empty CloudStandIn and expects the run to be refused. Every run request comes from the run
 * helper, which always names processData as the entry point and passes a single Message argument.
 * Successful runs are read from the response's data entry, and failures from the error body
 * returned by exchange.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.stubs.cloud.CloudStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J26: the script executor iFlow is deployed to the tenant (the cloud stand-in) and a Groovy script runs on it, one that
 * reads its XML body too; a script that throws gets its error from the message log, and a tenant without the executor is told so.
 */
class CloudGroovyIdeJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Test
    @SuppressWarnings("unchecked")
    void j26DeploysTheScriptExecutorAndRunsAGroovyScript() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J26");
        String script = "import com.sap.gateway.ip.core.customdev.util.Message\n"
            + "def Message processData(Message message) {\n"
            + "    message.setBody(message.getBody(String).toUpperCase())\n"
            + "    message.setProperty('length', message.getBody(String).length())\n"
            + "    return message\n}\n";

        String token = signIn();
        // Deploy is called before the first run, because each run goes through the executor on
        // this agent's tenant.
        call(HttpMethod.POST, "/api/groovy-ide/deploy-script-executor/" + agent.getId(), token, null);
        Map<String, Object> result = (Map<String, Object>) call(HttpMethod.POST, "/api/groovy-ide/run", token, run(agent, script, "hello")).get("data");

        assertThat(result).containsEntry("body", "HELLO");
        // Properties come back as strings: the script sets length to the Integer 5 (the length of
        // "hello"), but the returned map holds "5".
        assertThat((Map<String, Object>) result.get("properties")).containsEntry("length", "5");

        // There are three i children under r, so r.i.size() is 3 and the body becomes the string
        // "3".
        Map<String, Object> xml = (Map<String, Object>) call(HttpMethod.POST, "/api/groovy-ide/run", token, run(agent,
            "def processData(message) { def r = new XmlSlurper().parseText(message.getBody(String)); message.setBody(r.i.size() as String); message }",
            "<r><i>1</i><i>2</i><i>3</i></r>")).get("data");
        assertThat(xml).containsEntry("body", "3");

        Map<String, Object> failing = run(agent, "def processData(message) { throw new IllegalStateException('J26 script failed') }", "hello");
        // exchange is used instead of call so the error body can be read as a Map; the script's
        // exception text arrives under message, with errorType ApplicationException.
        assertThat(exchange(HttpMethod.POST, "/api/groovy-ide/run", token, failing, Map.class).getBody())
            .containsEntry("errorType", "ApplicationException").containsEntry("message", "J26 script failed");
    }

    @Test
    void j26TenantWithoutTheScriptExecutorIsReported() throws Exception {
        // This second tenant has nothing deployed on it, and it is stopped in finally even if an
        // assertion fails.
        CloudStandIn emptyTenant = CloudStandIn.start(0);
        try {
            Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J26E");
            // The agent is repointed and then saved, so the run endpoint, which receives only the
            // agent id, reaches the empty tenant.
            CloudStandInSupport.pointAt(agent, emptyTenant.url());
            agentDao.update(agent, false);
            assertThat(exchange(HttpMethod.POST, "/api/groovy-ide/run", signIn(), run(agent, "def processData(message) { message }", ""), Map.class).getBody())
                .containsEntry("message", "ScriptExecutor IFlow is not found or not deployed");
        } finally {
            emptyTenant.stop();
        }
    }

    /** A run request of the script's processData on the agent's tenant, with the body as its message. */
    private static Map<String, Object> run(Agent agent, String script, String body) {
        // Map.of rejects null values, so body must not be null; the second test passes an empty
        // string instead.
        return Map.of("agentId", agent.getId(), "scriptType", "GROOVY", "script", script, "functionName", "processData", "body", body,
            "arguments", List.of(Map.of("type", "Message", "name", "message", "category", "MESSAGE")));
    }
}
