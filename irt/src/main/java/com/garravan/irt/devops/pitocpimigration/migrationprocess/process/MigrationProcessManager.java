/*
 * Keeps the context of each migration process in an in-memory Caffeine cache keyed by request id.
 * Each entry is dropped twelve hours after it is written. The package-private register methods log
 * a start line and store the context. The two that register real migrations, plain and
 * operation-mapping, first refuse to start if an unfinished migration for the same iFlow name and
 * agent is already cached. The getters look a context up by id, refresh its elapsed time, and
 * throw when the id is absent. Registration is synchronized, so a uniqueness check and its put
 * cannot interleave with another registration; reads are not synchronized.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MigrationProcessManager {

    private static final Logger log = LoggerFactory.getLogger(MigrationProcessManager.class);

    /**
     * Start-line timestamp: day-month-year, 24-hour time and zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    /**
     * Contexts are mutated in place and never re-put, so the write-based expiry counts from
     * registration. Finished contexts stay readable for the rest of that window.
     */
    private final Cache<String, MigrationProcessAbstractContext> migrationProcessAbstractContextCache;

    public MigrationProcessManager() {
        this.migrationProcessAbstractContextCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    /**
     * Check processes skip the uniqueness check, so several checks of the same iFlow can coexist.
     */
    synchronized void registerMigrationCheckProcessContext(MigrationCheckProcessContext context) {
        registerMigrationProcessAbstractContext(context);
    }

    synchronized void registerMigrationProcessContext(MigrationProcessContext context) {
        MigrationRequest migrationRequest = context.getMigrationRequest();
        // Uniqueness key is the request's iFlow technical name plus CPI agent id.
        requireThatMigrationProcessAbstractContextIsUnique(migrationRequest.getIflowTechnicalName(), migrationRequest.getCpiAgentId());
        registerMigrationProcessAbstractContext(context);
    }

    synchronized void registerOperationMappingMigrationCheckProcessContext(OperationMappingMigrationCheckProcessContext context) {
        registerMigrationProcessAbstractContext(context);
    }

    synchronized void registerOperationMappingMigrationProcessContext(OperationMappingMigrationProcessContext context) {
        // Uses the tracked object's name and the target agent's id as the same key. The scan
        // compares both migration kinds, so a plain and an operation-mapping migration of one
        // iFlow on one agent block each other.
        requireThatMigrationProcessAbstractContextIsUnique(context.getIflowTrackedObject().getName(), context.getTargetAgent().getId());
        registerMigrationProcessAbstractContext(context);
    }

    /**
     * The cast is unchecked: an id belonging to another context type raises ClassCastException.
     */
    public MigrationProcessContext getMigrationProcessContext(String processId) {
        return (MigrationProcessContext) getMigrationProcessAbstractContext(processId);
    }

    public OperationMappingMigrationProcessContext getOperationMappingMigrationProcessContext(String processId) {
        return (OperationMappingMigrationProcessContext) getMigrationProcessAbstractContext(processId);
    }

    /**
     * Elapsed time is recomputed on every read; e.g. a process started 90 s ago gets 90000. It
     * keeps growing after the finalizer has fixed the duration.
     */
    public MigrationProcessAbstractContext getMigrationProcessAbstractContext(String processId) {
        MigrationProcessAbstractContext migrationProcessContext = migrationProcessAbstractContextCache.getIfPresent(processId);
        // Reached when the id was never registered or its entry expired.
        if (migrationProcessContext == null) {
            throw new ApplicationException(String.format("MigrationProcessAbstractContext with processId %s is null", processId));
        }
        migrationProcessContext.setTimePassed(new Date().getTime() - migrationProcessContext.getStartTime().getTime());
        return migrationProcessContext;
    }

    private void registerMigrationProcessAbstractContext(MigrationProcessAbstractContext context) {
        context.logProgress(String.format(
            "Started process at %s by %s (%s)",
            DATE_FORMAT_FOR_TRACES.format(new Date()),
            context.getProcessRequest().getCurrentUserName(),
            context.getProcessRequest().getCurrentUserTechnicalId()
        ));
        // An existing entry with the same request id is replaced without any check.
        migrationProcessAbstractContextCache.put(context.getRequestId(), context);
    }

    /**
     * Linear scan over all cached contexts. Only unfinished migration contexts of the two
     * migration types can block; check contexts are ignored.
     */
    private void requireThatMigrationProcessAbstractContextIsUnique(String iflowTechnicalName, String cpiAgentId) {
        for (MigrationProcessAbstractContext migrationProcessAbstractContext : migrationProcessAbstractContextCache.asMap().values()) {
            if (migrationProcessAbstractContext instanceof MigrationProcessContext) {
                MigrationProcessContext migrationProcessContext = (MigrationProcessContext) migrationProcessAbstractContext;
                if (!migrationProcessContext.isFinished()
                    && iflowTechnicalName.equals(migrationProcessContext.getMigrationRequest().getIflowTechnicalName())
                    && cpiAgentId.equals(migrationProcessContext.getMigrationRequest().getCpiAgentId())) {
                    throw new ApplicationException(String.format("Can't register a new migration process because IFlow %s already has active process", iflowTechnicalName));
                }
            } else if (migrationProcessAbstractContext instanceof OperationMappingMigrationProcessContext) {
                OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = (OperationMappingMigrationProcessContext) migrationProcessAbstractContext;
                if (!operationMappingMigrationProcessContext.isFinished()
                    && iflowTechnicalName.equals(operationMappingMigrationProcessContext.getIflowTrackedObject().getName())
                    && cpiAgentId.equals(operationMappingMigrationProcessContext.getTargetAgent().getId())) {
                    throw new ApplicationException(String.format("Can't register a new operation mapping migration process because IFlow %s already has active process", iflowTechnicalName));
                }
            }
        }
    }
}
