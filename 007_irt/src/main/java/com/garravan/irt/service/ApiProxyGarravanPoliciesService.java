/*
 * Drives a staged process that adds, resets or removes the Garravan policies of one API proxy
 * tracked object and records its progress in a shared Hazelcast map keyed by request id. The
 * methods are meant to run in this order: registerNewApiProxyPoliciesProcess,
 * createInitialSynchronizationRequest, processSynchronizationResultAfterInitialSynchronization,
 * updateGarravanPolicies, processSynchronizationResultAfterPostSynchronization and
 * finishUpdateGarravanPoliciesRequest. Every step after the first reads the entry that
 * registration stored. Each synchronization request carries the request id and a seda destination
 * in its finished-event headers, so the matching handler can find the entry again. Between the two
 * synchronizations, the proxy archive is rewritten and uploaded to the agent.
 */
package com.garravan.irt.service;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.irt.common.dto.apiproxy.UpdateGarravanPoliciesRequest;
import com.garravan.irt.common.dto.apiproxy.UpdateGarravanPoliciesResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ApiProxyGarravanPoliciesService {

    private static final Logger log = LoggerFactory.getLogger(ApiProxyGarravanPoliciesService.class);

    private final TrackedObjectsMapper trackedObjectsMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Classpath policy files that updateGarravanPolicies adds to the proxy bundle, only for the
     * ADD_OR_RESET action.
     */
    private final Resource garravanErrorLogJs;
    private final Resource garravanErrorLogXml;
    private final Resource garravanLogErrorKvmXml;
    private final Resource garravanProxyErrorKvmXml;
    private final ApiProxyObjectClient apiProxyObjectClient;
    /**
     * Gives access to "updateGarravanPoliciesResultsMap", the per-request state that all of the
     * stage methods share.
     */
    private final HazelcastInstance hazelcastInstance;

    public ApiProxyGarravanPoliciesService(
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        RequestContextCreationService requestContextCreationService,
        @Value("classpath:api-proxy-garravan-files/GarravanErrorLog.js") Resource garravanErrorLogJs,
        @Value("classpath:api-proxy-garravan-files/GarravanErrorLog.xml") Resource garravanErrorLogXml,
        @Value("classpath:api-proxy-garravan-files/GarravanLogErrorKVM.xml") Resource garravanLogErrorKvmXml,
        @Value("classpath:api-proxy-garravan-files/GarravanProxyErrorKVM.xml") Resource garravanProxyErrorKvmXml,
        ApiProxyObjectClient apiProxyObjectClient,
        HazelcastInstance hazelcastInstance) {
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.garravanErrorLogJs = garravanErrorLogJs;
        this.garravanErrorLogXml = garravanErrorLogXml;
        this.garravanLogErrorKvmXml = garravanLogErrorKvmXml;
        this.garravanProxyErrorKvmXml = garravanProxyErrorKvmXml;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Entry point of the process: it validates the request and seeds the map entry that every
     * later stage reads; it returns nothing and fails with an exception instead of storing an
     * entry.
     */
    public void registerNewApiProxyPoliciesProcess(@Header("requestId") String requestId,
                                                   @Header("organizationId") String organizationId,
                                                   @Body UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest) {
        log.debug("#registerNewApiProxyPoliciesProcess(String requestId, String organizationId, UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest): {}, {}, {}", requestId, organizationId, updateGarravanPoliciesRequest);
        // These asserts throw IllegalArgumentException before any lookup when the id or the action
        // is missing.
        Assert.notNull(updateGarravanPoliciesRequest.getTrackedObjectId(), "Tracked Object Id cannot be null");
        Assert.notNull(updateGarravanPoliciesRequest.getAction(), "Action cannot be null");
        // The lookup is scoped to the organization, so an id that belongs to another organization
        // yields null and is reported as not found.
        TrackedObject trackedObject = trackedObjectsMapper.getByIdAndOrganizationId(updateGarravanPoliciesRequest.getTrackedObjectId(), organizationId);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find Tracked Object by id %s", updateGarravanPoliciesRequest.getTrackedObjectId()));
        }
        // Only API proxies have an archive that the later stages can edit and upload, so other
        // object types are rejected here.
        if (!TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
            throw new ApplicationException("This operation is feasible only for API_PROXY Tracked Objects");
        }
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = new UpdateGarravanPoliciesResult(requestId, organizationId);
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);
        updateGarravanPoliciesResult.setTrackedObject(trackedObject);
        updateGarravanPoliciesResult.setInitialRequest(updateGarravanPoliciesRequest);
        // Every method uses this exact map name; renaming it in one place would cut that stage off
        // from the shared state.
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        // A repeated requestId overwrites any earlier entry under the same key.
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
    }

    /**
     * Requires the entry from registerNewApiProxyPoliciesProcess; if there is none, get returns
     * null and the next line throws NullPointerException.
     */
    public CttSynchronizationRequest createInitialSynchronizationRequest(@Header("requestId") String requestId) {
        log.debug("createInitialSynchronizationRequest(String requestId): {}", requestId);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        TrackedObject trackedObject = updateGarravanPoliciesResult.getTrackedObject();
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter =
            new ApiManagementTrackedObjectsSynchronizationFilter();
        // Limits the synchronization to the one proxy, matched by name.
        apiManagementTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames().add(trackedObject.getName());
        // The seda destination is carried in the event headers, so the finished event is routed to
        // the after-initial-synchronization handler.
        CttSynchronizationRequest synchronizationRequest = prepareCttSynchronizationRequest(
            requestId,
            trackedObject.getAgentId(),
            "seda:updateGarravanPoliciesAfterInitialSynchronization?purgeWhenStopping=true",
            apiManagementTrackedObjectsSynchronizationFilter
        );
        // The entry is changed locally and then written back with put, because edits to a value
        // taken from an IMap reach the map only through put.
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.INITIAL_SYNCHRONIZATION);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
        return synchronizationRequest;
    }

    public UpdateGarravanPoliciesResult processSynchronizationResultAfterInitialSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResultAfterInitialSynchronization(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        // The request id is read back from the event headers that prepareCttSynchronizationRequest
        // set, since the event has no Camel requestId header.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name());
        // The read-modify-write on the entry runs through the locking helper, waiting up to 5
        // minutes; the two messages below cover a lock timeout and an interrupted wait.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            updateGarravanPoliciesResultsMap,
            requestId,
            (entry, synchronizedMap) -> {
                UpdateGarravanPoliciesResult resultEntry = (UpdateGarravanPoliciesResult) entry;
                // Both the synchronization id and the whole event are appended, so each finished
                // synchronization is kept rather than replaced.
                resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                updateGarravanPoliciesResultsMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for UpdateGarravanPoliciesResult %s while processing synchronization result. Time elapsed.", requestId),
            String.format("Interrupted exception occurred while processing synchronization result. UpdateGarravanPoliciesResult request id: %s.", requestId)
        );
        // Reads the entry again after the callback, so the caller gets the version that holds the
        // appended event.
        return updateGarravanPoliciesResultsMap.get(requestId);
    }

    /**
     * Rewrites the proxy archive and uploads it, then returns a one-element list with the
     * follow-up synchronization request that confirms the new state.
     */
    public List<CttSynchronizationRequest> updateGarravanPolicies(@Header("requestId") String requestId,
                                                               @Header("organizationId") String organizationId) {
        log.debug("#updateGarravanPolicies(String requestId, String organizationId): {}, {}", requestId, organizationId);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        // The stage is written before any lookup or upload, so a failure later in this method
        // leaves the entry at UPDATING_GARRAVAN_POLICIES.
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.UPDATING_GARRAVAN_POLICIES);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The search uses the group of the registered object with isLastObjects set, so that the
        // freshest tracked object is found after the initial synchronization.
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(updateGarravanPoliciesResult.getTrackedObject().getGroupId()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjectsSearchResult = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
        // Takes the first match; an empty search result throws IndexOutOfBoundsException.
        TrackedObject trackedObject = trackedObjectsSearchResult.get(0);
        Agent agent = agentMapper.getByIdAndOrganizationId(trackedObject.getAgentId(), organizationId);
        // The proxy archive is loaded from the blob store, using the archive id held in the
        // tracked object's additional data.
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId(), organizationId);
        UpdateGarravanPoliciesRequest initialRequest = updateGarravanPoliciesResult.getInitialRequest();
        ApiProxyModel apiProxyModel = ApiProxyModel.create(trackedObject.getName(), blobStoreEntry.getPayload());
        // Both branches delete the existing policies first, so ADD_OR_RESET never duplicates them
        // and any other action only removes them.
        if (UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET.equals(initialRequest.getAction())) {
            apiProxyModel.deleteGarravanPolicies();
            apiProxyModel.addGarravanPolicies(
                garravanErrorLogJs,
                garravanErrorLogXml,
                garravanLogErrorKvmXml,
                garravanProxyErrorKvmXml
            );
        } else {
            apiProxyModel.deleteGarravanPolicies();
        }
        // The upload uses a request context built from the object's agent, and it sends the
        // bundled model under the proxy's API management name.
        apiProxyObjectClient.uploadApiProxy(
            requestContextCreationService.createRequestContext(agent),
            apiProxyModel.getApiManagementObjectName(),
            apiProxyModel.getBundledModel()
        );
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter =
            new ApiManagementTrackedObjectsSynchronizationFilter();
        apiManagementTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames().add(trackedObject.getName());
        // This request has the same shape as the initial one, but its finished event goes to the
        // post-synchronization route.
        CttSynchronizationRequest synchronizationRequest = prepareCttSynchronizationRequest(
            requestId,
            trackedObject.getAgentId(),
            "seda:finishUpdateGarravanPoliciesAfterPostSynchronization?purgeWhenStopping=true",
            apiManagementTrackedObjectsSynchronizationFilter
        );
        cttSynchronizationRequests.add(synchronizationRequest);
        return cttSynchronizationRequests;
    }

    /**
     * Only marks the stage FINISHED. Finishing time and errors are recorded by
     * finishUpdateGarravanPoliciesRequest.
     */
    public UpdateGarravanPoliciesResult processSynchronizationResultAfterPostSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // The request id comes from the event headers, as in the handler for the initial
        // synchronization.
        log.debug("#processSynchronizationResultAfterPostSynchronization(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name());
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.FINISHED);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
        return updateGarravanPoliciesResult;
    }

    /**
     * Closes the entry; errorMessage is stored as given, and it may be null when the run
     * succeeded.
     */
    public void finishUpdateGarravanPoliciesRequest(@Header("requestId") String requestId,
                                                 @Header("errorMessage") String errorMessage) {
        log.debug("#finishUpdateGarravanPoliciesRequest(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        updateGarravanPoliciesResult.setFinished(true);
        updateGarravanPoliciesResult.setEndTime(new Date());
        // Duration is end time minus start time in milliseconds; for example, a start at 10,000 ms
        // and an end at 10,500 ms give 500.
        updateGarravanPoliciesResult.setDuration(updateGarravanPoliciesResult.getEndTime().getTime() - updateGarravanPoliciesResult.getStartTime().getTime());
        updateGarravanPoliciesResult.setErrorMessage(errorMessage);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
    }

    /**
     * Builds a synchronization request for one agent on the API management platform, with two
     * finished-event headers: DESTINATION, which names the seda route for the result, and the
     * request id, which lets that route find the map entry.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequest(String requestId,
                                                                       String agentId,
                                                                       String destinationRoute,
                                                                       ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForGarravanPoliciesUpdate(Platform.API_MANAGEMENT);
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name(), requestId);
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(apiManagementTrackedObjectsSynchronizationFilter);
        return synchronizationRequest;
    }
}
