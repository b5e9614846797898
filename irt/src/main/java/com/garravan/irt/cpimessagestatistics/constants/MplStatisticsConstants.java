/*
 * Holds shared constants for retrieving message processing logs from a CPI agent. These are a GMT
 * timestamp format, filter templates that select terminal or retry statuses, and the fields
 * requested per log. They also include log message templates, the page size for batched fetches
 * and the quartz route definition that triggers the scheduler. All members are static and the
 * class cannot be instantiated.
 */
package com.garravan.irt.cpimessagestatistics.constants;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class MplStatisticsConstants {

    private MplStatisticsConstants() {
    }

    /**
     * FastDateFormat is thread-safe, so this one instance can be shared across threads. It renders
     * timestamps in GMT with millisecond precision and a literal T between date and time.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"));
    public static final String UTC = "UTC";
    public static final String RESPONSE_MPL_FIELDS = "IntegrationFlowName,Status,CustomStatus,LogStart,LogEnd,Sender,Receiver";
    public static final String UPDATE = "UPDATE";
    public static final String INSERT = "INSERT";
    public static final String CONTENT_TYPE_CSV = "text/csv";
    public static final String CONTENT_DISPOSITION = "Content-disposition";
    /**
     * The two %s slots are filled in order with the window start and end. Because LogEnd ge makes
     * the start inclusive and lt makes the end exclusive, consecutive windows that share a
     * boundary neither overlap nor leave a gap.
     */
    public static final String FILTER = String.join(
        StringUtils.SPACE,
        "(Status eq 'COMPLETED' or",
        "Status eq 'FAILED' or",
        "Status eq 'ESCALATED' or",
        "Status eq 'CANCELLED' or",
        "Status eq 'ABANDONED' or",
        "Status eq 'RETRY')",
        "and",
        "(LogEnd ge datetime'%s')",
        "and",
        "(LogEnd lt datetime'%s')"
    );
    public static final String NO_AVAILABLE_MSGS_FOR_CPI = "no available messages for cpi agent %s";
    public static final String FAILED_TO_FETCH_MSGS = "failed to fetch messages from agent %s";
    public static final String NO_NEW_MESSAGES = "there are no new mpls agent %s";
    /**
     * Expects one string followed by two integers, in that order, because the last two slots are
     * %d.
     */
    public static final String RETRIEVAL_OPERATION_OF_MSGS_EXCEEDED_THE_LIMIT =
        "retrieval operation processed at %s found %d messages that exceeds the fetch limit %d, older messages will be skipped";
    /**
     * Uses the same status clause as FILTER but has no LogEnd bounds, so it has no placeholders
     * and matches logs of any age.
     */
    public static final String FILTER_FOR_INITIALIZATION = String.join(
        StringUtils.SPACE,
        "(Status eq 'COMPLETED' or",
        "Status eq 'FAILED' or",
        "Status eq 'ESCALATED' or",
        "Status eq 'CANCELLED' or",
        "Status eq 'ABANDONED' or",
        "Status eq 'RETRY')"
    );
    /**
     * Page size that MplRetrievalExecutor uses for each parallel request.
     */
    public static final int MESSAGE_PROCESSING_LOG_THRESHOLD = 1000;

    public static class CoreRoutes {

        /**
         * This quartz cron fires at second zero of every fifth minute. The plus signs stand for
         * spaces inside the endpoint URI.
         */
        public static final Route MPL_STATS_CONFIG_ROUTE = Route.of(
            "cpi-message-statistics/mplStatisticsSchedulerRoute",
            47,
            "quartz://messageProcessingLogsTimer?cron=0+0/5+*+*+*+?"
        );
    }

    /**
     * Immutable holder for a route's id, order and source endpoint. Instances are created only
     * through of.
     */
    public static class Route {

        public final String routeId;
        public final int order;
        public final String sourceChannel;

        private Route(String routeId, int order, String sourceChannel) {
            this.routeId = routeId;
            this.order = order;
            this.sourceChannel = sourceChannel;
        }

        public static Route of(String routeId, int order, String sourceChannel) {
            return new Route(routeId, order, sourceChannel);
        }
    }
}
