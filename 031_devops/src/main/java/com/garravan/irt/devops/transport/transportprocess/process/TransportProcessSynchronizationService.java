/*
 * Builds the agent synchronization requests that run before and after a transport process, and
 * tracks which processes may move on when the requests finish. Before transport, it asks the
 * source (or previous) agent and the target agent to re-read the tracked objects that match name
 * filters. Requests from all given processes are merged into one per agent and sent over a Camel
 * route. Each request carries the transport request ids and a destination route in its
 * finished-event headers, and those ids select the processes to update when the event arrives.
 * After initial sync, tracked objects are reloaded and result items repointed; after transport,
 * per-process post requests are consolidated per agent.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
class TransportProcessSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessSynchronizationService.class);

    /**
     * Destination written into the finished-event headers of every initial request; the SEDA
     * option purgeWhenStopping drops messages still queued when the endpoint stops.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:performTransportAfterInitialSynchronization?purgeWhenStopping=true";

    /**
     * Destination written into the finished-event headers of the post-synchronization request
     * built by preparePostSynchronizationRequests.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishTransportAfterPostSynchronization";

    private final LandscapeDao landscapeDao;
    private final PropertyDao propertyDao;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Supplies update-by-request-id access to stored processes, in a plain form and in a
     * global-lock form.
     */
    private final TransportProcessManager transportProcessManager;
    private final TransportModelInitializationService transportModelInitializationService;
    /**
     * Used for requestBodyAndHeaders, a Camel request-reply call that blocks until the filtering
     * route replies; the reply is not used.
     */
    private final ProducerTemplate producerTemplate;

    public TransportProcessSynchronizationService(
        LandscapeDao landscapeDao,
        PropertyDao propertyDao,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TransportProcessManager transportProcessManager,
        TransportModelInitializationService transportModelInitializationService,
        ProducerTemplate producerTemplate
    ) {
        this.landscapeDao = landscapeDao;
        this.propertyDao = propertyDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.transportProcessManager = transportProcessManager;
        this.transportModelInitializationService = transportModelInitializationService;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Builds the per-agent requests for all processes, syncs the processes, then sends each
     * request and returns the list that was sent. With an empty request list nothing is sent, but
     * every process still gets a progress entry saying initial sync will be skipped.
     */
    public List<CttSynchronizationRequest> startInitialSynchronization(
        List<TransportProcess> transportProcesses,
        AbstractProcessRequest request
    ) {
        List<CttSynchronizationRequest> initialSynchronizationRequests = createInitialSynchronizationRequests(transportProcesses);
        // Runs before any request is sent, so the stage, related request ids and progress entries
        // set while building requests are passed to syncResult before a finished event for those
        // requests can be handled.
        transportProcesses.forEach(TransportProcess::syncResult);
        log.debug("Prepared {} initial synchronization requests {} request {}", initialSynchronizationRequests.size(), request.getClass().getSimpleName(), request);
        initialSynchronizationRequests.forEach(synchronizationRequest -> {
            log.debug("Sending synchronization request: {}", synchronizationRequest);
            // The route reads the agent, the organization, the full request and the batch-SQL flag
            // from these headers; the organization and batch flag come from the triggering
            // request, not from the synchronization request.
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", synchronizationRequest.getAgentId());
            headers.put("organizationId", request.getOrganizationId());
            headers.put("synchronizationRequest", synchronizationRequest);
            headers.put("batchMode", request.isUseBatchSqlSession());
            // Each send blocks until the route replies, so requests go out one after another in
            // list order.
            producerTemplate.requestBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, synchronizationRequest, headers);
        });
        return initialSynchronizationRequests;
    }

    /**
     * Called once per finished initial-sync event; returns only the processes for which this event
     * was the last outstanding request, so an empty result means every listed process still waits
     * for other agents.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        List<TransportProcess> transportProcessesWithFinishedInitialSynchronization = new ArrayList<>();
        for (String requestId : extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent)) {
            // Recording the finished id and then checking for unfinished requests happen in one
            // locked update, so two events for the same process arriving together cannot each miss
            // the other's entry.
            transportProcessManager.updateTransportProcessWithGlobalLock(requestId, transportProcess -> {
                transportProcess.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                transportProcess.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                // Dividing by 1000 * 1000 treats the reported duration as nanoseconds: a duration
                // of 2_500_000_000 is logged as 2500 ms.
                transportProcess.logProgress(String.format(
                    "Initial synchronization of %s took %d ms",
                    synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                    synchronizationFinishedEvent.getSynchronizationResult().getDuration() / (1000 * 1000))
                );
                // A process is added at most once per event; events before the last only log and
                // leave it out of the result.
                if (!transportProcess.hasUnfinishedSynchronizationRequests()) {
                    transportProcessesWithFinishedInitialSynchronization.add(transportProcess);
                } else {
                    log.debug("Skipping synchronization result {}, because it is not the last for transport process {}.", synchronizationFinishedEvent, transportProcess.getRequestId());
                }
            });
        }
        return transportProcessesWithFinishedInitialSynchronization;
    }

    /**
     * Returns every process named in the event without counting finished requests. Each process
     * prepares at most one post request, for its target agent, so one finished event is enough for
     * each process it names.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        List<TransportProcess> transportProcessesWithFinishedPostSynchronization = new ArrayList<>();
        for (String requestId : extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent)) {
            // Uses the plain update, since nothing is checked across events here; the process is
            // only logged and collected.
            transportProcessManager.updateTransportProcess(requestId, transportProcess -> {
                transportProcess.logProgress(String.format(
                    "Post synchronization of %s took %d ms",
                    synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                    synchronizationFinishedEvent.getSynchronizationResult().getDuration() / (1000 * 1000))
                );
                transportProcessesWithFinishedPostSynchronization.add(transportProcess);
            });
        }
        return transportProcessesWithFinishedPostSynchronization;
    }

    /**
     * Reloads tracked objects for each process's transport items and repoints the result items at
     * the reloaded instances, then syncs the process. A failure in any process stops the loop;
     * processes handled before it have already been updated and synced.
     */
    public void updateTrackedObjectVersionsAfterInitialSynchronization(List<TransportProcess> transportProcesses) {
        try {
            transportProcesses.forEach(transportProcess -> {
                StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
                // Must run before the map below is built, because the map is taken from the
                // tracked objects the transport items hold after this call.
                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                // Keyed by entity id; distinct() removes equal objects first, and two unequal
                // objects with the same id make toMap throw, which surfaces as the
                // IllegalStateException below.
                final Map<String, TrackedObject> trackedObjects = startTransportProcessRequest.getTransport().getTransportItems().stream()
                    .map(TransportItem::getTrackedObject)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
                // Contexts keep pointing at the same ids but now at the reloaded objects; an id
                // with no entry in the map leaves the field null, and a null field is left
                // untouched.
                transportProcess.getResultItems().forEach(objectTransportContext -> {
                    if (objectTransportContext.getSourceTrackedObject() != null) {
                        objectTransportContext.setSourceTrackedObject(trackedObjects.get(objectTransportContext.getSourceTrackedObject().getId()));
                    }
                    if (objectTransportContext.getPrevTrackedObject() != null) {
                        objectTransportContext.setPrevTrackedObject(trackedObjects.get(objectTransportContext.getPrevTrackedObject().getId()));
                    }
                });
                transportProcess.syncResult();
            });
        } catch (Exception ex) {
            // Wraps any failure, including a toMap duplicate-key error, keeping the cause and
            // adding its message text to the new message.
            throw new IllegalStateException("Error occurred during update of tracked object versions after initial synchronization: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Builds the single post-synchronization request for a process's target agent, or an empty
     * list when nothing was transported. The filter names the transported objects, and the
     * registry and object types come from the items of the source landscape item.
     */
    public List<CttSynchronizationRequest> preparePostSynchronizationRequests(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        List<TransportedObject> transportedObjects = transportProcess.getTransportedObjects();
        if (transportedObjects.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = null;
        // Only CPI and API_MANAGEMENT targets get a filter; any other platform leaves it null, and
        // the request is still built.
        switch (startTransportProcessRequest.getTargetAgent().getPlatform()) {
            case CPI -> trackedObjectsSynchronizationFilter = createCpiSynchronizationFilter(transportedObjects);
            case API_MANAGEMENT -> trackedObjectsSynchronizationFilter = createApiMgmtSynchronizationFilter(transportedObjects);
        }

        // Groups every transport item by its landscape item id, so the source landscape item's
        // items can be picked out below.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            startTransportProcessRequest.getTransport().getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );

        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(startTransportProcessRequest.getSourceLandscapeItem().getId());

        Set<RegistryType> registryTypes = new HashSet<>();
        Set<TrackedObjectType> trackedObjectTypes = new HashSet<>();
        // Sets remove repeats: source items of types A, A and B give the types {A, B} and the
        // registry types of A and B.
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObjectType trackedObjectType = sourceTransportItem.getTrackedObjectType();
            registryTypes.add(trackedObjectType.registryType());
            trackedObjectTypes.add(trackedObjectType);
        }

        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            transportProcess,
            startTransportProcessRequest.getTargetAgent(),
            trackedObjectsSynchronizationFilter,
            registryTypes,
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        // Every transported object type goes into the list of types whose last-change date the
        // request asks to clear.
        cttSynchronizationRequest.setClearLastChangeDateOfTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        cttSynchronizationRequests.add(cttSynchronizationRequest);
        return cttSynchronizationRequests;
    }

    /**
     * Camel bean method: merges the post requests prepared for the processes in the body into one
     * request per agent, then writes the merged list back into the same header list. For example,
     * three requests for agent A and one for agent B leave two requests in the header.
     */
    public void aggregatePostSynchronizationRequests(
        @Body List<TransportProcess> transportProcesses,
        @Header("postSynchronizationRequests") List<CttSynchronizationRequest> postSynchronizationRequests
    ) {
        log.debug("#aggregatePostSynchronizationRequests: processes count: {}, post synchronization requests to aggregate: {}", transportProcesses.size(), postSynchronizationRequests);
        Map<String, List<CttSynchronizationRequest>> agentIdToCttSynchronizationRequests = Utils.buildIdToObjectsMapFromList(
            postSynchronizationRequests,
            CttSynchronizationRequest::getAgentId
        );
        // Taken before the header list is cleared below; these are the per-process ids that must
        // be removed from each process.
        List<String> preparedPostSynchronizationRequestIds = postSynchronizationRequests.stream().map(CttSynchronizationRequest::getSynchronizationId).collect(Collectors.toList());
        List<CttSynchronizationRequest> consolidatedPostSynchronizationRequests = new ArrayList<>();
        for (Map.Entry<String, List<CttSynchronizationRequest>> entry : agentIdToCttSynchronizationRequests.entrySet()) {
            List<CttSynchronizationRequest> cttSynchronizationRequestsForAgent = entry.getValue();
            CttSynchronizationRequest consolidatedSynchronizationRequest = null;
            for (CttSynchronizationRequest cttSynchronizationRequestForAgent : cttSynchronizationRequestsForAgent) {
                // The first request for an agent is copied and later ones are merged into that
                // copy, so the merged request carries whatever id copy() gives the first request.
                if (consolidatedSynchronizationRequest == null) {
                    consolidatedSynchronizationRequest = cttSynchronizationRequestForAgent.copy();
                } else {
                    consolidatedSynchronizationRequest.mergeWith(cttSynchronizationRequestForAgent);
                }
            }
            consolidatedPostSynchronizationRequests.add(consolidatedSynchronizationRequest);
        }
        List<String> consolidatedPostSynchronizationRequestIds = consolidatedPostSynchronizationRequests.stream().map(CttSynchronizationRequest::getSynchronizationId).collect(Collectors.toList());
        for (TransportProcess transportProcess : transportProcesses) {
            // Removes every prepared id from every process, including ids prepared for other
            // processes; ids a process never held are simply not found. The consolidated ids are
            // then added.
            preparedPostSynchronizationRequestIds.forEach(transportProcess.getRelatedSynchronizationRequests()::remove);
            transportProcess.getRelatedSynchronizationRequests().addAll(consolidatedPostSynchronizationRequestIds);
            if (!consolidatedPostSynchronizationRequests.isEmpty()) {
                transportProcess.logProgress(String.format("Prepared %d post-synchronization requests", consolidatedPostSynchronizationRequests.size()));
            } else {
                transportProcess.logProgress("Post-synchronization is not required, stage will be skipped");
            }
            transportProcess.syncResult();
        }
        // The consolidated list holds copies, so clearing the header list first does not empty it;
        // the route then sees only the merged requests.
        postSynchronizationRequests.clear();
        postSynchronizationRequests.addAll(consolidatedPostSynchronizationRequests);
    }

    /**
     * Reads the request-id list that prepareCttSynchronizationRequestForAgent stored under the
     * TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS header; the unchecked cast relies on that header
     * holding a list of strings.
     */
    public List<String> extractTransportRequestIdsFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractTransportRequestIdsFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        return (List<String>) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name());
    }

    /**
     * Sets each process to the INITIAL_SYNCHRONIZATION stage, builds its requests and folds them
     * into a running per-agent list. Afterwards every process is related to the whole consolidated
     * set, not just its own requests. For example, if P1 needs agents A and B and P2 needs B and
     * C, both processes wait for the three requests to A, B and C.
     */
    private List<CttSynchronizationRequest> createInitialSynchronizationRequests(List<TransportProcess> transportProcesses) {
        List<CttSynchronizationRequest> consolidatedCttSynchronizationRequests = new ArrayList<>();

        // merge synchronization requests of all processes per agent
        for (TransportProcess transportProcess : transportProcesses) {
            // Fills the iFlow-to-configuration id map before requests are built, for the processes
            // that have CPI iFlow source items.
            fillInTrackedObjectIFlowIdToIFlowConfigurationIdMapForCpiTransportsIfNeeds(transportProcess);
            transportProcess.setStage(TransportProcessStage.INITIAL_SYNCHRONIZATION);
            List<CttSynchronizationRequest> cttSynchronizationRequestsPreparedForCurrentTransportRequest = prepareInitialSynchronizationRequests(transportProcess);
            consolidatedCttSynchronizationRequests = mergeCttSynchronizationRequests(consolidatedCttSynchronizationRequests, cttSynchronizationRequestsPreparedForCurrentTransportRequest);
        }

        Set<String> consolidatedSynchronizationRequestIds = consolidatedCttSynchronizationRequests.stream().map(CttSynchronizationRequest::getSynchronizationId).collect(Collectors.toSet());
        for (TransportProcess transportProcess : transportProcesses) {
            // Replaces the ids that prepareInitialSynchronizationRequests added to this process
            // with the consolidated set shared by all processes in the batch.
            transportProcess.setRelatedSynchronizationRequests(consolidatedSynchronizationRequestIds);
            if (!consolidatedSynchronizationRequestIds.isEmpty()) {
                transportProcess.logProgress(String.format("Prepared %d initial synchronization requests", consolidatedSynchronizationRequestIds.size()));
            } else {
                transportProcess.logProgress("Initial synchronization is not required, stage will be skipped");
            }
        }
        return consolidatedCttSynchronizationRequests;
    }

    /**
     * Turns transported CPI objects into a name filter: each object of a type allowed in CPI
     * filters adds its own technical name and its package's name as PACKAGE. Objects of other
     * types are skipped; an element that is not a TransportedCpiObject fails the cast.
     */
    private TrackedObjectsSynchronizationFilter createCpiSynchronizationFilter(List<TransportedObject> transportedObjects) {
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(transportedObject -> {
            TransportedCpiObject transportedCpiObject = (TransportedCpiObject) transportedObject;
            if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(transportedCpiObject.getObjectType())) {
                return;
            }
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(transportedCpiObject.getTechnicalName(), transportedCpiObject.getObjectType());
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(transportedCpiObject.getPackageTechnicalName(), TrackedObjectType.PACKAGE);
        });
        return cpiTrackedObjectsSynchronizationFilter;
    }

    /**
     * Adds each transported object's API management name with its type; unlike the CPI filter
     * there is no type check, and each element must be a TransportedApiManagementObject.
     */
    private TrackedObjectsSynchronizationFilter createApiMgmtSynchronizationFilter(List<TransportedObject> transportedObjects) {
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(transportedObject -> {
            TransportedApiManagementObject transportedApiManagementObject = (TransportedApiManagementObject) transportedObject;
            apiManagementTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                transportedApiManagementObject.getApiManagementObjectName(), transportedApiManagementObject.getObjectType()
            );
        });
        return apiManagementTrackedObjectsSynchronizationFilter;
    }

    /**
     * For source items whose tracked object is a CPI iFlow, records the id of its iFlow
     * configuration tracked object under the iFlow's id. Items without a tracked object, non-iFlow
     * items and iFlows without a configuration add nothing.
     */
    private void fillInTrackedObjectIFlowIdToIFlowConfigurationIdMapForCpiTransportsIfNeeds(TransportProcess transportProcess) {
        List<TransportItem> sourceTransportItems = transportProcess.getStartTransportProcessRequest().getTransport().getSourceTransportItems();
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            if (sourceTrackedObject != null && TrackedObjectType.CPI_IFLOW.equals(sourceTrackedObject.getObjectType())) {
                TrackedObject trackedObjectIFlowConfiguration = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(
                    sourceTrackedObject, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession()
                );
                if (trackedObjectIFlowConfiguration != null) {
                    transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId().put(sourceTrackedObject.getId(), trackedObjectIFlowConfiguration.getId());
                }
            }
        }
    }

    /**
     * Decides which agents the process needs synced before transport and with which filter. Three
     * cases on the target: a non-PRO target that differs from the source (or any rollback) gets
     * its own request; a non-PRO target that is the source agent gets one combined filter; a PRO
     * target gets a request only when it is not the already-synchronized target. A source request
     * follows unless this is a rollback or the source is the already-synchronized target.
     */
    private List<CttSynchronizationRequest> prepareInitialSynchronizationRequests(TransportProcess transportProcess) {
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent sourceAgent;
        // For CPI landscapes the agent of the previous landscape item serves as the source,
        // matching the previous-item filter built in prepareSynchronizationFilters.
        if (startTransportProcessRequest.getTransport().getLandscape().getPlatform().equals(Platform.CPI)) {
            sourceAgent = startTransportProcessRequest.getPrevAgent();
        } else {
            sourceAgent = startTransportProcessRequest.getSourceAgent();
        }
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        TrackedObjectSynchronizationFiltersForSourceAndTargetSystems trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = prepareSynchronizationFilters(startTransportProcessRequest, startTransportProcessRequest.getTransport(), startTransportProcessRequest.isUseBatchSqlSession());
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = null;
        // Example: CPI, no rollback, previous agent X, target Y: Y gets a request with the target
        // filter and X later gets one with the source filter.
        if (
            !Platform.PRO.equals(targetAgent.getPlatform())
                && (startTransportProcessRequest.isRollback() || !targetAgent.getId().equals(sourceAgent.getId()))
        ) {
            CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                transportProcess,
                targetAgent,
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForTargetSystem(),
                null,
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            cttSynchronizationRequests.add(initialTargetAgentSynchronizationRequest);
            // Recorded per process here, but createInitialSynchronizationRequests later overwrites
            // these ids with the consolidated set.
            transportProcess.getRelatedSynchronizationRequests().add(initialTargetAgentSynchronizationRequest.getSynchronizationId());
            trackedObjectsSynchronizationFilter = trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForSourceSystem();
        } else if (!Platform.PRO.equals(targetAgent.getPlatform()) && targetAgent.getId().equals(sourceAgent.getId())) {
            trackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForSourceSystem());
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForTargetSystem());
        } else {
            // For a PRO target the target request also carries the registry types of the source
            // items, and it is skipped when the target already is the synchronized target agent.
            if (
                Platform.PRO.equals(targetAgent.getPlatform())
                    && (
                    startTransportProcessRequest.isRollback() || !targetAgent.getId().equals(sourceAgent.getId())
                )
                    && !targetAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())
            ) {
                CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                    transportProcess,
                    targetAgent,
                    trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForTargetSystem(),
                    getRegistryTypes(startTransportProcessRequest.getTransport()),
                    DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
                );
                cttSynchronizationRequests.add(initialTargetAgentSynchronizationRequest);
                transportProcess.getRelatedSynchronizationRequests().add(initialTargetAgentSynchronizationRequest.getSynchronizationId());
            }
            trackedObjectsSynchronizationFilter = trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForSourceSystem();
        }
        // Rollbacks never sync the source; their source filter is already set to null in
        // prepareSynchronizationFilters.
        if (!startTransportProcessRequest.isRollback() && !sourceAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())) {
            CttSynchronizationRequest initialSourceAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(transportProcess, sourceAgent, trackedObjectsSynchronizationFilter, getRegistryTypes(startTransportProcessRequest.getTransport()), DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION);
            cttSynchronizationRequests.add(initialSourceAgentSynchronizationRequest);
            transportProcess.getRelatedSynchronizationRequests().add(initialSourceAgentSynchronizationRequest.getSynchronizationId());
        }
        return cttSynchronizationRequests;
    }

    /**
     * Merges two request lists by agent id and returns at most one request per agent, working on
     * copy() results instead of the passed requests. Example: accumulated [A] and new [A', B] give
     * A merged with A', plus a copy of B. The returned order follows HashMap iteration.
     */
    private List<CttSynchronizationRequest> mergeCttSynchronizationRequests(
        List<CttSynchronizationRequest> requestsToMergeWith,
        List<CttSynchronizationRequest> requestsToMerge
    ) {
        // toMap fails on a repeated agent id; the accumulated list comes from an earlier call of
        // this method or is empty, so its agent ids are unique.
        Map<String, CttSynchronizationRequest> agentIdToMergedRequest = requestsToMergeWith.stream().map(CttSynchronizationRequest::copy).collect(Collectors.toMap(CttSynchronizationRequest::getAgentId, Function.identity()));
        for (CttSynchronizationRequest requestToMerge : requestsToMerge) {
            if (!agentIdToMergedRequest.containsKey(requestToMerge.getAgentId())) {
                agentIdToMergedRequest.put(requestToMerge.getAgentId(), requestToMerge.copy());
            } else {
                CttSynchronizationRequest requestToMergeWith = agentIdToMergedRequest.get(requestToMerge.getAgentId());
                requestToMergeWith.mergeWith(requestToMerge);
            }
        }
        return new ArrayList<>(agentIdToMergedRequest.values());
    }

    /**
     * Builds the filters for the source (or previous) system and for the target system from the
     * transport items. Target names are the names the objects get in the target landscape,
     * computed from the source names, so the target agent re-reads the objects under their new
     * names. Platforms other than CPI and API_MANAGEMENT get two null filters, and a rollback
     * drops the source filter.
     */
    private TrackedObjectSynchronizationFiltersForSourceAndTargetSystems prepareSynchronizationFilters(
        StartTransportProcessRequest startTransportProcessRequest,
        Transport transport,
        boolean batchMode
    ) {
        Platform platform = transport.getLandscape().getPlatform();
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf);
        // CPI transports read the previous landscape item's items unless the transport only
        // imports iFlow configuration; every other case reads the source landscape item's items.
        List<TransportItem> transportItemsOfSourceOrPrevLandscape =
            Platform.CPI.equals(platform) && !transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration() ?
                landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getPrevLandscapeItem().getId()) :
                landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getSourceLandscapeItem().getId());
        // The landscape of the target landscape item, passed to the name builders below.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(startTransportProcessRequest.getTargetLandscapeItem().getLandscapeId(), transport.getOrganizationId(), batchMode);

        // Lets a previous-landscape item find the source item it was derived from, by id.
        Map<String, TransportItem> sourceTransportItemsMap = Utils.buildIdToObjectMap(transport.getSourceTransportItems(), AbstractEntity::getId);

        TrackedObjectSynchronizationFiltersForSourceAndTargetSystems trackedObjectsSynchronizationFiltersForSourceAndTargetSystems;
        switch (platform) {
            case CPI -> {
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForTargetSystem = new CpiTrackedObjectsSynchronizationFilter();
                for (TransportItem prevTransportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();
                    TrackedObjectType trackedObjectType = prevTrackedObject.getObjectType();
                    if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(trackedObjectType)) {
                        continue;
                    }
                    // The package is added under the object's swcName; unlike the target filter
                    // below, this is done without checking for an empty name.
                    cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(prevTrackedObject.getSwcName(), TrackedObjectType.PACKAGE);
                    cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(prevTrackedObject.getName(), trackedObjectType);
                    String sourceTechnicalName;
                    String sourcePackageTechnicalName;
                    // A previous-landscape item takes its source names from the linked source
                    // item; a missing link aborts the whole preparation with an
                    // ApplicationException naming the id.
                    if (!prevTransportItem.isSourceTransportItem()) {
                        TransportItem sourceTransportItem = sourceTransportItemsMap.get(prevTransportItem.getSourceTransportItemId());
                        if (sourceTransportItem == null) {
                            throw new ApplicationException(String.format("Cannot find sourceTransportItem with id %s", prevTransportItem.getSourceTransportItemId()));
                        }
                        TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                        sourceTechnicalName = sourceTrackedObject.getName();
                        sourcePackageTechnicalName = sourceTrackedObject.getSwcName();
                    } else {
                        sourceTechnicalName = prevTrackedObject.getName();
                        sourcePackageTechnicalName = prevTrackedObject.getSwcName();
                    }

                    String newTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                        sourceTechnicalName,
                        startTransportProcessRequest.getTargetLandscapeItem(),
                        trackedObjectType,
                        landscape
                    );
                    // An empty package name adds no package entry to the target filter, but the
                    // object itself is still added.
                    if (StringUtils.isNotEmpty(sourcePackageTechnicalName)) {
                        String newPackageTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                            sourcePackageTechnicalName,
                            startTransportProcessRequest.getTargetLandscapeItem(),
                            TrackedObjectType.PACKAGE,
                            landscape
                        );
                        cpiTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(newPackageTechnicalName, TrackedObjectType.PACKAGE);
                    }
                    cpiTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(newTechnicalName, trackedObjectType);
                }
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(
                    cpiTrackedObjectsSynchronizationFilterForPrevSystem,
                    cpiTrackedObjectsSynchronizationFilterForTargetSystem
                );
            }
            case API_MANAGEMENT -> {
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForSourceSystem = new ApiManagementTrackedObjectsSynchronizationFilter();
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForTargetSystem = new ApiManagementTrackedObjectsSynchronizationFilter();
                for (TransportItem transportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    apiManagementTrackedObjectsSynchronizationFilterForSourceSystem.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());
                    // The new name also depends on whether the object is versioned and on its
                    // version, as well as on the target landscape item and the landscape.
                    String newObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(
                        trackedObject.getName(),
                        startTransportProcessRequest.getTargetLandscapeItem(),
                        trackedObject.getObjectType(),
                        landscape,
                        trackedObject.getDeserializedAdditionalData().isVersioned(),
                        trackedObject.getVersion()
                    );
                    apiManagementTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(newObjectName, trackedObject.getObjectType());
                }
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(
                    apiManagementTrackedObjectsSynchronizationFilterForSourceSystem,
                    apiManagementTrackedObjectsSynchronizationFilterForTargetSystem
                );
            }
            default -> trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(null, null);
        }
        // In a rollback no source request is made, so only the target filter is kept.
        if (startTransportProcessRequest.isRollback()) {
            trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.setTrackedObjectsSynchronizationFilterForSourceSystem(null);
        }
        return trackedObjectsSynchronizationFiltersForSourceAndTargetSystems;
    }

    /**
     * Creates one request for an agent with the given filter and registry types, and records where
     * its finished event goes and which transport request it belongs to. For PRO agents it also
     * sets two skip flags.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
        TransportProcess transportProcess,
        Agent agent,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        Set<RegistryType> registryTypes,
        String destinationRoute
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        // The request type is chosen by the agent's platform.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTransport(agent.getPlatform());
        synchronizationRequest.setAgentId(agent.getId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        // Wrapped in an ArrayList so the list can be changed later, which
        // Collections.singletonList does not allow.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(),
            new ArrayList<>(Collections.singletonList(startTransportProcessRequest.getRequestId()))
        );
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(trackedObjectsSynchronizationFilter);
        // A null set stays null; otherwise the set is turned into a list.
        synchronizationRequest.setRegistryTypes(registryTypes != null ? new ArrayList<>(registryTypes) : null);
        if (agent.getPlatform().equals(Platform.PRO)) {
            // Synchronization of the PRO transport is skipped for web-service transports only.
            synchronizationRequest.setSkipSynchronizationOfProTransport(
                TransportType.WEB_SERVICE.equals(startTransportProcessRequest.getTransport().getTransportType())
            );
            boolean hasDataTypes = transportProcess.getResultItems().stream()
                    .map(ObjectTransportContext::getSourceTrackedObject)
                    .filter(Objects::nonNull)
                    .anyMatch(trackedObject -> TrackedObjectType.DATA_TYPE.equals(trackedObject.getObjectType()));
            boolean skipSynchronizationOfDataTypesByDefault = propertyDao.isSkipSynchronizationOfDataTypesByDefault(
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
            );
            // Data types are skipped only when the organization default says so and no result
            // item's source object is a data type. For example, with the default on and one
            // DATA_TYPE source object, the flag is false.
            synchronizationRequest.setSkipSynchronizationOfDataTypes(skipSynchronizationOfDataTypesByDefault && !hasDataTypes);
        }
        return synchronizationRequest;
    }

    /**
     * Registry types of the source transport items only, with repeats removed.
     */
    private Set<RegistryType> getRegistryTypes(Transport transport) {
        return transport.getSourceTransportItems().stream().map(item -> item.getTrackedObjectType().registryType()).collect(Collectors.toSet());
    }

    /**
     * Pairs the source-side and target-side filters from prepareSynchronizationFilters; either may
     * be null, and the source side is set to null for rollbacks.
     */
    private static class TrackedObjectSynchronizationFiltersForSourceAndTargetSystems {
        private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForSourceSystem;
        private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForTargetSystem;

        public TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(
            TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForSourceSystem,
            TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForTargetSystem
        ) {
            this.trackedObjectsSynchronizationFilterForSourceSystem = trackedObjectsSynchronizationFilterForSourceSystem;
            this.trackedObjectsSynchronizationFilterForTargetSystem = trackedObjectsSynchronizationFilterForTargetSystem;
        }

        public TrackedObjectsSynchronizationFilter getTrackedObjectsSynchronizationFilterForSourceSystem() {
            return trackedObjectsSynchronizationFilterForSourceSystem;
        }

        public TrackedObjectsSynchronizationFilter getTrackedObjectsSynchronizationFilterForTargetSystem() {
            return trackedObjectsSynchronizationFilterForTargetSystem;
        }

        public void setTrackedObjectsSynchronizationFilterForSourceSystem(final TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForSourceSystem) {
            this.trackedObjectsSynchronizationFilterForSourceSystem = trackedObjectsSynchronizationFilterForSourceSystem;
        }

        public void setTrackedObjectsSynchronizationFilterForTargetSystem(final TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForTargetSystem) {
            this.trackedObjectsSynchronizationFilterForTargetSystem = trackedObjectsSynchronizationFilterForTargetSystem;
        }
    }
}
