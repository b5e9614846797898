// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DeleteAndUndeployIFlowResult {

    private boolean deleted;

    private String iflowName;

    private boolean undeployed;
}
