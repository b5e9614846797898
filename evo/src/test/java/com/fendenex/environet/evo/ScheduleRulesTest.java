/*
 * Unit tests with no server: each builds a ReportSchedule from type, time, weekday and day of
 * month and reads getDelayUntilNextRun in seconds. They compare it with another schedule's delay
 * or with seconds counted from now to an expected run. Both sides read the clock separately, so
 * each assertion allows a delta of 1.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/** The rules of E9's schedules: when a schedule runs next (ScheduleEntity.getDelayUntilNextRun). */
class ScheduleRulesTest {

    private static long delay(ScheduleType type, String time, DayOfWeek dayOfWeek, int dayOfMonth) {
        ReportEntity.ReportSchedule schedule = new ReportEntity.ReportSchedule();
        schedule.setScheduleType(type);
        schedule.setTimeOfDay(time);
        schedule.setDayOfWeek(dayOfWeek);
        schedule.setDayOfMonth(dayOfMonth);
        return schedule.getDelayUntilNextRun();
    }

    /**
     * Gives the expected delay for a target time.
     */
    private static long secondsUntil(ZonedDateTime time) {
        return Duration.between(ZonedDateTime.now(), time).getSeconds() + 1;
    }

    @Test
    void twelveHourTimesAreReadAsTheTimeOfDay() {
        // 1:30 pm is 13:30, 12:05AM is 0:05 and 12:05 PM is noon-hour 12:05. Spacing and letter
        // case of the suffix vary.
        assertEquals(delay(ScheduleType.DAILY, "13:30", null, 0), delay(ScheduleType.DAILY, "1:30 pm", null, 0), 1);
        assertEquals(delay(ScheduleType.DAILY, "0:05", null, 0), delay(ScheduleType.DAILY, "12:05AM", null, 0), 1);
        assertEquals(delay(ScheduleType.DAILY, "12:05", null, 0), delay(ScheduleType.DAILY, "12:05 PM", null, 0), 1);
    }

    @Test
    void aTimePastRunsInTheNextPeriod() {
        // Today's midnight has passed, so each schedule runs one full period later: tomorrow, the
        // same weekday next week, or the same day next month.
        ZonedDateTime midnight = ZonedDateTime.now().with(LocalTime.MIDNIGHT);
        assertEquals(secondsUntil(midnight.plusDays(1)), delay(ScheduleType.DAILY, "0:00", null, 0), 1);
        assertEquals(secondsUntil(midnight.plusWeeks(1)), delay(ScheduleType.WEEKLY, "0:00", midnight.getDayOfWeek(), 0), 1);
        assertEquals(secondsUntil(midnight.plusMonths(1)), delay(ScheduleType.MONTHLY, "0:00", null, midnight.getDayOfMonth()), 1);
    }

    @Test
    void weeklyRunsOnTheNextOfItsWeekday() {
        // Noon two days ahead is always in the future, so the weekly run falls on that day, not a
        // week later.
        ZonedDateTime noon = ZonedDateTime.now().with(LocalTime.NOON).plusDays(2);
        assertEquals(secondsUntil(noon), delay(ScheduleType.WEEKLY, "12:00", noon.getDayOfWeek(), 0), 1);
    }
}
