/*
 * Connects the audit cleaner job to Camel. Messages arriving on the seda channel of
 * Constants.CoreRoutes.AUDIT_CLEANER_ROUTE are logged with their jobRunId header and passed to run
 * on the auditCleanerJob bean. For ScheduledRouter it supplies the quartz scheduler metadata, the
 * organization's cron property looked up through PropertyMapper, and the default cron from
 * AuditCleanerJob. The repository qualified as auditCleanerIdempotentRepository is handed to the
 * superclass together with the Camel context.
 */
package com.garravan.irt.common.jobs.route;

import com.garravan.irt.common.jobs.AuditCleanerJob;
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
public class AuditCleanerRouter extends ScheduledRouter {

    private static final Logger log = LoggerFactory.getLogger(AuditCleanerRouter.class);

    /**
     * Order -1 and a quartz timer URI whose %s slot is where the cron expression goes.
     */
    private static final Constants.Route SCHEDULER_ROUTE = Constants.Route.of("auditCleanerSchedulerRoute", -1, "quartz://auditCleanerTimer?cron=%s");

    private final PropertyMapper propertyMapper;

    public AuditCleanerRouter(
        CamelContext camelContext,
        PropertyMapper propertyMapper,
        @Qualifier("auditCleanerIdempotentRepository") HazelcastIdempotentRepository idempotentRepository
    ) {
        super(camelContext, idempotentRepository);
        this.propertyMapper = propertyMapper;
    }

    @Override
    public void configure() throws Exception {
        // The route takes its id and startup order from the same seda metadata that names its
        // input channel.
        from(getSedaRouteMetadata().sourceChannel)
            .routeId(getSedaRouteMetadata().routeId)
            .startupOrder(getSedaRouteMetadata().order)
            .log(LoggingLevel.DEBUG, "Start doing auditCleanerJob: ${header.jobRunId}")
            .bean("auditCleanerJob", "run");
    }

    @Override
    public Property getCronExpressionProperty(String organizationId) {
        // The property name is the constant on AuditCleanerJob, and the lookup is scoped to one
        // organization id.
        return propertyMapper.getByOrganizationIdAndName(organizationId, AuditCleanerJob.CRON_EXPRESSION_PROPERTY);
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return AuditCleanerJob.CRON_EXPRESSION_DEFAULT_VALUE;
    }

    @Override
    public Constants.Route getSchedulerRouteMetadata() {
        return SCHEDULER_ROUTE;
    }

    @Override
    public Constants.Route getSedaRouteMetadata() {
        return Constants.CoreRoutes.AUDIT_CLEANER_ROUTE;
    }
}
