/*
 * Groups message processing logs into UTC time buckets for five time units, and builds those
 * buckets. Static generators produce lists of half-open intervals per unit, each ending where the
 * next begins. The constructor stores one list per unit in an EnumMap, which iterates in the
 * enum's declared order. createTimestampsFilter turns the stored intervals into sorted filter
 * entries. accumulateMessageProcessingLogsPerTimeUnit drains a queue of retrieval results, files
 * each finished log into at most one interval per unit, and logs the counts at debug level.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.domain.MplRetrievalExecutionResult;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsIntervalDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsTimeUnit;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class MplAccumulator {

  private static final Logger log = LoggerFactory.getLogger(MplAccumulator.class);

  /**
   * Iterates in TimeUnit ordinal order because it is an EnumMap. The lists are stored by
   * reference, so later changes to a caller's list, or a replacement through the generated setter,
   * change what both public methods see.
   */
  private Map<TimeUnit, List<MplInterval>> mplsIntervalPerTimeUnit = new EnumMap<>(TimeUnit.class);

  /**
   * Each list keeps its given order, which matters for matching because the first fitting interval
   * in a unit wins.
   */
  public MplAccumulator(
      List<MplInterval> hourlyUnitRanges,
      List<MplInterval> dailyUnitRanges,
      List<MplInterval> weeklyUnitRanges,
      List<MplInterval> monthlyUnitRanges,
      List<MplInterval> yearlyUnitRanges) {
    mplsIntervalPerTimeUnit.put(TimeUnit.HOURLY, hourlyUnitRanges);
    mplsIntervalPerTimeUnit.put(TimeUnit.DAILY, dailyUnitRanges);
    mplsIntervalPerTimeUnit.put(TimeUnit.WEEKLY, weeklyUnitRanges);
    mplsIntervalPerTimeUnit.put(TimeUnit.MONTHLY, monthlyUnitRanges);
    mplsIntervalPerTimeUnit.put(TimeUnit.YEARLY, yearlyUnitRanges);
  }

  /**
   * Builds one filter entry per stored interval, sorted by time unit ordinal and then by end date,
   * newest first. For example, hourly intervals ending 15:00, 14:00 and 13:00 come out in that
   * order, ahead of any unit with a higher ordinal. An empty interval list contributes no entries.
   */
  public List<MplStatisticsTimeUnit> createTimestampsFilter() {
    return mplsIntervalPerTimeUnit.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream().map(interval -> {
              // Both conversions read the LocalDateTime as a UTC wall-clock time, so start and end
              // share the same offset.
              MplStatisticsIntervalDto mplStatisticsIntervalDto = new MplStatisticsIntervalDto(Date.from(interval.getStartDate().atZone(ZoneId.of("UTC")).toInstant()),
                  Date.from(interval.getEndDate().toInstant(ZoneOffset.UTC)));
              MplStatisticsTimeUnit mplStatisticsTimeUnit = new MplStatisticsTimeUnit();
              mplStatisticsTimeUnit.setTimeUnit(entry.getKey());
              mplStatisticsTimeUnit.setMplStatisticsIntervalDto(mplStatisticsIntervalDto);
              return mplStatisticsTimeUnit;
            }))
            .collect(Collectors.toList())
            .stream().sorted(Comparator.comparing(MplStatisticsTimeUnit::getTimeUnit, Comparator.comparingInt(Enum::ordinal))
                .thenComparing(unit -> unit.getMplStatisticsIntervalDto().getEndDate(), Comparator.reverseOrder()))
            .collect(Collectors.toList());
  }

  /**
   * Consumes the queue: each result is removed with poll, so the queue is empty on return. The
   * result holds only units and intervals that received at least one log; an interval with no logs
   * is absent rather than mapped to an empty list. An empty queue gives an empty map.
   */
  public Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> accumulateMessageProcessingLogsPerTimeUnit(
      Queue<MplRetrievalExecutionResult> messageProcessingLogs
  ) {

    Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeRangesToMessageProcessingLogs = new EnumMap<>(TimeUnit.class);
    while (!messageProcessingLogs.isEmpty()) {
      MplRetrievalExecutionResult messageProcessingLog = messageProcessingLogs.poll();
      for (MessageProcessingLog messageProcessingLogInner : messageProcessingLog.getMessageProcessingLogs()) {
        // A log without an end time cannot be placed in any interval, so it is skipped for every
        // unit.
        if (!Optional.ofNullable(messageProcessingLogInner.getLogEnd()).isPresent()) {
          continue;
        }
        // The intervals are UTC local times, so the end instant is converted to UTC before
        // comparing.
        LocalDateTime logEndDateTime = messageProcessingLogInner.getLogEnd().toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime();

        // Each log is offered to every unit, so one log can be counted once in each unit's map.
        for (Entry<TimeUnit, List<MplInterval>> timeUnitToMessageProcessingLogsInterval : mplsIntervalPerTimeUnit.entrySet()) {
          setMplToMatchingTimeInterval(logEndDateTime, timeUnitToMessageProcessingLogsInterval, timeRangesToMessageProcessingLogs, messageProcessingLogInner);
        }
      }
    }
    logTimeRangesToMessageProcessingLogs(timeRangesToMessageProcessingLogs);
    return timeRangesToMessageProcessingLogs;
  }

  /**
   * Writes one debug line per interval, joined into one message per time unit. A null list counts
   * as zero.
   */
  private void logTimeRangesToMessageProcessingLogs(Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeRangesToMessageProcessingLogs) {
    timeRangesToMessageProcessingLogs.forEach((timeUnit, intervalToLogsMap) -> {
      String intervalsInfo = intervalToLogsMap.entrySet().stream()
          .map(intervalEntry -> {
            MplInterval mplInterval = intervalEntry.getKey();
            int logListSize = intervalEntry.getValue() != null ? intervalEntry.getValue().size() : 0;
            return String.format("#logTimeRangesToMessageProcessingLogs: timeUnit = %s mplInterval: start date = %s, end date = %s, messageProcessingLog List Size = %d",
                timeUnit, mplInterval.getStartDate(), mplInterval.getEndDate(), logListSize);
          })
          .collect(Collectors.joining("\n"));
      log.debug(intervalsInfo);
    });
  }


  /**
   * A log is added to at most one interval per time unit: the first in list order where start <=
   * logEnd < end. Later overlapping intervals never see it. A logEnd exactly equal to an
   * interval's end is excluded from that interval and can only match an interval that starts
   * there. The periods produced below end at the next period's start, so adjacent intervals of a
   * unit leave no gap.
   */
  private void setMplToMatchingTimeInterval(
      LocalDateTime logEndDateTime,
      Entry<TimeUnit, List<MplInterval>> timeUnitToMessageProcessingLogsInterval,
      Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeRangesToMessageProcessingLogs,
      MessageProcessingLog messageProcessingLog
  ) {
    // the log is assigned to the first interval with start <= logEnd < end
    for (MplInterval mplInterval : timeUnitToMessageProcessingLogsInterval.getValue()) {
      // Example: a log ending at exactly 15:00:00 misses the 14:00 to 15:00 interval and lands in
      // 15:00 to 16:00, if that interval is in the list.
      if (logEndDateTime.isBefore(mplInterval.getEndDate())
          && (logEndDateTime.isAfter(mplInterval.getStartDate())
          || logEndDateTime.equals(mplInterval.getStartDate()))) {
        // The nested map and list are created only on the first match, which is why untouched
        // units and intervals stay absent from the result. Intervals are HashMap keys, so grouping
        // depends on MplInterval's equals and hashCode.
        Map<MplInterval, List<MessageProcessingLog>> messageProcessingLogsIntervalToMessageProcessingLog =
            timeRangesToMessageProcessingLogs.computeIfAbsent(timeUnitToMessageProcessingLogsInterval.getKey(),
                timeUnitKey -> new HashMap<>());

        List<MessageProcessingLog> messageProcessingLogs =
            messageProcessingLogsIntervalToMessageProcessingLog.computeIfAbsent(mplInterval, intervalKey -> new ArrayList<>());
        messageProcessingLogs.add(messageProcessingLog);
        break;
      }
    }

  }

  /** The unit ranges are the intervals of the filter variants: each closes at the next one's start. */
  public static List<MplInterval> generateHourlyUnitRange() {
    return generateHourlyUnitRangeForTimestampsFilter();
  }

  /**
   * Builds one-hour intervals for the current UTC day, from midnight through the current hour. At
   * 14:37 UTC, currentHour is 14 and the loop yields 15 intervals, 00:00 to 01:00 up to 14:00 to
   * 15:00, so the last one covers the hour in progress. At hour 23 the final interval ends at
   * midnight of the next day.
   */
  public static List<MplInterval> generateHourlyUnitRangeForTimestampsFilter() {
    List<MplInterval> mplIntervalsHourly = new ArrayList<>();
    LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.HOURS);
    int currentHour = now.getHour();

    for (int i = 0; i < currentHour + 1; i++) {
      // withHour keeps today's date; minutes and seconds are already zero after the truncation.
      LocalDateTime start = now.withHour(i).withMinute(0).withSecond(0);
      LocalDateTime end = start.plusHours(1);
      MplInterval mplInterval = new MplInterval(start, end);
      mplIntervalsHourly.add(mplInterval);
    }

    return mplIntervalsHourly;
  }

  /**
   * Builds eight one-day intervals, from the day seven days ago through today, each running
   * midnight to midnight UTC. Both date and now are midnight values, so the loop includes today,
   * and its interval ends at the start of tomorrow.
   */
  public static List<MplInterval> generateDailyUnitRangeForTimestampsFilter() {
    List<MplInterval> mplIntervalsDaily = new ArrayList<>();
    LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.DAYS);
    LocalDateTime sevenDaysAgo = now.minusDays(7);

    for (LocalDateTime date = sevenDaysAgo; !date.isAfter(now); date = date.plusDays(1)) {
      LocalDateTime startOfNextDay = date.plusDays(1).withHour(0).withMinute(0).withSecond(0);
      MplInterval interval = new MplInterval(date.withHour(0).withMinute(0).withSecond(0), startOfNextDay);
      mplIntervalsDaily.add(interval);
    }

    return mplIntervalsDaily;
  }


  public static List<MplInterval> generateDailyUnitRange() {
    return generateDailyUnitRangeForTimestampsFilter();
  }

  /**
   * Builds Monday-to-Monday intervals, starting with the Monday of the week five weeks back.
   * with(DayOfWeek.MONDAY) moves within a Monday-to-Sunday week, so from a Wednesday it goes back
   * two days and from a Sunday back six. The loop runs through the current week's Monday, giving
   * six intervals, and the last one ends at next Monday's midnight, which covers today.
   */
  public static List<MplInterval> generateWeeklyUnitRangeForTimestampsFilter() {
    List<MplInterval> mplIntervalsWeekly = new ArrayList<>();
    LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.DAYS);

    LocalDateTime startOfWeek = now.minusWeeks(5).with(DayOfWeek.MONDAY);

    for (LocalDateTime date = startOfWeek; !date.isAfter(now); date = date.plusWeeks(1)) {
      LocalDateTime endOfWeek = date.plusWeeks(1).withHour(0).withMinute(0).withSecond(0);

      MplInterval interval = new MplInterval(date.withHour(0).withMinute(0).withSecond(0), endOfWeek);
      mplIntervalsWeekly.add(interval);
    }

    return mplIntervalsWeekly;
  }


  public static List<MplInterval> generateWeeklyUnitRange() {
    return generateWeeklyUnitRangeForTimestampsFilter();
  }
  public static List<MplInterval> generateMonthlyUnitRange() {
    return generateMonthlyUnitRangeForTimeStampsFilter();
  }

  /**
   * Builds one interval per calendar year, from the given date's year through the current UTC
   * year. Past years end at the next 1 January, and the current year ends at the start of
   * tomorrow. An earliest year two before the current one yields three intervals. A later year
   * yields an empty list, unlike generateIntervalsAfterSpecificTime.
   */
  public static List<MplInterval> generateIntervalsFromYearToNowForFilter(LocalDateTime earliestMplPersistedYear) {
    List<MplInterval> intervals = new ArrayList<>();
    int currentYear = LocalDateTime.now(Clock.systemUTC()).getYear();
    for (int startYear = earliestMplPersistedYear.getYear(); startYear <= currentYear; startYear++) {
      LocalDateTime startOfYear = LocalDateTime.of(startYear, 1, 1, 0, 0);
      LocalDateTime endOfYear;

      if (startYear == currentYear) {
        endOfYear = LocalDateTime.now(Clock.systemUTC()).plusDays(1).truncatedTo(ChronoUnit.DAYS);

      }
      else {
        endOfYear = LocalDateTime.of(startYear + 1, 1, 1, 0, 0);
      }
      intervals.add(new MplInterval(startOfYear, endOfYear));
    }
    return intervals;
  }
  /**
   * Past years end at the next 1 January. The current year is always appended and ends at the
   * start of tomorrow, even when the given year is after the current year.
   */
  public static List<MplInterval> generateIntervalsAfterSpecificTime(LocalDateTime earliestMplPersistedYear) {

    LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.DAYS);
    int startYear = earliestMplPersistedYear.getYear();
    int currentYear = now.getYear();

    List<MplInterval> mplIntervalsYearly = new ArrayList<>();

    // Only whole past years are added here, so a start year at or after the current one adds
    // nothing in this loop.
    for (int year = startYear; year < currentYear; year++) {
      LocalDateTime startOfYear = LocalDateTime.of(year, 1, 1, 0, 0);
      LocalDateTime endOfYear = LocalDateTime.of(year + 1, 1, 1, 0, 0);
      mplIntervalsYearly.add(new MplInterval(startOfYear, endOfYear));
    }

    LocalDateTime startOfCurrentYear = LocalDateTime.of(currentYear, 1, 1, 0, 0);
    LocalDateTime endOfCurrentYear = now.toLocalDate().plusDays(1).atStartOfDay();
    mplIntervalsYearly.add(new MplInterval(startOfCurrentYear, endOfCurrentYear));

    return mplIntervalsYearly;
  }

  /**
   * Builds twelve calendar-month intervals ending with the current month, each running from the
   * first of one month to the first of the next. withDayOfMonth(1) keeps only the month of each
   * start, so day clamping in minusMonths or plusMonths (a day 31 landing in a 30-day month) does
   * not shift the result. The last interval runs to the first of next month, which covers today.
   */
  public static List<MplInterval> generateMonthlyUnitRangeForTimeStampsFilter() {
    List<MplInterval> mplIntervalsMonthly = new ArrayList<>();
    LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.DAYS);
    LocalDateTime elevenMonthsAgo = now.minusMonths(11);

    for (int i = 0; i < 12; i++) {
      LocalDateTime startOfMonth = elevenMonthsAgo.plusMonths(i);
      LocalDateTime startOfNextMonth = startOfMonth.plusMonths(1);
      MplInterval interval;

      // For the final month the end is derived from now, which again gives the first of next
      // month.
      if (i == 11) {
        interval = new MplInterval(
            startOfMonth.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0),
            now.plusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0)
        );
      }
      else {
        interval = new MplInterval(
            startOfMonth.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0),
            startOfNextMonth.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0)
        );
      }

      mplIntervalsMonthly.add(interval);
    }

    return mplIntervalsMonthly;
  }


  /**
   * Holds an iflow name, sender and receiver as a value key. The Lombok-generated equals and
   * hashCode compare all three fields, so equal triples collapse to one entry in a map. The fields
   * are final, are set only by the constructor, and accept null as given.
   */
  @Getter
  @EqualsAndHashCode
  @ToString
  public static class IflowAggregationKey {

    private final String iflowName;
    private final String sender;
    private final String receiver;

    public IflowAggregationKey(String iflowName, String sender, String receiver) {
      this.iflowName = iflowName;
      this.sender = sender;
      this.receiver = receiver;
    }
  }

}
