/*
 * Fans a list out so that cpiWsPollingService.downloadTracePayloads runs once for each element.
 */
package com.garravan.irt.common.routes;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CpiTracePayloadsDownloadRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(CpiTracePayloadsDownloadRouter.class);

    public static final String CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL = "direct:cpiTracePayloadsDownloadingPoolRoute";

    @Override
    public void configure() throws Exception {
        from(CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL)
                .split(body())
                .executorService("cpiTracePayloadsDownloadingPool")
                .bean("cpiWsPollingService", "downloadTracePayloads")
        .end();
    }
}
