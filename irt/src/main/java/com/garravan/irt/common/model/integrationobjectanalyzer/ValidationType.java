/*
 * Seven kinds of check that a validation result can be tagged with.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

public enum ValidationType {
    TEST_WITHOUT_MODULES,
    SCENARIO_TYPE,
    DEFAULT_ADAPTER_MODULES,
    ICO_LOGGING,
    ICO_STAGING,
    CONFIGURED_MODULES,
    PARAMETER_GROUPS
}
