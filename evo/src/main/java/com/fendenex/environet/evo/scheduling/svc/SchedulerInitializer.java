/*
 * Reads the configuration and, when scheduling is enabled, starts the shared Scheduler with the
 * configured thread count and shutdown timeout. It then loads every report inside a transaction
 * and passes each report's schedules to the scheduler. When the configuration is missing or
 * disables scheduling, nothing starts and no report is loaded.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.data.HibernateTransactionManager;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Starts the scheduler when the configuration enables it and plans the schedules of every report.
 */
@Service
public class SchedulerInitializer {

    private final ApplicationContext applicationContext;
    private final ConfigurationService configurationService;
    private final HibernateReportDao hibernateReportDao;

    public SchedulerInitializer(ApplicationContext applicationContext, @Lazy ConfigurationService configurationService,
                                HibernateReportDao hibernateReportDao) {
        this.applicationContext = applicationContext;
        this.configurationService = configurationService;
        this.hibernateReportDao = hibernateReportDao;
    }

    public void initialize() {
        ConfigurationDto configuration = configurationService.getConfiguration();
        if (configuration == null || !configuration.isSchedulerEnabled()) {
            EvoLogger.info("Scheduler is disabled.");
            return;
        }
        Scheduler scheduler = Scheduler.getInstance();
        // Starting must come before add, because plan drops schedules while the scheduler is not
        // started. A repeated call leaves the running scheduler's settings unchanged.
        scheduler.start(applicationContext, configuration.getSchedulerThreadCount(), configuration.getSchedulerShutdownTimeout());
        List<ReportEntity> reports = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportEntity> all = hibernateReportDao.find(em);
            for (ReportEntity report : all) {
                if (report.getSchedules() != null) {
                    // Calling size forces the schedules collection to load while the transaction
                    // is open, so the collection can still be read in the loop below after the
                    // transaction ends.
                    report.getSchedules().size();
                }
            }
            return all;
        });
        // A report with null schedules is allowed, because add skips a null list.
        for (ReportEntity report : reports) {
            scheduler.add(report.getId(), report.getSchedules());
        }
    }
}
