/*
 * Converts between the public v1 agent DTOs and the Agent domain model in both directions. On the
 * way in, creation and update requests become a new Agent. Their connection fields are copied
 * straight across, and their integration settings are gathered into a fresh Agent.AdditionalData,
 * which is attached in deserialized form. On the way out, agentToAgentV1 reads each setting back
 * from that attached AdditionalData through its own private null-safe accessor, so an Agent with
 * no additional data still maps. The class holds no fields, so calls share no state.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;

/**
 * Every public mapping returns null for a null argument rather than throwing.
 */
public class AgentStructMapperV1Impl implements AgentStructMapperV1 {

    @Override
    public Agent agentCreationRequestV1ToAgent(AgentCreationRequestV1 agentCreationRequestV1) {
        if (agentCreationRequestV1 == null) {
            return null;
        }

        Agent agent = new Agent();

        agent.setDeserializedAdditionalData(agentCreationRequestV1ToAdditionalData(agentCreationRequestV1));
        agent.setPlatform(agentCreationRequestV1.getPlatform());
        agent.setSystemId(agentCreationRequestV1.getSystemId());
        agent.setHost(agentCreationRequestV1.getHost());
        agent.setPort(agentCreationRequestV1.getPort());
        agent.setProtocol(agentCreationRequestV1.getProtocol());
        agent.setUsername(agentCreationRequestV1.getUsername());
        agent.setPassword(agentCreationRequestV1.getPassword());
        agent.setVirtual(agentCreationRequestV1.isVirtual());

        return agent;
    }

    @Override
    public Agent agentUpdateRequestV1ToAgent(AgentUpdateRequestV1 agentUpdateRequestV1) {
        if (agentUpdateRequestV1 == null) {
            return null;
        }

        Agent agent = new Agent();

        agent.setDeserializedAdditionalData(agentUpdateRequestV1ToAdditionalData(agentUpdateRequestV1));
        // The id is the only field this mapping adds over the creation mapping.
        agent.setId(agentUpdateRequestV1.getId());
        agent.setPlatform(agentUpdateRequestV1.getPlatform());
        agent.setSystemId(agentUpdateRequestV1.getSystemId());
        agent.setHost(agentUpdateRequestV1.getHost());
        agent.setPort(agentUpdateRequestV1.getPort());
        agent.setProtocol(agentUpdateRequestV1.getProtocol());
        agent.setUsername(agentUpdateRequestV1.getUsername());
        agent.setPassword(agentUpdateRequestV1.getPassword());
        agent.setVirtual(agentUpdateRequestV1.isVirtual());

        return agent;
    }

    @Override
    public AgentV1 agentToAgentV1(Agent agent) {
        if (agent == null) {
            return null;
        }

        AgentV1 agentV1 = new AgentV1();

        // Each setting is read through its own accessor rather than through one AdditionalData
        // reference, so every read repeats the null checks on the agent and its additional data.
        ProMessagesDownloadingWay proMessagesDownloadingWay = agentDeserializedAdditionalDataProMessagesDownloadingWay(agent);
        if (proMessagesDownloadingWay != null) {
            agentV1.setProMessagesDownloadingWay(proMessagesDownloadingWay);
        }
        ProSystemVersion proSystemVersion = agentDeserializedAdditionalDataProSystemVersion(agent);
        if (proSystemVersion != null) {
            agentV1.setProSystemVersion(proSystemVersion);
        }
        boolean prodWsPollingEnabled = agentDeserializedAdditionalDataProdWsPollingEnabled(agent);
        // The model's prodWsPollingEnabled is exposed under the DTO name wsPollingEnabled; the
        // request mappings rename it back the other way.
        agentV1.setWsPollingEnabled(prodWsPollingEnabled);
        String poolingCronExpression = agentDeserializedAdditionalDataPoolingCronExpression(agent);
        if (poolingCronExpression != null) {
            agentV1.setPoolingCronExpression(poolingCronExpression);
        }
        // The model's synchronizationCronExpression pairs with the DTO's
        // trackedObjectsSynchronizationCronExpression.
        String synchronizationCronExpression = agentDeserializedAdditionalDataSynchronizationCronExpression(agent);
        if (synchronizationCronExpression != null) {
            agentV1.setTrackedObjectsSynchronizationCronExpression(synchronizationCronExpression);
        }
        String jmsHost = agentDeserializedAdditionalDataJmsHost(agent);
        if (jmsHost != null) {
            agentV1.setJmsHost(jmsHost);
        }
        String defaultSplitterScenarioId = agentDeserializedAdditionalDataDefaultSplitterScenarioId(agent);
        if (defaultSplitterScenarioId != null) {
            agentV1.setDefaultSplitterScenarioId(defaultSplitterScenarioId);
        }
        String messageProcessingHost = agentDeserializedAdditionalDataMessageProcessingHost(agent);
        if (messageProcessingHost != null) {
            agentV1.setMessageProcessingHost(messageProcessingHost);
        }
        ProMessagesRetrievingWay proMessagesRetrievingWay = agentDeserializedAdditionalDataProMessagesRetrievingWay(agent);
        if (proMessagesRetrievingWay != null) {
            agentV1.setProMessagesRetrievingWay(proMessagesRetrievingWay);
        }
        // The model's Ctt-named flags pair with the DTO's TrackedObjects-named flags, here and on
        // the next pair of lines.
        boolean processAutomaticCttSynchronizationForcibly = agentDeserializedAdditionalDataProcessAutomaticCttSynchronizationForcibly(agent);
        agentV1.setProcessAutomaticTrackedObjectsSynchronizationForcibly(processAutomaticCttSynchronizationForcibly);
        boolean automaticCttSynchronizationEnabled = agentDeserializedAdditionalDataAutomaticCttSynchronizationEnabled(agent);
        agentV1.setAutomaticTrackedObjectsSynchronizationEnabled(automaticCttSynchronizationEnabled);
        // The null check keeps an absent port from ever being passed to setJmsPort.
        Integer jmsPort = agentDeserializedAdditionalDataJmsPort(agent);
        if (jmsPort != null) {
            agentV1.setJmsPort(jmsPort);
        }
        boolean jmsIntegrationEnabled = agentDeserializedAdditionalDataJmsIntegrationEnabled(agent);
        agentV1.setJmsIntegrationEnabled(jmsIntegrationEnabled);
        // Top-level connection fields come straight from the Agent without null checks, so their
        // values are copied as they are.
        agentV1.setSystemId(agent.getSystemId());
        agentV1.setPlatform(agent.getPlatform());
        agentV1.setHost(agent.getHost());
        agentV1.setPort(agent.getPort());
        agentV1.setProtocol(agent.getProtocol());
        agentV1.setUsername(agent.getUsername());
        agentV1.setPassword(agent.getPassword());
        agentV1.setVirtual(agent.isVirtual());
        agentV1.setId(agent.getId());

        return agentV1;
    }

    /**
     * Copies the thirteen integration settings of a creation request into a new AdditionalData,
     * renaming as it goes. wsPollingEnabled becomes prodWsPollingEnabled, and the TrackedObjects
     * names become the Ctt names. agentCreationRequestV1ToAgent has already rejected null, so this
     * null check matters only for other callers.
     */
    protected Agent.AdditionalData agentCreationRequestV1ToAdditionalData(AgentCreationRequestV1 agentCreationRequestV1) {
        if (agentCreationRequestV1 == null) {
            return null;
        }

        Agent.AdditionalData additionalData = new Agent.AdditionalData();

        additionalData.setProMessagesRetrievingWay(agentCreationRequestV1.getProMessagesRetrievingWay());
        additionalData.setJmsIntegrationEnabled(agentCreationRequestV1.isJmsIntegrationEnabled());
        additionalData.setProMessagesDownloadingWay(agentCreationRequestV1.getProMessagesDownloadingWay());
        additionalData.setAutomaticCttSynchronizationEnabled(agentCreationRequestV1.isAutomaticTrackedObjectsSynchronizationEnabled());
        additionalData.setJmsPort(agentCreationRequestV1.getJmsPort());
        additionalData.setDefaultSplitterScenarioId(agentCreationRequestV1.getDefaultSplitterScenarioId());
        additionalData.setProcessAutomaticCttSynchronizationForcibly(agentCreationRequestV1.isProcessAutomaticTrackedObjectsSynchronizationForcibly());
        additionalData.setPoolingCronExpression(agentCreationRequestV1.getPoolingCronExpression());
        // isWsPollingEnabled feeds prodWsPollingEnabled, the reverse of the pairing used in
        // agentToAgentV1.
        additionalData.setProdWsPollingEnabled(agentCreationRequestV1.isWsPollingEnabled());
        additionalData.setMessageProcessingHost(agentCreationRequestV1.getMessageProcessingHost());
        additionalData.setJmsHost(agentCreationRequestV1.getJmsHost());
        additionalData.setProSystemVersion(agentCreationRequestV1.getProSystemVersion());
        // trackedObjectsSynchronizationCronExpression is stored under the model name
        // synchronizationCronExpression.
        additionalData.setSynchronizationCronExpression(agentCreationRequestV1.getTrackedObjectsSynchronizationCronExpression());

        return additionalData;
    }

    /**
     * Reads the same thirteen settings as the creation variant, from an update request. All
     * thirteen are read back by agentToAgentV1, so a setting added to one mapping and not the
     * others would be lost on a round trip.
     */
    protected Agent.AdditionalData agentUpdateRequestV1ToAdditionalData(AgentUpdateRequestV1 agentUpdateRequestV1) {
        if (agentUpdateRequestV1 == null) {
            return null;
        }

        Agent.AdditionalData additionalData = new Agent.AdditionalData();

        additionalData.setProMessagesRetrievingWay(agentUpdateRequestV1.getProMessagesRetrievingWay());
        additionalData.setJmsIntegrationEnabled(agentUpdateRequestV1.isJmsIntegrationEnabled());
        additionalData.setProMessagesDownloadingWay(agentUpdateRequestV1.getProMessagesDownloadingWay());
        additionalData.setAutomaticCttSynchronizationEnabled(agentUpdateRequestV1.isAutomaticTrackedObjectsSynchronizationEnabled());
        additionalData.setJmsPort(agentUpdateRequestV1.getJmsPort());
        additionalData.setDefaultSplitterScenarioId(agentUpdateRequestV1.getDefaultSplitterScenarioId());
        additionalData.setProcessAutomaticCttSynchronizationForcibly(agentUpdateRequestV1.isProcessAutomaticTrackedObjectsSynchronizationForcibly());
        additionalData.setPoolingCronExpression(agentUpdateRequestV1.getPoolingCronExpression());
        additionalData.setProdWsPollingEnabled(agentUpdateRequestV1.isWsPollingEnabled());
        additionalData.setMessageProcessingHost(agentUpdateRequestV1.getMessageProcessingHost());
        additionalData.setJmsHost(agentUpdateRequestV1.getJmsHost());
        additionalData.setProSystemVersion(agentUpdateRequestV1.getProSystemVersion());
        additionalData.setSynchronizationCronExpression(agentUpdateRequestV1.getTrackedObjectsSynchronizationCronExpression());

        return additionalData;
    }

    /**
     * Null-safe read of one AdditionalData value: a null Agent, null additional data or a null
     * value each gives null. Every other object-valued accessor below follows the same three
     * checks.
     */
    private ProMessagesDownloadingWay agentDeserializedAdditionalDataProMessagesDownloadingWay(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        ProMessagesDownloadingWay proMessagesDownloadingWay = deserializedAdditionalData.getProMessagesDownloadingWay();
        if (proMessagesDownloadingWay == null) {
            return null;
        }
        return proMessagesDownloadingWay;
    }

    private ProSystemVersion agentDeserializedAdditionalDataProSystemVersion(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        ProSystemVersion proSystemVersion = deserializedAdditionalData.getProSystemVersion();
        if (proSystemVersion == null) {
            return null;
        }
        return proSystemVersion;
    }

    /**
     * A boolean cannot be null, so a null Agent or null additional data reads as false. The three
     * other boolean accessors below behave the same way.
     */
    private boolean agentDeserializedAdditionalDataProdWsPollingEnabled(Agent agent) {
        if (agent == null) {
            return false;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return false;
        }
        boolean prodWsPollingEnabled = deserializedAdditionalData.isProdWsPollingEnabled();
        return prodWsPollingEnabled;
    }

    private String agentDeserializedAdditionalDataPoolingCronExpression(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String poolingCronExpression = deserializedAdditionalData.getPoolingCronExpression();
        if (poolingCronExpression == null) {
            return null;
        }
        return poolingCronExpression;
    }

    private String agentDeserializedAdditionalDataSynchronizationCronExpression(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String synchronizationCronExpression = deserializedAdditionalData.getSynchronizationCronExpression();
        if (synchronizationCronExpression == null) {
            return null;
        }
        return synchronizationCronExpression;
    }

    private String agentDeserializedAdditionalDataJmsHost(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String jmsHost = deserializedAdditionalData.getJmsHost();
        if (jmsHost == null) {
            return null;
        }
        return jmsHost;
    }

    private String agentDeserializedAdditionalDataDefaultSplitterScenarioId(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String defaultSplitterScenarioId = deserializedAdditionalData.getDefaultSplitterScenarioId();
        if (defaultSplitterScenarioId == null) {
            return null;
        }
        return defaultSplitterScenarioId;
    }

    private String agentDeserializedAdditionalDataMessageProcessingHost(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String messageProcessingHost = deserializedAdditionalData.getMessageProcessingHost();
        if (messageProcessingHost == null) {
            return null;
        }
        return messageProcessingHost;
    }

    private ProMessagesRetrievingWay agentDeserializedAdditionalDataProMessagesRetrievingWay(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        ProMessagesRetrievingWay proMessagesRetrievingWay = deserializedAdditionalData.getProMessagesRetrievingWay();
        if (proMessagesRetrievingWay == null) {
            return null;
        }
        return proMessagesRetrievingWay;
    }

    /**
     * Reads the model's Ctt-named forcibly flag, which agentToAgentV1 exposes as
     * processAutomaticTrackedObjectsSynchronizationForcibly.
     */
    private boolean agentDeserializedAdditionalDataProcessAutomaticCttSynchronizationForcibly(Agent agent) {
        if (agent == null) {
            return false;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return false;
        }
        boolean processAutomaticCttSynchronizationForcibly = deserializedAdditionalData.isProcessAutomaticCttSynchronizationForcibly();
        return processAutomaticCttSynchronizationForcibly;
    }

    private boolean agentDeserializedAdditionalDataAutomaticCttSynchronizationEnabled(Agent agent) {
        if (agent == null) {
            return false;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return false;
        }
        boolean automaticCttSynchronizationEnabled = deserializedAdditionalData.isAutomaticCttSynchronizationEnabled();
        return automaticCttSynchronizationEnabled;
    }

    /**
     * Returns Integer rather than int, so agentToAgentV1 can tell a missing port apart from port
     * 0.
     */
    private Integer agentDeserializedAdditionalDataJmsPort(Agent agent) {
        if (agent == null) {
            return null;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        Integer jmsPort = deserializedAdditionalData.getJmsPort();
        if (jmsPort == null) {
            return null;
        }
        return jmsPort;
    }

    /**
     * Like the other boolean accessors, this reports false when there is no agent or no additional
     * data, so JMS integration reads as off.
     */
    private boolean agentDeserializedAdditionalDataJmsIntegrationEnabled(Agent agent) {
        if (agent == null) {
            return false;
        }
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return false;
        }
        boolean jmsIntegrationEnabled = deserializedAdditionalData.isJmsIntegrationEnabled();
        return jmsIntegrationEnabled;
    }
}
