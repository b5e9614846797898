/*
 * Keeps CPI shared resources in step with the resources linked beneath them, marks resources as
 * matching or not matching their shared resource, removes such links, renders an iFlow as
 * simplified XML through an XSLT stylesheet, and lists CPI package names for an agent.
 * Parent/child relations are read and written as links through trackedObjectDao and
 * trackedObjectsUtilsService, and content through blobStoreEntryDao. Payloads are decompressed
 * before they are compared byte for byte with Arrays.equals, so any difference in bytes counts as
 * a change. The DAOs, agentDao and requestContextCreationService used here are fields inherited
 * from TrackedObjectsService.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.XsltUtils;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.CpiPackagesFilterService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service bean; it adds CPI-specific behaviour on top of the generic tracked-object
 * versioning inherited from TrackedObjectsService.
 */
@Service
public class CpiObjectService extends TrackedObjectsService implements CpiObjectServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(CpiObjectService.class);

    /**
     * Remote client used only by getAllPackageNames to fetch the packages that currently exist on
     * the CPI tenant.
     */
    private final IntegrationPackageClient integrationPackageClient;
    /**
     * Creates parent-to-child links between tracked objects; used by every method here that adds
     * links.
     */
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    /**
     * Decides which package technical names getAllPackageNames leaves out of its result.
     */
    private final CpiPackagesFilterService cpiPackagesFilterService;
    /**
     * XSLT stylesheet loaded from the classpath; simplifyIFlow opens a new input stream on it for
     * each call and closes it when done.
     */
    private final Resource stylesheetForSimplifyingIFlowResource;

    public CpiObjectService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketDao ticketDao,
        AgentDao agentDao,
        TagDao tagDao,
        LicenseService licenseService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        UserService userService,
        LandscapeService landscapeService,
        LandscapeSearchService landscapeSearchService,
        RequestContextCreationService requestContextCreationService,
        IntegrationPackageClient integrationPackageClient,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        CpiPackagesFilterService cpiPackagesFilterService,
        @Value("classpath:StylesheetForSimplifyingIFlow.xsl") Resource stylesheetForSimplifyingIFlowResource
    ) {
        // The shared DAOs and services go to the superclass, which holds them as fields that this
        // class reads directly.
        super(trackedObjectDao, blobStoreEntryDao, ticketDao, agentDao, tagDao, licenseService, trackedObjectDeletionService, userService, landscapeService, landscapeSearchService, requestContextCreationService);

        this.integrationPackageClient = integrationPackageClient;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
        this.stylesheetForSimplifyingIFlowResource = stylesheetForSimplifyingIFlowResource;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
    }

    /**
     * Brings a shared resource up to the newest content among its linked resources. It takes the
     * groups of the currently linked children and finds the last object of each group. If the
     * newest of those already has the same bytes, it only moves the links onto those last objects.
     * Otherwise it stores a new shared-resource version with a copy of that payload and links it.
     * Throws ApplicationException when either payload is missing.
     */
    @Transactional
    public void synchronizeSharedResource(TrackedObject sharedResource, ProductLicense productLicense, boolean batchMode) throws IOException, LicenseException {
        log.debug("#synchronizeSharedResource(TrackedObject sharedResource): {}", sharedResource);

        // Ids of every object the shared resource is a parent of. These may be older versions,
        // which is why their groups are collected next.
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sharedResource.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(resourceIds);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Set<String> groupIds = Utils.getValuesSet(resources, TrackedObject::getGroupId);

        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sharedResource.getOrganizationId());
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        // Search again by group and keep only the last object of each group, so that links end up
        // pointing at current versions.
        resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // The first element is read without a check, so this method needs the search to return at
        // least one object.
        TrackedObject latestVersionResource = resources.get(0);
        for (TrackedObject resource : resources) {
            // The comparison is strict, so on equal dates the earlier element in the list wins.
            // For example, with 10:00, 12:00 and 12:00 the first 12:00 object is chosen.
            if (resource.getLastChangeDate().after(latestVersionResource.getLastChangeDate())) {
                latestVersionResource = resource;
            }
        }

        BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(latestVersionResource.getPayloadId(), sharedResource.getOrganizationId(), batchMode);
        if (resourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", latestVersionResource.getPayloadId()));
        }

        BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), sharedResource.getOrganizationId(), batchMode);
        if (sharedResourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
        }

        // Both payloads are decompressed in place so that the comparison below works on raw
        // content and not on compressed bytes.
        resourcePayload.decompress();
        sharedResourcePayload.decompress();

        if (Arrays.equals(resourcePayload.getPayload(), sharedResourcePayload.getPayload())) {
            // The content already matches. All links from this shared resource are dropped and
            // rebuilt to the last version of each group, which moves links that pointed at older
            // resource versions.
            trackedObjectDao.deleteTrackedObjectLinksByParentIds(Collections.singletonList(sharedResource.getId()), batchMode);
            for (TrackedObject resource : resources) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), batchMode);
            }
            log.info("Shared resource has actual state.");
            return;
        }

        // Builds the next shared-resource version from the newest resource, keeping the old type
        // and name. The change is attributed to "SYSTEM".
        TrackedObject newVersionSharedResource = createSharedResourceTrackedObjectFromResource(
                latestVersionResource,
                sharedResource.getObjectType(),
                sharedResource.getName(),
                "SYSTEM"
        );

        sharedResourcePayload = BlobStoreEntry.copyBlobStoreEntry(resourcePayload);
        resourcePayload.clearPayload();
        // The new version points at the copied blob entry, not at the resource's own entry.
        newVersionSharedResource.setPayloadId(sharedResourcePayload.getId());
        // createSharedResourceTrackedObjectFromResource copies only the system id into fresh
        // additional data. The source PI tracked object id is therefore carried over from the
        // previous version here.
        newVersionSharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(sharedResource.getDeserializedAdditionalData().getSourcePiTrackedObjectId());

        // Stores the new version with its payload and links it to the previous one, under the
        // given license. No ticket is passed.
        createNewVersionAndUpdatePrevious(sharedResource, newVersionSharedResource, sharedResourcePayload, null, productLicense, batchMode);

        // Links the new version to the last version of each resource group, like the relinking
        // branch above.
        for (TrackedObject resource : resources) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(newVersionSharedResource.getId(), resource.getId(), batchMode);
        }
    }

    /**
     * Sets the up-to-date flag on each child already held in sharedResource.getChildObjects(); it
     * does not load the children. Each child's flag is true only when its decompressed payload
     * equals the shared resource's decompressed payload. Objects that are not shared resources are
     * left untouched. A missing payload throws ApplicationException, and an IOException is wrapped
     * in one.
     */
    public void fillUpToDateFlagForResourcesRelatedToSharedResource(TrackedObject sharedResource, String organizationId) {
        log.debug("#fillUpToDateFlagForResourcesRelatedToSharedResource(TrackedObject sharedResource, String organizationId): {}, {}", sharedResource, organizationId);

        if (!sharedResource.isSharedResource()) {
            return;
        }
        try {
            BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId);
            if (sharedResourcePayload == null) {
                throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
            }
            // Decompressed once, outside the loop, because every child is compared against these
            // same bytes.
            sharedResourcePayload.decompress();
            for (TrackedObject resource : sharedResource.getChildObjects()) {

                BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(resource.getPayloadId(), organizationId);
                if (resourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", resource.getPayloadId()));
                }
                resourcePayload.decompress();

                resource.setIsUpToDateWithSourceObjectState(
                    Arrays.equals(sharedResourcePayload.getPayload(), resourcePayload.getPayload())
                );
            }
        } catch (IOException ex) {
            throw new ApplicationException("Error occurred while filling up-to-date identifier for shared resources: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * For each iFlow resource that has at least one parent link, finds a shared resource of the
     * same agent among those parents. It then fills in the resource's shared-resource id and name
     * and whether its payload matches that shared resource. The resources come from
     * iFlow.getChildObjects(), which the caller must have filled. Objects other than CPI_IFLOW are
     * returned unchanged.
     */
    public void fillSharedResourceInformationForIFlowResources(TrackedObject iFlow, String organizationId) {
        log.debug("#fillSharedResourceInformationForIFlowResources(TrackedObject sharedResource, String organizationId): {}, {}", iFlow, organizationId);

        if (!iFlow.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            return;
        }

        // Gathers parent ids from all resources so that one search resolves them all, instead of
        // one search per resource.
        Set<String> allParentObjectIds = new HashSet<>();
        Map<TrackedObject, Set<String>> resourceToSharedResourceIdsMap = new HashMap<>();
        for (TrackedObject childObject : iFlow.getChildObjects()) {
            // Only resource-type children are checked. Resources with no parent links are left out
            // of the map and keep their fields unset.
            if (TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                Set<String> parentObjectIds = new HashSet<>(trackedObjectDao.getAllParentLinksByObjectId(childObject.getId()));
                if (CollectionUtils.isNotEmpty(parentObjectIds)) {
                    allParentObjectIds.addAll(parentObjectIds);
                    resourceToSharedResourceIdsMap.put(childObject, parentObjectIds);
                }
            }
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(iFlow.getAgentId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(allParentObjectIds));
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        // Parent ids can belong to other kinds of objects. Restricting to shared-resource types
        // and to the iFlow's agent keeps only relevant parents.
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        // One object per group is kept as chosen by findLastTrackedObjectInEachGroup, so a parent
        // id dropped here matches nothing below.
        sharedResources = findLastTrackedObjectInEachGroup(sharedResources);
        Map<String, TrackedObject> sharedResourceIdToSharedResourceMap = Utils.buildIdToObjectMap(sharedResources, AbstractEntity::getId);
        try {
            for (Map.Entry<TrackedObject, Set<String>> resourceToParentObjectIdsEntry : resourceToSharedResourceIdsMap.entrySet()) {
                TrackedObject sharedResource = null;
                // The loop does not stop at the first match. When several parent ids are shared
                // resources, the one seen last wins, and the iteration order of a HashSet is not
                // fixed.
                for (String parentId : resourceToParentObjectIdsEntry.getValue()) {
                    if (sharedResourceIdToSharedResourceMap.containsKey(parentId)) {
                        sharedResource = sharedResourceIdToSharedResourceMap.get(parentId);
                    }
                }

                // None of this resource's parents is a matching shared resource, so its
                // shared-resource fields stay unset.
                if (sharedResource == null) {
                    continue;
                }

                resourceToParentObjectIdsEntry.getKey().setSharedResourceId(sharedResource.getId());
                resourceToParentObjectIdsEntry.getKey().setSharedResourceName(sharedResource.getName());

                BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(resourceToParentObjectIdsEntry.getKey().getPayloadId(), organizationId);
                if (resourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", resourceToParentObjectIdsEntry.getKey().getPayloadId()));
                }
                resourcePayload.decompress();

                BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId);
                if (sharedResourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
                }
                sharedResourcePayload.decompress();
                // The flag is true only when both decompressed payloads are byte-identical.
                resourceToParentObjectIdsEntry.getKey().setIsUpToDateWithSourceObjectState(
                    Arrays.equals(sharedResourcePayload.getPayload(), resourcePayload.getPayload())
                );
            }
        } catch (IOException ex) {
            throw new ApplicationException("Error occurred while filling up-to-date identifier for shared resources: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Collects all descendant objects of the given object and keeps only those of iFlow resource
     * types. The set passed in starts with the object's own id.
     */
    public List<TrackedObject> getIFlowResources(String objectId, String organizationId) {
        log.debug("#getIFlowResources(String objectId, String organizationId):{}, {}", objectId, organizationId);

        List<TrackedObject> childObjects = getAllChildObjects(objectId, SetUtils.hashSet(objectId), organizationId, false);
        return ListUtils.select(
                childObjects,
                childObject -> TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())
        );
    }

    /**
     * Returns the resources linked under an object that can have resources; any other type gets an
     * IllegalArgumentException. iFlow configuration types are excluded. With selectOnlyLastObjects
     * the database search keeps only last objects. Otherwise all linked objects are fetched and
     * then reduced to one per group in memory.
     */
    public List<TrackedObject> getResourceTrackedObjects(TrackedObject trackedObject, boolean selectOnlyLastObjects, boolean batchMode) {
        if (!TrackedObjectType.getCpiObjectWithResourcesTypes().contains(trackedObject.getObjectType())) {
            throw new IllegalArgumentException(String.format("Couldn't get resource tracked objects for %s object!", trackedObject.getObjectType()));
        }

        // The link lookup does not take batchMode, unlike the search below.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId());
        // Returns a new mutable list without running a search when nothing is linked.
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiResourceTypesExceptIFlowConfiguration());
        if (selectOnlyLastObjects) {
            trackedObjectSearchCriteria.setIsLastObjects(true);
        }

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (!selectOnlyLastObjects) {
            trackedObjects = findLastTrackedObjectInEachGroup(trackedObjects);
        }
        return trackedObjects;
    }

    /**
     * Removes the links between a resource's versions and the shared resource it belongs to, so
     * that later synchronization no longer touches it. Only the latest version of a resource may
     * be detached. The parent lookup uses the links of that given version only. The batch session
     * is opened first, before any lookups.
     */
    @Transactional
    public void detachResourceFromSharedResource(String resourceId, String organizationId) {
        log.debug("#detachResourceFromSharedResource(String resourceId, String organizationId): {}, {}", resourceId, organizationId);

        trackedObjectDao.initBatchSession();

        Assert.notNull(resourceId, "Resource id cannot be null");

        TrackedObject resource = trackedObjectDao.getByIdAndOrganizationId(resourceId, organizationId);
        if (resource == null) {
            throw new ApplicationException(String.format("Cannot find resource by id %s", resourceId));
        }

        // A set next-version id means this is not the latest version.
        if (resource.getNextVersionId() != null) {
            throw new ApplicationException("Detach shared resource operation is availabe only for latest version of resource");
        }


        // Loads every version in the resource's group, across this agent, so that links from the
        // shared resource to older versions are removed as well.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(resource.getAgentId());
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(resource.getGroupId()));
        List<TrackedObject> resourceVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        Set<String> resourceVersionsIds = Utils.getValuesSet(resourceVersions, AbstractEntity::getId);

        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectDao.getAllParentLinksByObjectId(resourceId));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        // No current shared-resource parent is left, so the detach is reported as already done.
        if (CollectionUtils.isEmpty(sharedResources)) {
            throw new ApplicationException("Shared resource has been already detached");
        }

        // Only the first shared resource found is processed. Links from any other matching shared
        // resource remain.
        TrackedObject sharedResource = sharedResources.get(0);
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId());
        for (String childResourceId : resourceIds) {
            // Only links to versions of this resource are deleted. Links to other resources under
            // the same shared resource are kept.
            if (resourceVersionsIds.contains(childResourceId)) {
                trackedObjectDao.deleteTrackedObjectLink(sharedResource.getId(), childResourceId);
            }
        }
    }

    /**
     * Builds an unsaved shared-resource tracked object from a source resource. It copies the
     * organization and agent, uses a random group id so it starts a new version group, and marks
     * it as IRT registry. It leaves the external id, SWC name and version empty, and sets no
     * payload id. The creation date and last-change date come from two separate Date calls.
     */
    public TrackedObject createSharedResourceTrackedObjectFromResource(TrackedObject sourceResource, TrackedObjectType sharedResourceObjectType, String resourceName, String changeBy) {
        TrackedObject sharedResource = new TrackedObject();
        sharedResource.setOrganizationId(sourceResource.getOrganizationId());
        sharedResource.setAgentId(sourceResource.getAgentId());
        sharedResource.setGroupId(UUID.randomUUID().toString());
        sharedResource.setRegistryType(RegistryType.IRT_REGISTRY);
        sharedResource.setName(resourceName);
        sharedResource.setObjectType(sharedResourceObjectType);
        sharedResource.setExternalId(null);
        sharedResource.setSwcName(null);
        sharedResource.setCreationDate(new Date());
        sharedResource.setLastChangeDate(new Date());
        sharedResource.setChangeBy(changeBy);
        sharedResource.setVersion(null);

        // Only the system id is copied into the new additional data; callers copy any other fields
        // they need.
        TrackedObject.AdditionalData additionalData = new TrackedObject.AdditionalData();
        additionalData.setSystemId(sourceResource.getDeserializedAdditionalData().getSystemId());
        sharedResource.setDeserializedAdditionalData(additionalData);
        // The serialized form is written from the additional data set just above, so any later
        // change to that data needs another call.
        sharedResource.serializeAdditionalData();

        return sharedResource;
    }

    /**
     * Returns a file name and the simplified XML of an iFlow. Before the XSLT runs, the iFlow's
     * child objects are replaced with its latest resources. The file name is the payload name
     * without extension plus ".xml". Any failure, including an ApplicationException thrown by
     * simplifyIFlow, is logged and wrapped in a new ApplicationException.
     */
    public MutablePair<String, ByteArrayOutputStream> getSimplifiedIFlowPayload(String organizationId, String iFlowId) {
        log.debug("#getSimplifiedIFlowPayload(String organizationId, String iFlowId): {}, {}", organizationId, iFlowId);

        boolean batchMode = false;
        Assert.notNull(organizationId, "Organization Id should not be null");
        Assert.notNull(iFlowId, "IFlow Id should not be null");

        TrackedObject iFLow = trackedObjectDao.getByIdAndOrganizationId(iFlowId, organizationId);
        if (iFLow == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", iFlowId));
        }
        // Must happen before simplifyIFlow, which passes the child list and its size to the
        // stylesheet.
        iFLow.setChildObjects(getResourceTrackedObjects(iFLow, false, false));

        String payloadId = iFLow.getPayloadId();
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", payloadId));
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            payload.decompress();
            // The stylesheet receives the decompressed XML, not the stored compressed bytes.
            outputStream.write(simplifyIFlow(payload.getPayload(), iFLow));

            return new MutablePair<>(payload.getNameWithoutExtension() + ".xml", outputStream);
        } catch (Exception ex) {
            log.error(String.format("Error occurred while simplifying payload id: %s, message: %s", payloadId, ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while simplifying payload with id: %s, message: %s", payloadId, ex.getMessage()), ex);
        }
    }

    /**
     * Returns the sorted, de-duplicated union of two sources, minus names that
     * cpiPackagesFilterService skips. One source is the package technical names currently on the
     * CPI tenant. The other is the names of the latest non-deleted PACKAGE tracked objects for the
     * agent. For example, remote {A, B} and tracked {B, C} give [A, B, C]. The agent must exist
     * and be a CPI agent, otherwise ApplicationException is thrown.
     */
    public List<String> getAllPackageNames(String agentId, String organizationId) {
        log.debug("#getAllPackageNames(String agentId, String organizationId): {}, {}", agentId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Getting all packages names is possible only for CPI agents but agent %s is %s", agent.getSystemId(), agent.getPlatform()));
        }

        // Live call to the tenant, using a request context built from the agent. Passing null as
        // the second argument requests the packages without any further value.
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PACKAGE));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        Set<String> technicalNamesSet = Utils.getValuesSet(integrationPackages, IntegrationPackage::getTechnicalName);
        // Adding the tracked names to the same set removes duplicates between the remote and
        // tracked sources.
        technicalNamesSet.addAll(Utils.getValuesSet(packageTrackedObjects, TrackedObject::getName));
        List<String> technicalNames = new ArrayList<>(technicalNamesSet);
        // filter keeps the elements for which the predicate is true, so skipped names are removed
        // from the list in place.
        CollectionUtils.filter(technicalNames, technicalName -> !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(technicalName));
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort(technicalNames);
        return technicalNames;
    }

    /**
     * Uses the iFlow's own name as the iFlow name and its SWC name as the package name.
     */
    public byte[] simplifyIFlow(byte[] iFlowPayload, TrackedObject iFlow) {
        return simplifyIFlow(iFlowPayload, iFlow, iFlow.getName(), iFlow.getSwcName());
    }

    /**
     * Applies the stylesheet to the iFlow XML, passing iFlow metadata and its child objects as
     * XSLT parameters. The child list must not be null, because its size is read for "length".
     * IOException and TransformerException are logged and rethrown as ApplicationException.
     */
    public byte[] simplifyIFlow(byte[] iFlowPayload, TrackedObject iFlow, String iflowName, String packageName) {
        ByteArrayInputStream xmlFile = null;
        InputStream xsltFile = null;

        try {
            xmlFile = new ByteArrayInputStream(iFlowPayload);
            xsltFile = stylesheetForSimplifyingIFlowResource.getInputStream();

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("iFlowName", iflowName);
            parameters.put("packageName", packageName);
            parameters.put("version", iFlow.getVersion());
            parameters.put("changeBy", iFlow.getChangeBy());
            // The date is formatted as day/month/year with 24-hour hours and minutes.
            parameters.put("changeAt", IrtUtils.getFormattedDate(iFlow.getLastChangeDate(), "dd/MM/yyyy HH:mm"));
            parameters.put("resources", iFlow.getChildObjects());
            parameters.put("length", iFlow.getChildObjects().size());

            return XsltUtils.applyXsltToXml(xsltFile, xmlFile, parameters);
        } catch (IOException | TransformerException ex) {
            log.error("Error occurred while simplifying IFlow payload: " + ex.getMessage());
            throw new ApplicationException("Error occurred while simplifying IFlow payload: " + ex.getMessage(), ex);
        } finally {
            // Both streams are closed whether the transform succeeds or fails. An error while
            // closing is rethrown as ApplicationException.
            try {
                if (xmlFile != null) {
                    xmlFile.close();
                }
                if (xsltFile != null) {
                    xsltFile.close();
                }
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        }
    }

    /**
     * Adds parent-to-child links after an object has been saved. A newly inserted object is linked
     * to both existing and newly inserted resources. An existing object is linked only to the
     * newly inserted ones. For example, inserted X, existing Y, existing resources [r1] and
     * inserted resources [r2] give X→r1, X→r2 and Y→r2. A null object skips its part.
     */
    public void addLinksBetweenObjectsAndResources(
        TrackedObject insertedObject,
        TrackedObject existedObject,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        boolean batchMode
    ) {
        if (insertedObject != null) {
            for (String existedResourceId : existedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(insertedObject.getId(), existedResourceId, batchMode);
            }

            for (String insertedResourceId : insertedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(insertedObject.getId(), insertedResourceId, batchMode);
            }
        }

        if (existedObject != null) {
            for (String insertedResourceId : insertedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(existedObject.getId(), insertedResourceId, batchMode);
            }
        }
    }
}
