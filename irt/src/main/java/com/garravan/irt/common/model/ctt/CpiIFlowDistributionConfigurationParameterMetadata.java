package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An externalized parameter of the source iFlow of a distribution configuration: its name and data
 * type, and whether the target iFlows take the source's value.
 */
@Data
@NoArgsConstructor
public class CpiIFlowDistributionConfigurationParameterMetadata implements Serializable {

    private String parameterName;

    private String dataType;

    private boolean inheritFromSource = true;

    public CpiIFlowDistributionConfigurationParameterMetadata(String parameterName, String dataType) {
        this.parameterName = parameterName;
        this.dataType = dataType;
    }
}
