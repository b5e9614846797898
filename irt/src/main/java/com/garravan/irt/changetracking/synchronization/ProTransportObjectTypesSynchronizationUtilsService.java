/*
 * Turns transports fetched through the PRO EJB clients into tracked-object DTOs, and fills stored
 * transport tracked objects with references to the objects they carry.
 * prepareFileTransportTrackedObjects loads transport request items for a date window and builds a
 * FileTransportObject through getFileTransportObject for each supported transport. For CTS child
 * transports it also saves the open change lists on the synchronization context.
 * prepareCtsTransportTrackedObjects groups stored file transport tracked objects by transport
 * request id into CtsTransportObject entries.
 * enrichTransportTrackedObjectWithDependentObjectReferences resolves XiReferences, taken from the
 * transport or from the matching open change list, into XiReferenceMetadata and writes them into
 * the tracked object's additional data.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.dto.ProFileOrCtsChildTransportTypeSynchronizationContext;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.simplequery.dto.CtsTransportObject;
import com.garravan.irt.pro.simplequery.dto.FileTransportObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;
import com.sap.aii.ib.bom.gen.VersionContext;
import com.sap.aii.ib.bom.gen.WorkspaceContext;
import com.sap.aii.ib.bom.gen.XiKeyException;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import com.sap.aii.ib.core.transport.api.constants.TransportDirection;
import com.sap.aii.ib.core.transport.api.constants.TransportType;
import com.sap.aii.ib.core.transport.api.transportInfo.TpAdminInfo;
import com.sap.aii.ib.core.transport.api.transportInfo.TpContentInfo;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;
import com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome;
import com.sap.aii.utilxi.misc.api.ResourceException;
import com.sap.guid.IGUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

@ConditionalOnClass({ChangeListMgmtHome.class, IGUID.class, ResourceException.class})
@Service
public class ProTransportObjectTypesSynchronizationUtilsService {

    private static final Logger log = LoggerFactory.getLogger(ProTransportObjectTypesSynchronizationUtilsService.class);

    private final TrackedObjectDao trackedObjectDao;
    // prepareFileTransportTrackedObjects checks this client and transportServiceBeanClient for
    // null and returns an empty list instead of failing, while
    // retrieveLinkedVersionIdsFromChangeList calls this client without a check.
    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    private final TransportServiceBeanClient transportServiceBeanClient;

    public ProTransportObjectTypesSynchronizationUtilsService(TrackedObjectDao trackedObjectDao,
                                                              ChangeListMgmtBeanClient changeListMgmtBeanClient,
                                                              TransportServiceBeanClient transportServiceBeanClient) {
        this.trackedObjectDao = trackedObjectDao;
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.transportServiceBeanClient = transportServiceBeanClient;
    }

    // Builds a FileTransportObject from the transport's admin and content info, using the
    // transport id for both of the first two constructor arguments. The direction picks the import
    // or export date and user and the "Import" or "Export" label. Any direction other than
    // IMPORT_MODE, including null, is treated as export. The fixed arguments are always an empty
    // string and an empty mutable set.
    public FileTransportObject getFileTransportObject(
        TrackedObjectType objectType,
        ProTransport proTransport,
        String transportRequestId
    ) throws Exception {
        TpInformation transportInformation = proTransport.getTransportInformation();
        TransportDirection transportDirection = transportInformation.getTransportDirection();
        TpAdminInfo adminInfo = transportInformation.getAdminInfo();
        TpContentInfo tpContentInfo = transportInformation.getTpContentInfo();
        // A transport without a software component version gets a null swc id rather than failing.
        String swcId = tpContentInfo.getSwcv() != null ? tpContentInfo.getSwcv().toHexString() : null;
        String transportId = transportInformation.getTransportId().toString();

        return new FileTransportObject(
            transportId,
            transportId,
            swcId,
            objectType,
            TransportDirection.IMPORT_MODE.equals(transportDirection) ? adminInfo.getImportDate() : adminInfo.getExportDate(),
            TransportDirection.IMPORT_MODE.equals(transportDirection) ? adminInfo.getImportUser() : adminInfo.getExportUser(),
            "",
            new HashSet<>(),
            TransportDirection.IMPORT_MODE.equals(transportDirection) ? "Import" : "Export",
            transportRequestId
        );
    }

    // Returns an empty list when transportServiceBeanClient is null or no transports fall in the
    // window from lastChangeOnDate to now. It also returns an empty list for
    // ID_CTS_CHILD_TRANSPORT when changeListMgmtBeanClient is null. A transport yields an object
    // only when it is a CTS or file transport and one of two cases holds: it has a request id and
    // objectType is a child transport type, or it has no request id and objectType is
    // ID_FILE_TRANSPORT or ESR_FILE_TRANSPORT. Every other combination yields nothing.
    public List<ProObject> prepareFileTransportTrackedObjects(
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        Date lastChangeOnDate
    ) {
        if (transportServiceBeanClient == null) {
            return new ArrayList<>();
        }

        // The window's upper bound is the current time, so each call covers everything changed
        // since lastChangeOnDate.
        List<ProTransport> proTransports = transportServiceBeanClient.getTransportRequestItems(
            registryType,
            lastChangeOnDate,
            new Date(),
            agent
        );
        if (proTransports.isEmpty()) {
            return new ArrayList<>();
        }

        List<ChangeListData> openChangeLists = null;
        // Open change lists are fetched only for ID_CTS_CHILD_TRANSPORT and saved on the context.
        // enrichTransportTrackedObjectWithDependentObjectReferences needs such a list to match an
        // imported child transport to its change list.
        if (TrackedObjectType.ID_CTS_CHILD_TRANSPORT.equals(objectType)) {
            if (changeListMgmtBeanClient == null) {
                log.warn("changeListMgmtBeanClient is null");
                return new ArrayList<>();
            }
            openChangeLists = changeListMgmtBeanClient.findOpenChangeLists(registryType, agent);
            objectTypeSynchronizationContext.as(ProFileOrCtsChildTransportTypeSynchronizationContext.class)
                .setOpenChangeLists(openChangeLists);
        }

        List<ProObject> fileTransportProObjects = new ArrayList<>();
        for (ProTransport proTransport : proTransports) {
            // Declared outside the try so the catch block can name the transport; it stays null if
            // the failure happens before the id is read.
            String transportId = null;
            try {
                TpInformation transportInformation = proTransport.getTransportInformation();
                transportId = transportInformation.getTransportId().toHexString();

                // if transport is not CtsTransport or FileTransport continue
                TransportType transportType = transportInformation.getTransportType();
                if (!TransportType.CTS_TRANSPORT.equals(transportType) && !TransportType.FILE_TRANSPORT.equals(transportType)) {
                    log.warn("Transport type {} is not supported", transportType);
                    continue;
                }

                String transportRequestId = transportInformation.getTpRequestId();

                // A request id on a non-child object type, or a missing request id on a
                // non-file-transport type, falls through both branches and adds nothing.
                if (StringUtils.isNotEmpty(transportRequestId) && TrackedObjectType.getChildTransportObjectTypes().contains(objectType)) {
                    // Keeps only the text after the last '#'. For example, "X#Y#K900" becomes
                    // "K900". If there is no '#', lastIndexOf returns -1, so the substring starts
                    // at 0 and the whole id is kept.
                    transportRequestId = transportRequestId.substring(transportRequestId.lastIndexOf("#") + 1);

                    FileTransportObject fileTransportObject = getFileTransportObject(objectType, proTransport, transportRequestId);

                    fileTransportProObjects.add(fileTransportObject);
                } else if (StringUtils.isEmpty(transportRequestId) && (TrackedObjectType.ID_FILE_TRANSPORT.equals(objectType) || TrackedObjectType.ESR_FILE_TRANSPORT.equals(objectType))) {
                    // transport without request id is handled as a plain file transport

                    FileTransportObject fileTransportObject = getFileTransportObject(objectType, proTransport, null);

                    fileTransportProObjects.add(fileTransportObject);
                }
            } catch (Exception ex) {
                // The exception is logged and the loop moves on, so one transport that cannot be
                // handled does not drop the others.
                log.error(String.format("Cannot handle proTransport %s: ", transportId), ex);
            }
        }
        return fileTransportProObjects;
    }

    // Loads the agent's stored tracked objects of the given file transport type and groups them by
    // the transport request id in their additional data, skipping objects without one. Each group
    // becomes one CtsTransportObject keyed by that request id. Its linked objects are the group's
    // external-id-and-swc-id values, and its id, date, author and direction come from the group's
    // most recently changed member.
    public Map<String, CtsTransportObject> prepareCtsTransportTrackedObjects(Agent agent, TrackedObjectType fileTransportObjectType,
                                                                             FastDateFormat dateFormatWithGmtTimezone) {

        TrackedObjectSearchCriteria fileTransportSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        fileTransportSearchCriteria.setAgentId(agent.getId());
        fileTransportSearchCriteria.setObjectTypes(Collections.singletonList(fileTransportObjectType));
        fileTransportSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> fileTransportTrackedObjects = trackedObjectDao.searchByCriteria(fileTransportSearchCriteria, false);

        Map<String, List<TrackedObject>> transportRequestIdToFileTransportTrackedObjects = new HashMap<>();
        for (TrackedObject fileTransportTrackedObject : fileTransportTrackedObjects) {
            String transportRequestId = fileTransportTrackedObject.getDeserializedAdditionalData().getTransportRequestId();
            if (transportRequestId == null) {
                continue;
            }
            List<TrackedObject> fileTransportTrackedObjectsWithCommonTransportRequestId =
                transportRequestIdToFileTransportTrackedObjects.computeIfAbsent(transportRequestId, k -> new ArrayList<>());
            fileTransportTrackedObjectsWithCommonTransportRequestId.add(fileTransportTrackedObject);
        }

        Map<String, CtsTransportObject> idToCtsTransportObjectMap = new HashMap<>();
        for (Map.Entry<String, List<TrackedObject>> entry : transportRequestIdToFileTransportTrackedObjects.entrySet()) {
            String transportRequestId = entry.getKey();
            List<TrackedObject> fileTransportTrackedObjectsWithCommonTransportRequestId = entry.getValue();

            // The set drops duplicate ids when several tracked objects in a group share the same
            // external object and software component.
            Set<String> externalObjectAndSwcIds = new HashSet<>();
            for (TrackedObject fileTransportTrackedObject : fileTransportTrackedObjectsWithCommonTransportRequestId) {
                externalObjectAndSwcIds.add(fileTransportTrackedObject.getExternalIdAndSwcId());
            }

            // Sorting by last change date in descending order puts the newest tracked object at
            // index 0. For example, with dates Mon and Wed in a group, the Wed object supplies the
            // id, date and changer.
            fileTransportTrackedObjectsWithCommonTransportRequestId.sort(Comparator.comparing(TrackedObject::getLastChangeDate).reversed());
            TrackedObject lastFileTransportTrackedObject = fileTransportTrackedObjectsWithCommonTransportRequestId.get(0);

            CtsTransportObject ctsTransportObject = idToCtsTransportObjectMap.get(transportRequestId);
            if (ctsTransportObject == null) {
                ctsTransportObject = new CtsTransportObject(
                    transportRequestId,
                    lastFileTransportTrackedObject.getId(),
                    null,
                    TrackedObjectType.CTS_TRANSPORT,
                    lastFileTransportTrackedObject.getLastChangeDate(),
                    lastFileTransportTrackedObject.getChangeBy(),
                    "",
                    externalObjectAndSwcIds,
                    lastFileTransportTrackedObject.getName().endsWith("Import") ? "Import" : "Export"
                );
                idToCtsTransportObjectMap.put(transportRequestId, ctsTransportObject);
            } else {
                ctsTransportObject.getLinkedObjects().addAll(externalObjectAndSwcIds);
            }
        }
        return idToCtsTransportObjectMap;
    }

    // For an imported ID_CTS_CHILD_TRANSPORT, references come from the open change list whose name
    // contains the transport request id. In every other case they come from the transport itself.
    // References whose type cannot be mapped are dropped. The linked version-and-swc id set and
    // the metadata list then replace whatever the additional data held before.
    public void enrichTransportTrackedObjectWithDependentObjectReferences(TrackedObject trackedObject,
                                                                          Agent agent,
                                                                          ProTransport proTransport,
                                                                          List<ChangeListData> openChangeLists) throws Exception {
        String transportRequestId = trackedObject.getDeserializedAdditionalData().getTransportRequestId();

        List<XiReference> xiReferences;
        if (TrackedObjectType.ID_CTS_CHILD_TRANSPORT.equals(trackedObject.getObjectType()) &&
            TransportDirection.IMPORT_MODE.equals(proTransport.getTransportInformation().getTransportDirection())
        ) {
            // imported CTS child transports take their references from the matching open change list
            Set<String> linkedObjectIds = proTransport.buildExternalObjectIdToTransportedObjectMap().keySet();
            xiReferences = retrieveLinkedVersionIdsFromChangeList(agent, transportRequestId, openChangeLists, linkedObjectIds);
        } else {
            xiReferences = proTransport.retrieveLinkedVersionIds();
        }

        Set<String> linkedExternalVersionAndSwcIds = new HashSet<>();
        List<XiReferenceMetadata> xiReferenceMetadataList = new ArrayList<>();
        for (XiReference xiReference : xiReferences) {
            Optional<XiReferenceMetadata> xiReferenceMetadataOptional = buildXiReferenceMetadata(agent, xiReference);
            xiReferenceMetadataOptional.ifPresent(xiReferenceMetadata -> {
                // Each link is stored as the version id joined with the swc id, and the swc id is
                // null unless the reference has a workspace context.
                linkedExternalVersionAndSwcIds.add(IrtUtils.joinIds(xiReferenceMetadata.getVersionId(), xiReferenceMetadata.getSwcId()));
                xiReferenceMetadataList.add(xiReferenceMetadata);
            });
        }

        trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectExternalVersionAndSwcIds(linkedExternalVersionAndSwcIds);
        trackedObject.getDeserializedAdditionalData().setXiReferenceMetadataList(xiReferenceMetadataList);
    }

    // Returns empty when the reference's type id has no matching tracked object type, and this is
    // how callers skip unsupported references. For a SCENARIO, the name comes from the first
    // stored tracked object in the organization with the same external id. Otherwise, or when none
    // is found, the name is built from the key elements. The swc id is set only for a
    // WorkspaceContext.
    private Optional<XiReferenceMetadata> buildXiReferenceMetadata(Agent agent, XiReference xiReference) throws XiKeyException {
        TrackedObjectType xiReferenceTrackedObjectType = SimpleQueryRequestUtils.getObjectTypeByXiTypeId(xiReference.getTypeId().toString());
        if (xiReferenceTrackedObjectType == null) {
            return Optional.empty();
        }
        // Copying into an ArrayList is needed because the list returned by Arrays.asList is
        // fixed-size, and the add of the swc id would throw UnsupportedOperationException.
        List<String> keyElements = new ArrayList<>(Arrays.asList(xiReference.getKey().getKeyElements()));
        if (xiReference.getSwc() != null) {
            // The reference's own swc is appended after the key elements, so it becomes the last
            // element passed to extractName.
            keyElements.add(xiReference.getSwc().toHexString());
        }
        String objectId = xiReference.getKey().getObjectId().toHexString();

        String name = null;

        if (TrackedObjectType.SCENARIO.equals(xiReferenceTrackedObjectType)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(objectId));
            List<TrackedObject> scenarioTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            if (CollectionUtils.isNotEmpty(scenarioTrackedObjects)) {
                name = scenarioTrackedObjects.get(0).getName();
            }
        }
        if (name == null) {
            name = TrackedObject.extractName(xiReferenceTrackedObjectType, keyElements);
        }
        VersionContext context = xiReference.getContext();
        String swcId = null;
        if (context instanceof WorkspaceContext) {
            swcId = ((WorkspaceContext) context).getSwcGuid().toHexString();
        }
        return Optional.of(new XiReferenceMetadata(
            name,
            xiReferenceTrackedObjectType,
            xiReference.getVersionSpecifier().getVersionID().toHexString(),
            objectId,
            swcId,
            agent.getId()
        ));
    }

    // Uses only the first change list whose name contains the transport request id. It loads that
    // list's objects from the INTEGRATION_DIRECTORY registry and keeps those whose hex object id
    // is in linkedObjectIds. If no change list name matches, it returns an empty list and makes no
    // client call.
    private List<XiReference> retrieveLinkedVersionIdsFromChangeList(
        Agent agent,
        String transportRequestId,
        List<ChangeListData> changelists,
        Set<String> linkedObjectIds
    ) throws Exception {
        List<XiReference> xiReferences = new ArrayList<>();
        for (ChangeListData changeListData : changelists) {
            if (!changeListData.getName().contains(transportRequestId)) {
                continue;
            }
            List<XiReference> changeListObjects = changeListMgmtBeanClient.findChangeListObjects(
                changeListData,
                RegistryType.INTEGRATION_DIRECTORY,
                agent
            );
            for (XiReference xiReference : changeListObjects) {
                if (linkedObjectIds.contains(xiReference.getKey().getObjectId().toHexString())) {
                    xiReferences.add(xiReference);
                }
            }
            // Stops after the first matching change list, so later change lists whose names also
            // contain the id are ignored.
            break;
        }
        return xiReferences;
    }
}
