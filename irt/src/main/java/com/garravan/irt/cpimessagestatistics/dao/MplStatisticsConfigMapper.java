package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface MplStatisticsConfigMapper {

    /**
     * Returns the config of the agent, or null when the agent has none.
     */
    MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId);

    /**
     * Returns the configs of every agent of every organization.
     */
    List<MplStatisticsConfig> retrieveMplStatsForAllAgentsAndOrganizations();

    int insert(MplStatisticsConfig mplStatisticsConfig);

    int updateEnabledByAgentId(boolean enabled, String agentId);

    int updateLastProcessingDateByAgentId(LocalDateTime lastProcessingDate, String agentId);

    /**
     * Sets the lock flag of the agent's config; returns the number of updated rows.
     */
    int updateLock(boolean locked, String agentId);

    /**
     * Sends the queued batch statements; each BatchResult holds the update counts of one
     * statement.
     */
    @Flush
    List<BatchResult> flush();
}
