package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.Property;

import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Router of a scheduled job. The subclass declares the seda route that runs the job; this class
 * adds, per organization, a quartz route (id "schedulerRouteId-organizationId") that fires on the
 * organization's cron expression and hands the organization id to the seda route. The
 * idempotent repository lets one run through per organization and minute across the cluster.
 */
public abstract class ScheduledRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(ScheduledRouter.class);

    private final HazelcastIdempotentRepository idempotentRepository;

    protected ScheduledRouter(CamelContext camelContext, HazelcastIdempotentRepository idempotentRepository) {
        super(camelContext);
        this.idempotentRepository = idempotentRepository;
    }

    /**
     * The organization's stored cron expression, or null.
     */
    public abstract Property getCronExpressionProperty(String organizationId);

    public abstract String getCronExpressionDefaultValue();

    /**
     * Route id and quartz URI (with %s for the cron expression) of the scheduler routes.
     */
    public abstract Constants.Route getSchedulerRouteMetadata();

    /**
     * The route that runs the job.
     */
    public abstract Constants.Route getSedaRouteMetadata();

    /**
     * The stored cron expression, or the default one when none is stored, with "?" in the
     * wildcard day field (else day-of-week) when both day fields are set, as quartz requires.
     */
    public String getAndParseCronExpression(String organizationId) {
        Property cronExpressionProperty = getCronExpressionProperty(organizationId);
        String cronExpression = cronExpressionProperty != null && StringUtils.isNotBlank(cronExpressionProperty.getValue())
            ? cronExpressionProperty.getValue()
            : getCronExpressionDefaultValue();
        return SchedulerUtils.parseCronExpression(cronExpression.trim());
    }

    /**
     * Replaces the organization's scheduler route by one with the current cron expression.
     */
    public synchronized void resetScheduling(String organizationId) {
        cancelScheduling(organizationId);
        String cronExpression = getAndParseCronExpression(organizationId);
        try {
            getCamelContext().addRoutes(createSchedulerRouter(organizationId, cronExpression));
            log.info("Route {} is scheduled with cron expression {}", getSchedulerRouteId(organizationId), cronExpression);
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format("Error occurred while scheduling route %s: %s", getSchedulerRouteId(organizationId), ex.getMessage()), ex
            );
        }
    }

    /**
     * Stops and removes the organization's scheduler route; runs already handed to the job go on.
     */
    public synchronized void cancelScheduling(String organizationId) {
        String routeId = getSchedulerRouteId(organizationId);
        if (getCamelContext().getRoute(routeId) == null) {
            log.debug("Route with id {} doesn't exist", routeId);
            return;
        }
        try {
            getCamelContext().getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            if (!getCamelContext().removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
            log.info("Route {} is cancelled", routeId);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    private String getSchedulerRouteId(String organizationId) {
        return getSchedulerRouteMetadata().routeId + "-" + organizationId;
    }

    private RouteBuilder createSchedulerRouter(String organizationId, String cronExpression) {
        Constants.Route schedulerRoute = getSchedulerRouteMetadata();
        Constants.Route sedaRoute = getSedaRouteMetadata();
        String routeId = getSchedulerRouteId(organizationId);
        return new RouteBuilder() {
            @Override
            public void configure() {
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                // every organization gets its own quartz timer, named after the organization
                fromF(
                    StringUtils.replaceOnce(schedulerRoute.sourceChannel, "?", "-" + organizationId + "?"),
                    cronExpression.replaceAll("\\s", "+")
                )
                    .routeId(routeId)
                    .process(exchange -> exchange.getIn().setHeader("jobRunId",
                        String.format("%s-%s", organizationId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                    ))
                    .setHeader("organizationId").constant(organizationId)
                    .log(LoggingLevel.DEBUG, log, "Scheduled run of " + routeId + ", jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(header("jobRunId"), idempotentRepository)
                        .to(sedaRoute.sourceChannel)
                    .end();
            }
        };
    }
}
