package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Decides how the messages of a PRO integration object are retrieved: by the way set on the
 * object's scenario when the agent allows a way per scenario, otherwise by the agent's way.
 */
public final class ProMessagesRetrievingWayResolver {

    private ProMessagesRetrievingWayResolver() {
    }

    /**
     * A null object, an object without PRO data or a scenario without its own way gets the agent's
     * way.
     */
    public static ProMessagesRetrievingWay resolve(Agent agent, IntegrationObject integrationObject) {
        Agent.AdditionalData agentAdditionalData = agent.getDeserializedAdditionalData();
        if (agentAdditionalData.isUseProMessagesRetrievingWayPerScenario()
            && integrationObject != null
            && integrationObject.getObjectData() instanceof ProIntegrationObjectData) {
            ProMessagesRetrievingWay scenarioWay = integrationObject.getProIntegrationObjectData()
                .getDeserializedAdditionalData()
                .getProMessagesRetrievingWay();
            if (scenarioWay != null) {
                return scenarioWay;
            }
        }
        return agentAdditionalData.getProMessagesRetrievingWay();
    }

    /**
     * The ways of all objects of the agent; the agent's own way when there are no objects.
     */
    public static Set<ProMessagesRetrievingWay> resolveList(Agent agent, Collection<IntegrationObject> integrationObjects) {
        Set<ProMessagesRetrievingWay> proMessagesRetrievingWays = new LinkedHashSet<>();
        if (CollectionUtils.isEmpty(integrationObjects)) {
            proMessagesRetrievingWays.add(resolve(agent, null));
            return proMessagesRetrievingWays;
        }
        for (IntegrationObject integrationObject : integrationObjects) {
            proMessagesRetrievingWays.add(resolve(agent, integrationObject));
        }
        return proMessagesRetrievingWays;
    }
}
