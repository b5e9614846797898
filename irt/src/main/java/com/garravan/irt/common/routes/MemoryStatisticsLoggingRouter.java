/*
 * Logs memory statistics on a Quartz schedule by calling memoryStatisticsLogger.logMemoryInfo.
 */
package com.garravan.irt.common.routes;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MemoryStatisticsLoggingRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(MemoryStatisticsLoggingRouter.class);

    @Override
    public void configure() throws Exception {
        // The cron fields are seconds, minutes, hours and so on, so it fires at second 0 of minute
        // 10 in each hour.
        from("quartz://memoryStatisticsLoggingTimer?cron=0+10+*+*+*+?") //every 1 hour
                .routeId("memoryStatisticsLoggingRoute")
                .bean("memoryStatisticsLogger", "logMemoryInfo")
        .end();
    }
}
