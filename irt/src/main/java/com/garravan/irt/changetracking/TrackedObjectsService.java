/*
 * Reads, searches and versions tracked objects for one organization at a time, and attaches their
 * linked data for callers. The versions of one object share a group id and form a chain joined by
 * previous and next version ids, with rising revision numbers; many reads keep only the highest
 * revision in each group. Lookups build search criteria for the tracked object data access object
 * and then fill the returned objects in place with ticket counts, tags, landscape-based version
 * flags, child and parent trees, or payload bytes read from the blob store. Storing a new version
 * saves its payloads, inserts it, links the previous version to it, and then prunes the oldest
 * versions beyond the license limit. Most methods take a batchMode flag and pass it on to the data
 * access calls they make.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
@Slf4j
public class TrackedObjectsService implements TrackedObjectsServiceFacade {

    /**
     * Holds a single %s for the payload id. getObjectToPayloadMap uses it for both the debug log
     * line and the exception message, so the two always read the same.
     */
    private static final String CANNOT_FIND_PAYLOAD = "Cannot find payload with id: %s";

    /**
     * The constructor sets every collaborator once and they are final. They are protected, so
     * subclasses can reach the same data access objects and services.
     */
    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TicketDao ticketDao;
    protected final AgentDao agentDao;
    protected final TagDao tagDao;
    protected final LicenseService licenseService;
    protected final TrackedObjectDeletionService trackedObjectDeletionService;
    protected final UserService userService;
    protected final LandscapeService landscapeService;
    protected final LandscapeSearchService landscapeSearchService;
    protected final RequestContextCreationService requestContextCreationService;

    @Override
    public TrackedObject getObjectByIdWithLinkedObjects(String objectId, String organizationId, TrackedObjectInitializationParameters initializationParameters, boolean batchMode) {
        log.debug("#getObjectByIdWithLinkedObjects(String objectId, String organizationId, TrackedObjectInitializationParameters initializationParameters, boolean batchMode): {}, {}, {}, {}", objectId, organizationId, initializationParameters, batchMode);
        // The lookup is scoped by organization. An unknown id, or an id that belongs to another
        // organization, returns null and ends in the exception below.
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(objectId, organizationId, batchMode);

        if (trackedObject == null) {
            log.error(String.format("Tracked object with id %s wasn't found.", objectId));
            throw new ApplicationException(String.format("Tracked object with id %s wasn't found.", objectId));
        }

        // Parents are looked up for this single id and reduced to the latest revision of each
        // group before they are attached to the object.
        List<TrackedObject> parentTrackedObjects =
            getAllParentObjects(Collections.singletonList(objectId), organizationId, batchMode);
        trackedObject.setParentObjects(parentTrackedObjects);

        // CPI_IFLOW_DISTRIBUTION_CONFIG objects get only their direct children whatever the flag
        // says; for other types the flag decides. The first-level lookup also limits children to
        // the object's agent, while the full-tree lookup below does not.
        if (TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG.equals(trackedObject.getObjectType()) ||
            initializationParameters.isInitOnlyFirstLevelOfChilds()) {
            trackedObject.setChildObjects(
                getChildObjects1stLevel(
                    trackedObject.getAgentId(),
                    objectId,
                    organizationId,
                    initializationParameters.isInitCountOfTickets(),
                    batchMode
                )
            );
        } else {
            // The set seeded with the object's own id is the ancestor path that the recursion
            // checks. A child link that leads back to this object is therefore listed but not
            // expanded again.
            trackedObject.setChildObjects(
                getAllChildObjects(
                    objectId,
                    SetUtils.hashSet(trackedObject.getId()),
                    organizationId,
                    initializationParameters.isInitCountOfTickets(),
                    batchMode
                )
            );
        }

        // When this flag is set, the child lookups above have already counted tickets for the
        // children. Only the parents and the object itself are counted here.
        if (initializationParameters.isInitCountOfTickets()) {
            findCountOfTickets(parentTrackedObjects, batchMode);
            findCountOfTickets(Collections.singletonList(trackedObject), batchMode);
        }
        // The agent is read with the object's own organization id rather than the organizationId
        // argument.
        trackedObject.setAgent(
            agentDao.getByIdAndOrganizationId(
                trackedObject.getAgentId(),
                trackedObject.getOrganizationId(),
                batchMode
            )
        );
        // Tags are loaded when either flag is set, because fillAdditionalInformationForUI below
        // compares tag ids that must already be on each object. The list holds the parents first,
        // then the object and its whole child tree flattened.
        if (initializationParameters.isInitTags() || initializationParameters.isInitUIInformation()) {
            List<TrackedObject> objects = new ArrayList<>(trackedObject.getParentObjects());
            objects.addAll(trackedObject.getAllChildObjectsWithCurrentObjectInFlatList());
            initTags(objects, organizationId, batchMode);
        }
        // The same flattened list is rebuilt here, so the UI flags cover the parents, the object
        // and every loaded child.
        if (initializationParameters.isInitUIInformation()) {
            List<TrackedObject> objects = new ArrayList<>(trackedObject.getParentObjects());
            objects.addAll(trackedObject.getAllChildObjectsWithCurrentObjectInFlatList());
            fillAdditionalInformationForUI(objects, organizationId, batchMode);
            // The source object of a shared resource is read by id alone, with no organization
            // scope. If the additional data names no source, nothing is set. A source id that is
            // not found only logs a warning and leaves the field unset.
            if (trackedObject.isSharedResource()) {
                String sourcePiTrackedObjectId = trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
                if (StringUtils.isNotEmpty(sourcePiTrackedObjectId)) {
                    TrackedObject sourcePiTrackedObject = trackedObjectDao.getById(sourcePiTrackedObjectId, batchMode);
                    if (sourcePiTrackedObject != null) {
                        trackedObject.setSourcePiTrackedObject(sourcePiTrackedObject.toTrackedObjectShortInfo());
                    } else {
                        log.warn("Can't find sourcePiTrackedObject by id {}", sourcePiTrackedObjectId);
                    }
                }
            }
        }
        return trackedObject;
    }

    @Override
    public TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        return trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * Searches only the latest, non-deleted version with this exact name under the agent. If
     * several match, the first one the data access object returns is used. If none match, the
     * method throws instead of returning null.
     */
    public TrackedObject getObjectByNameAndAgentIdAndOrganizationId(String name, String agentId, String organizationId, boolean batchMode) {
        log.debug("#getObjectByNameAndAgentIdAndOrganizationId(String name, String agentId, String organizationId, boolean batchMode): {}, {}, {}, {}", name, agentId, organizationId, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                String.format("Can't find non-deleted latest tracked object with name '%s' and agentId '%s'", name, agentId)
            );
        }

        return trackedObjects.get(0);
    }

    @Override
    public TrackedObject getObjectWithListOfItsReleasedVersions(String id, String organizationId) {
        log.debug("#getObjectWithListOfItsReleasedVersions(String id, String organizationId): {}, {}", id, organizationId);
        var batchMode = false;
        // An unknown id returns null. Any type other than CPI_IFLOW is returned as is, without a
        // version list.
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (trackedObject == null) {
            return null;
        }
        if (!TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
            return trackedObject;
        }

        // Loads every non-deleted version of the object's group, latest or not, so the list can
        // offer all released revisions.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Each kept version is reduced to its id, version label and revision. The object's other
        // fields are not copied.
        List<TrackedObject.TrackedObjectIFlowShortData> trackedObjectIFlowShortDataList = new ArrayList<>();
        for (TrackedObject trackedObjectVersion : trackedObjects) {
            if ("Draft".equals(trackedObjectVersion.getVersion()) && trackedObjectVersion.getNextVersionId() != null) {
                continue; // skip Draft versions that already have a newer version
            }
            TrackedObject.TrackedObjectIFlowShortData trackedObjectIFlowShortData = new TrackedObject.TrackedObjectIFlowShortData();
            trackedObjectIFlowShortData.setId(trackedObjectVersion.getId());
            trackedObjectIFlowShortData.setVersion(trackedObjectVersion.getVersion());
            trackedObjectIFlowShortData.setRevision(trackedObjectVersion.getRevision());
            trackedObjectIFlowShortDataList.add(trackedObjectIFlowShortData);
        }

        // Sorts by revision, descending. For example, revisions 1, 4 and 2 come out as 4, 2, 1, so
        // the newest version is first.
        trackedObjectIFlowShortDataList.sort(
            Comparator.comparing(TrackedObject.TrackedObjectIFlowShortData::getRevision).reversed()
        );
        trackedObject.setTrackedObjectIFlowShortDataList(trackedObjectIFlowShortDataList);
        return trackedObject;
    }

    @Override
    public List<TrackedObject> getTrackedObjectsByIds(String agentId, List<RegistryType> registryTypes, List<String> trackecObjectIds,
                                                      String organizationId) {
        // Filters by agent, registry types and the given ids, leaves out deleted objects, and runs
        // outside batch mode. Ids that belong to another agent or registry type are dropped
        // without notice.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(registryTypes);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackecObjectIds);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
    }

    @Override
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean initTags,
            boolean batchMode) {
        // Tags are added only on request, and the tag lookup uses the criteria's organization id.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (initTags) {
            initTags(trackedObjects, trackedObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        return trackedObjects;
    }

    @Override
    public CttTrackedObjectsSearchResult searchObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest searchRequest, String organizationId) {
        log.debug("#searchObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest searchRequest, String organizationId): {}, {}, {}, {}",
            agentId, registryTypes, searchRequest, organizationId);
        boolean batchMode = false;
        // searchQuery becomes the XPath used for XML payloads. The request still holds the
        // original text, which the plain-text branch further down compares.
        String searchQuery = searchRequest.getSearchQuery();
        // Plain text is turned into an XPath that matches any element whose text or any attribute
        // contains the query. The query is written as an XPath string literal, so any quotes in it
        // are matched as plain text.
        if (!XMLUtils.isXPathString(searchQuery)) {
            String queryLiteral = toXPathLiteral(searchQuery);
            searchQuery = String.format("//*[contains(text(),%s) or @*[contains(.,%s)]]", queryLiteral, queryLiteral);
        }

        List<TrackedObject> trackedObjects = new ArrayList<>();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsDeleted(searchRequest.isShowDeletedObjects());

        TrackedObjectFilter trackedObjectFilter = searchRequest.getTrackedObjectFilter();
        // The filter is validated, given the map from SAP user names to IRT user names, and
        // wrapped before use. Its object types go into the criteria. Non-empty registry types in
        // the filter replace the registryTypes argument.
        if (trackedObjectFilter != null) {
            trackedObjectFilter.validateSortEntitiesColumnNames();
            trackedObjectFilter.initMappedSapUserNames(userService.getSapUserNameToIrtUserName(organizationId, false));
            trackedObjectFilter.wrapParams();
            trackedObjectSearchCriteria.setObjectTypes(trackedObjectFilter.getTrackedObjectTypes());
            if (CollectionUtils.isNotEmpty(trackedObjectFilter.getRegistryTypes())) {
                registryTypes = trackedObjectFilter.getRegistryTypes();
            }
        }
        trackedObjectSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);
        // A non-recursive search looks only at the latest version of each group. A recursive
        // search covers every version.
        if (!searchRequest.isRecursive()) {
            trackedObjectSearchCriteria.setIsLastObjects(true);
        }
        trackedObjectSearchCriteria.setRegistryTypes(registryTypes);
        // This query must run before the next block changes the same criteria object to latest
        // versions only.
        trackedObjects.addAll(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria));

        Map<String, TrackedObject> lastVersionsMap = new HashMap<>();
        // The criteria object is reused and switched to latest versions here. In the non-recursive
        // case the first result already holds only latest versions, so it is copied instead of
        // queried again.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastVersionsList;
        if (searchRequest.isRecursive()) {
            lastVersionsList = new ArrayList<>();
            lastVersionsList.addAll(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria));
        } else {
            lastVersionsList = new ArrayList<>(trackedObjects);
        }
        // Keyed by group id. If two entries share a group id, the later one replaces the earlier
        // one.
        for (TrackedObject trackedObject : lastVersionsList) {
            lastVersionsMap.put(trackedObject.getGroupId(), trackedObject);
        }

        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // When a group id is given, objects from other groups are skipped before any payload
            // is read.
            if (!StringUtils.isBlank(searchRequest.getGroupId()) && !trackedObject.getGroupId().equals(searchRequest.getGroupId())) {
                continue;
            }

            boolean foundTrackedObjects = false;
            try {
                TrackedObjectType trackedObjectType = trackedObject.getObjectType();
                // Child objects are stored without a payload, so there is nothing to search in them.
                if (trackedObject.getPayloadId() == null) {
                    continue;
                }
                // Each remaining object costs one blob read. Compressed payloads are unzipped
                // before they are searched.
                BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId);

                byte[] payload = blobStoreEntry.isCompressed() ? ZipUtils.decompress(blobStoreEntry.getPayload()) : blobStoreEntry.getPayload();

                // CPI resource types are matched as plain text: the payload is decoded as UTF-8
                // and checked for the raw query, so a query that is already an XPath is searched
                // for literally. Other types are parsed as XML and matched against the XPath in
                // searchQuery; a match means at least one node was selected.
                if (TrackedObjectType.getCpiResourceTypes().contains(trackedObjectType)) {
                    String payloadString = new String(payload, StandardCharsets.UTF_8);
                    foundTrackedObjects = payloadString.contains(searchRequest.getSearchQuery());
                } else {
                    List<?> foundNodes = XMLUtils.selectNodes(XMLUtils.parseDocument(payload), searchQuery);
                    foundTrackedObjects = CollectionUtils.isNotEmpty(foundNodes);
                }
            } catch (IOException ex) {
                log.error("Error occurred while searching objects.", ex);
                throw new ApplicationException(ex);
            }

            if (foundTrackedObjects) {
                // With lastOnly, a match in any version of a group adds that group's latest
                // version, once. For example, if revisions 2 and 5 of group G match and revision 7
                // is the latest, revision 2 adds revision 7 and removes G from the map, so
                // revision 5 adds nothing.
                if (searchRequest.isLastOnly()) {
                    if (lastVersionsMap.containsKey(trackedObject.getGroupId())) {
                        filteredTrackedObjects.add(lastVersionsMap.get(trackedObject.getGroupId()));
                        lastVersionsMap.remove(trackedObject.getGroupId());
                    }
                } else {
                    filteredTrackedObjects.add(trackedObject);
                }
            }
        }

        // Pages are 1-based: page 1 with 20 per page covers indexes 0 to 19, page 3 covers 40 to
        // 59. A page number below 1 makes firstIndex negative, and subList then throws. A page past
        // the end gives an empty page.
        int firstIndex = (searchRequest.getCurrentPage() - 1) * searchRequest.getCountOfObjectsOnPage();
        // lastIndex is capped at the list size. With 45 results and 20 per page, page 3 takes
        // indexes 40 to 44. On page 4, firstIndex 60 is capped to 45 in the subList call, so the
        // page is empty.
        int lastIndex = Math.min(searchRequest.getCurrentPage() * searchRequest.getCountOfObjectsOnPage(), filteredTrackedObjects.size());
        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = new CttTrackedObjectsSearchResult();
        cttTrackedObjectsSearchResult.setTrackedObjects(filteredTrackedObjects.subList(Math.min(firstIndex, lastIndex), lastIndex));
        // The page count and the total count come from the whole filtered list, not from the
        // returned page.
        cttTrackedObjectsSearchResult.setCountOfPages(getCountOfPages(filteredTrackedObjects.size(), searchRequest.getCountOfObjectsOnPage()));
        cttTrackedObjectsSearchResult.setTotalCountOfObjects(filteredTrackedObjects.size());

        // Only the returned page is enriched. Tags go first because the landscape check inside
        // fillAdditionalInformationForUI reads each object's tags.
        initTags(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, false);
        fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, false);

        return cttTrackedObjectsSearchResult;
    }

    @Override
    public void createNewVersionAndUpdatePrevious(
            TrackedObject lastRegisteredTrackedObjectVersion, TrackedObject trackedObject,
            BlobStoreEntry payloadEntry, BlobStoreEntry internalPayloadEntry,
            ProductLicense productLicense, boolean batchMode
    ) throws IOException, LicenseException {

        // The new version joins the previous version's group, points back to it, and takes the
        // next revision; a previous revision of 4 gives revision 5.
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);

        // For child object types, payloadEntry is neither compressed nor stored, and the object
        // keeps no payload id.
        if (TrackedObjectType.getChildObjectTypes().contains(trackedObject.getObjectType())) {
            // if trackedObject is a ChildObject then we have no payload
            trackedObject.setPayloadId(null);
        } else {
            // Compression runs before the insert, so the blob store receives the compressed bytes.
            payloadEntry.compress();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            // the payload is stored now, release it from memory
            payloadEntry.clearPayload();
        }

        // The internal payload is optional and stored the same way. A null entry is skipped.
        if (internalPayloadEntry != null) {
            internalPayloadEntry.compress();
            blobStoreEntryDao.insert(internalPayloadEntry, batchMode);
            // the payload is stored now, release it from memory
            internalPayloadEntry.clearPayload();
        }
        // Additional data is serialized right before each insert or update, so the stored form
        // matches the object's current in-memory state.
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);

        // a changed swc name marks the previous version as deleted
        boolean isSwcNameDifferent = !Objects.equals(trackedObject.getSwcName(), lastRegisteredTrackedObjectVersion.getSwcName());
        if (isSwcNameDifferent) {
            lastRegisteredTrackedObjectVersion.setDeleted(true);
        }

        // The new version's id becomes the previous version's forward link, and the previous
        // version is updated here. That completes the two-way link between them.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);

        // Pruning runs last, after the new version is linked in. The chain walk there therefore
        // includes it and counts it against the license limit.
        deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    @Override
    public List<String> getSwcNames(String agentId, RegistryType registryType, String organizationId) {
        log.debug("#getSwcNames(String agentId, RegistryType registryType, String organizationId): {}, {}, {}", agentId, registryType, organizationId);
        return trackedObjectDao.getSwcNames(agentId, registryType, organizationId);
    }

    @Override
    public CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(String agentId, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode) {
        // Calls getLastObjects, which already sets tags, then fills the UI version flags for the
        // returned page only.
        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = getLastObjects(agentId, cttObjectSearchRequest, organizationId, batchMode);
        fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, batchMode);
        return cttTrackedObjectsSearchResult;
    }

    @Override
    public CttTrackedObjectsSearchResult getLastObjects(String agentId, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode) {
        // The agent must exist in the organization. Its platform decides which registry types are
        // searched.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }

        List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());
        // The filter is always rebuilt from trackedObjectsRequest. This replaces any filter
        // already on the request and changes the request object passed in.
        cttObjectSearchRequest.setTrackedObjectFilter(cttObjectSearchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
        return getLastObjects(agentId, registryTypes, cttObjectSearchRequest, organizationId, batchMode);
    }

    @Override
    public CttTrackedObjectsSearchResult getLastObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId) {
        // Shortcut that runs outside batch mode.
        return getLastObjects(agentId, registryTypes, cttObjectSearchRequest, organizationId, false);
    }

    @Override
    public CttTrackedObjectsSearchResult getLastObjectsWithInformationForUI(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId) {
        boolean batchMode = false;
        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = getLastObjects(agentId, registryTypes, cttObjectSearchRequest, organizationId, batchMode);
        fillAdditionalInformationForUI(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId, batchMode);
        return cttTrackedObjectsSearchResult;
    }

    @Override
    public CttTrackedObjectsSearchResult getLastObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode) {
        log.debug("#getLastObjects(String agentId, List<RegistryType> registryTypes, CttObjectSearchRequest cttObjectSearchRequest, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", agentId, registryTypes, cttObjectSearchRequest, organizationId, batchMode);
        // The filter is prepared the same way as in searchObjects, but the user name mapping is
        // read with the caller's batchMode.
        TrackedObjectFilter trackedObjectFilter = cttObjectSearchRequest.getTrackedObjectFilter();
        if (trackedObjectFilter != null) {
            trackedObjectFilter.validateSortEntitiesColumnNames();
            trackedObjectFilter.initMappedSapUserNames(userService.getSapUserNameToIrtUserName(organizationId, batchMode));
            trackedObjectFilter.wrapParams();
        }

        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = new TrackedObjectPagePaginationSearchCriteria(organizationId);
        trackedObjectPagePaginationSearchCriteria.setAgentIds(Collections.singletonList(agentId));
        // Non-empty registry types in the filter take precedence over the registryTypes argument.
        trackedObjectPagePaginationSearchCriteria.setRegistryTypes(trackedObjectFilter != null && CollectionUtils.isNotEmpty(trackedObjectFilter.getRegistryTypes()) ? trackedObjectFilter.getRegistryTypes() : registryTypes);
        trackedObjectPagePaginationSearchCriteria.setTrackedObjectTypes(trackedObjectFilter != null ? trackedObjectFilter.getTrackedObjectTypes() : null);
        trackedObjectPagePaginationSearchCriteria.setCountOfObjectsOnPage(cttObjectSearchRequest.getCountOfObjectsOnPage());
        // Paging is done by the data access object, not in memory. For example, page 3 with 20 per
        // page skips 40 objects.
        trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects((cttObjectSearchRequest.getCurrentPage() - 1) * cttObjectSearchRequest.getCountOfObjectsOnPage());
        trackedObjectPagePaginationSearchCriteria.setIsLastObjects(cttObjectSearchRequest.isLastOnly());
        trackedObjectPagePaginationSearchCriteria.setSearchQuery(cttObjectSearchRequest.getSearchQuery());
        trackedObjectPagePaginationSearchCriteria.setIsDeleted(cttObjectSearchRequest.isShowDeletedObjects());
        trackedObjectPagePaginationSearchCriteria.setIsReleasedVersions(cttObjectSearchRequest.isOnlyReleasedVersions());
        trackedObjectPagePaginationSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);
        // Ticket counts and tags are filled for the objects on this page only.
        List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
        findCountOfTickets(trackedObjects, batchMode);
        initTags(trackedObjects, organizationId, batchMode);

        // The total comes from the same criteria, so it matches the paged query. For example, 45
        // objects at 20 per page give 3 pages.
        int countOfObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);

        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = new CttTrackedObjectsSearchResult();
        cttTrackedObjectsSearchResult.setTrackedObjects(trackedObjects);
        cttTrackedObjectsSearchResult.setCountOfPages(getCountOfPages(countOfObjects, cttObjectSearchRequest.getCountOfObjectsOnPage()));
        cttTrackedObjectsSearchResult.setTotalCountOfObjects(countOfObjects);

        return cttTrackedObjectsSearchResult;
    }

    @Override
    public List<TrackedObject> getObjectsByGroupId(String groupId, String organizationId) {
        log.debug("#getObjectsByGroupId(String groupId, String organizationId): {}, {}", groupId, organizationId);
        boolean batchMode = false;
        // Only the group id is set on the criteria. Unlike the other group lookups in this class,
        // no deleted or latest-version condition is added.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        findCountOfTickets(trackedObjects, batchMode);
        // Tags must be set before the landscape property, which compares tag ids. The
        // hasMoreThanOneVersion flag is not filled on this path.
        initTags(trackedObjects, organizationId, batchMode);
        fillCanHaveVersionsAcrossLandscapesProperty(trackedObjects, organizationId, batchMode);
        return trackedObjects;
    }

    @Override
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId) {
        // Shortcut that throws when the group has no latest non-deleted version.
        return getLastVersionOfObjectByGroupId(groupId, organizationId, true);
    }

    @Override
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String objectName, TrackedObjectType objectType, String agentId, String organizationId) {
        // Shortcut that throws when nothing is found and runs outside batch mode.
        return getLastVersionOfObjectByNameTypeAndAgentId(objectName, objectType, agentId, organizationId, false, false);
    }

    @Override
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String objectName, TrackedObjectType objectType, String agentId, String organizationId, boolean returnNullIfNotFound, boolean batchMode) {
        log.debug("#getLastVersionOfObjectByNameTypeAndAgentId: objectName = {}, objectType = {}, agentId = {}, organizationId = {}, returnNullIfNotFound = {}, batchMode = {}", objectName, objectType, agentId, organizationId, returnNullIfNotFound, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
                .objectNames(Collections.singletonList(objectName))
                .objectTypes(Collections.singletonList(objectType))
                .agentId(agentId)
                .isDeleted(false)
                .isLastObjects(true)
                .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // At most one latest non-deleted version is expected per name, type and agent, so two or
        // more throw. When none is found, the method returns null or throws, depending on
        // returnNullIfNotFound.
        if (trackedObjects.size() > 1) {
            throw new ApplicationException(String.format("Found more than one last version of non deleted Tracked Object by name = %s, objectType = %s, agentId = %s", objectName, objectType, agentId));
        }
        if (trackedObjects.size() == 0) {
            if (returnNullIfNotFound) {
                return null;
            } else {
                throw new ApplicationException(String.format("Can't find last version of non deleted Tracked Object by name = %s, objectType = %s, agentId = %s", objectName, objectType, agentId));
            }
        }
        return trackedObjects.get(0);
    }

    @Override
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean throwExceptionIfNotFound) {
        log.debug("#getLastVersionOfObjectByGroupId(String groupId, String organizationId): {}, {}", groupId, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .groupIds(Collections.singletonList(groupId))
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        // Two or more latest versions in a group always throw. When none is found and
        // throwExceptionIfNotFound is false, the method logs an error and returns null. This
        // lookup always runs outside batch mode.
        if (trackedObjects.size() > 1) {
            throw new ApplicationException(String.format("Found more than one last version of non deleted Tracked Object by group id %s", groupId));
        }
        if (trackedObjects.size() == 0) {
            if (throwExceptionIfNotFound) {
                throw new ApplicationException(String.format("Cannot find last version of non deleted Tracked Object by group id %s", groupId));
            }
            log.error("Cannot find last version of non deleted Tracked Object by group id {}", groupId);
            return null;
        }
        return trackedObjects.get(0);
    }

    @Override
    public TrackedObject getIFlowConfigurationTrackedObject(String organizationId, String agentId, String iFlowId, boolean batchMode) {
        // Direct children under the same agent. The shorter overload also counts their tickets.
        List<TrackedObject> childObjects = getChildObjects1stLevel(agentId, iFlowId, organizationId, batchMode);
        if (CollectionUtils.isEmpty(childObjects)) {
            return null;
        }

        // Filters in place: only CPI_IFLOW_CONFIGURATION children stay in the list returned by the
        // child lookup.
        CollectionUtils.filter(
            childObjects,
            childObject -> TrackedObjectType.CPI_IFLOW_CONFIGURATION.equals(childObject.getObjectType())
        );
        if (CollectionUtils.isEmpty(childObjects)) {
            return null;
        }
        // More than one configuration gives a warning and null, the same result as having none.
        if (CollectionUtils.size(childObjects) > 1) {
            log.warn("Tracked Object with id {} has {} CPI IFlow configurations which is unexpected", iFlowId, CollectionUtils.size(childObjects));
            return null;
        }
        return childObjects.get(0);
    }

    @Override
    public TrackedObject getIFlowConfigurationTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        // Uses the object's own organization, agent and id.
        return getIFlowConfigurationTrackedObject(
            trackedObject.getOrganizationId(),
            trackedObject.getAgentId(),
            trackedObject.getId(),
            batchMode
        );
    }

    @Override
    public List<TrackedObject> getAllChildObjects(String parentId, Set<String> objectIds, String organizationId, boolean batchMode) {
        // Shortcut that counts tickets at every level.
        return getAllChildObjects(parentId, objectIds, organizationId, true, batchMode);
    }

    @Override
    public List<TrackedObject> getAllChildObjects(String parentId, Set<String> objectIds, String organizationId, boolean initCountOfTickets, boolean batchMode) {
        // Each level makes one link query and one search, then keeps only the latest revision of
        // each group, so several linked versions of one child show up once.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Unlike the first-level lookup, children are not limited to the parent's agent.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        List<TrackedObject> childObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        List<TrackedObject> childObjects = findLastTrackedObjectInEachGroup(childObjectsResult);
        if (initCountOfTickets) {
            findCountOfTickets(childObjects, batchMode);
        }
        // Objects of these two types are never expanded, so no child link query is made for them.
        List<TrackedObjectType> objectTypesThatNeverHaveChilds = Arrays.asList(TrackedObjectType.ARCHIVE_PROGRAM, TrackedObjectType.EXTERNAL_MESSAGE);
        for (TrackedObject child : childObjects) {
            if (objectTypesThatNeverHaveChilds.contains(child.getObjectType())) {
                continue;
            }

            // objectIds is the path of ancestors. A child already on that path is kept in the list
            // but not expanded, which stops cycles. For example, with A to B to A, the second A is
            // listed under B without children.
            if (objectIds.contains(child.getId())) {
                continue;
            }

            // Each child gets its own copy of the path, so sibling branches do not see each
            // other's ids. The same object can appear, and be expanded, under several branches.
            Set<String> parentIds = new HashSet<>(objectIds);
            parentIds.add(child.getId());

            List<TrackedObject> furtherChildObjects = getAllChildObjects(child.getId(), parentIds, organizationId, initCountOfTickets, batchMode);
            if (furtherChildObjects.isEmpty()) {
                log.trace("{} {} doesn't have child objects", child.getObjectType(), child.getName());
            } else {
                log.trace("{} {} has {} child objects", child.getObjectType(), child.getName(), furtherChildObjects.size());
            }

            // Set even when the list is empty, so every expanded child ends up with a non-null
            // child list.
            child.setChildObjects(furtherChildObjects);
        }

        return childObjects;
    }

    @Override
    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean batchMode) {
        return getChildObjects1stLevel(agentId, parentId, organizationId, true, batchMode);
    }

    @Override
    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean initCountOfTickets, boolean batchMode) {
        // Reads one level only. Children under another agent are excluded, and each group is
        // reduced to its latest revision.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        List<TrackedObject> childObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        List<TrackedObject> childObjects = findLastTrackedObjectInEachGroup(childObjectsResult);
        if (initCountOfTickets) {
            findCountOfTickets(childObjects, batchMode);
        }
        return childObjects;
    }

    @Override
    public List<TrackedObject> getAllParentObjects(List<String> objectIds, String organizationId, boolean batchMode) {
        // Takes the union of the parent links of all given ids. The set drops duplicate parent ids
        // before the search.
        Set<String> parentIds = new HashSet<>();
        for (String objectId : objectIds) {
            parentIds.addAll(trackedObjectDao.getAllParentLinksByObjectId(objectId, batchMode));
        }

        if (parentIds.isEmpty()) {
            return new ArrayList<>();
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(parentIds));
        List<TrackedObject> parentTrackedObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Parents are also reduced to the latest revision of each group.
        return findLastTrackedObjectInEachGroup(parentTrackedObjectsResult);
    }

    private void findCountOfTickets(List<TrackedObject> trackedObjects, boolean batchMode) {
        // Maps ids to objects so that a single ticket query can serve the whole list. Objects
        // missing from the query result keep their current ticket count.
        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);

        List<PairOfStringAndInteger> countOfTicketsByCttProObjectIds = ticketDao.getCountOfTicketsByTrackedObjectIds(
            new ArrayList<>(trackedObjectMap.keySet()),
            batchMode
        );

        for (PairOfStringAndInteger pair : countOfTicketsByCttProObjectIds) {
            trackedObjectMap.get(pair.getLeft()).setTicketsCount(pair.getRight());
        }
    }

    /**
     * A page size of zero gives 1. Fewer objects than one page, zero included, also give 1.
     * Otherwise the count rounds up: 40 objects at 20 per page give 2 pages, and 45 give 3.
     */
    private int getCountOfPages(int countOfObjects, int countOfObjectsOnPage) {
        if (countOfObjectsOnPage == 0) {
            return 1;
        } else {
            if (countOfObjects < countOfObjectsOnPage) {
                return 1;
            } else if (countOfObjects % countOfObjectsOnPage == 0) {
                return countOfObjects / countOfObjectsOnPage;
            } else {
                return countOfObjects / countOfObjectsOnPage + 1;
            }
        }
    }

    /**
     * Keeps the highest revision of each group. On equal revisions, the first one in the group's
     * list wins. The result order follows the iteration order of the group map.
     */
    protected List<TrackedObject> findLastTrackedObjectInEachGroup(List<TrackedObject> trackedObjectList) {
        Map<String, List<TrackedObject>> groupIdToTrackedObjects = Utils.buildMultiValueMapFromList(
            trackedObjectList,
            TrackedObject::getGroupId,
            TrackedObject::getSelf
        );
        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
        for (List<TrackedObject> trackedObjectsInTheSameGroup : groupIdToTrackedObjects.values()) {
            TrackedObject lastTrackedObjectInTheGroup = trackedObjectsInTheSameGroup.get(0);
            int maxRevision = lastTrackedObjectInTheGroup.getRevision();
            for (TrackedObject trackedObjectInTheGroup : trackedObjectsInTheSameGroup) {
                if (trackedObjectInTheGroup.getRevision() > maxRevision) {
                    lastTrackedObjectInTheGroup = trackedObjectInTheGroup;
                    maxRevision = lastTrackedObjectInTheGroup.getRevision();
                }
            }
            filteredTrackedObjects.add(lastTrackedObjectInTheGroup);
        }
        return filteredTrackedObjects;
    }

    @Override
    public void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // Makes two queries, links by group id and then tags by id, so tags belong to a group and
        // are shared by all of its versions. Tags are appended to each object's existing list, and
        // the count is that list's size afterwards.
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromList(
            links,
            TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
            TagToTrackedObjectGroupLink::getTagId
        );

        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(Utils.getValuesList(links, TagToTrackedObjectGroupLink::getTagId));
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        Map<String, Tag> tagMap = Utils.buildIdToObjectMap(tags, AbstractEntity::getId);

        for (TrackedObject trackedObject : trackedObjects) {
            // Objects whose group has no tag link get no new tags. Their count is set to the size
            // of their current list.
            List<String> tagIdsRelatedToTrackedObject = groupIdToTagIds.getOrDefault(trackedObject.getGroupId(), Collections.emptyList());
            for (String tagId : tagIdsRelatedToTrackedObject) {
                trackedObject.getTags().add(tagMap.get(tagId));
            }
            trackedObject.setTagsCount(trackedObject.getTags().size());
        }
    }

    public Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(TrackedObject iFlow, boolean doAddIFlowNameToCpiMessageMappingName, boolean batchMode) {
        // A null iFlow gives an empty map. The iFlow's direct children under its agent are then
        // narrowed to .mmap MAPPING objects and CPI_MESSAGE_MAPPING objects.
        if (iFlow == null) {
            return new HashMap<>();
        }
        List<TrackedObject> messageMappings = getChildObjects1stLevel(iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode);
        CollectionUtils.filter(
            messageMappings,
            trackedObject -> (TrackedObjectType.MAPPING.equals(trackedObject.getObjectType()) && trackedObject.getName().endsWith(".mmap"))
                || TrackedObjectType.CPI_MESSAGE_MAPPING.equals(trackedObject.getObjectType())
        );

        if (messageMappings.isEmpty()) {
            return new HashMap<>();
        }
        // The rename runs before the payload map is built and changes the in-memory names of the
        // objects that become its keys.
        if (doAddIFlowNameToCpiMessageMappingName) {
            addIFlowNameToCpiMessageMappingName(messageMappings, iFlow.getName());
        }

        return getObjectToPayloadMap(messageMappings, iFlow.getOrganizationId(), batchMode);
    }

    @Override
    public Map<TrackedObject, byte[]> getObjectToPayloadMap(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // Null or empty input gives an empty map. Otherwise one bulk query loads every needed
        // payload.
        if (trackedObjects == null || trackedObjects.isEmpty()) {
            return new HashMap<>();
        }
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(Utils.getValuesList(trackedObjects, TrackedObject::getPayloadId));
        Map<String, BlobStoreEntry> payloadIdToPayload = Utils.buildIdToObjectMap(
            blobStoreEntryDao.searchWithPayloadsByCriteria(
                blobStoreEntrySearchCriteria, batchMode
            ),
            AbstractEntity::getId
        );

        Map<TrackedObject, byte[]> messageMappingToPayloadMap = new HashMap<>();
        for (TrackedObject messageMapping : trackedObjects) {
            // A single payload that cannot be found aborts the whole call. Results already
            // collected are not returned.
            if (!payloadIdToPayload.containsKey(messageMapping.getPayloadId())) {
                log.debug(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getPayloadId()));
                throw new ApplicationException(String.format(CANNOT_FIND_PAYLOAD, messageMapping.getPayloadId()));
            }
            // The map values are the decompressed payload bytes.
            messageMappingToPayloadMap.put(messageMapping, payloadIdToPayload.get(messageMapping.getPayloadId()).getDecompressedPayload());
        }
        return messageMappingToPayloadMap;
    }

    public List<TrackedObject> getCpiIFlowsWithConfiguration(
        Agent agent,
        List<String> packageTechnicalNames,
        List<String> artifactTechnicalNames,
        boolean deleted,
        boolean batchMode
    ) {
        // An empty name list adds no condition for that field. Package names are matched as swc
        // names and artifact names as object names. Only the latest CPI_IFLOW versions are
        // searched, with the deleted flag taken from the argument.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        if (!packageTechnicalNames.isEmpty()) {
            trackedObjectSearchCriteria.setSwcNames(packageTechnicalNames);
        }
        if (!artifactTechnicalNames.isEmpty()) {
            trackedObjectSearchCriteria.setObjectNames(artifactTechnicalNames);
        }
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(deleted);
        List<TrackedObject> cpiIFlows = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        );
        // Each iFlow gets its configuration object, or null, before the list is returned.
        initCpiIflowConfiguration(cpiIFlows, agent, batchMode);
        return cpiIFlows;
    }

    @Override
    public List<TrackedObject> getCpiIFlowsWithConfiguration(Agent agent, List<String> trackedObjectIds, boolean batchMode) {
        // Filters by ids and the agent's organization only, with no type or agent condition. The
        // configuration lookup below is still limited to the agent.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> cpiIFlows = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        );
        initCpiIflowConfiguration(cpiIFlows, agent, batchMode);
        return cpiIFlows;
    }

    private void addIFlowNameToCpiMessageMappingName(List<TrackedObject> messageMappings, String iFlowName) {
        // Only CPI message mappings are renamed: iFlow "OrderFlow" and mapping "MapA" give
        // "OrderFlow|MapA". .mmap mappings keep their names.
        for (TrackedObject messageMapping : messageMappings) {
            if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
                messageMapping.setName(String.format("%s|%s", iFlowName, messageMapping.getName()));
            }
        }
    }

    @Override
    public void deleteOldVersionsIfNecessary(TrackedObject trackedObject, ProductLicense productLicense, boolean batchMode) throws LicenseException {
        // The organization for the search comes from the agent, which is read through the object's
        // agent id and organization.
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), trackedObject.getOrganizationId(), batchMode);
        String organizationId = agent.getOrganizationId();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        // Loads every version of the group, including one just inserted by
        // createNewVersionAndUpdatePrevious.
        List<TrackedObject> trackedObjectsInOneGroup = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        TrackedObject oldestTrackedObjectInOneGroup = null;
        for (TrackedObject trackedObjectInOneGroup : trackedObjectsInOneGroup) {
            // The head of the chain is the version with no previous version id. The first such
            // version found is used.
            if (trackedObjectInOneGroup.getPreviousVersionId() == null) {
                oldestTrackedObjectInOneGroup = trackedObjectInOneGroup;
                break;
            }
        }

        // Without a head, the method only logs and returns, and nothing is deleted.
        if (oldestTrackedObjectInOneGroup == null) {
            log.error("Unexpected situation: could not find an object with prevVersionId == null. trackedObjectsInOneGroup = {}", trackedObjectsInOneGroup);
            return;
        }

        Map<String, TrackedObject> trackedObjectsInOneGroupMap = Utils.buildIdToObjectMap(trackedObjectsInOneGroup, AbstractEntity::getId);
        // The list is replaced so that sortTrackedObjects can refill it in chain order.
        trackedObjectsInOneGroup = new ArrayList<>();

        // Sort TrackedObjects by nextVersionId from the oldest (first in the list) to the newest
        sortTrackedObjects(oldestTrackedObjectInOneGroup, trackedObjectsInOneGroupMap, trackedObjectsInOneGroup);

        // For example, 7 versions with a license limit of 5 give 2 to delete, indexes 0 and 1, and
        // index 2 becomes the new head. A result of zero or less deletes nothing.
        int countOfOldVersionsToDelete = trackedObjectsInOneGroup.size() - productLicense.getMaxNumberOfTrackedObjectVersions();
        if (countOfOldVersionsToDelete > 0) {
            List<TrackedObject> trackedObjectVersionsToDelete = new ArrayList<>();
            List<String> trackedObjectVersionIdsToDelete = new ArrayList<>();
            int i;
            for (i = 0; i < countOfOldVersionsToDelete; i++) {
                TrackedObject trackedObjectToDelete = trackedObjectsInOneGroup.get(i);
                trackedObjectVersionsToDelete.add(trackedObjectToDelete);
                trackedObjectVersionIdsToDelete.add(trackedObjectToDelete.getId());
            }
            log.debug("The following versions will be deleted due to the restriction of user's license: {}", trackedObjectVersionIdsToDelete);

            // After the loop, i equals the number deleted, so this is the oldest survivor. Its
            // previous link is cleared and stored before the deletion runs.
            TrackedObject trackedObjectOldestNotDeletedVersion = trackedObjectsInOneGroup.get(i);
            trackedObjectOldestNotDeletedVersion.setPreviousVersionId(null);
            trackedObjectDao.update(trackedObjectOldestNotDeletedVersion, batchMode);

            // As the method name says, neighbours are not rewired during this deletion. That is
            // why the surviving head's previous link is cleared above rather than here.
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(
                trackedObjectVersionsToDelete, organizationId, batchMode
            );
        }
    }

    /**
     * Walks the nextVersionId links recursively from the given version and appends each version in
     * turn. Versions not reachable from the head are left out, and the recursion is as deep as the
     * chain is long.
     */
    private void sortTrackedObjects(TrackedObject trackedObject, Map<String, TrackedObject> trackedObjectsInOneGroupMap, List<TrackedObject> sortedTrackedObjectsInOneGroup) {
        sortedTrackedObjectsInOneGroup.add(trackedObject);
        if (trackedObject.getNextVersionId() != null) {
            TrackedObject nextTrackedObject = trackedObjectsInOneGroupMap.get(trackedObject.getNextVersionId());
            sortTrackedObjects(nextTrackedObject, trackedObjectsInOneGroupMap, sortedTrackedObjectsInOneGroup);
        }
    }

    /**
     * Delegates to the version flag. Tags must already be set on the objects, because the
     * landscape check inside reads them.
     */
    private void fillAdditionalInformationForUI(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        fillHasMoreThanOneVersionProperty(trackedObjects, organizationId, batchMode);
    }

    /**
     * Sets the flag to true when the object has a previous or next version link, or can have
     * versions across landscapes. It never sets the flag to false.
     */
    private void fillHasMoreThanOneVersionProperty(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        fillCanHaveVersionsAcrossLandscapesProperty(trackedObjects, organizationId, batchMode);
        for (TrackedObject trackedObject : trackedObjects) {
            if (StringUtils.isNoneBlank(trackedObject.getPreviousVersionId()) ||
                StringUtils.isNoneBlank(trackedObject.getNextVersionId()) ||
                trackedObject.isCanHaveVersionsAcrossLandscapes()
            ) {
                trackedObject.setHasMoreThanOneVersion(true);
            }
        }
    }

    private void fillCanHaveVersionsAcrossLandscapesProperty(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // Collecting agent ids into a set means each agent's landscapes are queried once, however
        // many objects share that agent.
        Set<String> agentIds = trackedObjects.stream().map(TrackedObject::getAgentId).collect(Collectors.toSet());

        Set<String> agentIdsRelatedToNoneCompositeLandscapes = new HashSet<>();
        Map<String, Set<String>> agentIdToTechnicalTagIdsMap = new HashMap<>();
        for (String agentId : agentIds) {
            // Agents with a non-composite landscape that has at least one non-virtual item are
            // remembered. For the same agent, the tag ids of the items in all its landscapes that
            // belong to a composite landscape are merged into one set.
            if (!landscapeSearchService.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId).isEmpty()) {
                agentIdsRelatedToNoneCompositeLandscapes.add(agentId);
            }

            LandscapeSearchCriteria searchCriteria = LandscapeSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .compositeLandscapeIdIsNotEmpty(true)
                .build();
            landscapeSearchService.searchByCriteria(
                searchCriteria,
                batchMode
            ).forEach(
                landscape -> agentIdToTechnicalTagIdsMap
                    .computeIfAbsent(agentId, k -> new HashSet<>())
                    .addAll(
                        landscape.getLandscapeItems().stream()
                            .map(LandscapeItem::getTagId)
                            .collect(Collectors.toSet())
                    )
            );
        }

        // The checks run in order: an excluded object type gives false; an agent in a
        // non-composite landscape gives true; an agent in composite landscapes gives true only if
        // its tags match; anything else gives false.
        for (TrackedObject trackedObject : trackedObjects) {
            if (TrackedObjectType.objectTypesThatDontSupportVersionsAcrossLandscapes().contains(trackedObject.getObjectType())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(false);
            } else if (agentIdsRelatedToNoneCompositeLandscapes.contains(trackedObject.getAgentId())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(true);
            } else if (agentIdToTechnicalTagIdsMap.containsKey(trackedObject.getAgentId())) {
                // Compares the object's loaded tags with the agent's collected item tag ids, so
                // tags must be initialized first.
                trackedObject.setCanHaveVersionsAcrossLandscapes(
                    doHaveTechnicalTags(trackedObject, agentIdToTechnicalTagIdsMap.get(trackedObject.getAgentId()))
                );
            } else {
                trackedObject.setCanHaveVersionsAcrossLandscapes(false);
            }
        }
    }

    /**
     * XPath string literals cannot escape quotes. A value without double quotes is wrapped in
     * double quotes; otherwise a value without single quotes is wrapped in single quotes; a value
     * with both is split into concat. For example, a"b'c becomes concat("a", '"', "b'c").
     */
    private static String toXPathLiteral(String value) {
        if (!StringUtils.contains(value, "\"")) {
            return "\"" + value + "\"";
        }
        if (!StringUtils.contains(value, "'")) {
            return "'" + value + "'";
        }
        return "concat(\"" + value.replace("\"", "\", '\"', \"") + "\")";
    }

    /**
     * True when the object carries at least one of the given tag ids.
     */
    private boolean doHaveTechnicalTags(TrackedObject trackedObject, Set<String> technicalTagIds) {
        return !SetUtils.intersection(
            technicalTagIds,
            trackedObject.getTags().stream().map(AbstractEntity::getId).collect(Collectors.toSet())
        ).isEmpty();
    }

    private void initCpiIflowConfiguration(List<TrackedObject> cpiIFlows, Agent agent, boolean batchMode) {
        // The configuration's external id is a hash of the iFlow name and the configuration type
        // name, which is how each configuration is matched to its iFlow. Collectors.toMap throws
        // IllegalStateException on duplicate keys, such as the same iFlow id appearing twice.
        Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId = cpiIFlows.stream()
            .collect(Collectors.toMap(
                AbstractEntity::getId,
                trackedObject -> HashBuilder.init()
                    .append(trackedObject.getName())
                    .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
                    .build()
            ));
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setExternalIds(new ArrayList<>(iflowTrackedObjectIdToIflowConfigurationExternalId.values()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        // One query loads the configurations of all iFlows. Keys are external ids, and toMap
        // throws if two configurations share one.
        Map<String, TrackedObject> iflowConfigurationsMap = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria,
            batchMode
        ).stream().collect(
            Collectors.toMap(
                TrackedObject::getExternalId,
                Function.identity()
            )
        );
        // iFlows without a matching configuration get null.
        for (TrackedObject cpiIFlow : cpiIFlows) {
            String iflowConfigurationExternalId = iflowTrackedObjectIdToIflowConfigurationExternalId.get(cpiIFlow.getId());
            TrackedObject iflowConfiguration = iflowConfigurationsMap.get(iflowConfigurationExternalId);
            cpiIFlow.setIflowConfigurationTrackedObject(iflowConfiguration);
        }
    }

    // Only the PI registry (ProTrackedObjectsService) has additional object types and parent objects to synchronize.
    public Set<TrackedObjectType> getAdditionalObjectTypes(boolean skipSynchronizationOfProTransports) {
        // Returns a new empty set on each call. The argument is not read here.
        return new HashSet<>();
    }

    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(Agent agent) {
        // Returns a new empty map on each call. The agent is not read here.
        return new HashMap<>();
    }

    public Set<ProObject> findSapObjectsForSynchronization(Map<String, ProObject> childIdAndSwcIdToParentObject, Map<String, LinkedHashSet<String>> swcIdsMapping, CttSynchronizationResult cttSynchronizationResult) {
        // Returns a new empty set. None of the arguments are read or changed here.
        return new HashSet<>();
    }

    /**
     * Spring calls this constructor with every collaborator. The fields are assigned as given,
     * with no checks.
     */
    public TrackedObjectsService(final TrackedObjectDao trackedObjectDao,
                                 final BlobStoreEntryDao blobStoreEntryDao,
                                 final TicketDao ticketDao,
                                 final AgentDao agentDao,
                                 final TagDao tagDao,
                                 final LicenseService licenseService,
                                 final TrackedObjectDeletionService trackedObjectDeletionService,
                                 final UserService userService,
                                 final LandscapeService landscapeService,
                                 final LandscapeSearchService landscapeSearchService,
                                 final RequestContextCreationService requestContextCreationService) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.ticketDao = ticketDao;
        this.agentDao = agentDao;
        this.tagDao = tagDao;
        this.licenseService = licenseService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.userService = userService;
        this.landscapeService = landscapeService;
        this.landscapeSearchService = landscapeSearchService;
        this.requestContextCreationService = requestContextCreationService;
    }
}
