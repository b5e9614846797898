/*
 * A serializable request bundling the per-configuration update entries with the agent that the
 * whole batch uses, with Lombok-generated accessors and toString.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import com.garravan.irt.common.model.Agent;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@ToString
public class UpdateTargetIFlowsFromDistributionConfigurationsRequest implements Serializable {

    private List<UpdateTargetIFlowsFromDistributionConfigurationRequestEntry> updateTargetIFlowsFromDistributionConfigurationEntries;
    private Agent agent;

}
