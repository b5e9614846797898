/*
 * Holds the state of reprocessing one message: its id, a retry count, a retry limit, the start
 * time, a correlation id and an optional JSON string of extra data. The raw string in
 * additionalData is the form that is stored and serialized. The parsed AdditionalData sits in a
 * cache that is left out of JSON, is filled lazily by getDeserializedAdditionalData and is cleared
 * by setAdditionalData, so a new string is always parsed again. The static helpers turn Jackson
 * failures into the model's DataSerializationException and DataDeserializationException.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * Describes reprocess operation information such as message id, reprocess retries,
 * start date etc.
 *
 */
public class Reprocess extends AbstractEntity {

    /**
     * Default retry limit, also used as the starting value of Rule.maxReprocessRetries.
     */
    public static final int MAX_REPROCESS_RETRIES_DEFAULT = 3;

    private String msgId;
    private int retries;
    /**
     * Starts at 3 and changes only through the setter or JSON binding; nothing in this class
     * compares it with retries.
     */
    private int maxReprocessRetries = MAX_REPROCESS_RETRIES_DEFAULT;
    private Date startedDate;
    private String correlationId;
    /**
     * Raw JSON of AdditionalData, from which the cache below is filled.
     */
    private String additionalData;

    @JsonIgnore
    private String organizationId;

    /**
     * Parsed copy of additionalData; changes made to it are not written back to the string by this
     * class.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * If the JSON is malformed, this throws DataDeserializationException on every call, because
     * the cache stays null and parsing is tried again.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null && additionalData != null) {
            // Parses the raw string here. A null additionalData is not parsed and yields null,
            // unlike in Rule, which substitutes an empty object.
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Uses the inherited jsonMapper; the error message embeds the toString of the object that
     * failed.
     */
    public static String serializeAdditionalData(final AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for Reprocess model.", additionalData), ex
            );
        }
    }

    /**
     * Catching IOException also covers Jackson's JsonProcessingException, so every parse failure
     * leaves as DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(final String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for Reprocess model.", serializedAdditionalData), ex
            );
        }
    }

    /**
     * Reads the field directly rather than the getter, and stores the result in the cache.
     */
    public static void deserializeAdditionalData(final Reprocess reprocess) {
        reprocess.setDeserializedAdditionalData(deserializeAdditionalData(reprocess.additionalData));
    }

    /**
     * Clearing the cache first makes the next getDeserializedAdditionalData parse the new string;
     * without it the old parsed value would be returned.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public int getRetries() {
        return this.retries;
    }

    public int getMaxReprocessRetries() {
        return this.maxReprocessRetries;
    }

    public Date getStartedDate() {
        return this.startedDate;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public String getAdditionalData() {
        return this.additionalData;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    public void setMsgId(final String msgId) {
        this.msgId = msgId;
    }

    public void setRetries(final int retries) {
        this.retries = retries;
    }

    public void setMaxReprocessRetries(final int maxReprocessRetries) {
        this.maxReprocessRetries = maxReprocessRetries;
    }

    public void setStartedDate(final Date startedDate) {
        this.startedDate = startedDate;
    }

    public void setCorrelationId(final String correlationId) {
        this.correlationId = correlationId;
    }

    @JsonIgnore
    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    @JsonIgnore
    public void setDeserializedAdditionalData(final AdditionalData deserializedAdditionalData) {
        this.deserializedAdditionalData = deserializedAdditionalData;
    }

    /**
     * Calls getDeserializedAdditionalData, so printing can trigger parsing and can throw on
     * malformed additionalData.
     */
    public String toString() {
        return "Reprocess(" +
                "super=" + super.toString() +
                ", msgId=" + this.getMsgId() +
                ", retries=" + this.getRetries() +
                ", maxReprocessRetries=" + this.getMaxReprocessRetries() +
                ", startedDate=" + this.getStartedDate() +
                ", correlationId=" + this.getCorrelationId() +
                ", additionalData=" + this.getAdditionalData() +
                ", organizationId=" + this.getOrganizationId() +
                ", deserializedAdditionalData=" + this.getDeserializedAdditionalData() + ")";
    }

    public static class AdditionalData implements Serializable {
        private String agentId;
        private String rootAlertId;

        /**
         * The no-argument constructor lets jsonMapper.readValue create the object before it fills
         * the fields through the setters.
         */
        public AdditionalData() {
        }

        public String getAgentId() {
            return this.agentId;
        }

        public String getRootAlertId() {
            return this.rootAlertId;
        }

        public void setAgentId(final String agentId) {
            this.agentId = agentId;
        }

        public void setRootAlertId(final String rootAlertId) {
            this.rootAlertId = rootAlertId;
        }

        public String toString() {
            return "Reprocess.AdditionalData(agentId=" + this.getAgentId() + ", rootAlertId=" + this.getRootAlertId() + ")";
        }

        /**
         * Both fields are compared null-safely: two nulls are equal, and a null never equals a
         * non-null value.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AdditionalData)) return false;
            final AdditionalData other = (AdditionalData) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$agentId = this.getAgentId();
            final Object other$agentId = other.getAgentId();
            if (this$agentId == null ? other$agentId != null : !this$agentId.equals(other$agentId)) return false;
            final Object this$rootAlertId = this.getRootAlertId();
            final Object other$rootAlertId = other.getRootAlertId();
            if (this$rootAlertId == null ? other$rootAlertId != null : !this$rootAlertId.equals(other$rootAlertId)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AdditionalData;
        }

        @Override
        public int hashCode() {
            // Worked case: with both fields null, result = (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $agentId = this.getAgentId();
            result = result * PRIME + ($agentId == null ? 43 : $agentId.hashCode());
            final Object $rootAlertId = this.getRootAlertId();
            result = result * PRIME + ($rootAlertId == null ? 43 : $rootAlertId.hashCode());
            return result;
        }
    }
}
