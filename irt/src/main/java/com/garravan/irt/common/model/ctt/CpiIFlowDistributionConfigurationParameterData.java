/*
 * Pairs the metadata of one distribution configuration parameter with that parameter's value for
 * each integration flow, keyed by technical name. Lombok supplies the accessors and both
 * constructors.
 */
package com.garravan.irt.common.model.ctt;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiIFlowDistributionConfigurationParameterData implements Serializable {
    private CpiIFlowDistributionConfigurationParameterMetadata cpiIFlowDistributionConfigurationParameterMetadata;
    private Map<String, String> cpiIFlowTechnicalNameToValue;
}
