/*
 * Renames one resource inside a CPI integration flow and sends the changed flow back to the
 * server. renameIFlowResource reads the request held by the process object and loads and validates
 * the resource's tracked object. It then finds the latest tracked version of the owning iflow for
 * the request's agent and organization and loads that iflow's stored archive from the blob store.
 * The resource is renamed in the parsed model, and the rebuilt bundled model goes to the CPI
 * client. Each lookup feeds the next, so the steps must run in this order.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution;

import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementValidator;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IflowResourceManagementService {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementService.class);

    private final CpiClientsDecorator cpiClientsDecorator;

    private final TrackedObjectsService trackedObjectsService;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Nothing here catches exceptions, so a failure in any lookup, the validator, the parser or
     * the CPI call propagates to whoever runs the process.
     */
    public void renameIFlowResource(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        log.debug("#renameIFlowResource: renameIFlowResourceProcess = {}", renameIFlowResourceProcess);
        //Retrieving request information from RenameIFlowResourceProcess
        StartRenameIFlowResourceRequest startRenameIFlowResourceRequest = renameIFlowResourceProcess.getStartRenameIFlowResourceRequest();
        //Checking the existence of resourceTrackedObject
        TrackedObject resourceTrackedObject = trackedObjectsService.getObjectByIdAndOrganizationId(
            startRenameIFlowResourceRequest.getResourceTrackedObjectId(),
            startRenameIFlowResourceRequest.getOrganizationId(),
            startRenameIFlowResourceRequest.isUseBatchSqlSession()
        );
        // The resource object is checked here, before it is dereferenced below for its name and
        // object type and before the iflow archive is fetched.
        IflowResourceManagementValidator.validateResourceTrackedObject(resourceTrackedObject, startRenameIFlowResourceRequest.getResourceTrackedObjectId());
        //Retrieving iflowTrackedObject
        TrackedObject iflowTrackedObject = trackedObjectsService.getLastVersionOfObjectByNameTypeAndAgentId(
            startRenameIFlowResourceRequest.getIflowTechnicalName(),
            TrackedObjectType.CPI_IFLOW,
            startRenameIFlowResourceRequest.getCpiAgent().getId(),
            startRenameIFlowResourceRequest.getOrganizationId()
        );
        //Retrieving blobStoreEntry with bundled model of iflow
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            iflowTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
            startRenameIFlowResourceRequest.getOrganizationId(),
            startRenameIFlowResourceRequest.isUseBatchSqlSession()
        );
        //Forming the old name of resource for search in bundled model
        String oldName = TrackedObject.extractIFlowResourceNameFromFullName(resourceTrackedObject.getName());

        //Renaming of resource in bundled model
        byte[] bundledModel = blobStoreEntry.getDecompressedPayload();
        // The model is built from the iflow's tracked name and the decompressed archive bytes; the
        // renamed result is read back from this same instance through getBundledModel, since
        // renameResource returns nothing.
        IFlowModel iFlowModel = IFlowModel.create(iflowTrackedObject.getName(), bundledModel);
        // oldName is the short resource name cut from the tracked object's full name, and the
        // resource's object type is passed with it and the requested new name.
        IFlowModelParser.renameResource(iFlowModel, resourceTrackedObject.getObjectType(), oldName, startRenameIFlowResourceRequest.getNewName());

        //Updating iflow on server with renamed resource
        cpiClientsDecorator.createOrUpdateIFlow(
            startRenameIFlowResourceRequest.getCpiAgent(),
            iflowTrackedObject,
            iFlowModel.getBundledModel(),
            true
        );
    }

}
