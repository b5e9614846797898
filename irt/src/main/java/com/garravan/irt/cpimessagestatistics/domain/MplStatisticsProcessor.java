/*
 * Computes per-agent message statistics from message processing logs and stores them. It either
 * builds them from scratch or extends them from the last processing date onward. The public entry
 * point reads the agent's config and takes the current UTC time as the window end. It then
 * branches to a first-run initialization or a scheduled update. Both branches fetch logs in
 * batches through the retrieval executor, capped at the configured fetch limit, and group them
 * into intervals per time unit with the accumulator and creator before writing statistics rows.
 * Gap rows are recorded when the cap cuts the fetch short, or when the previous run lies more than
 * a month back. Each branch that writes statistics finishes by moving the config's last processing
 * date to the window end, where the next run resumes.
 */
package com.garravan.irt.cpimessagestatistics.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsConfigDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsDao;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsGapDao;
import com.garravan.irt.cpimessagestatistics.domain.concurrency.MplRetrievalExecutor;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplAccumulator;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplStatisticsConverter;
import com.garravan.irt.cpimessagestatistics.domain.operations.MplStatisticsCreator;
import com.garravan.irt.cpimessagestatistics.exception.MplException;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose final collaborators are injected by the Lombok-generated constructor.
 * fetchLimit is not final, so it is set by property injection instead.
 */
@Service
@RequiredArgsConstructor
public class MplStatisticsProcessor {

    private static final Logger log = LoggerFactory.getLogger(MplStatisticsProcessor.class);

    /**
     * The five time units the update path always visits, so that a unit with no update candidates
     * still gets its freshly fetched statistics persisted.
     */
    private static final List<TimeUnit> AVAILABLE_TIME_UNITS = Arrays.asList(
            TimeUnit.HOURLY,
            TimeUnit.DAILY,
            TimeUnit.WEEKLY,
            TimeUnit.MONTHLY,
            TimeUnit.YEARLY
    );
    /**
     * Maximum number of iflow names passed to one existing-statistics query.
     */
    private static final int IFLOWS_BATCH_SIZE = 100000;
    /**
     * Once this many existing rows have been accumulated across iflow batches, they are merged and
     * flushed before the next batch is queried.
     */
    private static final int STATISTICS_BATCH_SIZE = 100000;


    /**
     * Upper bound on logs fetched in one run. Larger counts are clamped to this value, and the
     * skipped span is recorded as a gap.
     */
    @Value("${irt.cpi-message-statistics.fetch-limit}")
    private int fetchLimit;
    private final MplStatisticsConfigDao mplStatisticsConfigDao;
    private final MplStatisticsGapDao mplStatisticsGapDao;
    private final MplStatisticsDao mplStatisticsDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MplRetrievalExecutor mplRetrievalExecutor;
    private final MessageProcessingLogClient messageProcessingLogClient;

    /**
     * Every gap insert, statistics write and last-date update of a run shares this transaction
     * when the method is called through the Spring proxy. Under Spring's default rules, unchecked
     * exceptions such as a thrown MplException roll it back, while checked ones do not.
     */
    @Transactional
    public void processMplStatisticsPerAgent(Agent agent, boolean batchMode) throws ExecutionException, InterruptedException {
        log.debug("#processMplStatisticsPerAgent: agent={}, batchMode={}", agent, batchMode);
        MplStatisticsConfig mplStatisticsConfig = mplStatisticsConfigDao.retrieveMplStatsConfigByAgentId(agent.getId(), batchMode);
        // Captured once so the same instant serves as the filter's upper bound, the end of a
        // stale-run gap and the new last processing date. The next run's inclusive lower bound
        // therefore equals this run's exclusive upper bound.
        LocalDateTime endDateVerbose = LocalDateTime.now(Clock.systemUTC());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Initialization runs when the config row is missing or when it has no last processing
        // date yet.
        if (Optional.ofNullable(mplStatisticsConfig).isPresent() && Optional.ofNullable(mplStatisticsConfig.getLastProcessingDate()).isPresent()) {
            log.debug("proceed to execute scheduled update, agent: {}", agent.getSystemId());
            executeScheduledUpdate(mplStatisticsConfig, endDateVerbose, requestContext, agent, batchMode);
        } else {
            log.debug("proceed to initialize mpl stats overview, agent: {}", agent.getSystemId());
            initializeMplStatistics(endDateVerbose, requestContext, agent, batchMode);
        }
    }

    private void executeScheduledUpdate(
            MplStatisticsConfig mplStatisticsConfig,
            LocalDateTime endDateVerbose,
            RequestContext requestContext,
            Agent agent,
            boolean batchMode
    ) throws ExecutionException, InterruptedException {
        log.debug("#executeScheduledUpdate: mplStatisticsConfig={}, endDateVerbose={}, agent={}", mplStatisticsConfig, endDateVerbose, agent);
        // The stored LocalDateTime is interpreted as UTC before it is formatted into the query.
        Date lastProcessingDate = Date.from(mplStatisticsConfig.getLastProcessingDate().toInstant(ZoneOffset.UTC));
        // Selects logs in the six listed statuses whose LogEnd lies in the half-open range from
        // the last processing date up to, but not including, the window end. Logs on the boundary
        // are counted in exactly one run.
        String filter = String.format("(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY') and (LogEnd ge datetime'%s') and (LogEnd lt datetime'%s')",
                MplStatisticsConstants.DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL.format(lastProcessingDate), MplStatisticsConstants.DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL.format(Date.from(endDateVerbose.toInstant(ZoneOffset.UTC))));
        int countOfMessageProcessingLogs = messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(requestContext, filter);
        boolean exceededFetchLimit = false;
        // The count only drives how many logs are requested. With 250000 matches and a limit of
        // 100000, 100000 are fetched and the run is flagged as truncated.
        if (countOfMessageProcessingLogs > fetchLimit) {
            exceededFetchLimit = true;
            countOfMessageProcessingLogs = fetchLimit;
        }
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults = invokeMessageProcessingLogsService(countOfMessageProcessingLogs, requestContext, filter);
        // Returning here leaves the last processing date untouched, so the next run queries from
        // the same start again.
        if (CollectionUtils.isEmpty(mplRetrievalExecutionResults)) {
            log.debug(String.format("there are no new mpls agent %s", agent.getSystemId()));
            return;
        }
        log.debug("total mpls fetched from CPI count: {} ,agent: {}", mplRetrievalExecutionResults.stream().mapToLong(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().size()).sum(), agent.getSystemId());
        LocalDateTime lastProcessingDateVerbose = mplStatisticsConfig.getLastProcessingDate().atZone(ZoneId.of("UTC")).toLocalDateTime();
        // Gaps are inserted first, then statistics are stored or updated against the old last
        // date, and only then does the last date move forward.
        setTimeGaps(mplRetrievalExecutionResults, mplStatisticsConfig, lastProcessingDateVerbose, endDateVerbose, agent, exceededFetchLimit, batchMode);
        storeOrUpdateMplStatistics(mplRetrievalExecutionResults, lastProcessingDateVerbose, agent, batchMode);
        updateLastProcessingDate(endDateVerbose, agent.getId(), batchMode);
        log.debug("mpl statistics were successfully updated agent : {}", agent.getSystemId());
    }

    private void setTimeGaps(
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
            MplStatisticsConfig mplStatisticsConfig,
            LocalDateTime lastProcessingDate,
            LocalDateTime currentTime,
            Agent agent,
            boolean exceededFetchLimit,
            boolean batchMode
    ) {
        List<MplStatisticsGap> mplStatisticsGaps = new ArrayList<>();
        // On truncation, the gap runs from the last processing date to the oldest LogEnd among the
        // fetched logs. When no fetched log exists to supply that date, the gap's end is left
        // unset.
        if (exceededFetchLimit) {
            MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
            mplStatisticsGap.setDateFrom(mplStatisticsConfig.getLastProcessingDate());
            mplStatisticsGap.setAgentId(agent.getId());
            Date oldestLogEndDate = findOldestLogEndDate(mplRetrievalExecutionResults);
            if (oldestLogEndDate != null) {
                mplStatisticsGap.setDateTo(LocalDateTime.ofInstant(oldestLogEndDate.toInstant(), ZoneId.of("UTC")));
            }
            mplStatisticsGaps.add(mplStatisticsGap);
        }
        // A second, independent gap covering the whole window is added when the previous run
        // started strictly more than one calendar month before now. For example, a last date 40
        // days ago produces it, while one 20 days ago does not. Both gaps can be written in the
        // same run.
        LocalDateTime oneMonthAgoOfCurrentTime = currentTime.minusMonths(1L);
        if (lastProcessingDate.isBefore(oneMonthAgoOfCurrentTime)) {
            MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
            mplStatisticsGap.setDateFrom(lastProcessingDate);
            mplStatisticsGap.setDateTo(currentTime);
            mplStatisticsGap.setAgentId(agent.getId());
            mplStatisticsGaps.add(mplStatisticsGap);
        }
        int sizeOfMplStatisticsGaps = CollectionUtils.isNotEmpty(mplStatisticsGaps) ?  mplStatisticsGaps.size() : 0;
        log.debug("time gaps that were persisted, number of gaps: {} ,agent={}", sizeOfMplStatisticsGaps, agent.getSystemId());

        if (CollectionUtils.isNotEmpty(mplStatisticsGaps)) {
            // One insert per gap; the list holds zero, one or two entries.
            mplStatisticsGaps.forEach(mplStatisticsGap -> mplStatisticsGapDao.insert(mplStatisticsGap, batchMode));
        }
    }

    private void initializeMplStatistics(
            LocalDateTime endTimeVerbose,
            RequestContext requestContext,
            Agent agent,
            boolean batchMode
    ) throws ExecutionException, InterruptedException {
        // The first run counts every log in the six statuses with no date bound.
        int countOfMessageProcessingLogs = messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(
                requestContext,
                "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')"
        );
        // With nothing to summarize, the exception stops the run before any write. The last date
        // stays unset, so the next call tries initialization again.
        if (countOfMessageProcessingLogs == 0) {
            throw new MplException(String.format("no available messages for cpi agent %s", agent.getSystemId()));
        }
        boolean containsTimeGaps = false;
        // Same clamping as the update path: only fetchLimit logs are requested, and the remainder
        // is treated as a gap.
        if (countOfMessageProcessingLogs > fetchLimit) {
            log.debug(String.format("retrieval operation processed at %s found %d messages that exceeds the fetch limit %d, older messages will be skipped",
                    endTimeVerbose,
                    countOfMessageProcessingLogs,
                    fetchLimit));
            containsTimeGaps = true;
            countOfMessageProcessingLogs = fetchLimit;
        }
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults = invokeMessageProcessingLogsService(
                countOfMessageProcessingLogs,
                requestContext,
                "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')"
        );
        // An empty fetch after a positive count is treated as a failure rather than as "no new
        // data".
        if (CollectionUtils.isEmpty(mplRetrievalExecutionResults)) {
            throw new MplException(String.format("failed to fetch messages from agent %s", agent.getSystemId()));
        }
        // The gap is only recorded when the count was clamped; otherwise every log was fetched.
        if (containsTimeGaps) {
            setTimeGapsDuringInitializationOfStatistics(mplRetrievalExecutionResults, requestContext, agent, batchMode);
        }
        // Unlike the update path, the accumulator's extra intervals here are generated from the
        // window end rather than from the oldest fetched LogEnd.
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsOfMessagesPerTimeUnit = createMplStatsProcessingEntriesPerTimeUnit(mplRetrievalExecutionResults, endTimeVerbose);
        MplStatisticsConverter mplStatisticsConverter = new MplStatisticsConverter();
        List<MplStatistics> preparedMplStatistics = mplStatisticsConverter.prepareMplCpiStatistics(statisticsOfMessagesPerTimeUnit, agent.getId());
        int sizeOfPreparedMplStats = CollectionUtils.isNotEmpty(preparedMplStatistics) ?  preparedMplStatistics.size() : 0;
        log.debug("#initializeMplStatistics: preparedMplStatistics size={}, timeUnits={}, agentSystemId={}",
                sizeOfPreparedMplStats,
                preparedMplStatistics.stream()
                        .map(MplStatistics::getTimeUnit)
                        .collect(Collectors.toSet()),
                agent.getSystemId()
        );
        // Initialization inserts every prepared row without looking for existing ones.
        storeMessageProcessingLogsOverview(preparedMplStatistics, batchMode);
        updateLastProcessingDate(endTimeVerbose, agent.getId(), batchMode);
    }

    private void setTimeGapsDuringInitializationOfStatistics(
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
            RequestContext requestContext,
            Agent agent,
            boolean batchMode
    ) {
        // A request limited to one log with the same status filter; the LogEnd of the log it
        // returns becomes the gap start.
        List<MessageProcessingLog> actualEarliestMpls = messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContext,
                1,
                "(Status eq 'COMPLETED' or Status eq 'FAILED' or Status eq 'ESCALATED' or Status eq 'CANCELLED' or Status eq 'ABANDONED' or Status eq 'RETRY')"
        );
        MplStatisticsGap mplStatisticsGap = new MplStatisticsGap();
        mplStatisticsGap.setAgentId(agent.getId());
        // With no log returned, the gap is inserted without a start date.
        if (CollectionUtils.isNotEmpty(actualEarliestMpls)) {
            mplStatisticsGap.setDateFrom(LocalDateTime.ofInstant(
                    actualEarliestMpls.get(0).getLogEnd().toInstant(),
                    ZoneId.of("UTC")
            ));
        }
        // The gap ends at the oldest LogEnd that was actually fetched. The span before it is what
        // the fetch limit skipped.
        Date oldestLogEndDate = findOldestLogEndDate(mplRetrievalExecutionResults);
        if (oldestLogEndDate != null) {
            mplStatisticsGap.setDateTo(LocalDateTime.ofInstant(oldestLogEndDate.toInstant(), ZoneId.of("UTC")));
        }
        log.debug("time gaps of mpl stats during init: mplStatisticsGap={}, agent={}", mplStatisticsGap, agent.getSystemId());
        mplStatisticsGapDao.insert(mplStatisticsGap, batchMode);
    }

    /**
     * Thin delegate to the executor, which splits the requested count into batches and returns one
     * result per batch in a queue.
     */
    private Queue<MplRetrievalExecutionResult> invokeMessageProcessingLogsService(
            int countOfMessageProcessingLogs,
            RequestContext requestContext,
            String filter
    ) throws ExecutionException, InterruptedException {
        return mplRetrievalExecutor.fetchMessageProcessingLogsInBatches(
                filter,
                countOfMessageProcessingLogs,
                requestContext
        );
    }

    /**
     * Minimum LogEnd over the logs of every batch. It returns null only when every batch is empty.
     */
    private Date findOldestLogEndDate(Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults) {
        return mplRetrievalExecutionResults.stream()
                .flatMap(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().stream())
                .map(MessageProcessingLog::getLogEnd)
                .min(Date::compareTo)
                .orElse(null);
    }

    private void storeOrUpdateMplStatistics(
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
            LocalDateTime lastProcessingDate,
            Agent agent,
            boolean batchMode
    ) {
        // Same minimum as findOldestLogEndDate, except that an all-empty queue falls back to the
        // current time instead of null.
        Date oldestLogEnd = mplRetrievalExecutionResults
                .stream()
                .flatMap(mplRetrievalExecutionResult -> mplRetrievalExecutionResult.getMessageProcessingLogs().stream())
                .map(MessageProcessingLog::getLogEnd)
                .min(Date::compareTo)
                .orElse(new Date());
        // The extra intervals are anchored at the oldest fetched LogEnd, so they cover the fetched
        // span.
        MplAccumulator mplAccumulator = new MplAccumulator(
                MplAccumulator.generateHourlyUnitRange(),
                MplAccumulator.generateDailyUnitRange(),
                MplAccumulator.generateWeeklyUnitRange(),
                MplAccumulator.generateMonthlyUnitRange(),
                MplAccumulator.generateIntervalsAfterSpecificTime(LocalDateTime.ofInstant(oldestLogEnd.toInstant(), ZoneId.of("UTC")))
        );
        // These earliest and latest dates are used only for logging.
        Set<LocalDateTime> logEndDates = mplRetrievalExecutionResults.stream().flatMap(mplResult -> mplResult.getMessageProcessingLogs().stream()).map(messageProcessingLog -> LocalDateTime.ofInstant(messageProcessingLog.getLogEnd().toInstant(), ZoneId.of("UTC"))).collect(Collectors.toSet());
        Optional<LocalDateTime> earliestDate = logEndDates.stream().min(LocalDateTime::compareTo);
        Optional<LocalDateTime> latestDate = logEndDates.stream().max(LocalDateTime::compareTo);
        earliestDate.ifPresent(earliestDateTime -> log.info("earliest log end date of mpls retrieval: " + earliestDateTime));
        latestDate.ifPresent(latestDateTime -> log.info("latest log end date of mpls retrieval: " + latestDateTime));
        List<MplStatistics> fetchedMplStatistics = generateMplCpiStatistics(mplRetrievalExecutionResults, mplAccumulator, agent);
        log.info("fetched mpl statistics size ={}, timeUnits={}, agentSystemId: {}",
                fetchedMplStatistics.size(),
                fetchedMplStatistics.stream()
                        .map(MplStatistics::getTimeUnit)
                        .collect(Collectors.toSet()),
                agent.getSystemId()
        );
        // Update candidates are fetched statistics whose interval strictly contains the previous
        // last processing date. Such an interval was split by the previous run and may already
        // have a stored row. With an hourly range of 10:00–11:00, a last date of 10:30 qualifies,
        // but exactly 10:00 does not, because isAfter is strict.
        List<MplStatistics> fetchedMplStatisticsCandidatesForUpdate = fetchedMplStatistics.stream()
                .filter(mplStatistics -> lastProcessingDate.isAfter(mplStatistics.getDateRangeFrom())
                && lastProcessingDate.isBefore(mplStatistics.getDateRangeTo()))
                .collect(Collectors.toList());
        Map<TimeUnit, List<MplStatistics>> groupedUpdateCandidatesByTimeUnit = fetchedMplStatisticsCandidatesForUpdate.stream().collect(Collectors.groupingBy(MplStatistics::getTimeUnit));
        // Every unit gets an entry, so the remaining-statistics step below runs even for units
        // with no candidates.
        for (TimeUnit timeUnit : AVAILABLE_TIME_UNITS) groupedUpdateCandidatesByTimeUnit.putIfAbsent(timeUnit, new ArrayList<>());
        groupedUpdateCandidatesByTimeUnit.forEach((timeUnit, mplStatistics) -> {
            log.debug("processing statistics for timeUnit: {} mplStatistics size: {} ,agent: {}", timeUnit, mplStatistics.size(), agent.getSystemId());
            // The candidates' intervals and iflow names form the keys for loading existing rows.
            Set<MplInterval> mplIntervals = mplStatistics.stream()
                    .map(mplStatistic -> new MplInterval(mplStatistic.getDateRangeFrom(), mplStatistic.getDateRangeTo()))
                    .collect(Collectors.toSet());

            List<String> iflows = mplStatistics.stream()
                    .map(MplStatistics::getIflowName)
                    .collect(Collectors.toList());
            List<MplStatistics> accumulatedMplStatistics = new ArrayList<>();
            // iflow names are queried in slices, so 250000 names produce three queries of 100000,
            // 100000 and 50000.
            for (int i = 0; i < iflows.size(); i += IFLOWS_BATCH_SIZE) {
                List<String> iflowBatch = iflows.subList(i, Math.min(i + IFLOWS_BATCH_SIZE, iflows.size()));
                log.debug("processing iflow batch size: {} ,agent: {}", iflowBatch.size(), agent.getSystemId());

                List<MplStatistics> existingMplStatistics = mplStatisticsDao
                        .retrieveMplStatisticsForMultipleDateRangesAndIflows(mplIntervals, iflowBatch, timeUnit, agent.getId(), batchMode);

                log.debug("retrieved existing statistics for the batch: {} ,agent: {}", existingMplStatistics.size(), agent.getSystemId());
                accumulatedMplStatistics.addAll(existingMplStatistics);
                List<MplStatistics> filteredMplStatisticsForBatch = filterByIflowBatchAndTimeUnit(iflowBatch, timeUnit, fetchedMplStatistics);
                log.debug("filteredMplStatisticsForBatch size: {}", filteredMplStatisticsForBatch.size());
                // When the accumulated existing rows reach the threshold, this batch's fetched
                // statistics are removed from fetchedMplStatistics so the final pass does not
                // merge them a second time. The batch is then merged or persisted, and the
                // accumulator is cleared.
                if (accumulatedMplStatistics.size() >= STATISTICS_BATCH_SIZE) {
                    Set<MplStatistics> filteredMplStatisticsBatchSet = new HashSet<>(filteredMplStatisticsForBatch);
                    // Removal depends on MplStatistics equality, which also backs the HashSet
                    // lookup.
                    fetchedMplStatistics.removeIf(filteredMplStatisticsBatchSet::contains);
                    log.debug("batch size reached threshold. Merging or persisting statistics size: {} ,agent: {}", accumulatedMplStatistics.size(), agent.getSystemId());
                    mergeOrPersistStatistics(filteredMplStatisticsForBatch, accumulatedMplStatistics, lastProcessingDate, timeUnit, batchMode);
                    accumulatedMplStatistics.clear();
                }
            }
            // Everything of this unit still left in the fetched list, including statistics that
            // were never update candidates, goes through the final merge.
            List<MplStatistics> remainingFetchedStatistics = filterByTimeUnit(timeUnit, fetchedMplStatistics);
            if (CollectionUtils.isEmpty(remainingFetchedStatistics) && CollectionUtils.isEmpty(accumulatedMplStatistics)) {
                log.debug("no remaining mpls for processing ,agent: {}", agent.getSystemId());
                // Returning from the lambda skips only the current time unit; the other units are
                // still processed.
                return;
            }
            // Remaining fetched statistics are merged against the existing rows accumulated since
            // the last flush.
            mergeOrPersistStatistics(remainingFetchedStatistics, accumulatedMplStatistics, lastProcessingDate, timeUnit, batchMode);
        });
    }

    private List<MplStatistics> filterByIflowBatchAndTimeUnit(List<String> iflowBatch, TimeUnit timeUnit, List<MplStatistics> allFetchedStatistics) {
        // A set gives constant-time membership checks while the fetched list is streamed.
        Set<String> iflowBatchSet = new HashSet<>(iflowBatch);
        return allFetchedStatistics.stream()
                .filter(mplStatistic -> iflowBatchSet.contains(mplStatistic.getIflowName()))
                .filter(mplStatistic -> mplStatistic.getTimeUnit().equals(timeUnit))
                .collect(Collectors.toList());
    }

    private List<MplStatistics> filterByTimeUnit(TimeUnit timeUnit, List<MplStatistics> allFetchedStatistics) {
        return allFetchedStatistics.stream()
                .filter(mplStatistic -> mplStatistic.getTimeUnit().equals(timeUnit))
                .collect(Collectors.toList());
    }

    private void mergeOrPersistStatistics(
            List<MplStatistics> fetchedStatisticsForBatch,
            List<MplStatistics> existingStatistics,
            LocalDateTime lastProcessingDate,
            TimeUnit timeUnit,
            boolean batchMode
    ) {
        MplStatisticsConverter statisticsConverter = new MplStatisticsConverter();
        // The converter splits the statistics into lists keyed "UPDATE" and "INSERT", using the
        // existing rows, the previous last date and the unit. A missing key is treated as an empty
        // list.
        Map<String, List<MplStatistics>> operationsToMplStatistics = statisticsConverter.categorizeMplStatsForUpdateOrInsert(fetchedStatisticsForBatch, existingStatistics, lastProcessingDate, timeUnit);
        List<MplStatistics> mplStatisticsToUpdate = operationsToMplStatistics.getOrDefault("UPDATE", Collections.emptyList());
        if (!mplStatisticsToUpdate.isEmpty()) {
            // Updates run before inserts, one DAO call per row.
            mplStatisticsToUpdate.forEach(statistic -> mplStatisticsDao.update(statistic, batchMode));
        }
        List<MplStatistics> mplStatisticsToInsert = operationsToMplStatistics.getOrDefault("INSERT", Collections.emptyList());
        if (!mplStatisticsToInsert.isEmpty()) {
            mplStatisticsToInsert.forEach(statistic -> mplStatisticsDao.insert(statistic, batchMode));
        }
    }

    /**
     * Used by the initialization path; it groups logs into intervals per time unit and turns each
     * group into processing entries.
     */
    private Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createMplStatsProcessingEntriesPerTimeUnit(
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
            LocalDateTime endLimit
    ) {
        MplAccumulator mplAccumulator = new MplAccumulator(
                MplAccumulator.generateHourlyUnitRange(),
                MplAccumulator.generateDailyUnitRange(),
                MplAccumulator.generateWeeklyUnitRange(),
                MplAccumulator.generateMonthlyUnitRange(),
                MplAccumulator.generateIntervalsAfterSpecificTime(endLimit)
        );
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogsPerTimeUnit = mplAccumulator.accumulateMessageProcessingLogsPerTimeUnit(mplRetrievalExecutionResults);
        MplStatisticsCreator mplStatisticsCreator = new MplStatisticsCreator();
        return mplStatisticsCreator.createStatisticsPerTimeUnit(timeUnitToMessageProcessingLogsPerTimeUnit);
    }

    /**
     * Used by the update path with a caller-built accumulator; it produces the statistics rows for
     * the agent.
     */
    private List<MplStatistics> generateMplCpiStatistics(
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults,
            MplAccumulator mplAccumulator,
            Agent agent
    ) {
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsOfMessagesPerTimeUnit = createStatisticsPerTimeUsingParameterizedAccumulator(
                mplAccumulator,
                mplRetrievalExecutionResults
        );
        MplStatisticsConverter mplStatisticsConverter = new MplStatisticsConverter();
        return mplStatisticsConverter.prepareMplCpiStatistics(statisticsOfMessagesPerTimeUnit, agent.getId());
    }

    private Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createStatisticsPerTimeUsingParameterizedAccumulator(
            MplAccumulator mplAccumulator,
            Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults
    ) {
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogsPerTimeUnit = mplAccumulator.accumulateMessageProcessingLogsPerTimeUnit(mplRetrievalExecutionResults);
        MplStatisticsCreator mplStatisticsCreator = new MplStatisticsCreator();
        return mplStatisticsCreator.createStatisticsPerTimeUnit(timeUnitToMessageProcessingLogsPerTimeUnit);
    }

    /**
     * Inserts each prepared row with one DAO call per row.
     */
    private void storeMessageProcessingLogsOverview(List<MplStatistics> messageProcessingLogs, boolean batchMode) {
        messageProcessingLogs.forEach(mplStatistics -> mplStatisticsDao.insert(mplStatistics, batchMode));
    }

    /**
     * Persists the window end as the agent's new last processing date, which becomes the next
     * scheduled update's lower bound.
     */
    private void updateLastProcessingDate(LocalDateTime endTimeLimit, String agentId, boolean batchMode) {
        mplStatisticsConfigDao.updateLastProcessingDateByAgentId(endTimeLimit, agentId, batchMode);
    }
}
