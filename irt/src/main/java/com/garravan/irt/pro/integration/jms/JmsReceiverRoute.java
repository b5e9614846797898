/*
 * Camel route that consumes one agent's queue, filtered by web application id, and tags each
 * message with the organization id before passing it to the bean proMessageHandler.
 * Integration-test messages go to a single method; all others pass through header validation,
 * transformation and handling, in that order. Instances are built only through create, which fills
 * the four fields that configure reads.
 */
package com.garravan.irt.pro.integration.jms;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.ChoiceDefinition;
import org.apache.camel.model.RouteDefinition;

public class JmsReceiverRoute extends RouteBuilder {

    private String routeId;
    private String componentName;
    private String webAppId;
    private String organizationId;

    private JmsReceiverRoute() {

    }

    public static JmsReceiverRoute create(
            String routeId,
            String componentName,
            String webAppId,
            String organizationId) {
        JmsReceiverRoute jmsReceiverRoute = new JmsReceiverRoute();
        jmsReceiverRoute.routeId = routeId;
        jmsReceiverRoute.componentName = componentName;
        jmsReceiverRoute.webAppId = webAppId;
        jmsReceiverRoute.organizationId = organizationId;

        return jmsReceiverRoute;
    }

    /**
     * Consumes the messages addressed to this web application and passes them to the message handler.
     */
    @Override
    public void configure() throws Exception {
        // Example: component abcJmsComponent and web app id w1 give
        // abcJmsComponent:queue?selector=webAppId='w1', so only messages whose webAppId property
        // equals w1 are consumed.
        from(String.format("%s:queue?selector=webAppId='%s'", componentName, webAppId))
                .routeId(routeId)
                .setHeader("organizationId", simple(organizationId))
                .log(LoggingLevel.DEBUG, "Message received through JMS: ${headers}")
                .choice()
                    .when(simple("${header.mode} == 'INTEGRATION_TEST'"))
                        .bean("proMessageHandler", "handleIntegrationTestMessage")
                    .endChoice()
                    .otherwise()
                        .bean("proMessageHandler", "validateMessageHeaders")
                        .bean("proMessageHandler", "transform")
                        .bean("proMessageHandler", "handleMessage")
                .endChoice()
                .end();
    }
}
