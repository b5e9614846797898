/*
 * Wires four Camel routes that move alerts from a per-consumer lookup through handling to external
 * integration, linked by a direct endpoint and Hazelcast-backed SEDA queues. The lookup route
 * fetches a consumer's alerts. The direct route turns them into handle-alert requests, splits them
 * and queues each one once. The handler route enriches each request by alert type and runs the
 * alert handler, and a last route runs external integrations. A Hazelcast idempotent repository is
 * the shared state: a consumer-and-alert key enters it when queued and leaves it when handling
 * ends, so the same alert is not queued twice in between.
 */
package com.garravan.irt.monitoring.alert;

import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AlertProcessingRoutes extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(AlertProcessingRoutes.class);

    /**
     * Number of parallel consumers on the handleAlert queue; defaults to 10 when the property is
     * absent.
     */
    private final int alertHandlerRouteConcurrentConsumersLimit;
    /**
     * Number of parallel consumers on the processExternalIntegrations queue; defaults to 5 when
     * the property is absent.
     */
    private final int externalIntegrationProcessorsLimit;
    /**
     * Backs the idempotent repository built in configure, so deduplication keys are visible to
     * every node joined to the same Hazelcast cluster.
     */
    private final HazelcastInstance hazelcastInstance;

    public AlertProcessingRoutes(
        CamelContext context,
        @Value("${irt.monitoring.alert-handler-concurrent-consumers-limit:10}") int alertHandlerRouteConcurrentConsumersLimit,
        @Value("${irt.monitoring.external-integration-processors-limit:5}") int externalIntegrationProcessorsLimit,
        HazelcastInstance hazelcastInstance
    ) {
        // Binds this builder to the given CamelContext passed in by Spring.
        super(context);
        this.alertHandlerRouteConcurrentConsumersLimit = alertHandlerRouteConcurrentConsumersLimit;
        this.externalIntegrationProcessorsLimit = externalIntegrationProcessorsLimit;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * The split route and the handler route's finally block both use the single repository created
     * here, and its map name must match on every node for deduplication to span the cluster.
     */
    @Override
    public void configure() throws Exception {

        // shared across the cluster so that an alert is only queued once while it is being handled
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "alertHandlerIdempotentRepository");

        // Entry route, fed with a body that carries the consumer. The consumer is copied into a
        // header first because the bean call replaces the body with its result, a collection whose
        // size() is logged next. Concurrency here is fixed at 3, unlike the two configurable
        // queues below. transferExchange=true carries headers as well as the body across the
        // Hazelcast queue.
        from("hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?concurrentConsumers=3&transferExchange=true")
            .routeId("monitoring/alert/findAndProcessAlertsForConsumerRoute")
            .log(
                LoggingLevel.INFO,
                AlertProcessingRoutes.log,
                "Starting lookup and processing of alerts for consumer " +
                    "'${body.consumer.name}'. " +
                    "Agent: ${body.consumer.agent.systemId}. " +
                    "Organization: ${body.consumer.agent.organizationId}"
            )
            .setHeader("consumer", simple("${body.consumer}"))
            .bean(
                "alertProcessingService",
                "lookupAlertsForConsumer"
            ).log(
                LoggingLevel.INFO,
                AlertProcessingRoutes.log,
                "${body.size()} alerts were found for consumer " +
                    "'${header.consumer.name}'. " +
                    "Agent: ${header.consumer.agent.systemId}. " +
                    "Organization: ${header.consumer.agent.organizationId}"
            )
            .to(
                "direct:prepareAndSendHandleAlertRequests"
            );

        // Turns the alerts plus the consumer header into handle-alert requests and splits them
        // into one exchange each. Each request gets the key consumer id, dash, received alert id;
        // for example, consumer 7 and alert 42 give 7-42. If that key is already in the
        // repository, the element is dropped. Otherwise the key is stored, and the request waits
        // 50 ms before being queued. The inner end closes the idempotent block and the outer one
        // closes the split.
        from("direct:prepareAndSendHandleAlertRequests")
            .routeId("monitoring/alert/prepareAndSendHandleAlertRequestsRoute")
            .bean(
                "alertProcessingService",
                "prepareHandleAlertRequests(${body}, ${header.consumer})"
            )
            .split(
                body()
            ).setHeader(
                "uniqueAlertId",
                simple("${header.consumer.id}-${body.receivedAlert.id}")
            ).idempotentConsumer(
                simple("${header.uniqueAlertId}"),
                repository
            )
            .delay(50L)
            .log(
                LoggingLevel.TRACE,
                AlertProcessingRoutes.log,
                "Sending alert '${header.uniqueAlertId}' to the handler's queue"
            ).to(
                "hazelcast-seda:monitoring/alert/handleAlert?transferExchange=true"
            ).end()
            .end();

        // Handler route; the uniqueAlertId header reaches it only because the whole exchange was
        // transferred. Only CPI MPL alerts are first checked against stored alerts, and types
        // outside the five listed reach the handler unenriched. After alertHandler.handle, a
        // non-null alertIdForWhichNotificationsWereAlreadySent on the resulting body suppresses
        // external integration. All three catches log and swallow, so no failure leaves the route.
        // The finally block always removes the key, letting the same consumer and alert be queued
        // again later; without it that pair would stay blocked.
        fromF("hazelcast-seda:monitoring/alert/handleAlert?concurrentConsumers=%d&transferExchange=true", alertHandlerRouteConcurrentConsumersLimit)
            .routeId("monitoring/alert/handleAlertRoute")
            .doTry()
            .log(
                LoggingLevel.DEBUG,
                AlertProcessingRoutes.log,
                "Starting processing alert. " +
                    "Agent: ${body.consumer.agent.systemId}, " +
                    "consumer: ${body.consumer.name}"
            )
            .log(
                LoggingLevel.TRACE,
                AlertProcessingRoutes.log,
                "Handle alert request: ${body.receivedAlert}, " +
                    "agent: ${body.consumer.agent}, " +
                    "Consumer: ${body.consumer}, " +
                    "Rules: ${body.rules}"
            )
            .choice()
            .when(simple("${body.receivedAlert.type} == 'PRO_ALERT'"))
            .bean(
                "proReceivedAlertEnricher",
                "enrich"
            )
            .endChoice()
            .when(simple("${body.receivedAlert.type} == 'CPI_MPL_ALERT'"))
            .bean(
                "alertProcessingService",
                "checkIfAlertAlreadyExists"
            )
            .bean(
                "cpiMplReceivedAlertEnricher",
                "enrich"
            )
            .endChoice()
            .when(simple("${body.receivedAlert.type} == 'CPI_RUNTIME_ARTIFACT_ALERT'"))
            .bean(
                "cpiRuntimeArtifactReceivedAlertEnricher",
                "enrich"
            )
            .endChoice()
            .when(simple("${body.receivedAlert.type} == 'CPI_METRIC_ALERT'"))
            .bean(
                "cpiMetricAlertEnricher",
                "enrich"
            )
            .endChoice()
            .when(simple("${body.receivedAlert.type} == 'API_MGMT_ALERT'"))
            .bean(
                "apiManagementReceivedAlertEnricher",
                "enrich"
            )
            .endChoice()
            .end()
            .bean(
                "alertHandler",
                "handle"
            )
            .choice()
            .when(simple("${body.deserializedAdditionalData.alertIdForWhichNotificationsWereAlreadySent} == null"))
            .to(
                "hazelcast-seda:monitoring/alert/processExternalIntegrations?transferExchange=true"
            )
            .endChoice()
            .otherwise()
            .log(
                LoggingLevel.DEBUG,
                AlertProcessingRoutes.log,
                "External integration will not be done because the similar alert was handled recently. " +
                    "alertIdForWhichNotificationsWereAlreadySent = ${body.deserializedAdditionalData.alertIdForWhichNotificationsWereAlreadySent}, " +
                    "groupId = ${body.groupId}"
            )
            .endChoice()
            .end()
            .endDoTry()
            .doCatch(
                RuleNotFoundException.class
            ).log(
                LoggingLevel.DEBUG,
                AlertProcessingRoutes.log,
                "Rule wasn't found for alert ${header.uniqueAlertId}, " +
                    "alert will be skipped. " +
                    "Agent system id: ${body.consumer.agent.systemId}, " +
                    "consumer: ${body.consumer.name}."
            )
            .log(
                LoggingLevel.TRACE,
                AlertProcessingRoutes.log,
                "Additional info for RuleNotFoundException: " +
                    "Agent: ${body.consumer.agent}, " +
                    "Consumer: ${body.consumer}, " +
                    "Rules: ${body.rules}. " +
                    "Cause: ${exception.message}."
            )
            .doCatch(
                AlertAlreadyExistsException.class
            ).log(
                LoggingLevel.DEBUG,
                AlertProcessingRoutes.log,
                "Skipping CPI MPL ALERT alert ${header.uniqueAlertId} because it's already registered in DB"
            )
            .doCatch(
                Throwable.class
            ).log(
                LoggingLevel.ERROR,
                AlertProcessingRoutes.log,
                "Processing of alert failed. " +
                    "Agent: ${body.consumer.agent}, " +
                    "Consumer: ${body.consumer}, " +
                    "Rules: ${body.rules}. " +
                    "Cause: ${exception.message}. " +
                    "Stacktrace:\n ${exception.stacktrace}"
            )
            .doFinally()
            .log(
                LoggingLevel.TRACE,
                AlertProcessingRoutes.log,
                "Removing alert id ${header[uniqueAlertId]} from idempotent repository."
            )
            .process(
                exchange -> repository.remove((String) exchange.getIn().getHeader("uniqueAlertId"))
            )
            .end();

        // Runs external integrations for bodies forwarded by the handler route; any failure is
        // logged with the body's alert and swallowed, so it cannot undo the handling that already
        // finished.
        fromF("hazelcast-seda:monitoring/alert/processExternalIntegrations?concurrentConsumers=%d&transferExchange=true", externalIntegrationProcessorsLimit)
            .routeId("monitoring/alert/processExternalIntegrationsRoute")
            .log(
                LoggingLevel.DEBUG,
                AlertProcessingRoutes.log,
                "Starting post processing of alert: ${body}"
            )
            .doTry()
            .bean(
                "externalIntegrationProcessor",
                "processExternalIntegrations"
            )
            .endDoTry()
            .doCatch(
                Throwable.class
            )
            .log(
                LoggingLevel.ERROR,
                AlertProcessingRoutes.log,
                "Post processing of alert: ${body.alert} failed."
            ).end();
    }
}
