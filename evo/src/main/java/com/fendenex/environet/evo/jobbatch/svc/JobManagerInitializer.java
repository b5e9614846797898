/*
 * initialize always starts the immediate job manager first. It then starts the persisted
 * JobManager, with the configured thread count and shutdown timeout, only when a configuration
 * exists and enables it.
 */
package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Starts the job managers: the immediate one always, the persisted one when the configuration
 * enables it.
 */
@Service
public class JobManagerInitializer {

    private final ConfigurationService configurationService;

    public JobManagerInitializer(@Lazy ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public void initialize() {
        ImmediateJobManager.getInstance().start();
        ConfigurationDto configuration = configurationService.getConfiguration();
        if (configuration == null || !configuration.isJobManagerEnabled()) {
            EvoLogger.info("Job manager is disabled.");
            return;
        }
        JobManager.getInstance().start(configuration.getJobManagerThreadCount(), configuration.getJobManagerShutdownTimeout());
    }
}
