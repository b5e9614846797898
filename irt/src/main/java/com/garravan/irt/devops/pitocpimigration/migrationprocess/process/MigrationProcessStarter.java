/*
 * Accepts the four kinds of PI-to-CPI migration request (check and migrate, each for a plain
 * package or for an operation mapping) and starts each one as an asynchronous Camel process. Every
 * entry point validates the request, makes a random UUID process id and wraps the request in a
 * context object. The migrate variants also load the target agent and related data, throwing
 * ApplicationException when a lookup finds nothing. The context is registered with
 * MigrationProcessManager and then sent with shared headers to a SEDA endpoint. The process id is
 * returned at once, before the work is done.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MigrationProcessStarter implements MigrationProcessApi {

    private static final Logger log = LoggerFactory.getLogger(MigrationProcessStarter.class);

    /**
     * The collaborators are set once by the constructor and reused by every call; the class keeps
     * no per-request state of its own.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    private final MigrationProcessManager migrationProcessManager;
    private final ProducerTemplate producerTemplate;

    @Override
    public String check(MigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        // Validation runs first, so an invalid request throws before an id is made or anything is
        // registered or queued.
        request.validate();

        // A fresh random id per call, so two identical requests start two separate processes with
        // different ids.
        String processId = UUID.randomUUID().toString();
        MigrationCheckProcessContext migrationCheckProcessContext = new MigrationCheckProcessContext(
            processId,
            request.getOrganizationId(),
            request
        );
        // Registration happens before sending, so the manager already holds the context by the
        // time the queued message can be consumed.
        migrationProcessManager.registerMigrationCheckProcessContext(migrationCheckProcessContext);
        Map<String, Object> headers = prepareHeaders(migrationCheckProcessContext);
        // A seda endpoint is Camel's in-memory asynchronous queue, so this returns once the
        // message is queued, not when the check ends; purgeWhenStopping=true drops still-queued
        // messages when the consumer stops.
        producerTemplate.sendBodyAndHeaders("seda:migrationCheck?purgeWhenStopping=true", migrationCheckProcessContext, headers);
        return processId;
    }

    @Override
    public String migratePreparedArchive(MigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        MigrationProcessContext migrationProcessContext = new MigrationProcessContext(
            processId,
            request.getOrganizationId(),
            request
        );

        // The lookup is scoped to the request's organization, so an agent id from another
        // organization gives null and the exception below; the batch-session flag is passed
        // through to the DAO.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(
            request.getCpiAgentId(),
            request.getOrganizationId(),
            request.isUseBatchSqlSession()
        );
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        migrationProcessContext.setTargetAgent(targetAgent);

        // The package is resolved synchronously against the agent before registration, so if this
        // call throws, nothing is registered or queued.
        IntegrationPackage integrationPackage = cpiClientsDecoratorFacade.getIntegrationPackageByTechnicalName(targetAgent, request.getPackageName());
        migrationProcessContext.setIntegrationPackage(integrationPackage);

        migrationProcessManager.registerMigrationProcessContext(migrationProcessContext);
        Map<String, Object> headers = prepareHeaders(migrationProcessContext);
        // The same queuing pattern as check, but on the endpoint that performs the actual
        // migration.
        producerTemplate.sendBodyAndHeaders("seda:migrateFromPiToCpi?purgeWhenStopping=true", migrationProcessContext, headers);
        return processId;
    }

    /**
     * Overload for operation mappings; it follows the same validate, register and queue steps as
     * the package check, with no lookups before queuing.
     */
    @Override
    public String check(OperationMappingMigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext = new OperationMappingMigrationCheckProcessContext(
            processId,
            request.getOrganizationId(),
            request
        );
        migrationProcessManager.registerOperationMappingMigrationCheckProcessContext(operationMappingMigrationCheckProcessContext);
        Map<String, Object> headers = prepareHeaders(operationMappingMigrationCheckProcessContext);
        producerTemplate.sendBodyAndHeaders("seda:operationMappingMigrationCheck?purgeWhenStopping=true", operationMappingMigrationCheckProcessContext, headers);
        return processId;
    }

    @Override
    public String migratePreparedArchive(OperationMappingMigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();

        String processId = UUID.randomUUID().toString();
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = new OperationMappingMigrationProcessContext(
            processId,
            request.getOrganizationId(),
            request
        );

        // The IFlow tracked object is looked up before the agent, so when both are missing the
        // caller sees only the tracked-object error.
        TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
            request.getIflowTrackedObjectId(),
            request.getOrganizationId(),
            request.isUseBatchSqlSession()
        );
        if (iflowTrackedObject == null) {
            throw new ApplicationException(String.format("Can't find IFlow tracked object by id %s", request.getIflowTrackedObjectId()));
        }
        operationMappingMigrationProcessContext.setIflowTrackedObject(iflowTrackedObject);

        Agent targetAgent = agentDao.getByIdAndOrganizationId(
            request.getCpiAgentId(),
            request.getOrganizationId(),
            request.isUseBatchSqlSession()
        );
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        operationMappingMigrationProcessContext.setTargetAgent(targetAgent);

        // Registration comes only after both lookups succeed, so a failed lookup leaves nothing
        // behind in the manager.
        migrationProcessManager.registerOperationMappingMigrationProcessContext(operationMappingMigrationProcessContext);
        Map<String, Object> headers = prepareHeaders(operationMappingMigrationProcessContext);
        producerTemplate.sendBodyAndHeaders("seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true", operationMappingMigrationProcessContext, headers);
        return processId;
    }

    /**
     * All four entry points share these header keys, so every queued message carries processId,
     * organizationId, batchMode (the request's batch-session flag) and processTitle, read from the
     * context.
     */
    private Map<String, Object> prepareHeaders(MigrationProcessAbstractContext migrationProcessAbstractContext) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", migrationProcessAbstractContext.getRequestId());
        headers.put("organizationId", migrationProcessAbstractContext.getOrganizationId());
        headers.put("batchMode", migrationProcessAbstractContext.getProcessRequest().isUseBatchSqlSession());
        headers.put("processTitle", migrationProcessAbstractContext.getProcessTitle());
        return headers;
    }

    /**
     * Spring supplies all five dependencies through this single constructor.
     */
    public MigrationProcessStarter(
        final TrackedObjectDao trackedObjectDao,
        final AgentDao agentDao,
        final CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
        final MigrationProcessManager migrationProcessManager,
        final ProducerTemplate producerTemplate
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.migrationProcessManager = migrationProcessManager;
        this.producerTemplate = producerTemplate;
    }
}
