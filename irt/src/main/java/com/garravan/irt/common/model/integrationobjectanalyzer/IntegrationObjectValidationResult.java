/*
 * Holds the result of one integration-object check: which kind of check ran, its severity and an
 * optional message. A plain serializable bean with Lombok accessors.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public class IntegrationObjectValidationResult implements Serializable {

    private ValidationType validationType;

    /**
     * Any constructor that does not take a severity leaves this at INFORMATION.
     */
    private Severity severity = Severity.INFORMATION;

    private String message;

    public IntegrationObjectValidationResult(ValidationType validationType) {
        this.validationType = validationType;
    }

    /**
     * Leaves validationType and message null; severity keeps its INFORMATION default.
     */
    public IntegrationObjectValidationResult() {
        //empty constructor
    }

    public IntegrationObjectValidationResult(ValidationType validationType, Severity severity, String message) {
        this.validationType = validationType;
        this.severity = severity;
        this.message = message;
    }
}
