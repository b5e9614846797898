/*
 * Describes a message monitor filter and keeps its supplementary data in two forms: JSON text in
 * additionalData and a parsed AdditionalData object cached beside it. Reads go through
 * getDeserializedAdditionalData, which parses the text on first use. setAdditionalData drops the
 * cache so the next read parses again. serializeAdditionalData() writes the cached object back as
 * JSON, so edits made to the returned object reach the text only after that call. The two
 * role-name methods join the filter name with the agent system id taken from the parsed data.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Contains filters of additional parameters of the message run.
 *
 * @see AbstractEntity
 */
@Getter
@Setter
@ToString
public class MessageMonitorFilter extends AbstractEntity {

    private String agentId;
    private String name;
    private MessageMonitorFilterPeriod period;
    private MessageMonitorFilterStrategy strategy;
    private String sender;
    private String receiver;
    private String customStatus;

    /**
     * JSON form of AdditionalData, the text that the cached object below is parsed from.
     */
    private String additionalData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private int messageProcessingLogsCount;
    private String filteringCondition;

    public String getMetadataAccessRole() {
        // Parses additionalData if nothing is cached yet. With no stored JSON the system id is
        // null, and String.format prints it as text, so a filter named Default gives null_Default.
        return buildMetadataAccessRoleName(this.name, getDeserializedAdditionalData().getAgentSystemId());
    }

    public String getFullAccessRole() {
        return buildFullAccessRoleName(this.name, getDeserializedAdditionalData().getAgentSystemId());
    }

    public static String buildMetadataAccessRoleName(String name, String agentSystemId) {
        // e.g. CI1_Default and CI2_Default, where CI1 / CI2 - systemId, Default - filter name. These instances can have the same filter names.
        return String.format("%s_%s", agentSystemId, name);
    }

    public static String buildFullAccessRoleName(String name, String agentSystemId) {
        // e.g. CI1_Default_with_payloads and CI2_Default_with_payloads,
        // where CI1 / CI2 - systemId, Default - filter name. These instances can have the same filter names.
        return String.format("%s_%s_with_payloads", agentSystemId, name);
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for MessageMonitoringFilter model.", additionalData), ex
            );
        }
    }

    /**
     * A null input yields an empty AdditionalData with every field null instead of an exception.
     * Unparsable text is wrapped in DataDeserializationException, together with the text itself.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for MessageMonitoringFilter model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * The result is cached, so repeated calls return the same instance, and edits to it last until
     * setAdditionalData clears it.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first keeps the parsed object from going stale against the new JSON
        // text.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses the current text first if nothing is cached, so a call without edits just writes
        // the text again from the parsed object.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Supplementary filter data based on the following model
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class AdditionalData implements Serializable {
        private List<MessageMonitorRuntimeArtifact> artifacts;
        private String agentSystemId;
        private List<MessageMonitorFilterStatus> statuses;
    }

    /**
     * Model runtime artifacts (iFlows) in Message Monitor filters
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class MessageMonitorRuntimeArtifact {
        private String name;
        private String component;
        private String status;
    }
}
