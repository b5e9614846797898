/*
 * Carries the outcome of a transport validation: a validity flag plus error messages, built
 * through the two factories, the builder or the constructors.
 */
package com.garravan.irt.devops.transport.validation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransportValidationResult {

    private boolean valid;

    private List<String> validationErrors;

    public static TransportValidationResult valid() {
        return new TransportValidationResult(true, null);
    }

    public static TransportValidationResult invalid(List<String> validationErrors) {
        return new TransportValidationResult(false, validationErrors);
    }

    /**
     * Replaces a null list with an empty one on first read, so callers, including those holding a
     * valid() result, never see null.
     */
    public List<String> getValidationErrors() {
        if (validationErrors == null) {
            validationErrors = new ArrayList<>();
        }
        return validationErrors;
    }
}
