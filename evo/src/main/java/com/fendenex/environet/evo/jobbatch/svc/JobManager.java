/*
 * A process-wide singleton that owns at most one fixed thread pool at a time. start creates the
 * pool if none is running, submit hands JobThreads to it, and shutdown drops it and waits for
 * running work. Every method synchronizes on the instance, so these calls never interleave, and a
 * start after shutdown builds a fresh pool.
 */
package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs the threads of persisted job batches (backups, point validation) on a pool whose size and
 * shutdown timeout come from the configuration.
 */
public final class JobManager {

    private static final JobManager INSTANCE = new JobManager();

    private ExecutorService executor;
    private int shutdownTimeoutSeconds;

    private JobManager() {
    }

    public static JobManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isStarted() {
        return executor != null && !executor.isShutdown();
    }

    public synchronized void start(int threadCount, int shutdownTimeoutSeconds) {
        if (isStarted()) {
            return;
        }
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        // Thread counts below one are raised to one; for example, 0 gives a single-thread pool.
        executor = Executors.newFixedThreadPool(Math.max(1, threadCount));
        EvoLogger.info("Job manager started with " + Math.max(1, threadCount) + " threads.");
    }

    public synchronized Future<?> submit(JobThread jobThread) {
        if (!isStarted()) {
            throw new IllegalStateException("The job manager is not running.");
        }
        return executor.submit(jobThread);
    }

    /** Stops taking jobs and waits up to the shutdown timeout for running ones. */
    public synchronized void shutdown() {
        if (executor == null) {
            return;
        }
        ExecutorService stopping = executor;
        // Clearing the field makes later submit calls fail and lets a later start create a new
        // pool.
        executor = null;
        stopping.shutdown();
        try {
            // A negative timeout counts as zero. The wait happens while the lock is held, so other
            // calls block for up to the timeout, and any jobs still running afterwards are
            // interrupted by shutdownNow.
            if (!stopping.awaitTermination(Math.max(0, shutdownTimeoutSeconds), TimeUnit.SECONDS)) {
                stopping.shutdownNow();
            }
        } catch (InterruptedException e) {
            stopping.shutdownNow();
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        EvoLogger.info("Job manager stopped.");
    }
}
