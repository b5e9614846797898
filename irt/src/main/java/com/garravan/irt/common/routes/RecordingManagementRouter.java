/*
 * Routes start and stop recording requests to a platform-specific recording service. Each route
 * splits its body into single requests and picks proRecordingService or cpiRecordingService by the
 * platform string. A request with any other platform matches no branch and passes through without
 * a service call.
 */
package com.garravan.irt.common.routes;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecordingManagementRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(RecordingManagementRouter.class);

    /**
     * Cluster handle supplied by Spring, used to back a Hazelcast idempotent repository.
     */
    private final HazelcastInstance hazelcastInstance;

    public RecordingManagementRouter(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Start requests read the platform from body.agent and stop requests from body.key, so the two
     * routes expect different element types. The stop route splits in streaming mode, iterating
     * over the body without first collecting every element.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure() throws Exception {
        HazelcastIdempotentRepository hazelcastIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "recordingManagementIdempotentRepository");

        // processing of start recording requests
        from("direct:startRecordingRequests")
            .routeId("startRecordingRoute")
            .split(body())
            .log(LoggingLevel.INFO, log, "Processing start recording request: ${body}")
            .choice()
                .when(simple("${body.agent.platform} == 'PRO'"))
                    .bean("proRecordingService", "startRecording")
                .when(simple("${body.agent.platform} == 'CPI'"))
                    .bean("cpiRecordingService", "startRecording")
                .endChoice()
            .end();

        //processing of stop recording requests
        from("direct:stopRecordingRequests")
            .routeId("stopRecordingRoute")
            .split(body())
            .streaming()
            .log(LoggingLevel.INFO, log, "Processing stop recording request: ${body}")
            .choice()
                .when(simple("${body.key.platform} == 'PRO'"))
                    .bean("proRecordingService", "stopRecording")
                .when(simple("${body.key.platform} == 'CPI'"))
                    .bean("cpiRecordingService", "stopRecording")
            .endChoice()
            .end();


    }

}
