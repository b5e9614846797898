/*
 * Generates test suite reports. A scheduled route walks the active organizations and asks a
 * filtering route for report ids whose data changed. Each id is then queued once for the
 * generation route. A Hazelcast idempotent repository keeps an id from being queued again while
 * its report is pending. The generation route removes the id when it finishes, whether it
 * succeeded or failed.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TestingTemplateReportGenerationRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateReportGenerationRouter.class);

    /**
     * Defaults to true. When false, the scheduler route is never built, but the filtering and
     * generation routes are still defined.
     */
    private final boolean enableScheduledTestSuiteReportGeneration;
    private final HazelcastInstance hazelcastInstance;

    public TestingTemplateReportGenerationRouter(
        @Value("${irt.testing.enable-scheduled-test-suite-report-generation:true}") boolean enableScheduledTestSuiteReportGeneration,
        HazelcastInstance hazelcastInstance
    ) {
        this.enableScheduledTestSuiteReportGeneration = enableScheduledTestSuiteReportGeneration;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() {
        // Created once in configure and captured by the generation route's processor, so the
        // filtering and generation routes share this instance and its Hazelcast-named store.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(
            hazelcastInstance,
            "testingTemplateReportGenerationIdempotentRepository"
        );

        if (enableScheduledTestSuiteReportGeneration) {
            // For each active organization, sets the organizationId header and clears the body, so
            // the filtering route receives a null filter.
            from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting scheduled process for test suite report generation.")
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                .setHeader("organizationId", simple("${body.id}"))
                .setBody(simple("${null}"))
                .to(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
                .end();
        }

        // An empty result skips the split. Each id is added to the repository when it arrives, and
        // an id already there is dropped. The 50 ms delay spaces out the hand-offs, so 20 new ids
        // take at least one second to queue.
        from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Fetching and filtering test suite report ids. Filter: ${body}")
            .bean("testingTemplateReportGenerationService", "fetchAndFilterChangedTestingTemplateReportIds")
            .choice()
                .when(simple("${body.size()} > 0"))
                    .log(LoggingLevel.DEBUG, log, "Found ${body.size()} test suite runs with updates. Excel report will be generated for test suite runs: ${body}")
                    .split(body())
                    .streaming()
                    .idempotentConsumer(simple("${body}"), repository)
                    .log(LoggingLevel.DEBUG, log, "Adding test suite run ${body} to the queue for report generation")
                    .delay(50L)
                    .to(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.sourceChannel)
                    .end()
                .end()
            .endChoice()
            .end();

        // The id is copied to a header before buildReport because that bean call may replace the
        // body. The finally block reads the header to remove the id from the repository even when
        // building fails, which lets a later filtering run queue it again. The header must hold a
        // String, or the cast fails.
        from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.order)
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Generating report for test suite run: ${body} (organizationId: ${header.organizationId})")
                .setHeader("testingTemplateReportId", simple("${body}"))
                .bean("testingTemplateReportGenerationService", "buildReport")
                .log(LoggingLevel.DEBUG, log, "Report generation task finished for test suite run ${header[testingTemplateReportId]} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing test suite run entry ${header[testingTemplateReportId]} from idempotent repository.")
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("testingTemplateReportId")))
            .end();
    }
}
