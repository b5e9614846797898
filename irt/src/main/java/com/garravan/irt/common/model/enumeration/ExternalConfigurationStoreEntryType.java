/*
 * Lists the kinds of entry kept in the external configuration store, from scenario mappings and
 * serialized modules to organization progress events.
 */
package com.garravan.irt.common.model.enumeration;

public enum ExternalConfigurationStoreEntryType {
    SCENARIO_MAPPING,
    SERIALIZED_MODULES,
    INT_OBJECT_UI_SETTINGS,
    INT_OBJECT_TEST_CONFIG,
    INT_OBJECT_REC_CONFIG,
    TESTING_TEMPLATE_RUN_MAPPING_CONFIG,
    ANONYMIZATION_VARIABLES,
    ENCODING_DETERMINATION_RULES,
    PI_TO_CPI_MIGRATION_CONFIG,
    ORGANIZATION_PROGRESS_EVENTS
}
