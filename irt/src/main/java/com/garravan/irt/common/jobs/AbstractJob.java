/*
 * Base for per-organization scheduled jobs driven by Camel routes. run wraps the subclass's
 * doInternal in start and finish logging and catches any exception. The scheduling methods read
 * each organization's enable property and tell the subclass's ScheduledRouter to reset or cancel
 * that organization's schedule. Status queries look up the scheduler route in the router's
 * CamelContext, compute the next run from the router's cron expression, and count in-flight
 * exchanges on the SEDA route.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.camel.Header;
import org.apache.camel.Route;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * Lombok generates a single constructor taking organizationDao, so every subclass must pass one
 * through super(...).
 */
@RequiredArgsConstructor
public abstract class AbstractJob implements Job {

    public static final String SMTP_HOST_PROPERTY = "smtpHost";

    public static final String SMTP_PORT_PROPERTY = "smtpPort";

    public static final String SMTP_USERNAME_PROPERTY = "smtpUsername";

    public static final String SMTP_PASSWORD_PROPERTY = "pwdSmtpPassword";

    public static final String EMAIL_INTEGRATION_ENABLED_PROPERTY = "emailIntegrationEnabled";

    public static final String MAIL_PROTOCOL_PROPERTY = "mailProtocol";

    public static final String SMTP_ENABLE_START_TLS_PROPERTY = "enableStartTLS";

    public static final String EMAIL_FROM_PROPERTY = "emailFrom";

    public static final String EMAIL_TO_PROPERTY = "emailTo";


    private final OrganizationDao organizationDao;

    /**
     * Camel binds the organizationId message header to this parameter. Any exception from
     * doInternal is logged with its stack trace and swallowed, so the caller never sees a failure,
     * and the finish line is logged only on success.
     */
    public void run(@Header("organizationId") String organizationId) {
        try {
            getLogger().info("Tid: {}. Starting {} job for organizationId {} at {}", Thread.currentThread().getId(), getJobTitle(), organizationId, new Date());
            doInternal(organizationId);
            getLogger().info("Tid: {}. Job {} is finished for organizationId {} at {}", Thread.currentThread().getId(), getJobTitle(), organizationId, new Date());
        } catch (Exception ex) {
            getLogger().error("Tid: {}. Job {}. Unexpected error occurred while processing job: {}. Stack trace: \n {}", Thread.currentThread().getId(), getJobTitle(), ex.getMessage(), ExceptionUtils.getStackTrace(ex));
        }
    }

    @Override
    public void resetScheduling() {
        // The per-organization overload catches its own exceptions, so one failing organization
        // does not stop the loop; an empty list does nothing.
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            resetScheduling(organizationId);
        }
    }

    @Override
    public void resetScheduling(String organizationId) {
        try {
            getLogger().debug("Tid: {}. Resetting scheduling for {}.", Thread.currentThread().getId(), getJobTitle());
            Property enableTaskProp = getEnableTaskProperty(organizationId);
            // The job counts as enabled only when the property exists and its value parses to
            // true, ignoring case. Null, blank, "false" or any other text such as "yes" takes the
            // cancel branch.
            if (enableTaskProp != null
                    && StringUtils.isNotBlank(enableTaskProp.getValue())
                    && Boolean.parseBoolean(enableTaskProp.getValue())) {
                getRouter().resetScheduling(organizationId);
            } else {
                getLogger().info("Tid: {}. {} job is disabled and will be cancelled if it is running.", Thread.currentThread().getId(), getJobTitle());
                getRouter().cancelScheduling(organizationId);
            }
        } catch (Exception ex) {
            getLogger().error("Cannot reset scheduling: ", ex);
        }
    }

    protected abstract Logger getLogger();

    @Override
    public boolean isScheduled(String organizationId) {
        // scheduler routes are registered per organization with the organization id as suffix
        Route schedulerRoute = getRouter().getCamelContext().getRoute(getRouter().getSchedulerRouteMetadata().routeId + "-" + organizationId);
        return schedulerRoute != null;
    }

    @Override
    public String getDelay(String organizationId) {
        Property enabledTaskProperty = getEnableTaskProperty(organizationId);
        // && binds tighter than ||, so the next run is computed if the route exists or if the
        // property is true, even before the route is registered. A cron or calculation failure is
        // logged and yields "", the same value a disabled job gets.
        if (isScheduled(organizationId) || enabledTaskProperty != null && Boolean.parseBoolean(enabledTaskProperty.getValue())) {
            try {
                return IrtUtils.calculateNextRun(getRouter().getAndParseCronExpression(organizationId));
            } catch (Exception ex) {
                getLogger().warn("Error occurred during fetching job delay: " + ex.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public int getInflightCount() {
        // Counts exchanges in flight on the router's SEDA route, looked up by the metadata route
        // id without the organization suffix that isScheduled adds.
        return getRouter()
                .getCamelContext()
                .getInflightRepository()
                .browse(getRouter().getSedaRouteMetadata().routeId)
                .size();
    }

    protected abstract ScheduledRouter getRouter();

    /**
     * May return null; both callers check for null before reading the value.
     */
    protected abstract Property getEnableTaskProperty(String organizationId);

    protected abstract void doInternal(String organizationId);
}
