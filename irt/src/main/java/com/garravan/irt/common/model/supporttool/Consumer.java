/*
 * Describes a consumer whose extra settings are kept twice: as a JSON string in additionalData and
 * as a lazily parsed AdditionalData cache. The getter parses the string on first use. Setting a
 * new string clears the cache. serializeAdditionalData() writes the cache back to the string, so
 * changes made to the parsed object must be followed by that call before the string is stored.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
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

import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true, of = {"name", "agentId", "consumerType", "organizationId"})
public class Consumer extends AbstractEntity {

    // This is the condition that AdditionalData falls back to for any consumer type other than
    // METRIC_CONSUMER.
    public static final String DEFAULT_CPI_CONDITION = "Status eq 'FAILED'";

    private String name;
    private String agentId;
    private Date creationDate;
    private String createdBy;
    private ConsumerType consumerType;
    @JsonIgnore
    private String organizationId;
    private String additionalData;
    // The cache is left out of JSON, so only the string form is written.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    private Agent agent;

    public AdditionalData getDeserializedAdditionalData() {
        // Null means either not parsed yet or cleared by setAdditionalData, so the next read
        // rebuilds the cache from the current string.
        if (deserializedAdditionalData == null) {
            Consumer.deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for Consumer model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh, empty AdditionalData rather than null.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();

        } catch (IOException ex) {
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for Consumer model.", serializedAdditionalData),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(Consumer consumer) {
        consumer.setDeserializedAdditionalData(deserializeAdditionalData(consumer.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first stops the getter from returning an object parsed from the
        // previous string.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // If the cache is empty, the getter parses the stored string first, so the call then
        // rewrites the same data.
        this.additionalData = Consumer.serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public Consumer getSelf() {
        return this;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private String condition;
        private List<ThresholdRule> thresholdRules;
        private Date lastRightBoundDate;
        private Platform platform;

        public String getConditionIfItIsNotMetricConsumer(ConsumerType consumerType) {
            // A POLLING_CONSUMER with no condition gets "Status eq 'FAILED'". A METRIC_CONSUMER
            // always gets null. A null type is treated as a non-metric type.
            if (!ConsumerType.METRIC_CONSUMER.equals(consumerType)) {
                return condition != null ? condition : DEFAULT_CPI_CONDITION;
            }
            return null;
        }

        public void setConditionIfItIsNotMetricConsumer(String condition, ConsumerType consumerType) {
            if (!ConsumerType.METRIC_CONSUMER.equals(consumerType)) {
                // Unlike the getter, this also replaces an empty string with the default. For
                // METRIC_CONSUMER the stored condition is left unchanged.
                this.condition = isNotEmpty(condition) ? condition : DEFAULT_CPI_CONDITION;
            }
        }
    }

}
