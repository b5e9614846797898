/*
 * Connects the template runner job to Camel. The route consumes the seda channel of
 * Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE, logs the jobRunId header and calls run on the
 * templateRunnerJob bean. For ScheduledRouter it returns quartz scheduler metadata, the
 * organization's schedulerCron property read through PropertyMapper, and a literal default cron.
 * Its idempotent repository is selected by the templateRunnerIdempotentRepository qualifier.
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
public class TemplateRunnerRouter extends ScheduledRouter {

    private static final Logger log = LoggerFactory.getLogger(TemplateRunnerRouter.class);

    /**
     * Scheduler route id, order -1, and a quartz URI with a %s slot for the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of("templateRunnerSchedulerRoute",
        -1, "quartz://templateRunnerTimer?cron=%s");

    private final PropertyMapper propertyMapper;

    public TemplateRunnerRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier("templateRunnerIdempotentRepository") HazelcastIdempotentRepository idempotentRepository
    ) {
        super(camelContext, idempotentRepository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("templateRunnerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // The property name schedulerCron is hard-coded, and the lookup is per organization id.
        return propertyMapper.getByOrganizationIdAndName(organizationId, "schedulerCron");
    }

    @Override
    public String getCronExpressionDefaultValue() {
        // Seconds-first cron fields: second 0, minute 0, hour 2, every day. The fallback therefore
        // runs daily at 02:00:00.
        return "0 0 2 * * *";
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE;
    }
}
