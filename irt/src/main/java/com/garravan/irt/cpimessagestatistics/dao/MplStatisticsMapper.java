/*
 * Declares a MyBatis mapper for statistics rows filtered by agent and time unit, offering range
 * reads, an oldest-row lookup, a read across many intervals and iflows at once, and single-row
 * insert and update.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsMapper {

    List<MplStatistics> retrieveMplStatisticsBetweenSpecificTimeRangeAndByAgentId(LocalDateTime dateFrom, LocalDateTime dateTo, String agentId, TimeUnit timeUnit);

    MplStatistics retrieveOldestMplStatisticsByAgentId(String agentId, TimeUnit timeUnit);

    /**
     * When called through MplStatisticsDao, both lists arrive already split, at most 100 intervals
     * and 900 iflows per call.
     */
    List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(List<MplInterval> mplIntervalsToFetch, List<String> iflowsToFetch, TimeUnit timeUnit, String agentId);

    int insert(MplStatistics mplStatistics);

    int update(MplStatistics mplStatistics);
}
