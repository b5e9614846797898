/*
 * Defines the Camel routes that poll monitored integration objects and download the payloads of
 * the messages they find. A caller of the first direct endpoint gets monitor ids from
 * `pollingSchedulerService`. Each id takes a lock and is queued on a Hazelcast-backed SEDA queue,
 * where five consumers poll it, handle the results and always release the lock. Each resulting
 * message is queued again for payload download, and a shared Hazelcast idempotent repository keeps
 * a message id from being queued twice while its download is in flight. A one-shot timer also
 * starts a payload download at startup.
 */
package com.garravan.irt.monitoring.routers;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.stereotype.Component;

@Component
public class PollingRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    public PollingRouter(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {

        // One repository instance is captured by both the split route and the download route's
        // finally block, so the key added on enqueue is the key removed after download.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "testRunResultComparisonIdempotentRepository");

        from("direct:monitoring/findIntegrationObjectMonitorsForPolling")
            .routeId("monitoring/findIntegrationObjectMonitorsForPolling")
            .bean("pollingSchedulerService", "getIntegrationObjectMonitorIdsForPolling")
            .to("direct:monitoring/pollingRoute");

        from("direct:monitoring/pollingRoute")
            .routeId("monitoring/pollingRoute")
            .log(LoggingLevel.INFO, log,  "Start polling for ${body.size} integration object monitors")
            .split(simple("${body}")).setHeader("integrationObjectMonitorId", simple("${body}"))
                .bean("pollingService", "acquireLockForIntegrationObjectMonitor")
                .to("hazelcast-seda:monitoring/pollingForIntegrationObjectMonitorRoute?transferExchange=true")
            .end();

        // Five concurrent consumers take monitors off the distributed queue, and the finally block
        // releases the lock whether polling succeeds or throws.
        from("hazelcast-seda:monitoring/pollingForIntegrationObjectMonitorRoute?transferExchange=true&concurrentConsumers=5")
            .routeId("monitoring/pollingForIntegrationObjectMonitorRoute")
            .doTry()
                .bean("pollingService", "pollMessages")
                .setHeader("agentId", simple("${body.agent.id}"))
                .setHeader("checkMplExistence", simple("false", Boolean.class))
                .bean("pollingService", "handlePolledMessages")
                .to("direct:monitoring/splitMonitoredMessagesRoute")
            .endDoTry()
            .doFinally()
                .bean("pollingService", "releaseLockForIntegrationObjectMonitor")
            .end();

        from("direct:monitoring/splitMonitoredMessagesRoute")
            .routeId("monitoring/splitMonitoredMessagesRoute")
            .log(LoggingLevel.INFO, log,  "Download payloads for ${body.size} monitored messages")
            .split(simple("${body}")).setHeader("monitoredMessageId", simple("${body.messageId}"))
                .idempotentConsumer(simple("${body.messageId}"), repository)
                    .delay(50)
                    .to("hazelcast-seda:monitoring/downloadPayloadsRoute?transferExchange=true")
            .end()
            .end();

        from("hazelcast-seda:monitoring/downloadPayloadsRoute?concurrentConsumers=5&transferExchange=true")
            .routeId("monitoring/downloadPayloadsRoute")
            .doTry()
                .bean("pollingService", "downloadPayloads")
            .endDoTry()
            .doFinally()
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("monitoredMessageId")))
            .end();

        // repeatCount=1 with delay=5000 fires this once, five seconds after the route starts.
        from("timer://monitoring/run-once-on-startup?repeatCount=1&delay=5000")
            .bean("pollingService", "downloadMessagePayloadsOnStartup");
    }
}
