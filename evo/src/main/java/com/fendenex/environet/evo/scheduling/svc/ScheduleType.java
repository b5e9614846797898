/*
 * Kinds of schedule recurrence: daily, monthly and weekly.
 */
package com.fendenex.environet.evo.scheduling.svc;

public enum ScheduleType {
    DAILY,
    MONTHLY,
    WEEKLY;
}
