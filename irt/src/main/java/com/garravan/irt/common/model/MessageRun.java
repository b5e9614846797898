/*
 * Records one message's run within a test run, with its identifiers, status, sending date, error
 * text, inbound payload reference and list of TestRunResult entries. Supplementary data follows
 * the same scheme as the message monitor filter: JSON text in additionalData and a parsed
 * AdditionalData object cached on first read. setAdditionalData clears that cache, and
 * serializeAdditionalData() writes the cached object back as JSON. Here the object holds only a
 * correlation id.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.RunStatus;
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
import java.util.Date;
import java.util.List;

/**
 * The entity stores an error message if it occurred.
 * Contains identification data, status and additional data to message run.
 * Each message run refers to its inbound payload and holds a list of test run results.
 *
 * @see AbstractEntity
 * @see TestRunResult
 */
@Getter
@Setter
@ToString
public class MessageRun extends AbstractEntity {

    @JsonIgnore
    private String organizationId;

    private String testRunId;

    private String inboundMessageId;

    private String messageGroupId;
    private String externalMessageId;

    private boolean aggregation;

    private RunStatus runStatus;
    private Date sendingDate;

    private String errorMessage;

    private String additionalData;

    /**
     * Cache of the parsed additionalData, ignored by Jackson and rebuilt from the text whenever it
     * is null.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String inboundPayloadId;
    private FileType messageType;
    private boolean hasConfidentialData;

    private List<TestRunResult> testRunResults;

    @Override
    public String getEntityTitle() {
        // The entity id serves as the title.
        return id;
    }

    /**
     * Fixed type tag: every instance reports MESSAGE_RUN, whatever its fields hold.
     */
    public EntityType getEntityType() {
        return EntityType.MESSAGE_RUN;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for MessageRun model.", additionalData), ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Null text gives an empty AdditionalData whose correlationId is null. Unparsable text
            // raises DataDeserializationException, which carries the input.
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for MessageRun model.", serializedAdditionalData),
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
        // Clearing the cache first means a later getDeserializedAdditionalData parses the new text
        // rather than returning the old correlation id.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Edits made to the cached object, such as setting a correlation id, reach the
        // additionalData text only through this call.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Model for the additionalData field of the MessageRun table
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class AdditionalData implements Serializable {
        private String correlationId;
    }
}
