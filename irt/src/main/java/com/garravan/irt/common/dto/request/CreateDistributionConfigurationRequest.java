/*
 * Request holder naming an agent, a source object and a base tracked object for a new distribution
 * configuration.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateDistributionConfigurationRequest {

    private String agentId;

    private String sourceObjectId;

    private String baseDistributionConfigTrackedObjectId;

}
