/*
 * Checks the scheduled cache eviction by putting a probe entry into the application's cache,
 * running the scheduled method named reportCacheEvict directly, and expecting the probe to be
 * gone.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** E12: the running application's scheduler empties its memory cache once a minute (CachingConfig). */
class CacheEvictionTest extends EvoTestBase {

    @Test
    void scheduledEvictionEmptiesTheMemoryCacheEachMinute() throws Exception {
        // The Spring context is reached through the servlet context of the web application that
        // EvoTestBase started.
        ApplicationContext spring = WebApplicationContextUtils.getRequiredWebApplicationContext(app.getServletContext());
        Cache cache = spring.getBean(CacheManager.class).getCache(CachingConfig.CACHE_NAME);
        cache.put("probe", "cached");

        // the task the scheduler runs, run once more here rather than waiting up to a minute for it
        for (ScheduledTask scheduled : spring.getBean(ScheduledTaskHolder.class).getScheduledTasks()) {
            // Every scheduled task is cast to FixedDelayTask; only the one that runs
            // reportCacheEvict is checked and run.
            FixedDelayTask task = (FixedDelayTask) scheduled.getTask();
            if (((ScheduledMethodRunnable) task.getRunnable()).getMethod().getName().equals("reportCacheEvict")) {
                // The interval is in milliseconds, so 60_000 is one minute.
                assertEquals(60_000, task.getInterval());
                task.getRunnable().run();
            }
        }
        // If no task ran reportCacheEvict, the probe stays in the cache and this check fails.
        assertNull(cache.get("probe"));
    }
}
