/*
 * Builds CTT synchronization requests limited to one iflow and its package for a rename process,
 * and links each synchronization's completion back to that process. Both the initial and the post
 * synchronization place the process's request identifier and a destination SEDA route into the
 * headers that the synchronization finished event will carry. When synchronization finishes, the
 * destination header names the route that handles the next step, and fetchRequestId reads the
 * identifier back to find the process. The initial request is sent straight into the core
 * filtering route, while the post-synchronization request is returned for the caller to send. Each
 * step also moves the cached process to its next stage through the manager.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceStage;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Class to start the synchronization process for objects in iflow resource management process
 */
@Service
public class IflowResourceManagementSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementSynchronizationService.class);

    /**
     * Destination written into the finished event after the initial synchronization; the route
     * behind it continues with the renaming.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:startIFlowResourceManagementAfterInitialSynchronization";
    /**
     * Destination written into the finished event after the post synchronization that follows the
     * iflow update.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishIFlowResourceManagementAfterPostSynchronization";

    /**
     * Gives access to registered processes by request identifier and applies stage and progress
     * updates to the cached copy.
     */
    private final IflowResourceManagementManager iflowResourceManagementManager;
    private final ProducerTemplate producerTemplate;

    /**
     * Starts process of initial synchronization
     *
     * @param renameIFlowResourceProcess - tracked renaming process
     */
    public void startInitialSynchronization(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        log.debug("#startInitialSynchronization, renameIFlowResourceProcess = {}", renameIFlowResourceProcess);

        StartRenameIFlowResourceRequest startRenameIFlowResourceRequest = renameIFlowResourceProcess.getStartRenameIFlowResourceRequest();

        // Limits the synchronization to the iflow being renamed and its package instead of every
        // tracked object of the agent.
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = createCpiSynchronizationFilter(
            startRenameIFlowResourceRequest.getIflowTechnicalName(),
            startRenameIFlowResourceRequest.getPackageTechnicalName()
        );

        // The initial destination route is set here so that the completion event returns to this
        // process's renaming step.
        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            startRenameIFlowResourceRequest,
            startRenameIFlowResourceRequest.getCpiAgent(),
            trackedObjectsSynchronizationFilter,
            DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
        );

        // The filtering route is given everything through these three headers; the message body
        // sent with them is null.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cttSynchronizationRequest.getAgentId());
        headers.put("organizationId", renameIFlowResourceProcess.getOrganizationId());
        headers.put("synchronizationRequest", cttSynchronizationRequest);

        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            null,
            headers
        );
    }

    /**
     * Returns process retrieved after initial synchronization is finished
     *
     * @param synchronizationFinishedEvent - synchronization event
     * @return - tracked renaming process
     */
    public RenameIFlowResourceProcess retrieveRenameIFlowResourceProcessAfterInitialSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // With @Body, Camel binds the incoming message body to the event; the same event is then
        // passed straight to fetchRequestId.
        log.debug("#retrieveRenameIFlowResourceProcessAfterInitialSynchronization, synchronizationFinishedEvent = {}", synchronizationFinishedEvent);

        String requestId = fetchRequestId(synchronizationFinishedEvent);
        // The process is read before the stage update below, and that update is applied through
        // the manager by request identifier rather than to this reference.
        RenameIFlowResourceProcess renameIFlowResourceProcess = iflowResourceManagementManager.getRenameIFlowResourceProcess(requestId);

        // Marks that initial synchronization has finished and that the process now moves on to
        // renaming the resource.
        Consumer<RenameIFlowResourceProcess> renameIFlowResourceProcessConsumer = renameIFlowResourceProcessToUpdate -> {
            renameIFlowResourceProcessToUpdate.logProgress("Initial synchronization completed, proceed to the resource renaming.");
            renameIFlowResourceProcessToUpdate.setStage(RenameIFlowResourceStage.RENAME_RESOURCE);
        };
        iflowResourceManagementManager.updateCachedRenameIFlowResourceProcess(requestId, renameIFlowResourceProcessConsumer);

        return renameIFlowResourceProcess;
    }

    /**
     * Returns synchronization request for doing post synchronization during iflow resource management process.
     *
     * @param renameIFlowResourceProcess - tracked renaming process
     * @return - CTT synchronization request
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        // Builds the post-synchronization request with the same iflow and package scope as the
        // initial one, but routed to the finishing step.
        log.debug("#preparePostSynchronizationRequest, renameIFlowResourceProcess = {}", renameIFlowResourceProcess);

        StartRenameIFlowResourceRequest startRenameIFlowResourceRequest = renameIFlowResourceProcess.getStartRenameIFlowResourceRequest();

        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = createCpiSynchronizationFilter(
            startRenameIFlowResourceRequest.getIflowTechnicalName(),
            startRenameIFlowResourceRequest.getPackageTechnicalName()
        );

        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            startRenameIFlowResourceRequest,
            startRenameIFlowResourceRequest.getCpiAgent(),
            trackedObjectsSynchronizationFilter,
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );

        // The stage is set to POST_SYNCHRONIZATION here, even though this method only prepares the
        // request and the caller sends it afterwards.
        Consumer<RenameIFlowResourceProcess> renameIFlowResourceProcessConsumer = renameIFlowResourceProcessToUpdate -> {
            renameIFlowResourceProcessToUpdate.logProgress("IFlow is updated, doing post synchronization.");
            renameIFlowResourceProcessToUpdate.setStage(RenameIFlowResourceStage.POST_SYNCHRONIZATION);
        };
        iflowResourceManagementManager.updateCachedRenameIFlowResourceProcess(renameIFlowResourceProcess.getRequestId(), renameIFlowResourceProcessConsumer);

        return cttSynchronizationRequest;
    }

    /**
     * Returns request identifier from synchronization event
     *
     * @param synchronizationFinishedEvent - synchronization event
     * @return - request identifier
     */
    public String fetchRequestId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchRequestId, synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // Reads the identifier that prepareCttSynchronizationRequestForAgent stored under this
        // same enum name; the cast relies on that stored value being the request's String
        // identifier. With @Header, a Camel call takes the event from the
        // "synchronizationFinishedEvent" header, while a direct Java call uses the event passed
        // in.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID.name());
    }

    /**
     * Adds exactly two names to the filter: the iflow as CPI_IFLOW and the package as PACKAGE.
     */
    private TrackedObjectsSynchronizationFilter createCpiSynchronizationFilter(String iflowTechnicalName,
                                                                               String packageTechnicalName) {
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(iflowTechnicalName, TrackedObjectType.CPI_IFLOW);
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(packageTechnicalName, TrackedObjectType.PACKAGE);
        return cpiTrackedObjectsSynchronizationFilter;
    }

    /**
     * Builds a CPI iflow synchronization request for the agent and records which route the
     * finished event goes to and which process it belongs to.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest,
                                                                               Agent agent,
                                                                               TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                                               String destinationRoute) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForCpiIflows();
        synchronizationRequest.setAgentId(agent.getId());

        // The destination header tells the finished event where to go next; initial and post
        // synchronization differ only in this value.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            destinationRoute);
        // Keyed by the same enum name that fetchRequestId reads, which is how a finished event is
        // matched back to its process.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID.name(),
            startRenameIFlowResourceRequest.getRequestId());

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(trackedObjectsSynchronizationFilter);

        return synchronizationRequest;
    }

    public IflowResourceManagementSynchronizationService(final IflowResourceManagementManager iflowResourceManagementManager,
                                                         final ProducerTemplate producerTemplate) {
        this.iflowResourceManagementManager = iflowResourceManagementManager;
        this.producerTemplate = producerTemplate;
    }
}
