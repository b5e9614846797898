/*
 * Abstract base of the scenario update requests: it stores the agent, scenario and
 * integration-object data they share, while each subclass reports its type name and operation.
 * Jackson writes the subtype name into a "requestType" property and reads it back to choose
 * AddProModuleRequest, RemoveProModuleRequest or UpdateLoggingConfigurationRequest, so a list of
 * mixed requests survives a JSON round trip. The nested OperationType enum gives each operation a
 * readable title.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * getType() is ignored by Jackson in the subclasses, so this property is the only place the type
 * name appears in JSON; without it, JSON input could not select a concrete class.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "requestType"
)
@JsonSubTypes(
        {
                // Names here come from the constants below and must match each subclass's
                // @JsonTypeName literal, otherwise writing and reading would use different ids.
                @JsonSubTypes.Type(value = AddProModuleRequest.class, name = ScenarioUpdateRequest.ADD_PRO_MODULE_REQUEST),
                @JsonSubTypes.Type(value = RemoveProModuleRequest.class, name = ScenarioUpdateRequest.REMOVE_PRO_MODULE_REQUEST),
                @JsonSubTypes.Type(value = UpdateLoggingConfigurationRequest.class, name = ScenarioUpdateRequest.UPDATE_LOGGING_CONFIGURATION_REQUEST)
        }
)
public abstract class ScenarioUpdateRequest implements Serializable {

    // These strings are also what getType() returns, and AddOrRemoveProModuleRequest compares them
    // to derive the operation, so renaming one changes the JSON format as well.
    public static final String ADD_PRO_MODULE_REQUEST = "AddProModuleRequest";
    public static final String REMOVE_PRO_MODULE_REQUEST = "RemoveProModuleRequest";
    public static final String UPDATE_LOGGING_CONFIGURATION_REQUEST = "UpdateLoggingConfigurationRequest";

    // Each new instance gets a random UUID; Jackson calls setId when the JSON carries an id, so a
    // deserialized request keeps the id it was sent with.
    private String id = UUID.randomUUID().toString();
    private String agentId;
    private Agent agent;
    private IntegrationConstants.ScenarioType scenarioType;
    private String integrationObjectId;
    private IntegrationObject integrationObject;
    private List<IntegrationObject> additionalIntegrationObjects;
    private ProMessagesRetrievingWay proMessagesRetrievingWay;
    private boolean activateChangeList;

    public String getId() {
        return id;
    }

    // Returns the name registered for the concrete class; it is not written to JSON as a property
    // of its own.
    public abstract String getType();

    @JsonIgnore
    public abstract ScenarioUpdateRequest.OperationType getOperationType();

    public String getAgentId() {
        return agentId;
    }

    public Agent getAgent() {
        return agent;
    }

    public IntegrationConstants.ScenarioType getScenarioType() {
        return scenarioType;
    }

    public String getIntegrationObjectId() {
        return integrationObjectId;
    }

    public IntegrationObject getIntegrationObject() {
        return integrationObject;
    }

    public List<IntegrationObject> getAdditionalIntegrationObjects() {
        return additionalIntegrationObjects;
    }

    public ProMessagesRetrievingWay getProMessagesRetrievingWay() {
        return proMessagesRetrievingWay;
    }

    public boolean isActivateChangeList() {
        return activateChangeList;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setAgent(final Agent agent) {
        this.agent = agent;
    }

    public void setScenarioType(final IntegrationConstants.ScenarioType scenarioType) {
        this.scenarioType = scenarioType;
    }

    public void setIntegrationObjectId(final String integrationObjectId) {
        this.integrationObjectId = integrationObjectId;
    }

    public void setIntegrationObject(final IntegrationObject integrationObject) {
        this.integrationObject = integrationObject;
    }

    public void setAdditionalIntegrationObjects(final List<IntegrationObject> additionalIntegrationObjects) {
        this.additionalIntegrationObjects = additionalIntegrationObjects;
    }

    public void setProMessagesRetrievingWay(final ProMessagesRetrievingWay proMessagesRetrievingWay) {
        this.proMessagesRetrievingWay = proMessagesRetrievingWay;
    }

    public void setActivateChangeList(final boolean activateChangeList) {
        this.activateChangeList = activateChangeList;
    }

    @Override
    public String toString() {
        return "ScenarioUpdateRequest(id=" + this.getId() + ", agentId=" + this.getAgentId() + ", agent=" + this.getAgent() + ", scenarioType=" + this.getScenarioType() + ", integrationObjectId=" + this.getIntegrationObjectId() + ", integrationObject=" + this.getIntegrationObject() + ", additionalIntegrationObjects=" + this.getAdditionalIntegrationObjects() + ", proMessagesRetrievingWay=" + this.getProMessagesRetrievingWay() + ", activateChangeList=" + this.isActivateChangeList() + ")";
    }

    // Each constant carries a human-readable title; getOperationType() in the subclasses returns
    // one of these values.
    public enum OperationType {
        GARRAVAN_MODULE_ADDED("Contoso Agent Module was added"),
        GARRAVAN_MODULE_REMOVED("Contoso Agent Module was removed"),
        SAP_LOG_MODULE_ADDED("SAP Log Module was added"),
        SAP_LOG_MODULE_REMOVED("SAP Log Module was removed"),
        BI_AND_AM_LOGGING_ENABLED("BI and AM logging was enabled");

        private final String title;

        OperationType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }
    }

}
