/*
 * Sets up Camel's Quartz component and registers named thread pool profiles with the
 * CamelContext's executor service manager. Most pool sizes come from properties, with the default
 * written after the colon inside each placeholder; the rest are fixed numbers. Each profile sets
 * core and maximum pool size to the same value, so its pools keep a fixed thread count and extra
 * work waits in the queue.
 */
package com.garravan.irt.config;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.ThreadPoolProfileBuilder;
import org.apache.camel.component.quartz.QuartzComponent;
import org.apache.camel.spi.ThreadPoolProfile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CamelConfig {

    /**
     * Registering under the name quartz makes Camel use this instance for quartz: endpoint URIs
     * instead of creating a default component.
     */
    @Bean(name = "quartz")
    public QuartzComponent quartzComponent() {
        QuartzComponent quartzComponent = new QuartzComponent();
        // Turns off JMX exposure of the Quartz scheduler.
        quartzComponent.setEnableJmx(false);
        return quartzComponent;
    }

    /**
     * Spring calls this method once while it sets up this configuration bean. It resolves each
     * placeholder and falls back to the value after the colon when the property is absent.
     */
    @Autowired
    public void configureCustomThreadPoolProfiles(
            @Value("${ctt.synchronization.max-concurrent-object-types:6}") int cttSynchronizationObjectTypesPoolSize,
            @Value("${ctt.synchronization.object-types-queue-size:50}") int cttSynchronizationObjectTypesQueueSize,
            @Value("${ctt.synchronization.max-concurrent-object-synchronizations:10}") int cttSynchronizationObjectsPoolSize,
            @Value("${ctt.synchronization.objects-queue-size:50000}") int cttSynchronizationObjectsQueueSize,
            @Value("${irt.testing.pro.polling.max-concurrent-messages-polling:5}") int piMessagesPollingPoolSize,
            @Value("${irt.ctt.distribution-config-update-consumers-limit:1}") int updateCpiIFlowDistributionConfigurationPoolSize,
            @Value("${irt.ctt.cpi-artifact-restore-consumers-limit:1}") int restoreCpiIFlowPoolSize,
            @Value("${irt.testing.cpi.cpi-trace-payloads-downloading-pool-size:8}") int cpiTracePayloadsDownloadingPoolSize,
            CamelContext camelContext
    ) {
        // Fixed at one thread with a queue of 50, so tasks that use this profile run strictly one
        // after another.
        ThreadPoolProfile cttSyncPool = new ThreadPoolProfileBuilder("cttSyncPool")
                .maxPoolSize(1)
                .poolSize(1)
                .maxQueueSize(50).build();

        // With the defaults this gives six threads and a queue of 50 tasks.
        ThreadPoolProfile cttSyncObjectTypesPool = new ThreadPoolProfileBuilder("cttSyncObjectTypesPool")
                .maxPoolSize(cttSynchronizationObjectTypesPoolSize)
                .poolSize(cttSynchronizationObjectTypesPoolSize)
                .maxQueueSize(cttSynchronizationObjectTypesQueueSize).build();

        // The defaults give ten threads and a queue of 50,000 tasks.
        ThreadPoolProfile cttSyncObjectsPool = new ThreadPoolProfileBuilder("cttSyncObjectsPool")
                .maxPoolSize(cttSynchronizationObjectsPoolSize)
                .poolSize(cttSynchronizationObjectsPoolSize)
                .maxQueueSize(cttSynchronizationObjectsQueueSize).build();

        ThreadPoolProfile pollingRequestsPool = new ThreadPoolProfileBuilder("pollingRequestsPool")
                .maxPoolSize(5)
                .poolSize(5)
                .maxQueueSize(50_000).build();

        // Integer.MAX_VALUE makes the queue effectively unbounded, so polling work is never
        // refused for lack of queue space; five threads by default.
        ThreadPoolProfile piMessagesPollingPool = new ThreadPoolProfileBuilder("piMessagesPollingPool")
                .maxPoolSize(piMessagesPollingPoolSize)
                .poolSize(piMessagesPollingPoolSize)
                .maxQueueSize(Integer.MAX_VALUE).build();

        ThreadPoolProfile piScenarioPreparationPool = new ThreadPoolProfileBuilder("piScenarioPreparationPool")
                .maxPoolSize(5)
                .poolSize(5)
                .maxQueueSize(50_000).build();

        // Also unbounded, with eight download threads by default.
        ThreadPoolProfile cpiTracePayloadsDownloadingPool = new ThreadPoolProfileBuilder("cpiTracePayloadsDownloadingPool")
                .maxPoolSize(cpiTracePayloadsDownloadingPoolSize)
                .poolSize(cpiTracePayloadsDownloadingPoolSize)
                .maxQueueSize(Integer.MAX_VALUE).build();

        // The default of one thread runs these updates one at a time, with up to 5,000 waiting.
        ThreadPoolProfile updateCpiIFlowDistributionConfigurationPool = new ThreadPoolProfileBuilder("updateCpiIFlowDistributionConfigurationPool")
                .maxPoolSize(updateCpiIFlowDistributionConfigurationPoolSize)
                .poolSize(updateCpiIFlowDistributionConfigurationPoolSize)
                .maxQueueSize(5_000).build();

        // One thread by default, so restores run one at a time.
        ThreadPoolProfile restoreCpiArtifactPool = new ThreadPoolProfileBuilder("restoreCpiArtifactPool")
                .maxPoolSize(restoreCpiIFlowPoolSize)
                .poolSize(restoreCpiIFlowPoolSize)
                .maxQueueSize(50_000).build();

        // A profile takes effect only once it is registered. A route that names a profile by its
        // id gets a pool built from it, so the ids here must match those used in routes.
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncObjectTypesPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cttSyncObjectsPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(pollingRequestsPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(piMessagesPollingPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(piScenarioPreparationPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(updateCpiIFlowDistributionConfigurationPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(restoreCpiArtifactPool);
        camelContext.getExecutorServiceManager().registerThreadPoolProfile(cpiTracePayloadsDownloadingPool);
    }
}
