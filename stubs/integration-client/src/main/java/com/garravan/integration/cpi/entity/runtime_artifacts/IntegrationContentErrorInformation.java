// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationContentErrorInformation {

    private String errorMessage;
}
