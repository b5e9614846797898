/*
 * Carries the input for a condition test: an expression of a given condition type, which is
 * checked against a test payload string.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Provides input parameters for condition-test service.
 */
@Setter
@Getter
@ToString
public class ConditionTestRequest {
    private String expression;
    private String testPayload;
    private ConditionType type;
}
