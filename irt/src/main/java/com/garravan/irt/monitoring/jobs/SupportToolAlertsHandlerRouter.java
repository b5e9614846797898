/*
 * Defines the Camel route that turns each scheduled trigger for the support-tool alerts job into a
 * call of that job's run method. It also supplies the scheduling metadata that ScheduledRouter
 * asks for. The cron property name and default value are taken from SupportToolAlertsHandlerJob,
 * so the job and this router always agree on them.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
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
public class SupportToolAlertsHandlerRouter extends ScheduledRouter {

    private static final Logger log = LoggerFactory.getLogger(SupportToolAlertsHandlerRouter.class);

    /**
     * Metadata for the Quartz timer route; the endpoint URI holds a %s placeholder that must be
     * filled with a cron expression before the URI can be used.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of(
        "supportToolAlertsHandlerScheduledRoute",
        -1,
        "quartz://supportToolAlertsHandlerTimer?cron=%s"
    );

    private final PropertyMapper propertyMapper;

    /**
     * The qualifier selects this job's own Hazelcast idempotent repository, which is passed on to
     * the base router.
     */
    public SupportToolAlertsHandlerRouter(
        CamelContext camelContext,
        @Qualifier("supportToolAlertsHandlerIdempotentRepository") HazelcastIdempotentRepository repository,
        PropertyMapper propertyMapper
    ) {
        super(camelContext, repository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() {
        // Consumes from the channel given by getSedaRouteMetadata and calls the bean named
        // supportToolAlertsHandlerJob, which is Spring's default bean name for
        // SupportToolAlertsHandlerJob, so renaming that class breaks this lookup at runtime.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("supportToolAlertsHandlerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, SupportToolAlertsHandlerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return SupportToolAlertsHandlerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.SUPPORT_TOOL_ALERTS_HANDLER_ROUTE;
    }
}
