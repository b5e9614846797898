/*
 * Gathers configuration keys, their default values and message correlation prefixes, plus a helper
 * that builds connection settings from a string map. TEST_SYSTEM_PROPERTIES lists property names,
 * several of them taken from the cleaner job classes, so each of those names is defined only in
 * its job class. The nested WS class reads five fixed keys from a map and passes them by position
 * to ConnectionProperties.
 */
package com.garravan.irt.common.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.jobs.AlertsCleanerJob;
import com.garravan.irt.common.jobs.AuditCleanerJob;
import com.garravan.irt.common.jobs.TestingResultsCleanerJob;
import com.garravan.irt.monitoring.jobs.MonitoredMessagesCleanerJob;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Constants {

    public static final String SYSTEM_ID_PROPERTY = "systemId";

    public static final String DEFAULT_JMS_HOST_PROPERTY = "jmsHost";

    public static final String DEFAULT_JMS_PORT_PROPERTY = "jmsPort";

    public static final String AGENT_SYSTEM_JMS_TEMPLATE_POSTFIX = "AgentJmsTemplate";

    public static final String SECURED_PASS_STUB = "SECURED";

    public static final String TEST_RUN_LIFETIME_PERIOD_PROPERTY = "testRunLifeTimePeriod";

    /**
     * Default paired with TEST_RUN_LIFETIME_PERIOD_PROPERTY.
     */
    public static final int TEST_RUN_LIFETIME_PERIOD_DEFAULT_VALUE = 90;

    public static final String MAX_TESTING_PERIOD = "maxTestingPeriod";

    /**
     * Default paired with MAX_TESTING_PERIOD, which is zero.
     */
    public static final int MAX_TESTING_PERIOD_DEFAULT_VALUE = 0;

    public static final String TEST_RUN_TIMEOUT_PROPERTY = "testRunTimeout";

    /**
     * Default paired with TEST_RUN_TIMEOUT_PROPERTY.
     */
    public static final int TEST_RUN_TIMEOUT_PROPERTY_DEFAULT_VALUE = 1;

    public static final String SCENARIO_MAPPING_PAYLOAD_ID = "scenarioMappingPayloadId";

    public static final String ANONYMIZATION_VARIABLES_PAYLOAD_ID = "anonymizationVariablesPayloadId";

    /**
     * Arrays.asList returns a fixed-size list. Replacing an element with set works, but add or
     * remove throws UnsupportedOperationException. The field is not final, so the whole list can
     * be reassigned. Entries that refer to job class constants take their text from those classes.
     */
    public static List<String> TEST_SYSTEM_PROPERTIES = Arrays.asList(
        "transportCreatorCanApproveOwnTransports",
        "useBundledCsvReportGenerationStrategy",
        "enableSuccessfulMsg",
        "xiSenderSCVI",
        "useIndividualLandscapesByDefault",
        MAX_TESTING_PERIOD,
        "isScheduleTemplates",
        TEST_RUN_TIMEOUT_PROPERTY,
        "enableTemplateRunnerJob",
        "schedulerCron",
        TestingResultsCleanerJob.ENABLE_TASK_PROPERTY,
        TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY,
        TestingResultsCleanerJob.LIFETIME_PERIOD_PROPERTY,
        AlertsCleanerJob.ENABLE_ALERTS_CLEANER_TASK_PROPERTY,
        AlertsCleanerJob.CRON_EXPRESSION_PROPERTY,
        AlertsCleanerJob.ALERTS_LIFETIME_PERIOD_PROPERTY,
        AuditCleanerJob.AUDIT_TRACE_LIFETIME_PERIOD_PROPERTY,
        AuditCleanerJob.AUDIT_INFO_LIFETIME_PERIOD_PROPERTY,
        AuditCleanerJob.AUDIT_WARNING_LIFETIME_PERIOD_PROPERTY,
        AuditCleanerJob.AUDIT_ERROR_LIFETIME_PERIOD_PROPERTY,
        MonitoredMessagesCleanerJob.ENABLE_MONITORED_MESSAGES_CLEANER_TASK_PROPERTY,
        MonitoredMessagesCleanerJob.CRON_EXPRESSION_PROPERTY,
        "enableTemplateResultNotifierJob",
        "resultNotificationCron",
        "smtpHost",
        "smtpPort",
        "smtpUsername",
        "pwdSmtpPassword",
        "emailIntegrationEnabled",
        "mailProtocol",
        "enableStartTLS",
        "emailFrom",
        "emailTo",
        "supportToolAlertsHandlerTask",
        "enableSupportToolAlertsHandlerTask",
        "supportToolReprocessingTask",
        "enableSupportToolReprocessingTask",
        "enableChangesDetectionForCpiAgents",
        "emailsToNotifyAboutDetectedChanges"
    );

    /**
     * Groups the property keys read by prepareProperties.
     */
    public static class WS {
        public static final String DEFAULT_USERNAME_PROPERTY = "username";

        public static final String DEFAULT_PASSWORD_PROPERTY = "password";

        public static final String DEFAULT_HOST_PROPERTY = "host";

        public static final String DEFAULT_PORT_PROPERTY = "port";

        public static final String DEFAULT_PROTOCOL_PROPERTY = "protocol";

        /**
         * Passes the values in this order: username, password, host, port, protocol. A key that is
         * missing from the map becomes null in its position. The port is passed as the raw string
         * from the map, with no number parsing here.
         */
        public static ConnectionProperties prepareProperties(Map<String, String> properties) {
            return new ConnectionProperties(
                properties.get(DEFAULT_USERNAME_PROPERTY),
                properties.get(DEFAULT_PASSWORD_PROPERTY),
                properties.get(DEFAULT_HOST_PROPERTY),
                properties.get(DEFAULT_PORT_PROPERTY),
                properties.get(DEFAULT_PROTOCOL_PROPERTY)
            );
        }
    }

    /**
     * This prefix begins with the shorter prefix below, so a plain startsWith check against "IRT"
     * also matches correlation ids that carry this longer prefix. Code that must tell the two
     * apart has to test this prefix first.
     */
    public static final String CPI_CORRELATION_ID_PREFIX_WITH_CONFIDENTIAL_DATA = "IRT_conf";

    public static final String CPI_CORRELATION_ID_PREFIX_WITHOUT_CONFIDENTIAL_DATA = "IRT";
}
