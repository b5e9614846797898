/*
 * Static helpers for Camel scheduling. One rewrites a cron expression so that day-of-month and
 * day-of-week are not both set. The other empties the queue of the first registered endpoint whose
 * URI contains a given id.
 */
package com.garravan.irt.common.jobs.utils;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ValueHolder;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.spi.EndpointRegistry;
import org.apache.commons.lang3.StringUtils;

public class SchedulerUtils {

    public static String parseCronExpression(String cronExpression) {
        // Each single whitespace character splits, so doubled spaces shift the fields. Fewer than
        // six tokens throws ArrayIndexOutOfBoundsException.
        String[] splitted = cronExpression.split("\\s");

        // when both day-of-month and day-of-week are set, replace the wildcard one (day-of-week by default) with "?"
        if(!splitted[3].equals("?") && !splitted[5].equals("?")){
            // Example: "0 0 12 * * MON" becomes "0 0 12 ? * MON", and "0 0 12 1 * *" becomes "0 0
            // 12 1 * ?".
            if (splitted[3].equals("*") && !splitted[5].equals("*")) {
                splitted[3] = "?";
            } else {
                splitted[5] = "?";
            }
            return StringUtils.join(splitted, " ");
        }
        return cronExpression;
    }

    public static void purgeQueue(CamelContext camelContext, EndpointRegistry<? extends ValueHolder<String>> endpointRegistry, String sedaRouteId) {
        for (Map.Entry<? extends ValueHolder<String>, Endpoint> endpointEntry : endpointRegistry.entrySet()) {
            if (endpointEntry.getKey().get().contains(sedaRouteId)) {
                SedaEndpoint sedaEndpoint = camelContext.getEndpoint(endpointEntry.getKey().get(), SedaEndpoint.class);
                if (sedaEndpoint != null && sedaEndpoint.getQueue() != null) {
                    sedaEndpoint.purgeQueue();
                }
                // The loop stops at the first URI match, even when its queue was null and nothing
                // was purged.
                break;
            }
        }
    }
}
