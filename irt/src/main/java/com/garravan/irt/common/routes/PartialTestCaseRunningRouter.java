/*
 * A single route that logs each message on the partial test-case channel, lets
 * partialTestCaseRunningService.getNeededPartOfMessages replace the body, and forwards the result
 * to the regression-message sending route.
 */
package com.garravan.irt.common.routes;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.*;

@Component
public class PartialTestCaseRunningRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(PartialTestCaseRunningRouter.class);

    @Override
    public void configure() throws Exception {
        // String.format builds the log text once, inserting the channel name; the ${body}
        // placeholder passes through unchanged and Camel resolves it for each message.
        from(PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel)
            .routeId(PARTIAL_TEST_CASE_RUNNING_ROUTE.routeId)
            .startupOrder(PARTIAL_TEST_CASE_RUNNING_ROUTE.order)
            .log(LoggingLevel.INFO, log, String.format("%s: ${body}", PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel))
            .bean("partialTestCaseRunningService", "getNeededPartOfMessages")
            .to(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);
    }

}
