/*
 * Compares an expected property map with an actual one and returns readable difference messages.
 * Keys are matched case-insensitively through maps from each lower-cased key to its original
 * spelling. These index maps are built before the ignore rules are resolved and are kept in step
 * with the property maps whenever a key is removed. Ignored keys are dropped from both sides
 * before comparing. During the main loop each matched actual key is removed, so whatever remains
 * afterwards exists only in the actual map.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessagePropertiesComparisonService {

    private static final Logger log = LoggerFactory.getLogger(MessagePropertiesComparisonService.class);

    /**
     * The only-expected and different-values messages print the key as spelled in the expected
     * map; the only-actual message prints the actual map's spelling.
     */
    public static final String EXISTS_ONLY_IN_RECORDED_MSG_TEMPLATE = "Property %s was found only in the expected message.";
    public static final String EXISTS_ONLY_IN_TESTED_MSG_TEMPLATE = "Property %s was found only in the actual message.";
    public static final String DIFFERENT_VALUES_MSG_TEMPLATE = "Property %s has different values: '%s' (expected) and '%s' (actual).";

    public List<String> compareMessageProperties(
        Map<String, String> expectedMessageProperties,
        Map<String, String> actualMessageProperties,
        List<String> messagePropertyIgnoreExpressions
    ) {
        // All three arguments must be non-null. Both maps are copied here, so every removal below
        // changes only the copies and never the caller's maps.
        expectedMessageProperties = new HashMap<>(expectedMessageProperties);
        actualMessageProperties = new HashMap<>(actualMessageProperties);

        // If two keys differ only in case, the index keeps just one of them, whichever the HashMap
        // iteration reaches last, so only that spelling can be matched or removed.
        Map<String, String> lowCasedToNormalExpectedMessagePropertyKeyMap = createLowCasedToNormalKeyMap(expectedMessageProperties);
        Map<String, String> lowCasedToNormalActualMessagePropertyKeyMap = createLowCasedToNormalKeyMap(actualMessageProperties);

        Set<String> ignoredPropertyKeys = resolveIgnoredPropertyKeys(
            messagePropertyIgnoreExpressions,
            expectedMessageProperties,
            actualMessageProperties
        );

        removeIgnoredMessagePropertiesFromMaps(
            expectedMessageProperties,
            actualMessageProperties,
            lowCasedToNormalExpectedMessagePropertyKeyMap,
            lowCasedToNormalActualMessagePropertyKeyMap,
            ignoredPropertyKeys
        );

        List<String> existsOnlyInRecorded = new ArrayList<>();
        List<String> existsOnlyInTested = new ArrayList<>();
        List<String> differentValues = new ArrayList<>();

        // Example: expected {"Content-Type": "a"} and actual {"content-type": "b"} match through
        // "content-type" and differ in value, giving "Property Content-Type has different values:
        // 'a' (expected) and 'b' (actual)." StringUtils.equals treats two null values as equal.
        for (Map.Entry<String, String> recordedConfiguration : expectedMessageProperties.entrySet()) {
            if (!lowCasedToNormalActualMessagePropertyKeyMap.containsKey(recordedConfiguration.getKey().toLowerCase())) {
                existsOnlyInRecorded.add(String.format(EXISTS_ONLY_IN_RECORDED_MSG_TEMPLATE, recordedConfiguration.getKey()));
            } else {
                if (!StringUtils.equals(
                    recordedConfiguration.getValue(),
                    actualMessageProperties.get(lowCasedToNormalActualMessagePropertyKeyMap.get(recordedConfiguration.getKey().toLowerCase()))
                )) {
                    differentValues.add(String.format(
                        DIFFERENT_VALUES_MSG_TEMPLATE,
                        recordedConfiguration.getKey(),
                        recordedConfiguration.getValue(),
                        actualMessageProperties
                            .get(lowCasedToNormalActualMessagePropertyKeyMap.get(recordedConfiguration.getKey().toLowerCase()))
                    ));
                    // Both branches remove the matched key from the actual map and from its index;
                    // without this, the loop below would also report the key as found only in the
                    // actual message.
                    actualMessageProperties.remove(lowCasedToNormalActualMessagePropertyKeyMap.get(recordedConfiguration.getKey().toLowerCase()));
                    lowCasedToNormalActualMessagePropertyKeyMap.remove(recordedConfiguration.getKey().toLowerCase());
                } else {
                    actualMessageProperties.remove(lowCasedToNormalActualMessagePropertyKeyMap.get(recordedConfiguration.getKey().toLowerCase()));
                    lowCasedToNormalActualMessagePropertyKeyMap.remove(recordedConfiguration.getKey().toLowerCase());
                }
            }
        }

        for (Map.Entry<String, String> testedConfiguration : actualMessageProperties.entrySet()) {
            existsOnlyInTested.add(String.format(EXISTS_ONLY_IN_TESTED_MSG_TEMPLATE, testedConfiguration.getKey()));
        }

        // Messages are grouped in a fixed order: only in expected, then only in actual, then value
        // differences. Within each group the order follows HashMap iteration and is unspecified.
        List<String> differences = new ArrayList<>(existsOnlyInRecorded);
        differences.addAll(existsOnlyInTested);
        differences.addAll(differentValues);

        return differences;
    }

    private Map<String, String> createLowCasedToNormalKeyMap(Map<String, String> messagePropertiesMap) {
        Map<String, String> lowCasedToNormalKeyMap = new HashMap<>();
        for (String messagePropertyKey : messagePropertiesMap.keySet()) {
            lowCasedToNormalKeyMap.put(messagePropertyKey.toLowerCase(), messagePropertyKey);
        }
        return lowCasedToNormalKeyMap;
    }

    private Set<String> resolveIgnoredPropertyKeys(
        List<String> messagePropertyIgnoreExpressions,
        Map<String, String> expectedMessageProperties,
        Map<String, String> actualMessageProperties
    ) {
        Set<String> ignoredPropertyKeys = new HashSet<>();
        Set<String> ignoredPropertyPrefixes = new HashSet<>();
        ignoredPropertyPrefixes.addAll(Arrays.asList(IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES));
        ignoredPropertyPrefixes.addAll(messagePropertyIgnoreExpressions);

        // The check looks at the combined set, so "*" coming from either the defaults or the
        // caller ignores every key on both sides.
        if (ignoredPropertyPrefixes.contains("*")) {
            ignoredPropertyKeys.addAll(expectedMessageProperties.keySet());
            ignoredPropertyKeys.addAll(actualMessageProperties.keySet());
        } else {
            // Expressions are plain case-insensitive prefixes: "JMS" ignores both "jmsPriority"
            // and "JMSType".
            for (String ignoredPropertyPrefix : ignoredPropertyPrefixes) {
                for (String recordedProperty : expectedMessageProperties.keySet()) {
                    if (StringUtils.startsWithIgnoreCase(recordedProperty, ignoredPropertyPrefix)) {
                        ignoredPropertyKeys.add(recordedProperty);
                    }
                }
                for (String testedProperty : actualMessageProperties.keySet()) {
                    if (StringUtils.startsWithIgnoreCase(testedProperty, ignoredPropertyPrefix)) {
                        ignoredPropertyKeys.add(testedProperty);
                    }
                }
            }
        }

        // These fixed names are added under every rule. They need not occur in either map, because
        // the removal step checks for presence first.
        ignoredPropertyKeys.addAll(new HashSet<>(Arrays.asList(IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)));
        ignoredPropertyKeys.addAll(IntegrationConstants.ProTestingConstants.getQualifiedNamesOfDefaultCpiHttpHeaders());
        log.trace("Resolved ignored property keys: {}", ignoredPropertyKeys);

        return ignoredPropertyKeys;
    }

    /**
     * Removal is case-insensitive: each ignored key removes whatever spelling the index holds for
     * that side, and the property map and its index are updated together.
     */
    private void removeIgnoredMessagePropertiesFromMaps(
        Map<String, String> expectedMessageProperties,
        Map<String, String> actualMessageProperties,
        Map<String, String> lowCasedToNormalExpectedMessagePropertyKeyMap,
        Map<String, String> lowCasedToNormalActualMessagePropertyKeyMap,
        Set<String> ignoredPropertyKeys
    ) {
        for (String ignoredConfiguration : ignoredPropertyKeys) {
            if (lowCasedToNormalExpectedMessagePropertyKeyMap.containsKey(ignoredConfiguration.toLowerCase())) {
                expectedMessageProperties.remove(lowCasedToNormalExpectedMessagePropertyKeyMap.get(ignoredConfiguration.toLowerCase()));
                lowCasedToNormalExpectedMessagePropertyKeyMap.remove(ignoredConfiguration.toLowerCase());
            }
            if (lowCasedToNormalActualMessagePropertyKeyMap.containsKey(ignoredConfiguration.toLowerCase())) {
                actualMessageProperties.remove(lowCasedToNormalActualMessagePropertyKeyMap.get(ignoredConfiguration.toLowerCase()));
                lowCasedToNormalActualMessagePropertyKeyMap.remove(ignoredConfiguration.toLowerCase());
            }
        }
    }

}
