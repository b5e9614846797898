/*
 * Guards per-agent retrieval with a lock flag stored in the agent's statistics config, selected by
 * agent id and batch mode. tryAcquireLockIfEnabled reads the config and sets the flag only when
 * the config exists, is enabled and is not already locked. releaseLock clears the flag. Both run
 * in serializable transactions, which take effect only when they are called through the Spring
 * proxy.
 */
package com.garravan.irt.cpimessagestatistics.domain.concurrency.locks;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsConfigDao;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class MplLocker {

    private static final Logger log = LoggerFactory.getLogger(MplLocker.class);

    private final MplStatisticsConfigDao mplStatisticsConfigDao;

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public boolean tryAcquireLockIfEnabled(Agent agent, boolean batchMode) {
        log.debug("#tryAcquireLockIfEnabled: agent={}, batchMode={}", agent, batchMode);

        MplStatisticsConfig mplStatisticsConfig = mplStatisticsConfigDao.retrieveMplStatsConfigByAgentId(agent.getId(), batchMode);
        if (mplStatisticsConfig == null || mplStatisticsConfig.isLocked() || !mplStatisticsConfig.isEnabled()) {
            return false;
        }
        // The result comes from the DAO update, so false here means the flag was not set even
        // though the checks passed.
        return mplStatisticsConfigDao.updateLock(true, agent.getId(), batchMode);
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void releaseLock(Agent agent, boolean batchMode) {
        log.debug("#releaseLock: agent={}, batchMode={}", agent, batchMode);

        // Clears the flag without checking who set it or whether it was set, and ignores the
        // update's result.
        mplStatisticsConfigDao.updateLock(false, agent.getId(), batchMode);
    }
}
