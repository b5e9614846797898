/*
 * Wires eight kinds of change events, each through the same three-route pattern: a direct notifier
 * route, a Hazelcast topic listener, and a direct handler route that calls the bean doing the
 * refresh. A single configuration flag, fixed when the router is built, decides whether a notifier
 * calls its handler directly on the current instance or publishes the body to a topic. A published
 * event reaches the topic listener on each instance, which unwraps the Hazelcast message and
 * forwards the payload to that same handler. In multi-instance mode the refresh therefore runs on
 * every instance that consumes the topic, not only on the sender.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.pro.integration.AbstractExternalIntegrationManager;
import com.hazelcast.topic.impl.DataAwareMessage;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Predicate;
import org.apache.camel.builder.PredicateBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.hazelcast.HazelcastConstants;
import org.apache.camel.component.hazelcast.HazelcastOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NotificationRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(NotificationRouter.class);

    /**
     * Fixed at construction from irt.config.enable-single-instance-mode, and true when the
     * property is unset; when true, every notification goes straight to its local handler and
     * nothing is ever published to a topic.
     */
    private final boolean enableSingleInstanceMode;

    public NotificationRouter(@Value("${irt.config.enable-single-instance-mode:true}") boolean enableSingleInstanceMode) {
        this.enableSingleInstanceMode = enableSingleInstanceMode;
    }

    /**
     * Builds eight event chains of three routes each. A chain only works when the notifier's topic
     * name matches its listener's and both point at the same direct handler endpoint, so a renamed
     * endpoint must be changed everywhere it appears.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure() throws Exception {
        //UpdateProperties_Event
        Predicate processOnTheSameInstancePredicate = PredicateBuilder.constant(enableSingleInstanceMode);

        // The predicate is a constant, so every properties-update notification takes the same
        // branch for the lifetime of the context. The otherwise branch sets the PUBLISH operation
        // header, which the hazelcast-topic producer reads to decide what to do with the body.
        from("direct:propertiesUpdateNotifier").routeId("propertiesUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing PropertiesUpdate event on the same instance")
                .to("direct:event/handler/propertiesUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending PropertiesUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:propertiesUpdateEvents")
            .endChoice()
            .end();

        // Receives messages that any cluster member in multi-instance mode published to this
        // topic, so the handler runs on each instance running this route.
        from("hazelcast-topic:propertiesUpdateEvents").routeId("propertiesUpdateHandlerRoute")
            .process(exchange -> {
                // The topic consumer's body is the Hazelcast message wrapper; replacing it with
                // getMessageObject gives the handler the object the notifier published, the same
                // body the local path passes.
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled PropertiesUpdate event.")
            .to("direct:event/handler/propertiesUpdateEvent");

        // Common endpoint for both the local and the topic path, so jobAggregator.resetScheduling
        // is the single place where a properties change takes effect.
        from("direct:event/handler/propertiesUpdateEvent").routeId("event/handler/propertiesUpdateEvent")
            .bean("jobAggregator", "resetScheduling");

        //UpdateWsPollingRoutes_Event
        from("direct:agentWsPollingUpdateNotifier").routeId("agentWsPollingUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing AgentWsPollingUpdate event on the same instance")
                .to("direct:event/handler/agentWsPollingUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending AgentWsPollingUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentWsPollingUpdateEvents")
            .endChoice()
            .end();

        // Listener for polling updates from other members, using the same unwrap-then-forward
        // steps as the properties listener.
        from("hazelcast-topic:agentWsPollingUpdateEvents").routeId("agentWsPollingUpdateHandlerRoute")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled AgentWsPollingUpdate event.")
            .to("direct:event/handler/agentWsPollingUpdateEvent");

        // wsPollingService.updateWsPollingRoute is called with the notifier's original body in
        // either mode.
        from("direct:event/handler/agentWsPollingUpdateEvent").routeId("event/handler/agentWsPollingUpdateEvent")
            .bean("wsPollingService", "updateWsPollingRoute");

        //UpdateMonitoredMessagesPollingRoutes_Event
        from("direct:agentMonitoredMessagesPollingUpdateNotifier").routeId("agentMonitoredMessagesPollingUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing AgentMonitoredMessagesPollingUpdate event on the same instance")
                .to("direct:event/handler/agentMonitoredMessagesPollingUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending AgentMonitoredMessagesPollingUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentMonitoredMessagesPollingUpdateEvents")
            .endChoice()
            .end();

        // Without the unwrap below, updateMonitoredMessagesPollingRoute would be handed the
        // message wrapper instead of the published payload.
        from("hazelcast-topic:agentMonitoredMessagesPollingUpdateEvents").routeId("agentMonitoredMessagesPollingUpdateHandlerRoute")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled AgentMonitoredMessagesPollingUpdate event.")
            .to("direct:event/handler/agentMonitoredMessagesPollingUpdateEvent");

        // Single handler for monitored-message polling changes, reached from either the local
        // branch or the topic listener.
        from("direct:event/handler/agentMonitoredMessagesPollingUpdateEvent").routeId("event/handler/agentMonitoredMessagesPollingUpdateEvent")
            .bean("pollingSchedulerService", "updateMonitoredMessagesPollingRoute");

        //UpdateTestCasePollingRoutes_Event
        from("direct:agentTestCaseRunningSchedulerUpdateNotifier").routeId("agentTestCaseSchedulingUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing TestCaseSchedulingUpdate event on the same instance")
                .to("direct:event/handler/testCaseSchedulingUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending TestCaseSchedulingUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentTestCaseRunningSchedulerUpdateEvents")
            .endChoice()
            .end();

        // These test-case routes use ids without the Route suffix seen elsewhere; only the topic
        // and direct endpoint names link the notifier, listener and handler.
        from("hazelcast-topic:agentTestCaseRunningSchedulerUpdateEvents").routeId("agentTestCaseSchedulingUpdateHandler")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled TestCaseSchedulingUpdate event.")
            .to("direct:event/handler/testCaseSchedulingUpdateEvent");

        // partialTestCaseRunningService.updateTestCaseRunningRouter is called on each instance
        // that handles the event.
        from("direct:event/handler/testCaseSchedulingUpdateEvent").routeId("event/handler/testCaseSchedulingUpdateEvent")
            .bean("partialTestCaseRunningService", "updateTestCaseRunningRouter");

        //UpdateSynchronizationSettingsRoutes_Event
        from("direct:agentSynchronizationSettingsUpdateNotifier").routeId("agentSynchronizationSettingsUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing AgentSynchronizationSettingsUpdate event on the same instance")
                .to("direct:event/handler/agentSynchronizationSettingsUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending AgentSynchronizationSettingsUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentSynchronizationSettingsUpdateEvents")
            .endChoice()
            .end();

        // Synchronization-settings listener; after unwrapping, the body is whatever the notifier
        // sent, so the handler sees identical input in both modes.
        from("hazelcast-topic:agentSynchronizationSettingsUpdateEvents").routeId("agentSynchronizationSettingsUpdateHandlerRoute")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled AgentSynchronizationSettingsUpdate event.")
            .to("direct:event/handler/agentSynchronizationSettingsUpdateEvent");

        // trackedObjectsSynchronizationService.updateSynchronizationSchedulerRoute runs once per
        // handled event on each instance that handles it.
        from("direct:event/handler/agentSynchronizationSettingsUpdateEvent").routeId("event/handler/agentSynchronizationSettingsUpdateEvent")
            .bean("trackedObjectsSynchronizationService", "updateSynchronizationSchedulerRoute");

        //UpdateAgentsRoutes_Event
        from("direct:agentUpdateNotifier").routeId("agentUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing AgentsUpdate event on the same instance")
                .to("direct:event/handler/agentsUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending AgentsUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentUpdateEvents")
            .endChoice()
            .end();

        // Agent updates published by any member arrive here and, once unwrapped, follow the same
        // handler chain as local agent updates.
        from("hazelcast-topic:agentUpdateEvents").routeId("agentUpdateHandlerRoute")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled AgentsUpdate event")
            .to("direct:event/handler/agentsUpdateEvent");

        // Order matters here. filterProAgents, a static method on
        // AbstractExternalIntegrationManager, replaces the body first, so both the JMS and the JCo
        // refresh see only its result. The JMS refresh then finishes before the JCo refresh
        // starts. The TRACE log shows the body as it was before filtering.
        from("direct:event/handler/agentsUpdateEvent").routeId("event/handler/agentsUpdateEvent")
            .log(LoggingLevel.TRACE, log, "Event body: ${body}")
            .setBody().method(AbstractExternalIntegrationManager.class, "filterProAgents")
            .bean("jmsIntegrationManager", "refreshJmsConfiguration")
            .bean("jcoIntegrationManager", "refreshJcoConfiguration");

        //UpdateSystemCredentials_Event
        from("direct:agentCredentialsUpdateNotifier").routeId("agentCredentialsUpdateNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing AgentCredentialsUpdate event on the same instance")
                .to("direct:event/handler/agentCredentialsUpdateEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending AgentCredentialsUpdate event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:agentCredentialsUpdateEvents")
            .endChoice()
            .end();

        // Credentials listener; it unwraps the Hazelcast message so the restTemplateService calls
        // receive the published body.
        from("hazelcast-topic:agentCredentialsUpdateEvents").routeId("agentCredentialsUpdateHandlerRout1e")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled AgentCredentialsUpdate event.")
            .to("direct:event/handler/agentCredentialsUpdateEvent");

        // Both restTemplateService calls run in sequence on the same exchange. An exception from
        // deleteRestTemplateWrappersWithAuthInterceptor ends the route before deleteCsrfTokens
        // runs.
        from("direct:event/handler/agentCredentialsUpdateEvent").routeId("event/handler/agentCredentialsUpdateEvent")
            .bean("restTemplateService", "deleteRestTemplateWrappersWithAuthInterceptor")
            .bean("restTemplateService", "deleteCsrfTokens");

        //IntegrationObjectsAnalyzer_Event
        from("direct:integrationObjectsAnalyzerNotifier").routeId("integrationObjectsAnalyzerNotifierRoute")
            .choice().when(processOnTheSameInstancePredicate)
                .log(LoggingLevel.INFO, log, "Processing IntegrationObjectsAnalyzer event on the same instance")
                .to("direct:event/handler/integrationObjectsAnalyzerEvent")
            .endChoice()
            .otherwise()
                .log(LoggingLevel.INFO, log, "Sending IntegrationObjectsAnalyzer event")
                .setHeader(HazelcastConstants.OPERATION, constant(HazelcastOperation.PUBLISH))
                .to("hazelcast-topic:integrationObjectsAnalyzerEvents")
            .endChoice()
            .end();

        // Analyzer events from other members are unwrapped here before they reach the analysis
        // handler.
        from("hazelcast-topic:integrationObjectsAnalyzerEvents").routeId("integrationObjectsAnalyzerEventsRouter")
            .process(exchange -> {
                DataAwareMessage message = exchange.getIn().getBody(DataAwareMessage.class);
                exchange.getIn().setBody(message.getMessageObject());
            })
            .log(LoggingLevel.INFO, log, "Handled IntegrationObjectsAnalyzer event.")
            .to("direct:event/handler/integrationObjectsAnalyzerEvent");

        // Calls integrationObjectService.analyzeAllProAgentScenarios with the event body, either
        // on the local instance or on each instance that receives the topic message.
        from("direct:event/handler/integrationObjectsAnalyzerEvent").routeId("event/handler/integrationObjectsAnalyzerEvent")
            .bean("integrationObjectService", "analyzeAllProAgentScenarios");
    }
}
