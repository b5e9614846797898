package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.scheduling.data.entity.ScheduleEntity;

/**
 * One run of a schedule for one schedulable entity. After each run the event hands itself back to
 * the scheduler, which plans its next run from the schedule.
 */
public abstract class ScheduleEvent implements Runnable {

    protected final Scheduler scheduler;
    protected final Class<?> schedulableClass;
    protected final String schedulableId;
    protected final ScheduleEntity schedule;

    protected ScheduleEvent(Scheduler scheduler, Class<?> schedulableClass, String schedulableId, ScheduleEntity schedule) {
        this.scheduler = scheduler;
        this.schedulableClass = schedulableClass;
        this.schedulableId = schedulableId;
        this.schedule = schedule;
    }

    public String getSchedulableId() {
        return schedulableId;
    }

    public ScheduleEntity getSchedule() {
        return schedule;
    }

    /** The work of the event. */
    public abstract void doEvent() throws Exception;

    @Override
    public void run() {
        try {
            doEvent();
        } catch (Throwable t) {
            EvoLogger.warning("Scheduled event for " + schedulableClass.getSimpleName() + " '" + schedulableId + "' failed: "
                    + t.getMessage(), t);
        } finally {
            scheduler.reschedule(this);
        }
    }
}
