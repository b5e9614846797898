// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiExternalConfiguration {

    private String dataType;

    private String parameterKey;

    private String parameterValue;

    public CpiExternalConfiguration(String parameterKey, String parameterValue, String dataType) {
        this.parameterKey = parameterKey;
        this.parameterValue = parameterValue;
        this.dataType = dataType;
    }
}
