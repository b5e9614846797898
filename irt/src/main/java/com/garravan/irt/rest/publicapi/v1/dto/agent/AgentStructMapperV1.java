/*
 * Defines MapStruct conversions between the V1 agent DTOs and the Agent model. INSTANCE holds the
 * generated implementation. The creation mapping sends thirteen request fields into Agent's nested
 * deserializedAdditionalData and copies the rest by name. The update mapping inherits that
 * configuration, and the Agent-to-AgentV1 mapping reverses it.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;

import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface AgentStructMapperV1 {

    /**
     * Shared generated implementation, reached statically because this mapper is not declared as a
     * Spring bean.
     */
    AgentStructMapperV1 INSTANCE = Mappers.getMapper(AgentStructMapperV1.class);

    /**
     * Dotted targets write into the nested additional-data object. Renames happen on the way in,
     * for example trackedObjectsSynchronizationCronExpression becomes
     * synchronizationCronExpression and wsPollingEnabled becomes prodWsPollingEnabled.
     */
    @Mappings({
        @Mapping(source = "defaultSplitterScenarioId", target = "deserializedAdditionalData.defaultSplitterScenarioId"),
        @Mapping(source = "poolingCronExpression", target = "deserializedAdditionalData.poolingCronExpression"),
        @Mapping(source = "trackedObjectsSynchronizationCronExpression", target = "deserializedAdditionalData.synchronizationCronExpression"),
        @Mapping(source = "proSystemVersion", target = "deserializedAdditionalData.proSystemVersion"),
        @Mapping(source = "proMessagesRetrievingWay", target = "deserializedAdditionalData.proMessagesRetrievingWay"),
        @Mapping(source = "jmsIntegrationEnabled", target = "deserializedAdditionalData.jmsIntegrationEnabled"),
        @Mapping(source = "jmsHost", target = "deserializedAdditionalData.jmsHost"),
        @Mapping(source = "jmsPort", target = "deserializedAdditionalData.jmsPort"),
        @Mapping(source = "wsPollingEnabled", target = "deserializedAdditionalData.prodWsPollingEnabled"),
        @Mapping(source = "proMessagesDownloadingWay", target = "deserializedAdditionalData.proMessagesDownloadingWay"),
        @Mapping(source = "automaticTrackedObjectsSynchronizationEnabled", target = "deserializedAdditionalData.automaticCttSynchronizationEnabled"),
        @Mapping(source = "processAutomaticTrackedObjectsSynchronizationForcibly", target = "deserializedAdditionalData.processAutomaticCttSynchronizationForcibly"),
        @Mapping(source = "messageProcessingHost", target = "deserializedAdditionalData.messageProcessingHost")
    })
    Agent agentCreationRequestV1ToAgent(AgentCreationRequestV1 agentCreationRequestV1);

    /**
     * Reuses all thirteen mappings, so AgentUpdateRequestV1 has to expose source properties with
     * the same names.
     */
    @InheritConfiguration(name = "agentCreationRequestV1ToAgent")
    Agent agentUpdateRequestV1ToAgent(AgentUpdateRequestV1 agentUpdateRequestV1);

    /**
     * Reverses the update mapping, so for example deserializedAdditionalData.prodWsPollingEnabled
     * comes back out as wsPollingEnabled on AgentV1.
     */
    @InheritInverseConfiguration(name = "agentUpdateRequestV1ToAgent")
    AgentV1 agentToAgentV1(Agent agent);
}
