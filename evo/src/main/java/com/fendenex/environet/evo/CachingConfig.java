/*
 * Sets up one in-memory cache, named by CACHE_NAME and backed by a concurrent map, and turns on
 * scheduling so that the whole cache is cleared repeatedly. The scheduled method has an empty
 * body; its eviction annotation clears all entries each time it runs, 500 ms after startup and
 * then 60 seconds after each run finishes.
 */
package com.fendenex.environet.evo;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Configuration for cache of all memory objects for the application.
 *
 */
@Configuration
@EnableCaching
@EnableScheduling
public class CachingConfig extends CachingConfigurerSupport {
    /**
     * Cache name.
     */
    public static final String CACHE_NAME = "memCache";

    /**
     * Naming the cache here fixes the set of caches, so a ConcurrentMapCacheManager will not
     * create others on demand. A cache annotation that uses any name other than CACHE_NAME will
     * not find its cache.
     */
    @Bean
    public CacheManager cacheManager() {
        return new ConcurrentMapCacheManager(CACHE_NAME);
    }

    /**
     * Call cache evict once a minute (every 60 seconds)
     */
    @CacheEvict(allEntries = true, value = { CACHE_NAME })
    @Scheduled(fixedDelay = 60 * 1000, initialDelay = 500)
    public void reportCacheEvict() {
    }
}
