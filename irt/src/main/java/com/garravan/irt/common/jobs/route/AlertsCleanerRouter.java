/*
 * Connects the alerts cleaner job to Camel. configure consumes from the seda channel named in
 * Constants.CoreRoutes.ALERTS_CLEANER_ROUTE, logs the jobRunId header at debug level and calls run
 * on the bean registered as alertsCleanerJob. The other overrides give ScheduledRouter three
 * things: the quartz scheduler route metadata, a per-organization cron property read through
 * PropertyMapper, and a fallback cron expression taken from AlertsCleanerJob. The Hazelcast
 * idempotent repository is picked by qualifier and passed straight to the superclass.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.jobs.AlertsCleanerJob;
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
public class AlertsCleanerRouter extends ScheduledRouter {

    private static final Logger log = LoggerFactory.getLogger(AlertsCleanerRouter.class);

    /**
     * Holds the scheduler route id, order -1, and a quartz endpoint whose cron value is left as a
     * %s format slot for the cron expression.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of("alertsCleanerSchedulerRoute",
        -1, "quartz://alertsCleanerTimer?cron=%s");

    private final PropertyMapper propertyMapper;

    public AlertsCleanerRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier("alertsCleanerIdempotentRepository") HazelcastIdempotentRepository idempotentRepository
    ) {
        super(camelContext, idempotentRepository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        // The source channel, route id and startup order all come from one seda metadata object,
        // so they cannot drift apart.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
            .bean("alertsCleanerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // The setting name is the constant declared on AlertsCleanerJob, and the lookup is scoped
        // to the given organization id.
        return propertyMapper.getByOrganizationIdAndName(organizationId, AlertsCleanerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return AlertsCleanerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.ALERTS_CLEANER_ROUTE;
    }
}
