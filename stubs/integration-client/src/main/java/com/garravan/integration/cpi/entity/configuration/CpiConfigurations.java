// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.configuration;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiConfigurations {

    private String apiManagementBuildNumber;

    private String cloudIntegrationBuildNumber;

    private String cloudIntegrationRunTimeBuildNumber;

    private String integrationAdvisorBuildNumber;

    private String tenantBuildNumber;
}
