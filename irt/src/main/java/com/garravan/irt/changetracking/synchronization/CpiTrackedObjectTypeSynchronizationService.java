/*
 * Prepares, for one agent, the new/old version pairs that drive synchronization of integration
 * packages, their artifacts, documents, resource files and iFlow external configurations against
 * the tracked-object registry. Remote clients supply the current state, and trackedObjectDao
 * supplies the last registered versions, keyed by name or external id. buildObjectVersionsPair
 * matches each remote object to its registered version and removes the match from a working map,
 * so processDeletedObjects can turn the leftovers into deletion pairs. getAllArtifactsFromPackages
 * must fill the package-to-artifacts map before prepareCpiObjectsForSync reads it for artifact
 * types. Resource and configuration preparation start from an already built parent pair and put
 * per-object failures into a caller-supplied list.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.CpiPackagesFilterService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are all injected and final; every per-run value travels through
 * method parameters and the maps passed between methods.
 */
@Service
public class CpiTrackedObjectTypeSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(CpiTrackedObjectTypeSynchronizationService.class);

    private final IntegrationPackageClient integrationPackageClient;
    private final IntegrationContentClient integrationContentClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    /**
     * Source of last registered versions, of child links by group id, and of the registered
     * packages whose children are prepared.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Read only to load the stored payload of a registered resource when comparing it with a
     * freshly fetched one.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Decides, by package technical name, whether a package and everything in it is left out of
     * synchronization.
     */
    private final CpiPackagesFilterService cpiPackagesFilterService;

    private final RequestContextCreationService requestContextCreationService;
    /**
     * Passed to the factory when the external-configuration tracked object is built.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Queried only for packages whose pair comes out as created or updated.
     */
    private final CustomTagsRetriever customTagsRetriever;

    /**
     * Constructor injection; the qualifier selects the ObjectMapper bean named jsonObjectMapper
     * rather than any other mapper in the context.
     */
    public CpiTrackedObjectTypeSynchronizationService(
        IntegrationPackageClient integrationPackageClient,
        IntegrationContentClient integrationContentClient,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        CpiPackagesFilterService cpiPackagesFilterService,
        RequestContextCreationService requestContextCreationService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        CustomTagsRetriever customTagsRetriever
    ) {
        this.integrationPackageClient = integrationPackageClient;
        this.integrationContentClient = integrationContentClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
        this.requestContextCreationService = requestContextCreationService;
        this.jsonMapper = jsonMapper;
        this.customTagsRetriever = customTagsRetriever;
    }


    /**
     * Bound by Camel from the exchange: the map header is the output, and the body holds package
     * pairs. For every pair that has a new version, it fetches that package's runtime artifacts by
     * name, displayed name and external id, and stores the list under the package name.
     */
    public void getAllArtifactsFromPackages(
        @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        @Header("agent") Agent agent,
        @Body List<ObjectVersionsPair> packageObjectVersionsPairs
    ) {

        log.debug("#getAllArtifactsFromPackages(Map<String, List<CpiArtifact>> packageNameToCpiArtifacts, Agent agent, List<ObjectVersionsPair> packageObjectVersionsPairs): {}, {}, size - {}", packageNameToCpiArtifacts, agent, CollectionUtils.size(packageObjectVersionsPairs));

        // One request context is built up front and shared by all the parallel fetches below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // A concurrent map is needed because the parallel stream's worker threads put into it at
        // the same time; a plain HashMap could lose entries or corrupt its structure.
        Map<String, List<CpiArtifact>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();

        // The remote fetches run concurrently on the common fork-join pool, so their order is
        // unspecified. If two pairs share a package name, whichever finishes last wins.
        packageObjectVersionsPairs.parallelStream()
            .map(ObjectVersionsPair::getNewVersionObject)
            .filter(Objects::nonNull)
            .forEach(
                newPackageVersion -> {
                    // The previous value returned by put is not used; only the side effect of
                    // storing the fetched list matters.
                    List<CpiArtifact> ignored = packageNameToCpiArtifactsForAggregation.put(
                        newPackageVersion.getName(),
                        cpiRuntimeArtifactClient.getArtifactsByPackage(
                            requestContext,
                            newPackageVersion.getName(),
                            newPackageVersion.getDisplayedName(),
                            newPackageVersion.getExternalId()
                        )
                    );
                }
            );
        // The header map is written once, from the calling thread, after every fetch has finished.
        // Keys already present in it are overwritten.
        packageNameToCpiArtifacts.putAll(packageNameToCpiArtifactsForAggregation);

    }

    /**
     * Builds created, updated and deleted pairs for every object of one type. It reads the filter,
     * loads the latest registered versions, narrows them to the filtered scope and drops names
     * already synchronized. It then matches remote objects (packages directly, other types through
     * their packages) and finally turns unmatched registered objects into deletions.
     */
    public List<ObjectVersionsPair> prepareCpiObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {

        log.debug(
            "#prepareCpiObjectsForSync(Agent agent, TrackedObjectType objectType,"
            + " CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,"
            + " Map<String, List<CpiArtifact>> packageNameToCpiArtifacts): {}, {}, {}, keySet - {}",
            agent.getId(),
            objectType,
            cpiTrackedObjectsSynchronizationFilter,
            packageNameToCpiArtifacts.keySet()
        );

        // Fixed to true and forwarded to the registry and blob-store reads below.
        boolean batchMode = true;

        // An empty set or list means no restriction for that dimension; a non-empty one acts as an
        // allow list.
        Set<String> packageTechnicalNamesToSynchronize = new HashSet<>();
        List<String> technicalNamesToSynchronize = new ArrayList<>();
        List<String> documentsTechnicalNamesToSynchronize = new ArrayList<>();
        // Without a filter, all three name collections stay empty, so every object of the type is
        // in scope.
        if (cpiTrackedObjectsSynchronizationFilter != null) {

            // Skipping packages also skips every child type, because all other types are reached
            // through packages. The empty result also produces no deletion pairs.
            if (
                cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE)
                || cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)
            ) {
                log.debug("preparing of CPI objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}", objectType, cpiTrackedObjectsSynchronizationFilter);
                return new ArrayList<>();
            }

            // Package names restrict both which packages are synchronized and which packages'
            // children are read.
            packageTechnicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE));
            // Document types keep their names in a separate list, so artifact-name filtering and
            // document-name filtering never mix.
            if (
                objectType.equals(TrackedObjectType.URL_DOCUMENT)
                || objectType.equals(TrackedObjectType.FILE_DOCUMENT)
            ) {
                documentsTechnicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            } else {
                technicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            }
        }

        // Selects the latest registered version of each object of this type for the agent. Deleted
        // objects are not excluded, which is why processDeletedObjects checks isDeleted.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(objectType))
            .isLastObjects(true)
            .build();
        List<TrackedObject> allLastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        // Only registered objects that pass every name filter and whose package is not excluded
        // can later become deletion pairs. For example, with the name filter ["A"] and registered
        // objects A and B, B is never reported as deleted.
        List<TrackedObject> lastRegisteredVersions = allLastRegisteredVersions.stream()
            .filter(
                trackedObject -> (
                    (
                        CollectionUtils.isEmpty(technicalNamesToSynchronize)
                        || technicalNamesToSynchronize.contains(trackedObject.getName())
                    )
                    && (
                        CollectionUtils.isEmpty(packageTechnicalNamesToSynchronize)
                        || packageTechnicalNamesToSynchronize.contains(trackedObject.getSwcName())
                    )
                    && (
                        CollectionUtils.isEmpty(documentsTechnicalNamesToSynchronize)
                        || documentsTechnicalNamesToSynchronize.contains(trackedObject.getName())
                    )
                    && !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(trackedObject.getSwcName())
                )
            )
            .collect(Collectors.toList());
        // The unfiltered map is used to look up old versions, so an object matched remotely still
        // gets its old version even when the narrowing above left it out.
        Map<String, TrackedObject> allLastRegisteredVersionsMap = Utils.buildIdToObjectMap(allLastRegisteredVersions, TrackedObject::getName);

        // Names synchronized earlier for this type are looked up from the filter's per-type map; a
        // missing filter, map or entry yields an empty set.
        Set<String> alreadySynchronizedObjectNames = cpiTrackedObjectsSynchronizationFilter != null && cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap() != null ?
            cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().getOrDefault(objectType, new HashSet<>()) : new HashSet<>();

        // The working map that buildObjectVersionsPair removes matches from; already-synchronized
        // names are kept out so they cannot become deletions. Collectors.toMap throws
        // IllegalStateException if two registered objects share a name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = lastRegisteredVersions.stream()
            .filter(trackedObject -> !alreadySynchronizedObjectNames.contains(trackedObject.getName()))
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        // Packages are listed from the remote side directly, while every other type is prepared
        // per registered package.
        if (TrackedObjectType.PACKAGE.equals(objectType)) {
            cttPreparedTrackedObjects.addAll(
                processPackages(
                    agent,
                    packageTechnicalNamesToSynchronize,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    batchMode
                )
            );
        } else {
            cttPreparedTrackedObjects.addAll(
                processObjectsFromPackages(
                    agent,
                    objectType,
                    packageTechnicalNamesToSynchronize,
                    documentsTechnicalNamesToSynchronize,
                    technicalNamesToSynchronize,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    packageNameToCpiArtifacts,
                    batchMode
                )
            );
        }

        // This must run after matching: whatever is still in the working map was not found
        // remotely and is reported as deleted.
        cttPreparedTrackedObjects.addAll(
            processDeletedObjects(lastRegisteredVersionsMap)
        );

        return cttPreparedTrackedObjects;
    }

    /**
     * Prepares pairs for the resource files of one parent artifact. Registered child resources are
     * found through the parent's group links and keyed by external id. Each resource in the
     * parent's artifact resources becomes a tracked object with an attached payload and is matched
     * by external id. Unmatched registered children become deletions.
     */
    public List<ObjectVersionsPair> prepareCpiResourcesObjectsForSync(
        Agent agent,
        String externalPackageId,
        ObjectVersionsPair parentObjectVersionsPair,
        CpiObjectModel objectModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        Set<ArtifactReference> artifactReferences
    ) {
        boolean batchMode = true;

        // A copy is taken because an element is removed; iFlow configurations are excluded here
        // because prepareCpiExternalConfigurationObjectsForSync handles them separately.
        List<TrackedObjectType> cpiResourceObjectTypes = new ArrayList<>(TrackedObjectType.getCpiResourceTypes());
        cpiResourceObjectTypes.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);

        // A created or updated parent is represented by its new version. Any other pair, deleted
        // or with its type left unset because nothing changed, is represented by its old,
        // registered version, which is the one whose group id links the registered children.
        TrackedObject parentTrackedObject = !ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(parentObjectVersionsPair.getType()) && !ObjectVersionsPair.Type.OBJECT_IS_UPDATED.equals(parentObjectVersionsPair.getType()) ?
            parentObjectVersionsPair.getOldVersionObject() : parentObjectVersionsPair.getNewVersionObject();

        // Child ids come from the registry's links for the parent's group, so only resources
        // already attached to this parent are considered as old versions.
        List<String> childrenIds = trackedObjectDao.getAllChildLinksByGroupId(parentTrackedObject.getGroupId(), true);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(childrenIds);
        trackedObjectSearchCriteria.setObjectTypes(cpiResourceObjectTypes);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        // Keyed by external id because the factory-built resource objects are matched on that key.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

        List<ObjectVersionsPair> preparedResources = new ArrayList<>();
        // For a deleted parent, no resources are built, so every registered child left in the map
        // is reported as deleted at the end.
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(parentObjectVersionsPair.getType())) {
            ArtifactResources artifactResources = parentObjectVersionsPair.getArtifactResources();
            // References are collected into the caller's set, which accumulates across calls; a
            // null reference list adds nothing.
            if (artifactResources.getReferenceList() != null) {
                artifactReferences.addAll(artifactResources.getReferenceList());
            }
            List<ArtifactResource> resources = artifactResources.getResourceList();
            // Each resource is keyed by its path inside the artifact model. A category containing
            // FUNC_LIB uses the resource type as the folder, otherwise the folder is resources,
            // and an empty location is omitted. For example, location script, name a and extension
            // groovy give src/main/resources/script/a.groovy. Two resources that produce the same
            // path make toMap throw.
            Map<String, ArtifactResource> filenameToResource = resources.stream().collect(
                Collectors.toMap(
                    resource -> {
                        StringBuilder resourcePathBuilder = new StringBuilder("src/main");
                        resourcePathBuilder.append("/").append(resource.getResourceCategory().contains("FUNC_LIB") ? resource.getResourceType() : "resources");
                        if (StringUtils.isNotEmpty(resource.getResourceLocation())) {
                            resourcePathBuilder.append("/").append(resource.getResourceLocation());
                        }
                        resourcePathBuilder.append("/").append(resource.getResourceName());
                        resourcePathBuilder.append(".").append(resource.getResourceExtension());
                        return resourcePathBuilder.toString();
                    },
                    Function.identity()
                )
            );
            // All payloads are fetched in one call by path; a path the model cannot supply leads
            // to the exception raised below.
            Map<String, byte[]> filenameToPayload = objectModel.getResources(filenameToResource.keySet());
            for (Map.Entry<String, ArtifactResource> entry : filenameToResource.entrySet()) {
                String filename = entry.getKey();
                ArtifactResource resource = entry.getValue();
                // The factory builds the resource object without a type; the type is derived from
                // the category and set just after.
                TrackedObject resourceTrackedObject = CpiTrackedObjectsFactory.createResourceTrackedObject(
                    agent,
                    parentTrackedObject.getSwcName(),
                    parentTrackedObject,
                    resource,
                    null
                );
                // Looked up before the try so the failure report can say whether a registered
                // version existed.
                TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(resourceTrackedObject.getExternalId());
                try{
                    // An unrecognized category throws, and the exception is caught below so that
                    // only this resource is recorded as failed.
                    TrackedObjectType trackedObjectType = determineTrackedObjectType(resource.getResourceCategory());
                    resourceTrackedObject.setObjectType(trackedObjectType);
                    // Function-library resources record the parent's external id in additional
                    // data. The data is serialized again so that the stored form matches the
                    // change.
                    if (TrackedObjectType.CPI_FUNC_LIB.equals(trackedObjectType)) {
                        resourceTrackedObject.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(parentTrackedObject.getExternalId());
                        resourceTrackedObject.serializeAdditionalData();
                    }

                    byte[] payload = filenameToPayload.get(filename);
                    if (payload == null) {
                        throw new ApplicationException(String.format("Cannot find payload for %s", filename));
                    }

                    // The blob entry is built in memory and attached both by id and by object; the
                    // attached object is what checkIfCpiResourcesHasNewerVersion compares.
                    BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForResource(
                        resource,
                        payload,
                        agent.getOrganizationId()
                    );
                    resourceTrackedObject.setPayloadId(payloadEntry.getId());
                    resourceTrackedObject.setPayloadEntry(payloadEntry);

                    // The single-map overload looks up and removes from the same map, so a matched
                    // resource is no longer a deletion candidate.
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, resourceTrackedObject, TrackedObject::getExternalId, null, true);
                    preparedResources.add(objectVersionsPair);
                } catch (Exception ex) {
                    log.debug(
                        "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}, file mane {}. Cause: {}",
                        resourceTrackedObject,
                        lastRegisteredVersion,
                        RegistryType.CLOUD_INTEGRATION.getTitle(),
                        agent,
                        filename,
                        ex
                    );
                    // The group id falls back to the new object's when nothing was registered, and
                    // the flag after it is true exactly when no registered version was found.
                    failedSynchronizationResults.add(
                        new CttObjectSynchronizationResult(
                            resourceTrackedObject.getId(),
                            null,
                            resourceTrackedObject.getName(),
                            resourceTrackedObject.getObjectType(),
                            lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() : resourceTrackedObject.getGroupId(),
                            lastRegisteredVersion == null,
                            false,
                            true,
                            ExceptionUtils.getRootCauseMessage(ex)
                        )
                    );
                }
            }
        }

        // Registered children not matched above, or all of them when the parent was deleted,
        // become deletion pairs.
        preparedResources.addAll(processDeletedObjects(lastRegisteredVersionsMap));

        return preparedResources;
    }

    /**
     * Prepares at most one configuration pair for an iFlow plus any deletion pair. It looks up the
     * registered configuration by a derived external id and fetches the current configurations
     * unless the iFlow was deleted. Any exception is reported as a single failure for the iFlow.
     */
    public List<ObjectVersionsPair> prepareCpiExternalConfigurationObjectsForSync(
        Agent agent,
        ObjectVersionsPair iFlowObjectVersionsPair,
        List<CttObjectSynchronizationResult> failedSynchronizationResults
    ) {
        boolean batchMode = true;
        List<ObjectVersionsPair> externalConfigurationObjectVersionsPairs = new ArrayList<>();
        // Declared outside the try so the catch block can report whatever had been built before
        // the failure.
        TrackedObject resourceTrackedObject = null;
        TrackedObject lastRegisteredVersion = null;

        // The iFlow name comes from the new version unless the iFlow was deleted, in which case
        // only the old version is available.
        String iflowName = !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType()) ?
            iFlowObjectVersionsPair.getNewVersionObject().getName() : iFlowObjectVersionsPair.getOldVersionObject().getName();
        try {
            // The registered configuration is located by an external id hashed from the iFlow name
            // and the configuration type name, so no stored id is needed.
            List<String> externalConfigurationExternalIds = Collections.singletonList(
                HashBuilder.init()
                    .append(iflowName)
                    .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
                    .build()
            );

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setExternalIds(externalConfigurationExternalIds);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

            // For a deleted iFlow nothing is fetched, and any registered configuration falls
            // through to the deletion step.
            if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType())) {
                List<CpiExternalConfiguration> cpiExternalConfigurationList = integrationContentClient.getCpiExternalConfigurations(
                    requestContextCreationService.createRequestContext(agent),
                    iflowName
                );

                // An empty or null list builds no new object, so a registered configuration stays
                // in the map and is reported as deleted.
                if (CollectionUtils.isNotEmpty(cpiExternalConfigurationList)) {
                    resourceTrackedObject = CpiTrackedObjectsFactory.createExternalConfigurationTrackedObject(
                        agent,
                        iFlowObjectVersionsPair.getNewVersionObject(),
                        cpiExternalConfigurationList,
                        jsonMapper
                    );
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, resourceTrackedObject, TrackedObject::getExternalId, null, true);
                    // Recorded only after the pair exists, so the failure report can use the old
                    // version's group id.
                    lastRegisteredVersion = objectVersionsPair.getOldVersionObject();
                    externalConfigurationObjectVersionsPairs.add(objectVersionsPair);
                }
            }

            externalConfigurationObjectVersionsPairs.addAll(processDeletedObjects(lastRegisteredVersionsMap));
        } catch (Exception ex) {
            log.error(
                "Couldn't synchronize the CPI IFlow Configuration object for iFlow {}. Cause: {}",
                iflowName,
                ex
            );
            failedSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    resourceTrackedObject != null ? resourceTrackedObject.getId() : null,
                    null,
                    TrackedObject.buildNameForIFlowConfiguration(iflowName),
                    TrackedObjectType.CPI_IFLOW_CONFIGURATION,
                    lastRegisteredVersion != null ?
                        lastRegisteredVersion.getGroupId() : resourceTrackedObject != null ? resourceTrackedObject.getGroupId() : null,
                    lastRegisteredVersion == null,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                )
            );
        }
        return externalConfigurationObjectVersionsPairs;
    }

    /**
     * Lists all packages remotely in a single call and skips those outside the allow list or
     * excluded by prefix. Each remaining package is matched by name through the two-map overload.
     */
    private List<ObjectVersionsPair> processPackages(
        Agent agent,
        Set<String> packageTechnicalNamesToSynchronize,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);
        for (IntegrationPackage integrationPackage : integrationPackages) {
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize)
                && !packageTechnicalNamesToSynchronize.contains(integrationPackage.getTechnicalName())) {
                log.debug(
                    "Package {} will not be synchronized because its name not in the list: {}",
                    integrationPackage.getTechnicalName(),
                    packageTechnicalNamesToSynchronize
                );
                continue;
            }
            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(integrationPackage.getTechnicalName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    integrationPackage.getTechnicalName(),
                    cpiPackagesFilterService.getExcludePackagePrefixes()
                );
                continue;
            }
            TrackedObject packageObject = CpiTrackedObjectsFactory.createTrackedObjectForPackage(agent, integrationPackage);
            // Lookup uses the full map while removal affects only the working map, so packages
            // outside the deletion scope still get an old version.
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                allLastRegisteredVersionsMap, lastRegisteredVersionsMap,
                packageObject, TrackedObject::getName, null, batchMode
            );
            // Custom tags are fetched only for created or updated packages. They are set on the
            // object already held by the pair, so the pair carries them.
            if (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED) || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {
                packageObject.getDeserializedAdditionalData().setCustomTags(customTagsRetriever.getCustomTags(integrationPackage.getTechnicalName(), agent));
            }
            cttPreparedTrackedObjects.add(objectVersionsPair);
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Reads packages from the registry instead of the remote side, so children are prepared only
     * for packages whose latest registered version is not deleted. It then dispatches on the type:
     * artifacts come from the preloaded map and documents are fetched now. Any other type,
     * including PACKAGE, throws IllegalArgumentException.
     */
    private List<ObjectVersionsPair> processObjectsFromPackages(
        Agent agent,
        TrackedObjectType objectType,
        Set<String> packageTechnicalNamesToSynchronize,
        List<String> documentsTechnicalNamesToSynchronize,
        List<String> technicalNamesToSynchronize,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        List<TrackedObject> foundIntegrationPackages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // The same name and prefix rules as for packages are applied to the registered package
        // objects.
        List<TrackedObject> filteredIntegrationPackages = filterPackages(foundIntegrationPackages, packageTechnicalNamesToSynchronize);
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        switch (objectType) {
            case CPI_IFLOW:
            case VALUE_MAPPING:
            case SCRIPT_COLLECTION:
            case CPI_MESSAGE_MAPPING:
            case CPI_FUNCTION_LIBRARIES:
                cttPreparedTrackedObjects.addAll(
                    prepareArtifactsForSync(
                        agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        packageNameToCpiArtifacts,
                        technicalNamesToSynchronize,
                        batchMode
                    )
                );
                break;
            case FILE_DOCUMENT:
            case URL_DOCUMENT:
                cttPreparedTrackedObjects.addAll(
                    prepareDocumentsForSync(
                        agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        documentsTechnicalNamesToSynchronize,
                        batchMode
                    )
                );
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + objectType);
        }
        return cttPreparedTrackedObjects;
    }


    /**
     * Keeps the registered packages whose name is in the allow list (or the list is empty) and not
     * excluded by prefix. The input order is preserved.
     */
    private List<TrackedObject> filterPackages(List<TrackedObject> integrationPackages, Set<String> packageTechnicalNamesToSynchronize) {
        List<TrackedObject> packageTrackedObjectsToProcess = new ArrayList<>();
        for (TrackedObject packageTrackedObject : integrationPackages) {
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize) && !packageTechnicalNamesToSynchronize.contains(packageTrackedObject.getName())) {
                log.debug("Package {} will not be synchronized because its name not in the list: {}", packageTrackedObject.getName(), packageTechnicalNamesToSynchronize);
                continue;
            }
            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(packageTrackedObject.getName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    packageTrackedObject.getName(),
                    cpiPackagesFilterService.getExcludePackagePrefixes()
                );
                continue;
            }
            packageTrackedObjectsToProcess.add(packageTrackedObject);
        }
        return packageTrackedObjectsToProcess;
    }

    /**
     * Turns every leftover registered object into a deletion pair carrying the package external id
     * from its additional data. Objects already marked deleted are skipped, so a second run does
     * not report the same deletion again.
     */
    private List<ObjectVersionsPair> processDeletedObjects(Map<String, TrackedObject> lastRegisteredVersionsMap) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        for(TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if(!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setExternalPackageId(trackedObject.getDeserializedAdditionalData().getPackageExternalId());
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
           }
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Selects one package's artifacts whose type string equals the enum name; for example,
     * CPI_IFLOW keeps artifacts typed "CPI_IFLOW". It relies on getAllArtifactsFromPackages having
     * stored a list under this package name.
     */
    private List<CpiArtifact> getArtifactsByPackageAndType(
        String packageTechnicalName,
        TrackedObjectType objectType,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        List<CpiArtifact> cpiArtifacts = packageNameToCpiArtifacts.get(packageTechnicalName);
        return cpiArtifacts.stream()
            .filter(cpiArtifact -> objectType.name().equals(cpiArtifact.getTrackedObjectType()))
            .collect(Collectors.toList());
    }

    /**
     * For each registered package, each artifact of the requested type that passes the name filter
     * becomes a tracked object. It is paired by name, with the package's external id as the pair's
     * package id.
     */
    private List<ObjectVersionsPair> prepareArtifactsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType artifactType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        List<String> technicalNamesToSynchronize,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        packageTrackedObjects.forEach(
            integrationPackage -> {
                List<CpiArtifact> artifactsByPackages = getArtifactsByPackageAndType(integrationPackage.getName(), artifactType, packageNameToCpiArtifacts);
                for (CpiArtifact artifact : artifactsByPackages) {
                    if (CollectionUtils.isNotEmpty(technicalNamesToSynchronize) && !technicalNamesToSynchronize.contains(artifact.getTechnicalName())) {
                        log.debug("Artifact {} will not be synchronized because its name not in the list: {}", artifact.getTechnicalName(), technicalNamesToSynchronize);
                        continue;
                    }
                    TrackedObject newTrackedObjectVersion =
                        CpiTrackedObjectsFactory.createTrackedObjectForArtifact(agent, integrationPackage, artifact);
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                        allLastRegisteredVersionsMap,
                        lastRegisteredVersionsMap,
                        newTrackedObjectVersion,
                        TrackedObject::getName,
                        integrationPackage.getExternalId(),
                        batchMode
                    );
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        );
        return cttPreparedTrackedObjects;
    }

    /**
     * Documents of the requested type are loaded for all packages in parallel first, then matched
     * sequentially by name, package by package.
     */
    private List<ObjectVersionsPair> prepareDocumentsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType documentType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        List<String> documentsTechnicalNamesToSynchronize,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        Map<String, List<CpiIntegrationDocument>> packageNameToDocumentsOfCurrentType =
            loadAllDocumentsFromPackagesByDocumentType(
                agent,
                documentType,
                packageTrackedObjects
            );
        packageTrackedObjects.forEach(
            integrationPackage -> {
                List<CpiIntegrationDocument> documents =
                    packageNameToDocumentsOfCurrentType.getOrDefault(integrationPackage.getName(), new ArrayList<>());
                for (CpiIntegrationDocument document : documents) {
                    if (CollectionUtils.isNotEmpty(documentsTechnicalNamesToSynchronize) && !documentsTechnicalNamesToSynchronize.contains(document.getTechnicalName())) {
                        log.debug("Document {} will not be synchronized because its name not in the list: {}", document.getTechnicalName(), documentsTechnicalNamesToSynchronize);
                        continue;
                    }

                    TrackedObject newTrackedObjectVersion =
                        CpiTrackedObjectsFactory.createTrackedObjectForDocument(agent, integrationPackage, document);
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                        allLastRegisteredVersionsMap,
                        lastRegisteredVersionsMap,
                        newTrackedObjectVersion,
                        TrackedObject::getName,
                        integrationPackage.getExternalId(),
                        batchMode
                    );
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        );
        return cttPreparedTrackedObjects;
    }

    /**
     * Fetches each package's documents of the given type concurrently with one shared request
     * context, aggregating them in a concurrent map. A plain HashMap copy is returned for the
     * single-threaded use that follows.
     */
    private Map<String, List<CpiIntegrationDocument>> loadAllDocumentsFromPackagesByDocumentType(
        Agent agent,
        TrackedObjectType documentType,
        List<TrackedObject> integrationPackages
    ) {
        log.debug(
            "#getAllDocumentsFromPackages: agent={}, documentType={}, countOfPackages={}",
            agent.getSystemId(), documentType, CollectionUtils.size(integrationPackages)
        );

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        Map<String, List<CpiIntegrationDocument>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();

        integrationPackages.parallelStream()
            .filter(Objects::nonNull)
            .forEach(
                integrationPackage -> {
                    List<CpiIntegrationDocument> ignored = packageNameToCpiArtifactsForAggregation.put(
                        integrationPackage.getName(),
                        cpiIntegrationDocumentClient.getDocumentsByPackage(
                            requestContext,
                            integrationPackage.getName(),
                            integrationPackage.getDeserializedAdditionalData().getPackageDisplayedName(),
                            integrationPackage.getExternalId(),
                            documentType.name()
                        )
                    );
                }
            );
        // The copy is taken after the parallel stream has finished, so it sees every entry.
        return new HashMap<>(packageNameToCpiArtifactsForAggregation);
    }


    /**
     * Used where the lookup map and the deletion working map are the same object.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        return buildObjectVersionsPair(lastRegisteredVersionsMap, lastRegisteredVersionsMap, newTrackedObjectVersion, keyFetcher, externalId, batchMode);
    }

    /**
     * Finds the old version in the full map by the key from keyFetcher and removes that key from
     * the working map. A missing key gives a created pair with no old version. For resource types,
     * payloads are compared; for other types, a strictly later change date gives updated. For
     * example, a registered 10:00 and a new 10:05 give updated, while two equal dates leave the
     * type unset.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        objectVersionsPair.setExternalPackageId(externalId);
        // The key must be computed the same way the maps were keyed: by name for packages,
        // artifacts and documents, and by external id for resources and configurations.
        String key = keyFetcher.apply(newTrackedObjectVersion);
        if (allLastRegisteredVersionsMap.containsKey(key)) {
            TrackedObject lastRegisteredVersion = allLastRegisteredVersionsMap.get(key);
            // Removing the key even when nothing changed keeps an unchanged object from being
            // reported as deleted.
            lastRegisteredVersionsMap.remove(key);
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            if (TrackedObjectType.getCpiResourceTypes().contains(newTrackedObjectVersion.getObjectType())) {
                if (checkIfCpiResourcesHasNewerVersion(lastRegisteredVersion, newTrackedObjectVersion, batchMode)) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            } else {
                if (newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    /**
     * Decompresses whichever payloads are stored compressed, then compares the bytes. A resource
     * counts as newer if the bytes differ, if the registered version is deleted, if it moves from
     * Draft to a non-Draft version, or if its package name changed. Identical bytes with a
     * registered version of Draft and a new version of 1.0.0 therefore still count as updated.
     */
    private boolean checkIfCpiResourcesHasNewerVersion(TrackedObject lastRegisteredVersion, TrackedObject newTrackedObjectVersion, boolean batchMode) {
        try {
            // The registered payload is loaded from the blob store, while the new one is taken
            // from the entry attached in prepareCpiResourcesObjectsForSync.
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(
                lastRegisteredVersion.getPayloadId(),
                lastRegisteredVersion.getOrganizationId(),
                batchMode
            );
            boolean equals = compareVersionsWhileSync(
                lastRegisteredObjectVersionPayload.isCompressed() ? ZipUtils.decompress(lastRegisteredObjectVersionPayload.getPayload()) : lastRegisteredObjectVersionPayload.getPayload(),
                newTrackedObjectVersion.getPayloadEntry().isCompressed() ? ZipUtils.decompress(newTrackedObjectVersion.getPayloadEntry().getPayload()) : newTrackedObjectVersion.getPayloadEntry().getPayload()
            );
            return !equals
                || lastRegisteredVersion.isDeleted()
                || ("Draft".equals(lastRegisteredVersion.getVersion()) && !"Draft".equals(newTrackedObjectVersion.getVersion()))
                || !Objects.equals(lastRegisteredVersion.getSwcName(), newTrackedObjectVersion.getSwcName());
        } catch (IOException ex) {
            log.debug("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
            // Decompression failures are rethrown as ApplicationException; inside
            // prepareCpiResourcesObjectsForSync the per-resource catch turns that into a failure
            // result.
            throw new ApplicationException("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
        }
    }

    /**
     * Byte-wise equality through Arrays.equals; two null arrays are equal, and a null and a
     * non-null array are not.
     */
    private boolean compareVersionsWhileSync(byte[] lastRegisteredDirectoryObjectVersionPayload, byte[] serializedDirectoryState) {
        return Arrays.equals(lastRegisteredDirectoryObjectVersionPayload, serializedDirectoryState);
    }

    /**
     * Checks substrings in a fixed order, and the first match wins, so a category containing both
     * MAPPING and SCRIPT yields MAPPING. A category matching none of them throws
     * ApplicationException.
     */
    private TrackedObjectType determineTrackedObjectType(String resourceCategory) {
        if (resourceCategory.contains("MAPPING")) {
            return TrackedObjectType.MAPPING;
        }
        if (resourceCategory.contains("SCRIPT")) {
            return TrackedObjectType.SCRIPT;
        }
        if (resourceCategory.contains("ARCHIVE")) {
            return TrackedObjectType.ARCHIVE;
        }
        if (resourceCategory.contains("SCHEMA")) {
            return TrackedObjectType.SCHEMA;
        }
        if (resourceCategory.contains("FUNC_LIB")) {
            return TrackedObjectType.CPI_FUNC_LIB;
        }
        throw new ApplicationException(String.format("Cannot define Tracked Object Type for %s", resourceCategory));
    }
}
