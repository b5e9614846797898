/*
 * Runs the runs of ScheduleEntity objects on one process-wide ScheduledThreadPoolExecutor. start
 * must come before add or update, because plan does nothing while no executor runs. Each planned
 * run's future is kept in planned under its schedulable id and schedule. reschedule plans a next
 * run only while that entry is still present, so removing entries in update or clearing them in
 * shutdown ends those chains. plan, reschedule, update, start and shutdown all hold the instance
 * lock.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

/**
 * Runs the schedules of schedulable entities (scheduled reports) on a thread pool. Each schedule
 * runs at the delay its entity computes, and is planned again after each run.
 */
public final class Scheduler {

    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final Scheduler INSTANCE = new Scheduler();

    /**
     * Null before start and after shutdown; isStarted also treats an executor that is shut down as
     * stopped.
     */
    private ScheduledThreadPoolExecutor executor;
    private ApplicationContext applicationContext;
    private int shutdownTimeoutSeconds;
    /** Planned runs, by schedulable id, then schedule. */
    private final Map<String, Map<ScheduleEntity, ScheduledFuture<?>>> planned = new ConcurrentHashMap<>();

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isStarted() {
        return executor != null && !executor.isShutdown();
    }

    /**
     * A second call while the scheduler runs is ignored and keeps the first context, thread count
     * and timeout.
     */
    public synchronized void start(ApplicationContext applicationContext, int threadCount, int shutdownTimeoutSeconds) {
        if (isStarted()) {
            return;
        }
        this.applicationContext = applicationContext;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        // The pool always has at least one thread: a threadCount of 0 or less gives 1.
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threadCount));
        // Cancelled runs leave the executor's queue at once instead of waiting there until their
        // delay ends.
        executor.setRemoveOnCancelPolicy(true);
        EvoLogger.info("Scheduler started with " + Math.max(1, threadCount) + " threads.");
    }

    /** Cancels the planned runs and waits up to the shutdown timeout for running ones. */
    public synchronized void shutdown() {
        if (executor == null) {
            return;
        }
        // The field is cleared first, so isStarted turns false and any later plan call returns
        // without scheduling.
        ScheduledExecutorService stopping = executor;
        executor = null;
        // With planned empty, reschedule finds no entry for events that are still finishing.
        planned.clear();
        // shutdownNow drops queued runs and interrupts running ones.
        stopping.shutdownNow();
        try {
            // A negative timeout is treated as 0, so the call does not wait.
            stopping.awaitTermination(Math.max(0, shutdownTimeoutSeconds), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        EvoLogger.info("Scheduler stopped.");
    }

    /** Plans the schedules of the entity. */
    public void add(String schedulableId, List<? extends ScheduleEntity> schedules) {
        // A null list plans nothing; each schedule goes through plan, which takes the lock itself.
        if (schedules != null) {
            for (ScheduleEntity schedule : schedules) {
                plan(schedulableId, schedule);
            }
        }
    }

    /** Drops the removed schedules of the entity and plans the added ones. */
    public synchronized void update(String schedulableId, List<? extends ScheduleEntity> removed, List<? extends ScheduleEntity> added) {
        if (removed != null) {
            Map<ScheduleEntity, ScheduledFuture<?>> byEntity = planned.get(schedulableId);
            if (byEntity != null) {
                for (ScheduleEntity schedule : new ArrayList<ScheduleEntity>(removed)) {
                    // The key set is copied because matched keys are removed while the loop runs.
                    for (ScheduleEntity key : new ArrayList<>(byEntity.keySet())) {
                        // A schedule matches a planned one when it is the same object or both
                        // carry the same non-null id, so a reloaded copy of an entity still
                        // cancels the run planned for the original.
                        if (key == schedule || (key.getId() != null && Objects.equals(key.getId(), schedule.getId()))) {
                            ScheduledFuture<?> future = byEntity.remove(key);
                            if (future != null) {
                                // cancel(false) lets a run already in progress finish; a later
                                // reschedule for it finds no entry and plans nothing.
                                future.cancel(false);
                            }
                        }
                    }
                }
                // An empty inner map is dropped so that planned holds no stale schedulable ids.
                if (byEntity.isEmpty()) {
                    planned.remove(schedulableId);
                }
            }
        }
        // Added schedules are planned after the removals, so a schedule that appears in both lists
        // ends up with a fresh run.
        add(schedulableId, added);
    }

    /** Plans the next run of the event's schedule, unless the schedule was removed meanwhile. */
    synchronized void reschedule(ScheduleEvent event) {
        Map<ScheduleEntity, ScheduledFuture<?>> byEntity = planned.get(event.getSchedulableId());
        if (byEntity != null && byEntity.containsKey(event.getSchedule())) {
            plan(event.getSchedulableId(), event.getSchedule());
        }
    }

    private synchronized void plan(String schedulableId, ScheduleEntity schedule) {
        if (!isStarted() || schedule == null) {
            return;
        }
        ScheduleEvent event = schedule.createEventRunnable(this, schedulableId, applicationContext);
        // A negative delay is raised to 0, so an overdue schedule runs at once; for example, -30
        // gives 0.
        long delaySeconds = Math.max(0, schedule.getDelayUntilNextRun());
        ScheduledFuture<?> future = executor.schedule(event, delaySeconds, TimeUnit.SECONDS);
        // put keeps one future per schedule, the latest one planned.
        planned.computeIfAbsent(schedulableId, id -> new ConcurrentHashMap<>()).put(schedule, future);
    }
}
