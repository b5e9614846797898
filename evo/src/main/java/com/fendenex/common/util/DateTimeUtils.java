package com.fendenex.common.util;

import com.fendenex.environet.evo.query.DataSetQuery;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Collection of utilities for dealing with dates across the application. Methods
 * encapsulate the familiar java classes. It is also
 * the place where time zones and other 'well known' date/time formats are abstracted away.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class DateTimeUtils {

  private static final String NIAGARA_DISPLAY_DATE = "dd-MMM-yy hh:mm aa zzz";

  /**
   * Known format of dates.
   */
  static final String ISO_8601_YEAR_TO_SECONDS_TZ = "yyyy-MM-dd'T'HH:mm:ssX";

  /**
   * Known format of dates.
   */
  static final String ISO_8601_YEAR_TO_MILLISECONDS_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

  private static final String GUI_DATE_TIME_FORMAT_TO_SECONDS = "yyyy-MM-dd hh:mm:ss aa zzz";

  private static final String[] SUPPORTED_ISO_8601_DATE_FORMATS = {
    ISO_8601_YEAR_TO_SECONDS_TZ,
    ISO_8601_YEAR_TO_MILLISECONDS_TZ
  };

  /**
   * Return an ISO8601 format. All time stamps have UTC time zone. Ex: "2009-03-26T16:25:12Z".
   */
  public static synchronized String getIso8601TimeStamp(Date date) {
    if (date != null) {
      return getIso8601TimeStamp(date.getTime());
    }
    return null;
  }

  /**
   * Return an ISO8601 format. All time stamps have UTC time zone. Ex: "2009-03-26T16:25:12Z".
   */
  public static synchronized String getIso8601TimeStamp(ZonedDateTime date) {
    if(date != null) {
      return getIso8601TimeStamp(Date.from(date.toInstant()));
    }
    return null;
  }

  /**
   * Return an ISO8601 format. All time stamps have UTC time zone. Ex: "2009-03-26T16:25:12Z".
   */
  public static synchronized String getIso8601TimeStamp(long timeInMillis) {
    final TimeZone tz = TimeZone.getTimeZone("UTC");
    // 'Z' is a literal and the zone is forced to UTC, so the text is only correct as a UTC time;
    // milliseconds are dropped.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(tz);
    final Date resultDate = new Date(timeInMillis);
    return sdf.format(resultDate);
  }

  /**
   * Return a string that can be used to present user facing duration for an activity.
   *
   * @param timeInMillis
   * @return
   */
  public static String getFormattedTimeDuration(long timeInMillis) {
    final StringBuilder durationBuilder = new StringBuilder();

    final long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis);
    final long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
    final long totalHours = TimeUnit.MILLISECONDS.toHours(timeInMillis);

    // Minute within the hour: 3,725,500 ms gives 62 total minutes minus 60, so 2.
    final long minutes
            = totalMinutes - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMillis));
    // Second within the minute: 3,725,500 ms gives 3725 - 3720, so 5.
    final long seconds
            = totalSeconds - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis));
    // Millisecond within the second: 3,725,500 ms gives 500, so the whole text is "1 hour, 2
    // minutes, 5.5 seconds".
    final long millis
            = timeInMillis - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(timeInMillis));

    if (totalHours > 0) {
      final String hourStr = totalHours == 1 ? " hour" : " hours";
      durationBuilder.append(totalHours).append(hourStr);
    }

    // Once hours are shown, minutes are shown too, even when zero, e.g. "1 hour, 0 minutes, ...".
    if (((durationBuilder.length() > 0) || (minutes > 0))) {
      if (durationBuilder.length() > 0) {
        durationBuilder.append(", ");
      }
      final String minuteStr = minutes == 1 ? " minute" : " minutes";
      durationBuilder.append(minutes).append(minuteStr);
    }

    // show only 3 decimals to avoid multiple decimal points from appearing

    if (durationBuilder.length() > 0) {
      durationBuilder.append(", ");
    }

    // Pattern "0.0##" gives at least one and at most three decimals: 5 seconds gives "5.0", and
    // 5.123 stays "5.123".
    final String secondStr = new DecimalFormat("0.0##").format(seconds + (millis / 1000.0));

    durationBuilder.append(secondStr).append(" seconds");

    return durationBuilder.toString();
  }

  /**
   * Return a date from an ISO8601 format string. All time stamps have UTC time zone. Ex:
   * "2009-03-26T16:25:12.615Z".
   */
  @SuppressWarnings("PMD")
  public static synchronized Date getDateFromIso8601String(String isoDateString) {
    Date result = null;
    final TimeZone tz = TimeZone.getTimeZone("UTC");
    if (isoDateString != null) {
      // Every format is tried without stopping, so the last one that parses wins; a string neither
      // format can parse yields null.
      for (String supportedDateFormat : SUPPORTED_ISO_8601_DATE_FORMATS) {
        final SimpleDateFormat sdf = new SimpleDateFormat(supportedDateFormat);
        sdf.setTimeZone(tz);
        try {
          result = sdf.parse(isoDateString);
        } catch (ParseException e) {
          // not this format, try the next one
        }
      }
    }
    return result;
  }

  /**
   * Return a string that can be presented as a date/time in user facing content. The string uses the
   * GUI_DATE_TIME_FORMAT_TO_SECONDS java date format
   *
   * @param millis The number of milliseconds since epoch
   * @return The string formatted using GUI_DATE_TIME_FORMAT_TO_SECONDS of the date supplied by
   * millis.
   */
  public static String getGuiDisplayDateToSeconds(long millis) {
    return getGuiDisplayDateToSeconds(new Date(millis));
  }

  /**
   * Return a string that can be presented as a date/time in user facing content. The string uses the
   * GUI_DATE_TIME_FORMAT_TO_SECONDS java date format
   *
   * @param date The date to format
   * @return The string formatted using GUI_DATE_TIME_FORMAT_TO_SECONDS.
   */
  public static String getGuiDisplayDateToSeconds(Date date) {

    // A new SimpleDateFormat per call because the class is not thread-safe; the zone is the JVM
    // default, and a null date throws.
    SimpleDateFormat sdf
            = new SimpleDateFormat(GUI_DATE_TIME_FORMAT_TO_SECONDS);

    return sdf.format(date);
  }

  /**
   * Return a string that can be presented as a date/time in user facing content. The string uses the
   * NIAGARA_DISPLAY_DATE java date format.
   *
   * @param date The date to format
   * @return The string formatted using NIAGARA_DISPLAY_DATE.
   */
  public static String getNiagaraDisplayDate(Date date) {
    SimpleDateFormat sdf
            = new SimpleDateFormat(NIAGARA_DISPLAY_DATE);

    return sdf.format(date);
  }

  /**
   * Construct a date from a string that was formatted with the getNiagaraDisplayDate method
   *
   * @param dateString The date string to parse
   * @return A date representation of this dateString
   */
  public static Date getDateFromNiagaraDisplayDate(String dateString) {
    return getDateFromString(dateString, NIAGARA_DISPLAY_DATE);
  }

  /**
   * Construct a date from a string and a java string format to parse the string
   *
   * @param dateString The date as a string
   * @param dateFormat The string containing the java specific formatting characters
   * ('yyyy-MM-ddThh:mm:ss.SSS') used to create the dateString
   * @return The date representation of the dataString, or null if it can not be parsed
   */
  public static Date getDateFromString(String dateString, String dateFormat) {
    // Parsing uses the JVM default zone and locale; a string the format cannot parse returns null.
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

    Date result;
    try {
      result = sdf.parse(dateString);
    } catch (ParseException e) {
      result = null;
    }
    return result;
  }

  /**
   * Convert the given time in milliseconds to ZonedDateTime.
   *
   * @param timeInMillis The given time in milliseconds
   * @return ZonedDateTime object representing the given time
   */
  public static ZonedDateTime getZonedDateTime(long timeInMillis) {
    // Uses the system default zone via now(), so the same millis can show a different wall time on
    // another host.
    return ZonedDateTime.ofInstant(new Date(timeInMillis).toInstant(), ZonedDateTime.now().getZone());
  }

  /**
   * Get the {@link ZonedDateTime} from a starting date time with a provided {@link DataSetQuery.TimeFrame}.
   *
   * @param fromTime the date time to calculate from.
   * @param timeFrame The timeframe specifying the start time span
   * @return the time or date time to start from.
   */
  @SuppressWarnings("exports")
  public static ZonedDateTime getBeginTime(ZonedDateTime fromTime, DataSetQuery.TimeFrame timeFrame,
                                           long userTimeFrameStart) {

    ZonedDateTime beginZonedDateTime;
    // Every day boundary below uses the zone of fromTime, not the system zone.
    final ZoneId zoneId = fromTime.getZone();

    switch (timeFrame) {
      case LAST_24_HOURS:
        beginZonedDateTime = fromTime.minusDays(1);
        break;
      case TODAY:

        beginZonedDateTime = fromTime.toLocalDate().atStartOfDay(zoneId);
        break;
      case YESTERDAY:
        beginZonedDateTime = fromTime.minusDays(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case LAST_WEEK:
        // Moves one week back and then to that week's Monday, at midnight.
        beginZonedDateTime = fromTime.minusWeeks(1).with(DayOfWeek.MONDAY).toLocalDate().atStartOfDay(zoneId);
        break;
      case LAST_MONTH:
        beginZonedDateTime = fromTime.minusMonths(1).toLocalDate().withDayOfMonth(1).atStartOfDay(zoneId);
        break;
      case LAST_YEAR:
        beginZonedDateTime = fromTime.minusYears(1).withDayOfYear(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case WEEK_TO_DATE:
        // Get the start of the current week
        beginZonedDateTime = fromTime.with(DayOfWeek.MONDAY).toLocalDate().atStartOfDay(zoneId);
        break;
      case MONTH_TO_DATE:
        beginZonedDateTime = fromTime.withDayOfMonth(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case YEAR_TO_DATE:
        beginZonedDateTime = fromTime.withDayOfYear(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case ALL:
        // make up a date that would literally be the beginning of time
        // January 1, 1970
        beginZonedDateTime = ZonedDateTime.now(Clock.fixed(Instant.EPOCH, zoneId));
        break;
      case CURRENT_BILLING_CYCLE: {
        ZonedDateTime billingStart = getZonedDateTime(userTimeFrameStart);
        // Takes the day of month from the user start and puts it into fromTime's month and year; a
        // day that month lacks, such as 31, is clamped to the last day of the month.
        billingStart = billingStart.toLocalDate().withMonth(fromTime.getMonth().getValue()).
                withYear(fromTime.getYear()).atStartOfDay(zoneId);
        // A cycle day still ahead this month means the cycle began last month, e.g. day 20 with
        // fromTime on 10 March starts 20 February.
        if (billingStart.isAfter(fromTime)) {
          beginZonedDateTime = billingStart.minusMonths(1);
        } else {
          beginZonedDateTime = billingStart;
        }
        break;
      }
      case LAST_BILLING_CYCLE: {
        ZonedDateTime billingStart = getZonedDateTime(userTimeFrameStart);
        billingStart = billingStart.toLocalDate().withMonth(fromTime.getMonth().getValue()).
                withYear(fromTime.getYear()).atStartOfDay(zoneId);
        if (billingStart.isAfter(fromTime)) {
          // The previous cycle is one month before the current one, so with the same example it
          // starts 20 January.
          beginZonedDateTime = billingStart.minusMonths(2);
        } else {
          beginZonedDateTime = billingStart.minusMonths(1);
        }
        break;
      }
      case USER_DEFINED:
        beginZonedDateTime = getZonedDateTime(userTimeFrameStart);
        break;
      default:
        // A time frame not handled here starts at fromTime itself.
        return fromTime;
    }
    return beginZonedDateTime;

  }

  @SuppressWarnings("exports")
  public static ZonedDateTime getEndTime(ZonedDateTime beginTime, ZonedDateTime bound,
                                         DataSetQuery.TimeFrame timeFrame, long userTimeFrameEnd) {
    ZonedDateTime endZonedDateTime;

    switch (timeFrame) {

      case YESTERDAY:
        endZonedDateTime = beginTime.plusDays(1);
        break;
      case LAST_WEEK:
        endZonedDateTime = beginTime.plusWeeks(1);
        break;
      case LAST_MONTH:
        endZonedDateTime = beginTime.plusMonths(1);
        break;
      case LAST_YEAR:
        endZonedDateTime = beginTime.plusYears(1);
        break;
      case CURRENT_BILLING_CYCLE:
      case LAST_BILLING_CYCLE: {
        final ZonedDateTime billingEnd = beginTime.plusMonths(1);
        // A billing cycle is one month long, but its end is capped at bound so it never goes
        // beyond it.
        if (billingEnd.isAfter(bound)) {
          endZonedDateTime = bound;
        } else {
          endZonedDateTime = billingEnd;
        }
        break;
      }
      case USER_DEFINED:
        endZonedDateTime = getZonedDateTime(userTimeFrameEnd);
        break;
      default:
        // Ranges that run up to now, such as TODAY or the to-date frames, end at bound.
        endZonedDateTime = bound;
    }
    return endZonedDateTime;
  }

  @SuppressWarnings("exports")
  public static ZonedDateTime getNextTime(ZonedDateTime beginTime, DataSetQuery.RollUp rollup) {
    // Day boundaries use beginTime's zone; an unknown rollup returns the current time
    // rather than beginTime.
    ZonedDateTime nextBeginTime = ZonedDateTime.now();
    final ZoneId zoneId = beginTime.getZone();

    switch (rollup) {
      case ONE_MIN:
        nextBeginTime = beginTime.plusMinutes(1);
        break;
      case FIVE_MIN:
        nextBeginTime = beginTime.plusMinutes(5);
        break;
      case FIFTEEN_MIN:
        nextBeginTime = beginTime.plusMinutes(15);
        break;
      case THIRTY_MIN:
        nextBeginTime = beginTime.plusMinutes(30);
        break;
      case HOURLY:
        nextBeginTime = beginTime.plusHours(1);
        break;
      case DAILY:
        // Daily and longer rollups snap to midnight in beginTime's zone.
        nextBeginTime = beginTime.plusDays(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case WEEKLY:
        // A week later, moved to that week's Monday at midnight, so a start in the middle of a
        // week still lines up.
        nextBeginTime = beginTime.plusDays(7).with(DayOfWeek.MONDAY).toLocalDate().atStartOfDay(zoneId);
        break;
      case MONTHLY:
        nextBeginTime = beginTime.plusMonths(1).toLocalDate().atStartOfDay(zoneId);
        break;
      case YEARLY:
        nextBeginTime = beginTime.plusYears(1).toLocalDate().atStartOfDay(zoneId);
        break;
      default:
        break;

    }
    return nextBeginTime;
  }

}
