/*
 * Message mapping functions with display names and a deprecation flag, plus a check that an edited
 * list of mapping objects adds no uses of deprecated functions. The check counts deprecated uses
 * per function in both the old and the new list, then compares the counts function by function.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum MessageMappingFunctions {
    MULTIPLY_BY_RANDOM_VALUE_FROM_RANGE("Multiply by random value from range", false),
    @Deprecated
    MULTIPLY_BY_INTEGER("Multiply by integer", true),
    GENERATE_VALUE_FROM_TEMPLATE("Generate value from template", false);

    private String name;
    /**
     * True only for MULTIPLY_BY_INTEGER; it decides which functions the counts include.
     */
    private boolean deprecated;

    MessageMappingFunctions(String name, boolean deprecated) {
        this.name = name;
        this.deprecated = deprecated;
    }

    /**
     * Return true if new message mapping objects doesn't contains more deprecated functions than old message mapping objects
     */
    public static boolean validateMessageMappingObjects(List<MessageMappingObject> oldObjects, List<MessageMappingObject> newObjects) {
        Map<MessageMappingFunctions, Integer> deprecatedFunctionToCountMapOld = getDeprecatedFunctionToCountMap(oldObjects);
        Map<MessageMappingFunctions, Integer> deprecatedFunctionToCountMapNew = getDeprecatedFunctionToCountMap(newObjects);
        // Only functions counted in the new list are checked, so keeping or removing deprecated
        // uses passes. For example, 2 old and 3 new uses of MULTIPLY_BY_INTEGER fails, while 2 and
        // 2 passes. Non-deprecated functions never affect the result.
        for (Map.Entry<MessageMappingFunctions, Integer> messageMappingFunctionsIntegerEntry : deprecatedFunctionToCountMapNew.entrySet()) {
            int oldCountOfDeprecatedFunctions = deprecatedFunctionToCountMapOld.getOrDefault(messageMappingFunctionsIntegerEntry.getKey(), 0);
            if (messageMappingFunctionsIntegerEntry.getValue() > oldCountOfDeprecatedFunctions) {
                return false;
            }
        }
        return true;
    }

    private static Map<MessageMappingFunctions, Integer> getDeprecatedFunctionToCountMap(List<MessageMappingObject> messageMappingObjects) {
        Map<MessageMappingFunctions, Integer> deprecatedFunctionToCountMap = new HashMap<>();
        // A null list counts as having no deprecated uses, so with a null old list any deprecated
        // use in the new list fails.
        if (messageMappingObjects == null) {
            return deprecatedFunctionToCountMap;
        }
        for (MessageMappingObject messageMappingObject : messageMappingObjects) {
            // An object whose function is null throws NullPointerException here.
            if (messageMappingObject.getMessageMappingFunction().isDeprecated()) {
                // Seeds the count at zero so the increment below always finds an entry.
                if (!deprecatedFunctionToCountMap.containsKey(messageMappingObject.getMessageMappingFunction())) {
                    deprecatedFunctionToCountMap.put(messageMappingObject.getMessageMappingFunction(), 0);
                }
                deprecatedFunctionToCountMap.put(
                    messageMappingObject.getMessageMappingFunction(),
                    deprecatedFunctionToCountMap.get(messageMappingObject.getMessageMappingFunction()) + 1
                );
            }
        }
        return deprecatedFunctionToCountMap;
    }

    public String getName() {
        return name;
    }

    public boolean isDeprecated() {
        return deprecated;
    }
}
