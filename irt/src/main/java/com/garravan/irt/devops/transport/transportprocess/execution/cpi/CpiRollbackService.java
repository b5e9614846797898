/*
 * Reverts a CPI transport on the target agent, restoring each transported object to the state it
 * had before import, or deleting it when it had no earlier state. rollback first filters and
 * validates the target transport items, then groups them by tracked object type and passes each
 * group to processCpiObjects in a fixed order. processCpiObjects sends every item to a
 * type-specific update-or-delete method. When the transport carried only IFlow configuration,
 * processIFlowConfiguration reapplies the earlier configuration instead. Each item's outcome is
 * written into its ObjectTransportContext, either directly or through targetTransportItemHandler,
 * and contexts that end as created or deleted are collected into the returned list.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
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
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most collaborators (mappers, DAOs, CPI clients, facades and the request context factory) are
 * handed up to AbstractCpiTransportService through the constructor; only the four fields declared
 * below belong to this class.
 */
@Service
public class CpiRollbackService extends AbstractCpiTransportService {

    /**
     * Receives the stack trace of every per-item failure caught in this class, while the short
     * message goes to the object context for the user.
     */
    private static final Logger log = LoggerFactory.getLogger(CpiRollbackService.class);

    /**
     * Converts the stored IFlow configuration tracked object into CpiExternalConfiguration
     * entries; used only by applyIFlowConfiguration.
     */
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    /**
     * Gets one trace call per processed item from the finally block in processCpiObjects, so items
     * that are skipped or fail are traced as well.
     */
    private final TransportProgressTracer transportProgressTracer;
    /**
     * Used only by updateOrDeletePartnerDirectoryParameter to build, update and delete
     * BINARY_PARAMETER and STRING_PARAMETER objects on the target.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;

    /**
     * Decides whether the current and reverting IFlow versions match; any nonzero result blocks a
     * configuration-only rollback. It is created in the constructor rather than injected.
     */
    private VersionNumberComparator versionNumberComparator;

    /**
     * The qualifiers choose specific beans: "batchTransportMapper" for the second TransportMapper,
     * "jsonObjectMapper" for the ObjectMapper, and "cpiObjectService" for the tracked objects
     * facade.
     */
    public CpiRollbackService(TicketMapper ticketMapper,
                              TransportMapper transportMapper,
                              @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
                              TrackedObjectsMapper trackedObjectsMapper,
                              BlobStoreEntryMapper blobStoreEntryMapper,
                              TransportConfigurationMapper transportConfigurationMapper,
                              AgentMapper agentMapper,
                              TrackedObjectDao trackedObjectDao,
                              TransportDao transportDao,
                              TicketDao ticketDao,
                              BlobStoreEntryDao blobStoreEntryDao,
                              AgentDao agentDao,
                              LandscapeService landscapeService,
                              SecurityContentCredentialDao securityContentCredentialDao,
                              IntegrationContentClient integrationContentClient,
                              @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                              CpiIntegrationFlowClient cpiIntegrationFlowClient,
                              CpiValueMappingClient cpiValueMappingClient,
                              CpiScriptCollectionClient cpiScriptCollectionClient,
                              CpiMessageMappingClient cpiMessageMappingClient,
                              CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
                              IntegrationPackageClient integrationPackageClient,
                              TransportConfigurationSimpleService transportConfigurationSimpleService,
                              @Qualifier("cpiObjectService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                              CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
                              IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
                              TransportProgressTracer transportProgressTracer,
                              TargetTransportItemHandler targetTransportItemHandler,
                              CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
                              IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
                              CustomTagsConfigurationClient customTagsConfigurationClient,
                              RequestContextCreationService requestContextCreationService,
                              TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
                              SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
                              PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade
    ) {
        // The argument order must match the superclass constructor exactly; the three
        // rollback-only facades are kept out of it and stored below.
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            landscapeService,
            securityContentCredentialDao,
            integrationContentClient,
            jsonObjectMapper,
            cpiIntegrationFlowClient,
            cpiValueMappingClient,
            cpiScriptCollectionClient,
            cpiMessageMappingClient,
            cpiClientsDecoratorFacade,
            integrationPackageClient,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            cpiRuntimeArtifactClient,
            targetTransportItemHandler,
            cpiIntegrationDocumentClient,
            integrationPackageCustomTagsClient,
            customTagsConfigurationClient,
            requestContextCreationService,
            trackedObjectsComparisonServiceFacade,
            securityContentObjectsServiceFacade
        );
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.transportProgressTracer = transportProgressTracer;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        // Each service instance gets its own comparator; it needs no injected dependencies.
        this.versionNumberComparator = new VersionNumberComparator();
    }

    /**
     * The whole method runs in one Spring transaction. Per-item exceptions are caught in
     * processCpiObjects and in each type-specific method, so they never reach this transactional
     * boundary. Exceptions from the handler's filtering or validation, from grouping, or from the
     * configuration-only path, which has no catch, do leave the method.
     */
    @Transactional
    public List<TransportedCpiObject> rollback(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();

        // This is the unfiltered list, and it can include items without a tracked object. It is
        // used below only to collect package names, while the filtered list is what gets rolled
        // back.
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        // Starts empty and goes to the filter call below. The same instance is then passed to both
        // validation steps and to every processCpiObjects call, so all of them share one
        // string-keyed lookup of previous versions.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();
        // Only items that pass this handler call are grouped and rolled back; the request's batch
        // SQL flag is forwarded with them.
        List<TransportItem> targetTransportItemsWithTrackedObjects = targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            targetTransportItems,
            targetAgent,
            previousVersionsOfTrackedObjectsMap,
            startTransportProcessRequest.isUseBatchSqlSession()
        );

        // groupingBy makes one list per type, in encounter order. A null type would make
        // groupingBy throw NullPointerException. A type with no items gets no key, which
        // processCpiObjects treats as nothing to do.
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItemsWithTrackedObjects.stream()
            .collect(Collectors.groupingBy(TransportItem::getTrackedObjectType));

        List<TransportedCpiObject> revertedCpiObjects = new ArrayList<>();

        // Validates the filtered items as a whole. On failure nothing is sent to the target and
        // the empty list is returned.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(
            targetTransportItemsWithTrackedObjects,
            transportProcess,
            previousVersionsOfTrackedObjectsMap
        );

        // The early return happens before any package lookup, so a rejected rollback makes no
        // remote calls at all.
        if (!isValid) {
            return revertedCpiObjects;
        }

        // Chooses between two modes: a full revert of design-time objects, or, for a transport
        // flagged as configuration-only, a revert of IFlow configuration that leaves the artifacts
        // themselves unchanged.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            // Collects the swcName of every non-package object so each package is fetched from the
            // target only once. For example, three IFlows and a value mapping with swcNames A, A,
            // B and A give the set {A, B} and two remote lookups.
            Set<String> technicalPackageNames = targetTransportItems.stream()
                    .filter(transportItem ->
                            transportItem.getTrackedObject() != null
                                    && !TrackedObjectType.PACKAGE.equals(transportItem.getTrackedObject().getObjectType())
                    )
                    .map(transportItem -> transportItem.getTrackedObject().getSwcName())
                    .collect(Collectors.toSet());

            // Packages missing on the target come back as null and are dropped here. Later lookups
            // for them then return null, and those items are skipped with "Couldn't find package".
            // Collectors.toMap throws IllegalStateException if two fetched packages report the
            // same technical name.
            Map<String, IntegrationPackage> packageTechnicalNameToPackage = technicalPackageNames.stream()
                    .map(technicalPackageName -> getIntegrationPackageIfExists(targetAgent, technicalPackageName))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(IntegrationPackage::getTechnicalName, Function.identity()));

            // Artifacts are reverted first, partner directory and security content objects next,
            // and packages last. The package map is read before all of these calls, so handling
            // packages at the end means a package is updated or deleted only after the artifacts
            // inside it have been processed against it.
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.CPI_IFLOW, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.VALUE_MAPPING, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.SCRIPT_COLLECTION, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.CPI_MESSAGE_MAPPING, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.CPI_FUNCTION_LIBRARIES, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            // Each partner directory type listed by the enum gets its own pass, with its own start
            // and completion logs and its own sync.
            for (TrackedObjectType trackedObjectType : TrackedObjectType.getPartnerDirectoryObjectTypes()) {
                processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, trackedObjectType, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            }
            // Security content types follow the same per-type pattern and need no package, so
            // their items never consult packageTechnicalNameToPackage.
            for (TrackedObjectType trackedObjectType : TrackedObjectType.getSecurityContentObjectTypes()) {
                processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, trackedObjectType, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
            }
            processCpiObjects(transportProcess, trackedObjectTypeToTransportItems, TrackedObjectType.PACKAGE, revertedCpiObjects, targetLandscapeItem, targetAgent, packageTechnicalNameToPackage, previousVersionsOfTrackedObjectsMap);
        } else {
            // Configuration-only mode works directly on the filtered items: no grouping by type,
            // no shared package map, and no per-item try/catch.
            processIFlowConfiguration(transportProcess, targetTransportItemsWithTrackedObjects, revertedCpiObjects);
        }
        // In full mode this holds the objects created or deleted on the target. In
        // configuration-only mode it holds only the IFlows whose configuration was actually
        // uploaded.
        return revertedCpiObjects;
    }

    private void processCpiObjects(TransportProcess transportProcess,
                                   Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems,
                                   TrackedObjectType trackedObjectType,
                                   List<TransportedCpiObject> transportedCpiObjects,
                                   LandscapeItem landscapeItem,
                                   Agent agent,
                                   Map<String, IntegrationPackage> packageTechnicalNameToPackage,
                                   Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        // Read once per pass and then passed to every DAO and handler call for this type.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        // Start of the whole pass for this type; the completion message reports the time elapsed
        // since this point.
        long methodProcessingStartTime = System.currentTimeMillis();
        // A type with no list in the map (no items, or all filtered out) returns here without any
        // log or sync.
        List<TransportItem> transportItems = trackedObjectTypeToTransportItems.get(trackedObjectType);
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        // For example, for 5 value mappings this logs "Processing rollback of 5 <title> objects",
        // with the type's title in place of the placeholder.
        transportProcess.logProgress(String.format("Processing rollback of %d %s objects", transportItems.size(), trackedObjectType.getTitle()));

        // An explicit index is kept so the messages can show position and total, for example "2/5:
        // processing rollback for ...".
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            // Per-item start time, which the finally block passes to the tracer.
            long iterationStartTime = System.currentTimeMillis();
            TransportItem transportItem = transportItems.get(indexOfTransportItemInTheList);

            // Declared outside the try so the catch can mark it and the finally can trace it. If
            // the lookup itself throws, the context stays null and the catch only logs.
            ObjectTransportContext objectTransportContext = null;
            IntegrationPackage integrationPackage = null;
            try {
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());
                // Runs inside the try, so any exception it throws is caught below, stored as
                // SKIPPED with its message, and the loop moves on to the next item.
                targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, transportItem, previousVersionsOfTrackedObjectsMap);
                transportProcess.logProgress(String.format(
                    "%d/%d: processing rollback for %s %s (%s)",
                    indexOfTransportItemInTheList + 1,
                    transportItems.size(),
                    trackedObjectType.getTitle(),
                    transportItem.getTrackedObject().getName(),
                    transportItem.getTrackedObject().getDisplayedName()
                ));
                // Syncs the process result after the progress log and before any remote call is
                // made for this item.
                transportProcess.syncResult();
                // A context already in SKIPPED status is only persisted. continue still runs the
                // finally block, so the item is traced anyway.
                if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                    transportDao.updateTransportItem(transportItem, batchMode);
                    continue;
                } else if (Arrays.asList(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT).contains(transportItem.getStatus())) {
                    objectTransportContext.setTransportItemId(transportItem.getId());
                    continue;
                }
                // Partner directory and security content objects are handled without a package.
                // Every other type needs its package from the map built earlier; for example, an
                // IFlow whose swcName is missing from the map ends as SKIPPED with "Couldn't find
                // package <swcName>".
                if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType)) {
                    TrackedObject currentStateOfTrackedObject = transportItem.getTrackedObject();
                    integrationPackage = packageTechnicalNameToPackage.get(currentStateOfTrackedObject.getSwcName());
                    if (integrationPackage == null) {
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        objectTransportContext.setErrorMessage(String.format("Couldn't find package %s", currentStateOfTrackedObject.getSwcName()));
                        continue;
                    }
                }

                // For example, transport technical id TR-7 gives "Rollback of TR-7". It is built
                // for every item, but only the IFlow and artifact branches pass it on, as the
                // version comment of their updates.
                String rollbackComment = String.format(
                    "Rollback of %s",
                    transportProcess.getStartTransportProcessRequest().getTransport().getTechnicalTransportId()
                );

                // Each branch catches its own exceptions and records SKIPPED. The outer catch
                // therefore mainly sees failures from the steps before this switch, from the
                // default branch for an unlisted type, and from the checks after it.
                switch (trackedObjectType) {
                    case PACKAGE:
                        rollbackTransportedPackage(agent, transportItem, objectTransportContext, transportProcess, batchMode);
                        break;
                    case CPI_IFLOW:
                        rollbackTransportedCpiIFlow(agent, integrationPackage, landscapeItem, transportItem, objectTransportContext, batchMode, rollbackComment);
                        break;
                    case VALUE_MAPPING:
                    case SCRIPT_COLLECTION:
                    case CPI_MESSAGE_MAPPING:
                    case CPI_FUNCTION_LIBRARIES:
                        rollbackTransportedCpiArtifact(agent, integrationPackage, transportItem, objectTransportContext, trackedObjectType, rollbackComment, batchMode);
                        break;
                    case BINARY_PARAMETER:
                    case STRING_PARAMETER:
                        rollbackCpiPartnerDirectoryParameter(agent, transportItem, objectTransportContext, trackedObjectType, transportProcess, batchMode);
                        break;
                    case USER_CREDENTIALS:
                    case OAUTH2_CLIENT_CREDENTIALS:
                    case SECURE_PARAMETER:
                        rollbackSecurityContentObject(agent, transportItem, objectTransportContext, trackedObjectType, batchMode);
                        break;
                    default:
                        throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                }

                // Only the IFlow branch sets the deployment flag in this class; for the other
                // types it keeps whatever value the context already had.
                if (objectTransportContext.isDeploymentTriggered()) {
                    transportProcess.logProgress(String.format(
                        "%d/%d: triggered deployment of %s %s (%s), version: %s",
                        indexOfTransportItemInTheList + 1,
                        transportItems.size(),
                        trackedObjectType.getTitle(),
                        transportItem.getTrackedObject().getName(),
                        transportItem.getTrackedObject().getDisplayedName(),
                        transportItem.getTrackedObject().getVersion()
                    ));
                }

                // Only contexts that end as created on, or deleted from, the target are returned.
                // The cast expects the stored transported object to be a TransportedCpiObject,
                // which every branch supplies.
                if (objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM) ||
                    objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM)) {
                    transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
                }
            } catch (Exception ex) {
                // ExceptionUtils.getMessage gives the simple class name followed by the message,
                // and that becomes the item's error text shown to the user.
                log.error("Rollback error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // Runs for every item, including those that hit continue or failed. The context
                // passed here can be null when its lookup threw.
                transportProgressTracer.traceRollbackProgressForItem(
                    transportProcess,
                    objectTransportContext,
                    indexOfTransportItemInTheList + 1,
                    transportItems.size(),
                    iterationStartTime
                );
            }
        }
        // Reports the duration of the whole pass for this type; for example, 4 items might read
        // "... completed in 1830 ms".
        transportProcess.logProgress(String.format(
            "Rollback process for %d %s objects is completed in %d ms",
            transportItems.size(),
            trackedObjectType.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        // Syncs once more, so the completion message and the final item statuses are recorded
        // before the next type's pass begins.
        transportProcess.syncResult();
    }

    private void processIFlowConfiguration(TransportProcess transportProcess,
                                           List<TransportItem> targetTransportItems,
                                           List<TransportedCpiObject> transportedCpiObjects
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        // A single request context serves the whole loop, unlike full mode, where each update
        // method creates its own.
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        LandscapeItem landscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // A per-call package cache. HashMap.computeIfAbsent records nothing when the lookup
        // returns null, so a package missing on the target is looked up again for each IFlow that
        // names it.
        Map<String, IntegrationPackage> packageTechnicalNameToTargetPackageMap = new HashMap<>();

        // There is no try/catch in this loop, so an exception from a remote call ends the loop and
        // propagates out of rollback.
        for (TransportItem targetTransportItem : targetTransportItems) {
            TrackedObject currentStateOfIFlow = targetTransportItem.getTrackedObject();
            ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
            // Without the current state there is nothing to compare the version against. The item
            // is recorded as SKIPPED with the same message on both context and item, added to the
            // result items and persisted.
            if (currentStateOfIFlow == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because current state of IFlow wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(
                    errorMessage
                );
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }

            // The same handling applies when the earlier state to revert to is missing; it is
            // checked before the package lookup so that no remote call is made for such items.
            if (targetTransportItem.getTrackedObjectForReverting() == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because IFlow for reverting wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(errorMessage);
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }

            // Here the package name comes from the current IFlow's additional data, while full
            // mode uses the tracked object's swcName.
            String packageTechnicalName = currentStateOfIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            IntegrationPackage integrationPackage = packageTechnicalNameToTargetPackageMap.computeIfAbsent(
                packageTechnicalName,
                k -> getIntegrationPackageIfExists(targetAgent, k)
            );

            // Besides checking, this adds the context to the result items and, on success, rebinds
            // the transport item to the reverting tracked object.
            boolean possibleToStartRollback = validateIfItIsPossibleToRollbackIFlowConfiguration(
                targetTransportItem,
                integrationPackage,
                currentStateOfIFlow,
                transportProcess,
                objectTransportContext
            );
            if (!possibleToStartRollback) {
                continue;
            }

            // Uploads the earlier configuration only when it differs from what the target has. The
            // returned flag drives both deployment and the final status.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                targetAgent,
                targetTransportItem.getTrackedObjectForReverting(),
                requestContext,
                batchMode
            );

            // The IFlow data is null because no design-time update happened in this mode;
            // deployment depends on the configuration flag instead.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                integrationPackage,
                landscapeItem,
                targetTransportItem,
                requestContext,
                null,
                iFlowConfigurationApplied
            );

            // Stored on the context so callers can tell whether a deployment was started for this
            // item.
            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            // Persists the item, which now points to the reverting tracked object, and upgrades
            // its status only when configuration was applied.
            updateTransportItemAndTransportTrackedObjectsResultItem(
                currentStateOfIFlow,
                targetTransportItem,
                objectTransportContext,
                iFlowConfigurationApplied
            );

            // Only created counts here. An IFlow whose configuration already matched stays
            // OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM and is not returned.
            if (objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM)) {
                transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
            }
        }
    }

    private boolean validateIfItIsPossibleToRollbackIFlowConfiguration(TransportItem transportItem,
                                                                       IntegrationPackage integrationPackage,
                                                                       TrackedObject currentStateOfIFlow,
                                                                       TransportProcess transportProcess,
                                                                       ObjectTransportContext objectTransportContext
    ) {
        // The context is added before any check, so the result shows it whether it is rejected or
        // accepted.
        transportProcess.getResultItems().add(objectTransportContext);
        // A package missing on the target gives SKIPPED with "Couldn't find package <swcName>",
        // where the name comes from the current IFlow.
        if (integrationPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                "Couldn't find package %s",
                currentStateOfIFlow.getSwcName()
            ));
            return false;
        }

        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // The versions must be equal, because only configuration is reverted and the design-time
        // artifact stays as it is. Any nonzero result, for example for differing versions 1.0.3
        // and 1.0.2, skips the item and names both versions in the message.
        int comparisonResult = versionNumberComparator.compare(currentStateOfIFlow.getVersion(), trackedObjectForReverting.getVersion());
        if (comparisonResult != 0) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format(
                    "It is impossible to rollback IFlow configuration, because version of IFlow for reverting (%s) doesn't equal to the version of the current state IFlow (%s).",
                    trackedObjectForReverting.getVersion(),
                    currentStateOfIFlow.getVersion()
                )
            );
            return false;
        }

        // On success the item is rebound to the reverting tracked object and marked
        // SKIPPED_BECAUSE_ALREADY_EXIST. The context starts as already existing;
        // updateTransportItemAndTransportTrackedObjectsResultItem may later raise it to created.
        transportItem.setTrackedObject(trackedObjectForReverting);
        transportItem.setTrackedObjectId(trackedObjectForReverting.getId());
        transportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
        objectTransportContext.setTransportItemId(transportItem.getId());
        objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
        return true;
    }

    private void rollbackTransportedPackage(Agent agent,
                                            TransportItem targetTransportItem,
                                            ObjectTransportContext objectTransportContext,
                                            TransportProcess transportProcess,
                                            boolean batchMode
    ) {
        try {
            // Returns null when the package was deleted, which makes the modification date below
            // null.
            IntegrationPackage integrationPackage = updateOrDeletePackage(agent, targetTransportItem, transportProcess, batchMode);
            // The current state comes from the context's source tracked object, not from the
            // transport item.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // For packages the name is passed in both TransportedCpiObject name positions, where
            // other types pass the name and the swcName.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                integrationPackage != null ? integrationPackage.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getName(),
                    TrackedObjectType.PACKAGE
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            // The failure is recorded on the context as SKIPPED, so the caller's created/deleted
            // check fails and the package is not returned.
            log.error("rollbackTransportedPackage error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    private IntegrationPackage updateOrDeletePackage(Agent agent,
                                                     TransportItem transportItem,
                                                     TransportProcess transportProcess,
                                                     boolean batchMode
    ) {
        // Created per call; it is used for the delete, the update and the re-read of this one
        // package.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // When there is no object id for the state before import, the package is treated as new
        // and rolled back by deleting it, using the item's object name.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            integrationPackageClient.deletePackage(transportItem.getObjectName(), requestContext);
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();

            // The request is rebuilt entirely from the reverting tracked object: technical name,
            // display name, short description, vendor and version, plus tags taken from its
            // previous payload.
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(trackedObjectForReverting.getName());
            createOrUpdatePackageRequest.setDisplayName(trackedObjectForReverting.getDeserializedAdditionalData().getPackageDisplayedName());
            createOrUpdatePackageRequest.setShortDescription(trackedObjectForReverting.getDeserializedAdditionalData().getPackageShortDescription());
            createOrUpdatePackageRequest.setVendor(trackedObjectForReverting.getDeserializedAdditionalData().getPackageVendor());
            createOrUpdatePackageRequest.setVersion(trackedObjectForReverting.getVersion());
            enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(createOrUpdatePackageRequest, trackedObjectForReverting, batchMode);

            // The update is addressed by the reverting object's external id.
            integrationPackageClient.updateIntegrationPackage(
                requestContext,
                trackedObjectForReverting.getExternalId(),
                createOrUpdatePackageRequest
            );

            // Re-reads the package after the update so the value returned carries the target's
            // current data, including the modification date used by the caller.
            IntegrationPackage integrationPackage = getIntegrationPackageIfExists(agent, trackedObjectForReverting.getName());
            // Current documents are removed first and the documents recorded before import are
            // uploaded afterwards. The package thus ends with the earlier set, or with none if no
            // ids were recorded.
            deleteCurrentDocuments(trackedObjectForReverting.getName(), transportProcess, agent, batchMode);
            if (CollectionUtils.isNotEmpty(transportItem.getDeserializedAdditionalData().getCpiDocumentTrackedObjectIdsBeforeImport())) {
                uploadDocumentsToTargetPackage(
                        integrationPackage,
                        buildDocumentsSearchCriteria(transportItem, agent),
                        transportProcess,
                        agent,
                        batchMode
                );
            }

            // A null custom tags value skips this step; any non-null collection, even an empty
            // one, is passed on.
            if (Optional.ofNullable(trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
                addCustomTagsToTargetPackage(trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags(),
                        integrationPackage,
                        transportProcess,
                        agent
                );
            }

            // A package still missing after the update becomes an exception, which
            // rollbackTransportedPackage records as SKIPPED.
            if (integrationPackage == null) {
                throw new ApplicationException(String.format("Couldn't find package %s", trackedObjectForReverting.getName()));
            }
            return integrationPackage;
        }
    }

    private void deleteCurrentDocuments(String targetTechnicalName,
                                        TransportProcess transportProcess,
                                        Agent targetAgent,
                                        boolean batchMode) {
        log.debug("start deleteCurrentDocuments");
        // Reads the documents stored for this package name and agent; the batch flag picks the
        // session used for the read.
        List<TrackedObject> documentsAsTrackedObjects = retrieveDocumentsFromPackageTechnicalName(targetTechnicalName, targetAgent, batchMode);

        // With nothing stored there is nothing to delete, so the method logs at debug level and
        // makes no remote call.
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documents persisted -- agent {},packageName {}", targetAgent.getSystemId(), targetTechnicalName);
            return;
        }

        executeDocumentDeletionToTargetPackage(documentsAsTrackedObjects, targetAgent, transportProcess);
    }

    private TrackedObjectSearchCriteria buildDocumentsSearchCriteria(TransportItem transportItem,
                                                                     Agent targetAgent) {
        List<String> cpiDocumentTrackedObjectIdsBeforeImport = transportItem.getDeserializedAdditionalData().getCpiDocumentTrackedObjectIdsBeforeImport();

        // The search is limited to the agent's organization and to the document tracked object ids
        // saved on the item before import.
        return TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                .trackedObjectIds(cpiDocumentTrackedObjectIdsBeforeImport)
                .build();
    }


    private void rollbackTransportedCpiIFlow(Agent agent,
                                             IntegrationPackage integrationPackage,
                                             LandscapeItem landscapeItem,
                                             TransportItem targetTransportItem,
                                             ObjectTransportContext objectTransportContext,
                                             boolean batchMode,
                                             String rollbackComment
    ) {
        try {
            // The current state's external id addresses the update, and its name is used for the
            // delete and in error messages.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            // Checked again here, although processCpiObjects already skips items without a
            // package, so this method also holds up on its own.
            if (integrationPackage == null) {
                throw new ApplicationException(String.format("Couldn't find package %s", currentStateOfTrackedObject.getSwcName()));
            }

            // Reads the reverting object's payload, found through the archive id in that object's
            // additional data.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );

            // Returns null when the IFlow was deleted, and the re-read data after an update.
            CpiIntegrationObjectData iFlowData = updateOrDeleteCpiIFlow(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload
            );

            // Configuration and deployment follow only an update. After a delete there is nothing
            // left to configure or deploy.
            if (iFlowData != null) {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
                // Configuration is applied after the design-time update, so deployIFlowIfNecessary
                // can take both the new IFlow data and the configuration flag into account.
                boolean iFlowConfigurationApplied = applyIFlowConfiguration(agent, trackedObjectForReverting, requestContext, batchMode);
                boolean deploymentTriggered = deployIFlowIfNecessary(
                    integrationPackage,
                    landscapeItem,
                    targetTransportItem,
                    requestContext,
                    iFlowData,
                    iFlowConfigurationApplied
                );
                objectTransportContext.setDeploymentTriggered(deploymentTriggered);
            }

            // The modification date is null after a delete. The supplier pairs the IFlow name with
            // its swcName and the CPI_IFLOW type.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                iFlowData != null ? iFlowData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    TrackedObjectType.CPI_IFLOW
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            // The error is recorded on the context only; processCpiObjects then sees SKIPPED and
            // leaves the IFlow out of the returned list.
            log.error("rollbackTransportedCpiIFlow error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    private CpiIntegrationObjectData updateOrDeleteCpiIFlow(Agent agent,
                                                            TransportItem transportItem,
                                                            String iFlowExternalId,
                                                            IntegrationPackage integrationPackage,
                                                            TrackedObject currentStateOfTrackedObject,
                                                            String rollbackComment,
                                                            byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // No earlier state means the IFlow is removed: deleteAndUndeployIFlow takes only the name,
        // with no package id.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiIntegrationFlowClient.deleteAndUndeployIFlow(
                requestContext,
                currentStateOfTrackedObject.getName()
            );
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            // The id comes from the current state's external id, while the name and description
            // come from the reverting state and the package ids from the target package; the
            // payload becomes the bundled model.
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(iFlowExternalId)
                .name(trackedObjectForReverting.getDisplayedName())
                .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .comment(rollbackComment)
                .bundledModel(payload)
                .build();

            cpiIntegrationFlowClient.updateIFlow(requestContext, updateIFlowRequest);

            // Re-read by the reverting name. A missing result becomes an exception, which the
            // caller records as SKIPPED.
            CpiIntegrationObjectData iFlowData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_IFLOW);
            if (iFlowData == null) {
                throw new ApplicationException(String.format("Couldn't find integration flow %s", trackedObjectForReverting.getName()));
            }
            return iFlowData;
        }
    }

    private boolean applyIFlowConfiguration(Agent agent,
                                            TrackedObject trackedObjectForReverting,
                                            RequestContext requestContext,
                                            boolean batchMode
    ) {
        // Finds the configuration tracked object linked to the reverting IFlow, then converts it
        // into external configuration entries.
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(trackedObjectForReverting, batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getCpiExternalConfigurationsByTrackedObject(
            iFlowConfigurationTrackedObject,
            batchMode
        );
        // With no stored configuration nothing is uploaded and false is returned, so deployment is
        // decided without a configuration change.
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurations)) {
            // Compares the stored entries with what the target currently holds for this IFlow
            // name. The full list is uploaded only when a difference exists, so the method returns
            // true only after an upload.
            DiffReport diffReport = compareIFlowConfigurations(agent, trackedObjectForReverting.getName(), cpiExternalConfigurations);
            if (diffReport.isDiffExists()) {
                integrationContentClient.uploadCpiExternalConfiguration(requestContext, trackedObjectForReverting.getName(), cpiExternalConfigurations);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void rollbackTransportedCpiArtifact(Agent agent,
                                                IntegrationPackage integrationPackage,
                                                TransportItem targetTransportItem,
                                                ObjectTransportContext objectTransportContext,
                                                TrackedObjectType objectType,
                                                String rollbackComment,
                                                boolean batchMode) {
        try {
            // The same pattern as the IFlow rollback, but without configuration or deployment
            // steps, for value mappings, script collections, message mappings and function
            // libraries.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (integrationPackage == null) {
                throw new ApplicationException(String.format("Couldn't find package %s", currentStateOfTrackedObject.getSwcName()));
            }

            // The payload is read through the reverting object's archive id, the same way as for
            // IFlows.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );

            // Dispatches on objectType; null is returned after a delete.
            CpiIntegrationObjectData cpiIntegrationObjectData = updateOrDeleteCpiArtifact(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload,
                objectType
            );

            // The supplier records objectType, so the returned object keeps the artifact's own
            // type.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            // Shared by every artifact type handled here; the context gets SKIPPED and the
            // exception message.
            log.error("rollbackTransportedValueMapping error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    private void rollbackCpiPartnerDirectoryParameter(Agent agent,
                                                      TransportItem targetTransportItem,
                                                      ObjectTransportContext objectTransportContext,
                                                      TrackedObjectType objectType,
                                                      TransportProcess transportProcess,
                                                      boolean batchMode
    ) {
        try {
            // The current state's name encodes both the parameter id and the pid, and is split
            // later.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            byte[] payload;
            // The reader depends on the reverting object's content type. Types listed in
            // CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION are read uncompressed;
            // everything else, including the case with no reverting object, uses the other reader.
            // Both locate the payload by payload id.
            if (targetTransportItem.getTrackedObjectForReverting() != null &&
                CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(targetTransportItem.getTrackedObjectForReverting().getDeserializedAdditionalData().getContentType())
            ) {
                payload = getPayloadWithoutCompressionThatBeingRevertedIfItExists(TrackedObject::getPayloadId, targetTransportItem, batchMode);
            } else {
                payload = getPayloadOfObjectThatBeingRevertedIfItExists(TrackedObject::getPayloadId, targetTransportItem, batchMode);
            }

            // Returns null after a delete, and the updated parameter otherwise.
            PartnerDirectoryParameter partnerDirectoryParameter = updateOrDeletePartnerDirectoryParameter(
                targetTransportItem,
                currentStateOfTrackedObject,
                objectType,
                transportProcess,
                payload,
                agent,
                batchMode
            );

            // The modification date comes from the updated parameter, or is null after a delete.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                partnerDirectoryParameter != null ? partnerDirectoryParameter.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackCpiPartnerDirectoryParameter error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    private void rollbackSecurityContentObject(Agent agent,
                                               TransportItem targetTransportItem,
                                               ObjectTransportContext objectTransportContext,
                                               TrackedObjectType objectType,
                                               boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // One request context is used for either the delete or the update below.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            SecurityContent securityContent = null;
            // No earlier state means the object is deleted by name and type, and securityContent
            // stays null.
            if (targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
                securityContentObjectsServiceFacade.deleteSecurityContentObject(
                    requestContext,
                    currentStateOfTrackedObject.getName(),
                    objectType
                );
            } else {
                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();

                // The credential stored for the reverting tracked object is required to rebuild
                // the object.
                SecurityContentCredential securityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(trackedObjectForReverting.getId());
                if (securityContentCredential == null) {
                    // Returns without calling the handler below; the item and context state is
                    // left to handleSecurityContentCredentialAbsence.
                    handleSecurityContentCredentialAbsence(targetTransportItem, objectTransportContext, objectType, trackedObjectForReverting.getName());
                    return;
                } else {
                    // Records which stored credential the revert used, on the item's additional
                    // data.
                    targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(securityContentCredential.getId());
                }

                // The payload blob is read by the reverting object's payload id, stringified and
                // parsed as JSON; parse errors are caught below as SKIPPED.
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(trackedObjectForReverting.getPayloadId(), batchMode);
                JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());

                // The factory picks the request shape from objectType and combines the name, the
                // stored credential and the parsed JSON.
                SecurityContentRequest securityContentRequest = SecurityContentRequestFactory.createSecurityContentRequest(
                    objectType,
                    trackedObjectForReverting.getName(),
                    securityContentCredential,
                    jsonObject
                );

                securityContent = securityContentObjectsServiceFacade.updateSecurityContentObject(requestContext, securityContentRequest, objectType);
            }

            // deployedOn serves as the modification date; it is null after a delete.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                securityContent != null ?securityContent.getDeployedOn() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackSecurityContentObject error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
    }

    private PartnerDirectoryParameter updateOrDeletePartnerDirectoryParameter(TransportItem transportItem,
                                                                              TrackedObject currentStateOfTrackedObject,
                                                                              TrackedObjectType objectType,
                                                                              TransportProcess transportProcess,
                                                                              byte[] payload,
                                                                              Agent agent,
                                                                              boolean batchMode
    ) {
        // Both keys are derived from the single tracked object name through the naming utility.
        String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(currentStateOfTrackedObject.getName());
        String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(currentStateOfTrackedObject.getName());

        // No earlier state means the parameter is deleted, as a one-element key list identified by
        // id, pid and type.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            PartnerDirectoryParameterKey partnerDirectoryParameterKey = new PartnerDirectoryParameterKey();
            partnerDirectoryParameterKey.setId(paramId);
            partnerDirectoryParameterKey.setPid(pid);
            partnerDirectoryParameterKey.setType(objectType);

            // The agent's id and organization id scope the deletion.
            partnerDirectoryParametersServiceFacade.deletePartnerDirectoryParameters(Collections.singletonList(partnerDirectoryParameterKey),
                agent.getId(),
                agent.getOrganizationId(),
                batchMode
            );
            return null;
        } else {
            // The facade builds the request from the keys, the payload and the reverting tracked
            // object for this agent.
            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
                paramId,
                pid,
                payload,
                transportItem.getTrackedObjectForReverting(),
                agent.getId()
            );

            // The update records the transport's creator user technical id.
            PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                targetPartnerDirectoryParameterRequest,
                agent,
                transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                batchMode
            );

            // A null result becomes an exception, which the caller records as SKIPPED; the message
            // names both pid and paramId.
            if (partnerDirectoryParameter == null) {
                throw new ApplicationException(String.format("Couldn't update binary param with pid %s and paramId %s", pid, paramId));
            }
            return partnerDirectoryParameter;
        }
    }

    private CpiIntegrationObjectData updateOrDeleteCpiArtifact(Agent agent,
                                                               TransportItem transportItem,
                                                               String artifactExternalId,
                                                               IntegrationPackage integrationPackage,
                                                               TrackedObject currentStateOfTrackedObject,
                                                               String rollbackComment,
                                                               byte[] payload,
                                                               TrackedObjectType trackedObjectType
    ) {
        // Routes to one update-or-delete method per artifact type; every branch takes the same
        // argument list.
        switch (trackedObjectType) {
            case CPI_IFLOW:
                return updateOrDeleteCpiIFlow(agent, transportItem, artifactExternalId, integrationPackage, currentStateOfTrackedObject, rollbackComment, payload);
            case VALUE_MAPPING:
                return updateOrDeleteValueMapping(agent, transportItem, artifactExternalId, integrationPackage, currentStateOfTrackedObject, rollbackComment, payload);
            case SCRIPT_COLLECTION:
                return updateOrDeleteScriptCollection(agent, transportItem, artifactExternalId, integrationPackage, currentStateOfTrackedObject, rollbackComment, payload);
            case CPI_MESSAGE_MAPPING:
                return updateOrDeleteCpiMessageMapping(agent, transportItem, artifactExternalId, integrationPackage, currentStateOfTrackedObject, rollbackComment, payload);
            case CPI_FUNCTION_LIBRARIES:
                return updateOrDeleteFunctionLibraries(agent, transportItem, artifactExternalId, integrationPackage, currentStateOfTrackedObject, rollbackComment, payload);
            // An unlisted type throws IllegalArgumentException, which
            // rollbackTransportedCpiArtifact catches as SKIPPED.
            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObjectType);
        }
    }

    private CpiIntegrationObjectData updateOrDeleteValueMapping(Agent agent,
                                                                TransportItem transportItem,
                                                                String valueMappingExternalId,
                                                                IntegrationPackage integrationPackage,
                                                                TrackedObject currentStateOfTrackedObject,
                                                                String rollbackComment,
                                                                byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The delete needs the package external id, the artifact external id and the name, so the
        // package must already be known.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiValueMappingClient.deleteValueMapping(
                integrationPackage.getExternalId(),
                valueMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            // The request has the same shape as the IFlow update: current external id, reverting
            // name and description, target package ids, rollback comment and payload.
            UpdateValueMappingRequest updateValueMappingRequest = UpdateValueMappingRequest.builder()
                .id(valueMappingExternalId)
                .name(trackedObjectForReverting.getDisplayedName())
                .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .comment(rollbackComment)
                .bundledModel(payload)
                .build();

            cpiValueMappingClient.updateValueMapping(requestContext, updateValueMappingRequest);
            // Re-read by the reverting name; a missing value mapping becomes an exception.
            CpiIntegrationObjectData valueMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.VALUE_MAPPING);
            if (valueMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find Value Mapping %s", trackedObjectForReverting.getName()));
            }
            return valueMappingData;
        }
    }

    private CpiIntegrationObjectData updateOrDeleteScriptCollection(Agent agent,
                                                                    TransportItem transportItem,
                                                                    String scriptCollectionExternalId,
                                                                    IntegrationPackage integrationPackage,
                                                                    TrackedObject currentStateOfTrackedObject,
                                                                    String rollbackComment,
                                                                    byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // No earlier state means the script collection is deleted, addressed by the package
        // external id, its external id and its name.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiScriptCollectionClient.deleteScriptCollection(
                integrationPackage.getExternalId(),
                scriptCollectionExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            // The update takes the earlier name, description and payload, while the external id
            // stays that of the current state.
            UpdateScriptCollectionRequest updateScriptCollectionRequest = UpdateScriptCollectionRequest.builder()
                .id(scriptCollectionExternalId)
                .name(trackedObjectForReverting.getDisplayedName())
                .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .comment(rollbackComment)
                .bundledModel(payload)
                .build();

            cpiScriptCollectionClient.updateScriptCollection(requestContext, updateScriptCollectionRequest);
            // Re-read after the update so the caller gets the modification date; null becomes an
            // exception.
            CpiIntegrationObjectData scriptCollectionData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.SCRIPT_COLLECTION);
            if (scriptCollectionData == null) {
                throw new ApplicationException(String.format("Couldn't find script collection %s", trackedObjectForReverting.getName()));
            }
            return scriptCollectionData;
        }
    }

    private CpiIntegrationObjectData updateOrDeleteFunctionLibraries(Agent agent,
                                                                     TransportItem transportItem,
                                                                     String functionLibrariesExternalId,
                                                                     IntegrationPackage integrationPackage,
                                                                     TrackedObject currentStateOfTrackedObject,
                                                                     String rollbackComment,
                                                                     byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Function libraries are deleted and updated through the runtime artifact client, with the
        // same arguments as the other artifacts.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiRuntimeArtifactClient.deleteArtifact(
                integrationPackage.getExternalId(),
                functionLibrariesExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            // The fields come from the reverting object, with the package ids of the target
            // package.
            UpdateFunctionLibrariesRequest updateFunctionLibrariesRequest = UpdateFunctionLibrariesRequest.builder()
                .id(functionLibrariesExternalId)
                .name(trackedObjectForReverting.getDisplayedName())
                .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .comment(rollbackComment)
                .bundledModel(payload)
                .build();

            cpiRuntimeArtifactClient.updateArtifact(requestContext, updateFunctionLibrariesRequest);
            // Re-read under the CPI_FUNCTION_LIBRARIES type; a missing result becomes an
            // exception.
            CpiIntegrationObjectData functionLibrariesData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_FUNCTION_LIBRARIES);

            if (functionLibrariesData == null) {
                throw new ApplicationException(String.format("Couldn't find function libraries %s",
                    trackedObjectForReverting.getName()));
            }
            return functionLibrariesData;
        }
    }


    private CpiIntegrationObjectData updateOrDeleteCpiMessageMapping(Agent agent,
                                                                     TransportItem transportItem,
                                                                     String cpiMessageMappingExternalId,
                                                                     IntegrationPackage integrationPackage,
                                                                     TrackedObject currentStateOfTrackedObject,
                                                                     String rollbackComment,
                                                                     byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // No earlier state means the message mapping is deleted by package external id, external
        // id and name.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiMessageMappingClient.deleteMessageMapping(
                integrationPackage.getExternalId(),
                cpiMessageMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        } else {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            // The update mirrors the other artifacts: current external id, with the reverting
            // state's descriptive fields and payload.
            UpdateMessageMappingRequest messageMappingRequest = UpdateMessageMappingRequest.builder()
                .id(cpiMessageMappingExternalId)
                .name(trackedObjectForReverting.getDisplayedName())
                .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .comment(rollbackComment)
                .bundledModel(payload)
                .build();

            cpiMessageMappingClient.updateMessageMapping(requestContext, messageMappingRequest);
            // Re-read after the update; a missing mapping becomes an exception that marks the item
            // SKIPPED.
            CpiIntegrationObjectData cpiMessageMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_MESSAGE_MAPPING);
            if (cpiMessageMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find cpi message mapping %s", trackedObjectForReverting.getName()));
            }
            return cpiMessageMappingData;
        }
    }

    private void updateTransportItemAndTransportTrackedObjectsResultItem(TrackedObject currentStateOfTrackedObject,
                                                                         TransportItem targetTransportItem,
                                                                         ObjectTransportContext objectTransportContext,
                                                                         boolean iFlowConfigurationApplied) {
        // Only an applied configuration raises the status to created. Otherwise the context keeps
        // the already-exists status set during validation and is not returned.
        if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        // The item is always persisted here, whether or not configuration was applied.
        transportDao.updateTransportItem(targetTransportItem);
        // The transported object is set either way and always typed as CPI_IFLOW, built from the
        // current IFlow's name and swcName.
        objectTransportContext.setTransportedObject(new TransportedCpiObject(
            currentStateOfTrackedObject.getName(),
            currentStateOfTrackedObject.getSwcName(),
            TrackedObjectType.CPI_IFLOW
        ));
    }

}
