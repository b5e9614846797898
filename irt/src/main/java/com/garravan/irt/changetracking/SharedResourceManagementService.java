/*
 * Runs two multi-step processes for CPI integration flows (iFlows): turning an iFlow resource into
 * a shared resource or attaching an existing shared resource to an iFlow, and copying a shared
 * resource's content into a linked iFlow resource. Each process keeps its progress in a Hazelcast
 * map keyed by request id. Route steps read that entry, change it and put it back. Register puts
 * the entry, a check step fills the request with agent, names and group ids, later steps build a
 * synchronization request, record its result, change the resource on CPI through
 * iFlowResourcesClient, link or synchronize tracked objects, and finish. Tracked objects are
 * related through parent-child links: an iFlow and a shared resource are both parents of a
 * resource. Two standalone methods list the iFlows related to a shared resource and set a shared
 * resource's source PI object id.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.cpi.client.IFlowResourcesClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.sharedresource.IFlowAndResourceAndSharedResourceDto;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceRequest;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.UserService;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;

@Service
public class SharedResourceManagementService implements SharedResourceManagementServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(SharedResourceManagementService.class);

    /**
     * Lookups by id and organization, parent and child link lists, and inserts of tracked objects
     * go through this mapper, while most criteria searches go through trackedObjectDao.
     */
    private final TrackedObjectsMapper trackedObjectsMapper;
    /**
     * Lists an iFlow's child objects, builds a shared resource tracked object from a resource, and
     * synchronizes a shared resource against its license.
     */
    private final CpiObjectService cpiObjectService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final AgentMapper agentMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * The only client here that changes CPI: it either creates a resource in an iFlow or replaces
     * an existing one's content, and both calls here send the content as base64 text with a
     * request context built for the agent.
     */
    private final IFlowResourcesClient iFlowResourcesClient;
    private final UserService userService;
    private final RequestContextCreationService requestContextCreationService;
    private final LicensePersistenceService licensePersistenceService;

    /**
     * Source of the two distributed maps "createOrAddSharedResourceToIFlowResultsMap" and
     * "updateSharedResourceResultsMap", both keyed by request id. Each step fetches its entry,
     * changes it and puts it back, so later steps reading the map see the change.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Spring calls this single constructor to inject every collaborator; it only stores them and
     * does no other work.
     */
    public SharedResourceManagementService(TrackedObjectsMapper trackedObjectsMapper,
                                           CpiObjectService cpiObjectService,
                                           TrackedObjectsUtilsService trackedObjectsUtilsService, AgentMapper agentMapper,
                                           BlobStoreEntryMapper blobStoreEntryMapper,
                                           TrackedObjectDao trackedObjectDao, IFlowResourcesClient iFlowResourcesClient,
                                           UserService userService, RequestContextCreationService requestContextCreationService,
                                           LicensePersistenceService licensePersistenceService,
                                           HazelcastInstance hazelcastInstance) {
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.cpiObjectService = cpiObjectService;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.agentMapper = agentMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.iFlowResourcesClient = iFlowResourcesClient;
        this.userService = userService;
        this.requestContextCreationService = requestContextCreationService;
        this.licensePersistenceService = licensePersistenceService;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Registers a new shared resource creation/addition process in the distributed results map.
     *
     * @param requestId                               id of current request
     * @param organizationId                          id of active organization
     * @param createOrAddSharedResourceToIFlowRequest containing details about objects used in shared resource creation process
     */
    public void registerSharedResourceCreationOrAdditionProcess(@Header("requestId") String requestId,
                                                                @Header("organizationId") String organizationId,
                                                                @Body CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest) {

        log.debug("#registerSharedResourceCreationOrAdditionProcess(String requestId, String organizationId, CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest): {}, {}, {}", requestId, organizationId, createOrAddSharedResourceToIFlowRequest);

        // The result starts at stage PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION and keeps the
        // request as received; the check step later fills fields of this same request object held
        // inside the stored result.
        CreateOrAddSharedResourceToIFlowResult addSharedResourceToIFlowResult = new CreateOrAddSharedResourceToIFlowResult(requestId, organizationId);
        addSharedResourceToIFlowResult.setInitialRequest(createOrAddSharedResourceToIFlowRequest);
        addSharedResourceToIFlowResult.setStage(CreateOrAddSharedResourceToIFlowResult.Stage.PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");
        // A put with a request id that is already present replaces the earlier entry together with
        // any progress recorded under it.
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, addSharedResourceToIFlowResult);
    }

    /**
     * Validates the iFlow and the resource selected for shared resource creation, checks shared resource
     * name conflicts and stores the collected data in the request.
     *
     * @param requestId      id of current request
     * @param organizationId id of active organization
     * @param agentId        id of agent
     */
    public void checkObjectsBeforeSharedResourceCreation(@Header("requestId") String requestId,
                                                         @Header("organizationId") String organizationId,
                                                         @Header("agentId") String agentId) {

        log.debug("#checkObjectsBeforeSharedResourceCreation(String requestId, String organizationId, String agentId): {}, {}, {}", requestId, organizationId, agentId);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        // The entry must have been registered first: with no entry under this id, get returns null
        // and getInitialRequest throws a NullPointerException.
        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();


        // Spring's Assert.notNull throws IllegalArgumentException with the given message, unlike
        // the ApplicationException used for the other failed checks in this method.
        Assert.notNull(createOrAddSharedResourceToIFlowRequest.getResourceId(), "Resource id cannot be null");
        Assert.notNull(createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId(), "Integration flow id cannot be null");
        if (StringUtils.isBlank(createOrAddSharedResourceToIFlowRequest.getNewResourceName())) {
            throw new ApplicationException("New resource name cannot be blank");
        }

        // The pattern is enforced only when the extension will be appended automatically, and it
        // sees the name as entered, before any prefix or extension is added. For example
        // "orders-map" and "orders_1" pass, while "orders.map" fails because a dot is not among
        // the allowed characters.
        if (createOrAddSharedResourceToIFlowRequest.isDefineExtensionAutomatically()) {
            if (!Pattern.matches("^[0-9A-Za-z_\\-]+$", createOrAddSharedResourceToIFlowRequest.getNewResourceName())) {
                throw new ApplicationException(String.format("Could not create shared resource with name %s. " +
                        "Shared resource name must contain only letters, digits and symbols: - and _.", createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
            }
        }

        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }

        TrackedObject iFlow = trackedObjectsMapper.getByIdAndOrganizationId(createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId(), organizationId);

        // A missing object and an object of another type both produce the same "Cannot find iFlow"
        // message.
        if (iFlow == null || !iFlow.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            throw new ApplicationException(String.format("Cannot find iFlow by id %s", createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId()));
        }

        // A non-null next version id marks a superseded version, so only the newest version of the
        // iFlow is accepted; the same rule is applied to the resource below.
        if (iFlow.getNextVersionId() != null) {
            throw new ApplicationException("Creation shared resource is available only for latest version of iFlow");
        }

        TrackedObject resource = trackedObjectsMapper.getByIdAndOrganizationId(createOrAddSharedResourceToIFlowRequest.getResourceId(), organizationId);

        if (resource == null) {
            throw new ApplicationException(String.format("Cannot find resource by id %s", createOrAddSharedResourceToIFlowRequest.getResourceId()));
        }

        // Only object types in the CPI iFlow resource type list can become shared resources; any
        // other type is rejected with its type in the message.
        if (!TrackedObjectType.getCpiIFlowResourceTypes().contains(resource.getObjectType())) {
            throw new ApplicationException(String.format("Cannot create shared resource for resource with type %s", resource.getObjectType()));
        }

        if (resource.getNextVersionId() != null) {
            throw new ApplicationException("Creation shared resource is available only for latest version of resource");
        }

        // Same test as checkIfResourceLinkedWithSharedResource, with a shorter message: if any
        // newest-version parent of the resource has a shared resource type, the resource is
        // already shared and cannot be the source of another shared resource.
        List<String> parentObjectsIds = trackedObjectsMapper.getAllParentLinksByObjectId(resource.getId());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(parentObjectsIds);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        if (CollectionUtils.isNotEmpty(sharedResources)) {
            throw new ApplicationException(String.format("Resource %s already linked with shared resource", resource.getId()));
        }

        // All children of the iFlow, fetched with a set holding only the iFlow id; the list serves
        // both the name clash test and the proof that the selected resource belongs to this iFlow.
        List<TrackedObject> iFlowResources = cpiObjectService.getAllChildObjects(iFlow.getId(), SetUtils.hashSet(iFlow.getId()), organizationId, false);

        if (createOrAddSharedResourceToIFlowRequest.isDefineExtensionAutomatically()) {
            // Builds the final name from the prefix flag, the entered name and the text after the
            // last dot of the resource's full name. Example: resource "script/mapping.groovy",
            // entered "orders", prefix on gives "shared_orders.groovy", prefix off gives
            // "orders.groovy". The stored request name is overwritten, so every later step sees
            // only the built name.
            String[] partsOfName = resource.getName().split("\\.");

            createOrAddSharedResourceToIFlowRequest.setNewResourceName(String.format("%s%s.%s", createOrAddSharedResourceToIFlowRequest.isUseSharedPrefix() ? "shared_" : "",
                    createOrAddSharedResourceToIFlowRequest.getNewResourceName(), partsOfName[partsOfName.length - 1]));
        }

        boolean existResourceWithNewResourceName = false;
        boolean iFlowContainsResource = false;
        // Names are compared after getResourceName removes the leading path segment, so an iFlow
        // resource "script/orders.groovy" clashes with the new name "orders.groovy". Both flags
        // are OR-ed over the whole list instead of stopping at the first match.
        for (TrackedObject iFlowResource : iFlowResources) {
            existResourceWithNewResourceName |= getResourceName(iFlowResource.getName()).equals(createOrAddSharedResourceToIFlowRequest.getNewResourceName());
            iFlowContainsResource |= iFlowResource.getId().equals(resource.getId());
        }

        // A clash is tolerated when the selected resource itself already carries the new name;
        // createOrAddResource then only creates and links the shared resource without creating a
        // resource on CPI. Example: selecting "script/orders.groovy" with new name "orders.groovy"
        // passes, but if another resource had that name the request fails.
        if (existResourceWithNewResourceName && !getResourceName(resource.getName()).equals(createOrAddSharedResourceToIFlowRequest.getNewResourceName())) {
            throw new ApplicationException(String.format("Shared resource with name %s already exist", createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
        }

        // The resource must be among the iFlow's children, so a resource from a different iFlow is
        // rejected even though it passed every check above.
        if (!iFlowContainsResource) {
            throw new ApplicationException(String.format("IFlow %s (%s) doesn't contain resource %s (%s)",
                    iFlow.getName(), iFlow.getId(), resource.getName(), resource.getId()));
        }

        // Stores what later steps need: the agent for synchronization and CPI calls, the iFlow and
        // package names for the synchronization filter, and the group ids that
        // getIFlowAndSharedResourceAndResource uses to look up the newest versions again after
        // synchronization.
        createOrAddSharedResourceToIFlowRequest.setAgent(agent);
        createOrAddSharedResourceToIFlowRequest.setIFlowName(iFlow.getName());
        createOrAddSharedResourceToIFlowRequest.setPackageTechnicalName(iFlow.getSwcName());
        createOrAddSharedResourceToIFlowRequest.setIFlowGroupId(iFlow.getGroupId());
        createOrAddSharedResourceToIFlowRequest.setResourceGroupId(resource.getGroupId());

        // Writes the entry holding the enriched request back to the map so the following steps
        // read the agent, names and group ids set above.
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);
    }

    /**
     * Validates the shared resource and the iFlow selected for shared resource addition, checks resource
     * name conflicts and stores the collected data in the request.
     *
     * @param requestId      id of current request
     * @param organizationId id of active organization
     * @param agentId        id of agent
     */
    public void checkObjectsBeforeSharedResourceAddition(@Header("requestId") String requestId,
                                                         @Header("organizationId") String organizationId,
                                                         @Header("agentId") String agentId) {

        log.debug("#checkObjectsBeforeSharedResourceAddition(String requestId, String organizationId, String agentId): {}, {}, {}", requestId, organizationId, agentId);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();

        // The shared resource and iFlow ids are always required, while the resource id is required
        // only when the shared resource is attached to a resource already present in the iFlow.
        Assert.notNull(createOrAddSharedResourceToIFlowRequest.getSharedResourceId(), "Shared resource id cannot be null");
        Assert.notNull(createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId(), "Integration flow id cannot be null");

        if (createOrAddSharedResourceToIFlowRequest.isAddToExistedResource()) {
            Assert.notNull(createOrAddSharedResourceToIFlowRequest.getResourceId(), "Resource id cannot be null");
        }

        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }

        TrackedObject sharedResource = trackedObjectsMapper.getByIdAndOrganizationId(createOrAddSharedResourceToIFlowRequest.getSharedResourceId(), organizationId);
        // Uses the object's own isSharedResource flag here rather than the shared resource type
        // list used by other checks; a missing object and a non-shared one give the same message.
        if (sharedResource == null || !sharedResource.isSharedResource()) {
            throw new ApplicationException(String.format("Cannot find shared resource by id %s", createOrAddSharedResourceToIFlowRequest.getSharedResourceId()));
        }

        if (sharedResource.getNextVersionId() != null) {
            throw new ApplicationException("Addition shared resource is available only for latest version of shared resource");
        }

        TrackedObject iFlow = trackedObjectsMapper.getByIdAndOrganizationId(createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId(), organizationId);

        if (iFlow == null || !iFlow.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            throw new ApplicationException(String.format("Cannot find iFlow by id %s", createOrAddSharedResourceToIFlowRequest.getIntegrationFlowId()));
        }

        if (iFlow.getNextVersionId() != null) {
            throw new ApplicationException("Addition shared resource is available only for latest version of iFlow");
        }

        // Shared resource and iFlow must come from the same agent, since the resource is later
        // created or changed through that one agent's CPI connection; equals is called on the
        // shared resource's agent id, so that id must not be null.
        if (!sharedResource.getAgentId().equals(iFlow.getAgentId())) {
            throw new ApplicationException("Shared resource and iFlow should belong to the same agent system");
        }

        createOrAddSharedResourceToIFlowRequest.setIFlowName(iFlow.getName());
        createOrAddSharedResourceToIFlowRequest.setPackageTechnicalName(iFlow.getSwcName());
        createOrAddSharedResourceToIFlowRequest.setIFlowGroupId(iFlow.getGroupId());
        createOrAddSharedResourceToIFlowRequest.setSharedResourceGroupId(sharedResource.getGroupId());
        // Addition always uses the shared resource's own name as the resource name in the iFlow;
        // the clash tests below and in createOrAddResource compare iFlow resource names against
        // this value.
        createOrAddSharedResourceToIFlowRequest.setNewResourceName(sharedResource.getName());

        // The clash flag is computed once before branching, because both the existing-resource
        // branch and the new-resource branch need it.
        List<TrackedObject> iFlowResources = cpiObjectService.getAllChildObjects(iFlow.getId(), SetUtils.hashSet(iFlow.getId()), organizationId, false);

        boolean existResourceWithNewResourceName = false;
        for (TrackedObject iFlowResource : iFlowResources) {
            existResourceWithNewResourceName |= getResourceName(iFlowResource.getName()).equals(createOrAddSharedResourceToIFlowRequest.getNewResourceName());
        }

        if (createOrAddSharedResourceToIFlowRequest.isAddToExistedResource()) {
            TrackedObject resource = trackedObjectsMapper.getByIdAndOrganizationId(createOrAddSharedResourceToIFlowRequest.getResourceId(), organizationId);

            if (resource == null) {
                throw new ApplicationException(String.format("Cannot find resource by id %s", createOrAddSharedResourceToIFlowRequest.getResourceId()));
            }

            if (resource.getNextVersionId() != null) {
                throw new ApplicationException("Addition shared resource is available only for latest version of resource");
            }

            // getSharedObjectType maps the target resource's type to its shared counterpart, and
            // the shared resource must be of exactly that type; a shared script cannot, for
            // example, be attached to a resource of another kind.
            if (!sharedResource.getObjectType().equals(TrackedObject.getSharedObjectType(resource.getObjectType()))) {
                throw new ApplicationException("Shared resource and target resource should have same types");
            }

            // Example with shared resource "orders.groovy": target "script/orders.groovy" always
            // passes; target "script/other.groovy" passes only if no iFlow resource is named
            // "orders.groovy", otherwise the user is told to select that resource instead.
            if (!getResourceName(resource.getName()).equals(sharedResource.getName()) && existResourceWithNewResourceName) {
                throw new ApplicationException(String.format("Cannot add shared resource to selected resource. Select resource with name '%s'",
                        createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
            }

            // A target resource that already has a newest-version shared resource parent cannot
            // receive a second one.
            checkIfResourceLinkedWithSharedResource(organizationId, resource);

            // Only this branch records a resource group id. In the new-resource case the field
            // keeps whatever the request held, and when it is null prepareResourcesForLinking
            // looks the created resource up by name instead.
            createOrAddSharedResourceToIFlowRequest.setResourceGroupId(resource.getGroupId());
        } else if (existResourceWithNewResourceName) {
            throw new ApplicationException(String.format("Cannot add shared resource as new resource. Select resource with name '%s'",
                    createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
        }

        createOrAddSharedResourceToIFlowRequest.setAgent(agent);
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);
    }

    /**
     * Creates a request for synchronization of the iFlow and its package on the agent.
     * The synchronization finished event carries the request id, so the result can be matched
     * by {@code processSynchronizationResultOfSharedResourceCreationOrAdditionProcess}.
     *
     * @param requestId                                   id of current request
     * @param destinationRoute                            callback route after synchronization request
     * @param createOrAddSharedResourceToIFlowResultStage stage of the process
     * @return instance of {@link CttSynchronizationRequest} of synchronization
     */
    public CttSynchronizationRequest createSynchronizationRequestForSharedResourceCreationOrAdditionProcess(@Header("requestId") String requestId,
                                                                                                             @Header("destinationRoute") String destinationRoute,
                                                                                                             @Header("createOrAddSharedResourceToIFlowResult") CreateOrAddSharedResourceToIFlowResult.Stage createOrAddSharedResourceToIFlowResultStage) {

        log.debug("createSynchronizationRequestForSharedResourceCreationOrAdditionProcess(String requestId, String destinationRoute, CreateOrAddSharedResourceToIFlowResult.Stage createOrAddSharedResourceToIFlowResultStage):{}, {}, {}", requestId, destinationRoute, createOrAddSharedResourceToIFlowResultStage);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();

        // The filter set below names the iFlow and its package, the objects whose state the later
        // steps read back from the tracked object store.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForCpiIflows();
        synchronizationRequest.setAgentId(createOrAddSharedResourceToIFlowRequest.getAgent().getId());

        // The finished-event headers carry the route to call back and the request id;
        // processSynchronizationResultOfSharedResourceCreationOrAdditionProcess reads the id back
        // from the event to find this entry.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID.name(), requestId);

        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(createOrAddSharedResourceToIFlowRequest.getIFlowName(), TrackedObjectType.CPI_IFLOW);
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(createOrAddSharedResourceToIFlowRequest.getPackageTechnicalName(), TrackedObjectType.PACKAGE);

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);

        // Records the synchronization id as related to this request; the result-processing step
        // adds the same id to the finished list when the event arrives, so both lists can be
        // compared.
        createOrAddSharedResourceToIFlowResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());

        // The stage comes from a header instead of being fixed, so the route decides which stage
        // this synchronization represents.
        createOrAddSharedResourceToIFlowResult.setStage(createOrAddSharedResourceToIFlowResultStage);
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

        return synchronizationRequest;
    }

    /**
     * Registers the finished synchronization in the result of the creation/addition process.
     *
     * @param synchronizationFinishedEvent instance of {@link SynchronizationFinishedEvent}
     * @return instance of {@link CreateOrAddSharedResourceToIFlowResult}
     */
    public CreateOrAddSharedResourceToIFlowResult processSynchronizationResultOfSharedResourceCreationOrAdditionProcess(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResultOfSharedResourceCreationOrAdditionProcess(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        // The request id is taken from the event header set when the synchronization request was
        // built, not from the exchange headers.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID.name());

        // Appends to the entry through the helper with a five-minute wait; its two messages name
        // the lock-timeout and interruption cases, which matters when more than one
        // synchronization finishes for the same request.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                createOrAddSharedResourceToIFlowResultsMap,
                requestId,
                (entry, synchronizedMap) -> {
                    CreateOrAddSharedResourceToIFlowResult resultEntry = entry;
                    resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                    resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);

                    // The changed entry is written back inside the callback, before the helper
                    // returns.
                    createOrAddSharedResourceToIFlowResultsMap.put(resultEntry.getRequestId(), resultEntry);
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for CreateOrAddSharedResourceToIFlowResult %s while processing synchronization result. Time elapsed.", requestId),
                String.format("Interrupted exception occurred while processing synchronization result. CreateOrAddSharedResourceToIFlowResult request id: %s.", requestId)
        );

        // Reads the entry again after the callback so the caller receives it with this event
        // already recorded.
        return createOrAddSharedResourceToIFlowResultsMap.get(requestId);
    }

    /**
     * Creates the shared resource tracked object and/or a new resource in the selected iFlow on CPI
     * based on the shared resource to be replicated.
     *
     * @param requestId      id of current request
     * @param organizationId id of active organization
     * @return true if a new resource has been created in the iFlow
     */
    public boolean createOrAddResource(@Header("requestId") String requestId,
                                       @Header("organizationId") String organizationId) throws IOException {

        log.debug("#createOrAddResource(String requestId, String organizationId): {}, {}", requestId, organizationId);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        // The stage CREATING_RESOURCE is stored before any lookup, so a failure below leaves the
        // entry at this stage until the finish step sets a final one.
        createOrAddSharedResourceToIFlowResult.setStage(CreateOrAddSharedResourceToIFlowResult.Stage.CREATING_RESOURCE);
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();
        // One search by group ids returns the newest undeleted versions of the iFlow, the shared
        // resource and the target resource; any of them is null when not found, which the checks
        // below turn into errors.
        IFlowAndResourceAndSharedResourceDto iFlowAndResourceAndSharedResourceDto = getIFlowAndSharedResourceAndResource(createOrAddSharedResourceToIFlowRequest, organizationId);

        TrackedObject iFlow = iFlowAndResourceAndSharedResourceDto.getIFlow();
        TrackedObject sharedResource = iFlowAndResourceAndSharedResourceDto.getSharedResource();
        TrackedObject resource = iFlowAndResourceAndSharedResourceDto.getResource();

        if (iFlow == null) {
            throw new ApplicationException(String.format("IFlow %s has been deleted", createOrAddSharedResourceToIFlowRequest.getIFlowName()));
        }

        // In the create branch the shared resource does not exist yet, so only the other branches
        // require one here.
        if (!createOrAddSharedResourceToIFlowRequest.isCreateNewResource() && sharedResource == null) {
            throw new ApplicationException(String.format("Cannot find shared resource by group id %s", createOrAddSharedResourceToIFlowRequest.getSharedResourceGroupId()));
        }

        // Both the create branch and the existing-resource branch work from the selected resource,
        // so it must still exist; the new-resource branch does not need it.
        if ((createOrAddSharedResourceToIFlowRequest.isAddToExistedResource() || createOrAddSharedResourceToIFlowRequest.isCreateNewResource()) && resource == null) {
            throw new ApplicationException(String.format("Target resource has been deleted from iFlow %s", createOrAddSharedResourceToIFlowRequest.getIFlowName()));
        }

        // The name clash flag is recomputed from the iFlow's current children instead of reusing
        // the check step's result.
        List<TrackedObject> iFlowResources = cpiObjectService.getAllChildObjects(iFlow.getId(), SetUtils.hashSet(iFlow.getId()), organizationId, false);

        boolean resourceWithNewResourceNameExists = false;
        for (TrackedObject iFlowResource : iFlowResources) {
            resourceWithNewResourceNameExists |= getResourceName(iFlowResource.getName()).equals(createOrAddSharedResourceToIFlowRequest.getNewResourceName());
        }

        if (createOrAddSharedResourceToIFlowRequest.isCreateNewResource()) {
            // onlyLinkResource is true when the selected resource already has the built name, e.g.
            // "script/orders.groovy" with new name "orders.groovy"; then no CPI call is made and
            // the method returns false.
            boolean onlyLinkResource = getResourceName(resource.getName()).equals(createOrAddSharedResourceToIFlowRequest.getNewResourceName());

            if (resourceWithNewResourceNameExists && !onlyLinkResource) {
                throw new ApplicationException("Shared resource already exist");
            }

            // Repeats the check step's test against the current version of the resource before
            // anything is inserted.
            checkIfResourceLinkedWithSharedResource(organizationId, resource);

            TrackedObjectType sharedResourceObjectType = TrackedObject.getSharedObjectType(resource.getObjectType());

            BlobStoreEntry sourceResourcePayload = blobStoreEntryMapper.getByIdAndOrganizationId(resource.getPayloadId(), organizationId);
            if (sourceResourcePayload == null) {
                throw new ApplicationException(String.format("Cannot find payload with id %s", resource.getPayloadId()));
            }

            // The shared resource tracked object is built from the selected resource with the
            // shared counterpart of its type, the new name and the current user's name.
            sharedResource = cpiObjectService.createSharedResourceTrackedObjectFromResource(resource, sharedResourceObjectType,
                    createOrAddSharedResourceToIFlowRequest.getNewResourceName(), userService.retrieveCurrentUserName(false));
            // The source PI object id is set on the deserialized additional data and serialized
            // again, so the stored form holds it when the object is inserted below.
            sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(createOrAddSharedResourceToIFlowRequest.getSourcePiTrackedObjectId());
            sharedResource.serializeAdditionalData();

            // The shared resource points at a new blob entry made by copyBlobStoreEntry from the
            // resource's payload, not at the resource's own entry.
            BlobStoreEntry payloadEntry = BlobStoreEntry.copyBlobStoreEntry(sourceResourcePayload);
            sharedResource.setPayloadId(payloadEntry.getId());

            // The blob entry is inserted before the tracked object that refers to its id.
            blobStoreEntryMapper.insert(payloadEntry);
            trackedObjectsMapper.insert(sharedResource);

            // Stores the new shared resource's group id and writes the entry back, so
            // prepareResourcesForLinking can find the shared resource by group id.
            createOrAddSharedResourceToIFlowRequest.setSharedResourceGroupId(sharedResource.getGroupId());
            createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

            if (!onlyLinkResource) {
                // Creates a resource with the new name in the iFlow on CPI from the selected
                // resource's payload.
                createResource(organizationId, resource.getPayloadId(),
                        createOrAddSharedResourceToIFlowRequest.getAgent(), iFlow.getName(), createOrAddSharedResourceToIFlowRequest.getNewResourceName());

                // Clearing the resource group id makes prepareResourcesForLinking link the newly
                // created iFlow resource, found by name, instead of the originally selected one.
                createOrAddSharedResourceToIFlowRequest.setResourceGroupId(null);
                createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

                // true tells the caller that a resource was created on CPI; false at the end of
                // this branch means only tracked objects were created.
                return true;
            }

            return false;
        } else if (createOrAddSharedResourceToIFlowRequest.isAddToExistedResource()) {
            // The source PI object id is set on the shared resource's additional data and
            // serialized in the same way as in the create branch.
            sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(createOrAddSharedResourceToIFlowRequest.getSourcePiTrackedObjectId());
            sharedResource.serializeAdditionalData();

            // Repeats the check step's test: the target resource must not yet have a shared
            // resource parent.
            checkIfResourceLinkedWithSharedResource(organizationId, resource);

            // Compares the target's name without its leading path segment with the shared resource
            // name, e.g. "script/orders.groovy" becomes "orders.groovy".
            String resourceName = getResourceName(resource.getName());
            if (!resourceName.equals(sharedResource.getName()) && resourceWithNewResourceNameExists) {
                throw new ApplicationException(String.format("Cannot add shared resource to selected resource. Select resource with name '%s'",
                        createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
            }

            // When the names differ, a resource with the shared resource's name is created in the
            // iFlow from the target's payload, and the group id is cleared so the linking step
            // picks that new resource by name. When they already match, nothing is created and the
            // method returns false.
            if (!resourceName.equals(sharedResource.getName())) {
                createResource(organizationId, resource.getPayloadId(),
                        createOrAddSharedResourceToIFlowRequest.getAgent(), iFlow.getName(), createOrAddSharedResourceToIFlowRequest.getNewResourceName());

                createOrAddSharedResourceToIFlowRequest.setResourceGroupId(null);
                createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

                return true;
            }

            return false;
        } else {
            // New-resource branch: the iFlow must not already hold a resource with the shared
            // resource's name.
            if (resourceWithNewResourceNameExists) {
                throw new ApplicationException(String.format("Cannot add shared resource as new resource. Select resource with name '%s'",
                        createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
            }

            // The new iFlow resource is created from the shared resource's own payload, and the
            // request's resource group id, not set by the check step in this case, leads the
            // linking step to find it by name.
            createResource(organizationId, sharedResource.getPayloadId(),
                    createOrAddSharedResourceToIFlowRequest.getAgent(), iFlow.getName(), createOrAddSharedResourceToIFlowRequest.getNewResourceName());

            // This branch always creates a resource on CPI, so it always returns true.
            return true;
        }
    }

    /**
     * Finds the shared resource and the target resource of the iFlow to be linked.
     *
     * @param requestId      id of current request
     * @param organizationId id of organization
     * @return pair of the shared resource and the target resource
     */
    public Pair<TrackedObject, TrackedObject> prepareResourcesForLinking(@Header("requestId") String requestId,
                                                                         @Header("organizationId") String organizationId) {

        log.debug("#prepareResourcesForLinking(String requestId, String organizationId): {}, {}", requestId, organizationId);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        createOrAddSharedResourceToIFlowResult.setStage(CreateOrAddSharedResourceToIFlowResult.Stage.LINKING_OBJECTS);
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();
        IFlowAndResourceAndSharedResourceDto iFlowAndResourceAndSharedResourceDto = getIFlowAndSharedResourceAndResource(createOrAddSharedResourceToIFlowRequest, organizationId);

        TrackedObject sharedResource = iFlowAndResourceAndSharedResourceDto.getSharedResource();
        TrackedObject iFlow = iFlowAndResourceAndSharedResourceDto.getIFlow();
        TrackedObject resource = iFlowAndResourceAndSharedResourceDto.getResource();

        // A shared resource is required here, unlike the start of createOrAddResource, because by
        // this step the create branch has stored the new shared resource's group id.
        if (sharedResource == null) {
            throw new ApplicationException(String.format("Cannot find shared resource by group id %s", createOrAddSharedResourceToIFlowRequest.getSharedResourceGroupId()));
        }

        if (iFlow == null) {
            throw new ApplicationException(String.format("IFlow %s has been deleted", createOrAddSharedResourceToIFlowRequest.getIFlowName()));
        }

        // A set resource group id means an existing resource is linked, so its newest version must
        // still exist.
        if (createOrAddSharedResourceToIFlowRequest.getResourceGroupId() != null && resource == null) {
            throw new ApplicationException(String.format("Target resource has been deleted from iFlow %s", createOrAddSharedResourceToIFlowRequest.getIFlowName()));
        }

        // With no resource group id, the resource to link is the first iFlow child whose name
        // without path segment equals the new name; the loop breaks at the first match.
        if (createOrAddSharedResourceToIFlowRequest.getResourceGroupId() == null) {
            List<TrackedObject> iFlowResources = cpiObjectService.getAllChildObjects(iFlow.getId(), SetUtils.hashSet(iFlow.getId()), organizationId, false);
            for (TrackedObject iFlowResource : iFlowResources) {
                if (createOrAddSharedResourceToIFlowRequest.getNewResourceName().equals(getResourceName(iFlowResource.getName()))) {
                    resource = iFlowResource;
                    break;
                }
            }
            // Failing to find it means the resource created on CPI is not among the iFlow's
            // tracked children.
            if (resource == null) {
                throw new ApplicationException(String.format("Cannot find created resource %s", createOrAddSharedResourceToIFlowRequest.getNewResourceName()));
            }
        }

        // The iFlow id is stored on the result; finishCreateOrAddSharedResourceToIFlowProcess
        // clears it again when the process ends with an error.
        createOrAddSharedResourceToIFlowResult.setIFlowId(iFlow.getId());
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);

        // Left is the shared resource and right the target resource;
        // linkSharedObjectAndTargetResource and synchronizeSharedResourceIfNecessary read the pair
        // in that order.
        return ImmutablePair.of(sharedResource, resource);
    }

    /**
     * Links the shared resource as a parent of the target resource.
     *
     * @param pairOfSharedResourceAndResource instance of {@link Pair}
     */
    @Transactional
    public void linkSharedObjectAndTargetResource(@Body Pair<TrackedObject, TrackedObject> pairOfSharedResourceAndResource) {

        log.debug("#linkSharedObjectAndTargetResource(Pair<TrackedObject, TrackedObject> pairOfSharedResourceAndResource): {}", pairOfSharedResourceAndResource);

        boolean batchMode = false;

        TrackedObject sharedResource = pairOfSharedResourceAndResource.getLeft();
        TrackedObject resource = pairOfSharedResourceAndResource.getRight();

        // Makes the shared resource a parent of the target resource; this link is what
        // checkIfResourceLinkedWithSharedResource, checkObjectsBeforeSharedResourceUpdate and
        // getRelatedIFlows follow later.
        trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), false);
    }

    /**
     * Synchronizes the shared resource if the request asks for it and the target resource
     * has been changed after the shared resource.
     *
     * @param pairOfSharedResourceAndResource instance of {@link Pair}
     * @param requestId                       id of the request
     */
    @Transactional
    public void synchronizeSharedResourceIfNecessary(@Body Pair<TrackedObject, TrackedObject> pairOfSharedResourceAndResource,
                                                     @Header("requestId") String requestId) {

        log.debug("#synchronizeSharedResourceIfNecessary(Pair<TrackedObject, TrackedObject> pairOfSharedResourceAndResource, String requestId): {}, {}", pairOfSharedResourceAndResource, requestId);

        boolean batchMode = false;

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();

        // When the request does not ask for synchronization, the method returns before reading the
        // pair.
        if (!createOrAddSharedResourceToIFlowRequest.isSynchronizeSharedResource()) {
            return;
        }

        TrackedObject sharedResource = pairOfSharedResourceAndResource.getLeft();
        TrackedObject resource = pairOfSharedResourceAndResource.getRight();

        // Synchronizes only when the shared resource's last change is strictly before the
        // resource's; equal dates skip it. Example: shared resource changed at epoch millis 1000
        // and resource at 2000 triggers synchronization, the reverse does not.
        if (sharedResource.getLastChangeDate().before(resource.getLastChangeDate())) {
            try {
                // The license is loaded for the shared resource's organization and passed together
                // with the shared resource to the synchronization.
                ProductLicense productLicense = licensePersistenceService.getProductLicense(sharedResource.getOrganizationId(), batchMode);
                cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, batchMode);
            } catch (IOException ex) {
                // The IOException is wrapped in an ApplicationException with the cause attached,
                // so the failure reaches the route as the same exception type used by the other
                // steps.
                throw new ApplicationException("Can't synchronize shared resource: ", ex);
            }
        }
    }

    /**
     * Finishes the shared resource creation/addition process: fills out the end time, duration,
     * error message and final stage of the result.
     *
     * @param requestId    id of current request
     * @param errorMessage error messages if exist
     */
    public void finishCreateOrAddSharedResourceToIFlowProcess(@Header("requestId") String requestId,
                                                              @Header("errorMessage") String errorMessage) {

        log.debug("#finishCreateOrAddSharedResourceToIFlowProcess(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        var createOrAddSharedResourceToIFlowResultsMap = hazelcastInstance.<String, CreateOrAddSharedResourceToIFlowResult>getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = createOrAddSharedResourceToIFlowResult.getInitialRequest();

        createOrAddSharedResourceToIFlowResult.setFinished(true);
        createOrAddSharedResourceToIFlowResult.setEndTime(new Date());
        // Duration is end minus start in milliseconds; for example start 1000 and end 3500 give
        // 2500.
        createOrAddSharedResourceToIFlowResult.setDuration(createOrAddSharedResourceToIFlowResult.getEndTime().getTime() - createOrAddSharedResourceToIFlowResult.getStartTime().getTime());

        // An empty or null error message counts as success and is stored as null.
        createOrAddSharedResourceToIFlowResult.setErrorMessage(StringUtils.isNotEmpty(errorMessage) ? errorMessage : null);

        // The final stage depends on the mode: the create mode ends as created or creation failed,
        // while both addition modes end as linked or appending failed.
        if (createOrAddSharedResourceToIFlowRequest.isCreateNewResource()) {
            createOrAddSharedResourceToIFlowResult.setStage(StringUtils.isNotEmpty(errorMessage) ?
                    CreateOrAddSharedResourceToIFlowResult.Stage.CREATION_OF_SHARED_RESOURCE_FAILED :
                    CreateOrAddSharedResourceToIFlowResult.Stage.SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY
            );
        } else {
            createOrAddSharedResourceToIFlowResult.setStage(StringUtils.isNotEmpty(errorMessage) ?
                    CreateOrAddSharedResourceToIFlowResult.Stage.APPENDING_OF_SHARED_RESOURCE_FAILED :
                    CreateOrAddSharedResourceToIFlowResult.Stage.SHARED_RESOURCE_IS_LINKED_SUCCESSFULLY
            );
        }

        if (StringUtils.isNotEmpty(errorMessage)) {
            // On failure the iFlow id recorded by prepareResourcesForLinking is cleared.
            createOrAddSharedResourceToIFlowResult.setIFlowId(null);
        }

        // The finished entry stays in the map after this put.
        createOrAddSharedResourceToIFlowResultsMap.put(requestId, createOrAddSharedResourceToIFlowResult);
    }

    /**
     * Registers a new shared resource update process in the distributed results map.
     *
     * @param requestId                   id of current request
     * @param organizationId              id of active organization
     * @param updateSharedResourceRequest objects and properties related to shared resource updating
     */
    public void registerUpdateSharedResourceProcess(@Header("requestId") String requestId,
                                                    @Header("organizationId") String organizationId,
                                                    @Body UpdateSharedResourceRequest updateSharedResourceRequest) {

        log.debug("#registerUpdateSharedResourceProcess(String requestId, String organizationId, UpdateSharedResourceRequest updateSharedResourceRequest): {}, {}, {}", requestId, organizationId, updateSharedResourceRequest);

        // Same start as the creation process, but in the separate update map, with its own result
        // type and stage.
        UpdateSharedResourceResult updateSharedResourceResult = new UpdateSharedResourceResult(requestId, organizationId);
        updateSharedResourceResult.setInitialRequest(updateSharedResourceRequest);
        updateSharedResourceResult.setStage(UpdateSharedResourceResult.Stage.PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");
        updateSharedResourceResultsMap.put(requestId, updateSharedResourceResult);
    }

    /**
     * Validates the selected resource, finds the iFlow and the shared resource it is linked with
     * and stores the collected data in the request.
     *
     * @param requestId      id of current request
     * @param organizationId id of active organization
     * @param agentId        id of agent
     */
    public void checkObjectsBeforeSharedResourceUpdate(@Header("requestId") String requestId,
                                                       @Header("organizationId") String organizationId,
                                                       @Header("agentId") String agentId) {

        log.debug("#checkObjectsBeforeSharedResourceUpdate(String requestId, String organizationId, String agentId): {}, {}, {}", requestId, organizationId, agentId);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");

        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);
        UpdateSharedResourceRequest updateSharedResourceRequest = updateSharedResourceResult.getInitialRequest();

        // Only the resource id is required; the iFlow and the shared resource are derived from the
        // resource's parent links below.
        Assert.notNull(updateSharedResourceRequest.getResourceId(), "Resource Id cannot be null");

        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }
        updateSharedResourceRequest.setAgent(agent);

        TrackedObject resource = trackedObjectsMapper.getByIdAndOrganizationId(updateSharedResourceRequest.getResourceId(), organizationId);
        if (resource == null) {
            throw new ApplicationException(String.format("Cannot find resource by id %s", updateSharedResourceRequest.getResourceId()));
        }

        if (resource.getNextVersionId() != null) {
            throw new ApplicationException("Updating resource is available only for latest version of resource");
        }

        // Parents of the resource are limited to this agent, undeleted objects and newest versions
        // before being classified.
        List<String> parentObjectIds = trackedObjectsMapper.getAllParentLinksByObjectId(resource.getId());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(parentObjectIds);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> parentObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        TrackedObject iFlow = null;
        TrackedObject sharedResource = null;
        // Every parent must be either an iFlow or a shared resource, and any other type aborts the
        // update. If several parents share one type, the one later in the list is kept.
        for (TrackedObject trackedObject : parentObjects) {
            if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                iFlow = trackedObject;
                continue;
            }

            if (TrackedObjectType.getCpiSharedResourceTypes().contains(trackedObject.getObjectType())) {
                sharedResource = trackedObject;
                continue;
            }

            throw new ApplicationException(String.format("Tracked object with unexpected object type %s has been found during updating shared resource", trackedObject.getObjectType()));
        }

        // Both parents are needed: the iFlow names the synchronization filter, and the shared
        // resource supplies the content to copy.
        if (iFlow == null) {
            throw new ApplicationException("Cannot find iFlow related with selected resource");
        }

        if (sharedResource == null) {
            throw new ApplicationException("Cannot find shared resource related with selected resource");
        }

        updateSharedResourceRequest.setIFlowName(iFlow.getName());
        updateSharedResourceRequest.setPackageTechnicalName(iFlow.getSwcName());
        // Group ids are stored so updateResource can look up the newest versions again after
        // synchronization.
        updateSharedResourceRequest.setResourceGroupId(resource.getGroupId());
        updateSharedResourceRequest.setSharedResourceGroupId(sharedResource.getGroupId());
        updateSharedResourceRequest.setAgent(agent);

        updateSharedResourceResultsMap.put(requestId, updateSharedResourceResult);
    }

    /**
     * Creates a request for synchronization of the iFlow and its package on the agent.
     *
     * @param requestId                       id of current request
     * @param destinationRoute                callback route after synchronization request
     * @param updateSharedResourceResultStage stage of the process
     * @return instance of {@link CttSynchronizationRequest} of synchronization
     */
    public CttSynchronizationRequest createSynchronizationRequestForSharedResourceUpdateProcess(@Header("requestId") String requestId,
                                                                                                @Header("destinationRoute") String destinationRoute,
                                                                                                @Header("updateSharedResourceResultStage") UpdateSharedResourceResult.Stage updateSharedResourceResultStage) {

        log.debug("createSynchronizationRequestForSharedResourceUpdateProcess(String requestId, String destinationRoute, UpdateSharedResourceResult.Stage updateSharedResourceResultStage):{}, {}, {}",
                requestId, destinationRoute, updateSharedResourceResultStage);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");

        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);
        UpdateSharedResourceRequest updateSharedResourceRequest = updateSharedResourceResult.getInitialRequest();
        // Built as in the creation process: one synchronization for the iFlow and its package on
        // the request's agent.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForCpiIflows();
        synchronizationRequest.setAgentId(updateSharedResourceRequest.getAgent().getId());

        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        // The request id goes under the same header key that the creation and addition process
        // uses, and processSynchronizationResultOfSharedResourceUpdateProcess reads it from that
        // key.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID.name(), requestId);

        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(updateSharedResourceRequest.getIFlowName(), TrackedObjectType.CPI_IFLOW);
        cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(updateSharedResourceRequest.getPackageTechnicalName(), TrackedObjectType.PACKAGE);

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);

        // Records the synchronization id as related to this update; the result-processing step
        // adds it to the finished list.
        updateSharedResourceResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());

        updateSharedResourceResult.setStage(updateSharedResourceResultStage);
        updateSharedResourceResultsMap.put(requestId, updateSharedResourceResult);

        return synchronizationRequest;
    }

    /**
     * Registers the finished synchronization in the result of the update process.
     *
     * @param synchronizationFinishedEvent instance of {@link SynchronizationFinishedEvent}
     * @return instance of {@link UpdateSharedResourceResult}
     */
    public UpdateSharedResourceResult processSynchronizationResultOfSharedResourceUpdateProcess(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {

        log.debug("#processSynchronizationResultOfSharedResourceUpdateProcess(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");

        // The request id is read from the same header key that
        // createSynchronizationRequestForSharedResourceUpdateProcess wrote.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID.name());

        // Appends the finished synchronization under the helper with a five-minute wait, as in the
        // creation process.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                updateSharedResourceResultsMap,
                requestId,
                (entry, synchronizedMap) -> {
                    UpdateSharedResourceResult resultEntry = entry;
                    resultEntry.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                    resultEntry.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);

                    updateSharedResourceResultsMap.put(resultEntry.getRequestId(), resultEntry);
                },
                5L,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for AddSharedResourceToIFlowResult %s while processing synchronization result. Time elapsed.", requestId),
                String.format("Interrupted exception occurred while processing synchronization result. AddSharedResourceToIFlowResult request id: %s.", requestId)
        );

        // Reads the entry again so the caller receives it with the event recorded.
        return updateSharedResourceResultsMap.get(requestId);
    }

    /**
     * Replaces the content of the resource in the iFlow on CPI with the content of the shared resource
     * if they differ.
     *
     * @param requestId      id of current request
     * @param organizationId id of active organization
     * @return true if the resource has been updated
     */
    public boolean updateResource(@Header("requestId") String requestId,
                                  @Header("organizationId") String organizationId) throws IOException {

        log.debug("#updateResource(String requestId, String organizationId): {}, {}", requestId, organizationId);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");

        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);
        // UPDATING_RESOURCE is stored first, so a failure below leaves this stage until the finish
        // step replaces it.
        updateSharedResourceResult.setStage(UpdateSharedResourceResult.Stage.UPDATING_RESOURCE);
        updateSharedResourceResultsMap.put(requestId, updateSharedResourceResult);

        UpdateSharedResourceRequest updateSharedResourceRequest = updateSharedResourceResult.getInitialRequest();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(updateSharedResourceRequest.getAgent().getId());
        // One search by both group ids returns the newest undeleted versions; each object is then
        // classified by type, and any other type aborts.
        trackedObjectSearchCriteria.setGroupIds(Arrays.asList(updateSharedResourceRequest.getSharedResourceGroupId(), updateSharedResourceRequest.getResourceGroupId()));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        TrackedObject sharedResource = null;
        TrackedObject resource = null;
        for (TrackedObject trackedObject : trackedObjects) {
            if (TrackedObjectType.getCpiIFlowResourceTypes().contains(trackedObject.getObjectType())) {
                resource = trackedObject;
                continue;
            }

            if (TrackedObjectType.getCpiSharedResourceTypes().contains(trackedObject.getObjectType())) {
                sharedResource = trackedObject;
                continue;
            }

            throw new ApplicationException(String.format("Tracked object with unexpected object type %s has been found during updating resource for iFlow", trackedObject.getObjectType()));
        }

        if (sharedResource == null) {
            throw new ApplicationException(String.format("Cannot find shared resource by group id %s", updateSharedResourceRequest.getSharedResourceGroupId()));
        }

        if (resource == null) {
            throw new ApplicationException("Resource has been deleted");
        }

        // Both payloads must exist; a missing blob entry aborts before anything is sent to CPI.
        BlobStoreEntry resourcePayload = blobStoreEntryMapper.getByIdAndOrganizationId(resource.getPayloadId(), organizationId);
        if (resourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find resource payload by id %s", resource.getPayloadId()));
        }

        BlobStoreEntry sharedResourcePayload = blobStoreEntryMapper.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId);
        if (sharedResourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find shared resource payload by id %s", sharedResource.getPayloadId()));
        }

        // Both payloads are decompressed first, so the comparison and the upload below use the
        // decompressed bytes.
        sharedResourcePayload.decompress();
        resourcePayload.decompress();

        // Arrays.equals compares the byte arrays element by element; identical content skips the
        // CPI call and the method returns false.
        boolean needUpdatingResource = !Arrays.equals(sharedResourcePayload.getPayload(), resourcePayload.getPayload());

        if (needUpdatingResource) {
            // Standard base64 of the shared resource's bytes, e.g. the bytes of "abc" become
            // "YWJj".
            String base64ResourceContent = new String(
                    Base64Utils.encode(sharedResourcePayload.getPayload()),
                    StandardCharsets.UTF_8
            );

            // The resource keeps its name without path segment, and the extension comes from the
            // resource's own payload, while the content comes from the shared resource.
            iFlowResourcesClient.updateIFlowResource(requestContextCreationService.createRequestContext(updateSharedResourceRequest.getAgent()),
                    updateSharedResourceRequest.getIFlowName(), getResourceName(resource.getName()), resourcePayload.determineExtension(),
                    base64ResourceContent);
        }

        return needUpdatingResource;
    }

    /**
     * Finishes the shared resource update process: fills out the end time, duration, messages
     * and final stage of the result.
     *
     * @param requestId    id of current request
     * @param errorMessage error messages if exist
     * @param infoMessage  info message if exist
     */
    public void finishUpdateSharedResourceProcess(@Header("requestId") String requestId,
                                                  @Header("errorMessage") String errorMessage,
                                                  @Header("infoMessage") String infoMessage) {

        log.debug("#finishUpdateSharedResourceProcess(String requestId, String errorMessage, String infoMessage): {}, {}, {}", requestId, errorMessage, infoMessage);

        var updateSharedResourceResultsMap = hazelcastInstance.<String, UpdateSharedResourceResult>getMap("updateSharedResourceResultsMap");

        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);

        updateSharedResourceResult.setFinished(true);
        updateSharedResourceResult.setEndTime(new Date());
        // Duration in milliseconds, end minus start, as in the creation process.
        updateSharedResourceResult.setDuration(updateSharedResourceResult.getEndTime().getTime() - updateSharedResourceResult.getStartTime().getTime());

        // Empty strings are stored as null, so only non-empty messages appear on the result.
        updateSharedResourceResult.setInfoMessage(StringUtils.isNotEmpty(infoMessage) ? infoMessage : null);
        updateSharedResourceResult.setErrorMessage(StringUtils.isNotEmpty(errorMessage) ? errorMessage : null);

            // Any non-empty error message makes the final stage UPDATING_RESOURCE_FAILED;
            // otherwise it is RESOURCE_IS_UPDATED_SUCCESSFULLY.
            updateSharedResourceResult.setStage(StringUtils.isNotEmpty(errorMessage) ?
                    UpdateSharedResourceResult.Stage.UPDATING_RESOURCE_FAILED :
                    UpdateSharedResourceResult.Stage.RESOURCE_IS_UPDATED_SUCCESSFULLY
            );

        updateSharedResourceResultsMap.put(requestId, updateSharedResourceResult);
    }

    /**
     * Finds iFlows through two link hops: the shared resource's children, then those children's
     * parents. Example: shared resource S has children R1 and R2, R1's parents are S and F1, R2's
     * are S and F2, so F1 and F2 come back, while S is dropped by the iFlow type filter.
     */
    public List<TrackedObject> getRelatedIFlows(String sharedResourceId, String organizationId) {
        log.debug("#getRelatedIFlows(String sharedResourceId, String organizationId): {}, {}", sharedResourceId, organizationId);

        TrackedObject sharedResourceTrackedObject = trackedObjectsMapper.getByIdAndOrganizationId(sharedResourceId, organizationId);

        if (sharedResourceTrackedObject == null) {
            throw new ApplicationException(String.format("Cannot find Tracked Object by id %s", sharedResourceId));
        }

        // Only objects of a shared resource type can be asked for related iFlows.
        if (!TrackedObjectType.getCpiSharedResourceTypes().contains(sharedResourceTrackedObject.getObjectType())) {
            throw new ApplicationException(String.format("Getting related IFLows is not available for object type %s", sharedResourceTrackedObject.getObjectType()));
        }

        List<String> childObjectIds = trackedObjectsMapper.getAllChildLinksByObjectId(sharedResourceTrackedObject.getId());
        // A set, so an iFlow reached through several children is searched for only once.
        Set<String> parentIdsOfChildObjects = new HashSet<>();

        for (String childObjectId : childObjectIds) {
            parentIdsOfChildObjects.addAll(trackedObjectsMapper.getAllParentLinksByObjectId(childObjectId));
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(parentIdsOfChildObjects));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
    }

    /**
     * Sets the source PI tracked object id of the latest version of the shared resource.
     *
     * @param sharedResourceGroupId   group id of the shared resource
     * @param sourcePiTrackedObjectId id of the source PI tracked object
     * @param organizationId          organization id
     */
    @Transactional
    public void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId) {
        log.debug("#updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId): {}, {}, {}",
                sharedResourceGroupId, sourcePiTrackedObjectId, organizationId);

        boolean batchMode = false;

        // The group id leads to the newest version, so the id is written on that version only.
        TrackedObject sharedResource = trackedObjectsUtilsService.getLastVersionOfObjectByGroupId(sharedResourceGroupId, organizationId);
        // The id is set on the deserialized additional data and serialized again before the
        // update, so the stored form carries it.
        sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
        sharedResource.serializeAdditionalData();

        trackedObjectDao.update(sharedResource, batchMode);
    }

    // strips the leading path segment (everything up to the first '/') from the name
    private String getResourceName(String name) {
        // A name without any slash is returned unchanged; with a slash, everything up to and
        // including the first one is removed, e.g. "script/orders.groovy" becomes "orders.groovy".
        // A null name throws a NullPointerException.
        return name.replaceAll("[^/]*/(.*)", "$1");
    }

    /**
     * Reloads the newest undeleted versions of the iFlow, shared resource and, if known, target
     * resource by their group ids on the request's agent, and sorts them by type into the DTO.
     * Fields left null mean the object was not found, and each caller decides which of them are
     * required.
     */
    private IFlowAndResourceAndSharedResourceDto getIFlowAndSharedResourceAndResource(
            CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest, String organizationId) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(createOrAddSharedResourceToIFlowRequest.getAgent().getId());

        List<String> groupIds = new ArrayList<>();
        // The shared resource and iFlow group ids are always added; the resource group id only
        // when set, since it is null after a resource was created on CPI.
        groupIds.add(createOrAddSharedResourceToIFlowRequest.getSharedResourceGroupId());
        groupIds.add(createOrAddSharedResourceToIFlowRequest.getIFlowGroupId());
        if (createOrAddSharedResourceToIFlowRequest.getResourceGroupId() != null) {
            groupIds.add(createOrAddSharedResourceToIFlowRequest.getResourceGroupId());
        }
        trackedObjectSearchCriteria.setGroupIds(groupIds);

        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        IFlowAndResourceAndSharedResourceDto iFlowAndResourceAndSharedResourceDto = new IFlowAndResourceAndSharedResourceDto();

        // Objects are classified by type; a second object of the same kind replaces the first in
        // the DTO.
        for (TrackedObject trackedObject : trackedObjects) {
            TrackedObjectType objectType = trackedObject.getObjectType();

            if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
                iFlowAndResourceAndSharedResourceDto.setIFlow(trackedObject);
                continue;
            }

            if (TrackedObjectType.getCpiIFlowResourceTypes().contains(objectType)) {
                iFlowAndResourceAndSharedResourceDto.setResource(trackedObject);
                continue;
            }

            if (TrackedObjectType.getCpiSharedResourceTypes().contains(objectType)) {
                iFlowAndResourceAndSharedResourceDto.setSharedResource(trackedObject);
                continue;
            }

            // Any object outside the three kinds aborts the whole step.
            throw new ApplicationException(String.format("Tracked object with unexpected object type %s has been found during addition shared resource to iFlow", objectType));
        }

        return iFlowAndResourceAndSharedResourceDto;
    }

    /**
     * Throws when any newest-version parent of the resource has a shared resource type, meaning
     * the resource is already linked to a shared resource; an empty result lets the caller
     * continue.
     */
    private void checkIfResourceLinkedWithSharedResource(String organizationId, TrackedObject resource) {
        List<String> parentObjectsIds = trackedObjectsMapper.getAllParentLinksByObjectId(resource.getId());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(parentObjectsIds);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        if (CollectionUtils.isNotEmpty(sharedResources)) {
            throw new ApplicationException(String.format("Resource %s (%s) already linked with shared resource", resource.getName(), resource.getId()));
        }
    }

    /**
     * Loads a payload, decompresses it and creates a resource in the named iFlow on CPI with the
     * given name, the extension determined from the payload and the content as base64.
     */
    private void createResource(String organizationId, String payloadId,
                                Agent agent, String iFlowName, String newResourceName) throws IOException {
        BlobStoreEntry payload = blobStoreEntryMapper.getByIdAndOrganizationId(payloadId, organizationId);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        // Decompression comes before encoding, so CPI receives the plain content.
        payload.decompress();

        String base64ResourceContent = new String(
                Base64Utils.encode(payload.getPayload()),
                StandardCharsets.UTF_8
        );

        // The request context is built for the given agent, so the resource is created on that
        // agent's CPI system.
        iFlowResourcesClient.createResourceForIFlow(requestContextCreationService.createRequestContext(agent),
                iFlowName,
                newResourceName,
                payload.determineExtension(),
                base64ResourceContent
        );
    }
}
