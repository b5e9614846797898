/*
 * Coordinates the synchronizations that run before and after a transport process moves tracked
 * objects between agents. For a batch of processes, one synchronization request per agent is
 * built, merged across processes and sent through a Camel route. Each request carries headers
 * naming the transport request ids and the route its finished event goes to. The matching finish
 * handlers record completed requests and return the processes that can continue. Between the two
 * phases, the processes' result items are rebound to freshly initialised tracked objects, and
 * post-synchronization requests are built per process and then merged per agent.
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
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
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

/**
 * Spring service with no mutable fields of its own; all per-transport state lives on the
 * TransportProcess objects, which are changed in place or through TransportProcessManager.
 */
@Service
class TransportProcessSynchronizationService {

    /**
     * Route named in the DESTINATION header of every initial request, so each finished initial
     * synchronization comes back on this in-memory seda queue; purgeWhenStopping drops queued
     * events when the route stops.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:performTransportAfterInitialSynchronization?purgeWhenStopping=true";

    /**
     * Route named in the DESTINATION header of post-synchronization requests, reached once the
     * agent finishes.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishTransportAfterPostSynchronization";

    private static final Logger log = LoggerFactory.getLogger(TransportProcessSynchronizationService.class);

    private final LandscapeDao landscapeDao;

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final TransportProcessManager transportProcessManager;

    private final TransportService transportService;

    private final TransportModelInitializationService transportModelInitializationService;

    private final ProducerTemplate producerTemplate;

    /**
     * The Qualifier selects the TrackedObjectsServiceFacade bean registered as
     * "trackedObjectsService" when several implementations exist.
     */
    public TransportProcessSynchronizationService(LandscapeDao landscapeDao,
                                                  @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                                  TransportProcessManager transportProcessManager,
                                                  TransportService transportService,
                                                  TransportModelInitializationService transportModelInitializationService,
                                                  ProducerTemplate producerTemplate) {
        this.landscapeDao = landscapeDao;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.transportProcessManager = transportProcessManager;
        this.transportService = transportService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Entry point of the initial phase: builds the requests merged per agent for all given
     * processes, syncs each process result, then sends every request; the same list is returned so
     * the caller can track what was sent.
     */
    public List<CttSynchronizationRequest> startInitialSynchronization(List<TransportProcess> transportProcesses, AbstractProcessRequest request) {
        List<CttSynchronizationRequest> initialSynchronizationRequests = createInitialSynchronizationRequests(transportProcesses);
        // By this point each process has its stage set to INITIAL_SYNCHRONIZATION, its related
        // request ids assigned and a progress line logged, so syncResult runs on that state before
        // any request leaves.
        transportProcesses.forEach(AbstractProgressResult::syncResult);
        log.debug("Prepared {} initial synchronization requests {} request {}", initialSynchronizationRequests.size(), request.getClass().getSimpleName(), request);
        initialSynchronizationRequests.forEach(synchronizationRequest -> {
            log.debug("Sending synchronization request: {}", synchronizationRequest);
            // Headers give the filtering route the agent, the organization of the originating
            // request, the request object and the batch SQL session flag; the request is also sent
            // as the body.
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", synchronizationRequest.getAgentId());
            headers.put("organizationId", request.getOrganizationId());
            headers.put("synchronizationRequest", synchronizationRequest);
            headers.put("batchMode", request.isUseBatchSqlSession());
            // requestBodyAndHeaders is Camel's request-reply call, so each send waits for the
            // filtering route to return before the next request is sent.
            producerTemplate.requestBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, synchronizationRequest, headers);
        });
        return initialSynchronizationRequests;
    }

    /**
     * Called for each finished initial synchronization; returns only the processes for which this
     * event was the last outstanding request, so a process waiting on two agents comes back only
     * once, on the second event.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        List<TransportProcess> transportProcessesWithFinishedInitialSynchronization = new ArrayList<>();
        // The request ids come from the TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS header set when the
        // request was built; a merged request can list several transport processes.
        List<String> transportProcessIds = extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent);
        for (String requestId : transportProcessIds) {

            // The global lock keeps the read-modify-check below atomic, so two events for the same
            // process arriving at once cannot both see a pending request and leave the process
            // never continuing.
            transportProcessManager.updateTransportProcessWithGlobalLock(requestId, transportProcess -> {
                transportProcess.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                transportProcess.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                // The duration is divided by 1_000_000 to print milliseconds, which fits a
                // nanosecond value; for example 2_500_000_000 becomes 2500 ms, and the integer
                // division drops any remainder.
                transportProcess.logProgress(String.format("Initial synchronization of %s took %d ms",
                    synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                    synchronizationFinishedEvent.getSynchronizationResult().getDuration() / 1_000_000));
                // The process has already recorded this event's id in its finished set, so the
                // check covers the current event too.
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
     * Unlike the initial phase, there is no pending-request check and no global lock here: every
     * process listed in the event header gets a progress line and is returned.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        List<TransportProcess> transportProcessesWithFinishedPostSynchronization = new ArrayList<>();
        List<String> transportProcessIds = extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent);

        for (String requestId : transportProcessIds) {
            transportProcessManager.updateTransportProcess(requestId, transportProcess -> {
                transportProcess.logProgress(String.format("Post synchronization of %s took %d ms",
                    synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                    synchronizationFinishedEvent.getSynchronizationResult().getDuration() / 1_000_000));
                transportProcessesWithFinishedPostSynchronization.add(transportProcess);
            });
        }
        return transportProcessesWithFinishedPostSynchronization;
    }

    /**
     * Runs after initial synchronization so the result items point at tracked objects that reflect
     * the latest synced state rather than the instances loaded when the transport started.
     */
    public void updateTrackedObjectVersionsAfterInitialSynchronization(List<TransportProcess> transportProcesses) {
        try {
            transportProcesses.forEach(transportProcess -> {
                StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
                // Re-initialises the tracked objects on the transport's items for the process's
                // organization, with the same batch-session setting as the start request.
                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                // Builds an id-to-object map of the items' tracked objects; distinct removes
                // repeats of the same object, but two different objects with the same id make
                // toMap throw, which the catch below wraps.
                Map<String, TrackedObject> trackedObjects = startTransportProcessRequest.getTransport()
                    .getTransportItems()
                    .stream()
                    .map(TransportItem::getTrackedObject)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

                // Each result context's source and previous tracked object is swapped for the map
                // entry with the same id; an id not present in the map leaves that field null.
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
            // Any failure for any process is rethrown as IllegalStateException with the cause's
            // message; processes handled before the failure keep their updated items.
            throw new IllegalStateException("Error occurred during update of tracked object versions after initial synchronization: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Builds at most one post-synchronization request, for the target agent of this process, or an
     * empty list when nothing was transported.
     */
    public List<CttSynchronizationRequest> preparePostSynchronizationRequests(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        List<TransportedObject> transportedObjects = transportProcess.getTransportedObjects();

        if (transportedObjects.isEmpty()) {
            return new ArrayList<>();
        }

        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = null;

        // The filter type follows the target agent's platform; for PRO and any other platform the
        // filter stays null, and the request then carries no object-name filter.
        switch (startTransportProcessRequest.getTargetAgent().getPlatform()) {
            case CPI:
                trackedObjectsSynchronizationFilter = createCpiSynchronizationFilter(transportedObjects);
                break;
            case API_MANAGEMENT:
                trackedObjectsSynchronizationFilter = createApiMgmtSynchronizationFilter(transportedObjects);
                break;
            case PRO:
            default:
        }

        // Groups the transport's items by landscape item id, so the next line can select just the
        // items of the source landscape item.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            startTransportProcessRequest.getTransport().getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );

        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(startTransportProcessRequest.getSourceLandscapeItem().getId());
        Set<RegistryType> registryTypes = new HashSet<>();
        Set<TrackedObjectType> trackedObjectTypes = new HashSet<>();
        // Collects the distinct registry types and object types of the source items; for example,
        // three items of types X, X and Y both in registry R give registries {R} and types {X, Y}.
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObjectType trackedObjectType = sourceTransportItem.getTrackedObjectType();
            registryTypes.add(trackedObjectType.registryType());
            trackedObjectTypes.add(trackedObjectType);
        }
        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            startTransportProcessRequest,
            startTransportProcessRequest.getTargetAgent(),
            trackedObjectsSynchronizationFilter,
            registryTypes,
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        // The request also lists every source object type in
        // setClearLastChangeDateOfTrackedObjectTypes, set after the request is built so it is not
        // part of the shared builder.
        cttSynchronizationRequest.setClearLastChangeDateOfTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        cttSynchronizationRequests.add(cttSynchronizationRequest);

        return cttSynchronizationRequests;
    }

    /**
     * Camel bean method: the body holds the processes of the batch, and the header holds every
     * post-synchronization request prepared for them, which this method replaces with one merged
     * request per agent.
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

        // Ids are taken before merging so they can be removed from each process's related set;
        // they are replaced by the ids of the merged requests.
        List<String> preparedPostSynchronizationRequestIds = postSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toList());

        List<CttSynchronizationRequest> consolidatedPostSynchronizationRequests = new ArrayList<>();

        for (Map.Entry<String, List<CttSynchronizationRequest>> entry : agentIdToCttSynchronizationRequests.entrySet()) {
            List<CttSynchronizationRequest> cttSynchronizationRequestsForAgent = entry.getValue();
            CttSynchronizationRequest consolidatedSynchronizationRequest = null;
            // The first request for an agent, taken through copy(), is the base; each later one
            // for that agent is folded into it with mergeWith.
            for (CttSynchronizationRequest cttSynchronizationRequestForAgent : cttSynchronizationRequestsForAgent) {
                if (consolidatedSynchronizationRequest == null) {
                    consolidatedSynchronizationRequest = cttSynchronizationRequestForAgent.copy();
                } else {
                    consolidatedSynchronizationRequest.mergeWith(cttSynchronizationRequestForAgent);
                }
            }
            consolidatedPostSynchronizationRequests.add(consolidatedSynchronizationRequest);
        }

        List<String> consolidatedPostSynchronizationRequestIds = consolidatedPostSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toList());

        // Every process in the batch receives the ids of all merged requests, so a request serving
        // several processes is tracked by each of them.
        for (TransportProcess transportProcess : transportProcesses) {
            // The method reference binds the set returned by getRelatedSynchronizationRequests
            // once, and each prepared id is removed from that same set.
            preparedPostSynchronizationRequestIds.forEach(transportProcess.getRelatedSynchronizationRequests()::remove);
            transportProcess.getRelatedSynchronizationRequests().addAll(consolidatedPostSynchronizationRequestIds);

            // An empty merged list means no request will be sent, and the log line tells the user
            // the post-synchronization stage is skipped.
            if (!consolidatedPostSynchronizationRequests.isEmpty()) {
                transportProcess.logProgress(String.format("Prepared %d post-synchronization requests", consolidatedPostSynchronizationRequests.size()));
            } else {
                transportProcess.logProgress("Post-synchronization is not required, stage will be skipped");
            }
            transportProcess.syncResult();
        }

        // The header list is changed in place rather than replaced, so the route reading the
        // postSynchronizationRequests header afterwards sees only the merged requests.
        postSynchronizationRequests.clear();
        postSynchronizationRequests.addAll(consolidatedPostSynchronizationRequests);
    }

    /**
     * The cast is unchecked because the headers map is untyped; the list stored under this key is
     * the ArrayList of request ids built in prepareCttSynchronizationRequestForAgent.
     */
    @SuppressWarnings("unchecked")
    public List<String> extractTransportRequestIdsFromSynchronizationEvent(
        SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#extractTransportRequestIdsFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        return (List<String>) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name());
    }

    /**
     * Works in two passes: the first prepares each process's requests and folds them into the
     * running per-agent merge, and the second runs once the merged set is final and gives every
     * process the same related ids.
     */
    private List<CttSynchronizationRequest> createInitialSynchronizationRequests(List<TransportProcess> transportProcesses) {
        List<CttSynchronizationRequest> consolidatedCttSynchronizationRequests = new ArrayList<>();

        for (TransportProcess transportProcess : transportProcesses) {
            // The iFlow-to-configuration id map must be filled before the requests are prepared,
            // and it is done here once per process.
            fillInTrackedObjectIFlowIdToIFlowConfigurationIdMapForCpiTransportsIfNeeds(transportProcess);
            transportProcess.setStage(TransportProcessStage.INITIAL_SYNCHRONIZATION);
            List<CttSynchronizationRequest> cttSynchronizationRequestsPreparedForCurrentTransportRequest = prepareInitialSynchronizationRequests(transportProcess);
            // The merge result replaces the accumulator on each iteration, so after N processes
            // there is at most one request per agent across all of them.
            consolidatedCttSynchronizationRequests = mergeCttSynchronizationRequests(consolidatedCttSynchronizationRequests, cttSynchronizationRequestsPreparedForCurrentTransportRequest);
        }

        Set<String> consolidatedSynchronizationRequestIds = consolidatedCttSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toSet());

        // Ids added to a process while its own requests were prepared may belong to requests
        // merged away, so each process is given the ids of all consolidated requests instead.
        for (TransportProcess transportProcess : transportProcesses) {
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
     * Casts every transported object to TransportedCpiObject, so the list is expected to hold only
     * CPI objects; objects whose type is outside the filterable CPI set are skipped.
     */
    private TrackedObjectsSynchronizationFilter createCpiSynchronizationFilter(List<TransportedObject> transportedObjects) {
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(transportedObject -> {
            TransportedCpiObject transportedCpiObject = (TransportedCpiObject) transportedObject;
            if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(transportedCpiObject.getObjectType())) {
                return;
            }
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(transportedCpiObject.getTechnicalName(), transportedCpiObject.getObjectType());
            // The object's package is added as a PACKAGE entry next to the object, so the package
            // is synchronized along with its content.
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(transportedCpiObject.getPackageTechnicalName(), TrackedObjectType.PACKAGE);
        });
        return cpiTrackedObjectsSynchronizationFilter;
    }

    /**
     * Every API management object is added by name and type, with no type check, unlike the CPI
     * filter.
     */
    private TrackedObjectsSynchronizationFilter createApiMgmtSynchronizationFilter(List<TransportedObject> transportedObjects) {
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(transportedObject -> {
            TransportedApiManagementObject transportedApiManagementObject = (TransportedApiManagementObject) transportedObject;
            apiManagementTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                transportedApiManagementObject.getApiManagementObjectName(), transportedApiManagementObject.getObjectType());
        });
        return apiManagementTrackedObjectsSynchronizationFilter;
    }

    /**
     * Looks only at source items whose tracked object is a CPI_IFLOW; when the facade returns a
     * configuration tracked object, the iFlow id is mapped to the configuration id on the process,
     * and otherwise nothing is recorded.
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
     * Returns zero to two requests for one process, for its target agent and/or its source agent,
     * and records each request's id on the process as it is created.
     */
    private List<CttSynchronizationRequest> prepareInitialSynchronizationRequests(
        TransportProcess transportProcess
    ) {
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent sourceAgent;
        // For CPI landscapes the previous agent, not the source agent, acts as the source,
        // matching the previous landscape item whose items feed the source filter.
        if (startTransportProcessRequest.getTransport().getLandscape().getPlatform().equals(Platform.CPI)) {
            sourceAgent = startTransportProcessRequest.getPrevAgent();
        } else {
            sourceAgent = startTransportProcessRequest.getSourceAgent();
        }
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();

        // Gets both name filters in one call: original names for the source side and the names the
        // objects will have on the target side.
        TrackedObjectSynchronizationFiltersForSourceAndTargetSystems trackedObjectsSynchronizationFiltersForSourceAndTargetSystems =
            prepareSynchronizationFilters(startTransportProcessRequest, startTransportProcessRequest.getTransport(), startTransportProcessRequest.isUseBatchSqlSession());

        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;
        // if source and target agent are different or it is a rollback process
        if (!Platform.PRO.equals(targetAgent.getPlatform()) && !(!startTransportProcessRequest.isRollback() && targetAgent.getId().equals(sourceAgent.getId()))) {
            CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                transportProcess.getStartTransportProcessRequest(),
                targetAgent,
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForTargetSystem(),
                null,
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            cttSynchronizationRequests.add(initialTargetAgentSynchronizationRequest);
            transportProcess.getRelatedSynchronizationRequests().add(initialTargetAgentSynchronizationRequest.getSynchronizationId());
            trackedObjectsSynchronizationFilter = trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForSourceSystem();
        } else if (!Platform.PRO.equals(targetAgent.getPlatform()) && targetAgent.getId().equals(sourceAgent.getId())) {
            // if source and target agent are same synchronize all objects
            trackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForSourceSystem()
            );
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.getTrackedObjectsSynchronizationFilterForTargetSystem()
            );
        } /* if target agent is of type PRO */ else {
            // PRO target: a target request is sent only on rollback or when the agents differ, and
            // only if the target is not the agent named by getSynchronizedTargetAgentId; it uses
            // the source items' registry types.
            if (Platform.PRO.equals(targetAgent.getPlatform()) && !(!startTransportProcessRequest.isRollback() && targetAgent.getId()
                .equals(sourceAgent.getId())) && !targetAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())) {
                CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                    transportProcess.getStartTransportProcessRequest(),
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

        // The source agent is synchronized only outside rollbacks and only when it is not the
        // agent named by getSynchronizedTargetAgentId; for example, a CPI transport with previous
        // agent P and target T, no rollback, yields [T with renamed names, P with original names].
        if (!startTransportProcessRequest.isRollback() && !sourceAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())) {
            CttSynchronizationRequest initialSourceAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                transportProcess.getStartTransportProcessRequest(),
                sourceAgent,
                trackedObjectsSynchronizationFilter,
                getRegistryTypes(startTransportProcessRequest.getTransport()),
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            cttSynchronizationRequests.add(initialSourceAgentSynchronizationRequest);
            transportProcess.getRelatedSynchronizationRequests().add(initialSourceAgentSynchronizationRequest.getSynchronizationId());
        }

        return cttSynchronizationRequests;
    }

    /**
     * Merges per agent without changing either input: existing requests and unmatched new ones go
     * into the map through copy(), and a new request for an agent already present is merged into
     * that agent's entry; e.g. [A1] with [A2, B1] gives A1+A2 and B1.
     */
    private List<CttSynchronizationRequest> mergeCttSynchronizationRequests(
        List<CttSynchronizationRequest> requestsToMergeWith,
        List<CttSynchronizationRequest> requestsToMerge
    ) {
        Map<String, CttSynchronizationRequest> agentIdToMergedRequest = requestsToMergeWith.stream()
            .map(CttSynchronizationRequest::copy)
            .collect(Collectors.toMap(CttSynchronizationRequest::getAgentId, Function.identity()));

        for (CttSynchronizationRequest requestToMerge : requestsToMerge) {
            if (!agentIdToMergedRequest.containsKey(requestToMerge.getAgentId())) {
                agentIdToMergedRequest.put(requestToMerge.getAgentId(), requestToMerge.copy());
            } else {
                CttSynchronizationRequest requestToMergeWith = agentIdToMergedRequest.get(requestToMerge.getAgentId());
                requestToMergeWith.mergeWith(requestToMerge);
            }
        }

        // The result is built from a hash map's values, so the order of the returned requests does
        // not follow the input order.
        return new ArrayList<>(agentIdToMergedRequest.values());
    }

    /**
     * Source system filters use the original object names, target system filters use the renamed ones.
     */
    private TrackedObjectSynchronizationFiltersForSourceAndTargetSystems prepareSynchronizationFilters(StartTransportProcessRequest startTransportProcessRequest, Transport transport, boolean batchMode) {
        // The platform of the transport's landscape decides both which landscape item supplies the
        // items and which filter types are built.
        Platform platform = transport.getLandscape().getPlatform();

        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf);
        // CPI normally reads the previous landscape item's items, but an import of iFlow
        // configuration only reads the source landscape item's items.
        List<TransportItem> transportItemsOfSourceOrPrevLandscape = Platform.CPI.equals(platform)
            && !transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration() // for CPI the source landscape item is on the previous system
            ? landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getPrevLandscapeItem().getId())
            : landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getSourceLandscapeItem().getId());

        // The target landscape is loaded because the renaming helpers need it to work out target
        // names.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            startTransportProcessRequest.getTargetLandscapeItem().getLandscapeId(),
            transport.getOrganizationId(),
            batchMode);

        Map<String, TransportItem> sourceTransportItemsMap = Utils.buildIdToObjectMap(
            transport.getSourceTransportItems(), AbstractEntity::getId);

        TrackedObjectSynchronizationFiltersForSourceAndTargetSystems trackedObjectsSynchronizationFiltersForSourceAndTargetSystems;
        switch (platform) {
            case CPI:
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForTargetSystem = new CpiTrackedObjectsSynchronizationFilter();
                // For each filterable item of the chosen landscape, the source-side filter gets
                // the item's own name plus its getSwcName value as a PACKAGE entry.
                for (TransportItem prevTransportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();
                    TrackedObjectType trackedObjectType = prevTrackedObject.getObjectType();
                    if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(trackedObjectType)) {
                        continue;
                    }
                    cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(prevTrackedObject.getSwcName(), TrackedObjectType.PACKAGE);
                    cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(prevTrackedObject.getName(), trackedObjectType);

                    String sourceTechnicalName;
                    String sourcePackageTechnicalName;
                    // Renaming always starts from the names on the source transport item: a
                    // non-source item is followed to its source item by id, so the target name is
                    // built from the original source name.
                    if (!prevTransportItem.isSourceTransportItem()) {
                        TransportItem sourceTransportItem = sourceTransportItemsMap.get(prevTransportItem.getSourceTransportItemId());
                        if (sourceTransportItem == null) {
                            // A source item id with no match among the transport's source items
                            // stops the whole preparation with an ApplicationException.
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
                    // A package target name is added only when the source package name is
                    // non-empty; the object's own target name is always added.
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
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(cpiTrackedObjectsSynchronizationFilterForPrevSystem, cpiTrackedObjectsSynchronizationFilterForTargetSystem);
                break;
            case API_MANAGEMENT:
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForSourceSystem = new ApiManagementTrackedObjectsSynchronizationFilter();
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForTargetSystem = new ApiManagementTrackedObjectsSynchronizationFilter();
                for (TransportItem transportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    apiManagementTrackedObjectsSynchronizationFilterForSourceSystem.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());

                    // The target name depends on the target landscape item, the landscape, the
                    // object type and, for versioned objects, the object's version.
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
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(apiManagementTrackedObjectsSynchronizationFilterForSourceSystem, apiManagementTrackedObjectsSynchronizationFilterForTargetSystem);
                break;
            case PRO:
            default:
                // PRO and any other platform get no filters on either side.
                trackedObjectsSynchronizationFiltersForSourceAndTargetSystems = new TrackedObjectSynchronizationFiltersForSourceAndTargetSystems(null, null);
        }

        // On rollback the source-side filter is cleared whatever the platform.
        if (startTransportProcessRequest.isRollback()) {
            trackedObjectsSynchronizationFiltersForSourceAndTargetSystems.setTrackedObjectsSynchronizationFilterForSourceSystem(null);
        }

        return trackedObjectsSynchronizationFiltersForSourceAndTargetSystems;
    }

    /**
     * Shared builder for both phases: sets the agent, the finished-event headers, the filter and
     * the registry types on a transport request for the agent's platform.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
        StartTransportProcessRequest startTransportProcessRequest,
        Agent agent,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        Set<RegistryType> registryTypes,
        String destinationRoute
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTransport(agent.getPlatform());
        synchronizationRequest.setAgentId(agent.getId());
        // DESTINATION decides which of the two routes above receives the finished event for this
        // request.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        // The single request id is copied into an ArrayList because Collections.singletonList
        // cannot be modified, so the header list is not fixed at one element.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(),
            new ArrayList<>(Collections.singletonList(startTransportProcessRequest.getRequestId()))
        );
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(trackedObjectsSynchronizationFilter);
        // A null set stays null rather than becoming an empty list, so callers that pass null
        // leave the registry types unset.
        synchronizationRequest.setRegistryTypes(registryTypes != null ? new ArrayList<>(registryTypes) : null);

        Transport transport = startTransportProcessRequest.getTransport();

        // PRO agents combined with a WEB_SERVICE transport get the skip flag set on the request.
        if (agent.getPlatform().equals(Platform.PRO) && TransportType.WEB_SERVICE.equals(transport.getTransportType())) {
            synchronizationRequest.setSkipSynchronizationOfProTransport(true);
        }

        return synchronizationRequest;
    }

    /**
     * Distinct registry types of the transport's source items, used in the PRO target and source
     * requests.
     */
    private Set<RegistryType> getRegistryTypes(Transport transport) {
        return transport.getSourceTransportItems()
            .stream()
            .map(item -> item.getTrackedObjectType().registryType())
            .collect(Collectors.toSet());
    }

    /**
     * Holds the pair of filters from prepareSynchronizationFilters; either side may be null, for
     * PRO platforms or, on the source side, for rollbacks.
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
