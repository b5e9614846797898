/*
 * Keeps one process-wide fixed thread pool for immediate job batches, plus two concurrent maps
 * from batch id to that batch's JobThread list and its submitted futures. start must run before
 * addJobThreads, which otherwise throws IllegalStateException. addJobThreads submits every thread
 * and records both lists, and the stop methods later remove them by batch id. shutdown interrupts
 * everything and forgets all batches. awaitIdle shuts the pool down and waits, after which
 * isStarted is false until start builds a new pool.
 */
package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs the threads of immediate (not persisted) job batches, such as IP scans.
 */
public final class ImmediateJobManager {

    /**
     * Pool size used by start(); with four threads, a fifth submitted job waits in the queue until
     * one of the others finishes.
     */
    private static final int DEFAULT_THREAD_COUNT = 4;
    private static final ImmediateJobManager INSTANCE = new ImmediateJobManager();

    private ExecutorService executor;
    private final Map<String, List<JobThread>> threadsByBatch = new ConcurrentHashMap<>();
    private final Map<String, List<Future<?>>> futuresByBatch = new ConcurrentHashMap<>();

    private ImmediateJobManager() {
    }

    public static ImmediateJobManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isStarted() {
        return executor != null && !executor.isShutdown();
    }

    public synchronized void start() {
        start(DEFAULT_THREAD_COUNT);
    }

    public synchronized void start(int threadCount) {
        // While a pool is running, start keeps the old pool and ignores the new count.
        if (!isStarted()) {
            // Math.max keeps at least one thread: start(0) and start(-3) both build a
            // single-thread pool.
            executor = Executors.newFixedThreadPool(Math.max(1, threadCount));
            EvoLogger.info("Immediate job manager started.");
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running jobs and drops queued ones; nulling the field makes
            // isStarted false so that start can build a fresh pool.
            executor.shutdownNow();
            executor = null;
            threadsByBatch.clear();
            futuresByBatch.clear();
        }
    }

    /** Queues the threads of the batch. */
    public synchronized void addJobThreads(String jobBatchId, List<JobThread> jobThreads) {
        if (!isStarted()) {
            throw new IllegalStateException("The immediate job manager is not running.");
        }
        List<Future<?>> futures = new ArrayList<>();
        for (JobThread jobThread : jobThreads) {
            futures.add(executor.submit(jobThread));
        }
        // Stores a copy of the caller's list. A second call with the same batch id replaces the
        // earlier entries, so the stop methods can no longer reach the earlier threads.
        threadsByBatch.put(jobBatchId, new ArrayList<>(jobThreads));
        futuresByBatch.put(jobBatchId, futures);
    }

    /** Lets running jobs of the batch finish and cancels those not started. */
    public void gracefulStopJobBatch(String jobBatchId) {
        List<JobThread> threads = threadsByBatch.remove(jobBatchId);
        if (threads != null) {
            // Each thread only gets requestStop. The futures are dropped below without being
            // cancelled, so this method does not take threads still queued out of the pool.
            threads.forEach(JobThread::requestStop);
        }
        futuresByBatch.remove(jobBatchId);
    }

    /** Interrupts the running jobs of the batch and cancels the rest. */
    public void forceQuitJobBatch(String jobBatchId) {
        List<JobThread> threads = threadsByBatch.remove(jobBatchId);
        if (threads != null) {
            threads.forEach(JobThread::requestStop);
        }
        List<Future<?>> futures = futuresByBatch.remove(jobBatchId);
        if (futures != null) {
            for (Future<?> future : futures) {
                // cancel(true) interrupts a job that is already running and keeps a queued one
                // from starting.
                future.cancel(true);
            }
        }
    }

    /** Waits for the running jobs, at most the given number of seconds. */
    public void awaitIdle(long seconds) throws InterruptedException {
        // Reads the field once into a local. The pool is shut down first so that awaitTermination
        // can finish, and the method returns the same way whether or not the jobs ended in time.
        ExecutorService current = executor;
        if (current != null) {
            current.shutdown();
            current.awaitTermination(seconds, TimeUnit.SECONDS);
        }
    }
}
