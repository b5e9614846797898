/*
 * Enumerates the named events that can be recorded, each with a human-readable title. A static
 * lookup groups the names by EventType, and EventType uses it to build its type-to-names mappings;
 * several types have no names and get an empty list.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum EventName {
    CREATED("Created"),
    CHANGED("Changed"),
    DELETED("Deleted"),
    IMPORT_TESTING_TEMPLATES("Import test suites"),
    IMPORT_TEST_CASES("Import test cases"),
    INTEGRATION_DIRECTORY_CONNECTION_TEST("Integration directory connection test"),
    JMS_FACTORY_ACCESS_TEST("JMS Factory access test"),
    JMS_QUEUE_ACCESS_TEST("JMS Queue access test"),
    JMS_SENDING_MESSAGE_TEST("JMS sending message test"),
    JMS_RECEIVING_MESSAGE_TEST("JMS receiving message test"),
    USER_LOGON("User logon"),
    USER_LOGON_FAILED("User logon failed"),
    USER_LOGOUT("User logout"),
    SAP_LOG_MODULE_ADDED("SAP Log Module added"),
    SAP_LOG_MODULE_REMOVED("SAP Log Module removed"),
    GARRAVAN_AGENT_MODULE_ADDED("Garravan Agent Module added"),
    GARRAVAN_AGENT_MODULE_REMOVED("Garravan Agent Module removed"),
    BI_AND_AM_LOGGING_ENABLED("BI and AM logging enabled"),
    ROLES_UPDATED("Roles updated"),
    PASSWORD_UPDATED("Password updated"),
    ACCOUNT_CREATED("Account created"),
    ACCOUNT_DEACTIVATION("Account deactivated"),
    ACCOUNT_DELETION("Account deleted"),
    LANDSCAPE_UPDATED("Landscape updated"),
    WEBHOOK_SUCCESSFUL("Webhook integration is successful"),
    WEBHOOK_FAILED("Webhook integration failed"),
    START_XSLT_PROCESSING("XSLT processing is started in the 'Garravan tool' mode");

    /**
     * Display text for the event; unlike the constant name it can contain spaces and quotes.
     */
    private final String title;

    EventName(String title) {
        this.title = title;
    }

    /**
     * A null eventType throws NullPointerException at the switch. A name can belong to more than
     * one type: JMS_QUEUE_ACCESS_TEST and JMS_SENDING_MESSAGE_TEST appear under both
     * AGENT_CONFIG_TEST and BOOTSTRAP. The returned lists are fixed-size or immutable, so callers
     * must copy one before adding to it.
     */
    public static List<EventName> getEventNameListByEventType(EventType eventType) {
        switch (eventType) {
            case AGENT_CONFIG_TEST:
                return Arrays.asList(INTEGRATION_DIRECTORY_CONNECTION_TEST, JMS_FACTORY_ACCESS_TEST, JMS_QUEUE_ACCESS_TEST,
                    JMS_SENDING_MESSAGE_TEST, JMS_RECEIVING_MESSAGE_TEST);
            case PI_MODULE_MANAGEMENT:
                return Arrays.asList(SAP_LOG_MODULE_ADDED, SAP_LOG_MODULE_REMOVED, GARRAVAN_AGENT_MODULE_ADDED, GARRAVAN_AGENT_MODULE_REMOVED);
            case PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE:
                return Collections.singletonList(BI_AND_AM_LOGGING_ENABLED);
            case BOOTSTRAP:
                return Arrays.asList(JMS_QUEUE_ACCESS_TEST, JMS_SENDING_MESSAGE_TEST);
            case OBJECT_LIFECYCLE:
                return Arrays.asList(CREATED, CHANGED, DELETED);
            case IMPORT_FROM_OLD_SYSTEM:
                return Arrays.asList(IMPORT_TESTING_TEMPLATES, IMPORT_TEST_CASES);
            case USER_MANAGEMENT:
                return Arrays.asList(ROLES_UPDATED, PASSWORD_UPDATED, ACCOUNT_CREATED, ACCOUNT_DEACTIVATION, ACCOUNT_DELETION);
            case DEV_OPS:
                return Collections.singletonList(LANDSCAPE_UPDATED);
            case WEBHOOK_INTEGRATION:
                return Arrays.asList(WEBHOOK_SUCCESSFUL, WEBHOOK_FAILED);
            // CONFIG_TEST, MESSAGE_CHANGE_LOG, AUTHENTICATION and IDE reach this branch and map to
            // an empty list, while USER_LOGON, USER_LOGON_FAILED, USER_LOGOUT and
            // START_XSLT_PROCESSING are not returned for any type.
            default:
                return Collections.emptyList();

        }

    }

    public String getTitle() {
        return title;
    }
}
