package com.fendenex.environet.evo;

import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the background services when the web application starts, in the order RestoreService
 * restarts them (the IMDG client, the job managers, the report scheduler), and stops them again.
 */
public class ServicesStartedListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(sce.getServletContext());
        ImdgClientManager.getInstance().startup();
        context.getBean(JobManagerInitializer.class).initialize();
        context.getBean(SchedulerInitializer.class).initialize();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        Scheduler.getInstance().shutdown();
        JobManager.getInstance().shutdown();
        ImdgClientManager.getInstance().shutdown();
    }
}
