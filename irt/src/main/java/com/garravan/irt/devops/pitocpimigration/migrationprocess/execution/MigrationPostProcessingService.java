/*
 * Prepares and then carries out the follow-up work of a migration run; the public methods take
 * Camel @Header and @Body parameters, so they are bound from message exchanges. Either prepare
 * method turns a process context, looked up by processId, into a synchronization request for
 * Platform.CPI. The finished-event headers of that request carry a MigrationPostProcessingData and
 * name a seda endpoint as destination. When synchronization finishes, that data is read back out
 * of the event. The two post-processing methods then use it to update iflow integration objects,
 * an iflow chain and test configurations, and to link iflow resources to shared resources.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData.IFlowData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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

/**
 * Spring service whose collaborators all arrive through the constructor as final fields, so
 * nothing specific to one run is kept here; runs are told apart only by the processId carried in
 * the data.
 */
@Service
public class MigrationPostProcessingService {

    private static final Logger log = LoggerFactory.getLogger(MigrationPostProcessingService.class);

    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final CpiObjectServiceFacade cpiObjectServiceFacade;
    private final SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade;
    private final IFlowChainServiceFacade iflowChainServiceFacade;
    /**
     * Source of the per-run process contexts, looked up by processId; the prepare and
     * integration-object steps also advance the context's stage.
     */
    private final MigrationProcessManager migrationProcessManager;
    /**
     * Used only to send requests to the direct endpoint that creates or attaches a shared
     * resource.
     */
    private final ProducerTemplate producerTemplate;

    public MigrationPostProcessingService(
        IntegrationObjectDao integrationObjectDao,
        CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
        TrackedObjectDao trackedObjectDao,
        IntegrationObjectServiceFacade integrationObjectServiceFacade,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        CpiObjectServiceFacade cpiObjectServiceFacade,
        SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade,
        IFlowChainServiceFacade iflowChainServiceFacade,
        MigrationProcessManager migrationProcessManager,
        ProducerTemplate producerTemplate
    ) {
        this.integrationObjectDao = integrationObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiObjectServiceFacade = cpiObjectServiceFacade;
        this.sharedResourceManagementServiceFacade = sharedResourceManagementServiceFacade;
        this.iflowChainServiceFacade = iflowChainServiceFacade;
        this.migrationProcessManager = migrationProcessManager;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Builds the post-synchronization request for a full migration run from the context stored
     * under processId, gathering prefixes, options, agent, package, migrated iflows, resources and
     * partner-directory objects before passing them to the shared builder.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForMigrationProcessContext(
        @Header("processId") String processId
    ) {
        log.debug("#preparePostSynchronizationRequestForMigrationProcessContext: processId = {}", processId);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        // The stage is moved to POST_SYNCHRONIZATION before the request is built, so the context
        // reports this stage while synchronization is running.
        migrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);
        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();
        // Each migration result becomes one IFlowData holding its technical name, the profile type
        // from its own migration options and its receiver-info-to-element-id map; the list keeps
        // the order of the results.
        List<IFlowData> iflowDataList = migrationProcessContext.getIflowMigrationResults()
            .stream()
            .map(iFlowMigrationResult -> new IFlowData(
                iFlowMigrationResult.getIflowMigrationData().getIflowTechnicalName(),
                iFlowMigrationResult.getIflowMigrationData().getMigrationOptions().getProfileType(),
                iFlowMigrationResult.getPiReceiverInfoToIFlowElementId()
            ))
            .collect(Collectors.toList());
        // Cloud integration is always synchronized; partner directory is added only for
        // PIPELINE_ALL, so that profile gives [CLOUD_INTEGRATION, PARTNER_DIRECTORY] and every
        // other profile gives [CLOUD_INTEGRATION].
        List<RegistryType> registryTypes = new ArrayList<>();
        registryTypes.add(RegistryType.CLOUD_INTEGRATION);
        if (ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            registryTypes.add(RegistryType.PARTNER_DIRECTORY);
        }
        // These partner-directory names, grouped by type, are later added to the synchronization
        // filter next to the package and iflows.
        Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization = migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization();
        return preparePostSynchronizationRequest(
            processId,
            migrationProcessContext.getPiIntegrationObjectId(),
            migrationCheckRequest.getIflowTechnicalNamePrefix(),
            migrationCheckRequest.getIflowDisplayedNamePrefix(),
            migrationCheckRequest.getMigrationOptions(),
            migrationRequest.getCpiAgentId(),
            migrationRequest.getPackageName(),
            iflowDataList,
            migrationProcessContext.getCpiResources(),
            registryTypes,
            typeToPartnerDirectoryObjectsForSynchronization,
            migrationRequest.getCurrentUserName(),
            migrationProcessContext.getMigratedAt()
        );
    }

    /**
     * Builds the post-synchronization request for an operation-mapping run, where a single already
     * tracked iflow is involved and its own name, displayed name, agent and package stand in for
     * the values a full migration takes from its requests.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForOperationMappingMigrationProcessContext(
        @Header("processId") String processId
    ) {
        log.debug("#preparePostSynchronizationRequestForOperationMappingMigrationProcessContext: processId = {}", processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);
        TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();
        // The nulls for the PI integration object id and migration options make the later
        // integration-object step return early, so no chain, profile or test-configuration logic
        // runs for this kind of run. The empty EnumMap adds no partner-directory names, and only
        // CLOUD_INTEGRATION is synchronized.
        return preparePostSynchronizationRequest(
            processId,
            null,
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            null,
            iflowTrackedObject.getAgentId(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            Collections.singletonList(new IFlowData(
                iflowTrackedObject.getName(),
                null,
                null
            )),
            operationMappingMigrationProcessContext.getCpiResources(),
            Collections.singletonList(RegistryType.CLOUD_INTEGRATION),
            new EnumMap<>(TrackedObjectType.class),
            null,
            null
        );
    }

    /**
     * Shared builder for both prepare methods: it creates the request, packs every argument except
     * packageName, registryTypes and the partner-directory map into a MigrationPostProcessingData
     * header, and limits synchronization to the named package, iflows and partner-directory
     * objects.
     */
    private CttSynchronizationRequest preparePostSynchronizationRequest(
        String processId,
        String piIntegrationObjectId,
        String iflowTechnicalNamePrefix,
        String iflowDisplayedNamePrefix,
        MigrationOptions migrationOptions,
        String cpiAgentId,
        String packageName,
        List<IFlowData> iflowDataList,
        List<CpiResource> cpiResources,
        List<RegistryType> registryTypes,
        Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization,
        String migratedBy,
        Date migratedAt
    ) {
        // The agent id decides which agent is synchronized; the package name is not stored in the
        // post-processing data and appears only in the filter.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTransport(
            Platform.CPI
        );
        synchronizationRequest.setAgentId(cpiAgentId);
        // Routes the synchronization-finished event to this seda endpoint; purgeWhenStopping=true
        // is the Camel SEDA option that drops messages still queued when the endpoint stops.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            "seda:migrationPostProcessing?purgeWhenStopping=true"
        );
        // This object travels inside the event and returns in the fetch method below, which is how
        // the later steps get the process id, agent, iflows and resources without the request in
        // hand.
        MigrationPostProcessingData migrationPostProcessingData = new MigrationPostProcessingData(
            processId,
            piIntegrationObjectId,
            cpiAgentId,
            iflowDataList,
            cpiResources,
            iflowTechnicalNamePrefix,
            iflowDisplayedNamePrefix,
            migrationOptions,
            migratedBy,
            migratedAt
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name(),
            migrationPostProcessingData
        );
        // The filter names the package once, every iflow technical name as CPI_IFLOW and every
        // partner-directory name under its own type; with the operation-mapping input it holds
        // just the package and the one iflow.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
            packageName,
            TrackedObjectType.PACKAGE
        );
        for (IFlowData iFlowData : iflowDataList) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                iFlowData.getIflowTechnicalName(),
                TrackedObjectType.CPI_IFLOW
            );
        }
        // Each map key is the tracked-object type used for all names in its list, e.g. {TYPE_A:
        // [x, y]} adds x and y both as TYPE_A.
        for (Map.Entry<TrackedObjectType, List<String>> entry : typeToPartnerDirectoryObjectsForSynchronization.entrySet()) {
            for (String trackedObjectName : entry.getValue()) {
                cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                    trackedObjectName,
                    entry.getKey()
                );
            }
        }
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);
        synchronizationRequest.setRegistryTypes(registryTypes);
        return synchronizationRequest;
    }

    /**
     * Recovers the MigrationPostProcessingData that the shared builder attached to the finished
     * event's headers; the cast throws ClassCastException if that header holds an object of
     * another type.
     */
    public MigrationPostProcessingData fetchMigrationPostProcessingDataFromSynchronizationEvent(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#fetchMigrationPostProcessingDataFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        return (MigrationPostProcessingData) synchronizationFinishedEvent.getEventHeaders().get(
            SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name()
        );
    }

    /**
     * Runs as one Spring transaction when called through the bean proxy, so the DAO inserts and
     * updates made below share that transaction; by default Spring rolls back on unchecked
     * exceptions, such as a failed lookup that throws.
     */
    @Transactional
    public void postProcessIFlowIntegrationObjectAfterMigration(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessIFlowIntegrationObjectAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}", migrationPostProcessingData, organizationId);
        boolean batchMode = false;
        // The abstract context is used because this step serves both full and operation-mapping
        // runs.
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(migrationPostProcessingData.getProcessId());
        migrationProcessAbstractContext.setStage(MigrationProcessStage.MIGRATION_POST_PROCESSING.name());
        List<IFlowData> iflowDataList = migrationPostProcessingData.getIflowDataList();
        // Progress is logged before the early return, so both kinds of run report the
        // synchronization message.
        migrationProcessAbstractContext.logProgress(getSynchronizationMessage(iflowDataList));
        // Operation-mapping runs pass a null PI integration object id and null migration options;
        // returning here keeps migrationOptions.getProfileType() and getProfileType().name() from
        // being reached with nulls.
        if (migrationPostProcessingData.getPiIntegrationObjectId() == null) {
            return;
        }
        MigrationOptions migrationOptions = migrationPostProcessingData.getMigrationOptions();
        // The source integration object supplies the test-configuration settings (order
        // expressions, alphanumeric flag) copied onto the migrated iflows or chain.
        IntegrationObject proIntegrationObject = integrationObjectServiceFacade.getIntegrationObjectById(
            migrationPostProcessingData.getPiIntegrationObjectId(),
            organizationId,
            false
        );
        // senderIFlow stays null if no iflow has the PIPELINE_INBOUND profile; if several do, the
        // last one in the list wins.
        CpiObjectShortInfo senderIFlow = null;
        List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId = new HashMap<>();
        // Each iflow must resolve to exactly one non-deleted integration object for the agent, or
        // the lookup throws and the transaction fails.
        for (IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {
            IntegrationObject iflowIntegrationObject = findIflowIntegrationObjectByName(
                iFlowData.getIflowTechnicalName(),
                migrationPostProcessingData.getCpiAgentId(),
                organizationId,
                false
            );
            // PIPELINE_OUTBOUND and PIPELINE_INBOUND_CONVERSION iflows become chain members in
            // list order; iflows with any other profile join neither but are still recorded in the
            // receiver map.
            if (ProfileType.PIPELINE_INBOUND.equals(iFlowData.getProfileType())) {
                senderIFlow = new CpiObjectShortInfo(iflowIntegrationObject);
            } else if (ProfileType.PIPELINE_OUTBOUND.equals(iFlowData.getProfileType()) || ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iFlowData.getProfileType())) {
                chainedIFlows.add(new CpiObjectShortInfo(iflowIntegrationObject));
            }
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId.put(
                iFlowData.getIflowTechnicalName(),
                iFlowData.getPiReceiverInfoToIFlowElementId()
            );
            // The run-level profile from the migration options, not each iflow's own profile,
            // decides whether iflows are updated one by one here or handled through a chain after
            // the loop.
            if (!ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
                updateCpiIntegrationObjectDataForNotPipelineAllProfile(iflowIntegrationObject, migrationPostProcessingData, iFlowData, false);
                updateTestConfigurationForNotPipelineAllProfile(proIntegrationObject, iflowIntegrationObject, iFlowData, false);
            }
        }
        if (ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
            String iflowChainTechnicalName = String.format("%s_%s_%s_chain", migrationPostProcessingData.getIflowTechnicalNamePrefix(), migrationOptions.getSenderName(), migrationOptions.getSenderInterface());
            String iflowChainDisplayedName = String.format("%s %s %s chain", migrationPostProcessingData.getIflowDisplayedNamePrefix(), migrationOptions.getSenderName(), migrationOptions.getSenderInterface());
            // An existing chain with this technical name for the agent is updated in place;
            // otherwise a new one is built and inserted, so rerunning the same migration updates
            // rather than duplicates the chain.
            IntegrationObject iflowChainIntegrationObject = iflowChainServiceFacade.getIflowChainIntegrationObject(iflowChainTechnicalName, migrationPostProcessingData.getCpiAgentId(), organizationId, false);
            if (iflowChainIntegrationObject == null) {
                iflowChainIntegrationObject = iflowChainServiceFacade.buildIflowChain(iflowChainTechnicalName, iflowChainDisplayedName, migrationPostProcessingData.getMigratedBy(), migrationPostProcessingData.getCpiAgentId(), organizationId);
                enrichIflowChainObjectData(
                    iflowChainIntegrationObject.getCpiIntegrationObjectData(),
                    migrationPostProcessingData,
                    iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                    senderIFlow,
                    chainedIFlows
                );
                // The new chain's object data is inserted before the chain integration object,
                // with batch mode off for both.
                cpiIntegrationObjectDataDao.insert(iflowChainIntegrationObject.getCpiIntegrationObjectData(), false);
                integrationObjectDao.insert(iflowChainIntegrationObject, false);
            } else {
                updateIflowChain(iflowChainIntegrationObject, migrationPostProcessingData, iflowTechnicalNameToPiReceiverInfoToMessageFlowId, senderIFlow, chainedIFlows, false);
            }
            // The chain's test configuration is rebuilt from all iflows' receiver maps, whether
            // the chain was just created or already existed.
            updateTestConfigurationForPipelineAllProfile(proIntegrationObject, iflowChainIntegrationObject, iflowTechnicalNameToPiReceiverInfoToMessageFlowId, false);
        }
    }

    /**
     * Links each migrated iflow's resources to shared resources according to the mode chosen per
     * resource: local resources are skipped, missing shared resources are created, and existing
     * ones are attached and optionally overwritten.
     */
    public void postProcessSharedResources(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessSharedResources(MigrationPostProcessingData migrationPostProcessingData): {}", migrationPostProcessingData);
        boolean batchMode = false;
        // Resources are keyed by CpiResource.Key; if two share a key, the later one in the list
        // replaces the earlier.
        Map<CpiResource.Key, CpiResource> cpiResourceMap = new HashMap<>();
        for (CpiResource cpiResource : migrationPostProcessingData.getCpiResources()) {
            cpiResourceMap.put(cpiResource.getKey(), cpiResource);
        }
        for (IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {
            // Throws if the iflow has no tracked object or more than one latest non-deleted one
            // for the agent, stopping the rest of this step.
            TrackedObject iflowTrackedObject = searchIFlowTrackedObject(
                iFlowData.getIflowTechnicalName(),
                migrationPostProcessingData.getCpiAgentId(),
                organizationId,
                false
            );
            // The children are loaded here because the tracked object from the search is not
            // assumed to carry them; an empty set is passed as the second argument.
            iflowTrackedObject.setChildObjects(
                trackedObjectsServiceFacade.getAllChildObjects(
                    iflowTrackedObject.getId(),
                    new HashSet<>(),
                    organizationId,
                    false
                )
            );
            // Runs before the loop, which reads getSharedResourceId() from each child to decide
            // whether it is already linked.
            cpiObjectServiceFacade.fillSharedResourceInformationForIFlowResources(iflowTrackedObject, organizationId);
            for (TrackedObject childObject : iflowTrackedObject.getChildObjects()) {
                // Children whose type is not among the iflow resource types are skipped.
                if (!TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                    continue;
                }
                // Drops everything up to and including the first slash, e.g. "script/a.groovy"
                // becomes "a.groovy" and "a/b/c" becomes "b/c"; a name without a slash does not
                // match and stays as it is.
                String resourceName = childObject.getName().replaceAll("[^/]*/(.*)", "$1");
                // The lookup uses the shared counterpart of the child's type together with the
                // stripped name, limited to non-deleted latest objects of the agent.
                List<TrackedObject> sharedResources = searchSharedResources(
                    migrationPostProcessingData,
                    resourceName,
                    TrackedObject.getSharedObjectType(childObject.getObjectType()),
                    organizationId,
                    false
                );
                // The key pairs the stripped name with the child's own type, not the shared type,
                // so it must match how the CpiResource keys were built.
                CpiResource cpiResource = cpiResourceMap.get(new CpiResource.Key(
                    resourceName,
                    childObject.getObjectType()
                ));
                // A child with no matching resource is logged and skipped instead of failing the
                // step.
                if (cpiResource == null) {
                    log.error("Can't find cpiResource for {}", resourceName);
                    continue;
                }
                if (CpiResource.Mode.CREATE_AS_LOCAL_OBJECT.equals(cpiResource.getMode())) {
                    continue;
                }
                // The source PI object is optional; its id stays null when absent and then no
                // source id is written to the shared resource below.
                String sourcePiTrackedObjectId = cpiResource.getSourcePiObject() != null
                    ? cpiResource.getSourcePiObject().getId()
                    : null;
                // Fields common to both branches: no shared prefix, no automatic extension, and
                // the iflow, child resource and source ids.
                CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = new CreateOrAddSharedResourceToIFlowRequest();
                createOrAddSharedResourceToIFlowRequest.setUseSharedPrefix(false);
                createOrAddSharedResourceToIFlowRequest.setDefineExtensionAutomatically(false);
                createOrAddSharedResourceToIFlowRequest.setIntegrationFlowId(iflowTrackedObject.getId());
                createOrAddSharedResourceToIFlowRequest.setResourceId(childObject.getId());
                createOrAddSharedResourceToIFlowRequest.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
                // With no shared resource of that name, a new one is created under the stripped
                // name and the child is added to it.
                if (CollectionUtils.isEmpty(sharedResources)) {
                    createOrAddSharedResourceToIFlowRequest.setNewResourceName(resourceName);
                    createOrAddSharedResourceToIFlowRequest.setCreateNewResource(true);
                    createOrAddSharedResource(createOrAddSharedResourceToIFlowRequest, migrationPostProcessingData.getCpiAgentId(), organizationId);
                } else {
                    // If several shared resources match, the first one returned is used.
                    TrackedObject sharedResource = sharedResources.get(0);
                    // Attaching happens only when the child is not yet linked, so rerunning the
                    // step does not attach it twice; synchronizing the shared content is requested
                    // only in OVERWRITE_SHARED_ARTIFACT mode.
                    if (childObject.getSharedResourceId() == null) {
                        createOrAddSharedResourceToIFlowRequest.setSharedResourceId(sharedResource.getId());
                        createOrAddSharedResourceToIFlowRequest.setAddToExistedResource(true);
                        createOrAddSharedResourceToIFlowRequest.setSynchronizeSharedResource(CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()));
                        createOrAddSharedResource(createOrAddSharedResourceToIFlowRequest, migrationPostProcessingData.getCpiAgentId(), organizationId);
                    }
                    // Runs even for an already linked child, so overwrite mode keeps the shared
                    // resource's group pointing at the current source PI object whenever a source
                    // id exists.
                    if (CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()) && StringUtils.isNotEmpty(sourcePiTrackedObjectId)) {
                        sharedResourceManagementServiceFacade.updateSourcePiTrackedObjectIdOfSharedResource(sharedResource.getGroupId(), sourcePiTrackedObjectId, organizationId);
                    }
                }
            }
        }
    }

    /**
     * Records migration details on one iflow's object data for profiles other than PIPELINE_ALL;
     * the changes are made on the deserialized additional data and written back by
     * serializeAdditionalData before the update.
     */
    private void updateCpiIntegrationObjectDataForNotPipelineAllProfile(
        IntegrationObject iflowIntegrationObject,
        MigrationPostProcessingData migrationPostProcessingData,
        IFlowData iFlowData,
        boolean batchMode
    ) {
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        // Adds to the existing source id collection instead of replacing it, so the iflow keeps
        // any ids recorded earlier.
        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(migrationPostProcessingData.getPiIntegrationObjectId());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowTechnicalNamePrefix(migrationPostProcessingData.getIflowTechnicalNamePrefix());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowDisplayedNamePrefix(migrationPostProcessingData.getIflowDisplayedNamePrefix());
        // The per-iflow profile is stored by name; a null profile would throw here, which the
        // early return for operation-mapping runs prevents.
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigrationProfileType(iFlowData.getProfileType().name());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setPiReceiverInfoToMessageFlowId(iFlowData.getPiReceiverInfoToIFlowElementId());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
    }

    /**
     * Limits testing of one iflow to the steps its PI receivers map to and copies ordering
     * settings from the source integration object; an iflow without a test configuration gets a
     * new one.
     */
    private void updateTestConfigurationForNotPipelineAllProfile(
        IntegrationObject proIntegrationObject,
        IntegrationObject iflowIntegrationObject,
        IFlowData iFlowData,
        boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = iflowIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        // The run steps are the element ids in the receiver map; the HashSet collapses duplicates,
        // e.g. {R1: E1, R2: E1} gives {E1}.
        testConfiguration.setRunStepsFilter(new HashSet<>(iFlowData.getPiReceiverInfoToIFlowElementId().values()));
        // Order expressions, the alphanumeric flag and the "*" ignore expression are set only when
        // the source object has a test configuration; otherwise those fields keep their current or
        // default values.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
        }
        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(iflowIntegrationObject, testConfiguration, batchMode);
    }

    /**
     * Refreshes an existing chain: stamps modification data, rewrites the migration details
     * through enrichIflowChainObjectData and updates both the object data and the integration
     * object.
     */
    private void updateIflowChain(
        IntegrationObject iflowChainIntegrationObject,
        MigrationPostProcessingData migrationPostProcessingData,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        CpiObjectShortInfo senderIFlow,
        List<CpiObjectShortInfo> chainedIFlows,
        boolean batchMode
    ) {
        // One timestamp serves as both the modification date and the last synchronization date, so
        // the two always match after this update.
        Date modificationDate = new Date();
        CpiIntegrationObjectData chainedCpiIntegrationObjectData = iflowChainIntegrationObject.getCpiIntegrationObjectData();
        chainedCpiIntegrationObjectData.setModificationDate(modificationDate);
        chainedCpiIntegrationObjectData.setModifiedBy(migrationPostProcessingData.getMigratedBy());
        enrichIflowChainObjectData(
            chainedCpiIntegrationObjectData,
            migrationPostProcessingData,
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
            senderIFlow,
            chainedIFlows
        );
        chainedCpiIntegrationObjectData.serializeAdditionalData();
        iflowChainIntegrationObject.setLastSynchronizationDate(modificationDate);
        cpiIntegrationObjectDataDao.update(chainedCpiIntegrationObjectData, batchMode);
        integrationObjectDao.update(iflowChainIntegrationObject, batchMode);
    }

    /**
     * Fills a chain's additional data with the vendor, sender and chained iflows, prefixes, the
     * PIPELINE_ALL profile, the per-iflow receiver maps and migration user and time, then
     * serializes it; it does not persist anything itself.
     */
    private void enrichIflowChainObjectData(
        CpiIntegrationObjectData iflowChainObjectData,
        MigrationPostProcessingData migrationPostProcessingData,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        CpiObjectShortInfo senderIFlow,
        List<CpiObjectShortInfo> chainedIFlows
    ) {
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.GARRAVAN);
        iflowChainObjectData.getDeserializedAdditionalData().setSenderIFlow(senderIFlow);
        iflowChainObjectData.getDeserializedAdditionalData().setChainedIFlows(chainedIFlows);
        // Appends the PI integration object id, so updating an existing chain adds to the ids it
        // already holds.
        iflowChainObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(migrationPostProcessingData.getPiIntegrationObjectId());
        iflowChainObjectData.getDeserializedAdditionalData().setIflowTechnicalNamePrefix(migrationPostProcessingData.getIflowTechnicalNamePrefix());
        iflowChainObjectData.getDeserializedAdditionalData().setIflowDisplayedNamePrefix(migrationPostProcessingData.getIflowDisplayedNamePrefix());
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationProfileType(ProfileType.PIPELINE_ALL.name());
        // The whole map is stored, so the chain records the receiver-to-element mapping of every
        // iflow in this run.
        iflowChainObjectData.getDeserializedAdditionalData().setIflowTechnicalNameToPiReceiverInfoToMessageFlowId(iflowTechnicalNameToPiReceiverInfoToMessageFlowId);
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        iflowChainObjectData.serializeAdditionalData();
    }

    /**
     * Builds the chain's run-step filter from every iflow's receiver map and copies ordering
     * settings from the source object, in the same way as the single-iflow version.
     */
    private void updateTestConfigurationForPipelineAllProfile(
        IntegrationObject proIntegrationObject,
        IntegrationObject iflowChainIntegrationObject,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = iflowChainIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }
        Set<String> runStepsFilter = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry : iflowTechnicalNameToPiReceiverInfoToMessageFlowId.entrySet()) {
            String iflowTechnicalName = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getKey();
            Map<String, String> piReceiverInfoToMessageFlowId = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getValue();
            for (Map.Entry<String, String> piReceiverInfoToMessageFlowIdEntry : piReceiverInfoToMessageFlowId.entrySet()) {
                String messageFlowId = piReceiverInfoToMessageFlowIdEntry.getValue();
                // Each entry becomes element id, an empty middle part and iflow name joined by
                // "|", e.g. element E1 of iflow X gives "E1||X"; identical entries collapse in the
                // set.
                runStepsFilter.add(String.format("%s|%s|%s", messageFlowId, StringUtils.EMPTY, iflowTechnicalName));
            }
        }
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(runStepsFilter);
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
        }
        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(iflowChainIntegrationObject, testConfiguration, batchMode);
    }

    /**
     * Returns the one non-deleted latest tracked object with this name for the agent; zero or
     * several matches throw ApplicationException.
     */
    private TrackedObject searchIFlowTrackedObject(
        String iflowTechnicalName,
        String cpiAgentId,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(iflowTechnicalName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format("Can't find tracked object by agentId '%s' and name '%s'", cpiAgentId, iflowTechnicalName));
        }
        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format(
                "Found %d non-deleted latest tracked objects with agentId '%s' and name '%s' which is unexpected",
                CollectionUtils.size(trackedObjects),
                cpiAgentId,
                iflowTechnicalName
            ));
        }
        return trackedObjects.get(0);
    }

    /**
     * Returns the one non-deleted integration object with this technical name for the agent, or
     * throws on zero or several matches.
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
        // Test configuration and object data are loaded with the object because the profile
        // updates read and change both.
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectServiceFacade.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find IFlow by name '%s' and agentId '%s'", iflowTechnicalName, cpiAgentId));
        }
        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(String.format(
                "%d integration objects are found by name '%s' and agentId '%s' but the only one is expected",
                CollectionUtils.size(integrationObjects),
                iflowTechnicalName,
                cpiAgentId
            ));
        }
        return integrationObjects.get(0);
    }

    /**
     * Finds non-deleted latest tracked objects of the given shared type and name for the run's
     * agent; the list may be empty or hold several objects, and callers decide which to use.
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
     * Sends the request both as body and as a header to the direct endpoint with InOut, so the
     * call blocks until that route replies; the reply is not used.
     */
    private void createOrAddSharedResource(
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest,
        String cpiAgentId,
        String organizationId
    ) {
        // A fresh random id is made for every call, so no two requests share one.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cpiAgentId);
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);
        producerTemplate.sendBodyAndHeaders("direct:createOrAddSharedResourceToIFlowEntryPoint", ExchangePattern.InOut, createOrAddSharedResourceToIFlowRequest, headers);
    }

    /**
     * Picks the wording by list size: 0 or a null list gives the "No IFlows" text, 1 the singular
     * text and anything larger the plural text.
     */
    private String getSynchronizationMessage(List<IFlowData> iflowDataList) {
        String s;
        switch (CollectionUtils.size(iflowDataList)) {
            case 0:
                s = "No IFlows and related objects are synchronized in the Garravan Tool";
                break;
            case 1:
                s = "IFlow and related objects are synchronized in the Garravan Tool";
                break;
            default:
                s = "IFlows and related objects are synchronized in the Garravan Tool";
        }
        return s;
    }

}
