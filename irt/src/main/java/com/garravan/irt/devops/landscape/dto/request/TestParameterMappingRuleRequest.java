/*
 * Bundles a test value with one parameter mapping rule, a binary-landscape flag, and the source
 * agent id and system description; Lombok generates the accessors.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class TestParameterMappingRuleRequest {

    private String testValue;
    private ParameterMappingRule parameterMappingRule;

    private boolean binaryLandscape;

    private String sourceAgentId;
    private String sourceLandscapeItemSystemDescription;

}
