/*
 * Turns on Spring's annotation-driven caching and backs it with the application's
 * HazelcastInstance, so cached results are kept in Hazelcast rather than in plain local maps.
 */
package com.garravan.irt.config;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spring.cache.HazelcastCacheManager;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig {

    private final HazelcastInstance hazelcastInstance;

    /**
     * Each Spring cache name maps to a Hazelcast map of the same name on the injected instance.
     */
    @Bean
    public CacheManager cacheManager() {
        return new HazelcastCacheManager(hazelcastInstance);
    }

    public CacheConfig(
        final HazelcastInstance hazelcastInstance
    ) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
