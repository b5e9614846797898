package com.garravan.irt.changetracking.taggingrule.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Provides value-object of the condition-test result.
 */
@Setter
@Getter
public class ConditionTestResponse {
    /**
     * Stays false when evaluation fails, so check errorMessage before trusting it.
     */
    private boolean matchFound;
    private long duration;
    private String errorMessage;
}
