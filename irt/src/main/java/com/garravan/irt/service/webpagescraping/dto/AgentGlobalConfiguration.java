/*
 * Normalizes two comma-separated KEY=NN strings by laying the pairs they hold over fixed defaults
 * and storing the merged text back into the same fields; normalize() must be called explicitly,
 * since the setters keep raw text.
 */
package com.garravan.irt.service.webpagescraping.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgentGlobalConfiguration {

    // Matches comma-separated KEY=NN pairs
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("([^=]*)=(\\d{1,2}),?");

    private static final Map<String, String> defaultIcoStagingValues = new LinkedHashMap<>();

    private static final Map<String, String> defaultIcoLoggingValues = new LinkedHashMap<>();

    static {
        defaultIcoStagingValues.put("BI", "0");
        defaultIcoStagingValues.put("VI", "0");
        defaultIcoStagingValues.put("MS", "3");
        defaultIcoStagingValues.put("AM", "0");
        defaultIcoStagingValues.put("VO", "0");

        defaultIcoLoggingValues.put("BI", "0");
        defaultIcoLoggingValues.put("MS", "0");
        defaultIcoLoggingValues.put("AM", "0");
    }

    private String globalIcoStagingConfiguration;

    private String globalIcoLoggingConfiguration;

    public void normalize() {
        this.globalIcoStagingConfiguration = mergeWithDefaultValuesAndConvertToString(this.globalIcoStagingConfiguration, defaultIcoStagingValues);
        this.globalIcoLoggingConfiguration = mergeWithDefaultValuesAndConvertToString(this.globalIcoLoggingConfiguration, defaultIcoLoggingValues);
    }

    private String mergeWithDefaultValuesAndConvertToString(String globalConfiguration, Map<String, String> defaultValuesMap) {

        // Copying keeps the shared static defaults unmodified; LinkedHashMap keeps default keys
        // first in their order, with unknown keys appended.
        Map<String, String> globalConfigurationMap = new LinkedHashMap<>(defaultValuesMap);

        // Null or empty input stays null, so only a non-empty string gets the defaults filled in.
        if (StringUtils.isEmpty(globalConfiguration)) {
            return null;
        }

        Matcher matcher = KEY_VALUE_PATTERN.matcher(globalConfiguration);

        // An existing key is overwritten in place, e.g. logging input "MS=7" gives
        // "BI=0,MS=7,AM=0".
        while (matcher.find()) {
            globalConfigurationMap.put(matcher.group(1), matcher.group(2));
        }

        return globalConfigurationMap.entrySet().stream()
            .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
            .collect(Collectors.joining(","));
    }
}
