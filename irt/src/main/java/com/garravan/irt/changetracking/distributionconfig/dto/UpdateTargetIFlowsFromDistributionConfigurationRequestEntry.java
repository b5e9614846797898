/*
 * Lombok generates getters, setters and a toString for one entry of a target-iFlow update request.
 * The entry holds a distribution configuration id, an iFlow-name-to-package map, a source iFlow
 * and its package, the names to add and to update, and a slot for its result entry.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@Getter
@Setter
@ToString
public class UpdateTargetIFlowsFromDistributionConfigurationRequestEntry implements Serializable {

    private String cpiIFlowDistributionConfigurationId;
    private Map<String, String> iFlowNameToPackageNameMap;
    private String sourceIFlowName;
    private String sourceIFlowPackageName;
    private Set<String> iFlowNamesForAdding;
    private Set<String> iFlowNamesForUpdating;
    private UpdateTargetIFlowsFromDistributionConfigurationResultEntry resultEntry;
}
