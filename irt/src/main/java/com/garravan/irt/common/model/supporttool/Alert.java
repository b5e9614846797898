/*
 * Models an alert as a mutable entity, with its rule, metadata and extra data. The extra data
 * lives in two forms: the JSON string in additionalData, and an AdditionalData object parsed from
 * it on first read and cached. Changing the string through its setter drops the cache, while edits
 * made to the cached object reach the string only when serializeAdditionalData() is called
 * afterwards. Fields marked JsonIgnore, such as organizationId and rule, are left out of JSON
 * output and are not filled from JSON input.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString(callSuper = true)
public class Alert extends AbstractEntity {

    private String ruleId;

    private String groupId;

    private String correlationId;

    private AlertType alertType;

    private Date alertTime;

    /**
     * Primitive, so it is 0 until set; AlertMetadata.getDayOfWeek passes that 0 on rather than
     * null.
     */
    private int dayOfWeek;

    private AlertStatus status = AlertStatus.NEW;

    private AlertReprocessingState reprocessingState;

    private Date creationDate;

    private Date changedDate;

    private String changedBy;

    @ToString.Exclude
    private String description;

    private String errorHash;

    private NotificationsStatus notificationsStatus;

    @ToString.Exclude
    private String testRunId;

    @ToString.Exclude
    private String testRunResultId;

    @JsonIgnore
    @Setter(AccessLevel.PUBLIC)
    private String organizationId;

    private String additionalData;

    @JsonIgnore
    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private AlertMetadata alertMetadata;

    @JsonIgnore
    @Setter(AccessLevel.PUBLIC)
    @ToString.Exclude
    private Rule rule;

    @ToString.Exclude
    private Platform platform;

    @ToString.Exclude
    private List<BlobStoreEntry> attachments;

    @ToString.Exclude
    private String alertMetadataInXmlFormat;

    @ToString.Exclude
    private String inboundMessage;

    /**
     * Unchecked cast: the type the caller assigns to picks T, and a mismatched subtype fails with
     * ClassCastException at the caller, not here.
     */
    @JsonIgnore
    public <T extends AlertMetadata> T getConcreteAlertMetadata() {
        return (T) alertMetadata;
    }

    @Override
    @JsonIgnore
    public String getEntityTitle() {
        return "ALERT";
    }

    /**
     * This alert as JSON, for logs; when it can't be serialized, the reason instead.
     */
    public String toJsonWithSupressingSerializationErrors() {
        // Any Exception, not only JSON ones, is turned into a message, so a failed serialization
        // does not throw from here.
        try {
            return jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (Exception ex) {
            return String.format("%s couldn't be serialized to JSON: %s", getClass().getSimpleName(), ex.getMessage());
        }
    }

    public String getRuleSubject() {
        // Null when no rule is attached; rule is not read from JSON, so it is present only when
        // code has set it.
        if (rule != null) {
            return rule.getSubject();
        } else {
            return null;
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        // A null cache means nothing was parsed yet or setAdditionalData dropped it; parsing fills
        // it once and later calls reuse it.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for Alert model.",
                    additionalData
                ),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields an empty AdditionalData instead of null, so getters on the
            // result can be called without a null check.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for Alert model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(Alert alert) {
        // Reads the raw field, not a getter, and overwrites any cached object with a fresh parse.
        alert.setDeserializedAdditionalData(deserializeAdditionalData(alert.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache first makes the next getDeserializedAdditionalData parse this new
        // string; otherwise it would return the object built from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the lazy getter, so with nothing cached the current string is parsed and
        // written back, and a null string becomes the JSON of an empty AdditionalData.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentId;

        private String systemId;

        private String consumerId;

        private String consumerName;

        private ConsumerType consumerType;

        private Set<String> labels;

        private List<ExternalIntegrationResult> externalIntegrationResults;

        private String alertIdForWhichNotificationsWereAlreadySent;

        /**
         * LinkedHashSet keeps labels in the order they appear in the JSON array.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setLabels(Set<String> labels) {
            this.labels = labels;
        }
    }

    @Getter
    @Setter
    @ToString
    public static class ExternalIntegrationResult implements Serializable {
        private String externalIntegrationId;

        private ExternalIntegrationType integrationType;

        private Date creationDate;

        private ExternalIntegrationResultStatus status;

        private String errorMessage;

        private String url;

        private Integer statusCode;

        private String email;

        public enum ExternalIntegrationResultStatus {
            SUCCESS,
            ERROR
        }
    }
}
