/*
 * Registers transports of integration objects between agents of a landscape and carries out or
 * checks their import on the target agent. On the source side, an exported file transport is
 * looked up and each transported object version is linked to a stored tracked object version;
 * mismatches are gathered into error and warning text on the transport. On the target side, a
 * repository export file is imported unless every object version already exists there, and then
 * the import check runs. The import check can also be driven by a JSON payload stored with the
 * target agent's transport tracked object. That check pairs source and target transport items,
 * takes over open changelists, and applies channel transport configuration. It then activates the
 * collected changelists and persists the items and the transport, so all per-object work must
 * finish before the activation and persistence steps.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.SynchronizationRequiredBeforeProTransportCreationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.FileTransportPayloadDto;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedProObject;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.TransportObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import com.sap.aii.ib.core.transport.api.constants.TransportDirection;
import com.sap.aii.ib.core.transport.api.results.ImportResult;
import com.sap.guid.IGUID;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getChildObjectTypes;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationDataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationDataType.fromTrackedObjectType;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.deserializeCommunicationChannel;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;
import static org.apache.commons.lang3.exception.ExceptionUtils.getRootCause;

/**
 * Spring creates this bean only when both a TransportServiceBeanClient and a
 * ChangeListMgmtBeanClient bean exist, so it is absent where those clients are not configured.
 */
@Service
@ConditionalOnBean(value = {TransportServiceBeanClient.class, ChangeListMgmtBeanClient.class})
public class PiTransportService extends AbstractProTransportService {

    private static final Logger log = LoggerFactory.getLogger(PiTransportService.class);

    // Resolves target object names through name mapping and supplies the current channel transport
    // configuration for a source object.
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    // Reads file transports by id on an agent and imports export file payloads into an agent.
    private final TransportServiceBeanClient transportServiceBeanClient;
    // The same ChangeListManager instance is also handed to the superclass; here it searches the
    // target agent for open changelists that hold a given object.
    private final ChangeListManager changeListManager;
    // Supplies the lower date bound for the channel query that refreshes modification dates after
    // channel updates.
    private final PiWsTransportUtils piWsTransportUtils;
    // Loads the stored export file that a repository transport refers to.
    private final PiFileTransportUtils piFileTransportUtils;

    // Most dependencies go straight to the superclass, whose fields (trackedObjectDao,
    // transportMapper, jsonObjectMapper, communicationChannelClient, proSimpleQueryClient,
    // changeListMgmtBeanClient and others) are used throughout this class; only five are kept
    // here.
    public PiTransportService(
        TransportConfigurationServiceLocator transportConfigurationServiceLocator,
        TrackedObjectsMapper trackedObjectsMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TicketMapper ticketMapper,
        TransportMapper transportMapper,
        @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        TransportServiceBeanClient transportServiceBeanClient,
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        CommunicationChannelClient communicationChannelClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ProSimpleQueryClient proSimpleQueryClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ChangeListClient changeListClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        ConfigurationScenarioTransportService configurationScenarioTransportService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor,
        ChangeListManager changeListManager,
        PiWsTransportUtils piWsTransportUtils,
        PiFileTransportUtils piFileTransportUtils
    ) {
        super(
            trackedObjectsMapper,
            transportConfigurationMapper,
            landscapeService,
            blobStoreEntryMapper,
            agentMapper,
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            changeListMgmtBeanClient,
            communicationChannelClient,
            communicationPartyClient,
            businessComponentClient,
            businessSystemClient,
            proSimpleQueryClient,
            changeListManager,
            integratedConfiguration750Client,
            integratedConfigurationClient,
            configurationScenarioClient,
            senderAgreementClient,
            receiverAgreementClient,
            changeListClient,
            jsonObjectMapper,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            integrationDirectoryMarshaller,
            receiversAndInterfacesProjectionService,
            configurationScenarioTransportService,
            proPartySourceObjectStateProcessor,
            proComponentSourceObjectStateProcessor,
            proSystemSourceObjectStateProcessor,
            proChannelSourceObjectStateProcessor,
            proIcoSourceObjectStateProcessor,
            proSenderAgreementSourceObjectStateProcessor,
            proReceiverAgreementSourceObjectStateProcessor,
            proScenarioSourceObjectStateProcessor
        );
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.changeListManager = changeListManager;
        this.piWsTransportUtils = piWsTransportUtils;
        this.piFileTransportUtils = piFileTransportUtils;
    }

    // Finds an export transport by external id on the source agent, links its objects to tracked
    // object versions and returns it only when linking produced no errors and at least one version
    // id. Spring's Assert raises IllegalArgumentException for a missing transport, a wrong
    // direction or an empty object list.
    public ProTransport findFileTransportOnSourceSystem(Landscape landscape, String transportExternalId) {
        log.debug("#findFileTransportOnSourceSystem(Landscape landscape, String transportExternalId): {}, {}", landscape, transportExternalId);
        // The agent of the first landscape item is treated as the source system, so the landscape
        // must list the source item first and must not be empty.
        Agent sourceAgent = landscape.getLandscapeItems().get(0).getAgent();
        ProTransport proFileTransport = transportServiceBeanClient.getFileTransportById(transportExternalId, sourceAgent);
        Assert.notNull(proFileTransport, String.format("Transport with id %s wasn't found on %s", transportExternalId, sourceAgent.getSystemId()));
        // Only EXPORT_MODE transports can be registered from the source side; an import-mode
        // transport with the same id is rejected here.
        Assert.isTrue(proFileTransport.getTransportInformation().getTransportDirection().equals(TransportDirection.EXPORT_MODE),
            String.format(
                "Transport with id %s was found on %s, but its direction is not EXPORT. Actual direction: %s",
                transportExternalId, sourceAgent.getSystemId(), proFileTransport.getTransportInformation().getTransportDirection()
            )
        );
        log.debug("Found PRO transport by external id {}: {}", transportExternalId, proFileTransport);
        Assert.notEmpty(proFileTransport.getTransportedObjects(), String.format("Transport was found by external id %s, but it doesn't contain any linked objects.", transportExternalId));
        // Enrichment fills errors, warnings, trackedObjectVersionIds and the need-synchronization
        // flag on the same ProTransport instance, which the checks below read.
        enrichProTransportOnSourceSystemWithTransportedTrackedObjects(proFileTransport, landscape);
        // Checked before the generic error test because a transport needing synchronization also
        // has non-blank errors; this order makes the caller get the specific exception type
        // carrying the full error text.
        if (proFileTransport.isNeedToDoSynchronization()) {
            throw new SynchronizationRequiredBeforeProTransportCreationException(proFileTransport.getErrors());
        }
        // Warnings (unknown or deleted objects) do not stop registration; only errors do.
        if (StringUtils.isNotBlank(proFileTransport.getErrors())) {
            throw new ApplicationException(proFileTransport.getErrors());
        }

        // For example, if every transported object was skipped with a warning, no version ids are
        // collected, and registration fails here even though no error text exists.
        if (CollectionUtils.isEmpty(proFileTransport.getTrackedObjectVersionIds())) {
            throw new ApplicationException(String.format("Tracked objects were not found for transport with id: %s", transportExternalId));
        }
        return proFileTransport;
    }

    // Runs the import check for a file or CTS transport without contacting the target system:
    // registry type, import date and object id to XI key mapping all come from the payload stored
    // with the target agent's transport tracked object.
    public void checkImportForPiFileOrCtsTransport(TransportProcess transportProcess) {
        log.debug("#checkImportForPiFileOrCtsTransports(TransportTrackedObjectsResult transportTrackedObjectsResult): {}", transportProcess);
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        String transportExternalId = transport.getExternalId();
        // The external id must be present because the transport tracked object name is built from
        // it in the payload lookup.
        if (StringUtils.isBlank(transportExternalId)) {
            throw new IllegalArgumentException(
                String.format("Transport %s doesn't have external id", transport.getTechnicalTransportId())
            );
        }
        FileTransportPayloadDto fileTransportPayloadDto = getFileTransportPayloadDto(targetAgent, transportExternalId);
        checkImportForPiFileOrCtsTransport(
            transportProcess,
            fileTransportPayloadDto.getRegistryType(),
            fileTransportPayloadDto.getImportDate(),
            fileTransportPayloadDto.getExternalObjectIdIdToXiKeyValue()
        );
    }

    // Imports a repository transport's export file into the target agent and then runs the import
    // check with data read back from the transport that the import created. Returns early without
    // importing when every source object version already exists on the target.
    public void transportRepositoryObjects(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        String exportFileId = transport.getExportFileId();

        // Without an export file there is nothing to import, so a repository transport must carry
        // one.
        if (exportFileId == null) {
            throw new ApplicationException("Migration Transport of REPOSITORY should have exportFileId");
        }

        // This call also updates and persists target transport items when it returns true, so the
        // early return leaves those items already completed.
        boolean allRepositoryObjectsWereAlreadyTransported = checkIfAllRepositoryObjectsWereAlreadyTransportedAndUpdateTransportItemsIfNecessary(
            transportProcess, transport, targetAgent.getId()
        );

        if (allRepositoryObjectsWereAlreadyTransported) {
            return;
        }
        BlobStoreEntry exportFile = piFileTransportUtils.getExportFile(startTransportProcessRequest, exportFileId);

        // The import result's transport id identifies the import-mode transport that is read back
        // next.
        ImportResult importResult = transportServiceBeanClient.importXiObjects(exportFile.getPayload(), RegistryType.REPOSITORY, targetAgent, false);

        // Read back as an IMPORT_MODE transport; this is where the registry type, import date and
        // transported objects for the check come from.
        ProTransport proTransport = getProTransport(targetAgent, importResult.getTransportId().toString());

        // Reduces each transported object to its XI key as text, keyed by object id; the check
        // uses the keys to decide whether a source item's external object id was part of this
        // import.
        Map<String, XiReference> externalObjectIdIdToTransportedObjectMap = proTransport.buildExternalObjectIdToTransportedObjectMap();
        Map<String, String> externalObjectIdIdToXiKeyValue = new HashMap<>();
        for (Map.Entry<String, XiReference> entry : externalObjectIdIdToTransportedObjectMap.entrySet()) {
            externalObjectIdIdToXiKeyValue.put(entry.getKey(), entry.getValue().getKey().toString());
        }

        checkImportForPiFileOrCtsTransport(
            transportProcess,
            proTransport.getRegistryType(),
            proTransport.getTransportInformation().getAdminInfo().getImportDate(),
            externalObjectIdIdToXiKeyValue
        );
    }

    // Decides whether the repository import can be skipped. Source and target transport items are
    // grouped by landscape item, and the source tracked objects are loaded and attached. Each
    // remaining source object's external version and SWC id is collected and compared with the
    // latest non-deleted objects of the same names on the target agent. When all are present, the
    // matching target items are marked imported.
    private boolean checkIfAllRepositoryObjectsWereAlreadyTransportedAndUpdateTransportItemsIfNecessary(TransportProcess transportProcess, Transport transport, String targetAgentId) {
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        // Groups all items of the transport by landscape item id, so each landscape item gets its
        // own list of items.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf
        );
        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(sourceLandscapeItem.getId());
        List<TransportItem> targetTransportItems = landscapeIdToTransportItems.get(targetLandscapeItem.getId());

        // Keyed by target item id, which is the id stored in each context during preparation and
        // used when updating items.
        Map<String, TransportItem> targetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems, AbstractEntity::getId);
        // Keyed by the source item each target item was created from, so a source item finds its
        // counterpart.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems, TransportItem::getSourceTransportItemId);

        TrackedObjectSearchCriteria sourceTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        sourceTrackedObjectSearchCriteria.setTrackedObjectIds(getValuesList(sourceTransportItems, TransportItem::getTrackedObjectId));
        // Deleted source tracked objects are excluded; their items receive no attached tracked
        // object in the loop below.
        sourceTrackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(sourceTrackedObjectSearchCriteria, false);
        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);

        // Attaches the loaded tracked object to each source item because the preparation step
        // reads it from the item rather than from the map.
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObject sourceTrackedObject = trackedObjectMap.get(sourceTransportItem.getTrackedObjectId());
            sourceTransportItem.setTrackedObject(sourceTrackedObject);
        }

        // Output lists filled by the preparation step: names drive the target search, version keys
        // drive the comparison.
        List<String> sourceTrackedObjectNames = new ArrayList<>();
        List<String> sourceTrackedObjectExternalVersionAndSwcIds = new ArrayList<>();

        prepareDataForCheckingIfAllRepositoryObjectsWereAlreadyTransported(
            transportProcess,
            sourceTransportItems,
            sourceTransportItemIdToTargetTransportItemMap,
            sourceTrackedObjectNames,
            sourceTrackedObjectExternalVersionAndSwcIds
        );

        TrackedObjectSearchCriteria targetTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        targetTrackedObjectSearchCriteria.setAgentId(targetAgentId);
        targetTrackedObjectSearchCriteria.setObjectNames(sourceTrackedObjectNames);
        targetTrackedObjectSearchCriteria.setIsDeleted(false);
        // Only the latest version of each target object is considered, restricted to the names
        // collected from the source.
        targetTrackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> targetTrackedObjects = trackedObjectDao.searchByCriteria(targetTrackedObjectSearchCriteria, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
        List<String> targetTrackedObjectExternalVersionAndSwcIds = new ArrayList<>();

        for (TrackedObject targetTrackedObject : targetTrackedObjects) {
            targetTrackedObjectExternalVersionAndSwcIds.add(targetTrackedObject.getExternalVersionIdAndSwcId());
        }

        // Set containment, not order: source keys A and B against target keys A, B and C give
        // true; against A and C give false. When preparation collected no keys (all skipped or
        // already imported), the source list is empty and containsAll returns true, so the import
        // is skipped.
        boolean allRepositoryObjectsWereAlreadyTransported = CollectionUtils.containsAll(
            targetTrackedObjectExternalVersionAndSwcIds, sourceTrackedObjectExternalVersionAndSwcIds
        );

        // Items are updated only in the all-present case; otherwise false is returned and the
        // caller proceeds with the import.
        if (allRepositoryObjectsWereAlreadyTransported) {
            updateTransportItemsForAlreadyTransportedTrackedObjects(
                transportProcess,
                targetTransportItemMap,
                targetTrackedObjects
            );
        }

        return allRepositoryObjectsWereAlreadyTransported;
    }

    // Walks the source items and fills the two caller-supplied lists for the comparison. Items
    // with a newer source version are marked SKIPPED on both the context and the source item.
    // Items whose target is already imported or already existing are left untouched. All others
    // get their context marked IMPORTED_SUCCESSFULLY, which the update step later uses to pick
    // them out.
    private void prepareDataForCheckingIfAllRepositoryObjectsWereAlreadyTransported(
        TransportProcess transportProcess,
        List<TransportItem> sourceTransportItems,
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap,
        List<String> sourceTrackedObjectNames,
        List<String> sourceTrackedObjectExternalVersionAndSwcIds
    ) {
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            // Pairs each source item with its target item and the process context created for that
            // target item.
            TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
            ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

            // A source object with a next version id is not the latest, so it is neither compared
            // nor imported.
            if (sourceTrackedObject.getNextVersionId() != null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is possible to import only the latest Tracked Objects, but this Tracked Object has newer versions";
                objectTransportContext.setErrorMessage(errorMessage);
                sourceTransportItem.setErrorMessage(errorMessage);
                continue;
            }

            // Already completed target items are left out of both lists, so they cannot make the
            // containment check fail.
            if (Arrays.asList(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(targetTransportItem.getStatus())) {
                continue;
            }

            TransportedProObject transportedProObject = new TransportedProObject(
                sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()
            );
            // Stores the target item id in the context; the update step looks the target item up
            // by this id.
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(transportedProObject);
            // Set before it is known whether all objects exist on the target; the update step acts
            // only on contexts carrying this status.
            objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);

            sourceTrackedObjectNames.add(sourceTrackedObject.getName());
            sourceTrackedObjectExternalVersionAndSwcIds.add(sourceTrackedObject.getExternalVersionIdAndSwcId());
        }
    }

    // For each context marked IMPORTED_SUCCESSFULLY, finds the existing target tracked object with
    // the same name and type and points the target item at it. The item is then marked
    // IMPORTED_SUCCESSFULLY with its error cleared and persisted at once through transportMapper.
    private void updateTransportItemsForAlreadyTransportedTrackedObjects(
        TransportProcess transportProcess,
        Map<String, TransportItem> targetTransportItemMap,
        List<TrackedObject> targetTrackedObjects
    ) {
        // Several target objects can share a name with different types, so each name maps to a
        // list.
        Map<String, List<TrackedObject>> nameToTrackedObjectsMap = Utils.buildMultiValueMapFromList(targetTrackedObjects, TrackedObject::getName, TrackedObject::getSelf);

        for (ObjectTransportContext resultItem : transportProcess.getResultItems()) {
            if (TransportProcessStatus.IMPORTED_SUCCESSFULLY.equals(resultItem.getStatus())) {
                TrackedObject sourceTrackedObject = resultItem.getSourceTrackedObject();
                // Fails with ApplicationException when no object of the same type exists under
                // that name; the exception is not caught here.
                TrackedObject targetTrackedObject = getTargetTrackedObjectBySourceTrackedObject(nameToTrackedObjectsMap, sourceTrackedObject);
                TransportItem targetTransportItem = targetTransportItemMap.get(resultItem.getTransportItemId());

                log.debug("Tracked object {} will not be transported again because this version already exists on the target system", targetTrackedObject.getName());

                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                targetTransportItem.setErrorMessage(null);
                transportMapper.updateTransportItem(targetTransportItem);
            }
        }
    }

    // Returns the first object in the same-name list whose type equals the source object's type.
    // For example, if a name has objects of two types, only the one matching the source type is
    // returned; with no type match an ApplicationException is thrown.
    private TrackedObject getTargetTrackedObjectBySourceTrackedObject(
        Map<String, List<TrackedObject>> nameToTrackedObjectsMap, TrackedObject sourceTrackedObject) {

        List<TrackedObject> targetTrackedObjectsWithTheSameName = nameToTrackedObjectsMap.get(sourceTrackedObject.getName());
        TrackedObject targetTrackedObject = null;
        for (TrackedObject targetTrackedObjectWithTheSameName : targetTrackedObjectsWithTheSameName) {
            if (sourceTrackedObject.getObjectType().equals(
                targetTrackedObjectWithTheSameName.getObjectType()
            )) {
                targetTrackedObject = targetTrackedObjectWithTheSameName;
                break;
            }
        }
        if (targetTrackedObject == null) {
            throw new ApplicationException(String.format("Cannot find target Tracked Object with name %s and objectType %s",
                sourceTrackedObject.getName(), sourceTrackedObject.getObjectType())
            );
        }
        return targetTrackedObject;
    }

    // Mirror of the source-side lookup for the target agent: requires the transport to exist, be
    // in IMPORT_MODE and contain objects, with Spring Assert raising IllegalArgumentException
    // otherwise. No linking to tracked objects is done.
    private ProTransport getProTransport(Agent targetAgent, String transportExternalId) {
        ProTransport proTransport = transportServiceBeanClient.getFileTransportById(transportExternalId, targetAgent);
        Assert.notNull(proTransport, String.format("Transport with id %s wasn't found on %s", transportExternalId, targetAgent.getSystemId()));
        Assert.isTrue(proTransport.getTransportInformation().getTransportDirection().equals(TransportDirection.IMPORT_MODE),
                String.format("Transport with id %s was found on %s, but its direction is not IMPORT. Actual direction: %s",
                        transportExternalId, targetAgent.getSystemId(), proTransport.getTransportInformation().getTransportDirection()
                )
        );
        log.debug("Found PRO transport by external id {}: {}", transportExternalId, proTransport);
        Assert.notEmpty(proTransport.getTransportedObjects(), String.format("Transport was found by external id %s, but it doesn't contain any linked objects.", transportExternalId));
        return proTransport;
    }

    // Loads the stored payload of the target agent's transport tracked object and deserializes it
    // from JSON. Exactly one latest, non-deleted tracked object must match the name built from the
    // external id; zero or several raise ApplicationException.
    private FileTransportPayloadDto getFileTransportPayloadDto(Agent targetAgent, String transportExternalId) {
        String transportTrackedObjectName = TransportObject.buildTransportObjectName(transportExternalId, true);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(targetAgent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(targetAgent.getId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(transportTrackedObjectName));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> transportTrackedObjects = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria,
            false
        );
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            throw new ApplicationException(String.format("Cannot find transport tracked object with name %s for agent %s", transportTrackedObjectName, targetAgent.getSystemId()));
        }
        // For example, two matches produce "2 transport tracked objects with name ... are found",
        // and no guess is made between them.
        if (CollectionUtils.size(transportTrackedObjects) > 1) {
            throw new ApplicationException(String.format("%d transport tracked objects with name %s are found for agent %s which is unexpected", CollectionUtils.size(transportTrackedObjects), transportTrackedObjectName, targetAgent.getSystemId()));
        }
        TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
        // The blob is loaded by the tracked object's payload id within the target agent's
        // organization.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(transportTrackedObject.getPayloadId(), targetAgent.getOrganizationId(), false);
        try {
            // The decompressed payload is read as JSON into FileTransportPayloadDto; an
            // IOException from decompression or parsing is wrapped in ApplicationException.
            return jsonObjectMapper.readValue(
                payload.getDecompressedPayload(),
                FileTransportPayloadDto.class
            );
        } catch (IOException e) {
            throw new ApplicationException("Cannot get decompressed payload: ", e);
        }
    }

    // Checks one transport's import on the target agent item by item, with each item in its own
    // try block so one failure marks only that context SKIPPED. Changelists and channel changes
    // are collected during the loop. After it, the collected changelists are activated and channel
    // modification dates are refreshed. Then every unfinished transport item and the transport
    // itself are persisted, the transport with the given import date.
    private void checkImportForPiFileOrCtsTransport(
        TransportProcess transportProcess,
        RegistryType registryType,
        Date importDate,
        Map<String, String> externalObjectIdIdToXiKeyValue
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        Agent sourceAgent = startTransportProcessRequest.getSourceAgent();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();

        // Built once and shared by the channel reads and updates in the loop and by the channel
        // query after activation.
        ConnectionProperties targetAgentConnectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);

        Transport transport = startTransportProcessRequest.getTransport();
        LandscapeItem sourceLandscapeItem = startTransportProcessRequest.getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        List<TransportItem> sourceTransportItems = startTransportProcessRequest.getSourceTransportItems();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = buildIdToObjectMap(targetTransportItems, TransportItem::getSourceTransportItemId);

        // Insertion-ordered and duplicate-free, so each changelist is activated once and listed in
        // discovery order in the progress log.
        Set<ChangeListData> relatedNewChangelists = new LinkedHashSet<>();
        Set<ChangeListData> relatedOldChangelists = new LinkedHashSet<>();
        // Maps an original open changelist id to the changelist used in its place, so a changelist
        // shared by several objects is taken over only once.
        Map<IGUID, ChangeListData> oldChangeListIdToNewChangelistMap = new HashMap<>();

        // Only channel items get an entry; true means the channel was updated on the target and
        // its item needs a fresh modification date.
        Map<String, Boolean> targetTransportItemToChannelWasChangedFlagMap = new HashMap<>();

        transportProcess.logProgress(String.format("Checking import of %s transport %s, registry type: %s", transport.getTransportType().getTitle(), transport.getExternalId(), registryType));
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            // Declared outside the try block so the catch block can mark the context when one was
            // found before the failure.
            ObjectTransportContext objectTransportContext = null;
            try {
                String sourceTrackedObjectId = sourceTransportItem.getTrackedObjectId();
                // A null source tracked object id is accepted only for transports with external
                // transport management; any other such item is logged and left unchanged, with no
                // context update.
                if (!sourceTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement() && sourceTrackedObjectId == null) {
                    String errorMessage = String.format("Source tracked object id can be null only for PRO transports with external transport management. Source transport item %s doesn't suit this restriction", sourceTransportItem.getId());
                    transportProcess.logProgress(errorMessage);
                    log.error(errorMessage);
                    continue;
                }
                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                // The source tracked object comes from the context and can be null, which the
                // channel and date steps below allow for.
                TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

                objectTransportContext.setSourceAgentId(sourceAgent.getId());
                objectTransportContext.setSourceXiReferenceMetadata(sourceTransportItem.getDeserializedAdditionalData().getXiReferenceMetadata());

                TrackedObjectType trackedObjectType = sourceTransportItem.getTrackedObjectType();

                String sourceTrackedObjectName = sourceTransportItem.getTrackedObjectName();

                transportProcess.logProgress(String.format("Checking import of %s %s", trackedObjectType.getTitle(), sourceTrackedObjectName));

                // The latest-version rule applies only when the landscape uses integrated
                // transport management; otherwise older versions pass through.
                if (transport.getLandscape().isUseIntegratedTransportManagement() && sourceTrackedObject.getNextVersionId() != null) {
                    String errorMessage = String.format("It is possible to import only the latest Tracked Objects, " +
                        "but object %s has newer version: %s", sourceTrackedObject.getName(), sourceTrackedObject.getNextVersionId());
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    transportProcess.logProgress(errorMessage);
                    objectTransportContext.setErrorMessage(errorMessage);
                    sourceTransportItem.setErrorMessage(errorMessage);
                    continue;
                }

                // Target items already imported or already existing keep their state, and their
                // contexts are not changed.
                if (Arrays.asList(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(targetTransportItem.getStatus())) {
                    transportProcess.logProgress(String.format("Skipping import of %s %s because target object has been already imported", trackedObjectType.getTitle(), sourceTrackedObjectName));
                    continue;
                }

                // Resolves the name the object should have on the target; it equals the source
                // name unless a name mapping applies.
                String targetTrackedObjectName = transportConfigurationServiceLocator.determineTargetTrackedObjectName(
                    fromTrackedObjectType(trackedObjectType),
                    sourceLandscapeItem.getAgentSystemId(),
                    targetLandscapeItem.getAgentSystemId(),
                    sourceTransportItem.getTrackedObjectName(),
                    sourceTransportItem.getTrackedObjectType(),
                    transport.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );

                // The mapped flag is logged and also passed to the changelist search so it can
                // look for the object under its target name.
                boolean trackedObjectNameHasBeenMapped = !targetTrackedObjectName.equals(sourceTrackedObjectName);
                if (trackedObjectNameHasBeenMapped) {
                    transportProcess.logProgress(String.format("%s %s is mapped to the name %s on target system", trackedObjectType.getTitle(), sourceTrackedObjectName, targetTrackedObjectName));
                }

                ChangeListData openChangelistRelatedToTargetTrackedObject = null;
                String externalObjectId = null;
                String swcId = null;
                // Child object types skip the transport membership check and the changelist
                // search, so their external object id stays null.
                if (!getChildObjectTypes().contains(trackedObjectType)) {
                    externalObjectId = sourceTransportItem.getTrackedObjectExternalObjectId();
                    swcId = sourceTransportItem.getTrackedObjectSwcId();

                    // For example, an item whose external object id is not a key of the
                    // transport's object map is marked SKIPPED with a message naming the transport
                    // and object; nothing else is done for it.
                    if (!externalObjectIdIdToXiKeyValue.containsKey(externalObjectId)) {
                        String errorMessage = String.format(
                            "Transport %s doesn't contain object with id %s (type: %s, name: %s)",
                            transport.getTechnicalTransportId(),
                            externalObjectId,
                            trackedObjectType,
                            targetTrackedObjectName
                        );
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        transportProcess.logProgress(errorMessage);
                        objectTransportContext.setErrorMessage(errorMessage);
                        continue;
                    }

                    openChangelistRelatedToTargetTrackedObject = changeListManager.findOpenChangelistWithAnObject(targetAgent, targetTrackedObjectName, externalObjectId, swcId, registryType, trackedObjectNameHasBeenMapped);
                }

                // No open changelist is taken to mean the import already activated the object's
                // changelist; a found one must be taken over and activated later.
                boolean changeListHasBeenAlreadyActivatedDuringImport = openChangelistRelatedToTargetTrackedObject == null;

                if (!changeListHasBeenAlreadyActivatedDuringImport) {
                    takeOverChangeListIfNeeds(relatedNewChangelists, relatedOldChangelists, oldChangeListIdToNewChangelistMap, openChangelistRelatedToTargetTrackedObject, registryType, targetAgent);
                }

                // Channels get the landscape's transport configuration applied on the target,
                // which can open a new changelist.
                if (trackedObjectType.equals(TrackedObjectType.CHANNEL)) {
                    if (sourceTrackedObject != null) {
                        String xiKeyValue = externalObjectIdIdToXiKeyValue.get(externalObjectId);

                        boolean channelHasBeenUpdated = handleAndUpdateChannelsDuringFileTransport(
                            targetAgentConnectionProperties,
                            targetAgent,
                            transport.getLandscape(),
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTrackedObject,
                            targetTrackedObjectName,
                            sourceTrackedObject.getOrganizationId()
                        );

                        // The flag is recorded even when false, so the date refresh can tell
                        // channel items from others and act only on updated ones.
                        targetTransportItemToChannelWasChangedFlagMap.put(targetTransportItem.getId(), channelHasBeenUpdated);

                        if (channelHasBeenUpdated) {
                            // With a changelist already open before the update, it is in the
                            // activation set already; otherwise the update must have opened one,
                            // which is looked up here so it gets activated too.
                            if (changeListHasBeenAlreadyActivatedDuringImport) {
                                ChangeListData openChangelistRelatedToChangedChannel = changeListManager.findOpenChangelistWithAnObject(targetAgent, targetTrackedObjectName, externalObjectId, swcId, registryType, trackedObjectNameHasBeenMapped);
                                if (openChangelistRelatedToChangedChannel == null) {
                                    String errorMessage = String.format("Open changelist wasn't found on agent %s after update of %s object.", targetAgent.getSystemId(), xiKeyValue);
                                    // Thrown inside the item's try block, so it marks only this
                                    // item's context SKIPPED.
                                    throw new IllegalStateException(errorMessage);
                                }
                                relatedNewChangelists.add(openChangelistRelatedToChangedChannel);
                            }
                        }
                    }
                }

                // Stays null when there is no source tracked object, leaving the item's
                // modification date empty.
                Date targetObjectLastChangeDate = null;
                if (sourceTrackedObject != null) {
                    // Converts the source's last change date to the same wall-clock time in the
                    // target agent's timezone.
                    targetObjectLastChangeDate = shiftSourceObjectLastChangeDate(
                        sourceTrackedObject.getLastChangeDate(),
                        sourceAgent.getDeserializedAdditionalData().getTimezone(),
                        targetAgent.getDeserializedAdditionalData().getTimezone()
                    );
                }

                // Items reaching this point are marked SYNCHRONIZATION_REQUIRED and their contexts
                // OBJECT_CREATED_ON_THE_TARGET_SYSTEM; the channel date refresh below may still
                // replace the modification date.
                targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
                targetTransportItem.setObjectModificationDate(targetObjectLastChangeDate);
                targetTransportItem.setObjectName(targetTrackedObjectName);
                // Stored in additional data, which reaches the database only through the serialize
                // call in the persist loop.
                targetTransportItem.getDeserializedAdditionalData()
                    .setExternalObjectId(sourceTransportItem.getTrackedObjectExternalObjectId());

                TransportedProObject transportedProObject = new TransportedProObject(targetTrackedObjectName, trackedObjectType);
                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setTransportedObject(transportedProObject);
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
            } catch (Exception ex) {
                log.error("Error occurred during checking import: ", ex);
                transportProcess.logProgress(String.format("Error occurred during checking import: %s", getMessage(ex)));
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(getMessage(ex));
                }
            }
        }

        // All collected changelists are activated in one call; a failure is logged to the progress
        // and rethrown, so no transport item or the transport is persisted.
        if (isNotEmpty(relatedNewChangelists)) {
            try {
                transportProcess.logProgress(
                    String.format(
                        "Activating changelists:\n\t%s",
                        relatedNewChangelists.stream().map(changeListData -> String.format("%s (id: %s)", changeListData.getName(), changeListData.getChangeListID().toHexString())).collect(Collectors.joining("\n\t"))));
                changeListMgmtBeanClient.submitChangelists(relatedNewChangelists.stream().map(ChangeListData::getChangeListID).collect(Collectors.toSet()), registryType, targetAgent);
            } catch (Exception ex) {
                transportProcess.logProgress(String.format("Error occurred during change list activation: %s.", getMessage(ex)));
                throw ex;
            }
        }

        // Runs after activation so the queried channels carry their post-activation last change
        // dates.
        setNewLastChangeDateForUpdatedChannelTransportItems(
            targetAgent,
            targetAgentConnectionProperties,
            sourceTransportItemIdToTargetTransportItemMap,
            targetTransportItemToChannelWasChangedFlagMap
        );

        // Covers every item of the transport, not only the target ones, skipping items already
        // imported or already existing; additional data is serialized first so changes made in the
        // loop are saved.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (Arrays.asList(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(transportItem.getStatus())) {
                continue;
            }
            transportItem.serializeAdditionalData();
            transportMapper.updateTransportItem(transportItem);
        }

        // The import date goes into the transport's additional data and must be serialized before
        // the update to be stored.
        transport.getDeserializedAdditionalData().setImportDate(importDate);
        transport.serializeAdditionalData();
        transportMapper.update(transport);
    }

    // Links each transported object version of a source-side transport to a tracked object version
    // of the source agent and records the outcome on the transport. Unknown or deleted objects
    // yield warnings. A missing version yields an error, and the need-synchronization flag is also
    // set when the transport holds a version newer than any synchronized one. An exception for one
    // object yields an error for it alone. The collected version ids are set on the transport even
    // when empty.
    private void enrichProTransportOnSourceSystemWithTransportedTrackedObjects(ProTransport proTransport, Landscape landscape) {
        // Like the public lookup, the first landscape item's agent is taken as the source.
        Agent sourceAgent = landscape.getLandscapeItems().get(0).getAgent();

        Map<String, XiReference> externalObjectIdIdToTransportedObjectMap = proTransport.buildExternalObjectIdToTransportedObjectMap();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(sourceAgent.getId());
        // Searches by object id without version or deletion filters, so every stored version of
        // each transported object is returned.
        trackedObjectSearchCriteria.setExternalIds(new ArrayList<>(externalObjectIdIdToTransportedObjectMap.keySet()));

        List<TrackedObject> transportedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        // Groups all stored versions under their object id for lookup by the transported object's
        // hex id.
        Map<String, List<TrackedObject>> externalIdToTrackedObjectVersionsMap = buildMultiValueMapFromList(transportedTrackedObjects, TrackedObject::getExternalId, TrackedObject::getSelf);

        List<String> trackedObjectIds = new ArrayList<>();

        // Each warning and error line is prefixed with the current time in this format.
        FastDateFormat logTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        List<String> errorLog = new ArrayList<>();
        List<String> warningLog = new ArrayList<>();
        for (XiReference transportedObject : proTransport.getTransportedObjects()) {
            try {
                final Date transportedObjectLastChangeDate = transportedObject.getVersionSpecifier().getVersionData().getLastModified();
                String irtExternalId = transportedObject.getKey().getObjectId().toHexString();
                String externalId = transportedObject.getKey().getObjectId().toHexString();
                String externalVersionId = transportedObject.getVersionSpecifier().getVersionID().toHexString();
                // An object id with no stored versions gives a warning only; it neither blocks
                // registration nor adds a version id.
                if (!externalIdToTrackedObjectVersionsMap.containsKey(irtExternalId)) {
                    warningLog.add(String.format(
                        "%s: Tracked objects with Object ID %s wasn't found, XI key: %s, external id in IRT: %s.",
                        logTimeFormat.format(new Date()), externalId, transportedObject.getKey(), irtExternalId
                    ));
                    continue;
                }
                // Deleted entries in the transport are ignored with a warning.
                if (transportedObject.getVersionSpecifier().isDeleted()) {
                    warningLog.add(String.format(
                        "%s: Transported object with Object ID %s and XI key: %s is marked as deleted in the transport and will be ignored.",
                        logTimeFormat.format(new Date()), externalId, transportedObject.getKey()
                    ));
                    continue;
                }
                List<TrackedObject> trackedObjectVersions = externalIdToTrackedObjectVersionsMap.get(irtExternalId);
                Map<String, TrackedObject> trackedObjectVersionIdToTrackedObject = new HashMap<>();
                // Indexes the stored versions by external version id; with duplicate ids the later
                // one in the list wins.
                trackedObjectVersions.forEach(trackedObject -> trackedObjectVersionIdToTrackedObject.put(trackedObject.getDeserializedAdditionalData().getExternalVersionId(), trackedObject));
                // An exact version match adds that tracked object's id; otherwise the newest
                // stored version's date decides which error is reported.
                if (trackedObjectVersionIdToTrackedObject.containsKey(externalVersionId)) {
                    trackedObjectIds.add(trackedObjectVersionIdToTrackedObject.get(externalVersionId).getId());
                } else {
                    // Sorting ascending by last change date makes the last element the newest
                    // stored version; this reorders the grouped list in place.
                    trackedObjectVersions.sort(Comparator.comparing(TrackedObject::getLastChangeDate));
                    TrackedObject newestSynchronizedTrackedObjectVersion = trackedObjectVersions.get(trackedObjectVersions.size() - 1);
                    // For example, the newest stored version changed at 10:00 and the transported
                    // version at 10:05 means synchronization is needed; a transported version from
                    // 09:00 that is missing gives a plain error with no flag.
                    if (newestSynchronizedTrackedObjectVersion.getLastChangeDate().before(transportedObjectLastChangeDate)) {
                        String errorMessage = String.format(
                            "%s: Couldn't find the tracked object with object version id %s (object id: %s, XI key: %s, external id in IRT: %s). " +
                                "The newest synchronized tracked object version (object name: %s, object id: %s, object version id: %s) has last change date: %s, " +
                                "but the object version attached to transport was created later: %s and not registered in IRT. Process synchronization for agent %s and " +
                                "try to register transport again.",
                            logTimeFormat.format(new Date()), externalVersionId, externalId, transportedObject.getKey(), irtExternalId,
                            newestSynchronizedTrackedObjectVersion.getName(),
                            newestSynchronizedTrackedObjectVersion.getExternalId(),
                            newestSynchronizedTrackedObjectVersion.getDeserializedAdditionalData().getExternalVersionId(),
                            newestSynchronizedTrackedObjectVersion.getLastChangeDate(), transportedObjectLastChangeDate,
                            sourceAgent.getSystemId()
                        );
                        proTransport.setNeedToDoSynchronization(true);
                        errorLog.add(errorMessage);
                    } else {
                        String errorMessage = String.format(
                            "%s: Couldn't find the tracked object with object version id %s (object id: %s, XI key: %s, last change date: %s, external id in IRT: %s), it's not synchronized in CTT.",
                            logTimeFormat.format(new Date()), externalVersionId, externalId, transportedObject.getKey(), transportedObjectLastChangeDate, irtExternalId
                        );
                        errorLog.add(errorMessage);
                    }
                }
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "%s: Error occurred while linking transported object %s with IRT tracked object (transport id: %s): %s",
                    logTimeFormat.format(new Date()), transportedObject, proTransport.getTransportInformation().getTransportId(), getRootCause(ex)
                );
                log.warn(errorMessage);
                errorLog.add(errorMessage);
            }
        }
        // All error lines are joined with newlines into one message; a non-empty message makes the
        // public lookup fail.
        if (isNotEmpty(errorLog)) {
            proTransport.setErrors(String.format("Some errors occurred while linking transported objects with IRT tracked objects (transport id: %s):\n%s", proTransport.getTransportInformation().getTransportId(), StringUtils.join(errorLog, "\n")));
        }

        if (isNotEmpty(warningLog)) {
            proTransport.setWarnings(String.format("Some warnings occurred while linking transported objects with IRT tracked objects (transport id: %s):\n%s", proTransport.getTransportInformation().getTransportId(), StringUtils.join(warningLog, "\n")));
        }

        // Always set, even when empty, which the public lookup then rejects.
        proTransport.setTrackedObjectVersionIds(trackedObjectIds);
    }

    // Reads the target channel through HMI by the channel id taken from the target name and
    // applies the channel transport configuration to it. The channel is written back, and a
    // configuration tracked object is created if needed, only when the processor reports a change.
    // Returns whether the channel was updated; a channel missing on the target raises
    // IllegalArgumentException.
    private boolean handleAndUpdateChannelsDuringFileTransport(
        ConnectionProperties targetAgentConnectionProperties,
        Agent targetAgent,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TrackedObject sourceChannelTrackedObject,
        String targetChannelTrackedObjectName,
        String organizationId
    ) throws Exception {
        log.debug("handleAndUpdateChannelsDuringFileTransport: applying transport configuration for channel object {}", targetChannelTrackedObjectName);
        CommunicationChannel channelModel = deserializeCommunicationChannel(communicationChannelClient.readByHmi(targetAgentConnectionProperties, TrackedObject.getCommunicationChannelIDFromName(targetChannelTrackedObjectName)).getBytes());

        if (channelModel != null && channelModel.getCommunicationChannelID() != null) {
            // The configuration is resolved for the source tracked object across both landscape
            // items; the method name states that validation errors are checked here as well.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationServiceLocator.getCurrentTransportConfigurationAndCheckValidationErrors(
                PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA,
                targetLandscapeItem.getLandscapeId(),
                sourceChannelTrackedObject.getId(),
                Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                false,
                organizationId,
                false
            );

            // The cast holds because the configuration was requested with the channel
            // configuration data type.
            ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

            // The target agent's SCVI is passed along with the target landscape item; a false
            // result means nothing has to change, so nothing is written and no changelist is
            // opened.
            boolean updateShouldBeProcessed = proChannelSourceObjectStateProcessor.applyTransportConfiguration(channelModel, proChannelTransportConfigurationData, targetAgent.getDeserializedAdditionalData().getProSystemVersion().getScvi(), targetLandscapeItem.getId(), true);
            if (!updateShouldBeProcessed) {
                return false;
            }

            // Writes only this channel back to the target through HMI.
            communicationChannelClient.updateChannelsModuleChainThroughHmi(targetAgentConnectionProperties, Collections.singletonList(channelModel));

            // Records the applied configuration with the creator "SYSTEM" for the source channel
            // object when such a record is needed.
            transportConfigurationServiceLocator.createTransportConfigurationTrackedObjectIfNecessary(
                organizationId, "SYSTEM", landscape, sourceChannelTrackedObject, currentTransportConfiguration.getTransportConfigurationData()
            );
            return true;
        } else {
            throw new IllegalArgumentException(String.format("Couldn't find channel by name %s on target system %s", targetChannelTrackedObjectName, targetLandscapeItem.getAgentSystemId()));
        }
    }

    // Replaces the modification date of each updated channel item with the channel's last change
    // date queried from the target. Any failure is only logged, so items keep their shifted source
    // dates and the import check still persists them.
    private void setNewLastChangeDateForUpdatedChannelTransportItems(
        Agent targetAgent,
        ConnectionProperties targetAgentConnectionProperties,
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap,
        Map<String, Boolean> targetTransportItemToChannelWasChangedFlagMap
    ) {
        // takes the modification dates of updated channels from the target system
        try {
            String lastChangeDateString = piWsTransportUtils.defineLastChangeDate(targetAgent, TrackedObjectType.CHANNEL);
            List<ProObject> proObjects = proSimpleQueryClient.query(targetAgentConnectionProperties, TrackedObjectType.CHANNEL, lastChangeDateString, targetAgent.getDeserializedAdditionalData().getTimezone(), false, null, null);
            // Keyed by object name, which matches the target item's object name set during the
            // check, that is, the mapped target name.
            Map<String, ProObject> proObjectMap = buildIdToObjectMap(proObjects, ProObject::getName);
            for (TransportItem targetTransportItem : sourceTransportItemIdToTargetTransportItemMap.values()) {
                if (!targetTransportItemToChannelWasChangedFlagMap.containsKey(targetTransportItem.getId())) {
                    continue;
                }
                // Items whose channel was not updated, or that were already imported or already
                // existing, keep their dates.
                if (targetTransportItemToChannelWasChangedFlagMap.get(targetTransportItem.getId())
                    && !TransportItemStatus.IMPORTED_SUCCESSFULLY.equals(targetTransportItem.getStatus())
                    && !TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST.equals(targetTransportItem.getStatus())
                ) {
                    ProObject proObject = proObjectMap.get(targetTransportItem.getObjectName());
                    // A channel absent from the query result leaves the item's date unchanged.
                    if (proObject != null) {
                        targetTransportItem.setObjectModificationDate(proObject.getLastChangeDate());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Cannot query Pro Objects: ", ex);
        }
    }

    // Returns the changelist that stands in for an open changelist on the target, taking it over
    // at most once per changelist id. On first sight the original is recorded, and if its owner
    // differs from the agent's username (ignoring case) it is taken over and the new one reloaded
    // without objects; otherwise the original is reused. Either way it joins the activation set,
    // and later calls with the same id return the mapped changelist.
    private ChangeListData takeOverChangeListIfNeeds(
        Set<ChangeListData> relatedNewChangelists,
        Set<ChangeListData> relatedOldChangelists,
        Map<IGUID, ChangeListData> oldToNewChangelistMap,
        ChangeListData changeListToTakeOver,
        RegistryType registryType,
        Agent targetAgent
    ) {
        ChangeListData newChangelist = null;
        IGUID idOfChangeListToTakeOver = changeListToTakeOver.getChangeListID();

        // For example, owner "ADMIN" and agent username "admin" count as the same owner, so no
        // takeover happens.
        boolean changeListHasDifferentOwner = !changeListToTakeOver.getOwner().equalsIgnoreCase(targetAgent.getUsername());

        if (!oldToNewChangelistMap.containsKey(idOfChangeListToTakeOver)) {
            relatedOldChangelists.add(changeListToTakeOver);
            if (changeListHasDifferentOwner) {
                IGUID newChangelistId = changeListMgmtBeanClient.takeOverChangeList(idOfChangeListToTakeOver, registryType, targetAgent);
                newChangelist = changeListMgmtBeanClient.findChangelistByIdWithoutObjects(newChangelistId.toHexString(), registryType, targetAgent);
            } else {
                newChangelist = changeListToTakeOver;
            }
            relatedNewChangelists.add(newChangelist);
            oldToNewChangelistMap.put(idOfChangeListToTakeOver, newChangelist);
        } else {
            newChangelist = oldToNewChangelistMap.get(idOfChangeListToTakeOver);
        }
        return newChangelist;
    }

    // Keeps the wall-clock reading of the source date while moving it into the target timezone;
    // identical timezone ids return the date unchanged. For example, 10:00 in a UTC+1 source zone
    // is formatted as "…T10:00:00.000" and parsed in a UTC+3 target zone, giving 10:00 local time
    // there (07:00 UTC instead of 09:00 UTC).
    private Date shiftSourceObjectLastChangeDate(Date lastChangeDate, String sourceSystemTimezoneId, String targetSystemTimezoneId) throws ParseException {
        if (sourceSystemTimezoneId.equals(targetSystemTimezoneId)) {
            return lastChangeDate;
        }
        // The pattern keeps milliseconds, so formatting and parsing lose no precision below the
        // second.
        FastDateFormat dateFormatWithSourceAgentTimeZone = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone(sourceSystemTimezoneId));
        FastDateFormat dateFormatWithTargetAgentTimezone = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone(targetSystemTimezoneId));

        String formattedInSourceAgentTimezone = dateFormatWithSourceAgentTimeZone.format(lastChangeDate);
        return dateFormatWithTargetAgentTimezone.parse(formattedInSourceAgentTimezone);
    }
}
