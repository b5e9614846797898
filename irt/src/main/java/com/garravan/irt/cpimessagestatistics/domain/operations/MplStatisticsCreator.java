/*
 * Turns raw message processing logs into per-interval statistics entries. For each time unit and
 * interval, logs are grouped by integration flow name, sender and receiver, and each group becomes
 * one MplStatsProcessingEntry with status counts and total processing time. The result keeps the
 * nested time-unit and interval shape that MplStatisticsConverter.prepareMplCpiStatistics later
 * flattens.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.domain.MplStatsProcessingEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MplStatisticsCreator {

    private static final Logger log = LoggerFactory.getLogger(MplStatisticsCreator.class);

    /**
     * Both map levels keep their input keys, and each interval's value is replaced by one entry
     * per flow, sender and receiver group.
     */
    public Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createStatisticsPerTimeUnit(Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogs) {
        return timeUnitToMessageProcessingLogs.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, timeUnitToMessageProcessingLogsPerInterval -> {
                    Map<MplInterval, List<MessageProcessingLog>> intervalsToMessageProcessingLogs = timeUnitToMessageProcessingLogsPerInterval.getValue();
                    return intervalsToMessageProcessingLogs.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, intervalToMessageProcessingLogsEntry -> {

                                // The size is logged as 0 when an interval has a null log list.
                                log.debug(
                                        "#createStatisticsPerTimeUnit proceed to process: timeUnit={}, mplInterval={}, mplStatsProcessingEntries size={}",
                                        timeUnitToMessageProcessingLogsPerInterval.getKey(),
                                        intervalToMessageProcessingLogsEntry.getKey(),
                                        intervalToMessageProcessingLogsEntry.getValue() != null
                                                ? intervalToMessageProcessingLogsEntry.getValue().size()
                                                : 0
                                );

                                List<MessageProcessingLog> messageProcessingLogs = intervalToMessageProcessingLogsEntry.getValue();
                                // Logs group together when their IflowAggregationKey instances are
                                // equal under that class's equality, so the same flow name with a
                                // different sender gives a separate entry.
                                Map<MplAccumulator.IflowAggregationKey, List<MessageProcessingLog>> integrationFlowNamesToMessageProcessingLogs = messageProcessingLogs.stream()
                                        .collect(Collectors.groupingBy(
                                                messageProcessingLog -> new MplAccumulator.IflowAggregationKey(
                                                        messageProcessingLog.getIntegrationFlowName(),
                                                        messageProcessingLog.getSender(),
                                                        messageProcessingLog.getReceiver()
                                                )
                                        ));
                                return integrationFlowNamesToMessageProcessingLogs.entrySet().stream()
                                        .map(integrationFlowEntry -> createMessageProcessingLogMessageProcessingLogStatistics(integrationFlowEntry.getKey(), integrationFlowEntry.getValue()))
                                        .collect(Collectors.toList());
                            }));
                }));
    }

    /**
     * The status lists do not overlap, so each log counts at most once; statuses outside them
     * count nowhere. For example, COMPLETED, COMPLETED, FAILED, PROCESSING gives success 2, failed
     * 1, other 0 and retry 0.
     */
    private MplStatsProcessingEntry createMessageProcessingLogMessageProcessingLogStatistics(MplAccumulator.IflowAggregationKey iflowAggregationKey,
                                                                                             List<MessageProcessingLog> messageProcessingLogs) {
        MplStatsProcessingEntry mplProcessingEntry = new MplStatsProcessingEntry();

        mplProcessingEntry.setIflowName(iflowAggregationKey.getIflowName());
        mplProcessingEntry.setSuccess(countMessagesPerStatus(messageProcessingLogs, Collections.singletonList("COMPLETED")));
        mplProcessingEntry.setFailed(countMessagesPerStatus(messageProcessingLogs, Collections.singletonList("FAILED")));
        mplProcessingEntry.setOther(countMessagesPerStatus(messageProcessingLogs, Arrays.asList(
                "ESCALATED",
                "CANCELLED",
                "ABANDONED"
        )));
        mplProcessingEntry.setRetry(countMessagesPerStatus(messageProcessingLogs, Collections.singletonList("RETRY")));
        // Each duration is logEnd minus logStart in milliseconds, cast to int per log and summed
        // as int; a log from 1000 to 1250 adds 250.
        int aggregatedComputationTime = messageProcessingLogs.stream()
                .mapToInt(messageProcessingLog -> (int) (messageProcessingLog.getLogEnd().getTime() - messageProcessingLog.getLogStart().getTime())).sum();
        mplProcessingEntry.setAggregatedComputationTime(aggregatedComputationTime);

        mplProcessingEntry.setSender(iflowAggregationKey.getSender());
        mplProcessingEntry.setReceiver(iflowAggregationKey.getReceiver());
        return mplProcessingEntry;
    }

    /**
     * Matching uses exact, case-sensitive string equality through List.contains, so a null status
     * counts in no list.
     */
    private int countMessagesPerStatus(List<MessageProcessingLog> messageProcessingLogs, List<String> statuses) {
        return (int) messageProcessingLogs.stream()
                .filter(messageProcessingLog -> statuses.contains(messageProcessingLog.getStatus()))
                .count();
    }
}
