/*
 * Central registry of Camel route definitions, each pairing a route id, an order number and the
 * source endpoint URI the route consumes from. Endpoints use seda for in-memory queues,
 * hazelcast-seda for a queue held in Hazelcast, direct for synchronous in-thread calls, and quartz
 * for cron timers. Inside the URI, quartz cron expressions use + in place of spaces. Scheduler
 * entries either fix the cron in the URI or carry a %s placeholder where the expression goes.
 */
package com.garravan.irt.common.jobs;

public class Constants {

    /**
     * The annotation only silences a named inspection; SuppressWarnings has source retention and
     * no effect at runtime.
     */
    @SuppressWarnings("NotNullConstraintViolation")
    public static class CoreRoutes {

        /**
         * purgeWhenStopping=true makes the SEDA endpoint drop queued exchanges when it stops, so
         * pending work is discarded on shutdown instead of being processed later. The same option
         * recurs on the other seda routes.
         */
        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_ROUTE = Route.of(
            "testing/testingTemplateReportGenerationRoute",
            1,
            "seda:testingTemplateReportGenerationRoute?purgeWhenStopping=true"
        );

        /**
         * This is the only hazelcast-seda entry. transferExchange=true sends the whole exchange,
         * headers and properties included, instead of just the body.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_ROUTE = Route.of(
            "testing/testCaseReportGenerationRoute",
            2,
            "hazelcast-seda:testing/testRunsPreparedForReportGeneration?transferExchange=true"
        );

        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE = Route.of(
            "testing/testingTemplateReportGenerationFilteringRoute",
            5,
            "seda:testingTemplateReportsPreparedForFilteringBeforeReportGeneration?purgeWhenStopping=true"
        );

        public static final Route TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE = Route.of(
            "testing/testCaseReportGenerationFilteringRoute",
            6,
            "seda:testRunsPreparedForFilteringBeforeReportGeneration?purgeWhenStopping=true"
        );

        /**
         * A direct endpoint runs the route synchronously in the caller's thread with no queue,
         * which is why it carries no purge option.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE = Route.of(
            "testing/testCaseReportGenerationSplittingRoute",
            7,
            "direct:testCaseReportGenerationSplittingRoute"
        );

        public static final Route TESTING_RESULT_CLEANER_ROUTE = Route.of(
            "testing/testingResultCleanerRoute",
            8,
            "seda:preparedTestingResultCleanerRuns?purgeWhenStopping=true"
        );

        public static final Route TEMPLATE_RESULT_NOTIFIER_ROUTE = Route.of(
            "testingResultNotifierRoute",
            9,
            "seda:preparedTestingResultNotifierRuns?purgeWhenStopping=true"
        );

        public static final Route TEMPLATE_RUNNER_ROUTE = Route.of(
            "testing/templateRunnerRoute",
            11,
            "seda:preparedTemplateRunnerRuns?purgeWhenStopping=true"
        );

        /**
         * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week.
         * "0,30 * * * * ?" fires at seconds 0 and 30 of every minute, twice a minute.
         */
        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE = Route.of(
            "testing/testingTemplateReportGenerationSchedulerRoute",
            12,
            "quartz://testingTemplateReportGenerationTimer?cron=0,30+*+*+*+*+?"
        );

        /**
         * Fires at seconds 20 and 50. Together with the 0,30 and 10,40 timers, the three report
         * and comparison timers fire at distinct ten-second offsets within each half minute.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE = Route.of(
            "testing/testCaseReportGenerationSchedulerRoute",
            13,
            "quartz://testCaseReportGenerationTimer?cron=20,50+*+*+*+*+?"
        );

        public static final Route MESSAGE_COMPARISON_SCHEDULER_ROUTE = Route.of(
            "testing/messageComparisonSchedulerRoute",
            14,
            "quartz://messageComparisonTimer?cron=10,40+*+*+*+*+?"
        );

        /**
         * Fires every 15 seconds, at seconds 0, 15, 30 and 45 of each minute.
         */
        public static final Route TEST_RUNNER_MESSAGE_SENDER_SCHEDULER_ROUTE = Route.of(
            "testing/testRunnerMessageSenderSchedulerRoute",
            15,
            "quartz://testRunnerTimer?cron=0,15,30,45+*+*+*+*+?"
        );

        public static final Route IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE = Route.of(
            "testing/importTestCasesFromOldSystemRoute",
            16,
            "seda:importTestCasesFromOldSystemRoute?purgeWhenStopping=true"
        );

        public static final Route IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE = Route.of(
            "testing/importTestingTemplatesFromOldSystemRoute",
            17,
            "seda:importTestingTemplatesFromOldSystemRoute?purgeWhenStopping=true"
        );

        /**
         * Fires once a minute, at second 0.
         */
        public static final Route TEMP_MESSAGE_SCHEDULER_ROUTE = Route.of(
            "testing/tempMessageScheduleRouter",
            18,
            "quartz://tempMessageTimer?cron=0+*+*+*+*+?"
        );

        public static final Route TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE = Route.of(
            "testing/tempMessageTestRunResultsRoute",
            19,
            "seda:tempMessageTestRunResultsRoute?purgeWhenStopping=true"
        );

        public static final Route SUPPORT_TOOL_ALERTS_HANDLER_ROUTE = Route.of(
            "monitoring/supportToolAlertsHandlerRoute",
            20,
            "seda:supportToolAlertsHandlerRoute?purgeWhenStopping=true"
        );

        public static final Route SUPPORT_TOOL_REPROCESSING_ROUTE = Route.of(
            "monitoring/supportToolReprocessingRoute",
            21,
            "seda:supportToolReprocessingRoute?purgeWhenStopping=true"
        );

        /**
         * The URI is not a valid quartz endpoint until a cron expression replaces %s. The same
         * holds for the other %s timers.
         */
        public static final Route WS_POLLING_SCHEDULER_ROUTE = Route.of(
            "wsPollingScheduleRouter",
            22,
            "quartz://wsPollingTimer?cron=%s"
        );

        public static final Route WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE = Route.of(
            "wsPollingPrepareGlobalPollingRequestRoute",
            23,
            "seda:wsPollingPrepareGlobalPollingRequestRoute?purgeWhenStopping=true"
        );

        /**
         * concurrentConsumers=5 lets five threads take exchanges from this queue at once, so its
         * processing runs in parallel.
         */
        public static final Route WS_POLLING_GLOBAL_ROUTE = Route.of(
            "wsPollingGlobalRoute",
            24,
            "seda:wsPollingGlobalRoute?purgeWhenStopping=true&concurrentConsumers=5"
        );

        public static final Route CTT_SYNCHRONIZATION_SCHEDULER_ROUTE = Route.of(
            "cttSynchronizationSchedulerRouter",
            25,
            "quartz://cttSynchronizationTimer?cron=%s"
        );

        public static final Route CTT_SYNCHRONIZATION_FILTERING_ROUTE = Route.of(
            "cttSynchronizationFilteringRoute",
            26,
            "direct:cttSynchronizationFilteringRoute"
        );

        /**
         * Three consumers drain this queue in parallel.
         */
        public static final Route CTT_SYNCHRONIZATION_ROUTE = Route.of(
            "cttSynchronizationRoute",
            27,
            "seda:cttSynchronizationRoute?purgeWhenStopping=true&concurrentConsumers=3"
        );

        /**
         * concurrentConsumers=1 keeps a single consumer, so exchanges on this queue are handled
         * one at a time in arrival order. The same holds for the other single-consumer report
         * queues.
         */
        public static final Route OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE = Route.of(
            "operationMappingUsageReportPreparingRoute",
            28,
            "seda:operationMappingUsageReportPreparingRoute?purgeWhenStopping=true&concurrentConsumers=1"
        );

        public static final Route OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE = Route.of(
            "operationMappingUsageReportGenerationRoute",
            29,
            "seda:operationMappingUsageReportGenerationRoute?purgeWhenStopping=true&concurrentConsumers=1"
        );

        /**
         * "0 0/5 * * * ?" fires at second 0 of every fifth minute counted from minute 0: minutes
         * 0, 5, 10 and so on.
         */
        public static final Route MONITORING_SCHEDULER_ROUTE = Route.of(
            "monitoringSchedulerRoute",
            30,
            "quartz://monitoringSchedulerRouteTimer?cron=0+0/5+*+*+*+?"
        );

        public static final Route MONITORING_ROUTE = Route.of(
            "monitoringRoute",
            31,
            "seda:monitoringRoute?purgeWhenStopping=true"
        );

        public static final Route TICKET_REPORT_PREPARING_ROUTE = Route.of(
            "ticketReportPreparingRoute",
            32,
            "seda:ticketReportPreparingRoute?purgeWhenStopping=true&concurrentConsumers=1"
        );

        public static final Route TICKET_REPORT_GENERATION_ROUTE = Route.of(
            "ticketReportGenerationRoute",
            33,
            "seda:ticketReportGenerationRoute?purgeWhenStopping=true&concurrentConsumers=1"
        );

        public static final Route ALERTS_CLEANER_ROUTE = Route.of(
            "alertsCleanerRoute",
            34,
            "seda:alertsCleaner?purgeWhenStopping=true"
        );

        public static final Route MONITORED_MESSAGES_CLEANER_ROUTE = Route.of(
            "monitoredMessagesCleanerRoute",
            35,
            "seda:monitoredMessagesCleaner?purgeWhenStopping=true"
        );

        /**
         * "0 40 * * * ?" fires once an hour, at minute 40, second 0.
         */
        public static final Route METRICS_CLEANER_SCHEDULE_ROUTE = Route.of(
            "metricsCleanerSchedulerRoute",
            36,
            "quartz://metricsCleanerSchedulerRouteTimer?cron=0+40+*+*+*+?"
        );

        public static final Route METRICS_CLEANER_ROUTE = Route.of(
            "metricsCleanerRoute",
            37,
            "seda:metricsCleanerRoute?purgeWhenStopping=true"
        );

        public static final Route CTT_JOIN_SYNCHRONIZATION_ROUTE = Route.of(
            "cttJoinSynchronizationRoute",
            38,
            "direct:cttJoinSynchronizationRoute"
        );

        public static final Route PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE = Route.of(
            "partialTestCaseRunningSchedulerRouter",
            39,
            "quartz://partialTestCaseRunning?cron=%s"
        );

        public static final Route PARTIAL_TEST_CASE_RUNNING_ROUTE = Route.of(
            "partialTestCaseRunningRoute",
            40,
            "seda:partialTestCaseRunningRoute?purgeWhenStopping=true"
        );

        public static final Route SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE = Route.of(
            "sendRegressionMessageForTestRunsRoute",
            41,
            "direct:testing/sendRegressionTestMessageForTestRuns"
        );

        public static final Route AGENT_JMS_INTEGRATION_REFRESHER_SCHEDULER_ROUTE = Route.of(
            "agentJmsIntegrationRefresherSchedulerRoute",
            42,
            "quartz://partialTestCaseRunning?cron=30+*/5+*+*+*+?"
        );

        public static final Route AGENT_JMS_INTEGRATION_REFRESHER_ROUTE = Route.of(
            "agentJmsIntegrationRefresherRoute",
            43,
            "seda:checkAndRefreshJmsIntegrationRoute?purgeWhenStopping=true"
        );

        /**
         * Day of month is ? and day of week is *, the reverse of the other timers; Quartz needs
         * one of the two to be ?. It fires at second 0 of every fifth minute.
         */
        public static final Route CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE = Route.of(
            "testing/cpiIflowStatusUpdatingSchedulerRoute",
            44,
            "quartz://cpiIflowStatusUpdatingTimer?cron=0+*/5+*+?+*+*"
        );

        public static final Route CPI_IFLOW_STATUS_UPDATING_ROUTE = Route.of(
            "testing/cpiIflowStatusUpdatingRoute",
            45,
            "seda:testing/cpiIflowStatusUpdatingRoute?purgeWhenStopping=true"
        );

        public static final Route AUDIT_CLEANER_ROUTE = Route.of(
            "auditCleanerRoute",
            46,
            "seda:auditCleaner?purgeWhenStopping=true"
        );
    }

    /**
     * Immutable description of one route. The constructor is private so instances come only from
     * of, and the three fields are public final for direct reading.
     */
    public static class Route {

        /**
         * Ids mix prefixed forms such as "testing/..." or "monitoring/..." with unprefixed ones,
         * so compare them whole.
         */
        public final String routeId;
        /**
         * Across the constants the values are distinct and rise in declaration order.
         */
        public final int order;
        /**
         * Full endpoint URI the route consumes from, including its query options.
         */
        public final String sourceChannel;

        private Route(
            final String routeId, final int order, final String sourceChannel
        ) {
            this.routeId = routeId;
            this.order = order;
            this.sourceChannel = sourceChannel;
        }

        /**
         * Only forwards to the private constructor and validates nothing, so a null id or URI
         * passes straight through.
         */
        public static Route of(final String routeId, final int order, final String sourceChannel) {
            return new Route(routeId, order, sourceChannel);
        }
    }
}
