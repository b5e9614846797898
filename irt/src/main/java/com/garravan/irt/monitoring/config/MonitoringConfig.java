/*
 * Registers two Camel idempotent repositories as Spring beans, both built on the application's
 * shared HazelcastInstance, and also imports the beans defined in ProApiConfig. Each repository
 * uses its own bean name as its Hazelcast map name, so each keeps its own key set.
 */
package com.garravan.irt.monitoring.config;

import com.garravan.irt.pro.adaptermessagemonitor.config.ProApiConfig;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ProApiConfig.class})
public class MonitoringConfig {

    @Bean("monitoredMessagesPollingIdempotentRepository")
    public HazelcastIdempotentRepository monitoredMessagesPollingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "monitoredMessagesPollingIdempotentRepository");
    }

    // A separate map name from the polling repository, so a key recorded by one repository does
    // not count as already seen by the other.
    @Bean("monitoredMessagesCleanerIdempotentRepository")
    public HazelcastIdempotentRepository monitoredMessagesCleanerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "monitoredMessagesCleanerIdempotentRepository");
    }
}
