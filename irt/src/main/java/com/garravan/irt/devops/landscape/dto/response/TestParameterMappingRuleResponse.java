/*
 * Holds the test outcome for a parameter mapping rule, filled through setters.
 */
package com.garravan.irt.devops.landscape.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestParameterMappingRuleResponse {

    private String testTargetValue;

    private String queueNamesValidationMessage;

}
