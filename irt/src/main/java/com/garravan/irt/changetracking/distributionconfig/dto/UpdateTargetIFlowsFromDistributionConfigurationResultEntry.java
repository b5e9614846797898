/*
 * Lombok-generated getters and setters hold the outcome for one distribution configuration: upload
 * and deployment error maps, the deployed iFlows and an overall error message.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Getter
@Setter
public class UpdateTargetIFlowsFromDistributionConfigurationResultEntry implements Serializable {

    private String cpiIFlowDistributionConfigurationId;
    private Map<String, String> targetIflowUploadErrorsMap;
    private Map<String, String> targetIflowDeploymentErrorsMap;
    private List<String> deployedIFlows;
    private String errorMessage;
}
