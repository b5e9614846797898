package com.fendenex.environet.evo.scheduling.data.entity;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.scheduling.svc.ScheduleEvent;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

import javax.persistence.MappedSuperclass;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.context.ApplicationContext;

/**
 * Abstract entity class for scheduled reports.
 * Contains the columns indicating when the scheduled report should be run and where it should be saved.
 * Extended by the implementing entity class. Contains addition fields to make a scheduled report run again
 * or to broadcast the results, such as emailing the results directly.
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public abstract class ScheduleEntity extends BaseIdentifierEntity {

    /**
     * Null is treated as DAILY by getDelayUntilNextRun, which also writes DAILY back into this
     * field.
     */
    protected ScheduleType scheduleType;

    /**
     * Parsed as "H:MM" or "H:MM AM/PM", case-insensitive; unparsable hour or minute parts fall
     * back to 0.
     */
    protected String timeOfDay;

    protected DayOfWeek dayOfWeek;

    /**
     * Only read for MONTHLY schedules; a day past the end of a month runs on that month's last
     * day.
     */
    protected int dayOfMonth;

    protected String saveFileLocation;

    protected String emailRecipient;

    protected FileType fileFormat;

    /**
     * Any subclass must define this method.
     * It will return the ScheduleEvent that the scheduler will issue at the interval specified
     * by the fields in this class.
     * @param scheduler scheduler to run the event.
     * @param eventName name to assign the event.
     * @param applicationContext application context available to the event.
     * @return ScheduleEvent to be run at one of the intervals specified by the fields in this class.
     */
    public abstract ScheduleEvent createEventRunnable(Scheduler scheduler, String eventName, ApplicationContext applicationContext);

    /**
     * Returns the number of seconds until the next time that scheduled event is to run based upon this
     * schedule's scheduled DAILY, WEEKLY or MONTHLY and the time of day that it is to run.
     * @return The number of seconds until this schedule's scheduled event needs to run again.
     */
    public long getDelayUntilNextRun() {
        ZonedDateTime now = ZonedDateTime.now();

        //Separate the hour and minute field, formatted as Hour:Minutes
        //If the field is in the format "Hour:Minutes AM/PM", change it to 24-hour time.
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;
        if (timeOfDay != null) {
            String time = timeOfDay.trim().toUpperCase();
            String amPm = "";
            if (time.endsWith("AM") || time.endsWith("PM")) {
                amPm = time.substring(time.length() - 2);
                time = time.substring(0, time.length() - 2).trim();
            }
            String[] timeParts = time.split(":");
            try {
                hour = Integer.parseInt((timeParts.length > 0)? timeParts[0] : "0");
            } catch (NumberFormatException nfe) {
                EvoLogger.warning("Scheduler Error: invalid time of day format '" + timeOfDay + "' " +
                        "expected 'Hour:Minute' or 'Hour:Minute AM/PM'. Using 0 for hour.", nfe);
                hour = 0;
            }
            // 12 AM is midnight, so "12:30 AM" becomes hour 0 and "12:30 PM" stays 12.
            if (hour == 12 && amPm.equals("AM")) hour = 0;
            if (amPm.equals("PM") && hour < 12) hour += 12;
            // Keeps out-of-range input usable by ZonedDateTime.withHour, e.g. "25:00" runs at
            // 01:00.
            hour = hour % 24;

            try {
                if (timeParts.length > 1) {
                    String minuteStr = timeParts[1];
                    // The length check never stops this loop; the startsWith test ends it once the
                    // string is empty.
                    while (minuteStr.startsWith("0") && minuteStr.length() > 0) {
                        minuteStr = minuteStr.substring(1);
                    }
                    if (minuteStr.equals("")) minuteStr = "0";
                    minute = Integer.parseInt(minuteStr);
                }
            } catch (NumberFormatException nfe) {
                EvoLogger.warning("Scheduler Error: invalid time of day format '" + timeOfDay + "' " +
                        "expected 'Hour:Minute' or 'Hour:Minute AM/PM'. Using 0 for minute.", nfe);
                minute = 0;
            }
            // Wraps large minutes, e.g. "10:75" runs at 10:15.
            minute = minute % 60;
        }
        //A missing schedule type defaults to daily.
        if (scheduleType == null) scheduleType = ScheduleType.DAILY;

        // A second now() is taken, so "then" can trail "now" by a few milliseconds and the
        // isBefore check below treats a time equal to the current minute as already past.
        ZonedDateTime then = ZonedDateTime.now()
                .withHour(hour).withMinute(minute).withSecond(second).withNano(millisecond * 1000);
        if (scheduleType == ScheduleType.WEEKLY) {
            // Runs today if today is the chosen weekday, otherwise the next such weekday.
            if (then.getDayOfWeek() != dayOfWeek ) {
                then = then.with(TemporalAdjusters.next(dayOfWeek));
            }
        } else if (scheduleType == ScheduleType.MONTHLY) {
            then = then.withDayOfMonth(Math.min(dayOfMonth, then.toLocalDate().lengthOfMonth()));
        }

        // A single period is added, which is enough because every candidate falls within one
        // period before now.
        if(then.isBefore(now)) {
            if (scheduleType == ScheduleType.DAILY) {
                then = then.plusDays(1);
            } else if (scheduleType == ScheduleType.WEEKLY) {
                then = then.plusWeeks(1);
            } else if (scheduleType == ScheduleType.MONTHLY) {
                then = then.plusMonths(1);
                then = then.withDayOfMonth(Math.min(dayOfMonth, then.toLocalDate().lengthOfMonth()));
            }
        }

        long intervalMillis = then.toInstant().toEpochMilli() - (now.toInstant().toEpochMilli());
        // Division truncates, so one second is added to keep the run from firing just before its
        // target time.
        return (intervalMillis / 1000) + 1;
    }
}
