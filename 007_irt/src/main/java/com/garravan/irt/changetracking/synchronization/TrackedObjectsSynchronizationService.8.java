package com.garravan.irt.changetracking.synchronization;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * <p>Service for orchestration of {@link TrackedObject} synchronisation.</p>
 *
 * <p>Besides, the service provides methods for processing synchronization request on scheduled basis.</p>
 */

@Service
public class TrackedObjectsSynchronizationService {
	private final static Logger log = LoggerFactory.getLogger(TrackedObjectsSynchronizationService.class);

    private final ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService;

    private final TrackedObjectsMapper batchTrackedObjectMapper;

    private final StartTransportProcessApi startTransportProcessApi;

    private final TrackedObjectDao trackedObjectDao;

    private final TransportMapper batchTransportMapper;

    private final TransportDao transportDao;

    private final HazelcastInstance hazelcastInstance;

    private final HazelcastIdempotentRepository repository;

    public void checkImportForIfNewlySynchronizedFileTransportsIfNeeds(
		@Header("synchronizationId") String synchronizationId,
		@Header("agent") Agent agent,
		@Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds
	) {
		log.debug("#checkImportForIfNewlySynchronizedFileTransportsIfNeeds(Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}", agent, linkedTransportTrackedObjectIds);
		boolean batchMode = false;

		// Only PRO agents have file transports to check; every other platform returns before
		// touching the results map.
		if (!Platform.PRO.equals(agent.getPlatform())) {
			return;
		}

		IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap =
			hazelcastInstance.getMap("cttAgentSynchronizationResults");
		// The result must already be stored under synchronizationId; a missing entry makes the
		// loop below fail on null.
		CttSynchronizationResult cttSynchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

		List<String> newTrackedObjectIds = new ArrayList<>();
		for (TrackedObjectType fileTransportObjectType : TrackedObjectType.getFileTransportObjectTypes()) {
			CttSynchronizationResultItem cttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(fileTransportObjectType);
			if (cttSynchronizationResultItem != null) {
				newTrackedObjectIds.addAll(cttSynchronizationResultItem.getCreatedObjectIds());
				newTrackedObjectIds.addAll(cttSynchronizationResultItem.getNewVersionIds());
			}
		}
		// Mutates the caller's header set: newly created and newly versioned file transport ids
		// are added to the already linked ones before the lookup.
		linkedTransportTrackedObjectIds.addAll(newTrackedObjectIds);

		List<TrackedObject> piFileTransportsWithImportType = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria
			.builder(agent.getOrganizationId())
			.trackedObjectIds(new ArrayList<>(linkedTransportTrackedObjectIds))
			.build(), false)
			.stream()
			.filter(trackedObject -> trackedObject.getName().endsWith("|Import"))
			.collect(Collectors.toList());

		log.debug("Found {} synchronized file transport objects with type Import: {}", piFileTransportsWithImportType.size(), piFileTransportsWithImportType);

		// A set, so a transport reached through several tracked objects is requested once.
		Set<String> garravanTransportIdsToCheckImport = new HashSet<>();
		for (TrackedObject piFileTransportTrackedObject : piFileTransportsWithImportType) {
			// Looks for IN_PROGRESS transports whose external id equals the tracked object's
			// external version id.
			List<Transport> transports = transportDao.searchByCriteria(
				TransportSearchCriteria.builder(agent.getOrganizationId())
					.transportStatuses(Collections.singleton(TransportStatus.IN_PROGRESS))
					.externalId(piFileTransportTrackedObject.getExternalVersionId())
					.useIntegratedTransportManagement(false)
					.lookupTransportsAutomatically(true)
					.build(),
				false
			);

			for (Transport transport : transports) {
				// A transport is checked only if one of its landscape's target items belongs to
				// the agent that was synchronized.
				boolean landscapeHasTargetLandscapeItemWithSynchronizedAgentId = transport.getLandscape().getTargetLandscapeItems().stream()
					.anyMatch(targetLandscapeItem -> targetLandscapeItem.getAgentId().equals(agent.getId()));
				if (landscapeHasTargetLandscapeItemWithSynchronizedAgentId) {
					garravanTransportIdsToCheckImport.add(transport.getId());
				}
			}
		}

		// No request is sent when nothing matched.
		if (garravanTransportIdsToCheckImport.isEmpty()) {
			return;
		}

		log.debug("Sending check import requests for transports: {}", garravanTransportIdsToCheckImport);
		CheckImportRequest checkImportOfPiFileTransportsRequest = CheckImportRequest.create(
			new ArrayList<>(garravanTransportIdsToCheckImport),
			agent.getId(),
			true,
			"SYSTEM",
			"systemUser@mail.example",
			agent.getOrganizationId(),
			false
		);

		startTransportProcessApi.checkImportForPiFileOrCtsTransports(checkImportOfPiFileTransportsRequest);

	}

	public void checkIfSynchronizationIsNotFailed(
		@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
	) {
		log.debug("#checkIfSynchronizationIsNotFailed(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
		CttSynchronizationResult synchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
		// Throwing here stops the Camel route for a failed synchronization instead of letting
		// later steps run on its result.
		if (synchronizationResult.isSynchronizationFailed()) {
			throw new ApplicationException(String.format(
				"Synchronization with id %s is failed: %s",
				synchronizationResult.getSynchronizationResultId(),
				synchronizationResult.getErrorMessage()
			));
		}
	}

    private void copyFileToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFileName) throws IOException, GitAPIException {
		Path newFilePath = Paths.get(directoryPath.toString(), newFileName);
		// Deleting first lets the copy replace an existing file, since Files.copy without options
		// fails when the target exists.
		Files.deleteIfExists(newFilePath);
		Files.copy(resourceToCopy.getInputStream(), newFilePath);
		// The file pattern is the bare file name, which assumes directoryPath is the repository
		// work tree root.
		git.add().addFilepattern(newFileName).call();
	}

	@SuppressWarnings("unchecked")
	private void mergeEventHeadersForDestinationRoute(
			CttSynchronizationResult newCttSynchronizationResult,
			CttSynchronizationResult existentCttSynchronizationResult
	) {
		// Appends the new result's event headers per destination route into the existing result,
		// creating the list for routes not yet present; existing entries are kept, never replaced.
		for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : newCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
			String destinationRouteId = destinationRouteEntry.getKey();
			List<Map<String, Object>> existingEventHeaderForDestinationRoute = existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
			if (existingEventHeaderForDestinationRoute == null) {
				existingEventHeaderForDestinationRoute = new ArrayList<>();
				existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().put(destinationRouteId, existingEventHeaderForDestinationRoute);
			}
			existingEventHeaderForDestinationRoute.addAll(destinationRouteEntry.getValue());
		}
	}

	/**
	 * Picks among several candidates the one linked from the transport's own tracked object; every
	 * fallback returns the first element, so the list must be non-empty.
	 */
	private TrackedObject getRelevantRelatedTrackedObjectFromList(Agent agent, TransportItem notSynchronizedTransportItem, List<TrackedObject> relatedTrackedObjects) {

		Transport transport = batchTransportMapper.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
		if (transport.getExternalId() == null) {
			log.warn(
					"several related tracked objects were found for {} but transport {} doesn't have externalId. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transport.getTechnicalTransportId()
			);
			return relatedTrackedObjects.get(0);
		}

		TrackedObjectSearchCriteria transportTrackedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
		transportTrackedObjectsSearchCriteria.setAgentId(agent.getId());
		transportTrackedObjectsSearchCriteria.setExternalVersionIds(Collections.singletonList(transport.getExternalId()));

		// If several transport tracked objects share the external version id, only the first is
		// used.
		List<TrackedObject> transportTrackedObjects = batchTrackedObjectMapper.searchByCriteria(transportTrackedObjectsSearchCriteria);
		if (CollectionUtils.isEmpty(transportTrackedObjects)) {
			log.warn(
					"several related tracked objects were found for {} but transport tracked objects with external version id {} were not found. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transport.getTechnicalTransportId()
			);
			return relatedTrackedObjects.get(0);
		}

		TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
		Set<String> linkedTrackedObjectExternalVersionAndSwcIds = transportTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds();
		if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
			log.warn(
					"several related tracked objects were found for {} but transport tracked object {} doesn't have linkedTrackedObjectExternalVersionAndSwcIds. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transportTrackedObject.getName()
			);
			return relatedTrackedObjects.get(0);
		}

		TrackedObject relatedTrackedObject = null;

		for (TrackedObject currentRelatedTrackedObject : relatedTrackedObjects) {
			// The match is on the combined external id and SWC id, not the external id alone.
			if (linkedTrackedObjectExternalVersionAndSwcIds.contains(currentRelatedTrackedObject.getExternalIdAndSwcId())) {
				relatedTrackedObject = currentRelatedTrackedObject;
				break;
			}
		}

		if (relatedTrackedObject == null) {
			log.warn(
					"several related tracked objects were found for {} but none of them match transport tracked object {} by external version id. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transportTrackedObject.getName()
			);
			relatedTrackedObject = relatedTrackedObjects.get(0);
		}

		return relatedTrackedObject;
	}

    private String buildSynchronizationIdAndTrackedObjectTypeNameKey(
        @Header("synchronizationId") String synchronizationId,
        TrackedObjectType trackedObjectType
    ) {
        // Key is "<synchronizationId>|<TYPE NAME>", e.g. id "s1" and type FOO give "s1|FOO"; a
        // synchronizationId that itself contains "|" can make two different pairs yield the same
        // key.
        return StringUtils.join(Arrays.asList(
            synchronizationId,
            trackedObjectType.name()
        ), "|");
    }

	private CttSynchronizationRequest filterAndCheckIfEmptySynchronizationRequest(Agent agent, CttSynchronizationRequest synchronizationRequest) {
		// Restricts the request to what the agent's platform supports; an empty projection is
		// rejected as a user error.
		CttSynchronizationRequest filteredRequest = synchronizationRequest.makeProjectionToAgentPlatform(agent);
		if (filteredRequest.isEmpty()) {
			throw new ApplicationException(String.format(
					"Select object types and/or registries to synchronize agent %s(%s)!",
					agent.getSystemId(),
					agent.getPlatform().name()
			));
		}
		return filteredRequest;
	}

	// jobRunId is agentId-fireTime and serves as the idempotency key of a scheduled run
	private RouteBuilder createCttSynchronizationScheduledRouter(final Agent agent, final String cronExpression) {
		return new RouteBuilder() {
			public void configure() {
				String agentId = agent.getId();
				FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

                fromF(StringUtils.replace(
                    Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.sourceChannel,
                    "?",
                    "-" + agentId + "?"
                ), cronExpression.replaceAll("\\s", "+"))
                    .routeId(Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId)
                    .setHeader("agentId", simple(agentId))
                    .setHeader("organizationId", simple(agent.getOrganizationId()))
                    .setHeader(
                        "processAutomaticCttSynchronizationForcibly",
                        simple(String.valueOf(agent.getDeserializedAdditionalData().isProcessAutomaticCttSynchronizationForcibly()), Boolean.class)
                    )
                    .process(exchange -> exchange.getIn().setHeader(
                        "jobRunId",
                        String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                    ))
                    .log(LoggingLevel.INFO, log, "Started scheduled synchronization for agent ${header.agentId} at ${header.fireTime}, jobRunId: ${header.jobRunId}")
                    .setHeader("synchronizationRequest").method("trackedObjectsSynchronizationService", "createDefaultRequest")
                    .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .delay(50).doTry()
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .doCatch(Throwable.class)
                    .log(LoggingLevel.WARN, log, "Scheduled ctt synchronization failed. Cause: ${exchangeProperty.CamelExceptionCaught.message}.")
                    .end();

			}
		};
	}

	private void syncApiProxyInnerObjects(
			Agent agent,
			RegistryType registryType,
			List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
			List<ObjectVersionsPair> preparedResources,
			List<String> insertedResourceIds,
			List<String> existedResourceIds,
			ProductLicense productLicense
	) {
		// Each resource is synchronized on its own; a failure is recorded as a result entry and
		// the loop goes on with the next one.
		for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
			try {
				cttObjectSynchronizationResults.add(
						apiManagementTrackedObjectSynchronizationService.syncApiProxyInnerObject(
								resourceObjectVersionsPair,
								insertedResourceIds,
								existedResourceIds,
								productLicense,
								agent
						)
				);
			} catch (Exception ex) {
				log.debug("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}", resourceObjectVersionsPair.getNewVersionObject(), resourceObjectVersionsPair.getOldVersionObject(), registryType.getTitle(), agent, ex);
				cttObjectSynchronizationResults.add(
						new CttObjectSynchronizationResult(
								resourceObjectVersionsPair.getNewVersionObject().getId(),
								resourceObjectVersionsPair.getOldVersionObject() == null ? null : resourceObjectVersionsPair.getOldVersionObject().getId(),
								resourceObjectVersionsPair.getNewVersionObject().getName(),
								resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
								resourceObjectVersionsPair.getOldVersionObject() != null ? resourceObjectVersionsPair.getOldVersionObject().getGroupId() : resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
								resourceObjectVersionsPair.getOldVersionObject() == null,
								false,
								true,
								ExceptionUtils.getRootCauseMessage(ex)
						)
				);
			}
		}
	}
}
