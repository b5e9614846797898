/*
 * Connects the template result notifier job to Camel. The route reads from the seda channel of
 * Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE, logs each jobRunId header at debug level
 * and invokes run on the templateResultNotifierJob bean. The scheduling overrides return quartz
 * metadata, a per-organization cron property named resultNotificationCron fetched through
 * PropertyMapper, and a literal fallback expression. The repository qualified as
 * testingResultNotifierIdempotentRepository goes to the superclass.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.jobs.Constants;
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
public class TemplateResultNotifierRouter extends ScheduledRouter {
    private static final Logger log = LoggerFactory.getLogger(TemplateResultNotifierRouter.class);

    /**
     * Ids and timer name use the testingResultNotifier prefix, and the %s in the quartz URI is the
     * slot for the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of(
        "testingResultNotifierSchedulerRoute",
        -1,
        "quartz://testingResultNotifierTimer?cron=%s"
    );

    private final PropertyMapper propertyMapper;

    public TemplateResultNotifierRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier(value = "testingResultNotifierIdempotentRepository") HazelcastIdempotentRepository idempotentRepository) {
        super(camelContext, idempotentRepository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("templateResultNotifierJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // The property name is a string literal here, not a constant from a job class, so any
        // rename has to be made in this line.
        return propertyMapper.getByOrganizationIdAndName(organizationId, "resultNotificationCron");
    }

    @Override
    public String getCronExpressionDefaultValue() {
        // Six-field cron with seconds first: second 0, minute 0, hour 6, any day. This fallback
        // therefore fires once a day at 06:00:00.
        return "0 0 6 * * *";
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE;
    }
}
