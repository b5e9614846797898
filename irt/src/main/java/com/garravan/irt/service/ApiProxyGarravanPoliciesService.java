/*
 * Each stage looks up one UpdateGarravanPoliciesResult by request id, changes it and puts it back
 * into the Hazelcast map. Edits to an object read from an IMap are not seen by other callers until
 * it is written again. The request id travels from the Camel header into each
 * CttSynchronizationRequest's finished-event headers and returns in the
 * SynchronizationFinishedEvent, which is how the two process methods find their entry. Besides the
 * map, the flow reads tracked objects, agents and archived proxy bundles through the mappers, and
 * uploads the rewritten bundle through the API proxy client. Stages must run in order, since each
 * later one reads fields stored by an earlier one.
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

/**
 * Drives a multi-step, Camel-routed flow that adds or removes policies on an API proxy: register,
 * initial sync, upload changed bundle, post sync, finish. State per request lives in the Hazelcast
 * map "updateGarravanPoliciesResultsMap", keyed by request id, so any cluster node can continue a
 * step.
 */
@Service
public class ApiProxyGarravanPoliciesService {

    private static final Logger log = LoggerFactory.getLogger(ApiProxyGarravanPoliciesService.class);

    private final TrackedObjectsMapper trackedObjectsMapper;

    private final BlobStoreEntryMapper blobStoreEntryMapper;

    private final AgentMapper agentMapper;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Four classpath files passed to ApiProxyModel.addGarravanPolicies when the action is
     * ADD_OR_RESET.
     */
    private final Resource garravanErrorLogJs;

    private final Resource garravanErrorLogXml;

    private final Resource garravanLogErrorKvmXml;

    private final Resource garravanProxyErrorKvmXml;

    private final ApiProxyObjectClient apiProxyObjectClient;

    /**
     * Source of the "updateGarravanPoliciesResultsMap" map. Every public method fetches it by that
     * literal name, so the name must match in all of them.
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
        HazelcastInstance hazelcastInstance
    ) {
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
     * Validates the request, checks the tracked object and stores a new result entry under the
     * request id. Spring's Assert throws IllegalArgumentException when the tracked object id or
     * the action is null.
     */
    public void registerNewApiProxyPoliciesProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Body UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest
    ) {
        log.debug("#registerNewApiProxyPoliciesProcess(String requestId, String organizationId, UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest): {}, {}, {}", requestId, organizationId, updateGarravanPoliciesRequest);
        Assert.notNull(updateGarravanPoliciesRequest.getTrackedObjectId(), "Tracked Object Id cannot be null");
        Assert.notNull(updateGarravanPoliciesRequest.getAction(), "Action cannot be null");

        // The lookup is scoped to the organization, so an id owned by another organization fails
        // the same way as an unknown id.
        TrackedObject trackedObject = trackedObjectsMapper.getByIdAndOrganizationId(updateGarravanPoliciesRequest.getTrackedObjectId(), organizationId);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find Tracked Object by id %s", updateGarravanPoliciesRequest.getTrackedObjectId()));
        }

        // Other object types are refused before any entry is stored, so no result exists for them
        // in the map.
        if (!TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
            throw new ApplicationException("This operation is feasible only for API_PROXY Tracked Objects");
        }

        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = new UpdateGarravanPoliciesResult(requestId, organizationId);
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);
        updateGarravanPoliciesResult.setTrackedObject(trackedObject);
        updateGarravanPoliciesResult.setInitialRequest(updateGarravanPoliciesRequest);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        // put replaces any entry already held under the same request id.
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
    }

    /**
     * Expects registration to have stored an entry for this id. If it has not, get returns null
     * and the next line throws NullPointerException. Builds one sync request for the registered
     * proxy and returns it in a list.
     */
    public List<CttSynchronizationRequest> createInitialSynchronizationRequests(@Header("requestId") String requestId) {
        log.debug("createInitialSynchronizationRequests(String requestId): {}", requestId);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        TrackedObject trackedObject = updateGarravanPoliciesResult.getTrackedObject();
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();

        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        // The filter narrows the synchronization to this proxy's name only.
        apiManagementTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames().add(trackedObject.getName());

        CttSynchronizationRequest synchronizationRequest = prepareCttSynchronizationRequest(
            requestId,
            trackedObject.getAgentId(),
            "seda:updateGarravanPoliciesAfterInitialSynchronization?purgeWhenStopping=true",
            apiManagementTrackedObjectsSynchronizationFilter
        );
        cttSynchronizationRequests.add(synchronizationRequest);
        // The sync id is recorded on the entry and the stage moves to INITIAL_SYNCHRONIZATION. The
        // put that follows makes both visible across the cluster.
        updateGarravanPoliciesResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.INITIAL_SYNCHRONIZATION);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
        return cttSynchronizationRequests;
    }

    /**
     * Handles the finished event of the initial sync, taking the request id from the event header
     * set in prepareCttSynchronizationRequest. The update runs through HazelcastUtils with a
     * 5-minute limit. Its two messages cover a lock that cannot be acquired in time and an
     * interrupted wait.
     */
    public UpdateGarravanPoliciesResult processSynchronizationResultAfterInitialSynchronization(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#processSynchronizationResultAfterInitialSynchronization(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name());

        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            updateGarravanPoliciesResultsMap,
            requestId,
            (resultEntry, synchronizedMap) -> {
                resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                // Writes the edited entry back. Without this put, the appended sync id and event
                // would stay on the local copy only.
                updateGarravanPoliciesResultsMap.put(resultEntry.getRequestId(), resultEntry);
            },
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for UpdateGarravanPoliciesResult %s while processing synchronization result. Time elapsed.", requestId),
            String.format("Interrupted exception occurred while processing synchronization result. UpdateGarravanPoliciesResult request id: %s.", requestId)
        );

        // Re-reads the map after the callback, so the returned entry includes this event's
        // additions.
        return updateGarravanPoliciesResultsMap.get(requestId);
    }

    /**
     * Moves the entry to UPDATING_GARRAVAN_POLICIES, rebuilds the proxy bundle and uploads it. It
     * returns one post-sync request whose finished event goes to the finishing route.
     */
    public List<CttSynchronizationRequest> updateGarravanPolicies(@Header("requestId") String requestId, @Header("organizationId") String organizationId) {
        log.debug("#updateGarravanPolicies(String requestId, String organizationId): {}, {}", requestId, organizationId);
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.UPDATING_GARRAVAN_POLICIES);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);

        // The proxy is found again by its group id with setIsLastObjects(true), instead of reusing
        // the tracked object saved at registration. The first hit is used, and an empty result
        // makes get(0) throw IndexOutOfBoundsException.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(updateGarravanPoliciesResult.getTrackedObject().getGroupId()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjectsSearchResult = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
        TrackedObject trackedObject = trackedObjectsSearchResult.get(0);
        // The agent and the archive are both read within the organization. The archive id comes
        // from the found tracked object's additional data, and the archive's payload is what
        // ApiProxyModel.create receives.
        Agent agent = agentMapper.getByIdAndOrganizationId(trackedObject.getAgentId(), organizationId);
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
            trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId(),
            organizationId
        );
        UpdateGarravanPoliciesRequest initialRequest = updateGarravanPoliciesResult.getInitialRequest();

        ApiProxyModel apiProxyModel = ApiProxyModel.create(trackedObject.getName(), blobStoreEntry.getPayload());
        // ADD_OR_RESET first calls deleteGarravanPolicies and then adds the four files. Any other
        // action only deletes.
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

        // Upload goes to the agent's system under the model's object name, through a request
        // context built from the agent.
        apiProxyObjectClient.uploadApiProxy(
            requestContextCreationService.createRequestContext(agent),
            apiProxyModel.getApiManagementObjectName(),
            apiProxyModel.getBundledModel()
        );

        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();

        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        apiManagementTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames().add(trackedObject.getName());
        // Uses the same name filter and helper as the initial sync, but routes the finished event
        // to the finishing seda endpoint.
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
     * Reached from the post-sync finished event, with the request id again taken from the event
     * header. It only marks the entry FINISHED, writes it back and returns it.
     */
    public UpdateGarravanPoliciesResult processSynchronizationResultAfterPostSynchronization(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#processSynchronizationResultAfterPostSynchronization(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name());
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        updateGarravanPoliciesResult.setStage(UpdateGarravanPoliciesResult.Stage.FINISHED);
        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);

        return updateGarravanPoliciesResult;
    }

    /**
     * Closes the request by setting finished, the end time and the duration. The given error
     * message is stored as is, which is null when the header is absent.
     */
    public void finishUpdateGarravanPoliciesRequest(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishUpdateGarravanPoliciesRequest(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        updateGarravanPoliciesResult.setFinished(true);
        updateGarravanPoliciesResult.setEndTime(new Date());
        // Duration is end minus start in epoch milliseconds. For example, a start of 1000000 and
        // an end of 1004250 give 4250.
        updateGarravanPoliciesResult.setDuration(updateGarravanPoliciesResult.getEndTime().getTime() - updateGarravanPoliciesResult.getStartTime().getTime());
        updateGarravanPoliciesResult.setErrorMessage(errorMessage);

        updateGarravanPoliciesResultsMap.put(requestId, updateGarravanPoliciesResult);
    }

    /**
     * Builds an API Management sync request for the agent with two finished-event headers.
     * DESTINATION names the seda route that receives the finished event.
     * UPDATE_GARRAVAN_POLICIES_REQUEST_ID carries the request id that the process methods read
     * back to find the map entry.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequest(
        String requestId,
        String agentId,
        String destinationRoute,
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForGarravanPoliciesUpdate(Platform.API_MANAGEMENT);
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.UPDATE_GARRAVAN_POLICIES_REQUEST_ID.name(), requestId);
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(apiManagementTrackedObjectsSynchronizationFilter);
        return synchronizationRequest;
    }
}
