package com.garravan.irt.common.util;

import java.util.Map;

/**
 * Defaults of the bot settings that an organization has not saved.
 */
public final class GarravanBotUtils {

    public static final boolean DEFAULT_ENABLE_GARRAVAN_BOT = false;

    public static final String DEFAULT_OPEN_AI_MODEL = "gpt-4o";

    /**
     * The default sampling temperature of the chat completions API.
     */
    public static final double DEFAULT_OPEN_AI_TEMPERATURE = 1.0;

    private GarravanBotUtils() {
    }

    /**
     * Puts the default of each bot setting that is missing (or null) in the map; stored values stay.
     */
    public static void enrichPropertiesWithDefaultValues(Map<String, Object> propertyMap) {
        putIfMissing(propertyMap, "enableGarravanBot", DEFAULT_ENABLE_GARRAVAN_BOT);
        putIfMissing(propertyMap, "openAiDefaultModel", DEFAULT_OPEN_AI_MODEL);
        putIfMissing(propertyMap, "openAiDefaultTemperature", DEFAULT_OPEN_AI_TEMPERATURE);
    }

    private static void putIfMissing(Map<String, Object> propertyMap, String name, Object defaultValue) {
        if (propertyMap.get(name) == null) {
            propertyMap.put(name, defaultValue);
        }
    }
}
