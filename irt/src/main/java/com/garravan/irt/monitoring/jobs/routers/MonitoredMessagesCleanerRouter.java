/*
 * Camel route builder for the cleaner job. It reads messages from the job's seda route and hands
 * each one to the monitoredMessagesCleanerJob bean's run method, logging the jobRunId header at
 * debug level. It gives the ScheduledRouter base class the per-organization cron property, the
 * default cron and the metadata for both the quartz scheduler route and the seda route. The
 * property name and the default value both come from the job's constants, so the two classes stay
 * in step.
 */
package com.garravan.irt.monitoring.jobs.routers;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.monitoring.jobs.MonitoredMessagesCleanerJob;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MonitoredMessagesCleanerRouter extends ScheduledRouter {

    /**
     * The %s in the quartz URI is filled with a cron expression, either from the organization's
     * property or from the default.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of("monitoredMessagesCleanerSchedulerRoute", -1, "quartz://monitoredMessagesCleanerTimer?cron=%s");

    private final PropertyDao propertyDao;

    public MonitoredMessagesCleanerRouter(CamelContext camelContext,
                                          @Qualifier("monitoredMessagesCleanerIdempotentRepository") HazelcastIdempotentRepository repository,
                                          PropertyDao propertyDao) {
        // The qualified Hazelcast idempotent repository is passed to the base class together with
        // the Camel context.
        super(camelContext, repository);
        this.propertyDao = propertyDao;
    }

    @Override
    public void configure() throws Exception {
        // The source channel, route id and startup order all come from the seda metadata returned
        // by getSedaRouteMetadata, so changing that constant changes all three at once.
        from(getSedaRouteMetadata().sourceChannel)
                .routeId(getSedaRouteMetadata().routeId)
                .startupOrder(getSedaRouteMetadata().order)
                .log(LoggingLevel.DEBUG, "Processing message task execution: ${header.jobRunId}")
                .bean("monitoredMessagesCleanerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        return propertyDao.getByOrganizationIdAndName(organizationId,
                MonitoredMessagesCleanerJob.CRON_EXPRESSION_PROPERTY, false
        );
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return MonitoredMessagesCleanerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.MONITORED_MESSAGES_CLEANER_ROUTE;
    }
}
