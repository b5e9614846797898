/*
 * Lists the kinds of build number tracked for a tenant, each constant carrying readable text that
 * getDescription returns.
 */
package com.garravan.irt.common.model.agenthistory;

public enum BuildVersionType {

    GLOBAL_BUILD_NUMBER("Global version of the whole tenant"),
    CLOUD_INTEGRATION_BUILD_NUMBER("Cloud Integration build number - version of the IS part related to CPI"),
    CLOUD_INTEGRATION_RUNTIME_BUILD_NUMBER("Cloud Integration runtime build number - version of CPI runtime"),
    INTEGRATION_ADVISOR_BUILD_NUMBER("Integration Advisor build number"),
    API_MANAGEMENT_BUILD_NUMBER("API Management build number");

    /**
     * Set once per constant; it is display text only and plays no part in equality or ordering.
     */
    private final String description;

    BuildVersionType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
