/*
 * Sends each MPL statistics config query or update to one of two mappers, picked per call by the
 * batchMode flag through the base class's getMapperWithCurrentContext. Every method except
 * updateLock returns the mapper's result unchanged. updateLock flushes the batch session itself so
 * that it can return a real outcome.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsConfigMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsConfigDao extends AbstractDao<MplStatisticsConfigMapper> {

    /**
     * The second mapper is the bean qualified as batchMplStatisticsConfigMapper; both mappers and
     * the session factory are handed to AbstractDao, which makes the per-call choice.
     */
    public MplStatisticsConfigDao(
        MplStatisticsConfigMapper mapper,
        @Qualifier("batchMplStatisticsConfigMapper") MplStatisticsConfigMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatsConfigByAgentId(agentId);
    }

    public List<MplStatisticsConfig> retrieveMplStatsForAllAgentsAndOrganizations(boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatsForAllAgentsAndOrganizations();
    }

    public int insert(MplStatisticsConfig mplStatisticsConfig, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatisticsConfig);
    }

    public int updateEnabledByAgentId(boolean enabled, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateEnabledByAgentId(enabled, agentId);
    }

    public int updateLastProcessingDateByAgentId(LocalDateTime lastProcessingDate, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLastProcessingDateByAgentId(lastProcessingDate, agentId);
    }

    /**
     * True when the agent's config was updated, false when the agent has no config. The batch
     * mapper only queues the update, so its count is read from the flushed batch.
     */
    public boolean updateLock(boolean locked, String agentId, boolean batchMode) {
        MplStatisticsConfigMapper mapper = getMapperWithCurrentContext(batchMode);
        int updatedRows = mapper.updateLock(locked, agentId);
        if (batchMode) {
            // The flush also runs any statements queued earlier on the batch session, and only the
            // last count of the last result is kept. For example, results with counts {1} then {1,
            // 0} give 0. An empty result list or an empty counts array also gives 0.
            updatedRows = mapper.flush().stream().reduce((first, second) -> second)
                .map(result -> result.getUpdateCounts())
                .filter(counts -> counts.length > 0)
                .map(counts -> counts[counts.length - 1])
                .orElse(0);
        }
        // Any positive count means success; an agent without a config row gives 0 and so false.
        return updatedRows > 0;
    }

}
