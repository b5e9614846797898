/*
 * Provides two routes that import data from the old system one element at a time. Each logs the
 * whole incoming body, splits it, and passes every element to a transferringService method:
 * importTestCasesFromOldSystem or importTestingTemplatesFromOldSystem.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IrtOldTransferringRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(IrtOldTransferringRouter.class);

    @Override
    public void configure() throws Exception {
        from(Constants.CoreRoutes.IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE.order)
                .log(LoggingLevel.INFO, log, "Import Test Cases from old system: ${body}")
                .split(body())
                .bean("transferringService", "importTestCasesFromOldSystem");

        from(Constants.CoreRoutes.IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE.order)
                .log(LoggingLevel.INFO, log, "Import Test Suites from old system: ${body}")
                .split(body())
                .bean("transferringService", "importTestingTemplatesFromOldSystem");
    }
}
