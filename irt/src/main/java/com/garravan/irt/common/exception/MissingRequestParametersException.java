/*
 * Builds "parameter missing" error messages for request handling. One factory covers a single
 * named parameter, and two others join a name-to-type map into a comma-separated list after a
 * fixed prefix.
 */
package com.garravan.irt.common.exception;

import java.util.Map;

public class MissingRequestParametersException extends ApplicationException {

    public MissingRequestParametersException(String message) {
        super(message);
    }

    /**
     * The type comes before the name in the text: ("id", "path") gives "Required path parameter
     * 'id' is not present".
     */
    public static MissingRequestParametersException createForOneRequiredParameter(String parameterName, String parameterType) {
        return new MissingRequestParametersException(String.format("Required %s parameter '%s' is not present", parameterType, parameterName));
    }

    /**
     * Each entry is written as type, space, name. The order is the map's own iteration order, so a
     * LinkedHashMap keeps the order the caller inserted.
     */
    public static MissingRequestParametersException createForMultipleRequiredParameters(Map<String, String> parameterNameToParameterTypeMap) {
        StringBuilder errorMessage = new StringBuilder("Required parameters are not present, parameters list: ");
        for (Map.Entry<String, String> parameterNameToParameterTypeEntry : parameterNameToParameterTypeMap.entrySet()) {
            errorMessage
                .append(parameterNameToParameterTypeEntry.getValue())
                .append(" ")
                .append(parameterNameToParameterTypeEntry.getKey())
                .append(", ");
        }
        // Dropping the last two characters removes the trailing ", ", so {id=path, q=query} ends
        // "list: path id, query q". With an empty map the cut removes the ": " of the prefix
        // instead, leaving "...parameters list".
        return new MissingRequestParametersException(errorMessage.substring(0, errorMessage.length() - 2));
    }

    /**
     * Uses the same assembly and trailing-separator trim as the multiple-parameters factory,
     * including the empty-map case. Only the prefix differs: it says at least one of the listed
     * parameters is required.
     */
    public static MissingRequestParametersException createForAtLeastOneRequiredParameter(Map<String, String> parameterNameToParameterTypeMap) {
        StringBuilder errorMessage = new StringBuilder("At least one of required parameters must be present, parameters list: ");
        for (Map.Entry<String, String> parameterNameToParameterTypeEntry : parameterNameToParameterTypeMap.entrySet()) {
            errorMessage
                .append(parameterNameToParameterTypeEntry.getValue())
                .append(" ")
                .append(parameterNameToParameterTypeEntry.getKey())
                .append(", ");
        }
        return new MissingRequestParametersException(errorMessage.substring(0, errorMessage.length() - 2));
    }
}
