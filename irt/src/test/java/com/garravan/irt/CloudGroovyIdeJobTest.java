package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J26: the script executor iFlow is deployed to the tenant (the cloud stand-in) and a Groovy script runs on it. */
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
        call(HttpMethod.POST, "/api/groovy-ide/deploy-script-executor/" + agent.getId(), token, null);
        Map<String, Object> result = (Map<String, Object>) call(HttpMethod.POST, "/api/groovy-ide/run", token, Map.of(
            "agentId", agent.getId(), "scriptType", "GROOVY", "script", script, "functionName", "processData", "body", "hello",
            "arguments", List.of(Map.of("type", "Message", "name", "message", "category", "MESSAGE")))).get("data");

        assertThat(result).containsEntry("body", "HELLO");
        assertThat((Map<String, Object>) result.get("properties")).containsEntry("length", "5");
    }
}
