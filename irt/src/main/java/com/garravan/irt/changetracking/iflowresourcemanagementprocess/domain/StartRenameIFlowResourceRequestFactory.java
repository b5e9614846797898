/*
 * Turns an API rename request into a StartRenameIFlowResourceRequest. It loads the resource's
 * tracked object with its linked objects, validates it, and finds its IFlow parent and that
 * parent's agent. The IFlow name, package and group ids come from the parent tracked object. User,
 * organization, new name and flags are copied from the incoming request, and each call generates a
 * fresh random request id.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementValidator;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class StartRenameIFlowResourceRequestFactory {

    private final AgentDao agentDao;
    private final TrackedObjectsService trackedObjectsService;

    public StartRenameIFlowResourceRequest create(RenameIFlowResourceRequest renameIFlowResourceRequest) {

        log.debug("#create: renameIFlowResourceRequest = {}", renameIFlowResourceRequest);
        // The lookup runs outside batch mode, with default initialization parameters.
        boolean batchMode = false;
        TrackedObject resourceTrackedObject = trackedObjectsService.getObjectByIdWithLinkedObjects(renameIFlowResourceRequest.getResourceTrackedObjectId(), renameIFlowResourceRequest.getOrganizationId(), TrackedObjectInitializationParameters.builder().build(), batchMode);
        IflowResourceManagementValidator.validateResourceTrackedObject(resourceTrackedObject, renameIFlowResourceRequest.getResourceTrackedObjectId());

        TrackedObject iflowTrackedObject = null;
        // Takes the first parent of type CPI_IFLOW, so with parents typed X, CPI_IFLOW, CPI_IFLOW
        // the first CPI_IFLOW one is used.
        for (TrackedObject parentObject : resourceTrackedObject.getParentObjects()) {
            if (TrackedObjectType.CPI_IFLOW.equals(parentObject.getObjectType())) {
                iflowTrackedObject = parentObject;
                break;
            }
        }

        // A resource with no IFlow parent cannot be renamed, so the method stops here before any
        // agent lookup.
        if (iflowTrackedObject == null) {
            throw new ApplicationException(String.format(
                "IFlow resource renaming feature works only for SCRIPT/MAPPING objects having IFlow as a parent. Can't find IFlow as a parent of '%s'",
                resourceTrackedObject.getName()
            ));
        }

        // The agent comes from the parent IFlow's agentId, not from the resource.
        Agent agent = agentDao.getById(iflowTrackedObject.getAgentId());

        // The requestId is a new UUID on each call, so two calls with the same input get different
        // ids. This id and the organizationId later key the progress result.
        return StartRenameIFlowResourceRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .currentUserName(renameIFlowResourceRequest.getCurrentUserName())
            .currentUserTechnicalId(renameIFlowResourceRequest.getCurrentUserTechnicalId())
            .organizationId(renameIFlowResourceRequest.getOrganizationId())
            .useBatchSqlSession(renameIFlowResourceRequest.isUseBatchSqlSession())
            .newName(renameIFlowResourceRequest.getNewName())
            .resourceTrackedObjectId(renameIFlowResourceRequest.getResourceTrackedObjectId())
            .iflowTechnicalName(iflowTrackedObject.getName())
            .packageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())
            .iflowTrackedObjectGroupId(iflowTrackedObject.getGroupId())
            .skipInitialSynchronization(renameIFlowResourceRequest.isSkipInitialSynchronization())
            .cpiAgent(agent)
            .build();
    }
}
