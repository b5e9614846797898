/*
 * Holds comparison settings scoped by any mix of message, partner, test case and integration
 * object, and picks the best match for a given context. Key bundles the four scope fields with
 * value equality, so an entry is found only when its scope fields equal the probe's exactly, nulls
 * included. getMostSuitableComparisonSettings indexes a list by that key and probes fixed key
 * shapes from most to least specific.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString(callSuper = true)
public class ComparisonSettings extends AbstractEntity {

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class Key {
        private String message;
        private String partner;
        private String testCaseId;
        private String integrationObjectId;
    }

    private String message;
    private String partner;
    private String testCaseId;
    private String integrationObjectId;
    private String comparisonSettingsDataId;
    private String organizationId;
    private ComparisonSettingsData comparisonSettingsData;

    /**
     * Built anew from the four scope fields on each call, and kept out of JSON so it is neither
     * written nor read as a property.
     */
    @JsonIgnore
    public Key getComparisonSettingsKey() {
        return new Key(message, partner, testCaseId, integrationObjectId);
    }

    /**
     * Identity accessor, used as the value mapper when the lookup map is built.
     */
    @JsonIgnore
    public ComparisonSettings getSelf() {
        return this;
    }

    /**
     * Probe order: test case with object, then test case alone (both only when testCaseId is
     * non-null), then message+partner, partner, message, each with the object, then those three
     * without it. Example: message M, partner P, no test case, object I, entries (M,-,-,I) and
     * (-,P,-,-): the third probe hits (M,-,-,I). An all-null entry is never probed, so with no hit
     * the result is null.
     */
    public static ComparisonSettings getMostSuitableComparisonSettings(List<ComparisonSettings> comparisonSettingsList,
                                                                       String message, String partner,
                                                                       String testCaseId, String integrationObjectId) {
        Map<Key, ComparisonSettings> comparisonSettingsMap = Utils.buildMapFromList(comparisonSettingsList, ComparisonSettings::getComparisonSettingsKey, ComparisonSettings::getSelf);
        ComparisonSettings comparisonSettings = null;
        // Test-case probes leave message and partner null, so an entry scoped to a test case and
        // also to a message or partner never matches here.
        if (testCaseId != null) {
            // try to use case where test case id is specified
            comparisonSettings = comparisonSettingsMap.get(new Key(null, null, testCaseId, integrationObjectId));
            if (comparisonSettings != null) {
                return comparisonSettings;
            }
            comparisonSettings = comparisonSettingsMap.get(new Key(null, null, testCaseId, null));
            if (comparisonSettings != null) {
                return comparisonSettings;
            }
        }

        // At each level, partner-only scope is tried before message-only scope.
        comparisonSettings = comparisonSettingsMap.get(new Key(message, partner, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        comparisonSettings = comparisonSettingsMap.get(new Key(null, partner, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        comparisonSettings = comparisonSettingsMap.get(new Key(message, null, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        comparisonSettings = comparisonSettingsMap.get(new Key(null, null, null, integrationObjectId));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }

        // Object-specific probes are exhausted; from here entries not tied to any integration
        // object are tried.
        comparisonSettings = comparisonSettingsMap.get(new Key(message, partner, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        comparisonSettings = comparisonSettingsMap.get(new Key(null, partner, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        comparisonSettings = comparisonSettingsMap.get(new Key(message, null, null, null));
        if (comparisonSettings != null) {
            return comparisonSettings;
        }
        return null;
    }
}
