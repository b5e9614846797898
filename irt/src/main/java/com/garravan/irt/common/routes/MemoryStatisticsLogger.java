/*
 * Reads the JVM's current heap figures from Runtime and logs them as one info line, each converted
 * to whole megabytes.
 */
package com.garravan.irt.common.routes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the JVM's heap figures to the log; MemoryStatisticsLoggingRouter calls it every hour.
 */
@Component("memoryStatisticsLogger")
public class MemoryStatisticsLogger {

    private static final Logger log = LoggerFactory.getLogger(MemoryStatisticsLogger.class);

    private static final long MB = 1024 * 1024;

    public void logMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Used is derived as total minus free; integer division truncates, so 1,572,864 free bytes
        // log as 1 MB.
        log.info("Memory: used {} MB, free {} MB, total {} MB, max {} MB", (total - free) / MB, free / MB, total / MB, runtime.maxMemory() / MB);
    }
}
