/*
 * Starts a synchronization of one CPI package and iFlow through a Camel route, then post-processes
 * the migrated iFlow once that synchronization has finished. The sending methods put a
 * MigrationPostProcessingData into the headers of the finished event and route that event to
 * seda:migrationPostProcessing. From that event the data is read back, and the two post-processing
 * methods use it. One of them links the iFlow integration object to its PI source and rewrites its
 * test configuration. The other turns the iFlow's resources into shared resources by sending
 * requests to direct:createOrAddSharedResourceToIFlowEntryPoint. Both look up the iFlow by agent
 * id and technical name and throw unless exactly one match exists, so they depend on the
 * synchronization having already stored it.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MigrationPostProcessingService {

    private static final Logger log = LoggerFactory.getLogger(MigrationPostProcessingService.class);

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    private final TrackedObjectDao trackedObjectDao;

    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final CpiObjectServiceFacade cpiObjectServiceFacade;

    private final SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade;

    private final ProducerTemplate producerTemplate;

    public MigrationPostProcessingService(
        CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
        TrackedObjectDao trackedObjectDao,
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        CpiObjectServiceFacade cpiObjectServiceFacade,
        SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade,
        ProducerTemplate producerTemplate
    ) {
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiObjectServiceFacade = cpiObjectServiceFacade;
        this.sharedResourceManagementServiceFacade = sharedResourceManagementServiceFacade;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Convenience overload that passes null for the PI integration object id, the receiver map,
     * migratedBy and migratedAt. As a result, postProcessIFlowIntegrationObjectAfterMigration
     * returns at once for such a run, and only the shared-resource step has work to do.
     */
    public void sendCttSynchronizationRequestForMigrationPostProcessing(
        String cpiAgentId,
        String iflowTechnicalName,
        String packageName,
        List<CpiResource> cpiResources,
        String organizationId
    ) {
        sendCttSynchronizationRequestForMigrationPostProcessing(
            null,
            cpiAgentId,
            iflowTechnicalName,
            packageName,
            null,
            cpiResources,
            null,
            null,
            organizationId
        );
    }

    /**
     * Builds a CPI transport synchronization request for the given agent and hands it to the CTT
     * filtering route. Everything the later post-processing needs travels inside the request's
     * finished-event headers.
     */
    public void sendCttSynchronizationRequestForMigrationPostProcessing(
        String piIntegrationObjectId,
        String cpiAgentId,
        String iflowTechnicalName,
        String packageName,
        Map<String, String> piReceiverInfoToIFlowElementId,
        List<CpiResource> cpiResources,
        String migratedBy,
        Date migratedAt,
        String organizationId
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTransport(Platform.CPI);
        synchronizationRequest.setAgentId(cpiAgentId);
        // Sets where the synchronization-finished event is delivered. With purgeWhenStopping=true,
        // events still queued on the seda endpoint are dropped when it stops.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            "seda:migrationPostProcessing?purgeWhenStopping=true"
        );

        MigrationPostProcessingData migrationPostProcessingData = new MigrationPostProcessingData(
            piIntegrationObjectId,
            cpiAgentId,
            iflowTechnicalName,
            piReceiverInfoToIFlowElementId,
            cpiResources,
            migratedBy,
            migratedAt
        );
        // The data is wrapped in a one-element list because
        // fetchMigrationPostProcessingDataFromSynchronizationEvent reads index 0 of this header.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name(),
            Collections.singletonList(migrationPostProcessingData)
        );

        // Limits the synchronization to two names, the package as PACKAGE and the iFlow as
        // CPI_IFLOW, instead of everything on the agent.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(packageName, TrackedObjectType.PACKAGE);
        cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(iflowTechnicalName, TrackedObjectType.CPI_IFLOW);
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);
        synchronizationRequest.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));

        // The request is passed as a header and the body is null, so the filtering route must read
        // "synchronizationRequest", "agentId" and "organizationId" from the headers.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", synchronizationRequest);

        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            null,
            headers
        );
    }

    /**
     * Camel binds the event from the message body. The header value is cast without a check to a
     * list of MigrationPostProcessingData. If the header is absent, get returns null and the call
     * throws NullPointerException. An empty list throws IndexOutOfBoundsException.
     */
    public MigrationPostProcessingData fetchMigrationPostProcessingDataFromSynchronizationEvent(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug(
            "#fetchMigrationPostProcessingDataFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}",
            synchronizationFinishedEvent
        );
        @SuppressWarnings("unchecked")
        List<MigrationPostProcessingData> migrationPostProcessingDataList = (List<MigrationPostProcessingData>) synchronizationFinishedEvent
            .getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name());
        return migrationPostProcessingDataList.get(0);
    }

    /**
     * The update of the CPI object data and the save of the test configuration run in one
     * transaction, so a failure in either rolls both back.
     */
    @Transactional
    public void postProcessIFlowIntegrationObjectAfterMigration(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header("organizationId") String organizationId
    ) {
        log.debug(
            "#postProcessIFlowIntegrationObjectAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}",
            migrationPostProcessingData,
            organizationId
        );
        boolean batchMode = false;
        // A null PI id means no PI object exists to link, as with the short overload, so nothing
        // is changed.
        if (migrationPostProcessingData.getPiIntegrationObjectId() == null) {
            return;
        }
        IntegrationObject proIntegrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
            migrationPostProcessingData.getPiIntegrationObjectId(),
            organizationId,
            false
        );
        // Throws ApplicationException when no iFlow, or more than one, matches the name and agent.
        // The search also loads object data and test configuration, which the next lines need.
        IntegrationObject iflowIntegrationObject = findIflowIntegrationObjectByName(
            migrationPostProcessingData.getIflowTechnicalName(),
            migrationPostProcessingData.getCpiAgentId(),
            organizationId,
            false
        );
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(proIntegrationObject.getId());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setPiReceiverInfoToMessageFlowId(
            migrationPostProcessingData.getPiReceiverInfoToIFlowElementId()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedBy(
            migrationPostProcessingData.getMigratedBy()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedAt(
            migrationPostProcessingData.getMigratedAt()
        );
        // Writes the changes made through the deserialized view back into the serialized form
        // before update persists the object data.
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, false);

        // An iFlow without a test configuration gets a new one, so the settings below are always
        // applied.
        IntegrationObject.TestConfiguration testConfiguration = iflowIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }
        // Testing is limited to the run steps whose ids are the values of the receiver map. For
        // example, {R1→MessageFlow_3, R2→MessageFlow_3, R3→MessageFlow_7} gives the filter
        // {MessageFlow_3, MessageFlow_7}, because the HashSet removes the duplicate. A null map
        // would throw here.
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(
            new HashSet<>(migrationPostProcessingData.getPiReceiverInfoToIFlowElementId().values())
        );
        // Order expressions and the alphanumeric order-number flag are taken over from the PI
        // object's configuration. Only in that case is every message property ignored with "*".
        // Without a PI configuration, those three settings keep their current values.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
        }
        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(iflowIntegrationObject, testConfiguration, false);
    }

    /**
     * Goes through the iFlow's resource children and, for each migrated resource not kept local,
     * either creates a new shared resource or links the child to an existing one. Each request is
     * sent and answered one after another.
     */
    public void postProcessSharedResources(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessSharedResources(MigrationPostProcessingData migrationPostProcessingData): {}", migrationPostProcessingData);
        boolean batchMode = false;
        // Indexes the migrated resources by name and type so each child can be matched in one
        // lookup. If two resources share a key, the later one wins.
        Map<CpiResource.Key, CpiResource> cpiResourceMap = new HashMap<>();
        for (CpiResource cpiResource : migrationPostProcessingData.getCpiResources()) {
            cpiResourceMap.put(cpiResource.getKey(), cpiResource);
        }
        TrackedObject iflowTrackedObject = searchIFlowTrackedObject(migrationPostProcessingData, organizationId, batchMode);
        // Children are loaded explicitly before fillSharedResourceInformationForIFlowResources,
        // which fills in the shared-resource data that the getSharedResourceId check below depends
        // on.
        iflowTrackedObject.setChildObjects(
            trackedObjectsServiceFacade.getAllChildObjects(iflowTrackedObject.getId(), new HashSet<>(), organizationId, batchMode)
        );
        cpiObjectServiceFacade.fillSharedResourceInformationForIFlowResources(iflowTrackedObject, organizationId);

        for (TrackedObject childObject : iflowTrackedObject.getChildObjects()) {
            // Only children whose type is a CPI iFlow resource type are processed. Other children
            // are skipped.
            if (!TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                continue;
            }
            // drop everything up to and including the first '/' from the child object name
            String resourceName = childObject.getName().replaceAll("[^/]*/(.*)", "$1");

            // After the regex, a child named "script/a/b.groovy" becomes "a/b.groovy", and a name
            // without a '/' stays unchanged. Shared resources are then searched by that name and
            // by the shared counterpart of the child's type.
            List<TrackedObject> sharedResources = searchSharedResources(
                migrationPostProcessingData,
                resourceName,
                TrackedObject.getSharedObjectType(childObject.getObjectType()),
                organizationId,
                batchMode
            );
            // A child with no matching migrated resource is logged and skipped, so the loop
            // continues with the other children.
            CpiResource cpiResource = cpiResourceMap.get(new CpiResource.Key(resourceName, childObject.getObjectType()));
            if (cpiResource == null) {
                log.error("Can't find cpiResource for {}", resourceName);
                continue;
            }
            // Resources meant to stay local to the iFlow are left as they are.
            if (CpiResource.Mode.CREATE_AS_LOCAL_OBJECT.equals(cpiResource.getMode())) {
                continue;
            }
            String sourcePiTrackedObjectId = cpiResource.getSourcePiObject() != null ? cpiResource.getSourcePiObject().getId() : null;

            // Fields common to both branches: no shared prefix, no automatic extension, and the
            // iFlow plus the child resource as the subject of the request.
            CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = new CreateOrAddSharedResourceToIFlowRequest();
            createOrAddSharedResourceToIFlowRequest.setUseSharedPrefix(false);
            createOrAddSharedResourceToIFlowRequest.setDefineExtensionAutomatically(false);
            createOrAddSharedResourceToIFlowRequest.setIntegrationFlowId(iflowTrackedObject.getId());
            createOrAddSharedResourceToIFlowRequest.setResourceId(childObject.getId());
            createOrAddSharedResourceToIFlowRequest.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);

            // No shared resource with this name exists yet, so one is created under the stripped
            // resource name.
            if (CollectionUtils.isEmpty(sharedResources)) {
                createOrAddSharedResourceToIFlowRequest.setNewResourceName(resourceName);
                createOrAddSharedResourceToIFlowRequest.setCreateNewResource(true);
                createOrAddSharedResource(
                    createOrAddSharedResourceToIFlowRequest,
                    migrationPostProcessingData.getCpiAgentId(),
                    organizationId
                );
            } else {
                // If several shared resources match, only the first in the returned order is used.
                TrackedObject sharedResource = sharedResources.get(0);

                // A child already linked to a shared resource is not linked again. When it is
                // linked now, the shared content is synchronized only in OVERWRITE_SHARED_ARTIFACT
                // mode.
                if (childObject.getSharedResourceId() == null) {
                    createOrAddSharedResourceToIFlowRequest.setSharedResourceId(sharedResource.getId());
                    createOrAddSharedResourceToIFlowRequest.setAddToExistedResource(true);
                    createOrAddSharedResourceToIFlowRequest.setSynchronizeSharedResource(
                        CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode())
                    );
                    createOrAddSharedResource(
                        createOrAddSharedResourceToIFlowRequest,
                        migrationPostProcessingData.getCpiAgentId(),
                        organizationId
                    );
                }
                // This runs whether or not the child was linked above. In overwrite mode with a
                // non-empty source id, the shared resource's group is updated to point at the PI
                // source object.
                if (CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()) && StringUtils.isNotEmpty(sourcePiTrackedObjectId)) {
                    sharedResourceManagementServiceFacade.updateSourcePiTrackedObjectIdOfSharedResource(
                        sharedResource.getGroupId(),
                        sourcePiTrackedObjectId,
                        organizationId
                    );
                }
            }
        }
    }

    /**
     * Returns the only non-deleted, latest tracked object with the iFlow's name on the CPI agent.
     * It throws ApplicationException when there are zero matches or more than one, and the count
     * appears in the message.
     */
    private TrackedObject searchIFlowTrackedObject(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(migrationPostProcessingData.getCpiAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(migrationPostProcessingData.getIflowTechnicalName()));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                String.format(
                    "Can't find tracked object by agentId '%s' and name '%s'",
                    migrationPostProcessingData.getCpiAgentId(),
                    migrationPostProcessingData.getIflowTechnicalName()
                )
            );
        }
        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "Found %d non-deleted latest tracked objects with agentId '%s' and name '%s' which is unexpected",
                    CollectionUtils.size(trackedObjects),
                    migrationPostProcessingData.getCpiAgentId(),
                    migrationPostProcessingData.getIflowTechnicalName()
                )
            );
        }
        return trackedObjects.get(0);
    }

    /**
     * Same exactly-one rule as searchIFlowTrackedObject, but applied to integration objects
     * searched by technical name. It also asks the search to load test configuration and object
     * data.
     */
    private IntegrationObject findIflowIntegrationObjectByName(
        String iflowTechnicalName,
        String cpiAgentId,
        String organizationId,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(cpiAgentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowTechnicalName);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectServiceFacade.searchByCriteria(
            integrationObjectSearchCriteria,
            batchMode
        );
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find IFlow by name '%s' and agentId '%s'", iflowTechnicalName, cpiAgentId));
        }
        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "%d integration objects are found by name '%s' and agentId '%s' but the only one is expected",
                    CollectionUtils.size(integrationObjects),
                    iflowTechnicalName,
                    cpiAgentId
                )
            );
        }
        return integrationObjects.get(0);
    }

    /**
     * Returns the non-deleted, latest tracked objects of the given shared type and name on the
     * agent. The list may be empty, which makes the caller create a new shared resource.
     */
    private List<TrackedObject> searchSharedResources(
        MigrationPostProcessingData migrationPostProcessingData,
        String resourceName,
        TrackedObjectType sharedObjectType,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(migrationPostProcessingData.getCpiAgentId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sharedObjectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(resourceName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * The request is sent twice, as the body and under the
     * "createOrAddSharedResourceToIFlowRequest" header, together with a fresh random requestId and
     * batchMode false. With InOut, the call waits for the route's reply before the caller moves on
     * to the next resource.
     */
    private void createOrAddSharedResource(
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest,
        String cpiAgentId,
        String organizationId
    ) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cpiAgentId);
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);
        producerTemplate.sendBodyAndHeaders(
            "direct:createOrAddSharedResourceToIFlowEntryPoint",
            ExchangePattern.InOut,
            createOrAddSharedResourceToIFlowRequest,
            headers
        );
    }
}
