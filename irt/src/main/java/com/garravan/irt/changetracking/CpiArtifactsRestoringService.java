/*
 * Restores deleted CPI runtime artifacts for one agent by re-creating them, and any missing or
 * deleted packages, from stored tracked-object data. restoreDeletedArtifacts validates the request
 * and sends it to the Camel endpoint "direct:restoreArtifactsEntryPoint"; the other public methods
 * are bean steps bound to exchange headers and body. They share one RestoreArtifactsResult per
 * request, kept in the Hazelcast map "restoreArtifactsResultMap" under the requestId, and each
 * step fetches it, changes it and puts it back. Steps depend on earlier ones: the object check
 * stores the agent and the artifact list, package errors flow into artifact errors, and the
 * finishing step derives the final stage from them.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Callback;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.UploadDeletedArtifactsRequest;
import com.garravan.irt.common.dto.restoring.ArtifactForRestoringDto;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsRequest;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Spring bean whose fields are all injected and final; per-request state lives in the shared map,
 * not in the instance.
 */
@Service
@Slf4j
public class CpiArtifactsRestoringService extends TrackedObjectsService {

    /**
     * Source of "restoreArtifactsResultMap"; every step obtains the map again by name instead of
     * keeping a reference.
     */
    private final HazelcastInstance hazelcastInstance;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final CpiValueMappingClient cpiValueMappingClient;

    private final CpiScriptCollectionClient cpiScriptCollectionClient;

    private final CpiMessageMappingClient cpiMessageMappingClient;

    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;

    /**
     * Used only to load a freshly created iFlow before deployment, which yields the external id
     * and technical name that deployIFlow needs.
     */
    private final CpiClientsDecorator cpiClientsDecorator;

    /**
     * Creates packages, and looks them up by technical name to get the external id that each
     * created artifact is attached to.
     */
    private final IntegrationPackageClient integrationPackageClient;

    /**
     * Starts the Camel processing for a restore request.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * The DAOs and services passed to the superclass supply the inherited agentDao,
     * trackedObjectDao, blobStoreEntryDao and requestContextCreationService used throughout this
     * class.
     */
    public CpiArtifactsRestoringService(TrackedObjectDao trackedObjectDao, BlobStoreEntryDao blobStoreEntryDao, TicketDao ticketDao, AgentDao agentDao, TagDao tagDao, LicenseService licenseService, TrackedObjectDeletionService trackedObjectDeletionService, UserService userService, LandscapeService landscapeService, LandscapeSearchService landscapeSearchService, RequestContextCreationService requestContextCreationService, HazelcastInstance hazelcastInstance, CpiIntegrationFlowClient cpiIntegrationFlowClient, CpiValueMappingClient cpiValueMappingClient, CpiScriptCollectionClient cpiScriptCollectionClient, CpiMessageMappingClient cpiMessageMappingClient, CpiFunctionLibrariesClient cpiFunctionLibrariesClient, CpiClientsDecorator cpiClientsDecorator, IntegrationPackageClient integrationPackageClient, ProducerTemplate producerTemplate) {
        super(trackedObjectDao, blobStoreEntryDao, ticketDao, agentDao, tagDao, licenseService, trackedObjectDeletionService, userService, landscapeService, landscapeSearchService, requestContextCreationService);
        this.hazelcastInstance = hazelcastInstance;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiValueMappingClient = cpiValueMappingClient;
        this.cpiScriptCollectionClient = cpiScriptCollectionClient;
        this.cpiMessageMappingClient = cpiMessageMappingClient;
        this.cpiFunctionLibrariesClient = cpiFunctionLibrariesClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.integrationPackageClient = integrationPackageClient;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Checks the request synchronously, then starts the restore flow and returns a new requestId,
     * which is the key of this request's entry in the result map. A validation failure throws
     * ApplicationException before anything is sent.
     */
    public String restoreDeletedArtifacts(String organizationId, UploadDeletedArtifactsRequest uploadDeletedArtifactsRequest) {
        log.debug("#restoreDeletedArtifacts(String organizationId, UploadDeletedArtifactsRequest uploadDeletedArtifactsRequest): {}, {}", organizationId, uploadDeletedArtifactsRequest);

        // The agent must belong to the given organization; an unknown id, or an agent of another
        // organization, stops the request here.
        Agent agent = agentDao.getByIdAndOrganizationId(uploadDeletedArtifactsRequest.getAgentId(), organizationId, false);
        if (agent == null) {
            throw new ApplicationException(format("Cannot find agent with id %s", uploadDeletedArtifactsRequest.getAgentId()));
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(uploadDeletedArtifactsRequest.getAgentId());
        trackedObjectSearchCriteria.setTrackedObjectIds(uploadDeletedArtifactsRequest.getArtifactIds());
        // Only this agent's objects among the requested ids come back; ids with no match are
        // simply absent from the list.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        List<String> artifactIds = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // A single found object that has a newer version, or whose type is not a CPI runtime
            // artifact type, rejects the whole request rather than just that id.
            if (trackedObject.getNextVersionId() != null) {
                throw new ApplicationException("Restoring is available only for latest version of objects");
            }

            if (!TrackedObjectType.getCpiRuntimeArtifactTypes().contains(trackedObject.getObjectType())) {
                throw new ApplicationException("Restoring is available only for: " + StringUtils.join(TrackedObjectType.getCpiRuntimeArtifactTypes(), ", "));
            }
            artifactIds.add(trackedObject.getId());
        }
        // Requested ids that the search did not find are appended after the found ones, so they
        // still enter the flow and are later reported per id as not found. Example: request [a, b,
        // c] with b and a found in that order gives [b, a, c]. A repeated id is added only once.
        // emptyIfNull lets a null list through here; checkObjectsBeforeArtifactsRestore then
        // rejects the empty list.
        for (String artifactId : CollectionUtils.emptyIfNull(uploadDeletedArtifactsRequest.getArtifactIds())) {
            if (!artifactIds.contains(artifactId)) {
                artifactIds.add(artifactId);
            }
        }

        RestoreArtifactsRequest restoreArtifactsRequest = new RestoreArtifactsRequest();
        restoreArtifactsRequest.setArtifactIds(artifactIds);
        // The deploy flag travels inside the request, and deployArtifactIfNeeded reads it for
        // iFlows only.
        restoreArtifactsRequest.setDeployRestoredIFlows(uploadDeletedArtifactsRequest.isDeployUploadedIFlows());

        // Generated before the flow starts, so the caller receives the same id that every step
        // uses as the map key.
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", uploadDeletedArtifactsRequest.getAgentId());
        headers.put("organizationId", organizationId);
        headers.put("requestId", requestId);

        // The headers are what the bean steps bind through @Header. With InOut the call returns
        // the reply body, which is ignored here.
        producerTemplate.sendBodyAndHeaders("direct:restoreArtifactsEntryPoint", ExchangePattern.InOut, restoreArtifactsRequest, headers);

        return requestId;
    }

    /**
     * Creates the shared RestoreArtifactsResult for one request. Every later step fetches this
     * entry by requestId, so this step has to run before them.
     */
    public void registerCpiRestoreArtifactsProcess(@Header("requestId") String requestId,
                                                   @Header("organizationId") String organizationId,
                                                   @Body RestoreArtifactsRequest restoreArtifactsRequest) {
        log.debug("#registerCpiRestoreArtifactsProcess requestId, String organizationId, RestoreArtifactsRequest restoreArtifactsRequest): {}, {}, {}", requestId, organizationId, restoreArtifactsRequest);

        RestoreArtifactsResult restoreArtifactsResult = new RestoreArtifactsResult(requestId, organizationId);

        // Starts empty; checkObjectsBeforeArtifactsRestore fills it with the artifacts that pass
        // its checks.
        restoreArtifactsRequest.setArtifactsForRestoring(new ArrayList<>());

        restoreArtifactsResult.setInitialRequest(restoreArtifactsRequest);
        restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.PREPARING_DATA_FOR_ARTIFACTS_RESTORING);
        // Insertion-ordered maps keep the messages in the order they were recorded. One map is
        // keyed by artifact id, the other by package technical name.
        restoreArtifactsResult.setArtifactIdToErrorMessage(new LinkedHashMap<>());
        restoreArtifactsResult.setPackageNameToErrorMessage(new LinkedHashMap<>());

        // Hazelcast keeps a serialized copy of the value, so later changes to a fetched object
        // reach other steps only after another put.
        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);
    }

    /**
     * Checks each requested id against the stored tracked objects and builds the list of artifacts
     * to restore, recording a reason for every skipped id. Problems here are recorded per
     * artifact. The step throws only when the id list is empty, the agent is not found, or no
     * artifact is left to restore.
     */
    public void checkObjectsBeforeArtifactsRestore(@Header("requestId") String requestId,
                                                   @Header("organizationId") String organizationId,
                                                   @Header("agentId") String agentId) {
        log.debug("#checkObjectsBeforeArtifactsRestore(String requestId, String organizationId, String agentId): {}, {}, {}", requestId, organizationId, agentId);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        // The initial request holds the ids that restoreDeletedArtifacts sent with the exchange.
        RestoreArtifactsRequest restoreArtifactsRequest = restoreArtifactsResult.getInitialRequest();

        if (CollectionUtils.isEmpty(restoreArtifactsRequest.getArtifactIds())) {
            throw new ApplicationException("List of artifact ids shouldn't be empty");
        }

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(format("Cannot find agent by id %s", agentId));
        }
        // Stored on the request so that getAgent and
        // createSynchronizationRequestForArtifactsRestoreProcess can use the agent later without
        // looking it up again.
        restoreArtifactsRequest.setAgent(agent);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(restoreArtifactsRequest.getArtifactIds());
        // Because of this type filter, an id of another object type is handled like a missing id
        // below.
        trackedObjectSearchCriteria.setObjectTypes(new ArrayList<>(TrackedObjectType.getCpiRuntimeArtifactTypes()));

        // Keyed by tracked-object id, so each requested id can be looked up directly.
        Map<String, TrackedObject> artifactIdToIdMap = Utils.buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false), TrackedObject::getId);

        // Checks run in a fixed order and the first one that fails sets the message: not found, a
        // newer version exists, not deleted. Example: an object that is both outdated and not
        // deleted is reported as not being the latest version.
        for (String artifactId : restoreArtifactsRequest.getArtifactIds()) {
            try {
                TrackedObject artifact = artifactIdToIdMap.get(artifactId);
                if (artifact == null) {
                    restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifactId, format("Cannot find object by id %s", artifactId));
                    continue;
                }
                if (artifact.getNextVersionId() != null) {
                    restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifactId, format("Artifact %s was skipped, because restoring is available only for latest version", artifact.getName()));
                    continue;
                }
                // An artifact not marked as deleted counts as already restored and is left alone.
                if (!artifact.isDeleted()) {
                    restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), format("Artifact %s was skipped, because it was already restored", artifact.getName()));
                    continue;
                }

                // Keeps only the names, the object type and the package names needed to create
                // packages and to filter the synchronization; the ids stay in the initial
                // artifactIds list.
                restoreArtifactsRequest.getArtifactsForRestoring().add(
                        ArtifactForRestoringDto.builder()
                                .artifactName(artifact.getName())
                                .objectType(artifact.getObjectType())
                                .packageTechnicalName(artifact.getSwcName())
                                .packageDisplayedName(artifact.getDeserializedAdditionalData().getPackageDisplayedName())
                                .build()
                );
            } catch (Exception ex) {
                // Any exception, for example while reading the additional data, becomes this
                // artifact's message, and the loop moves on to the next id.
                log.error(format("Error occurred during restoring cpi artifact with id %s: %s", artifactId, getMessage(ex)), ex);
                restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifactId, format("Error occurred during restoring cpi artifact with id %s: %s", artifactId, getMessage(ex)));
            }
        }

        // Ends the step with an error when every id was skipped or failed.
        if (CollectionUtils.isEmpty(restoreArtifactsRequest.getArtifactsForRestoring())) {
            throw new ApplicationException("Restoring of all artifacts was failed");
        }

        // Writes back both the filled artifact list and the recorded messages.
        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);
    }

    /**
     * Marks the request finished, computes its duration and picks the final stage from the
     * errorMessage header and the per-artifact errors.
     */
    public void finishRestoreArtifactsProcess(@Header("requestId") String requestId,
                                              @Header("errorMessage") String errorMessage) {
        log.debug("#finishRestoreArtifactsProcess(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);

        restoreArtifactsResult.setFinished(true);
        restoreArtifactsResult.setEndTime(new Date());
        // Duration in milliseconds, end minus start; a start of 1,000 ms and an end of 4,500 ms
        // give 3,500.
        restoreArtifactsResult.setDuration(restoreArtifactsResult.getEndTime().getTime() - restoreArtifactsResult.getStartTime().getTime());
        // An empty header string is stored as null, so only a real message shows up as an error.
        restoreArtifactsResult.setErrorMessage(StringUtils.isNotEmpty(errorMessage) ? errorMessage : null);

        // Stage choice: a flow-level message means failure. Otherwise, errors recorded for as many
        // ids as were requested mean total failure, fewer errors mean success with warnings, and
        // no errors mean full success. Example: 3 requested ids with 3 errors fail; with 1 error
        // they succeed with warnings.
        if (StringUtils.isNotEmpty(errorMessage)) {
            restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_UPLOADING_FAILED);
        } else if (CollectionUtils.isNotEmpty(restoreArtifactsResult.getArtifactIdToErrorMessage().entrySet())
                && restoreArtifactsResult.getArtifactIdToErrorMessage().keySet().size() == restoreArtifactsResult.getInitialRequest().getArtifactIds().size()) {
            restoreArtifactsResult.setErrorMessage("Restoring of all artifacts was failed");
            restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_UPLOADING_FAILED);
        } else if (CollectionUtils.isNotEmpty(restoreArtifactsResult.getArtifactIdToErrorMessage().entrySet())) {
            restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS);
        } else {
            restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY);
        }

        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);
    }

    /**
     * Builds a synchronization request limited to the artifacts currently listed for restoring and
     * to their packages, and links it to this restore request. The stage to set comes from a
     * header rather than being fixed here. The list read is the checked list after
     * checkObjectsBeforeArtifactsRestore, and the list of restored artifacts after the
     * restoreArtifact calls.
     */
    public CttSynchronizationRequest createSynchronizationRequestForArtifactsRestoreProcess(@Header("requestId") String requestId,
                                                                                            @Header("destinationRoute") String destinationRoute,
                                                                                            @Header("restoreArtifactsResultStage") RestoreArtifactsResult.Stage restoreArtifactsResultStage) {
        log.debug("createSynchronizationRequestForArtifactsRestoreProcess(String requestId, String destinationRoute, RestoreArtifactsResult.Stage restoreArtifactsResultStage):{}, {}, {}", requestId, destinationRoute, restoreArtifactsResultStage);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        RestoreArtifactsRequest restoreArtifactsRequest = restoreArtifactsResult.getInitialRequest();

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForCpiRuntimeArtifacts();
        synchronizationRequest.setAgentId(restoreArtifactsRequest.getAgent().getId());
        // The destination and the requestId travel as event headers;
        // processSynchronizationResultOfArtifactsRestoreProcess reads the requestId back from the
        // finished event to find this entry.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.RESTORE_CPI_ARTIFACTS.name(), requestId);
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        // Each artifact adds its own name with its type, and its package's technical name as a
        // PACKAGE, so the synchronization also covers the packages of the restored artifacts.
        restoreArtifactsRequest.getArtifactsForRestoring().forEach(artifactForRestoring -> {
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(artifactForRestoring.getArtifactName(), artifactForRestoring.getObjectType());
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(artifactForRestoring.getPackageTechnicalName(), TrackedObjectType.PACKAGE);
        });
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);

        // Recorded among the related requests; when a finished event arrives, its id goes into a
        // separate list.
        restoreArtifactsResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        restoreArtifactsResult.setStage(restoreArtifactsResultStage);

        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);

        return synchronizationRequest;
    }

    /**
     * Records a finished synchronization on the restore request it belongs to and returns the
     * updated result. The requestId comes from the event's RESTORE_CPI_ARTIFACTS header, which was
     * set when the synchronization request was built.
     */
    public RestoreArtifactsResult processSynchronizationResultOfArtifactsRestoreProcess(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResultOfArtifactsRestoreProcess synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");

        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.RESTORE_CPI_ARTIFACTS.name());
        // The update runs under a lock on the requestId key with a five-minute wait, so events
        // that finish together don't overwrite each other's additions; the two messages cover a
        // lock timeout and an interruption.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                restoreArtifactsResultMap,
                requestId,
                (restoreArtifactsResult, synchronizedMap) -> {
                    restoreArtifactsResult.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                    restoreArtifactsResult.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                    // The callback puts the entry back itself; without this put, the added id and
                    // event would be lost.
                    restoreArtifactsResultMap.put(restoreArtifactsResult.getRequestId(), restoreArtifactsResult);
                },
                5,
                TimeUnit.MINUTES,
                format("Couldn't acquire a lock for restoreArtifactsResult %s while processing synchronization result. Time elapsed.", requestId),
                format("Interrupted exception occurred while processing synchronization result. RestoreArtifactsResult request id: %s.", requestId)
        );

        // Read after the locked update, so the returned result includes this event.
        return restoreArtifactsResultMap.get(requestId);
    }

    /**
     * Moves the request to the RESTORING_ARTIFACTS stage and returns the agent saved by
     * checkObjectsBeforeArtifactsRestore.
     */
    public Agent getAgent(@Header("requestId") String requestId,
                          @Header("organizationId") String organizationId) {
        log.debug("#getAgent(String requestId, String organizationId): {}, {}", requestId, organizationId);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        restoreArtifactsResult.setStage(RestoreArtifactsResult.Stage.RESTORING_ARTIFACTS);

        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);

        return restoreArtifactsResult.getInitialRequest().getAgent();
    }

    /**
     * Decides which packages must be created before the artifacts can be restored, and returns at
     * most one create request per package technical name. A package with no tracked object is
     * created as new with version "1.0.0". A deleted tracked package is re-created with its stored
     * description, vendor and version. A package that exists and is not deleted needs nothing.
     */
    public List<CreateOrUpdatePackageRequest> preparePackageForRestore(@Header("requestId") String requestId,
                                                                       @Header("organizationId") String organizationId,
                                                                       @Header("agent") Agent agent) {
        log.debug("#preparePackageForRestore(String requestId, String organizationId): {}, {}", requestId, organizationId);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        RestoreArtifactsRequest restoreArtifactsRequest = restoreArtifactsResult.getInitialRequest();

        List<CreateOrUpdatePackageRequest> createOrUpdatePackageRequests = new ArrayList<>();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PACKAGE));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        // Only the latest tracked version of each package name matters.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setObjectNames(
                restoreArtifactsRequest.getArtifactsForRestoring()
                        .stream()
                        .map(ArtifactForRestoringDto::getPackageTechnicalName)
                        .collect(Collectors.toList())
        );

        // Keyed by name, so the loop below can look up each package by the technical name stored
        // on the artifacts.
        Map<String, TrackedObject> packageNameToObjectMap = Utils.buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false), TrackedObject::getName);

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        // Payloads are fetched in one search for all found packages; only those of deleted
        // packages are parsed below.
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Utils.getValuesList(packageNameToObjectMap.values(), TrackedObject::getPayloadId));
        Map<String, BlobStoreEntry> payloadIdToPayloadMap = Utils.buildIdToObjectMap(blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, false), BlobStoreEntry::getId);

        Set<String> preparedPackageNames = new HashSet<>();

        // Pairs merge artifacts that share both package names. The preparedPackageNames check then
        // keeps one entry per technical name even when two artifacts give different displayed
        // names, using whichever pair the set yields first.
        Set<Pair<String, String>> packageNameAndDisplayedNameSet = restoreArtifactsRequest.getArtifactsForRestoring().stream()
                .map(artifactForRestoring -> new ImmutablePair<>(artifactForRestoring.getPackageTechnicalName(), artifactForRestoring.getPackageDisplayedName()))
                .collect(Collectors.toSet());

        for (Pair<String, String> packageNameAndDisplayedName : packageNameAndDisplayedNameSet) {
            if (preparedPackageNames.contains(packageNameAndDisplayedName.getLeft())) {
                continue;
            }

            // With no tracked package of this name, a fresh package is built from the names stored
            // on the artifact.
            if (!packageNameToObjectMap.containsKey(packageNameAndDisplayedName.getLeft())) {
                CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
                createOrUpdatePackageRequest.setTechnicalName(packageNameAndDisplayedName.getLeft());
                createOrUpdatePackageRequest.setDisplayName(packageNameAndDisplayedName.getRight());
                createOrUpdatePackageRequest.setVersion("1.0.0");
                createOrUpdatePackageRequests.add(createOrUpdatePackageRequest);
            } else if (packageNameToObjectMap.containsKey(packageNameAndDisplayedName.getLeft())
                    && packageNameToObjectMap.get(packageNameAndDisplayedName.getLeft()).isDeleted()) {
                // A deleted package gets its properties back from its stored XML payload.
                CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
                createOrUpdatePackageRequest.setTechnicalName(packageNameAndDisplayedName.getLeft());
                createOrUpdatePackageRequest.setDisplayName(packageNameAndDisplayedName.getRight());

                TrackedObject cpiPackage = packageNameToObjectMap.get(packageNameAndDisplayedName.getLeft());
                // Each property below is copied from the first matching element and left unset
                // when no element matches, so Version has no "1.0.0" fallback in this branch.
                Document document = XMLUtils.parseDocument(payloadIdToPayloadMap.get(cpiPackage.getPayloadId()).getDecompressedPayload());
                List<Element> elements = XMLUtils.selectNodes(document, "/entry/content/properties/ShortText");
                if (CollectionUtils.isNotEmpty(elements)) {
                    createOrUpdatePackageRequest.setShortDescription(elements.get(0).getStringValue());
                }
                elements = XMLUtils.selectNodes(document, "/entry/content/properties/Vendor");
                if (CollectionUtils.isNotEmpty(elements)) {
                    createOrUpdatePackageRequest.setVendor(elements.get(0).getStringValue());
                }
                elements = XMLUtils.selectNodes(document, "/entry/content/properties/Version");
                if (CollectionUtils.isNotEmpty(elements)) {
                    createOrUpdatePackageRequest.setVersion(elements.get(0).getStringValue());
                }

                createOrUpdatePackageRequests.add(createOrUpdatePackageRequest);
            }
            // Marked after either branch, and also when the package exists and is not deleted.
            preparedPackageNames.add(packageNameAndDisplayedName.getLeft());
        }

        // Cleared so that restoreArtifact can rebuild the list with only the artifacts it restores
        // successfully.
        restoreArtifactsRequest.setArtifactsForRestoring(new ArrayList<>());
        // Saves the cleared list; the package requests are returned, not stored.
        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);

        return createOrUpdatePackageRequests;
    }

    /**
     * Creates one package. A failure is recorded under the package's technical name instead of
     * being thrown, so the other packages are still created; prepareArtifactsForRestore later
     * copies that message to every artifact of the package.
     */
    public void restorePackage(@Header("requestId") String requestId,
                               @Header("organizationId") String organizationId,
                               @Header("agent") Agent agent,
                               @Body CreateOrUpdatePackageRequest createOrUpdatePackageRequest) {
        log.debug("#restorePackage(String requestId, String organizationId, Agent agent, CreateOrUpdatePackageRequest createOrUpdatePackageRequest): {}, {}, {}, {}", requestId, organizationId, agent, createOrUpdatePackageRequest);

        try {
            integrationPackageClient.createIntegrationPackage(requestContextCreationService.createRequestContext(agent), createOrUpdatePackageRequest);
        } catch (Exception ex) {
            log.error(format("Error occurred during restoring package with name %s: %s", createOrUpdatePackageRequest.getTechnicalName(), getMessage(ex)), ex);
            // Recorded under the key lock, because several package creations can update the same
            // entry.
            processRestoringArtifactsResult(
                    requestId,
                    result -> {
                        result.getPackageNameToErrorMessage().put(createOrUpdatePackageRequest.getTechnicalName(), format("Error occurred during restoring package with name %s: %s", createOrUpdatePackageRequest.getTechnicalName(), getMessage(ex)));
                    },
                    5,
                    TimeUnit.MINUTES,
                    format("Couldn't acquire a lock for restoring artifacts result %s while enriching result. Time elapsed. Request entry: %s", requestId, createOrUpdatePackageRequest),
                    format("Interrupted exception occurred while enriching restoring artifacts result %s. Request entry: %s", requestId, createOrUpdatePackageRequest)
            );
        }
    }

    /**
     * Reloads the requested artifacts, records why any of them can't be restored, looks up each
     * needed package on the target by technical name, and returns the artifacts to restore. Each
     * returned artifact carries its package's external id in its additional data.
     */
    public List<TrackedObject> prepareArtifactsForRestore(@Header("requestId") String requestId,
                                                          @Header("organizationId") String organizationId,
                                                          @Header("agent") Agent agent) {
        log.debug("#prepareArtifactsForRestore(String requestId, String organizationId): {}, {}", requestId, organizationId);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        RestoreArtifactsRequest restoreArtifactsRequest = restoreArtifactsResult.getInitialRequest();

        // Receives only the artifacts that pass every check below.
        List<TrackedObject> artifactsForRestoring = new ArrayList<>();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(new ArrayList<>(TrackedObjectType.getCpiRuntimeArtifactTypes()));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(restoreArtifactsRequest.getArtifactIds());

        Map<String, TrackedObject> artifactIdToArtifact = Utils.buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false), TrackedObject::getId);

        // An id is reported as not found only if no earlier step gave it a message, so the reasons
        // from checkObjectsBeforeArtifactsRestore are kept.
        for (String artifactId : restoreArtifactsRequest.getArtifactIds()) {
            if (!restoreArtifactsResult.getArtifactIdToErrorMessage().containsKey(artifactId)
                    && !artifactIdToArtifact.containsKey(artifactId)) {
                restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifactId, format("Cannot find object with id %s", artifactId));
            }
        }

        // Local cache for this call, keyed by package technical name.
        Map<String, IntegrationPackage> packageNameToPackageMap = new HashMap<>();

        // Checks per artifact, first hit wins: its package failed to be created (the package
        // message is reused), it is not deleted, a newer version exists, or its package is found
        // on the target zero or several times. A put here replaces any earlier message for the
        // same id.
        for (TrackedObject artifact : artifactIdToArtifact.values()) {
            if (restoreArtifactsResult.getPackageNameToErrorMessage().containsKey(artifact.getSwcName())) {
                restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), restoreArtifactsResult.getPackageNameToErrorMessage().get(artifact.getSwcName()));
                continue;
            }

            if (!artifact.isDeleted()) {
                restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), format("Artifact %s was skipped, because it was already restored", artifact.getName()));
                continue;
            }

            if (artifact.getNextVersionId() != null) {
                restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), format("Artifact %s was skipped, because restoring is available only for latest version", artifact.getName()));
                continue;
            }

            // A package is cached only after a successful lookup, so it is queried once; a failed
            // lookup is not cached and is repeated for the next artifact of the same package.
            if (!packageNameToPackageMap.containsKey(artifact.getSwcName())) {
                // The filter is an equality match on TechnicalName against the quoted package
                // name.
                List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), format("TechnicalName eq '%s'", artifact.getSwcName()));
                if (CollectionUtils.isEmpty(integrationPackages)) {
                    restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), format("Artifact %s was skipped, because package %s wasn't created", artifact.getName(), artifact.getSwcName()));
                    continue;
                }
                if (integrationPackages.size() > 1) {
                    restoreArtifactsResult.getArtifactIdToErrorMessage().put(artifact.getId(), format("Unexpected state: %d integration packages were found by name %s", integrationPackages.size(), artifact.getSwcName()));
                    continue;
                }

                packageNameToPackageMap.put(artifact.getSwcName(), integrationPackages.get(0));
            }

            // createArtifact and deployArtifactIfNeeded read getPackageExternalId from this
            // additional data.
            artifact.getDeserializedAdditionalData().setPackageExternalId(packageNameToPackageMap.get(artifact.getSwcName()).getExternalId());

            artifactsForRestoring.add(artifact);
        }

        // Saves the messages added in this step before the artifacts are returned for restoring.
        restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);

        return artifactsForRestoring;
    }

    /**
     * Re-creates one artifact on the target and deploys it when asked; a failure is recorded for
     * this artifact instead of being thrown. In every case, the finally block adds the artifact to
     * the restored list unless a message is recorded for its id.
     */
    public void restoreArtifact(@Header("requestId") String requestId,
                                @Header("organizationId") String organizationId,
                                @Header("agent") Agent agent,
                                @Body TrackedObject artifact) {
        log.debug("#restoreArtifact(String requestId, String organizationId, Agent agent, TrackedObject artifact): {}, {}, {}, {}", requestId, organizationId, agent, artifact);

        IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        // Fetched without the lock; only the deploy flag of the initial request is read from it.
        RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
        RestoreArtifactsRequest restoreArtifactsRequest = restoreArtifactsResult.getInitialRequest();

        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

            // The stored archive holds the artifact content that createArtifact sends as the
            // bundled model.
            BlobStoreEntry bundledModel = blobStoreEntryDao.getByIdAndOrganizationId(artifact.getDeserializedAdditionalData().getCpiArtifactArchiveId(), organizationId, false);
            if (bundledModel == null) {
                throw new ApplicationException(format("Cannot find blob store entry by id %s", artifact.getDeserializedAdditionalData().getCpiArtifactArchiveId()));
            }

            createArtifact(artifact, bundledModel, requestContext);
            // Deployment runs only after a successful create; a failed deploy still records an
            // error for this artifact, even though the artifact was created.
            deployArtifactIfNeeded(artifact, restoreArtifactsRequest, agent, requestContext);
        } catch (Exception ex) {
            log.error(format("Error occurred during restoring artifact with name %s: %s", artifact.getName(), getMessage(ex)), ex);
            processRestoringArtifactsResult(
                    requestId,
                    result -> {
                        result.getArtifactIdToErrorMessage().put(artifact.getId(), format("Error occurred during restoring artifact with name %s: %s", artifact.getName(), getMessage(ex)));
                    },
                    5,
                    TimeUnit.MINUTES,
                    format("Couldn't acquire a lock for restoring artifacts result %s while enriching result. Time elapsed. Request entry: %s", requestId, artifact),
                    format("Interrupted exception occurred while enriching restoring artifacts result %s. Request entry: %s", requestId, artifact)
            );
        } finally {
            // Runs after the catch and reads the entry again under the lock, so an error recorded
            // a moment earlier keeps this artifact out of the restored list.
            processRestoringArtifactsResult(
                    requestId,
                    result -> {
                        if (!result.getArtifactIdToErrorMessage().containsKey(artifact.getId())) {
                            result.getInitialRequest().getArtifactsForRestoring().add(
                                    ArtifactForRestoringDto.builder()
                                            .artifactName(artifact.getName())
                                            .objectType(artifact.getObjectType())
                                            .packageTechnicalName(artifact.getSwcName())
                                            .packageDisplayedName(artifact.getDeserializedAdditionalData().getPackageDisplayedName())
                                            .build()
                            );
                        }
                    },
                    5,
                    TimeUnit.MINUTES,
                    format("Couldn't acquire a lock for restoring artifacts result %s while enriching result. Time elapsed. Request entry: %s", requestId, artifact),
                    format("Interrupted exception occurred while enriching restoring artifacts result %s. Request entry: %s", requestId, artifact)
            );
        }
    }

    /**
     * Sends one create call chosen by artifact type, and builds every request the same way: the
     * artifact name becomes the id, the displayed name becomes the name, and the description and
     * package ids come from the additional data. Any other object type matches no case, so nothing
     * is sent and no error is raised.
     */
    private void createArtifact(TrackedObject artifact, BlobStoreEntry bundledModel, RequestContext requestContext) {
        switch (artifact.getObjectType()) {
            case CPI_IFLOW:
                CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                        .id(artifact.getName())
                        .name(artifact.getDisplayedName())
                        .description(artifact.getDeserializedAdditionalData().getArtifactDescription())
                        .packageExternalId(artifact.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(artifact.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(bundledModel.getDecompressedPayload())
                        .build();
                cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
                break;
            case VALUE_MAPPING:
                CreateValueMappingRequest createValueMappingRequest = CreateValueMappingRequest.builder()
                        .id(artifact.getName())
                        .name(artifact.getDisplayedName())
                        .description(artifact.getDeserializedAdditionalData().getArtifactDescription())
                        .packageExternalId(artifact.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(artifact.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(bundledModel.getDecompressedPayload())
                        .build();
                cpiValueMappingClient.createValueMapping(requestContext, createValueMappingRequest);
                break;
            case SCRIPT_COLLECTION:
                CreateScriptCollectionRequest createScriptCollectionRequest = CreateScriptCollectionRequest.builder()
                        .id(artifact.getName())
                        .name(artifact.getDisplayedName())
                        .description(artifact.getDeserializedAdditionalData().getArtifactDescription())
                        .packageExternalId(artifact.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(artifact.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(bundledModel.getDecompressedPayload())
                        .build();
                cpiScriptCollectionClient.createScriptCollection(requestContext, createScriptCollectionRequest);
                break;
            case CPI_MESSAGE_MAPPING:
                CreateMessageMappingRequest createMessageMappingRequest = CreateMessageMappingRequest.builder()
                        .id(artifact.getName())
                        .name(artifact.getDisplayedName())
                        .description(artifact.getDeserializedAdditionalData().getArtifactDescription())
                        .packageExternalId(artifact.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(artifact.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(bundledModel.getDecompressedPayload())
                        .build();
                cpiMessageMappingClient.createMessageMapping(requestContext, createMessageMappingRequest);
                break;
            case CPI_FUNCTION_LIBRARIES:
                CreateFunctionLibrariesRequest createFunctionLibrariesRequest = CreateFunctionLibrariesRequest.builder()
                        .id(artifact.getName())
                        .name(artifact.getDisplayedName())
                        .description(artifact.getDeserializedAdditionalData().getArtifactDescription())
                        .packageExternalId(artifact.getDeserializedAdditionalData().getPackageExternalId())
                        .packageTechnicalName(artifact.getDeserializedAdditionalData().getPackageTechnicalName())
                        .bundledModel(bundledModel.getDecompressedPayload())
                        .build();
                cpiFunctionLibrariesClient.createFunctionLibraries(requestContext, createFunctionLibrariesRequest);
                break;
        }
    }

    /**
     * Acts only for iFlows, and only when the request asked for deployment. The created iFlow is
     * loaded first because deployIFlow needs the external id and technical name the target gives
     * it.
     */
    private void deployArtifactIfNeeded(TrackedObject artifact, RestoreArtifactsRequest restoreArtifactsRequest, Agent agent, RequestContext requestContext) {
        if (TrackedObjectType.CPI_IFLOW.equals(artifact.getObjectType())
                && restoreArtifactsRequest.isDeployRestoredIFlows()) {
            CpiIntegrationObjectData iFlowCpiIntegrationObjectData = cpiClientsDecorator.getIFlow(
                    agent,
                    artifact.getDeserializedAdditionalData().getPackageTechnicalName(),
                    artifact.getDeserializedAdditionalData().getPackageDisplayedName(),
                    artifact.getDeserializedAdditionalData().getPackageExternalId(),
                    artifact.getName()
            );
            // Null means the iFlow could not be loaded; the exception makes restoreArtifact record
            // the artifact as failed.
            if (iFlowCpiIntegrationObjectData == null) {
                throw new ApplicationException(format("Cannot load cpi iFlow with name %s", artifact.getName()));
            }

            cpiIntegrationFlowClient.deployIFlow(
                    requestContext,
                    artifact.getDeserializedAdditionalData().getPackageExternalId(),
                    iFlowCpiIntegrationObjectData.getExternalId(),
                    iFlowCpiIntegrationObjectData.getTechnicalName()

            );
        }
    }

    /**
     * Applies a change to the shared entry under a Hazelcast key lock: fetch, run the callback,
     * put back, unlock. A lock timeout or an interruption is logged and not thrown, so callers
     * always continue, and on a timeout the change is dropped.
     */
    private void processRestoringArtifactsResult(String requestId,
                                                 Callback<RestoreArtifactsResult> resultProcessor,
                                                 long timeout,
                                                 TimeUnit timeUnit,
                                                 String lockTimeoutErrorMessage,
                                                 String interruptedExceptionErrorMessage) {
        try {
            IMap<String, RestoreArtifactsResult> restoreArtifactsResultMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
            // tryLock waits at most the given timeout; every caller here passes five minutes.
            if (restoreArtifactsResultMap.tryLock(requestId, timeout, timeUnit)) {
                try {
                    RestoreArtifactsResult restoreArtifactsResult = restoreArtifactsResultMap.get(requestId);
                    resultProcessor.apply(restoreArtifactsResult);
                    // The changed copy is stored before the lock is released, so the next lock
                    // holder sees it.
                    restoreArtifactsResultMap.put(requestId, restoreArtifactsResult);
                } finally {
                    // Unlocking in finally keeps an exception from the callback from leaving the
                    // key locked.
                    restoreArtifactsResultMap.unlock(requestId);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up the stack see the interruption.
            Thread.currentThread().interrupt();
            log.error(format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
    }
}
