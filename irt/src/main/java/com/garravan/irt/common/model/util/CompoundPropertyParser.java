/*
 * Turns maps and DynamicProperty lists into one string of key/value pairs, and parses such strings
 * back. Pairs are joined with ';'. Plain properties split key from value with ':', while dynamic
 * configuration uses '#endK#', and its key is name + '#endKN#' + namespace. Every parsing method
 * goes through the three-argument parse, which rejoins pieces that lack a key separator, so a
 * value may contain ';'. The dynamic-configuration methods then split each key into name and
 * namespace.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.DynamicProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to parse properties that contains another properties.
 * <p>
 * For example: {@code key1:value1;key2:value2}
 * <p>
 * ; - {@link #COMMON_PROPERTY_SEPARATOR}
 * <p>
 * : - {@link #COMMON_PROPERTY_FIRST_LEVEL_SEPARATOR}
 * <p>
 * {@code #endKN#} - {@link #DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR}
 * <p>
 * Example, how to use this class for parser dynamic configuration:
 * <pre>
 * for (Entry<String, String> entry : CompoundPropertyParser.parsePropertiesMapUsingDCKeySeparator(string).entrySet()) {
 *     try {
 *         String[] split = entry.getKey().split(DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR);
 *
 *         System.out.println("name: " + split[0]);
 *         System.out.println("namespace: " + split[1]);
 *         System.out.println("value: " + entry.getValue());
 *     } catch (Exception ex) {
 *         throw new IllegalStateException("Unknown format for key: " + entry.getKey());
 *     }
 * }
 * </pre>
 *
 */
public class CompoundPropertyParser {

    private static final Logger log = LoggerFactory.getLogger(CompoundPropertyParser.class);

    public static final String COMMON_PROPERTY_SEPARATOR = ";";

    public static final String COMMON_PROPERTY_FIRST_LEVEL_SEPARATOR = ":";

    /**
     * Separates key from value in dynamic-configuration strings, in place of
     * COMMON_PROPERTY_FIRST_LEVEL_SEPARATOR.
     */
    public static final String DYNAMIC_CONFIGURATION_FIRST_LEVEL_SEPARATOR = "#endK#";

    public static final String DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR = "#endKN#";

    /**
     * Writes each entry as key, '#endK#', value, ';' in the map's iteration order, then drops the
     * final ';'. For example, a LinkedHashMap {a=1, b=2} gives "a#endK#1;b#endK#2". An empty map
     * returns null, not an empty string.
     */
    public static String compressPropertiesMapUsingDCKeySeparator(Map<String, String> properties) {
        StringBuilder compressedResultBuilder = new StringBuilder();

        for (Map.Entry<String, String> property : properties.entrySet()) {
            compressedResultBuilder.append(property.getKey()).append(DYNAMIC_CONFIGURATION_FIRST_LEVEL_SEPARATOR)
                                                             .append(property.getValue()).append(COMMON_PROPERTY_SEPARATOR);
        }
        if (compressedResultBuilder.length() > 0) {
            return compressedResultBuilder.substring(0, compressedResultBuilder.length() - 1);
        }

        return null;
    }

    /**
     * Builds each key as name + '#endKN#' + namespace and compresses through the method above.
     * Because a HashMap is used, the output order is not the list order, and a later property with
     * the same name and namespace replaces an earlier one. An empty list gives null.
     */
    public static String compressDynamicProperties(List<DynamicProperty> dynamicProperties) {
        Map<String, String> dynamicPropertyMap = new HashMap<>();

        for (DynamicProperty dynamicProperty : dynamicProperties) {
            dynamicPropertyMap.put(
                    String.format(
                            "%s%s%s",
                            dynamicProperty.getName(),
                            DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR,
                            dynamicProperty.getNamespace()
                    ),
                    dynamicProperty.getValue()
            );
        }

        return compressPropertiesMapUsingDCKeySeparator(dynamicPropertyMap);
    }

    public static Map<String, String> parse(String source) {
        return parse(source, COMMON_PROPERTY_SEPARATOR, COMMON_PROPERTY_FIRST_LEVEL_SEPARATOR);
    }

    public static Map<String, String> parsePropertiesMapUsingDCKeySeparator(String source) {
        return parse(source, COMMON_PROPERTY_SEPARATOR, DYNAMIC_CONFIGURATION_FIRST_LEVEL_SEPARATOR);
    }

    /**
     * Blank input gives an empty list. Each key is split on '#endKN#', and parts 0 and 1 become
     * name and namespace; any further parts are ignored.
     */
    public static List<DynamicProperty> parseDynamicConfigurationFully(String source) {
        if (StringUtils.isBlank(source)) {
            return new ArrayList<>();
        }

        List<DynamicProperty> result = new ArrayList<>();

        Map<String, String> partiallyParsedDC = parse(source, COMMON_PROPERTY_SEPARATOR, DYNAMIC_CONFIGURATION_FIRST_LEVEL_SEPARATOR);
        for (Map.Entry<String, String> entry : partiallyParsedDC.entrySet()) {
            String[] keyParts = entry.getKey().split(DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR);
            // A key with no '#endKN#', or with an empty namespace (split drops trailing empty
            // strings), has one part, so keyParts[1] throws. The entry is then kept after a logged
            // warning, with the whole key as name, an empty namespace and the error message as
            // value.
            try {
                result.add(
                        new DynamicProperty(keyParts[0], keyParts[1], entry.getValue())
                );
            } catch (IndexOutOfBoundsException ex) {
                String errorMessage = "Error occurred while parsing dynamic configuration: " + entry.getKey() + ". Illegal format.";
                log.warn(errorMessage, ex);
                result.add(
                        new DynamicProperty(
                                entry.getKey(),
                                "",
                                errorMessage
                        )
                );
            }
        }
        return result;
    }

    /**
     * Keys become namespace + '/' + name, so "host#endKN#ns" maps to "ns/host". Unlike
     * parseDynamicConfigurationFully, a malformed key aborts the whole call with
     * IllegalStateException. The result is a HashMap, so source order is lost.
     */
    public static Map<String, String> parseDynamicConfigurationForReport(String source) {
        log.debug("DynamicConfigurationForReport. Source string: {}", source);
        Map<String, String> temporaryResult = parsePropertiesMapUsingDCKeySeparator(source);
        log.debug("DynamicConfigurationForReport. After parsing: {}", temporaryResult);

        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, String> entry : temporaryResult.entrySet()) {
            String[] keyParts = entry.getKey().split(DYNAMIC_CONFIGURATION_SECOND_LEVEL_SEPARATOR);
            try {
                result.put(
                        keyParts[1] + "/" + keyParts[0],
                        entry.getValue()
                );
            } catch (IndexOutOfBoundsException ex) {
                log.error("Error occurred while parsing dynamic configuration: " + entry.getKey() + ". Illegal format.", ex);
                throw new IllegalStateException("Error occurred while parsing dynamic configuration: " + entry.getKey() + ". Illegal format.", ex);
            }
        }
        return result;
    }

    /**
     * Blank source gives an empty LinkedHashMap; otherwise keys keep their first-seen position and
     * a repeated key keeps its last value.
     */
    public static Map<String, String> parse(
            String source,
            String separator,
            String internalSeparator
    ) {
        if (StringUtils.isBlank(source)) {
            return new LinkedHashMap<>();
        }

        // String.split treats separator as a regular expression.
        List<String> items = Arrays.asList(source.split(separator));
        List<String> filteredItems = new ArrayList<>();

        // A piece without internalSeparator counts as part of the previous value and is glued back
        // with ';'. So "a:1;2;b:3" gives pieces a:1, 2, b:3, then a:1;2 and b:3, and the map
        // {a=1;2, b=3}. The first piece is always kept as is.
        for (String item : items) {
            if (filteredItems.isEmpty() || item.contains(internalSeparator)) {
                filteredItems.add(item);
            } else {
                String previousItem = filteredItems.remove(filteredItems.size() - 1);
                previousItem = previousItem + COMMON_PROPERTY_SEPARATOR + item;
                filteredItems.add(previousItem);
            }
        }

        Map<String, String> resultMap = new LinkedHashMap<>();

        for (String item : filteredItems) {
            // Only the text between the first and second internalSeparator becomes the value
            // ("a:1:2" gives a=1), and "a:" gives a with an empty value. An item made only of
            // separators, such as ":", splits to an empty array and is skipped.
            List<String> entry = Arrays.asList(item.split(internalSeparator));
            if (CollectionUtils.isNotEmpty(entry)) {
                resultMap.put(entry.get(0), entry.size() > 1 ? entry.get(1) : "");
            }
        }

        return resultMap;
    }
}
