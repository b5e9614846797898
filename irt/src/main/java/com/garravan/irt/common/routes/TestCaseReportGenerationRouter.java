/*
 * Generates test case reports for changed test runs, organization by organization. A scheduled
 * route, registered only when enabled, sends each active organization to the filtering route,
 * which fetches the changed test run ids. The splitting route admits each id through a
 * Hazelcast-backed idempotent consumer and hands it to the generation channel. A hazelcast-seda
 * consumer then builds the report and removes the id in doFinally. An id therefore stays stored
 * from admission until its build ends, so later scheduled runs skip a test run that is already
 * queued or being built.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TestCaseReportGenerationRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(TestCaseReportGenerationRouter.class);

    /**
     * Sets concurrentConsumers on the hazelcast-seda queue and defaults to 1, so by default each
     * consumer builds one report at a time.
     */
    private final int testCaseReportGenerationConcurrentConsumersLimit;
    /**
     * When false, only the scheduler route is left out, and the other three routes can still be
     * reached through their channels.
     */
    private final boolean enableScheduledTestCaseReportGeneration;
    private final HazelcastInstance hazelcastInstance;

    public TestCaseReportGenerationRouter(
        @Value("${irt.testing.test-case-report-generation-concurrent-consumers-limit:1}") int testCaseReportGenerationConcurrentConsumersLimit,
        @Value("${irt.testing.enable-scheduled-test-case-report-generation:true}") boolean enableScheduledTestCaseReportGeneration,
        HazelcastInstance hazelcastInstance
    ) {
        this.testCaseReportGenerationConcurrentConsumersLimit = testCaseReportGenerationConcurrentConsumersLimit;
        this.enableScheduledTestCaseReportGeneration = enableScheduledTestCaseReportGeneration;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {
        // Shared by name across the Hazelcast cluster. The splitting route adds testRunId keys and
        // the generation route removes them.
        IdempotentRepository testCaseReportGenerationIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "testCaseReportGenerationIdempotentRepository");
        if (enableScheduledTestCaseReportGeneration) {
            // Sets the organizationId header from each active organization's id, and later routes
            // and log lines read it from there.
            from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting scheduled process for test case report generation.")
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                    .setHeader("organizationId", simple("${body.id}"))
                    .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
                .end();
        }

        // The bean's result replaces the body. It must support size() and be splittable, because
        // the splitting route calls ${body.size()} on it and splits it.
        from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Test case report generation for organization ${header.organizationId}. Fetching and filtering test run ids")
            .bean("testCaseReportGenerationService", "fetchAndFilterChangedTestRunsForReportGeneration")
            .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel);

        // An empty collection produces no work. Each id is copied into the testRunId header. An id
        // already in the repository is dropped, and any other waits 50 ms, has its body reset to
        // the id and is sent to the generation route.
        from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.order)
            .choice()
                .when(simple("${body.size()} > 0"))
                    .log(LoggingLevel.DEBUG, log, "Found ${body.size()} test runs with updates. Excel report will be generated for test runs: ${body}")
                    .split(body())
                        .setHeader("testRunId", simple("${body}"))
                        .idempotentConsumer(simple("${header.testRunId}"), testCaseReportGenerationIdempotentRepository)
                            .log(LoggingLevel.DEBUG, log, "Adding test run ${header.testRunId} to the queue for report generation.")
                            .delay(50)
                            .setBody(simple("${header.testRunId}"))
                            .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.sourceChannel)
                        .end()
                    .end()
                .endChoice()
            .end();

        // The limit fills the %d, so a limit of 3 gives concurrentConsumers=3.
        // transferExchange=true carries headers with the body across the queue, which is how
        // testRunId and organizationId reach this route. doFinally removes testRunId whether
        // buildReport succeeds or throws, so the run can be admitted again.
        fromF("hazelcast-seda:testing/testRunsPreparedForReportGeneration?concurrentConsumers=%d&transferExchange=true", testCaseReportGenerationConcurrentConsumersLimit)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.order)
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Generating report for test run: ${header.testRunId} (organizationId: ${header.organizationId})")
                .bean("testCaseReportGenerationService", "buildReport")
                .log(LoggingLevel.DEBUG, log, "Report generation task finished for test run ${header.testRunId} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing test run entry ${header.testRunId} from idempotent repository.")
                .process(exchange -> testCaseReportGenerationIdempotentRepository.remove(
                    (String) exchange.getIn().getHeader("testRunId"))
                )
            .end();
    }
}
