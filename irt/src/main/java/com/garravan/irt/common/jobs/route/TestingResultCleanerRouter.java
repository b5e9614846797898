/*
 * Connects the testing results cleaner job to Camel. configure reads from the seda channel in
 * Constants.CoreRoutes.TESTING_RESULT_CLEANER_ROUTE, logs each message's jobRunId header at debug
 * level and calls run on the bean named testingResultsCleanerJob. The scheduling overrides return
 * the quartz route metadata, the organization's cron property from PropertyMapper, and the default
 * expression. The property name and the default expression are both constants on
 * TestingResultsCleanerJob. The qualified Hazelcast repository and the Camel context are passed to
 * ScheduledRouter.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.TestingResultsCleanerJob;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TestingResultCleanerRouter extends ScheduledRouter {

    private static final Logger log = LoggerFactory.getLogger(TestingResultCleanerRouter.class);

    /**
     * Scheduler route id, order -1, and a quartz timer URI whose %s takes the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of("testingResultsCleanerSchedulerRoute", -1, "quartz://testingResultsCleanerTimer?cron=%s");

    private final PropertyMapper propertyMapper;

    public TestingResultCleanerRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier("testingResultCleanerIdempotentRepository") HazelcastIdempotentRepository idempotentRepository
    ) {
        super(camelContext, idempotentRepository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        // Source channel, route id and startup order all come from the one seda metadata entry.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("testingResultsCleanerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // Property name and default value both come from TestingResultsCleanerJob, so that class
        // is the place to change either one.
        return propertyMapper.getByOrganizationIdAndName(organizationId, TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return TestingResultsCleanerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.TESTING_RESULT_CLEANER_ROUTE;
    }
}
