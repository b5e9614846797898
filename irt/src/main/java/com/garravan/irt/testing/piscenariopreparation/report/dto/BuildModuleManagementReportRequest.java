/*
 * Carries the agent id and a list of integration object ids for a module management report
 * request; validate checks only that the agent id is not blank and leaves the id list unchecked.
 */
package com.garravan.irt.testing.piscenariopreparation.report.dto;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class BuildModuleManagementReportRequest {

    private String agentId;
    private List<String> integrationObjectIds;

    public void validate() {
        Validator.requestValidator(false)
            .requireStringIsNotBlank(agentId, "Agent id is not defined");
    }
}
