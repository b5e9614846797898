/*
 * Keeps a shared comparison configuration whose settings are stored as the JSON string
 * additionalData and read through a cached AdditionalData object parsed from it on first access.
 * Setting the string drops the cache, so the next read parses the new value. Edits made to the
 * cached object reach the string only when serializeAdditionalData() is called afterwards; until
 * then the persisted string and the object differ. The AdditionalData getters replace null fields
 * with defaults and keep them. Because serialization goes through those getters, the written JSON
 * holds the defaults explicitly.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A shared comparison configuration: its title and settings (in the additional data), and, as the
 * lookups fill them, the messages, partners, test cases and integration objects it applies to.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ComparisonSettingsData extends AbstractEntity {

    private String organizationId;

    private String title;

    private Platform platform;

    private Date creationDate;

    private List<String> messages;

    private List<String> partners;

    private List<TestCaseShortInfo> testCases;

    private List<IntegrationObjectShortInfo> integrationObjects;

    /**
     * This JSON string is the persisted form of the settings.
     */
    @ToString.Exclude
    private String additionalData;

    /**
     * Parsed form of additionalData, built on first access and kept out of JSON output.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        // A null string parses to an empty AdditionalData, so after this call the cache is never
        // null.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache is what makes the getter re-parse; without it, the settings from the
        // old string would still be returned.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            // Uses the shared static mapper from AbstractEntity.
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for ComparisonSettingsData model.", additionalData), ex
            );
        }
    }

    /**
     * A null string yields an empty AdditionalData rather than null.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // Only a null string takes the empty-object branch; malformed JSON ends in
            // DataDeserializationException.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for ComparisonSettingsData model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(ComparisonSettingsData comparisonSettingsData) {
        // Reads the field directly rather than the getter, so it always re-parses, even when a
        // cached object exists.
        comparisonSettingsData.setDeserializedAdditionalData(deserializeAdditionalData(comparisonSettingsData.additionalData));
    }

    /**
     * Writes the cached object back to the string; call after editing getDeserializedAdditionalData.
     */
    public void serializeAdditionalData() {
        // Going through the getter makes an unparsed string parse first. A null string is
        // therefore written back as the JSON of an empty AdditionalData instead of staying null.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private CompareType comparisonStrategyType;
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        private String itemIgnoreExpressions;
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;
        private boolean useExpectedMessageEncodingDuringComparison;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        private boolean ignoreXmlAttributes;
        private boolean trimWhitespacesInXmlBeforeComparison;
        private boolean testWithMockData;
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        private Set<String> runStepsFilter;
        private boolean useOnlyFinishingRunSteps;
        private boolean testIFlowChain;
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        private boolean validateReceiverIntegration;

        /**
         * EXCLUDE_RUN_STEPS when not set.
         */
        public RunStepsSelectionStrategy getRunStepsSelectionStrategy() {
            // The default is stored in the field, so the next serialization records
            // EXCLUDE_RUN_STEPS explicitly.
            if (runStepsSelectionStrategy == null) {
                runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            }
            return runStepsSelectionStrategy;
        }

        /**
         * Never null; an empty set is created and kept on first access.
         */
        public Set<String> getRunStepsFilter() {
            if (runStepsFilter == null) {
                // Returning the stored set lets callers add entries that persist on the next
                // serialization.
                runStepsFilter = new HashSet<>();
            }
            return runStepsFilter;
        }

        public List<CollectionItemIdentificationRule> getCollectionItemIdentificationRules() {
            // As with the run steps filter, the list is created once and kept, so additions to the
            // returned list stick.
            if (collectionItemIdentificationRules == null) {
                collectionItemIdentificationRules = new ArrayList<>();
            }
            return collectionItemIdentificationRules;
        }

        public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
            // Lazily created and kept like the other lists, so callers can add to it.
            if (additionalMessagePropertiesToSendWithTestMessage == null) {
                additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
            }
            return additionalMessagePropertiesToSendWithTestMessage;
        }

        /**
         * Rules as "xpathToCollection->relativePathToElement".
         */
        @JsonIgnore
        public List<String> getCollectionItemIdentificationExpressionsStrings() {
            // For example, a rule with collection "/order/items" and element "id" yields
            // "/order/items->id".
            return getCollectionItemIdentificationRules().stream()
                .map(rule -> String.format("%s->%s", rule.getXpathToCollection(), rule.getRelativePathToElement()))
                .collect(Collectors.toList());
        }

        /**
         * Appends the expressions to the ";"-separated ignore lists, skipping blank ones and ones
         * already listed.
         */
        public void addToIgnoreList(List<String> ignoreItemExpressions, List<String> ignoreMessagePropertyExpressions) {
            itemIgnoreExpressions = addExpressions(itemIgnoreExpressions, ignoreItemExpressions);
            messagePropertiesIgnoreExpressions = addExpressions(messagePropertiesIgnoreExpressions, ignoreMessagePropertyExpressions);
        }

        private static String addExpressions(String expressions, List<String> newExpressions) {
            // A null or empty list leaves the current string unchanged, even when it is null.
            if (CollectionUtils.isEmpty(newExpressions)) {
                return expressions;
            }
            // LinkedHashSet drops duplicates and keeps existing entries ahead of the new ones.
            Set<String> mergedExpressions = new LinkedHashSet<>();
            if (StringUtils.isNotBlank(expressions)) {
                // Existing entries are trimmed, and the empty parts left by stray separators are
                // dropped.
                Arrays.stream(expressions.split(";")).map(String::trim).filter(StringUtils::isNotEmpty).forEach(mergedExpressions::add);
            }
            newExpressions.stream().filter(StringUtils::isNotBlank).map(String::trim).forEach(mergedExpressions::add);
            // For example, "a; b;" merged with ["b", " c ", " "] gives "a;b;c": " b" trims to the
            // duplicate "b", " c " becomes "c", and the blank entry is skipped.
            return String.join(";", mergedExpressions);
        }
    }

    /**
     * A test case the configuration applies to, shown by id and title.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestCaseShortInfo implements Serializable {

        private String id;

        private String title;
    }

    /**
     * An integration object the configuration applies to, shown by id and title.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntegrationObjectShortInfo implements Serializable {

        private String id;

        private String title;
    }
}
