/*
 * Reverts API proxies and key value maps on a target agent to the state they had before an import.
 * rollback filters the request's target items down to those that have tracked objects and can be
 * rolled back, which also fills a map of previous versions. It validates the whole set, then
 * handles the items one by one and traces each one in a finally block. For each item, the code
 * either re-uploads the prior state or deletes the object when no prior state was recorded, then
 * has the item handler record the outcome. A failure marks only that item's context as SKIPPED, so
 * the loop goes on. The method returns the objects whose final status is created or deleted on the
 * target.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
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
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean; the rollback work lives here, and the parent class supplies the clients,
 * the DAOs and the key map metadata helper.
 */
@Service
public class ApiManagementRollbackService extends AbstractApiManagementTransportService {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementRollbackService.class);

    /**
     * Used on each remote call to build a request context for the target agent; this service holds
     * no context of its own.
     */
    private final RequestContextCreationService requestContextCreationService;
    private final TransportProgressTracer transportProgressTracer;

    /**
     * The qualifiers pick the batch transport mapper bean and the "trackedObjectsService" facade
     * bean when more than one bean of those types exists.
     */
    public ApiManagementRollbackService(
        TicketMapper ticketMapper,
        TransportMapper transportMapper,
        @Qualifier("batchTransportMapper")
        TransportMapper batchTransportMapper,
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
        @Qualifier("trackedObjectsService")
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TransportProgressTracer transportProgressTracer,
        TargetTransportItemHandler targetTransportItemHandler,
        RequestContextCreationService requestContextCreationService
    ) {
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper, blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            apiProxyObjectClient,
            keyMapEntriesClient,
            agentDao, trackedObjectsServiceFacade,
            targetTransportItemHandler
        );
        this.transportProgressTracer = transportProgressTracer;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Runs inside a Spring transaction, so item updates written through transportDao during the
     * loop are part of that one transaction. The previous-versions map is shared across the
     * filter, validation and per-item steps.
     */
    @Transactional
    public List<TransportedApiManagementObject> rollback(TransportProcess transportProcess) {

        // Start time for the total duration reported in the completion log.
        long methodProcessingStartTime = System.currentTimeMillis();

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Agent agent = startTransportProcessRequest.getTargetAgent();

        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        // Filled by the filter call below and read again by both validation calls, so it must be
        // created before filtering.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();

        List<TransportItem> targetTransportItemsWithTrackedObjects = targetTransportItemHandler
            .filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(targetTransportItems, agent, previousVersionsOfTrackedObjectsMap, batchMode);

        transportProcess.logProgress(String.format("Processing rollback of %d API Management objects", targetTransportItemsWithTrackedObjects.size()));

        List<TransportedApiManagementObject> revertedApiManagementObjects = new ArrayList<>();

        // If validation fails, no item is processed. The completion log and syncResult still run,
        // and the method returns an empty list.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(targetTransportItemsWithTrackedObjects, transportProcess,
            previousVersionsOfTrackedObjectsMap);

        if (isValid) {
            for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < targetTransportItemsWithTrackedObjects.size(); indexOfTransportItemInTheList++) {

                long iterationStartTime = System.currentTimeMillis();
                TransportItem targetTransportItem = targetTransportItemsWithTrackedObjects.get(indexOfTransportItemInTheList);
                // Starts as null so the finally block can still trace the item when
                // processRollbackForTransportItem throws before it returns a context.
                ObjectTransportContext objectTransportContext = null;
                try {
                    objectTransportContext = processRollbackForTransportItem(revertedApiManagementObjects, transportProcess, targetTransportItem, previousVersionsOfTrackedObjectsMap,
                        agent, indexOfTransportItemInTheList, targetTransportItemsWithTrackedObjects.size(), batchMode);
                } finally {
                    // Runs for every item, even on an exception. The position passed is 1-based,
                    // so the third of five items is traced as 3 of 5.
                    transportProgressTracer.traceRollbackProgressForItem(
                        transportProcess,
                        objectTransportContext,
                        indexOfTransportItemInTheList + 1,
                        targetTransportItemsWithTrackedObjects.size(),
                        iterationStartTime
                    );
                }
            }
        }
        transportProcess.logProgress(String.format("Rollback process for %d API Management objects is completed in %d ms", targetTransportItemsWithTrackedObjects.size(),
            System.currentTimeMillis() - methodProcessingStartTime));

        transportProcess.syncResult();

        return revertedApiManagementObjects;
    }

    /**
     * Rolls back one item and returns its result context. When the item ends as created or deleted
     * on the target, it also appends the transported object to revertedApiManagementObjects. Most
     * exceptions are caught here and turned into a SKIPPED status.
     */
    private ObjectTransportContext processRollbackForTransportItem(
            List<TransportedApiManagementObject> revertedApiManagementObjects,
            TransportProcess transportProcess,
            TransportItem targetTransportItem,
            Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
            Agent agent, int indexOfTransportItemInTheList,
            int totalCountOfTransportItems,
            boolean batchMode
    ) {

        ObjectTransportContext objectTransportContext = null;
        try {

            objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

            targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, targetTransportItem, previousVersionsOfTrackedObjectsMap);

            // Builds a message such as "2/7: processing rollback for <type title> <name>
            // (<extra>)". The part in brackets is the API proxy title for proxies and the object
            // name again for other types.
            transportProcess.logProgress(String.format("%d/%d: processing rollback for %s %s (%s)",
                indexOfTransportItemInTheList + 1,
                totalCountOfTransportItems,
                targetTransportItem.getTrackedObject().getObjectType().getTitle(),
                targetTransportItem.getTrackedObject().getName(),
                TrackedObjectType.API_PROXY.equals(targetTransportItem.getTrackedObject().getObjectType()) ?
                    targetTransportItem.getTrackedObject().getDeserializedAdditionalData().getApiProxyTitle() : targetTransportItem.getTrackedObject().getName()
            ));

            transportProcess.syncResult();

            // A context that is already SKIPPED only has its transport item persisted; no remote
            // call is made.
            if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                return objectTransportContext;
            }

            // Items that were skipped because they already existed, or were handled by another
            // transport, get only their id linked to the context. The item itself is not written
            // back.
            if (Arrays.asList(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT).contains(targetTransportItem.getStatus())) {
                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                return objectTransportContext;
            }

            // An encrypted map that existed before the import is not restored. Both the context
            // and the item are marked SKIPPED with the same message, and the item is persisted. An
            // encrypted map with no prior state falls through and is deleted like any other map.
            if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectTransportContext.getSourceTrackedObject().getObjectType()) &&
                targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() != null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("It is impossible to rollback encrypted key value maps");
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED);
                targetTransportItem.setErrorMessage("It is impossible to rollback encrypted key value maps");
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                return objectTransportContext;
            }

            // The item's object name is used as the remote identifier for both proxies and key
            // value maps.
            String apiManagementObjectId = targetTransportItem.getObjectName();

            // Any type other than API_PROXY is handled as a key value map.
            if (TrackedObjectType.API_PROXY.equals(objectTransportContext.getSourceTrackedObject().getObjectType())) {
                rollbackTransportedApiProxy(agent, targetTransportItem, apiManagementObjectId, objectTransportContext, batchMode);
            } else {
                rollbackTransportedKeyValueMap(agent, targetTransportItem, apiManagementObjectId, objectTransportContext, batchMode);
            }

            // Only these two statuses count as reverted. The cast assumes the context's
            // transported object is a TransportedApiManagementObject.
            if (objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM) ||
                objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM)) {
                revertedApiManagementObjects.add((TransportedApiManagementObject) objectTransportContext.getTransportedObject());
            }
        } catch (Exception ex) {
            // If the exception came from the context lookup itself, the context is still null,
            // nothing is marked, and null is returned to the caller.
            log.error("rollback error: ", ex);
            if (objectTransportContext != null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }
        return objectTransportContext;
    }

    /**
     * Loads the prior payload by the tracked object's API proxy archive id, then restores or
     * deletes the proxy. It passes the new modification date to the handler, or null when the
     * proxy was deleted.
     */
    private void rollbackTransportedApiProxy(Agent agent, TransportItem targetTransportItem, String apiProxyId, ObjectTransportContext objectTransportContext, boolean batchMode) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            // The lambda chooses which id of the tracked object the payload is fetched by; key
            // value maps use the payload id instead.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                apiProxy -> apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId(),
                targetTransportItem, batchMode
            );

            ApiProxyMetaData apiProxy = updateOrDeleteApiProxy(agent, targetTransportItem, apiProxyId, payload);

            // The supplier builds the transported object from the proxy id and the source tracked
            // object's type.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                apiProxy != null ? apiProxy.getModificationDate() : null,
                apiProxyId,
                () -> new TransportedApiManagementObject(apiProxyId, currentStateOfTrackedObject.getObjectType()),
                true,
                batchMode
            );

        } catch (Exception ex) {
            // The error is not rethrown. The context becomes SKIPPED with the exception message,
            // and the caller then sees a status outside the reverted set.
            log.error("rollbackTransportedApiProxy error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Same flow as the proxy rollback, except that the payload is looked up by the tracked
     * object's payload id and applied as key map entries.
     */
    private void rollbackTransportedKeyValueMap(Agent agent, TransportItem targetTransportItem, String keyValueMapId, ObjectTransportContext objectTransportContext, boolean batchMode) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(TrackedObject::getPayloadId, targetTransportItem, batchMode);

            KeyMapEntryMetaData keyValueMap = updateOrDeleteKeyValueMap(agent, targetTransportItem, keyValueMapId, payload);

            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                keyValueMap != null ? keyValueMap.getModificationDate() : null,
                keyValueMapId,
                () -> new TransportedApiManagementObject(keyValueMapId, currentStateOfTrackedObject.getObjectType()),
                true,
                batchMode
            );

        } catch (Exception ex) {
            log.error("rollbackTransportedKeyValueMap error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * A null object id of the state before import means the proxy did not exist before the import,
     * so it is deleted and null is returned. Otherwise the prior bundle is uploaded and the proxy
     * metadata is read back, which gives the caller the new modification date.
     */
    private ApiProxyMetaData updateOrDeleteApiProxy(Agent agent, TransportItem transportItem, String apiProxyId, byte[] bundledModel) {

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            apiProxyObjectClient.deleteApiProxy(apiProxyId, requestContext);
            return null;
        } else {
            ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxyId, bundledModel);
            apiProxyObjectClient.uploadApiProxy(requestContext, apiProxyId, apiProxyModel.getBundledModel());
            ApiProxyMetaData apiProxyMetaData = apiProxyObjectClient.getApiObjectMetaData(requestContext, apiProxyId);
            // A missing proxy right after the upload is reported as an ApplicationException, which
            // the caller turns into a SKIPPED status.
            if (apiProxyMetaData == null) {
                throw new ApplicationException(String.format("Couldn't find Api Proxy %s", apiProxyId));
            }
            return apiProxyMetaData;
        }
    }

    /**
     * Mirrors updateOrDeleteApiProxy for key value maps. It deletes the map when no prior state
     * existed, and otherwise writes the prior entries and reads the metadata back. A JSON parse
     * failure surfaces as an IOException.
     */
    private KeyMapEntryMetaData updateOrDeleteKeyValueMap(
        Agent agent,
        TransportItem transportItem,
        String keyValueMapId,
        byte[] payload
    ) throws IOException {

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            keyMapEntriesClient.deleteKeyMapEntry(keyValueMapId, requestContext);
            return null;
        } else {
            // The payload is read as a JSON object into a raw map; for example, {"a":"1","b":"2"}
            // gives entries a→1 and b→2.
            Map<String, String> keyToValueMap = jsonObjectMapper.readValue(payload, Map.class);
            // The rebuilt map is always written unencrypted. Encrypted maps with a prior state are
            // skipped earlier and never reach this line.
            KeyMapEntryMetaData keyMapEntryMetaData = createKeyMapEntryMetaData(keyValueMapId, keyToValueMap, false);

            keyMapEntriesClient.createOrUpdateKeyMapEntry(keyMapEntryMetaData, requestContext);
            keyMapEntryMetaData = keyMapEntriesClient.getKeyMapEntryMetaData(keyValueMapId, requestContext);

            if (keyMapEntryMetaData == null) {
                throw new ApplicationException(String.format("Couldn't find Key Value Map %s", keyValueMapId));
            }

            return keyMapEntryMetaData;
        }
    }

}
