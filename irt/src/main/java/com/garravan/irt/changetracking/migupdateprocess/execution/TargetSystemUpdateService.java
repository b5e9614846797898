/*
 * Applies the MIG change on the target system for a cached MIG update process once its initial
 * synchronization has finished. performMigUpdateToTargetSystem takes the Camel body and headers
 * and loads the agent. It moves the cached process to MODEL_UPDATE through MigUpdateProcessManager
 * and only then calls performMigUpdate. There, the tracked object's MIG status picks the client
 * call: an active MIG gets a new draft with all segments and fields selected, and any other status
 * has all segments and fields saved on its existing version.
 */
package com.garravan.irt.changetracking.migupdateprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.mig.MessageImplementationGuidelinesClient;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.TrackedObjectRetriever;
import com.garravan.irt.changetracking.migupdateprocess.process.MigUpdateProcessManager;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TargetSystemUpdateService {

    /**
     * Compared ignoring case against the MIG status in the tracked object's deserialized
     * additional data.
     */
    private static final String ACTIVE = "Active";

    private final TrackedObjectRetriever trackedObjectRetriever;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageImplementationGuidelinesClient messageImplementationGuidelinesClient;
    private final MigUpdateProcessManager migUpdateProcessManager;
    private final AgentDao agentDao;

    /**
     * Camel binds the event from the message body and the other three values from headers. The
     * requestId must name a process already cached, or the stage update throws before any
     * target-system call is made.
     */
    public void performMigUpdateToTargetSystem(@Body SynchronizationFinishedEvent synchronizationFinishedEvent,
                                               @Header("agentId") String agentId,
                                               @Header("requestId") String requestId,
                                               @Header("organizationId") String organizationId) {
        log.debug("#performMigUpdateToTargetSystem: synchronizationFinishedEvent={}, agentId={}, requestId={}, organizationId={}",
            synchronizationFinishedEvent, agentId, requestId, organizationId);
        // Passed unchanged to both the agent lookup and the tracked object lookup; nothing here
        // sets it to true.
        boolean batchMode = false;
        String trackedObjectName = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name());

        Agent agent = agentDao.getById(agentId, batchMode);
        // The lambda only mutates the process in memory; the manager writes it back to the cache
        // after running it.
        BiConsumer<MigUpdateProcess, Agent> migUpdateProcessConsumer = (migUpdateProcess, targetAgent) -> {
            String modelUpdateInfoMsg = String.format("Proceed to activate all fields of object with name '%s' in target system %s",
                migUpdateProcess.getDisplayedName(), targetAgent.getSystemId());
            migUpdateProcessManager.updateMigUpdateProcess(
                migUpdateProcess, MigUpdateProcessStage.MODEL_UPDATE, modelUpdateInfoMsg
            );
        };
        // Runs before performMigUpdate, so the stage already reads MODEL_UPDATE while the client
        // call is running, and stays there if that call throws.
        migUpdateProcessManager.updateCachedMigUpdateProcess(requestId, migUpdateProcessConsumer, agent);
        performMigUpdate(trackedObjectName, agent, organizationId, batchMode);
    }

    private void performMigUpdate(String trackedObjectName, Agent agent, String organizationId, boolean batchMode) {
        log.debug("#performMigUpdateToTargetSystem: trackedObjectName={}, agent={}, organizationId={}, batchMode={}",
            trackedObjectName, agent, organizationId, batchMode);
        TrackedObject trackedObjectToEnableAllFields = trackedObjectRetriever.findOneByCriteriaIfExists(
            trackedObjectName, agent.getId(), organizationId, batchMode
        );
        RequestContext requestContext = requestContextCreationService.createRequestContextPreservingIntegrationSuiteUrl(agent);
        // "ACTIVE" and "active" both match; a null status does not match and takes the else
        // branch.
        if (ACTIVE.equalsIgnoreCase(trackedObjectToEnableAllFields.getDeserializedAdditionalData().getMigStatus())) {
            messageImplementationGuidelinesClient.createDraftWithAllSegmentsAndFieldsSelected(
                requestContext,
                trackedObjectToEnableAllFields.getName(),
                trackedObjectToEnableAllFields.getExternalVersionId()
            );
        } else {
            // Only the external version id is passed here; the object name is not needed.
            messageImplementationGuidelinesClient.saveAllSegmentsAndFields(
                requestContext,
                trackedObjectToEnableAllFields.getExternalVersionId()
            );
        }
    }

}
