/*
 * Carries the result of applying a scenario mapping: the strategy that was used and string-keyed
 * lists of entries. Each entry pairs an agent system's integration object with a test system's
 * integration object. The outer map is created lazily by its getter, so callers can add to it
 * without setting it first. The nested value class is a plain mutable bean with both an empty
 * constructor and a full constructor.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.dto.request.ApplyScenarioMappingRequest;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyScenarioMappingResponse {

    private ApplyScenarioMappingRequest.Strategy usedStrategy;

    private Map<String, List<IntegrationObjectsMappingResultValue>> integrationObjectsMappingResult;

    public Map<String, List<IntegrationObjectsMappingResultValue>> getIntegrationObjectsMappingResult() {
        // Because the map is created on first read, this getter never returns null, even after the
        // setter has been given null. Callers may put entries into the returned map directly, and
        // those changes stay in this response.
        if (integrationObjectsMappingResult == null) {
            integrationObjectsMappingResult = new HashMap<>();
        }
        return integrationObjectsMappingResult;
    }

    public ApplyScenarioMappingRequest.Strategy getUsedStrategy() {
        return usedStrategy;
    }

    public void setUsedStrategy(ApplyScenarioMappingRequest.Strategy usedStrategy) {
        this.usedStrategy = usedStrategy;
    }

    public void setIntegrationObjectsMappingResult(Map<String, List<IntegrationObjectsMappingResultValue>> integrationObjectsMappingResult) {
        this.integrationObjectsMappingResult = integrationObjectsMappingResult;
    }

    /**
     * One mapping entry, holding the ids of an agent system and a test system plus the integration
     * object on each side. Nothing in this class checks the fields, so any of them may be null.
     */
    public static class IntegrationObjectsMappingResultValue {
        private String agentSystemId;
        private String testSystemId;

        private IntegrationObject agentIntegrationObject;
        private IntegrationObject testIntegrationObject;

        /**
         * Leaves every field null, so the entry can be filled later through the setters.
         */
        public IntegrationObjectsMappingResultValue() {
        }

        public IntegrationObjectsMappingResultValue(
            String agentSystemId,
            String testSystemId,
            IntegrationObject agentIntegrationObject,
            IntegrationObject testIntegrationObject
        ) {
            this.agentSystemId = agentSystemId;
            this.testSystemId = testSystemId;
            this.agentIntegrationObject = agentIntegrationObject;
            this.testIntegrationObject = testIntegrationObject;
        }

        public String getAgentSystemId() {
            return agentSystemId;
        }

        public String getTestSystemId() {
            return testSystemId;
        }

        public IntegrationObject getAgentIntegrationObject() {
            return agentIntegrationObject;
        }

        public IntegrationObject getTestIntegrationObject() {
            return testIntegrationObject;
        }

        public void setAgentSystemId(String agentSystemId) {
            this.agentSystemId = agentSystemId;
        }

        public void setTestSystemId(String testSystemId) {
            this.testSystemId = testSystemId;
        }

        public void setAgentIntegrationObject(IntegrationObject agentIntegrationObject) {
            this.agentIntegrationObject = agentIntegrationObject;
        }

        public void setTestIntegrationObject(IntegrationObject testIntegrationObject) {
            this.testIntegrationObject = testIntegrationObject;
        }
    }

}
