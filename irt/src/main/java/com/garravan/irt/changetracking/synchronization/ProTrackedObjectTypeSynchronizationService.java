/*
 * Builds, for one agent and one tracked object type, the list of old/new version pairs the
 * synchronization needs. It compares the latest registered tracked objects with what the Simple
 * Query client reports. The bulk method queries changed and deleted objects since a stored
 * checkpoint, optionally limited by a configured look-back window, and turns them into tracked
 * objects keyed by external id and SWC id. When no checkpoint exists, it infers deletions from
 * registered objects the queries did not return. The single-object method resolves one repository
 * object by name and namespace, falling back through an SWC id mapping. Both methods advance the
 * checkpoint in a caller-supplied map, add dependencies to a caller-owned linked-object set, and
 * wrap any failure in ApplicationException.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ChannelObject;
import com.garravan.irt.pro.simplequery.dto.ComponentObject;
import com.garravan.irt.pro.simplequery.dto.CtsTransportObject;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ICOObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProTrackedObjectTypeSynchronizationService {

    /**
     * Objects whose component (or, for ICO, sender component) equals this value are skipped. This
     * applies to channel, ICO and component objects when building results, and to ICO objects when
     * collecting linked objects.
     */
    private static final String IGNORED_COMPONENT_ID_VALUE = "TEST_MigrationHelper";

    private final TrackedObjectDao trackedObjectDao;
    private final ProTransportObjectTypesSynchronizationUtilsService proTransportObjectTypesSynchronizationUtilsService;
    private final ProSimpleQueryClient proSimpleQueryClient;
    /**
     * Look-back window in months. The default of -1, and any value of zero or below, disables the
     * app-level left bound, so calculateObjectsLookupLeftBoundRestrictedAtAppLevel returns null.
     */
    private final int maxProObjectsLookupPeriodInMonths;

    /**
     * The transport utils service is optional. When it is absent, transport types get no new or
     * updated objects, but their registered versions still produce pairs, and none of them is
     * inferred as deleted.
     */
    public ProTrackedObjectTypeSynchronizationService(TrackedObjectDao trackedObjectDao,
                                                      @Autowired(required = false) ProTransportObjectTypesSynchronizationUtilsService proTransportObjectTypesSynchronizationUtilsService,
                                                      ProSimpleQueryClient proSimpleQueryClient,
                                                      @Value("${irt.ctt.max-pro-objects-lookup-period-in-months:-1}") int maxProObjectsLookupPeriodInMonths
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.proTransportObjectTypesSynchronizationUtilsService = proTransportObjectTypesSynchronizationUtilsService;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.maxProObjectsLookupPeriodInMonths = maxProObjectsLookupPeriodInMonths;
    }

    /**
     * Returns one pair per last registered version, plus one OBJECT_IS_CREATED pair per object
     * found with no registered version. The last-change map receives the advanced checkpoint under
     * the type name. The processed-id set and the linked-object set may both be null, which skips
     * recording and linked-object collection respectively.
     */
    public List<ObjectVersionsPair> prepareProObjectsForSync(Agent agent, RegistryType registryType, TrackedObjectType objectType,
                                                             Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                             ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                             boolean prepareOnlyNonSapObjects,
                                                             Set<ProObject> linkedObjectsToSynchronize,
                                                             Set<String> processedExternalObjectAndSwcIds,
                                                             boolean synchronizeAllDependentSapObjectsRecursively
    ) {
        boolean batchMode = false;
        // Child types produce an empty list with no checkpoint update and no linked objects.
        if (TrackedObjectType.getChildObjectTypes().contains(objectType)) {
            log.debug("prepareProObjectsForSync should be skipped for child object types");
            return new ArrayList<>();
        }
        // Loads the latest registered version of every tracked object of this type for the agent.
        // These become the old side of each pair.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        // Registered versions last changed by "sap" are removed in place. This matches the
        // "sap"/NOT_EQ filter passed to the queries below, so SAP-changed objects are neither
        // compared nor inferred as deleted.
        if (prepareOnlyNonSapObjects) {
            CollectionUtils.filter(lastRegisteredVersions, trackedObject -> !trackedObject.getChangeBy().equals("sap"));
        }
        try {
            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            // Query bounds are formatted in the agent's time zone, while the stored checkpoint is
            // parsed and written in GMT. Both formats share one pattern.
            FastDateFormat dateFormatWithAgentTimeZone = getDateFormatWithTimezone(agent.getDeserializedAdditionalData().getTimezone());
            FastDateFormat dateFormatWithGmtTimezone = getDateFormatWithTimezone("GMT");
            // changeOnLeftBoundInGmt - date in GMT
            String changeOnLeftBoundInGmt = agent.getDeserializedAdditionalData().getLastChangeDateByObjectType(objectType);
            // Null when there is no checkpoint or it fails to parse. A checkpoint that fails to
            // parse is still non-null as a string, so the deletion inference below (which tests
            // the string) is skipped in that case.
            Date lastChangeOnDate = getLastChangeOnDate(agent, objectType, dateFormatWithGmtTimezone, changeOnLeftBoundInGmt);
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            List<ProObject> newOrUpdatedProObjects = new ArrayList<>();
            List<ProObject> deletedProObjects = new ArrayList<>();
            // Null when no look-back window is configured.
            Date objectsLookupLeftBoundRestrictedAtAppLevel = calculateObjectsLookupLeftBoundRestrictedAtAppLevel();
            log.debug(
                "Left bound restricted at app level (will be used in left bound calculation logic for non-transport types): {}",
                objectsLookupLeftBoundRestrictedAtAppLevel != null
                    ? dateFormatWithAgentTimeZone.format(objectsLookupLeftBoundRestrictedAtAppLevel)
                    : null
            );
            // On the first synchronization of this type, the app-level bound is dropped so every
            // existing object is fetched. The same null also turns off the "changed before the app
            // bound" exception in the deletion inference.
            if (lastRegisteredVersions.isEmpty()) {
                log.debug(
                    "No objects of type {} are currently synchronized for the agent {}. Left bound restricted at app level won't be used because it's required to process the initial synchronization without it.",
                    objectType, agent.getSystemId()
                );
                // The deleted-object lookup also becomes unbounded here whenever there is no
                // checkpoint either.
                objectsLookupLeftBoundRestrictedAtAppLevel = null;
            }
            switch (objectType) {
                // File and child transport types are delegated with the parsed checkpoint. These
                // types never fill deletedProObjects, so their deletions can only come from the
                // inference below, which transport types are excluded from.
                case ID_FILE_TRANSPORT:
                case ESR_FILE_TRANSPORT:
                case ID_CTS_CHILD_TRANSPORT:
                case ESR_CTS_CHILD_TRANSPORT:
                    if (proTransportObjectTypesSynchronizationUtilsService != null) {
                        newOrUpdatedProObjects.addAll(proTransportObjectTypesSynchronizationUtilsService.prepareFileTransportTrackedObjects(
                            objectTypeSynchronizationContext, agent, registryType, objectType, lastChangeOnDate
                        ));
                    }
                    break;
                // CTS transports are gathered for both child transport types and merged by id.
                // When both return the same id, putAll keeps the ESR entry because it is applied
                // second.
                case CTS_TRANSPORT:
                    if (proTransportObjectTypesSynchronizationUtilsService != null) {
                        Map<String, CtsTransportObject> idToCtsTransportObjectMap = new HashMap<>();
                        idToCtsTransportObjectMap.putAll(proTransportObjectTypesSynchronizationUtilsService.prepareCtsTransportTrackedObjects(
                            agent, TrackedObjectType.ID_CTS_CHILD_TRANSPORT, dateFormatWithGmtTimezone
                        ));
                        idToCtsTransportObjectMap.putAll(proTransportObjectTypesSynchronizationUtilsService.prepareCtsTransportTrackedObjects(
                            agent, TrackedObjectType.ESR_CTS_CHILD_TRANSPORT, dateFormatWithGmtTimezone
                        ));
                        newOrUpdatedProObjects.addAll(idToCtsTransportObjectMap.values());
                    }
                    break;
                default:
                    // Example with a 12-month window: a checkpoint 2 months old gives a
                    // not-deleted bound at the checkpoint and a deleted bound 12 months back. A
                    // checkpoint 14 months old moves the not-deleted bound up to the 12-month
                    // mark.
                    ObjectsLookupLeftBound objectsLookupLeftBound = calculateObjectsLookupLeftBound(
                        lastChangeOnDate, objectsLookupLeftBoundRestrictedAtAppLevel, dateFormatWithAgentTimeZone
                    );
                    // Array of real-time objects from PI/PO
                    log.debug(
                        "Left bound for not-deleted {} objects lookup: {}",
                        objectType, objectsLookupLeftBound.getLeftBoundForNotDeletedObjectsAsString()
                    );
                    log.debug(
                        "Left bound for deleted {} objects lookup: {}",
                        objectType, objectsLookupLeftBound.getLeftBoundForDeletedObjectsAsString()
                    );
                    // The false flag asks for objects that are not deleted. When only non-SAP
                    // objects are prepared, "sap" and "NOT_EQ" are passed as a filter value and
                    // operator; otherwise both are null.
                    newOrUpdatedProObjects.addAll(
                        proSimpleQueryClient.query(
                            connectionProperties,
                            objectType,
                            objectsLookupLeftBound.getLeftBoundForNotDeletedObjectsAsString(),
                            agent.getDeserializedAdditionalData().getTimezone(),
                            false,
                            prepareOnlyNonSapObjects ? "sap" : null,
                            prepareOnlyNonSapObjects ? "NOT_EQ" : null
                        )
                    );
                    // The deleted lookup uses its own bound. This bound can be null even when a
                    // checkpoint exists (no window configured), which makes this lookup unbounded.
                    deletedProObjects.addAll(
                        proSimpleQueryClient.query(
                            connectionProperties,
                            objectType,
                            objectsLookupLeftBound.getLeftBoundForDeletedObjectsAsString(),
                            agent.getDeserializedAdditionalData().getTimezone(),
                            true,
                            prepareOnlyNonSapObjects ? "sap" : null,
                            prepareOnlyNonSapObjects ? "NOT_EQ" : null
                        )
                    );
                    break;
            }
            // Keyed by external id and SWC id. If two returned objects share a key, the later one
            // overwrites the earlier.
            Map<String, TrackedObject> newOrUpdatedProObjectsMap = new HashMap<>();
            // Transform ProObjects into TrackedObjects (Mapped by Ids)
            for (ProObject proObject : newOrUpdatedProObjects) {
                // actualization of time stamp
                if (lastChangeOnDate == null) {
                    // The checkpoint candidate rises to the newest last-change date seen. This
                    // happens before the ignored-component check, so skipped objects still move it
                    // forward.
                    lastChangeOnDate = proObject.getLastChangeDate();
                } else {
                    if (lastChangeOnDate.before(proObject.getLastChangeDate())) {
                        lastChangeOnDate = proObject.getLastChangeDate();
                    }
                }
                // Each branch converts the object with as() to the type-specific view. It then
                // drops the object if its component (or sender component) is the ignored value;
                // for other types, nothing is dropped.
                if (objectType.equals(TrackedObjectType.CHANNEL)) {
                    ChannelObject channelObject = proObject.as(ChannelObject.class);
                    if (IGNORED_COMPONENT_ID_VALUE.equals(channelObject.getComponent())) {
                        continue;
                    }
                } else if (objectType.equals(TrackedObjectType.ICO)) {
                    ICOObject icoObject = proObject.as(ICOObject.class);
                    if (IGNORED_COMPONENT_ID_VALUE.equals(icoObject.getSenderComponent())) {
                        continue;
                    }
                } else if (objectType.equals(TrackedObjectType.COMPONENT)) {
                    ComponentObject componentObject = proObject.as(ComponentObject.class);
                    if (IGNORED_COMPONENT_ID_VALUE.equals(componentObject.getComponent())) {
                        continue;
                    }
                }
                // The factory fills the core fields. The lines after it copy the identifiers, read
                // parameters and links the later steps need into the additional data.
                TrackedObject trackedObject = ProTrackedObjectsFactory.createAndFillProTrackedObject(
                    agent,
                    objectType,
                    proObject.getName(),
                    proObject.getSwcId(),
                    proObject.getSWCName(),
                    proObject.getId(),
                    proObject.getVersionId(),
                    proObject.getChangeBy(),
                    proObject.getLastChangeDate(),
                    proObject.getXmlNamespace()
                );
                trackedObject.getDeserializedAdditionalData().setReadPayloadRequestParameters(proObject.getReadObjectParameters());
                trackedObject.getDeserializedAdditionalData().setExternalObjectId(proObject.getId());
                trackedObject.getDeserializedAdditionalData().setExternalVersionId(proObject.getVersionId());
                trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectExternalVersionAndSwcIds(proObject.getLinkedObjects());
                // The transport request id is taken from the additional parameters and cast to
                // String. An absent key yields null.
                trackedObject.getDeserializedAdditionalData().setTransportRequestId((String) proObject.getAdditionalParameters().get("transportRequestId"));
                // Entries left in this map after the pairing loop below become creations.
                newOrUpdatedProObjectsMap.put(trackedObject.getExternalIdAndSwcId(), trackedObject);
            }

            // Holds the keys of objects reported deleted. The inference below adds more keys to
            // it.
            Set<String> deletedProObjectsExternalObjectAndSwcIds = new HashSet<>();
            for (ProObject proObject : deletedProObjects) {
                // Deleted objects also advance the checkpoint candidate, in the same way as
                // changed objects.
                deletedProObjectsExternalObjectAndSwcIds.add(proObject.getIdAndSwcId());
                // actualization of time stamp
                if (lastChangeOnDate == null) {
                    lastChangeOnDate = proObject.getLastChangeDate();
                } else if (lastChangeOnDate.before(proObject.getLastChangeDate())) {
                    lastChangeOnDate = proObject.getLastChangeDate();
                }
            }

            // Registered keys that are neither returned nor treated as deleted are collected here,
            // so they can still be reported as processed.
            Set<String> proObjectExternalObjectAndSwcIdsThatWillNotBeMarkedAsDeleted = new HashSet<>();
            // Deletions are inferred only without a stored checkpoint. In that case a full lookup
            // was made, so absence from both results implies removal.
            if (changeOnLeftBoundInGmt == null) {
                log.debug("changeOnLeftBoundInGmt is null for {}", objectType);
                for (TrackedObject lastRegisteredVersion : lastRegisteredVersions) {
                    String lastRegisteredVersionExternalIdAndSwcId = lastRegisteredVersion.getExternalIdAndSwcId();
                    if (deletedProObjectsExternalObjectAndSwcIds.contains(lastRegisteredVersionExternalIdAndSwcId)) {
                        // object is already identified as deleted
                        continue;
                    } else if (newOrUpdatedProObjectsMap.containsKey(lastRegisteredVersionExternalIdAndSwcId)) {
                        // object is already identified as created/updated
                        continue;
                    }
                    // Absent transport objects are never inferred deleted. Absent non-transport
                    // objects are kept when they last changed before the app bound, because the
                    // bounded query could not have returned them. Example with a 12-month window:
                    // absent and last changed 18 months ago means kept; changed 3 months ago means
                    // marked deleted.
                    if (TrackedObjectType.getTransportObjectTypes().contains(objectType)) {
                        // for transport objects don't mark objects as deleted
                        proObjectExternalObjectAndSwcIdsThatWillNotBeMarkedAsDeleted.add(lastRegisteredVersionExternalIdAndSwcId);
                    } else if (objectsLookupLeftBoundRestrictedAtAppLevel != null
                        && lastRegisteredVersion.getLastChangeDate().before(objectsLookupLeftBoundRestrictedAtAppLevel)) {
                        // For non-transport objects: don't mark objects that were changed before the left bound restricted at app level
                        proObjectExternalObjectAndSwcIdsThatWillNotBeMarkedAsDeleted.add(lastRegisteredVersionExternalIdAndSwcId);
                    } else {
                        deletedProObjectsExternalObjectAndSwcIds.add(lastRegisteredVersionExternalIdAndSwcId);
                    }
                }
            }

            // Every key classified in this run is recorded: deleted, kept, or new/updated.
            if (processedExternalObjectAndSwcIds != null) {
                processedExternalObjectAndSwcIds.addAll(deletedProObjectsExternalObjectAndSwcIds);
                processedExternalObjectAndSwcIds.addAll(proObjectExternalObjectAndSwcIdsThatWillNotBeMarkedAsDeleted);
                processedExternalObjectAndSwcIds.addAll(newOrUpdatedProObjectsMap.keySet());
            }

            // The checkpoint moves only when this run returned at least one object. If every
            // returned date is older than the stored checkpoint, it still moves by one second.
            if (lastChangeOnDate != null
                && (CollectionUtils.isNotEmpty(newOrUpdatedProObjects) || CollectionUtils.isNotEmpty(deletedProObjects))
            ) {
                Date currentDate = new Date();
                // A last-change date in the future is clamped to now, so the next lookup does not
                // start beyond the current time.
                if (lastChangeOnDate.after(currentDate)) {
                    log.warn(
                        "Simple Query API returns an object of type {} with last change date which is higher than current date. Last change date: {}, current date: {}. Current date will be used to avoid wrong state.",
                        objectType.getTitle(),
                        dateFormatWithGmtTimezone.format(lastChangeOnDate),
                        dateFormatWithGmtTimezone.format(currentDate)
                    );
                    lastChangeOnDate = currentDate;
                }
                // One second is added so the next lookup starts after the newest object already
                // handled. For example, a newest change at 10:15:30.000 is stored as 10:15:31.000
                // GMT.
                String newLastChangeOnPropertyValue = dateFormatWithGmtTimezone.format(DateUtils.addSeconds(lastChangeOnDate, 1));
                updatedAgentObjectTypeToLastChangeDateEntries.put(objectType.name(), newLastChangeOnPropertyValue);
            }

            // current state synchronization
            Set<String> externalIdAndSwcIdChangedObjects = new HashSet<>();
            // update objects with last version from last registered
            for (TrackedObject lastProObjectVersion : lastRegisteredVersions) {
                // Each registered version yields a pair, even when nothing changed. In that case
                // only the old version is set, and no type is set for it here.
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(lastProObjectVersion);
                // A registered object that was found again is paired with its new version. It is
                // typed OBJECT_IS_UPDATED when its version key differs, or when the registered
                // version was marked deleted and has now reappeared.
                if (newOrUpdatedProObjectsMap.containsKey(lastProObjectVersion.getExternalIdAndSwcId())) {
                    TrackedObject newObjectVersion = newOrUpdatedProObjectsMap.get(lastProObjectVersion.getExternalIdAndSwcId());
                    if (!newObjectVersion.getExternalVersionIdAndSwcId().equals(lastProObjectVersion.getExternalVersionIdAndSwcId())
                        || lastProObjectVersion.isDeleted()) {
                        // new version
                        objectVersionsPair.setType(Type.OBJECT_IS_UPDATED);
                        externalIdAndSwcIdChangedObjects.add(lastProObjectVersion.getExternalIdAndSwcId());
                    }
                    objectVersionsPair.setNewVersionObject(newObjectVersion);
                    // Removing the matched entry leaves only objects with no registered version in
                    // the map.
                    newOrUpdatedProObjectsMap.remove(lastProObjectVersion.getExternalIdAndSwcId());
                } else if (!lastProObjectVersion.isDeleted() && deletedProObjectsExternalObjectAndSwcIds.contains(lastProObjectVersion.getExternalIdAndSwcId())) {
                    // A registered object already marked deleted is not reported deleted again.
                    objectVersionsPair.setType(Type.OBJECT_IS_DELETED);
                    externalIdAndSwcIdChangedObjects.add(lastProObjectVersion.getExternalIdAndSwcId());
                }
                preparedObjects.add(objectVersionsPair);
            }
            // Whatever is left unmatched has no registered version, so it is reported as created
            // and counted as changed.
            newOrUpdatedProObjectsMap.forEach((newObjectExternalIdAndSwcId, newObjectVersion) -> {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setNewVersionObject(newObjectVersion);
                objectVersionsPair.setType(Type.OBJECT_IS_CREATED);
                preparedObjects.add(objectVersionsPair);
                externalIdAndSwcIdChangedObjects.add(newObjectVersion.getExternalIdAndSwcId());
            });
            // Linked objects are collected only when the caller supplied a set. The type must also
            // be a repository type, ICO, or a receiver or sender agreement.
            if (linkedObjectsToSynchronize != null
                && (RegistryType.REPOSITORY.equals(TrackedObjectType.getRegistryTypeByObjectType(objectType))
                || TrackedObjectType.ICO.equals(objectType)
                || TrackedObjectType.RECEIVER_AGREEMENT.equals(objectType)
                || TrackedObjectType.SENDER_AGREEMENT.equals(objectType))
            ) {
                // Changed and deleted query results are both scanned. Without the recursive flag,
                // only objects classified as changed in this run contribute their links.
                addLinkedObjects(
                    newOrUpdatedProObjects,
                    externalIdAndSwcIdChangedObjects,
                    linkedObjectsToSynchronize,
                    objectType,
                    synchronizeAllDependentSapObjectsRecursively
                );
                addLinkedObjects(
                    deletedProObjects,
                    externalIdAndSwcIdChangedObjects,
                    linkedObjectsToSynchronize,
                    objectType,
                    synchronizeAllDependentSapObjectsRecursively
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format(
                    "Error occurred while synchronizing %s type: %s", objectType.getTitle(), ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Classifies a single repository object and returns one pair. The pair's old side is null when
     * nothing is registered, and its new side is null when the object was not found live. Unlike
     * the bulk method, the linked-object set must be non-null whenever the found object should add
     * links.
     */
    public ObjectVersionsPair prepareSapProObjectForSync(
        Agent agent,
        ESRepositoryObject proObjectToSynchronize,
        Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        Set<ProObject> linkedObjectsToSynchronize,
        Map<String, LinkedHashSet<String>> swcIdsMapping,
        boolean synchronizeAllDependentSapObjectsRecursively
    ) {
        boolean batchMode = false;
        // The object type comes from the object itself, so one call can handle any repository
        // type.
        TrackedObjectType objectType = proObjectToSynchronize.getObjectType();
        try {
            String idAndSwcId = proObjectToSynchronize.getIdAndSwcId();
            // Looks up the registered version by the exact external id and SWC id key.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(idAndSwcId));
            List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
            // Only the first registered match is used.
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.size() > 0 ? lastRegisteredVersions.get(0) : null;
            if (lastRegisteredVersion == null) {
                // When nothing is registered under this SWC id, mapped SWC ids are tried in order.
                lastRegisteredVersion = tryToFindLastRegisteredVersionUsingSwcIdsMapping(
                    agent, proObjectToSynchronize, proObjectToSynchronize.getSwcId(), swcIdsMapping, false
                );
            }
            // The key of the registered version found through the mapping replaces the original
            // one. This lets the query results below be matched against the SWC id actually
            // registered.
            if (lastRegisteredVersion != null) {
                idAndSwcId = lastRegisteredVersion.getExternalIdAndSwcId();
            }
            FastDateFormat dateFormatWithAgentTimeZone = getDateFormatWithTimezone(agent.getDeserializedAdditionalData().getTimezone());
            FastDateFormat dateFormatWithGmtTimezone = getDateFormatWithTimezone("GMT");
            // changeOnLeftBoundInGmt - date in GMT
            String changeOnLeftBoundInGmt = agent.getDeserializedAdditionalData().getLastChangeDateByObjectType(objectType);
            Date lastChangeOnDate = getLastChangeOnDate(agent, objectType, dateFormatWithGmtTimezone, changeOnLeftBoundInGmt);
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // Array of real-time objects from PI/PO
            List<ProObject> proObjectFoundOnPiSystem = proSimpleQueryClient.queryByNameAndNamespace(
                connectionProperties,
                objectType,
                // last change date is passed only for the not-deleted objects lookup
                lastChangeOnDate != null ? dateFormatWithAgentTimeZone.format(lastChangeOnDate) : null,
                agent.getDeserializedAdditionalData().getTimezone(),
                false,
                proObjectToSynchronize.getObjectName(),
                proObjectToSynchronize.getNameSpace()
            );
            ProObject deletedProObject = null;
            // Candidates are matched by exact key. Objects with the same name in other SWCs are
            // ignored at this point.
            ProObject newOrUpdatedProObject = findProObjectByIdAndSwcId(idAndSwcId, proObjectFoundOnPiSystem);
            if (newOrUpdatedProObject == null) {
                // The deleted lookup is unbounded and runs only when no live match exists.
                List<ProObject> proObjectDeletedOnPiSystem = proSimpleQueryClient.queryByNameAndNamespace(
                    connectionProperties,
                    objectType,
                    null,
                    agent.getDeserializedAdditionalData().getTimezone(),
                    true,
                    proObjectToSynchronize.getObjectName(),
                    proObjectToSynchronize.getNameSpace()
                );
                deletedProObject = findProObjectByIdAndSwcId(idAndSwcId, proObjectDeletedOnPiSystem);
                // The mapping fallback runs only when neither lookup matched and nothing is
                // registered. It prefers live results and looks in deleted results only after
                // that.
                if (deletedProObject == null && lastRegisteredVersion == null) {
                    // If object currently doesn't exist in PI/PO and currently is not synchronized, try to find an object using SWC ids mapping
                    newOrUpdatedProObject = findProObjectUsingSwcIdsMapping(
                        proObjectToSynchronize.getId(), proObjectToSynchronize.getSwcId(), proObjectFoundOnPiSystem, swcIdsMapping
                    );
                    if (newOrUpdatedProObject == null) {
                        deletedProObject = findProObjectUsingSwcIdsMapping(
                            proObjectToSynchronize.getId(), proObjectToSynchronize.getSwcId(), proObjectDeletedOnPiSystem, swcIdsMapping
                        );
                    }
                }
            }
            TrackedObject newOrUpdatedTrackedObject = null;
            if (newOrUpdatedProObject != null) {
                // actualization of time stamp
                if (lastChangeOnDate == null) {
                    lastChangeOnDate = newOrUpdatedProObject.getLastChangeDate();
                } else if (lastChangeOnDate.before(newOrUpdatedProObject.getLastChangeDate())) {
                    lastChangeOnDate = newOrUpdatedProObject.getLastChangeDate();
                }
                // The tracked object is built and its additional data filled as in the bulk
                // method, so its version id can be compared below.
                newOrUpdatedTrackedObject = ProTrackedObjectsFactory.createAndFillProTrackedObject(
                    agent,
                    objectType,
                    newOrUpdatedProObject.getName(),
                    newOrUpdatedProObject.getSwcId(),
                    newOrUpdatedProObject.getSWCName(),
                    newOrUpdatedProObject.getId(),
                    newOrUpdatedProObject.getVersionId(),
                    newOrUpdatedProObject.getChangeBy(),
                    newOrUpdatedProObject.getLastChangeDate(),
                    newOrUpdatedProObject.getXmlNamespace()
                );
                newOrUpdatedTrackedObject.getDeserializedAdditionalData()
                    .setReadPayloadRequestParameters(newOrUpdatedProObject.getReadObjectParameters());
                newOrUpdatedTrackedObject.getDeserializedAdditionalData().setExternalObjectId(newOrUpdatedProObject.getId());
                newOrUpdatedTrackedObject.getDeserializedAdditionalData().setExternalVersionId(newOrUpdatedProObject.getVersionId());
                newOrUpdatedTrackedObject.getDeserializedAdditionalData()
                    .setLinkedTrackedObjectExternalVersionAndSwcIds(newOrUpdatedProObject.getLinkedObjects());
            }
            if (deletedProObject != null) {
                // actualization of time stamp
                if (lastChangeOnDate == null) {
                    // A deleted match also advances the checkpoint candidate.
                    lastChangeOnDate = deletedProObject.getLastChangeDate();
                } else if (lastChangeOnDate.before(deletedProObject.getLastChangeDate())) {
                    lastChangeOnDate = deletedProObject.getLastChangeDate();
                }
            }

            // Same clamping and one-second step as in the bulk method. The checkpoint is written
            // only when a live or deleted match was found.
            if (lastChangeOnDate != null && (newOrUpdatedProObject != null || deletedProObject != null)) {
                Date currentDate = new Date();
                if (lastChangeOnDate.after(currentDate)) {
                    log.warn(
                        "Simple Query API returns an object of type {} with last change date which is higher than current date. Last change date: {}, current date: {}. Current date will be used to avoid wrong state.",
                        objectType.getTitle(),
                        dateFormatWithGmtTimezone.format(lastChangeOnDate),
                        dateFormatWithGmtTimezone.format(currentDate)
                    );
                    lastChangeOnDate = currentDate;
                }
                String newLastChangeOnPropertyValue = dateFormatWithGmtTimezone.format(DateUtils.addSeconds(lastChangeOnDate, 1));
                updatedAgentObjectTypeToLastChangeDateEntries.put(objectType.name(), newLastChangeOnPropertyValue);
            }

            // current state synchronization
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            // The old side may be null, which is the case for a newly created object.
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            if (newOrUpdatedTrackedObject != null) {
                objectVersionsPair.setNewVersionObject(newOrUpdatedTrackedObject);
            }

            // Classification: new without registered means created; a different version id or a
            // deleted registered version means updated; found deleted means deleted unless already
            // marked so.
            if (lastRegisteredVersion == null && newOrUpdatedTrackedObject != null) {
                objectVersionsPair.setType(Type.OBJECT_IS_CREATED);
            } else if (lastRegisteredVersion != null && newOrUpdatedTrackedObject != null) {
                if (!newOrUpdatedTrackedObject.getDeserializedAdditionalData().getExternalVersionId()
                    .equals(lastRegisteredVersion.getDeserializedAdditionalData().getExternalVersionId())
                    || lastRegisteredVersion.isDeleted()) {
                    objectVersionsPair.setType(Type.OBJECT_IS_UPDATED);
                }
            } else if (lastRegisteredVersion != null && deletedProObject != null && !lastRegisteredVersion.isDeleted()) {
                // With no match at all and no checkpoint, the lookups were unbounded, so a
                // registered object that was not found is treated as deleted. With a checkpoint,
                // it stays untyped.
                objectVersionsPair.setType(Type.OBJECT_IS_DELETED);
            } else if (lastRegisteredVersion != null && deletedProObject == null && changeOnLeftBoundInGmt == null) {
                // object is not found
                objectVersionsPair.setType(Type.OBJECT_IS_DELETED);
            }

            // Links are followed when recursive synchronization is requested, or when the pair's
            // type is anything other than OBJECT_IS_NOT_UPDATED.
            boolean addLinkedObjectsToSynchronize = synchronizeAllDependentSapObjectsRecursively
                || !Type.OBJECT_IS_NOT_UPDATED.equals(objectVersionsPair.getType());
            if (newOrUpdatedProObject != null && addLinkedObjectsToSynchronize) {
                linkedObjectsToSynchronize.addAll(newOrUpdatedProObject.getLinkedObjectsToSynchronize());
            }
            if (deletedProObject != null && addLinkedObjectsToSynchronize) {
                linkedObjectsToSynchronize.addAll(deletedProObject.getLinkedObjectsToSynchronize());
            }

            return objectVersionsPair;
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format(
                    "Error occurred while synchronizing %s type: %s", objectType.getTitle(), ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Adds each object's links to the shared set. ICO objects with the ignored sender component
     * are skipped, and so are objects whose key was not classified as changed unless the recursive
     * flag is set.
     */
    private void addLinkedObjects(List<ProObject> proObjects,
                                  Set<String> externalIdAndSwcIdChangedObjects,
                                  Set<ProObject> linkedObjectsToSynchronize,
                                  TrackedObjectType objectType,
                                  boolean synchronizeAllDependentSapObjectsRecursively
    ) {
        for (ProObject proObject : proObjects) {
            if (objectType.equals(TrackedObjectType.ICO)) {
                ICOObject icoObject = proObject.as(ICOObject.class);
                if (IGNORED_COMPONENT_ID_VALUE.equals(icoObject.getSenderComponent())) {
                    continue;
                }
            }
            if (!synchronizeAllDependentSapObjectsRecursively
                && !externalIdAndSwcIdChangedObjects.contains(proObject.getIdAndSwcId())
            ) {
                continue;
            }
            linkedObjectsToSynchronize.addAll(proObject.getLinkedObjectsToSynchronize());
        }
    }

    /**
     * Tries each mapped SWC id in the mapping's insertion order, running one registry query per
     * id. It returns the first registered version found, or null when the SWC id has no mapping
     * entry or no mapped id matches.
     */
    private TrackedObject tryToFindLastRegisteredVersionUsingSwcIdsMapping(Agent agent,
                                                                           ESRepositoryObject esRepositoryObject,
                                                                           String swcId,
                                                                           Map<String, LinkedHashSet<String>> swcIdsMapping,
                                                                           boolean batchMode
    ) {
        if (!swcIdsMapping.containsKey(swcId)) {
            return null;
        }
        LinkedHashSet<String> newSwcIds = swcIdsMapping.get(swcId);
        for (String newSwcId : newSwcIds) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(esRepositoryObject.getObjectType()));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setExternalObjectAndSwcIds(
                Collections.singletonList(
                    IrtUtils.joinIds(esRepositoryObject.getId(), newSwcId)
                )
            );
            List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.size() > 0 ? lastRegisteredVersions.get(0) : null;
            if (lastRegisteredVersion != null) {
                return lastRegisteredVersion;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first object with the given key, or null when none matches or
     * the list is empty.
     */
    private ProObject findProObjectByIdAndSwcId(String idAndSwcId, List<ProObject> queryResult) {
        for (ProObject proObject : queryResult) {
            if (idAndSwcId.equals(proObject.getIdAndSwcId())) {
                return proObject;
            }
        }
        return null;
    }

    /**
     * The outer loop runs over mapped SWC ids. An earlier mapped id therefore wins over an earlier
     * position in the query result. Returns null when the SWC id has no mapping entry.
     */
    private ProObject findProObjectUsingSwcIdsMapping(String id,
                                                      String swcId,
                                                      List<ProObject> queryResult,
                                                      Map<String, LinkedHashSet<String>> swcIdsMapping
    ) {
        if (!swcIdsMapping.containsKey(swcId)) {
            return null;
        }
        LinkedHashSet<String> newSwcIds = swcIdsMapping.get(swcId);
        for (String newSwcId : newSwcIds) {
            String idAndNewSwcId = IrtUtils.joinIds(id, newSwcId);
            for (ProObject proObject : queryResult) {
                if (idAndNewSwcId.equals(proObject.getIdAndSwcId())) {
                    log.debug(
                        "proObject was matched just by swcId from swcIdsMapping. id: {}, swcId: {}, mapped swcId: {}. Found proObject: {}. List of {} proObject(s) with the same name: {}",
                        id,
                        swcId,
                        newSwcId,
                        proObject,
                        queryResult.size(),
                        queryResult
                    );
                    return proObject;
                }
            }
        }
        return null;
    }

    /**
     * The pattern has milliseconds but no zone designator, so the time zone comes only from the
     * formatter. Java's TimeZone.getTimeZone falls back to GMT for an unrecognized id.
     */
    private FastDateFormat getDateFormatWithTimezone(String timezone) {
        return FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            TimeZone.getTimeZone(timezone)
        );
    }

    /**
     * Parse failures are logged and return null instead of throwing. The caller then proceeds as
     * if no checkpoint were stored.
     */
    private Date getLastChangeOnDate(Agent agent,
                                     TrackedObjectType objectType,
                                     FastDateFormat dateFormatWithGmtTimezone,
                                     String changeOnLeftBoundInGmt
    ) {
        Date lastChangeOnDate = null;
        try {
            // changeOnLeftBoundInGmt - date in GMT
            lastChangeOnDate = changeOnLeftBoundInGmt == null ? null : dateFormatWithGmtTimezone.parse(changeOnLeftBoundInGmt);
        } catch (Exception ex) {
            log.error(
                String.format(
                    "Couldn't parse lastChangeOnDate property for agent %s and object type %s: %s",
                    agent.getSystemId(), objectType.getTitle(), ex.getMessage()
                ),
                ex
            );
        }
        return lastChangeOnDate;
    }

    /**
     * With a window of 6, this is the moment six months before now, truncated to the start of that
     * day in the JVM's default time zone. A window of zero or below gives null.
     */
    private Date calculateObjectsLookupLeftBoundRestrictedAtAppLevel() {
        return maxProObjectsLookupPeriodInMonths > 0
            ? DateUtils.truncate(
            DateUtils.addMonths(new Date(), -maxProObjectsLookupPeriodInMonths),
            Calendar.DATE
        )
            : null;
    }

    /**
     * Without a checkpoint both bounds equal the app-level bound, which may be null for an
     * unlimited query. With a checkpoint, changed objects start at the later of the checkpoint and
     * the app bound, while deleted objects use only the app bound. If a checkpoint exists but no
     * app bound is set, changed objects start at the checkpoint and the deleted bound stays null.
     */
    private ObjectsLookupLeftBound calculateObjectsLookupLeftBound(
        Date lastChangeOnDate,
        Date objectsLookupLeftBoundRestrictedAtAppLevel,
        FastDateFormat dateFormatWithAgentTimeZone
    ) {
        Date leftBoundForNotDeletedObjects = null;
        Date leftBoundForDeletedObjects = null;
        if (lastChangeOnDate == null) {
            leftBoundForNotDeletedObjects = objectsLookupLeftBoundRestrictedAtAppLevel;
            leftBoundForDeletedObjects = objectsLookupLeftBoundRestrictedAtAppLevel;
        } else if (objectsLookupLeftBoundRestrictedAtAppLevel != null) {
            // Picks the later of checkpoint and app bound. Example with a 12-month window: a
            // checkpoint 14 months old yields the 12-month mark, while a checkpoint 1 month old
            // yields the checkpoint.
            leftBoundForNotDeletedObjects = lastChangeOnDate.before(objectsLookupLeftBoundRestrictedAtAppLevel)
                ? objectsLookupLeftBoundRestrictedAtAppLevel
                : lastChangeOnDate;
            leftBoundForDeletedObjects = objectsLookupLeftBoundRestrictedAtAppLevel;
        } else {
            leftBoundForNotDeletedObjects = lastChangeOnDate;
        }
        // The strings are formatted in the agent's time zone, because the queries receive that
        // same time zone alongside the bound. A null bound stays null, which means the lookup is
        // unbounded.
        String leftBoundForNotDeletedObjectsAsString = leftBoundForNotDeletedObjects != null
            ? dateFormatWithAgentTimeZone.format(leftBoundForNotDeletedObjects)
            : null;
        String leftBoundForDeletedObjectsAsString = leftBoundForDeletedObjects != null
            ? dateFormatWithAgentTimeZone.format(leftBoundForDeletedObjects)
            : null;
        return new ObjectsLookupLeftBound(
            leftBoundForNotDeletedObjects,
            leftBoundForDeletedObjects,
            leftBoundForNotDeletedObjectsAsString,
            leftBoundForDeletedObjectsAsString
        );
    }

    /**
     * Immutable holder for both bounds, as dates and as preformatted query strings. Any of the
     * four may be null.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    private static class ObjectsLookupLeftBound {

        private final Date leftBoundForNotDeletedObjects;
        private final Date leftBoundForDeletedObjects;
        private final String leftBoundForNotDeletedObjectsAsString;
        private final String leftBoundForDeletedObjectsAsString;
    }
}
