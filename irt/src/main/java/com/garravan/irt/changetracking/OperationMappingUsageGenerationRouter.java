/*
 * Chains two Camel routes that build the operation mapping usage report. The preparing route calls
 * prepareOperationMappingUsageReport on the bean named "operationMappingUsageService", then
 * forwards the exchange to the generation route's source channel. The generation route calls
 * buildOperationMappingReport on the same bean. Channels, route ids and startup orders all come
 * from Constants.CoreRoutes.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OperationMappingUsageGenerationRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(OperationMappingUsageGenerationRouter.class);

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // The incoming body is copied into the header "generateOperationMappingUsageReportRequest"
        // before the bean runs. Camel replaces the body with a non-void bean method's return
        // value, so the header keeps the original request reachable for the later steps.
        from(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel).routeId(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting process for operation mapping usage report preparing.")
                .setHeader("generateOperationMappingUsageReportRequest", body())
                .bean("operationMappingUsageService", "prepareOperationMappingUsageReport")
                .to(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.sourceChannel).end();

        from(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.sourceChannel).routeId(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE.order)
                .log(LoggingLevel.DEBUG, log, "Starting process for operation mapping usage report generation.")
                .bean("operationMappingUsageService", "buildOperationMappingReport")
                .log(LoggingLevel.DEBUG, log, "Operation mapping usage excel report has been generated.");
    }
}
