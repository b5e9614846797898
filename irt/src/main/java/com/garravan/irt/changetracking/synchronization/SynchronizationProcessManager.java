/*
 * Serializes updates to per-synchronization result objects held in the Hazelcast map
 * "cttAgentSynchronizationResults" by locking the map entry of the synchronization id. Both
 * methods follow the same order: lock, read, modify, write back with put, and unlock in a finally
 * block. processSynchronizationResult also records lock wait and callback timings in nanoseconds
 * on the result.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Callback;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SynchronizationProcessManager {

    private static final Logger log = LoggerFactory.getLogger(SynchronizationProcessManager.class);

    private final HazelcastInstance hazelcastInstance;

    /**
     * Waits at most the given timeout for the entry lock. On timeout it only logs
     * lockTimeoutErrorMessage and never runs the callback.
     */
    public void processSynchronizationResult(
        String synchronizationId,
        Callback<CttSynchronizationResult> synchronizationResultProcessor,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutErrorMessage,
        String interruptedExceptionErrorMessage
    ) {
        try {
            IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            long startTime = System.nanoTime();
            if (cttAgentSynchronizationResultsMap.tryLock(synchronizationId, timeout, timeUnit)) {
                try {
                    // The wait is measured in nanoseconds. The average is integer division: two
                    // locks with a total of 5000001 ns give 2500000.
                    long lockOverhead = System.nanoTime() - startTime;
                    startTime = System.nanoTime();
                    // Assumes an entry for synchronizationId already exists in the map, since the
                    // result is dereferenced straight away.
                    CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
                    synchronizationResult.setLockOverhead(synchronizationResult.getLockOverhead() + lockOverhead);
                    synchronizationResult.setLockCount(synchronizationResult.getLockCount() + 1L);
                    synchronizationResult.setAverageOverheadPerOneLock(synchronizationResult.getLockOverhead() / synchronizationResult.getLockCount());
                    if (lockOverhead > synchronizationResult.getMaxWaitTimeForLock()) {
                        synchronizationResult.setMaxWaitTimeForLock(lockOverhead);
                    }
                    synchronizationResultProcessor.apply(synchronizationResult);
                    // Only the callback's run time is timed here, because startTime was reset
                    // after the lock was taken.
                    long timeInSynchronizationBlock = System.nanoTime() - startTime;
                    synchronizationResult.setTotalTimeInSynchronizationBlock(synchronizationResult.getTotalTimeInSynchronizationBlock() + timeInSynchronizationBlock);
                    synchronizationResult.setAverageTimeInSynchronizationBlock(
                        synchronizationResult.getTotalTimeInSynchronizationBlock() / synchronizationResult.getLockCount()
                    );
                    if (timeInSynchronizationBlock > synchronizationResult.getMaxTimeInSynchronizationBlock()) {
                        synchronizationResult.setMaxTimeInSynchronizationBlock(timeInSynchronizationBlock);
                    }
                    // The put runs before the unlock in finally, so no other holder can read the
                    // entry before the update is stored.
                    cttAgentSynchronizationResultsMap.put(synchronizationId, synchronizationResult);
                } finally {
                    cttAgentSynchronizationResultsMap.unlock(synchronizationId);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that tryLock cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
    }

    /**
     * Runs under the same entry lock as processSynchronizationResult, so concurrent updates are
     * not overwritten.
     */
    public void addWarningToSynchronizationResult(String synchronizationId, String errorMessage) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // Unlike processSynchronizationResult, this blocks without a timeout until the entry lock
        // is free.
        cttAgentSynchronizationResultsMap.lock(synchronizationId);
        try {
            CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
            synchronizationResult.getSynchronizationWarnings().add(errorMessage);
            cttAgentSynchronizationResultsMap.put(synchronizationId, synchronizationResult);
        } finally {
            cttAgentSynchronizationResultsMap.unlock(synchronizationId);
        }
    }

    public SynchronizationProcessManager(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
