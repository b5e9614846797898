/*
 * Copies API Management objects (API proxies and key value maps) from a transport's source
 * landscape item to its target landscape item on the target agent. The transport method pairs each
 * source transport item with its target item and checks it in
 * validateIfItIsPossibleToPerformImport. It then hands the item to the proxy path or the key value
 * map path. Each path creates or updates the object through the API Management clients, reads it
 * back, and updates the target transport item and result. Failures are recorded per item as
 * SKIPPED, so the loop continues. The caller's processedObjectIdsPerTypeMap is filled per object
 * type and new object id, and validation reads it to detect objects that another transport already
 * handles.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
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
import com.garravan.irt.devops.transport.apimgmt.ApiManagementObjectModelFactory;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.util.IrtCipher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that adds the per-item transport flow for API Management objects on top of the
 * shared mappers, DAOs, clients and target item handler held by the superclass.
 */
@Service
public class ApiManagementTransportService extends AbstractApiManagementTransportService {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementTransportService.class);

    /**
     * Builds the RequestContext for the target agent, which both API Management clients need on
     * every call.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Applies the stored or current transport configuration to a proxy model before it is
     * uploaded.
     */
    private final ApiManagementObjectModelFactory apiManagementObjectModelFactory;
    /**
     * Records progress and timing for each processed item, including items that failed or were
     * skipped.
     */
    private final TransportProgressTracer transportProgressTracer;

    /**
     * Most dependencies go straight to the superclass; only the three fields declared here are
     * kept locally.
     */
    public ApiManagementTransportService(
            TicketMapper ticketMapper,
            TransportMapper transportMapper,
            @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
            TrackedObjectsMapper trackedObjectsMapper,
            BlobStoreEntryMapper blobStoreEntryMapper,
            TransportConfigurationMapper transportConfigurationMapper,
            AgentMapper agentMapper,
            LandscapeService landscapeService,
            ObjectMapper jsonObjectMapper,
            TrackedObjectDao trackedObjectDao,
            TransportDao transportDao,
            TicketDao ticketDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TransportConfigurationSimpleService transportConfigurationSimpleService,
            ApiProxyObjectClient apiProxyObjectClient,
            KeyMapEntriesClient keyMapEntriesClient,
            AgentDao agentDao,
            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
            ApiManagementObjectModelFactory apiManagementObjectModelFactory,
            TargetTransportItemHandler targetTransportItemHandler,
            RequestContextCreationService requestContextCreationService,
            TransportProgressTracer transportProgressTracer
    ) {
        // The superclass supplies transportMapper, blobStoreEntryDao,
        // transportConfigurationSimpleService, the two clients and targetTransportItemHandler,
        // which the methods below use.
        super(ticketMapper, transportMapper, batchTransportMapper, trackedObjectsMapper, blobStoreEntryMapper,
                transportConfigurationMapper, agentMapper, landscapeService, jsonObjectMapper, trackedObjectDao, transportDao,
                ticketDao, blobStoreEntryDao, transportConfigurationSimpleService, apiProxyObjectClient, keyMapEntriesClient,
                agentDao, trackedObjectsServiceFacade, targetTransportItemHandler);
        this.apiManagementObjectModelFactory = apiManagementObjectModelFactory;
        this.requestContextCreationService = requestContextCreationService;
        this.transportProgressTracer = transportProgressTracer;
    }

    /**
     * Runs the whole loop in one Spring transaction. The request must carry transport items for
     * both the source and the target landscape item, because their lists are looked up and used
     * without a null check.
     */
    @Transactional
    public void transport(
            TransportProcess transportProcess,
            Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        // This flag is passed to every DAO and handler call below, so they all use the batch SQL
        // session or none of them do.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();

        long methodProcessingStartTime = System.currentTimeMillis();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        // Lets validation find the previous item in the chain by its prevTransportItemId, across
        // all landscape items of the transport.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);
        // Groups the transport's items by landscape item id, so the source and target items can be
        // taken out as two lists.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
                transport.getTransportItems(),
                TransportItem::getLandscapeItemId,
                TransportItem::getSelf
        );

        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(sourceLandscapeItem.getId());
        List<TransportItem> targetTransportItems = landscapeIdToTransportItems.get(targetLandscapeItem.getId());
        // Keys the target items by the id of the source item they came from, so each source item
        // finds its target item with a single lookup.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems,
                TransportItem::getSourceTransportItemId
        );

        transportProcess.logProgress(String.format("Processing transport of %d API Management objects", sourceTransportItems.size()));

        // Each iteration is independent, and the index is only used for the 1-based "n/total"
        // counters in the log and the tracer.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < sourceTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();

            TransportItem sourceTransportItem = sourceTransportItems.get(indexOfTransportItemInTheList);
            // Both variables are declared outside the try so that catch and finally can read them.
            // They stay null if an exception happens before they are assigned.
            ObjectTransportContext objectTransportContext = null;
            String newApiManagementObjectId = null;
            try {

                // If no target item was built for this source item, this lookup gives null and the
                // next line throws. The catch then logs it, and since the context is still null,
                // nothing is recorded for the item.
                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
                // The id and name of the object in the target system come from the source tracked
                // object, the landscape and the target landscape item.
                ApiManagementTransportUtils.ApiManagementObjectIdAndName apiManagementObjectIdAndName =
                        ApiManagementTransportUtils.getNewApiManagementObjectIdAndName(
                                sourceTrackedObject,
                                transport.getLandscape(),
                                targetLandscapeItem
                        );

                newApiManagementObjectId = apiManagementObjectIdAndName.getApiManagementObjectId();
                String newApiManagementObjectName = apiManagementObjectIdAndName.getApiManagementObjectName();

                // The last argument is the proxy title from the additional data for API proxies
                // and the plain name for the other types. A message reads like "3/10: processing
                // <type> <newId> (<newName>) mapped from <sourceName> (<title>)".
                transportProcess.logProgress(String.format("%d/%d: processing %s %s (%s) mapped from %s (%s)",
                        indexOfTransportItemInTheList + 1,
                        sourceTransportItems.size(),
                        sourceTrackedObject.getObjectType().getTitle(),
                        newApiManagementObjectId,
                        newApiManagementObjectName,
                        sourceTrackedObject.getName(),
                        TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType())
                                ? sourceTrackedObject.getDeserializedAdditionalData().getApiProxyTitle()
                                : sourceTrackedObject.getName()
                ));

                // Syncs the result after the progress line is added and before the object is
                // validated and imported.
                transportProcess.syncResult();

                // Configuration is only loaded here for encrypted key value maps, because
                // validation must check their values. For plain key value maps null is passed, and
                // transportKeyValueMap loads it later.
                CurrentTransportConfiguration currentTransportConfiguration = null;
                if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(sourceTrackedObject.getObjectType())) {
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                            sourceTrackedObject,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            TransportConfigurationDataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA
                    );
                }

                // computeIfAbsent makes sure the per-type map exists and is the same instance the
                // finally block and later calls use.
                boolean possibleToStartImport = validateIfItIsPossibleToPerformImport(
                        objectTransportContext,
                        newApiManagementObjectId,
                        sourceTransportItem,
                        targetTransportItem,
                        transportItemsMap,
                        currentTransportConfiguration,
                        processedObjectIdsPerTypeMap.computeIfAbsent(sourceTrackedObject.getObjectType(), key -> new HashMap<>())
                );

                // A false result means the item is not imported. Validation or the handler has
                // already decided its status.
                if (possibleToStartImport) {
                    // Any type other than API_PROXY takes the key value map path, which handles
                    // both plain and encrypted maps.
                    if (TrackedObjectType.API_PROXY.equals(objectTransportContext.getSourceTrackedObject().getObjectType())) {
                        transportApiProxy(
                                targetAgent,
                                sourceLandscapeItem,
                                sourceTransportItem,
                                targetLandscapeItem,
                                targetTransportItem,
                                newApiManagementObjectId,
                                newApiManagementObjectName,
                                objectTransportContext,
                                transportProcess.getStartTransportProcessRequest().getTransport().getLandscape(),
                                batchMode
                        );
                    } else {
                        transportKeyValueMap(
                                targetAgent,
                                sourceLandscapeItem,
                                sourceTransportItem,
                                targetLandscapeItem,
                                targetTransportItem,
                                newApiManagementObjectId,
                                objectTransportContext,
                                currentTransportConfiguration,
                                batchMode
                        );
                    }
                }
            } catch (Exception ex) {
                // Reached for failures outside the two transport methods, which catch their own
                // errors: for example a missing target item, id mapping, configuration lookup or
                // validation.
                log.error("transport error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // If the id mapping threw, newApiManagementObjectId is still null here, and the
                // context is stored under a null key, which HashMap accepts.
                if (objectTransportContext != null && !objectTransportContext.getStatus().equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT)) {
                    // Items that another transport already handles are not recorded, so this run
                    // leaves the other transport's entry for the same target id in place. The map
                    // for this type is created here if validation did not run and create it.
                    processedObjectIdsPerTypeMap.computeIfAbsent(sourceTransportItem.getTrackedObjectType(), key -> new HashMap<>())
                            .put(newApiManagementObjectId, objectTransportContext);
                }
                // Called for every item, even when the context is null, with the 1-based position
                // and the iteration's own start time.
                transportProgressTracer.traceTransportProgressForItem(
                        transportProcess,
                        objectTransportContext,
                        indexOfTransportItemInTheList + 1,
                        sourceTransportItems.size(),
                        iterationStartTime
                );
            }
        }
        // Reports the total elapsed milliseconds since the method started, not the sum of the
        // per-item times.
        transportProcess.logProgress(String.format(
                "Transport process for %d API Management objects is completed in %d ms",
                sourceTransportItems.size(),
                (System.currentTimeMillis() - methodProcessingStartTime)
        ));

        // A final sync so the status of the last item reaches the result.
        transportProcess.syncResult();
    }

    /**
     * Runs the checks in a fixed order, and the first failing one returns false. The handler
     * checks come first, then versioning, then the state of the previous item in the chain, then
     * the encrypted map configuration. Only a true result lets the caller import the item.
     */
    private boolean validateIfItIsPossibleToPerformImport(
            ObjectTransportContext objectTransportContext,
            String newApiManagementObjectId,
            TransportItem sourceTransportItem,
            TransportItem targetTransportItem,
            Map<String, TransportItem> transportItemsMap,
            CurrentTransportConfiguration currentTransportConfiguration,
            Map<String, ObjectTransportContext> alreadyProcessedApiMgmtObjectsMap) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();

        // This method sets no status when it returns here; any status comes from the handler.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        // Uses the shared per-type map, keyed by the new object id, to see whether another
        // transport in the same run already targeted this id.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
                objectTransportContext,
                targetTransportItem,
                alreadyProcessedApiMgmtObjectsMap,
                newApiManagementObjectId
        )) {
            return false;
        }

        // A non-null nextVersionId means the tracked object has a newer version. This is the only
        // check that also writes the error to the source transport item through transportMapper.
        if (sourceTrackedObject.getNextVersionId() != null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = "It is possible to import only the latest Tracked Objects, but this Tracked Object has newer versions";
            objectTransportContext.setErrorMessage(errorMessage);
            sourceTransportItem.setErrorMessage(errorMessage);
            transportMapper.updateTransportItem(sourceTransportItem);
            return false;
        }

        // The target item's predecessor must be in this transport, or its status is read from
        // null. The source item itself counts as successful through SOURCE. For example, in a
        // chain source → QA → PROD, a PROD import needs the QA item to be IMPORTED_SUCCESSFULLY or
        // SKIPPED_BECAUSE_ALREADY_EXIST.
        TransportItem previousTransportItem = transportItemsMap.get(targetTransportItem.getPrevTransportItemId());
        if (!Arrays.asList(
                TransportItemStatus.IMPORTED_SUCCESSFULLY,
                TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                TransportItemStatus.SOURCE
        ).contains(previousTransportItem.getStatus())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                    String.format(
                            "This Tracked Object was not successfully imported to %s (%s). So it is impossible to import it to the next system",
                            previousTransportItem.getLandscapeItem().getAgentSystemId(),
                            previousTransportItem.getLandscapeItem().getSystemDescription()
                    )
            );
            return false;
        }

        // An encrypted map needs a configuration and a non-blank value for every parameter for the
        // target landscape item. StringUtils.isBlank treats null, empty and whitespace-only values
        // as missing, and the first missing one stops the import.
        if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectTransportContext.getSourceTrackedObject().getObjectType())) {
            if (currentTransportConfiguration == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(
                        "This encrypted key value map hasn't got transport configuration. So it is impossible to import it to the next system."
                );
                return false;
            }
            for (TransportConfigurationParameterData transportConfigurationParameterData
                    : ((KeyValueMapTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData()).getValues()) {
                if (StringUtils.isBlank(transportConfigurationParameterData.getLandscapeItemIdToValue().get(targetTransportItem.getLandscapeItemId()))) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(
                            "Fill all values in transport configuration for target landscape item before import."
                    );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the archived proxy bundle, applies the target configuration, uploads it under the new
     * id and updates the target item from the metadata read back. Any exception is caught here and
     * turns the item into SKIPPED with the exception message, so it never reaches the loop's
     * catch.
     */
    private void transportApiProxy(
            Agent targetAgent,
            LandscapeItem sourceLandscapeItem,
            TransportItem sourceTransportItem,
            LandscapeItem targetLandscapeItem,
            TransportItem targetTransportItem,
            String newApiProxyId,
            String newApiProxyName,
            ObjectTransportContext objectTransportContext,
            Landscape landscape,
            boolean batchMode
    ) {
        try {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            TrackedObject.AdditionalData sourceTrackedObjectDeserializedAdditionalData = sourceTrackedObject.getDeserializedAdditionalData();

            // The archive is looked up by its id from the source object's additional data, limited
            // to the target agent's organization.
            BlobStoreEntry bundledSourceApiProxy = blobStoreEntryDao.getByIdAndOrganizationId(
                    sourceTrackedObjectDeserializedAdditionalData.getApiProxyArchiveId(),
                    targetAgent.getOrganizationId(),
                    batchMode
            );
            // Decompresses the blob before its payload is read on the next line.
            bundledSourceApiProxy.decompress();
            ApiProxyModel apiProxyModel = ApiProxyModel.create(newApiProxyId, bundledSourceApiProxy.getPayload());

            // The configuration is applied before getBundledModel is read below, so the uploaded
            // bundle is built from the configured model.
            apiManagementObjectModelFactory.applyTransportConfigurationToApiProxy(
                    apiProxyModel,
                    sourceTrackedObject,
                    sourceLandscapeItem,
                    targetLandscapeItem,
                    sourceTransportItem,
                    targetTransportItem
            );

            ApiProxyMetaData createdApiProxy = createApiProxy(
                    targetAgent,
                    targetTransportItem,
                    newApiProxyId,
                    newApiProxyName,
                    sourceTrackedObject,
                    landscape,
                    targetLandscapeItem,
                    apiProxyModel.getBundledModel(),
                    batchMode
            );

            // The modification date and name come from the metadata read back after the upload.
            // The transported object record is only built through the supplier, with the new id
            // and the source type.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                    targetTransportItem,
                    objectTransportContext,
                    createdApiProxy.getModificationDate(),
                    createdApiProxy.getName(),
                    () -> new TransportedApiManagementObject(newApiProxyId, sourceTrackedObject.getObjectType()),
                    false,
                    batchMode
            );
        } catch (Exception ex) {
            log.error("transportApiProxy error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Builds a key to value map for the target landscape item from the key value map
     * configuration, decrypting values when the configuration is marked encrypted. It then creates
     * or updates the map on the target agent and updates the target item. Exceptions are turned
     * into SKIPPED here, as in transportApiProxy.
     */
    private void transportKeyValueMap(
            Agent targetAgent,
            LandscapeItem sourceLandscapeItem,
            TransportItem sourceTransportItem,
            LandscapeItem targetLandscapeItem,
            TransportItem targetTransportItem,
            String newKeyValueMapId,
            ObjectTransportContext objectTransportContext,
            CurrentTransportConfiguration currentTransportConfiguration,
            boolean batchMode
    ) {
        try {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Plain key value maps arrive here with no configuration, because transport only loads
            // it for encrypted maps.
            if (currentTransportConfiguration == null) {
                currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA
                );
            }

            // The configuration is cast to the key value map type without a check, since it was
            // requested with KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA.
            KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();

            Map<String, String> keyToValueMap = new HashMap<>();
            for (TransportConfigurationParameterData parameterData : keyValueMapTransportConfigurationData.getValues()) {
                // Takes the value entered for the target landscape item. For plain maps no blank
                // check ran, so this can be null or empty.
                String value = parameterData.getLandscapeItemIdToValue().get(targetTransportItem.getLandscapeItemId());
                // Values of an encrypted configuration are stored encrypted and are only decrypted
                // here, just before they are sent.
                if (keyValueMapTransportConfigurationData.isEncrypted()) {
                    value = IrtCipher.decrypt(value);
                }
                // Keys are parameter names. If two parameters share a name, HashMap keeps the
                // value of the later one.
                keyToValueMap.put(parameterData.getTransportConfigurationParameterMetadata().getParameterName(), value);
            }

            // The encrypted flag comes from the source object's type, not from the configuration's
            // isEncrypted flag.
            KeyMapEntryMetaData createdKeyValueMap = createKeyValueMap(
                    targetAgent,
                    targetTransportItem,
                    newKeyValueMapId,
                    keyToValueMap,
                    TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(sourceTrackedObject.getObjectType()),
                    batchMode
            );

            targetTransportItemHandler.updateTransportItemAndResultItem(
                    targetTransportItem,
                    objectTransportContext,
                    createdKeyValueMap.getModificationDate(),
                    createdKeyValueMap.getName(),
                    () -> new TransportedApiManagementObject(newKeyValueMapId, sourceTrackedObject.getObjectType()),
                    false,
                    batchMode
            );
        } catch (Exception ex) {
            log.error("transportKeyValueMap error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Renames the configured bundle and maps its base path for the target. If a proxy with the new
     * id already exists, its id is recorded before the upload. After the upload, the proxy's
     * metadata is returned, and an ApplicationException is thrown if it cannot be found.
     */
    private ApiProxyMetaData createApiProxy(
            Agent agent,
            TransportItem targetTransportItem,
            String newApiProxyId,
            String newApiProxyName,
            TrackedObject sourceTrackedObject,
            Landscape landscape,
            LandscapeItem targetLandscapeItem,
            byte[] bundledModel,
            boolean batchMode
    ) {
        // A second model is built from the configured bundle, this time under the source object's
        // name, and is then given the new id, name and base path.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(sourceTrackedObject.getName(), bundledModel);

        // A binary landscape maps the old base path using the source object's version, which is
        // only passed when its versioned flag is true. Any other landscape maps it using the
        // target landscape item.
        ParameterMappingRules mappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        apiProxyModel.replaceNameAndBasePath(
                newApiProxyId,
                newApiProxyName,
                oldBasePath -> landscape.isBinary() ? mappingRules.getTargetUrlPath(
                        oldBasePath,
                        sourceTrackedObject.getVersionIfVersionedFlagIsTrue()
                ) : mappingRules.getTargetUrlPathUsingLandscapeItem(oldBasePath, targetLandscapeItem)
        );

        // A fresh request context is built for the target agent and reused for all three client
        // calls below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // A non-null result before the upload means an object with this id already exists in the
        // target. Its id is then saved as the rollback target id for the target item.
        ApiProxyMetaData apiProxyMetaData = apiProxyObjectClient.getApiObjectMetaData(requestContext, newApiProxyId);
        if (apiProxyMetaData != null) {
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    agent,
                    newApiProxyId,
                    TrackedObjectType.API_PROXY,
                    batchMode
            );
        }
        apiProxyObjectClient.uploadApiProxy(requestContext, newApiProxyId, apiProxyModel.getBundledModel());

        // Reads the proxy back after the upload. If it is null, an ApplicationException is thrown,
        // and transportApiProxy turns it into a SKIPPED item.
        apiProxyMetaData = apiProxyObjectClient.getApiObjectMetaData(requestContext, newApiProxyId);
        if (apiProxyMetaData == null) {
            throw new ApplicationException(String.format("Couldn't find Api Proxy %s", newApiProxyId));
        }
        return apiProxyMetaData;
    }

    /**
     * Follows the same pattern as createApiProxy for key value maps: build the metadata, record an
     * existing map for rollback, create or update it, then read it back and fail if it is absent.
     */
    private KeyMapEntryMetaData createKeyValueMap(
            Agent agent,
            TransportItem targetTransportItem,
            String newKeyValueMapId,
            Map<String, String> keyToValueMap,
            boolean encrypted,
            boolean batchMode
    ) {
        // The local metadata is only what is sent. The variable is later reused for the server's
        // copy, which the caller's modification date and name come from.
        KeyMapEntryMetaData keyMapEntryMetaData = createKeyMapEntryMetaData(newKeyValueMapId, keyToValueMap, encrypted);

        RequestContext commonClientWrapperEntity = requestContextCreationService.createRequestContext(agent);

        // A non-null result means a map with this id already exists on the target before the
        // write.
        KeyMapEntryMetaData existenceKeyMapEntryMetaData = keyMapEntriesClient.getKeyMapEntryMetaData(newKeyValueMapId, commonClientWrapperEntity);
        if (existenceKeyMapEntryMetaData != null) {
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    agent,
                    newKeyValueMapId,
                    encrypted ? TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP : TrackedObjectType.KEY_VALUE_MAP,
                    batchMode
            );
        }

        // One call serves both cases, so an existing map goes through the same request as a new
        // one.
        keyMapEntriesClient.createOrUpdateKeyMapEntry(keyMapEntryMetaData, commonClientWrapperEntity);

        // Reads the map back with the same request context. If it is null, the
        // ApplicationException is caught in transportKeyValueMap and the item becomes SKIPPED.
        keyMapEntryMetaData = keyMapEntriesClient.getKeyMapEntryMetaData(newKeyValueMapId, commonClientWrapperEntity);
        if (keyMapEntryMetaData == null) {
            throw new ApplicationException(String.format("Couldn't find Key Value Map %s", newKeyValueMapId));
        }
        return keyMapEntryMetaData;
    }
}
