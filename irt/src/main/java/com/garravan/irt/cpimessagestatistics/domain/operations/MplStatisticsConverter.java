/*
 * Builds MplStatistics records from aggregated processing entries, merges them into stored
 * records, and maps records and gap records to DTOs. prepareMplCpiStatistics flattens the nested
 * time-unit and interval map into one record per entry through createMplStatistics.
 * categorizeMplStatsForUpdateOrInsert then matches those records against existing ones by a
 * composite string key and sorts them into INSERT and UPDATE lists, adding counters into matched
 * existing objects in place. The two static mappers build a new ModelMapper on each call and turn
 * LocalDateTime fields into Date by reading them as UTC.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.domain.MplStatsProcessingEntry;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsGapDto;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MplStatisticsConverter {

    private static final Logger log = LoggerFactory.getLogger(MplStatisticsConverter.class);


    /**
     * Same-named fields are left to ModelMapper's default matching; dateRangeFrom and dateRangeTo
     * have different names on the DTO, so they are bound explicitly to dateFrom and dateTo through
     * toDate.
     */
    public static List<MplStatisticsDto> mapMplStatisticsToMplStatisticsDto(List<MplStatistics> mplStatistics) {
        log.debug("#mapMplStatisticsToMplStatisticsDto: mplStatistics = {}", mplStatistics);
        Type targetMplStatisticsType = new TypeToken<List<MplStatisticsDto>>() {
        }.getType();
        ModelMapper modelMapper = new ModelMapper();
        // The LocalDateTime is read as UTC wall-clock time, so 10:00 becomes the instant 10:00Z
        // whatever the JVM default zone is; a null source maps to null.
        Converter<LocalDateTime, Date> toDate = context -> context.getSource() == null ? null : Date.from(context.getSource().toInstant(ZoneOffset.UTC));
        modelMapper.createTypeMap(MplStatistics.class, MplStatisticsDto.class)
                .addMappings(mapper -> {
                    mapper.using(toDate)
                            .map(MplStatistics::getDateRangeFrom, MplStatisticsDto::setDateFrom);
                    mapper.using(toDate)
                            .map(MplStatistics::getDateRangeTo, MplStatisticsDto::setDateTo);
                });
        // Mapping to the List TypeToken type keeps the element type, so each element is converted
        // with the type map registered above.
        return modelMapper.map(mplStatistics, targetMplStatisticsType);
    }

    /**
     * Gap records get the same handling; their date fields share names with the DTO, but the
     * explicit mapping pins the LocalDateTime-to-Date step to UTC.
     */
    public static List<MplStatisticsGapDto> mapMplStatisticsGapToMplStatisticsGapDto(List<MplStatisticsGap> mplStatisticsGaps) {
        log.debug("#mapMplStatisticsGapToMplStatisticsGapDto: mplStatisticsGaps = {}", mplStatisticsGaps);
        Type targetMplStatisticsGapType = new TypeToken<List<MplStatisticsGapDto>>() {
        }.getType();
        ModelMapper modelMapper = new ModelMapper();
        Converter<LocalDateTime, Date> toDate = context -> context.getSource() == null ? null : Date.from(context.getSource().toInstant(ZoneOffset.UTC));
        modelMapper.createTypeMap(MplStatisticsGap.class, MplStatisticsGapDto.class)
                .addMappings(mapper -> {
                    mapper.using(toDate)
                            .map(MplStatisticsGap::getDateFrom, MplStatisticsGapDto::setDateFrom);
                    mapper.using(toDate)
                            .map(MplStatisticsGap::getDateTo, MplStatisticsGapDto::setDateTo);
                });
        return modelMapper.map(mplStatisticsGaps, targetMplStatisticsGapType);
    }

    /**
     * Produces one MplStatistics per processing entry, tagged with its enclosing time unit, its
     * interval and the given agentId; empty maps or lists give an empty result, and order follows
     * map iteration.
     */
    public List<MplStatistics> prepareMplCpiStatistics(Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsOfMessagesPerTimeUnit,
                                                       String agentId) {
        return statisticsOfMessagesPerTimeUnit.entrySet().stream()
                .flatMap(statisticOfMessagesPerTimeUnit -> statisticOfMessagesPerTimeUnit.getValue().entrySet().stream()
                        .flatMap(intervalsToMessageProcessingLogs -> intervalsToMessageProcessingLogs.getValue().stream()
                                .map(mplProcessingEntry -> createMplStatistics(mplProcessingEntry, statisticOfMessagesPerTimeUnit.getKey(),
                                        intervalsToMessageProcessingLogs.getKey(), agentId))
                        ))
                .collect(Collectors.toList());

    }

    /**
     * The returned map always holds both keys, "INSERT" and "UPDATE", even when a list is empty.
     * Existing records are indexed by key first, then each fetched record is merged into a match
     * or queued as new. For example, existing success 5 plus fetched success 3 leaves the existing
     * object at 8 in the UPDATE list. An existing record matched twice appears twice in UPDATE.
     */
    public Map<String, List<MplStatistics>> categorizeMplStatsForUpdateOrInsert(List<MplStatistics> fetchedMessageProcessingLogs,
                                                                                List<MplStatistics> exitingMessageProcessingLogs,
                                                                                LocalDateTime lastProcessingDate,
                                                                                TimeUnit timeUnit) {
        Map<String, List<MplStatistics>> operationToMplStatistics =  new HashMap<>();
        operationToMplStatistics.put("INSERT", new ArrayList<>());
        operationToMplStatistics.put("UPDATE", new ArrayList<>());

        Map<String, MplStatistics>  mplAggregationKeyToMplStatistic = new HashMap<>();
        // The timeUnit argument only decides whether dateRangeTo is part of the key; each record's
        // own time unit is still a key component.
        Function<MplStatistics, String> mplStatisticsKey = decideKeyFunctionPerTimeUnit(timeUnit);

        // If two existing records share a key, the later one replaces the earlier in the index.
        for (MplStatistics mplStatistics : exitingMessageProcessingLogs) {
            mplAggregationKeyToMplStatistic.put(
                    mplStatisticsKey.apply(mplStatistics), mplStatistics
            );
        }

        for (MplStatistics mplStatistics : fetchedMessageProcessingLogs) {
            String mplIdentifier = mplStatisticsKey.apply(mplStatistics);
            MplStatistics mplStatisticsExisting = mplAggregationKeyToMplStatistic.get(mplIdentifier);
            if (Optional.ofNullable(mplStatisticsExisting).isPresent()) {
                // Yearly keys leave out dateRangeTo, so a yearly record matched by its start alone
                // has its end moved to lastProcessingDate.
                if (timeUnit.equals(TimeUnit.YEARLY)) {
                    mplStatisticsExisting.setDateRangeTo(lastProcessingDate);
                }
                mplStatisticsExisting.setOther(mplStatisticsExisting.getOther() + mplStatistics.getOther());
                mplStatisticsExisting.setSuccess(mplStatisticsExisting.getSuccess() + mplStatistics.getSuccess());
                mplStatisticsExisting.setFailed(mplStatisticsExisting.getFailed() + mplStatistics.getFailed());
                mplStatisticsExisting.setRetry(mplStatisticsExisting.getRetry() + mplStatistics.getRetry());
                mplStatisticsExisting.setAggregatedComputationTime(
                        mplStatisticsExisting.getAggregatedComputationTime() + mplStatistics.getAggregatedComputationTime()
                );
                operationToMplStatistics.get("UPDATE").add(mplStatisticsExisting);
            } else {
                // Indexing the new record lets a later fetched record with the same key merge into
                // it, so that object then appears in both INSERT and UPDATE.
                mplAggregationKeyToMplStatistic.put(mplIdentifier, mplStatistics);
                operationToMplStatistics.get("INSERT").add(mplStatistics);
            }
        }

        return operationToMplStatistics;
    }

    /**
     * Key shape is iflowName_timeUnit_agentId_receiver_sender_dateFrom, plus _dateTo except for
     * YEARLY. A null name, agent, receiver or sender becomes the text "null", while a null time
     * unit or date throws on toString.
     */
    private Function<MplStatistics, String> decideKeyFunctionPerTimeUnit(TimeUnit timeUnit) {
        return mplStatistics -> {
            List<String> keyComponents = new ArrayList<>();
            keyComponents.add(mplStatistics.getIflowName());
            keyComponents.add(mplStatistics.getTimeUnit().toString());
            keyComponents.add(mplStatistics.getAgentId());
            keyComponents.add(mplStatistics.getReceiver());
            keyComponents.add(mplStatistics.getSender());
            keyComponents.add(mplStatistics.getDateRangeFrom().toString());
            if (!timeUnit.equals(TimeUnit.YEARLY)) {
                keyComponents.add(mplStatistics.getDateRangeTo().toString());
            }
            return String.join("_", keyComponents);
        };
    }

    /**
     * Copies counters and identity fields from the entry and takes the date range from the
     * interval, so every entry in one interval gets the same bounds.
     */
    private MplStatistics createMplStatistics(MplStatsProcessingEntry mplProcessingEntry, TimeUnit timeUnit, MplInterval mplInterval, String agentId) {
        MplStatistics mplStatistics = new MplStatistics();
        mplStatistics.setFailed(mplProcessingEntry.getFailed());
        mplStatistics.setRetry(mplProcessingEntry.getRetry());
        mplStatistics.setOther(mplProcessingEntry.getOther());
        mplStatistics.setSuccess(mplProcessingEntry.getSuccess());

        mplStatistics.setSender(mplProcessingEntry.getSender());
        mplStatistics.setReceiver(mplProcessingEntry.getReceiver());
        mplStatistics.setIflowName(mplProcessingEntry.getIflowName());

        mplStatistics.setAgentId(agentId);
        mplStatistics.setTimeUnit(timeUnit);
        mplStatistics.setAggregatedComputationTime(mplProcessingEntry.getAggregatedComputationTime());

        // The bounds are expressed in UTC, the same reading toDate uses when mapping back to Date.
        LocalDateTime dateFrom = mplInterval.getStartDate().atZone(ZoneId.of("UTC")).toLocalDateTime();
        LocalDateTime dateTo = mplInterval.getEndDate().atZone(ZoneId.of("UTC")).toLocalDateTime();

        mplStatistics.setDateRangeFrom(dateFrom);
        mplStatistics.setDateRangeTo(dateTo);
        return mplStatistics;
    }
}
