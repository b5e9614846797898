/*
 * Message monitor filter periods with display labels. A static helper turns a period and an end
 * date into the period's start date by subtracting calendar units.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public enum MessageMonitorFilterPeriod {

    PAST_MINUTE("Past Minute"), PAST_HOUR("Past Hour"),

    PAST_TWO_HOURS("Past Two Hours"), PAST_THREE_HOURS("Past Three Hours"), PAST_FIVE_HOURS("Past Five Hours"),

    PAST_TWELVE_HOURS("Past Twelve Hours"),

    PAST_DAY("Past Day"), PAST_WEEK("Past Week"), PAST_TWO_WEEKS("Past Two Weeks"), PAST_MONTH("Past Month");
    private final String value;

    MessageMonitorFilterPeriod(String value) {
        this.value = value;
    }

    /**
     * For example, PAST_FIVE_HOURS with 12:00 yields 07:00, and PAST_MONTH moves back one calendar
     * month rather than a fixed number of days. A null period throws NullPointerException at the
     * switch, and the date is passed to DateUtils unchecked.
     */
    public static Date getDateByValue(MessageMonitorFilterPeriod period, Date date) {
        switch (period) {
            case PAST_MINUTE:
                return DateUtils.addMinutes(date, -1);
            case PAST_HOUR:
                return DateUtils.addHours(date, -1);
            case PAST_TWO_HOURS:
                return DateUtils.addHours(date, -2);
            case PAST_THREE_HOURS:
                return DateUtils.addHours(date, -3);
            case PAST_FIVE_HOURS:
                return DateUtils.addHours(date, -5);
            case PAST_TWELVE_HOURS:
                return DateUtils.addHours(date, -12);
            case PAST_DAY:
                return DateUtils.addDays(date, -1);
            case PAST_WEEK:
                return DateUtils.addWeeks(date, -1);
            case PAST_TWO_WEEKS:
                return DateUtils.addWeeks(date, -2);
            case PAST_MONTH:
                return DateUtils.addMonths(date, -1);
            // Reached only if a constant has no case above; it reports the period as an
            // application model error.
            default:
                throw new ApplicationModelException(String.format("Value %s is not expected", period));
        }
    }

}
