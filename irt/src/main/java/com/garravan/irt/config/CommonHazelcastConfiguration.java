/*
 * Provides Hazelcast-backed parts for Camel routes: a set of idempotent repositories plus the
 * hazelcast-topic and hazelcast-seda components, all built on the one injected HazelcastInstance.
 * Each repository keeps its keys in a distributed map, so a message key recorded on one cluster
 * member counts as already processed on every other member. Each repository gets its own map,
 * named the same as its bean.
 */
package com.garravan.irt.config;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.component.hazelcast.seda.HazelcastSedaComponent;
import org.apache.camel.component.hazelcast.topic.HazelcastTopicComponent;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonHazelcastConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CommonHazelcastConfiguration.class);

    @Bean("largeMessageDownloaderIdempotentRepository")
    public HazelcastIdempotentRepository largeMessageDownloaderIdempotentRepository(HazelcastInstance hazelcastInstance) {
        // The second argument names the Hazelcast map that holds the keys. Changing it points the
        // repository at a different, possibly empty map, so keys recorded earlier would no longer
        // block duplicates.
        return new HazelcastIdempotentRepository(hazelcastInstance, "largeMessageDownloaderIdempotentRepository");
    }

    /**
     * The bean is registered under the name in the annotation, not the method name, so routes must
     * refer to it as testingResultCleanerIdempotentRepository.
     */
    @Bean("testingResultCleanerIdempotentRepository")
    public HazelcastIdempotentRepository testingResultCleanerIdempotentIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "testingResultCleanerIdempotentRepository");
    }

    @Bean("alertsCleanerIdempotentRepository")
    public HazelcastIdempotentRepository alertsCleanerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "alertsCleanerIdempotentRepository");
    }

    /**
     * The same rule applies here: the annotation value, not the method name, is the bean name.
     */
    @Bean("recordingStarterIdempotentRepository")
    public HazelcastIdempotentRepository recordingStarterIdempotentIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "recordingStarterIdempotentRepository");
    }

    @Bean("testingResultNotifierIdempotentRepository")
    public HazelcastIdempotentRepository testingResultNotifierIdempotentIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "testingResultNotifierIdempotentRepository");
    }

    /**
     * The repositories share no keys, so the same key can be accepted once by each of them.
     */
    @Bean("templateRunnerIdempotentRepository")
    public HazelcastIdempotentRepository templateRunnerIdempotentIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "templateRunnerIdempotentRepository");
    }

    @Bean("supportToolAlertsHandlerIdempotentRepository")
    public HazelcastIdempotentRepository supportToolAlertsHandlerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "supportToolAlertsHandlerIdempotentRepository");
    }

    @Bean("supportToolReprocessingIdempotentRepository")
    public HazelcastIdempotentRepository supportToolReprocessingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "supportToolReprocessingIdempotentRepository");
    }

    /**
     * Follows the same pattern: the bean name and the map name are the same string.
     */
    @Bean("wsPollingIdempotentRepository")
    public HazelcastIdempotentRepository wsPollingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "wsPollingIdempotentRepository");
    }

    @Bean("testCaseRunningIdempotentRepository")
    public HazelcastIdempotentRepository testCaseRunningIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "testCaseRunningIdempotentRepository");
    }

    @Bean("cttSynchronizationIdempotentRepository")
    public HazelcastIdempotentRepository cttSynchronizationIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "cttSynchronizationIdempotentRepository");
    }

    /**
     * A new repository needs its own map name; reusing another's name would make two processes
     * share one key set.
     */
    @Bean("auditCleanerIdempotentRepository")
    public HazelcastIdempotentRepository auditCleanerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "auditCleanerIdempotentRepository");
    }

    /**
     * Camel resolves hazelcast-topic: endpoint URIs to this bean by its name. Setting the instance
     * makes the component use the application's HazelcastInstance.
     */
    @Bean("hazelcast-topic")
    public HazelcastTopicComponent hazelcastQueueComponent(HazelcastInstance hazelcastInstance) {
        HazelcastTopicComponent hazelcastTopicComponent = new HazelcastTopicComponent();
        hazelcastTopicComponent.setHazelcastInstance(hazelcastInstance);
        return hazelcastTopicComponent;
    }

    /**
     * The same holds for hazelcast-seda: endpoints, whose queues then live in the shared Hazelcast
     * instance, so producers and consumers on different members exchange messages through them.
     */
    @Bean("hazelcast-seda")
    public HazelcastSedaComponent hazelcastSedaComponent(HazelcastInstance hazelcastInstance) {
        HazelcastSedaComponent hazelcastSedaComponent = new HazelcastSedaComponent();
        hazelcastSedaComponent.setHazelcastInstance(hazelcastInstance);
        return hazelcastSedaComponent;
    }
}
