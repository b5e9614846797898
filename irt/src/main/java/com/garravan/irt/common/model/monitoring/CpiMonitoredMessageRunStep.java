/*
 * Describes one step of a message run and keeps its extra properties in two forms: the JSON string
 * additionalData and a cached AdditionalData object. The getter parses the string on first use and
 * caches the result, a new string drops that cache, and the instance serializeAdditionalData
 * writes the object back into the string. Callers that change the object must call
 * serializeAdditionalData, or additionalData keeps its old value.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Setter
@Getter
@ToString
public class CpiMonitoredMessageRunStep extends AbstractEntity {

    private String cpiMonitoredMessageMetadataId;
    private String cpiMonitoredMessageRunId;
    private String runId;
    private Integer childCount;

    private Date stepStart;
    private Date stepStop;

    private String stepId;
    private String modelStepId;
    private String branchId;
    private String status;
    private String error;
    private String activity;

    private String additionalData;

    /**
     * Not read or written as JSON, so only the string form carries these properties; null means
     * not yet parsed.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    private CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            // Wrapped so callers need not handle the checked JsonProcessingException.
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for CpiMonitoredMessageRunStep model.", additionalData),
                ex
            );
        }
    }

    /**
     * A null string gives an empty AdditionalData whose runStepProperties is null, not an error;
     * malformed JSON is rethrown as DataDeserializationException with the input in the message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for CpiMonitoredMessageRunStep model.", serializedAdditionalData),
                ex
            );
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next getter call parse the new string instead of returning
        // the stale object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so a null string is replaced by the JSON of an empty
        // AdditionalData rather than left null.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Setter
    @Getter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        /**
         * The only property, so equals and hashCode compare just this list.
         */
        private List<RunStepProperty> runStepProperties;
    }
}
