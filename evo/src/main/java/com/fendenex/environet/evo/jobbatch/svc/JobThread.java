package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;

import java.util.Date;

import org.springframework.context.ApplicationContext;

/**
 * The work of one job, run on a job manager thread in the locale of the user who started it.
 */
public abstract class JobThread implements Runnable {

    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_CANCELLED = "CANCELLED";

    protected final JobDto job;
    protected final ApplicationContext applicationContext;
    private volatile boolean stopRequested;

    protected JobThread(JobDto job, ApplicationContext applicationContext) {
        this.job = job;
        this.applicationContext = applicationContext;
    }

    public JobDto getJob() {
        return job;
    }

    /** Asks the job to stop at its next check; a job that already runs finishes its step. */
    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    @Override
    public final void run() {
        if (job.getLocale() != null) {
            LocaleService.setUserLocale(job.getLocale());
        }
        if (stopRequested) {
            updateStatus(STATUS_CANCELLED, null);
            return;
        }
        doJob();
    }

    /** The job's work; it reports its progress through updateStatus. */
    protected abstract void doJob();

    /** Records the job's state and publishes it. */
    protected void updateStatus(String status, String message) {
        job.setStatus(status);
        job.setMessage(message);
        job.setStatusTime(new Date());
        publish();
    }

    /** Makes the job's current state visible to clients. */
    protected abstract void publish();
}
