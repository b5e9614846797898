/*
 * Defines a Camel route that takes messages from an in-memory SEDA queue and asks the transport
 * email notification service bean which kind of notification applies. It then calls the matching
 * send method on the same bean. Database transaction failures are retried.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.exception.DatabaseTransactionException;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
public class EmailNotificationSenderRoute extends RouteBuilder {

    private static final String TRANSPORT_EMAIL_NOTIFICATION_SERVICE = "transportEmailNotificationService";

    @Override
    public void configure() {
        // With purgeWhenStopping, messages still queued when the route stops are discarded rather
        // than processed.
        from("seda:checkAndSendTransportEmailNotificationIfNeeds?purgeWhenStopping=true")
            .routeId("checkAndSendTransportEmailNotificationIfNeedsRoute")
            .log(LoggingLevel.DEBUG, log, "Check and send transport email notification if needs, transportGroupId: ${header.transportGroupId}")
            .onException(DatabaseTransactionException.class)
                .log(LoggingLevel.DEBUG, log,"OnDatabaseTransactionExceptionMethodCalled")
                .redeliveryDelay(1000L)
                .maximumRedeliveries(5)
                .log(LoggingLevel.ERROR, log, "Database transaction exception occurred while defining transport email notification type for transportGroupId: ${header.transportGroupId}, transportId: ${header.transportId}")
            .end()
            .bean(TRANSPORT_EMAIL_NOTIFICATION_SERVICE, "defineTransportEmailNotificationType")
            .choice()
                .when(simple("${body} == 'NOTIFICATION_TO_REVIEWERS'"))
                    .bean(TRANSPORT_EMAIL_NOTIFICATION_SERVICE, "sendEmailNotificationToReviewers")
                .endChoice()
                .when(simple("${body} == 'NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE'"))
                    .bean(TRANSPORT_EMAIL_NOTIFICATION_SERVICE, "sendEmailNotificationToCreatorAndAssignee")
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.DEBUG, log, "Notification wasn't sent for transportGroupId: ${header.transportGroupId}")
                .endChoice()
            .end();
    }
}
