/*
 * Declares a MyBatis mapper for statistics-gap records, offering a read filtered by agent and a
 * from–to time range and a single-record insert that returns an int.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsGapMapper {

    List<MplStatisticsGap> retrieveMplStatisticsGapBetweenSpecificTimeRangeAndByAgentId(LocalDateTime dateFrom, LocalDateTime dateTo, String agentId);

    int insert(MplStatisticsGap mplStatisticsGap);
}
