/*
 * Lists the kinds of organization progress events and maps a Platform to the PRO or CPI variant of
 * the agent-created, ticket-created, transport-created and transport-imported events. Each of the
 * four lookup methods returns null for any platform other than PRO and CPI, so callers must check
 * the result before use.
 */
package com.garravan.irt.service.organizationprogress.dto;

import com.garravan.irt.common.model.enumeration.Platform;

/**
 * Enum containing possible values of organization metrics events
 */
public enum OrganizationProgressEventType {

    SYSTEM_STARTED,
    PRO_AGENT_CREATED,
    CPI_AGENT_CREATED,
    PRO_AGENT_TEST_SUCCESSFUL,
    CPI_AGENT_TEST_SUCCESSFUL,
    TEST_CASE_CREATED,
    TEST_CASE_MIGRATED_FROM_PI_TO_CPI,
    TEST_RUN_CREATED,
    TEST_RUN_SUCCESSFUL,
    PRO_TICKET_CREATED,
    CPI_TICKET_CREATED,
    PRO_TRANSPORT_CREATED,
    CPI_TRANSPORT_CREATED,
    PRO_TRANSPORT_IMPORTED,
    CPI_TRANSPORT_IMPORTED,
    MIGRATION_REPORT,
    GROOVY_SCRIPT_TESTED,
    XSLT_MAPPING_TESTED_ON_GARRAVAN_TOOL,
    XSLT_MAPPING_TESTED_ON_IFLOW,
    IFLOW_UPDATED_FROM_IDE;

    public static OrganizationProgressEventType getAgentCreatedEventByPlatform(Platform platform) {
        // For example, CPI gives CPI_AGENT_CREATED, any other value falls to default and returns
        // null, and a null platform makes the switch throw NullPointerException.
        return switch (platform) {
            case PRO -> PRO_AGENT_CREATED;
            case CPI -> CPI_AGENT_CREATED;
            default -> null;
        };
    }

    public static OrganizationProgressEventType getTicketCreatedEventByPlatform(Platform platform) {
        return switch (platform) {
            case PRO -> PRO_TICKET_CREATED;
            case CPI -> CPI_TICKET_CREATED;
            default -> null;
        };
    }

    public static OrganizationProgressEventType getTransportCreatedEventByPlatform(Platform platform) {
        return switch (platform) {
            case PRO -> PRO_TRANSPORT_CREATED;
            case CPI -> CPI_TRANSPORT_CREATED;
            default -> null;
        };
    }

    public static OrganizationProgressEventType getTransportImportedEventByPlatform(Platform platform) {
        return switch (platform) {
            case PRO -> PRO_TRANSPORT_IMPORTED;
            case CPI -> CPI_TRANSPORT_IMPORTED;
            default -> null;
        };
    }
}
