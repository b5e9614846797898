/*
 * Holds the setting key names, the notification subject and the scheduled route definition for
 * build version tracking. Route bundles a route id, an order number and a source endpoint URI, and
 * is created only through its of factory.
 */
package com.garravan.irt.service.agenthistory.constants;

public final class AgentHistoryConstants {

    public static final String ENABLE_CHANGES_DETECTION_FOR_CPI_AGENTS = "enableChangesDetectionForCpiAgents";

    public static final String EMAILS_TO_NOTIFY_ABOUT_DETECTED_CHANGES = "emailsToNotifyAboutDetectedChanges";

    public static final String BUILD_VERSION_TRACKING_EMAIL_NOTIFICATION_SUBJECT = "Build Version Updates: Summary of Recent Changes";

    private AgentHistoryConstants() {
    }

    public static class CoreRoutes {
        // triggered every 8 hours
        public static final Route BUILD_VERSIONS_TRACKING_ROUTE = Route.of(
            "agent-history/buildVersionsTrackingSchedulerRoute",
            48,
            "quartz://buildVersionsTrackingTimer?cron=0+0+*/8+*+*+?"
        );
    }

    public static class Route {
        public final String routeId;
        public final int order;
        public final String sourceChannel;

        private Route(final String routeId, final int order, final String sourceChannel) {
            this.routeId = routeId;
            this.order = order;
            this.sourceChannel = sourceChannel;
        }

        public static Route of(final String routeId, final int order, final String sourceChannel) {
            return new Route(routeId, order, sourceChannel);
        }
    }

}
