/*
 * Moves CPI integration content, partner directory parameters and security content objects from a
 * prev system to a target system along a landscape, recording each outcome on target transport
 * items and on ObjectTransportContext result items. transport groups the transport's items by
 * landscape item, loads their tracked objects, handles packages first, resolves prev and target
 * packages, then runs processCpiObjects for each remaining type, which validates every item and
 * dispatches it to a per-type create-or-update method. Transports that import only iflow
 * configuration go through processIFlowConfiguration instead, which applies and deploys
 * configuration without rewriting iflow content. Per-type maps of processed contexts, keyed by new
 * technical name, stop one object being imported twice.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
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
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.util.IFlowModelParser;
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
import com.garravan.irt.devops.transport.TransportEntitiesContextFactory;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.exception.CpiEntityIsLockedExceptionHandler;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparator;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service extending the shared CPI transport base, from which it inherits the DAOs, CPI
 * clients and helpers such as getIntegrationPackageIfExists, getArtifactData,
 * saveTargetObjectIdThatWillBeUsedDuringRollingBack and deployIFlowIfNecessary. The per-type
 * methods for packages, mappings, collections, libraries, parameters and security content end a
 * successful run with the target item persisted as SYNCHRONIZATION_REQUIRED and the context at
 * OBJECT_CREATED_ON_THE_TARGET_SYSTEM. Every per-type method catches its own exceptions and passes
 * them to a handler that updates the context, so one failing object does not stop the loop over
 * the others.
 */
@Service
public class CpiTransportService extends AbstractCpiTransportService {

    private static final Logger log = LoggerFactory.getLogger(CpiTransportService.class);
    /**
     * Binary parameter content types whose stored blob bytes are sent to the target unchanged; for
     * any other type retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria decompresses
     * the blob first. Matching is an exact, case-sensitive List.contains on the content type
     * recorded in the tracked object's additional data, so "ZIP" or "application/zip" would take
     * the decompressing branch. The list is immutable, so no caller can add types at runtime.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");

    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    private final CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService;
    private final TransportEntitiesContextFactory transportEntitiesContextFactory;
    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final TransportProgressTracer transportProgressTracer;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    private final ObjectVersionComparatorFactory objectVersionComparatorFactory;
    /**
     * Compares the version string of a prev or source tracked object with the latest released
     * target version. Only the sign of compare is used: zero means the versions match and the
     * object counts as already present, and a negative value is read, per the error texts in the
     * validation methods, as the prev object being older than the target one.
     */
    private VersionNumberComparator versionNumberComparator;

    /**
     * Receives every collaborator by constructor injection; most are handed straight to the base
     * class and only those this class uses on its own are kept in its fields. The qualifiers pick
     * the batch transport mapper, the JSON object mapper and the CPI-specific tracked objects
     * facade where several beans of the same type exist.
     */
    public CpiTransportService(
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,

        TicketMapper ticketMapper,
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
        TransportEntitiesContextFactory transportEntitiesContextFactory,
        CpiObjectModelFactory cpiObjectModelFactory,
        TargetTransportItemHandler targetTransportItemHandler,
        TransportProgressTracer transportProgressTracer,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
        CpiFunctionLibrariesClient cpiFunctionLibrariesClient,
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
        ObjectVersionComparatorFactory objectVersionComparatorFactory
    ) {
        // Arguments are positional and must stay in the order the base constructor declares;
        // several share a type, such as the two TransportMapper beans, so a swap would still
        // compile but wire the wrong bean. trackedObjectDao, transportDao, the CPI clients and the
        // other inherited fields used below are set through this call.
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
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.cpiIFlowTransportConfigurationService = cpiIFlowTransportConfigurationService;
        this.transportEntitiesContextFactory = transportEntitiesContextFactory;
        this.cpiObjectModelFactory = cpiObjectModelFactory;
        this.transportProgressTracer = transportProgressTracer;
        this.cpiFunctionLibrariesClient = cpiFunctionLibrariesClient;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.objectVersionComparatorFactory = objectVersionComparatorFactory;
        // Created with no arguments rather than injected; this one instance serves every call of
        // the service.
        this.versionNumberComparator = new VersionNumberComparator();
    }

    /**
     * Entry point for one transport step. Spring runs it in a transaction when it is called
     * through the bean proxy, but per-object exceptions are caught inside processCpiObjects and
     * processIFlowConfiguration, so only failures outside those loops, such as a missing tracked
     * object reported by getTrackedObjectTypeToTransportItems, propagate out of the call.
     * processedObjectIdsPerTypeMap is mutated in place: a per-type map is created on first use and
     * receives the contexts recorded during this call.
     */
    @Transactional
    public void transport(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap) {
        // Fixed to false in this path and handed to the per-type passes, so downstream reads that
        // take a batch flag use the non-batch mode.
        boolean batchMode = false;

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem prevLandscapeItem = transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();

        // Groups every item of the transport by the landscape item it belongs to. For a DEV, QA,
        // PROD landscape moving from QA to PROD, the source list holds the DEV items, prev the QA
        // items and target the PROD items. When prev and source are the same landscape item, the
        // two lookups return the same list.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );

        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(sourceLandscapeItem.getId());
        List<TransportItem> prevTransportItems = landscapeIdToTransportItems.get(prevLandscapeItem.getId());
        List<TransportItem> targetTransportItems = landscapeIdToTransportItems.get(targetLandscapeItem.getId());

        // Indexes target items by the id of the prev item each one follows; processCpiObjects uses
        // it to find, for each prev item, the target item that must be filled.
        Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(
            targetTransportItems,
            TransportItem::getPrevTransportItemId
        );

        // Indexes source items by their own id; processCpiObjects reaches them from a prev item
        // either directly or through the prev item's sourceTransportItemId.
        Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap = Utils.buildIdToObjectMap(
            sourceTransportItems,
            TransportItem::getId
        );

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

        // The transport's additional data chooses between a full import and an import of only
        // iflow configuration; the second never calls processCpiObjects, so packages, mappings and
        // parameters are left untouched on the target.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {

            // Loading source and prev tracked objects also replaces each item's attached tracked
            // object with the freshly loaded one, which later steps read through getTrackedObject;
            // a missing or deleted object throws and ends the whole call. The source grouping is
            // only used below to find packages, while the prev grouping decides which items are
            // imported.
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToSourceTransportItems = getTrackedObjectTypeToTransportItems(
                sourceTransportItems,
                sourceAgent.getOrganizationId(),
                "source"
            );
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems = getTrackedObjectTypeToTransportItems(
                prevTransportItems,
                prevAgent.getOrganizationId(),
                "prev"
            );

            // Packages go first and alone, with a null package map: processCpiObjects treats null
            // as the package pass, and transportPackage creates or updates the target packages
            // that the artifact types processed afterwards look up.
            processCpiObjects(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.PACKAGE, key -> new HashMap<>()),
                sourceTransportItemIdToSourceTransportItemMap,
                prevTransportItemIdToTargetTransportItemMap,
                trackedObjectTypeToPrevTransportItems,
                TrackedObjectType.PACKAGE,
                transport.getLandscape(),
                null,
                false
            );

            // Keyed by the prev package's technical name, because processCpiObjects looks a pair
            // up with the prev tracked object's swcName.
            Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage = new HashMap<>();
            // Collects each distinct package referenced by a source artifact; the set keeps one
            // entry per technical and displayed name pair, so a package shared by many artifacts
            // is fetched from CPI once. Only the technical name is used afterwards.
            Set<Pair<String, String>> sourceTechnicalPackageNameAndDisplayedNameSet = new HashSet<>();
            for (Map.Entry<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems : trackedObjectTypeToSourceTransportItems.entrySet()) {
                TrackedObjectType trackedObjectType = trackedObjectTypeToTransportItems.getKey();
                List<TransportItem> transportItems = trackedObjectTypeToTransportItems.getValue();
                // Packages themselves and partner directory or security content objects are left
                // out, since they are not resolved through an enclosing package here.
                if (!TrackedObjectType.PACKAGE.equals(trackedObjectType)
                    && !TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType)) {
                    for (TransportItem transportItem : transportItems) {
                        sourceTechnicalPackageNameAndDisplayedNameSet.add(
                            new ImmutablePair<>(
                                transportItem.getTrackedObject().getSwcName(),
                                transportItem.getTrackedObject().getDeserializedAdditionalData().getPackageDisplayedName()
                            )
                        );
                    }
                }
            }
            // Looks up the live packages on both systems, each under the name the landscape's
            // naming rules give the source package for that landscape item. If source package P
            // maps to P1 on prev and P2 on target, the pair of both CPI packages is stored under
            // P1.
            for (Pair<String, String> sourceTechnicalPackageNameAndDisplayedName : sourceTechnicalPackageNameAndDisplayedNameSet) {
                Pair<IntegrationPackage, IntegrationPackage> prevAndTargetPackage = getPrevAndTargetPackage(
                    prevAgent,
                    targetAgent,
                    sourceTechnicalPackageNameAndDisplayedName.getLeft(),
                    prevLandscapeItem,
                    targetLandscapeItem,
                    transport.getLandscape()
                );
                // Without a prev package there is no key to store under; artifacts of that package
                // then get the null-null default in processCpiObjects and are skipped by
                // validation with "Prev package not found". A pair with only the target package
                // missing is still stored and later skipped with "Target package not found".
                if (prevAndTargetPackage.getLeft() != null) {
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage.put(
                        prevAndTargetPackage.getLeft().getTechnicalName(),
                        prevAndTargetPackage);
                }
            }
            // Every remaining type allowed for transport gets its own pass, in the list's order,
            // with its own entry in processedObjectIdsPerTypeMap; a type with no prev items
            // returns at once.
            List<TrackedObjectType> cpiTypesAllowedForTransport = TrackedObjectType.getCpiTypesAllowedForTransport(true);
            for (TrackedObjectType trackedObjectType : cpiTypesAllowedForTransport) {
                // PACKAGE already had its own pass above, so it is skipped here and packages are
                // not imported a second time.
                if (trackedObjectType == TrackedObjectType.PACKAGE) {
                    continue;
                }
                processCpiObjects(
                    transportProcess,
                    processedObjectIdsPerTypeMap.computeIfAbsent(trackedObjectType, key -> new HashMap<>()),
                    sourceTransportItemIdToSourceTransportItemMap,
                    prevTransportItemIdToTargetTransportItemMap,
                    trackedObjectTypeToPrevTransportItems,
                    trackedObjectType,
                    transport.getLandscape(),
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage,
                    batchMode
                );
            }
        } else {
            // Configuration-only path: iterates source rather than prev items and pairs them with
            // target items by source item id, since the iflow itself must already exist on the
            // target.
            processIFlowConfiguration(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.CPI_IFLOW, key -> new HashMap<>()),
                transport,
                sourceTransportItems,
                targetTransportItems,
                false
            );
        }
    }

    /**
     * Returns iflow model bytes of one target transport item for comparison: the new version, as
     * imported or as it would be imported, or the existing target version, depending on
     * newVersion. Once the item is IMPORTED_SUCCESSFULLY both sides come from stored tracked
     * objects; before that the new side is built by the model factory from the transport context
     * and the old side is read from the target system. Null means there is no old version to show.
     */
    public byte[] getIFlowBpmnPayload(String targetTransportItemId, boolean newVersion, String organizationId) {
        log.debug("#getIFlowBpmnPayload(String targetTransportItemId, String organizationId): {}, {}", targetTransportItemId, organizationId);
        boolean batchMode = false;
        // invoke builds the transport context and the mapped target technical and displayed names,
        // and throws ApplicationException unless the target agent is CPI and the source object is
        // an iflow.
        GetTransportEntitiesContextAndNewIFlowMetadata getTransportEntitiesContextAndNewIFlowMetadata = new GetTransportEntitiesContextAndNewIFlowMetadata(
            targetTransportItemId,
            organizationId
        ).invoke();
        TransportEntitiesContext transportEntitiesContext = getTransportEntitiesContextAndNewIFlowMetadata.getTransportEntitiesContext();
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = getTransportEntitiesContextAndNewIFlowMetadata.getNewTechnicalNameAndNewDisplayedName();

        // After a successful import the stored tracked objects reflect the real result, so the
        // model is read from them instead of being rebuilt.
        if (transportEntitiesContext.getTargetTransportItem().getStatus().equals(TransportItemStatus.IMPORTED_SUCCESSFULLY)) {
            TrackedObject importedVersion = transportEntitiesContext.findTargetTrackedObject(
                newTechnicalNameAndNewDisplayedName.getTechnicalName(), true, false);
            if (newVersion) {
                return importedVersion.getPayloadEntry().getDecompressedPayload();
            } else {
                // An imported object that is its own first version has nothing to compare against,
                // so null is returned instead of loading a version.
                if (importedVersion.getPreviousVersionId() == null) {
                    return null;
                }
                // The previous version is loaded with its payload by id and organization; its
                // decompressed payload is the model held before the import.
                TrackedObject previousVersion = trackedObjectDao.getByIdAndOrganizationIdWithPayload(importedVersion.getPreviousVersionId(),
                    importedVersion.getOrganizationId(), false);
                return previousVersion.getPayloadEntry().getDecompressedPayload();
            }
        }

        if (newVersion) {
            // Builds the model the import would produce for the mapped names and returns the XML
            // bytes carried as the right element of getModelXml.
            return cpiObjectModelFactory.create(
                transportEntitiesContext,
                newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                newTechnicalNameAndNewDisplayedName.getDisplayedName(),
                false
            ).getModelXml().getRight();
        } else {
            // Finds the target tracked object under the new technical name and loads its model
            // from the target system; an empty Optional yields null.
            return getExistingCpiObjectModel(
                transportEntitiesContext,
                newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                false
            )
                .map(cpiObjectModel -> cpiObjectModel.getModelXml().getRight())
                .orElse(null);
        }
    }

    /**
     * Reloads the tracked objects of the given items in one search, limited to the organization
     * and to non-deleted objects, then groups the items by object type. Each item's tracked object
     * is replaced with the loaded one, so later code reads current data through the item. Any item
     * whose object is absent from the result throws ApplicationException and aborts the whole
     * transport rather than one object; sourceOrPrev only labels the messages.
     */
    private Map<TrackedObjectType, List<TransportItem>> getTrackedObjectTypeToTransportItems(
        List<TransportItem> transportItems,
        String organizationId,
        String sourceOrPrev
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(Utils.getValuesList(transportItems, TransportItem::getTrackedObjectId));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = new HashMap<>();

        for (TransportItem transportItem : transportItems) {
            TrackedObject trackedObject = trackedObjectMap.get(transportItem.getTrackedObjectId());
            // A missing object that the item itself marks as deleted gets the more specific
            // message naming it; every other miss falls through to the generic message below.
            if (trackedObject == null && transportItem.getTrackedObject() != null && transportItem.getTrackedObject().isDeleted()) {
                log.error(String.format(
                    "Unexpected state: %s tracked object with name %s was deleted!",
                    sourceOrPrev,
                    transportItem.getTrackedObject().getName()
                ));
                throw new ApplicationException(String.format(
                    "Unexpected state: %s tracked object with name %s was deleted!",
                    sourceOrPrev,
                    transportItem.getTrackedObject().getName()
                ));
            }
            if (trackedObject == null) {
                log.error("Unexpected state: {} tracked object wasn't found!", sourceOrPrev);
                throw new ApplicationException(String.format("Unexpected state: %s tracked object wasn't found!", sourceOrPrev));
            }
            // Mutates the caller's item: prev and source objects read later through
            // getTrackedObject are the freshly loaded ones, not the copies the transport carried.
            transportItem.setTrackedObject(trackedObject);
            // Grouping uses the loaded object's type, so an item is filed under whatever type its
            // current tracked object has.
            List<TransportItem> transportItemsByObjectType = trackedObjectTypeToTransportItems.computeIfAbsent(
                trackedObject.getObjectType(),
                k -> new ArrayList<>()
            );
            transportItemsByObjectType.add(transportItem);
        }
        return trackedObjectTypeToTransportItems;
    }

    /**
     * Imports every prev item of one object type into the target. For each item it finds the
     * matching target and source items and the result context, computes the new names, resolves
     * the package pair, validates, then dispatches to the per-type method. Each iteration runs in
     * its own try block: an exception marks the context SKIPPED with its message and the loop
     * moves on. The finally block records the context and traces progress even when the item
     * failed or was rejected by validation.
     */
    private void processCpiObjects(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap,
        Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems,
        TrackedObjectType trackedObjectType,
        Landscape landscape,
        Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage,
        boolean batchMode
    ) {
        // Start times feed the completion log line and the per-item progress trace.
        long methodProcessingStartTime = System.currentTimeMillis();
        List<TransportItem> prevTransportItems = trackedObjectTypeToPrevTransportItems.get(trackedObjectType);
        // A type with no prev items in this transport produces no log lines and no result sync.
        if (CollectionUtils.isEmpty(prevTransportItems)) {
            return;
        }
        transportProcess.logProgress(String.format(
            "Processing transport of %d %s objects",
            prevTransportItems.size(),
            trackedObjectType.getTitle()
        ));

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        // Built once per type and reused as the change comment on every artifact update in this
        // pass.
        String ticketsInfo = getTicketsInformation(transport);
        // Index of all items of the transport; validation uses it to reach the item that precedes
        // a target item through its prevTransportItemId.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(
            transport.getTransportItems(),
            AbstractEntity::getId
        );

        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < prevTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem prevTransportItem = prevTransportItems.get(indexOfTransportItemInTheList);
            ObjectTransportContext objectTransportContext = null;
            String newCpiObjectId = null;
            TransportItem targetTransportItem = null;
            try {
                TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();
                targetTransportItem = prevTransportItemIdToTargetTransportItemMap.get(prevTransportItem.getId());
                // When the prev item is itself the source item its own id finds it in the source
                // map; otherwise the prev item points to its source through sourceTransportItemId.
                // For a DEV to QA step the prev item is the DEV item; for QA to PROD it is the QA
                // item, which links back to the DEV one.
                TransportItem sourceTransportItem = sourceTransportItemIdToSourceTransportItemMap.get(
                    prevTransportItem.isSourceTransportItem() ? prevTransportItem.getId() : prevTransportItem.getSourceTransportItemId()
                );
                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                // If no target item follows this prev item, the null target throws here inside the
                // try; the context is still null, so the catch and finally leave no status and no
                // entry in the processed map.
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

                // New names always derive from the source object's names, not the prev ones, so
                // each landscape item applies its naming rule to the same original names. If, for
                // instance, the target rule appends a suffix, source name N becomes N plus that
                // suffix even when the prev copy was already renamed for its own system.
                TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getDisplayedName(),
                    targetLandscapeItem,
                    trackedObjectType,
                    landscape
                );
                newCpiObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
                String newCpiObjectName = newTechnicalNameAndNewDisplayedName.getDisplayedName();

                transportProcess.logProgress(String.format(
                    "%d/%d: processing %s %s (%s) mapped from %s (%s)",
                    indexOfTransportItemInTheList + 1,
                    prevTransportItems.size(),
                    trackedObjectType.getTitle(),
                    newCpiObjectId,
                    newCpiObjectName,
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getDisplayedName()
                ));
                // Syncs the result after each item's progress line, before any call to the target
                // system, besides the single sync at the end of the pass.
                transportProcess.syncResult();

                // Null in the package pass. For other types a prev object whose swcName has no
                // resolved package gets a null-null pair, which validation rejects for artifact
                // types; partner directory and security content objects get the same default but
                // bypass the package checks.
                Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage = prevPackageTechnicalNameToPrevPackageAndTargetPackage != null
                    ? prevPackageTechnicalNameToPrevPackageAndTargetPackage.getOrDefault(prevTrackedObject.getSwcName(), new ImmutablePair<>(null, null))
                    : null;

                // Id of the iflow configuration tracked object that belonged to this source iflow
                // when the process started; null for non-iflows and for iflows with no recorded
                // configuration, in which case the configuration check is not run.
                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId()
                    .get(sourceTrackedObject.getId());

                // Validation changes state as well as answering: it sets SKIPPED with a message,
                // marks existing objects, or updates transport items. A false result leaves the
                // context explaining why nothing was imported; true for an iflow can also mean it
                // already exists and only its configuration remains to apply.
                boolean possibleToStartImport = validateIfItIsPossibleToPerformImport(
                    objectTransportContext,
                    targetAgent,
                    newCpiObjectId,
                    trackedObjectType,
                    transport,
                    targetLandscapeItem,
                    prevTransportItem,
                    targetTransportItem,
                    transportItemsMap,
                    prevPackageAndTargetPackage,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                    alreadyProcessedCpiObjectsMap
                );
                if (possibleToStartImport) {
                    // Each case passes only what that type needs; the artifact cases unwrap the
                    // package pair, which is non-null outside the package pass. All per-type
                    // methods catch their own exceptions, so the outer catch mostly sees failures
                    // from the steps before the switch or the default case for a type without a
                    // handler.
                    switch (trackedObjectType) {
                        case PACKAGE:
                            transportPackage(
                                prevAgent,
                                targetAgent,
                                transportProcess,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_IFLOW:
                            transportCpiIFlow(sourceAgent, prevAgent,
                                targetAgent, prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                landscape, sourceLandscapeItem, targetLandscapeItem,
                                transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem(),
                                sourceTransportItem, targetTransportItem, newCpiObjectId, newCpiObjectName,
                                objectTransportContext, batchMode, ticketsInfo
                            );
                            break;
                        case VALUE_MAPPING:
                            transportValueMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketsInfo,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case SCRIPT_COLLECTION:
                            transportScriptCollection(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketsInfo,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_MESSAGE_MAPPING:
                            transportCpiMessageMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketsInfo,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_FUNCTION_LIBRARIES:
                            transportFunctionLibraries(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketsInfo,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case BINARY_PARAMETER:
                            transportBinaryParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case STRING_PARAMETER:
                            transportStringParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case USER_CREDENTIALS:
                        case OAUTH2_CLIENT_CREDENTIALS:
                        case SECURE_PARAMETER:
                            transportSecurityContentObject(
                                trackedObjectType,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        default:
                            throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                    }

                    // Only the iflow methods set the deployment flag in this class; other cases
                    // leave whatever value the context already held.
                    if (objectTransportContext.isDeploymentTriggered()) {
                        transportProcess.logProgress(String.format(
                            "%d/%d: triggered deployment of %s %s (%s), version %s",
                            indexOfTransportItemInTheList + 1,
                            prevTransportItems.size(),
                            trackedObjectType.getTitle(),
                            newCpiObjectId,
                            newCpiObjectName,
                            sourceTrackedObject.getVersion()
                        ));
                    }
                }
            } catch (Exception ex) {
                // Catches failures before or outside the per-type methods; the full stack trace
                // goes to the log while the context keeps only the short message.
                log.error("Transport error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // Contexts marked HANDLED_BY_ANOTHER_TRANSPORT are not stored, so the map keeps
                // the context of the item that actually imported the object. The key is the new
                // technical name, which lets a later item mapping to the same target object be
                // caught by checkIfImportWasAlreadyProcessedInAnotherTransport. If naming failed,
                // newCpiObjectId is still null and the HashMap stores the context under a null
                // key.
                if (objectTransportContext != null && !objectTransportContext.getStatus()
                    .equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT)) {
                    alreadyProcessedCpiObjectsMap.put(newCpiObjectId, objectTransportContext);
                }
                // Traced for every item, failed ones included, with a one-based position: the
                // third of ten items reports 3 of 10.
                transportProgressTracer.traceTransportProgressForItem(
                    transportProcess, objectTransportContext,
                    indexOfTransportItemInTheList + 1, prevTransportItems.size(),
                    iterationStartTime
                );
            }
        }
        // The completion line reports the elapsed time for the whole type, covering every item
        // whatever its outcome.
        transportProcess.logProgress(String.format(
            "Transport process for %d %s objects is completed in %d ms",
            prevTransportItems.size(),
            trackedObjectType.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Builds the change comment sent with artifact updates. A single ticket gives its technical id
     * after a fixed prefix, then ", External ID: X" when present and ", Description: ..." when the
     * description log is not empty, cut by StringUtils.abbreviate to at most 10,000 characters
     * ending in "...". Several tickets list only ids, comma-joined without spaces, each followed
     * by its external id in parentheses: A with external X and B without give "A (X),B" after the
     * plural prefix. No tickets give an empty string.
     */
    private String getTicketsInformation(Transport transport) {
        List<Ticket> tickets = transport.getTickets();
        StringBuilder ticketInfo = new StringBuilder();

        if (tickets.size() == 1) {
            Ticket ticket = tickets.get(0);
            String externalTicketId = ticket.getExternalTicketId();
            String descriptionLog = ticket.getDescriptionLog();
            ticketInfo.append("Garravan ticket: " + ticket.getTechnicalTicketId());
            if (externalTicketId != null) {
                ticketInfo.append(", External ID: " + externalTicketId);
            }
            if (!Strings.isNullOrEmpty(descriptionLog)) {
                descriptionLog = StringUtils.abbreviate(descriptionLog, 10_000);
                ticketInfo.append(", Description: " + descriptionLog);
            }
        } else if (tickets.size() > 1) {
            ticketInfo.append("Garravan tickets: ");
            String ticketIds = tickets.stream()
                .map(t -> {
                    StringBuilder id = new StringBuilder(t.getTechnicalTicketId());
                    String externalId = t.getExternalTicketId() != null ? String.format(" (%s)", t.getExternalTicketId()) : "";
                    return id.append(externalId).toString();
                })
                .collect(Collectors.joining(","));
            ticketInfo.append(ticketIds);
        }
        return ticketInfo.toString();
    }


    /**
     * Configuration-only import of iflows. For each source iflow it resolves the target package,
     * the target item and context and the new iflow id, then validates that exactly one target
     * iflow of the same version exists. When allowed, it applies the stored or current transport
     * configuration, deploys if needed and records the result; iflow content is never created or
     * updated here. Failures are isolated per item in the same way as in processCpiObjects.
     */
    private void processIFlowConfiguration(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        Transport transport,
        List<TransportItem> sourceTransportItems,
        List<TransportItem> targetTransportItems,
        boolean batchMode
    ) {
        long methodProcessingStartTime = System.currentTimeMillis();
        transportProcess.logProgress(String.format(
            "Processing transport of iflow configurations for %d %s objects",
            sourceTransportItems.size(),
            TrackedObjectType.CPI_IFLOW.getTitle()
        ));

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // One request context for the target agent serves every iflow in this pass.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        Landscape landscape = transport.getLandscape();

        // Keyed by source item id because this path never looks at prev items; each target item
        // names the source item it stems from.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(
            targetTransportItems,
            TransportItem::getSourceTransportItemId
        );

        // Per-call cache of target packages keyed by source package technical name; packages found
        // missing are cached as null as well.
        Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap = new HashMap<>();

        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < sourceTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem sourceTransportItem = sourceTransportItems.get(indexOfTransportItemInTheList);
            TrackedObject sourceIFlow = sourceTransportItem.getTrackedObject();
            // The package comes from the source iflow's additional data, not from the swcName used
            // in the full path.
            String sourcePackageTechnicalName = sourceIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            ObjectTransportContext objectTransportContext = null;
            String newIFlowId = null;

            try {
                IntegrationPackage targetPackage = getTargetPackage(
                    targetAgent,
                    targetLandscapeItem,
                    sourcePackageTechnicalNameToTargetPackageMap,
                    sourcePackageTechnicalName,
                    landscape
                );

                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

                // Only the technical name is mapped; a displayed name is not needed because the
                // iflow itself is not rewritten.
                newIFlowId = getNewIFlowId(targetLandscapeItem, sourceIFlow, landscape);

                // Unlike processCpiObjects this lookup goes through the context's source tracked
                // object; a null result makes validation skip the item when the target needs no
                // approval.
                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess
                    .getTrackedObjectIFlowIdToIFlowConfigurationId()
                    .get(objectTransportContext.getSourceTrackedObject().getId());

                boolean possibleToStartImport = validateIfItIsPossibleToImportIFlowConfiguration(
                    objectTransportContext,
                    targetAgent,
                    newIFlowId,
                    targetLandscapeItem,
                    targetTransportItem,
                    targetPackage,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                    alreadyProcessedCpiObjectsMap
                );

                if (possibleToStartImport) {
                    // Uses the configuration stored for the source item when one exists, otherwise
                    // the current one, for the source to target pair of landscape items.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceIFlow,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
                    );
                    boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                        currentTransportConfiguration,
                        sourceAgent,
                        targetAgent,
                        landscape,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetTransportItem,
                        newIFlowId,
                        sourceIFlow,
                        targetRequestContext,
                        batchMode
                    );

                    // No iflow is created in this path, so createdIFlow is null and the deployment
                    // decision rests on whether configuration was applied.
                    boolean deploymentTriggered = deployIFlowIfNecessary(
                        targetPackage,
                        targetLandscapeItem,
                        targetTransportItem,
                        targetRequestContext,
                        null,
                        iFlowConfigurationApplied
                    );
                    objectTransportContext.setDeploymentTriggered(deploymentTriggered);

                    // Without a created iflow the target item keeps the
                    // SKIPPED_BECAUSE_ALREADY_EXIST status set during validation; the context
                    // moves to OBJECT_CREATED only when configuration was uploaded.
                    updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                        targetPackage, targetTransportItem, newIFlowId, objectTransportContext, null, iFlowConfigurationApplied
                    );
                }
            } catch (Exception ex) {
                log.error("Transport error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                if (objectTransportContext != null && !objectTransportContext.getStatus()
                    .equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT)) {
                    alreadyProcessedCpiObjectsMap.put(newIFlowId, objectTransportContext);
                }
                transportProgressTracer.traceTransportProgressForItem(
                    transportProcess, objectTransportContext,
                    indexOfTransportItemInTheList + 1, sourceTransportItems.size(),
                    iterationStartTime
                );
            }
        }
        transportProcess.logProgress(String.format(
            "Transport process of iflow configurations for %d %s objects is completed in %d ms",
            sourceTransportItems.size(),
            TrackedObjectType.CPI_IFLOW.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Maps the source iflow's technical name to its name on the target landscape item using the
     * landscape's naming rules.
     */
    private String getNewIFlowId(LandscapeItem targetLandscapeItem, TrackedObject sourceIFlow, Landscape landscape) {
        return CpiTransportConfigurationUtils.createNewTechnicalName(
            sourceIFlow.getName(),
            targetLandscapeItem,
            TrackedObjectType.CPI_IFLOW,
            landscape
        );
    }

    /**
     * Returns the target package for a source package name, asking the target system only on the
     * first request for that name. containsKey rather than a null check keeps a package already
     * found missing from being queried again within the same pass.
     */
    private IntegrationPackage getTargetPackage(
        Agent targetAgent,
        LandscapeItem targetLandscapeItem,
        Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap,
        String sourcePackageTechnicalName,
        Landscape landscape
    ) {

        if (!sourcePackageTechnicalNameToTargetPackageMap.containsKey(sourcePackageTechnicalName)) {
            IntegrationPackage targetPackage = getIntegrationPackageIfExists(
                targetAgent,
                CpiTransportConfigurationUtils.createNewTechnicalName(
                    sourcePackageTechnicalName,
                    targetLandscapeItem,
                    TrackedObjectType.PACKAGE,
                    landscape
                )
            );
            sourcePackageTechnicalNameToTargetPackageMap.put(
                sourcePackageTechnicalName,
                targetPackage
            );
        }

        return sourcePackageTechnicalNameToTargetPackageMap.get(sourcePackageTechnicalName);
    }

    /**
     * Decides whether an item is imported, checking in order: already handled for this item,
     * handled by another item in this run, newer prev version, preceding stage not imported,
     * packages missing, iflow configuration changed, then the target's latest released versions.
     * Returns true to import; every false path has already set the context status. An iflow whose
     * target version equals the prev one returns true with OBJECT_ALREADY_EXISTS so its
     * configuration can still be applied; other types return false there.
     */
    private boolean validateIfItIsPossibleToPerformImport(
        ObjectTransportContext objectTransportContext,
        Agent targetAgent,
        String newCpiObjectId,
        TrackedObjectType objectType,
        Transport transport,
        LandscapeItem targetLandscapeItem,
        TransportItem prevTransportItem,
        TransportItem targetTransportItem,
        Map<String, TransportItem> transportItemsMap,
        Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap

    ) {
        // The prev object attached to the context supplies the next-version check and the version
        // compared below.
        TrackedObject prevTrackedObject = objectTransportContext.getPrevTrackedObject();

        // The delegated checks may set the context status themselves; a true result means this
        // item needs no further work.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
            objectTransportContext, targetTransportItem, alreadyProcessedCpiObjectsMap, newCpiObjectId)) {
            return false;
        }

        // A prev object with a next version means a newer tracked object version exists on the
        // prev system, so what this transport would carry no longer matches that system. The item
        // is skipped, and the message is also stored and persisted on the prev item so it shows
        // there too.
        if (prevTrackedObject.getNextVersionId() != null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = String.format(
                "It is not possible to process import for %s object '%s' because it has been changed on source system %s (%s) for current transition %s (%s) -> %s (%s). " +
                    "Transport is skipped for security reasons, otherwise, it leads to undesirable behavior when, for example, some persisted state is transported from QA to PROD, but it " +
                    "doesn't exist anymore on QA." +
                    " Use additional virtual landscape items to persist intermediate state on CPI system as intermediate step to avoid such problem.",
                prevTrackedObject.getObjectType().getTitle(),
                prevTrackedObject.getName(),
                prevTransportItem.getLandscapeItem().getSystemDescription(),
                prevTransportItem.getLandscapeItem().getAgentSystemId(),
                prevTransportItem.getLandscapeItem().getSystemDescription(),
                prevTransportItem.getLandscapeItem().getAgentSystemId(),
                targetTransportItem.getLandscapeItem().getSystemDescription(),
                targetTransportItem.getLandscapeItem().getAgentSystemId()
            );
            objectTransportContext.setErrorMessage(errorMessage);
            prevTransportItem.setErrorMessage(errorMessage);
            transportDao.updateTransportItem(prevTransportItem);
            return false;
        }

        // The item this target item follows must have reached the previous stage; SOURCE covers an
        // item that is itself the starting point. Any other status, such as a failed or skipped
        // import, blocks the next stage.
        TransportItem previousTransportItem = transportItemsMap.get(targetTransportItem.getPrevTransportItemId());

        if (!Arrays.asList(TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.SOURCE
        ).contains(previousTransportItem.getStatus())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                "This Tracked Object was not successfully imported to %s (%s). So it is impossible to import it to the next system",
                previousTransportItem.getLandscapeItem().getAgentSystemId(),
                previousTransportItem.getLandscapeItem().getSystemDescription()
            ));
            return false;
        }

        // Artifact types need both packages; the pair is null only in the package pass, which
        // therefore passes these two checks.
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)
            && (prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getLeft() == null)) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error. Prev package not found!");
            return false;
        }
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)
            && (prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getRight() == null)) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error. Target package not found!");
            return false;
        }
        // The configuration-unchanged check runs only for iflows going to a landscape item without
        // approval, and only when a configuration id was recorded for the iflow.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType) && !targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization != null &&
                !validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                    sourceTrackedObject,
                    objectTransportContext,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization)) {
                return false;
            }
        }

        // Restricts the target search to the target package when one is known; packages, with a
        // null pair, and objects whose pair has no target package are searched by name and type
        // alone.
        String targetPackageTechnicalName = Optional.ofNullable(prevPackageAndTargetPackage)
            .map(Pair::getRight)
            .map(IntegrationPackage::getTechnicalName)
            .orElse(null);
        List<TrackedObject> targetTrackedObjectsResult = searchTargetTrackedObject(
            targetAgent, newCpiObjectId, objectType, targetPackageTechnicalName
        );
        // More than one latest released version under one name is treated as inconsistent, and the
        // item is skipped rather than picking one to compare.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                "Unexpected error. Found %d latest versions of %s",
                CollectionUtils.size(targetTrackedObjectsResult),
                newCpiObjectId
            ));
            return false;
        } else if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);
            boolean objectVersionsAreEqual;
            // Partner directory and security content objects are compared by a type-specific
            // comparator from the factory instead of by version number; security content must
            // first have a stored credential for its source object, otherwise the item is handled
            // as missing credentials and not imported.
            if (TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)) {
                if (TrackedObjectType.isSecurityContentObject(objectType)) {
                    boolean includesGarravanCredentials = validateSecurityContentGarravanCredentials(
                        objectTransportContext,
                        targetTransportItem,
                        objectType
                    );
                    if (!includesGarravanCredentials) {
                        return false;
                    }
                }
                ObjectVersionComparator objectVersionComparator = objectVersionComparatorFactory.initializeObjectVersionComparator(
                    objectType
                );
                objectVersionsAreEqual = objectVersionComparator.checkIfVersionsAreEqual(
                    prevTrackedObject,
                    targetTrackedObject
                );
            } else {
                // Version strings of the prev and target objects are compared; a negative result,
                // read by the messages as the prev object being older, is rejected unless the
                // landscape allows older versions.
                int comparisonResult = versionNumberComparator.compare(prevTrackedObject.getVersion(), targetTrackedObject.getVersion());
                if (comparisonResult < 0) {
                    if (!transport.getLandscape().getDeserializedAdditionalData().isAllowTransportOfOlderVersions()) {
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        objectTransportContext.setErrorMessage(String.format(
                            "Version of the prev Tracked Object (%s) is less than version of already existing Tracked Object (%s)",
                            prevTrackedObject.getVersion(), targetTrackedObject.getVersion()
                        ));
                        return false;
                    } else {
                        // With older versions allowed, the warning is stored and persisted on the
                        // target item so it stays visible, and the object is then imported as if
                        // it differed.
                        targetTransportItem.getDeserializedAdditionalData().getValidationWarnings().add(String.format(
                            "Version of the prev Tracked Object (%s) is less than version of already existing Tracked Object (%s)",
                            prevTrackedObject.getVersion(), targetTrackedObject.getVersion()
                        ));
                        targetTransportItem.serializeAdditionalData();
                        transportDao.updateTransportItem(targetTransportItem);
                        objectVersionsAreEqual = false;
                    }
                } else {
                    // Zero means identical versions; a positive result means the prev object is
                    // newer and has to be imported.
                    objectVersionsAreEqual = comparisonResult == 0;
                }
            }
            // Matching versions, or a configuration-only transport, link the target item to the
            // existing object, mark it SKIPPED_BECAUSE_ALREADY_EXIST and record its id as the
            // state before import, so nothing is written to CPI. Only iflows continue, with
            // OBJECT_ALREADY_EXISTS, to have their configuration applied.
            if (objectVersionsAreEqual ||
                transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());
                targetTransportItem.serializeAdditionalData();
                transportDao.updateTransportItem(targetTransportItem);

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                return TrackedObjectType.CPI_IFLOW.equals(objectType);
            }
        } else if (CollectionUtils.isEmpty(targetTrackedObjectsResult) &&
            transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()
        ) {
            // With no target object there is nothing to configure, so a configuration-only
            // transport skips the item; a regular transport falls through to true and creates the
            // object.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                "Target tracked object is not found. It's required for transports created with importing only " +
                    "IFlow configuration option"
            );
            return false;
        }
        // Reached when no target object exists or the prev version differs, so the object is
        // created or updated.
        return true;
    }

    /**
     * Checks that the source security content object has a stored credential record; without one
     * the absence handler updates the target item and context and the caller stops validating. The
     * credential is looked up by source tracked object id, the same lookup
     * transportSecurityContentObject repeats before building its request.
     */
    private boolean validateSecurityContentGarravanCredentials(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        TrackedObjectType objectType
    ) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
        SecurityContentCredential sourceSecurityContentCredential =
            securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
        if (sourceSecurityContentCredential == null) {
            log.debug("sourceTrackedObject {} doesnt have sourceSecurityContentCredential in the tool", sourceTrackedObject.getName());
            handleSecurityContentCredentialAbsence(
                targetTransportItem,
                objectTransportContext,
                objectType,
                sourceTrackedObject.getName()
            );
            return false;
        }
        return true;
    }

    /**
     * Validation for configuration-only transports, stricter than the full one: a target package
     * is required, a recorded configuration id is mandatory when the target needs no approval, and
     * exactly one latest released target iflow must exist with the same version as the source
     * iflow. A true result only ever comes with OBJECT_ALREADY_EXISTS, since content is never
     * imported on this path.
     */
    private boolean validateIfItIsPossibleToImportIFlowConfiguration(
        ObjectTransportContext objectTransportContext,
        Agent targetAgent,
        String newCpiObjectId,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        IntegrationPackage targetPackage,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap
    ) {
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
            objectTransportContext,
            targetTransportItem,
            alreadyProcessedCpiObjectsMap,
            newCpiObjectId
        )) {
            return false;
        }

        // The target iflow is searched inside the target package, so without that package there is
        // nothing to look in.
        if (targetPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error. Target package not found!");
            return false;
        }

        // Without approval the configuration id recorded at the start is required and must still
        // be the current one; with approval both checks are skipped.
        if (!targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(
                    "Unexpected error. Can't find IFlow configuration tracked object related to this IFlow in transportTrackedObjectsResult"
                );
                return false;
            }

            if (!validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                sourceTrackedObject,
                objectTransportContext,
                iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization)) {
                return false;
            }
        }

        List<TrackedObject> targetTrackedObjectsResult = searchTargetTrackedObject(
            targetAgent, newCpiObjectId, TrackedObjectType.CPI_IFLOW, targetPackage.getTechnicalName()
        );
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                "Unexpected error. Found %d latest versions of %s",
                CollectionUtils.size(targetTrackedObjectsResult),
                newCpiObjectId
            ));
            return false;
        } else if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            //if version is equal, then such object is already exists
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Compared with the source version, not a prev one: the target must already hold the
            // exact iflow version whose configuration is transported. Source 1.0.5 against target
            // 1.0.5 proceeds, while source 1.0.6 against target 1.0.5 is skipped with advice to
            // run a full transport.
            int comparisonResult = versionNumberComparator.compare(sourceTrackedObject.getVersion(), targetTrackedObject.getVersion());
            if (comparisonResult == 0) {
                // add information about object that exists on target system but should be considered as prev object for this transport process
                // for transports with transport type == CPI_IFLOW_CONFIGURATION
                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                return true;
            } else {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(String.format(
                    "Version of the source IFlow (%s) should be equal to the version of the existing IFlow (%s) because current transport " +
                        "has been created only for IFlow configuration. " +
                        "To process the full transport revert the ticket back to Development stage and process 'Start Transport' operation.",
                    sourceTrackedObject.getVersion(),
                    targetTrackedObject.getVersion()
                ));
                return false;
            }
        } else { //Prev IFlow objects doesnt exist on Target system
            // Configuration cannot be applied to an iflow the target does not have, so the item is
            // skipped.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                "Target IFlow is not found. It's required for transports created with importing only IFlow configuration option"
            );
            return false;
        }
    }

    /**
     * Compares the configuration tracked object id recorded for the source iflow at the start of
     * the process with the one the facade returns now; a different id means the configuration
     * object changed during the initial synchronization, so the item is skipped and the user is
     * pointed to Compare. Callers only reach this with a non-null recorded id.
     */
    private boolean validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
        TrackedObject sourceTrackedObject,
        ObjectTransportContext objectTransportContext,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
    ) {
        TrackedObject trackedObjectIFlowConfiguration = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(
            sourceTrackedObject, false
        );
        if (!iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization.equals(trackedObjectIFlowConfiguration.getId())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                "IFlow configuration tracked object related to this IFlow was updated during " +
                    "the initial synchronization. " +
                    "Click 'Compare' button to check if it has the expected state"
            );
            return false;
        }
        return true;
    }

    /**
     * Finds the latest, released, non-deleted tracked objects of one type and technical name on
     * the target agent, optionally within one package. Callers act on the size of the result: zero
     * means not on the target, one is compared, more than one is an error.
     */
    private List<TrackedObject> searchTargetTrackedObject(
        Agent targetAgent,
        String newCpiObjectId,
        TrackedObjectType objectType,
        String targetPackageName
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(targetAgent.getOrganizationId());
        trackedObjectSearchCriteria.setIsReleasedVersions(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(targetAgent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(newCpiObjectId));
        if (targetPackageName != null) {
            trackedObjectSearchCriteria.setSwcNames(Collections.singletonList(targetPackageName));
        }

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * Creates or updates a package on the target. Metadata comes from the live prev package and
     * tags from the prev tracked object; an existing target package is updated after its id is
     * saved for rollback, otherwise a new one is created. The package is then read back; on update
     * its documents are deleted and their ids kept on the target item, the prev package's
     * documents are uploaded and custom tags added. Lock conflicts have their own handler,
     * everything else the default one.
     */
    private void transportPackage(
        Agent prevAgent,
        Agent targetAgent,
        TransportProcess transportProcess,
        TransportItem targetTransportItem,
        String newPackageTechnicalName,
        String newPackageDisplayedName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            boolean updatePackageOperation = false;
            TrackedObject prevPackage = objectTransportContext.getPrevTrackedObject();
            String packageTechnicalName = prevPackage.getName();
            // Read from the prev system by the prev object's name, since short description, vendor
            // and version are copied from the live package.
            IntegrationPackage prevIntegrationPackage = getIntegrationPackageIfExists(prevAgent, packageTechnicalName);

            // Throws inside the try, so a missing prev package ends in the default exception
            // handler instead of escaping the method.
            Assert.notNull(prevIntegrationPackage, "Unexpected state: prev package not found!");

            IntegrationPackage targetIntegrationPackage = getIntegrationPackageIfExists(targetAgent, newPackageTechnicalName);

            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(newPackageTechnicalName);
            createOrUpdatePackageRequest.setDisplayName(newPackageDisplayedName);
            createOrUpdatePackageRequest.setShortDescription(prevIntegrationPackage.getShortDescription());
            createOrUpdatePackageRequest.setVendor(prevIntegrationPackage.getVendor());
            createOrUpdatePackageRequest.setVersion(prevIntegrationPackage.getVersion());
            enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
                createOrUpdatePackageRequest,
                prevPackage,
                batchMode
            );

            if (targetIntegrationPackage != null) {
                // The rollback id must be saved before the update overwrites the package, so the
                // state before the import can be restored.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem, targetAgent, newPackageTechnicalName, TrackedObjectType.PACKAGE, batchMode
                );
                integrationPackageClient.updateIntegrationPackage(
                    requestContextCreationService.createRequestContext(targetAgent),
                    targetIntegrationPackage.getExternalId(),
                    createOrUpdatePackageRequest
                );
                updatePackageOperation = true;
            } else {
                // No rollback id is saved on creation, as there was no target package to restore.
                integrationPackageClient.createIntegrationPackage(
                    requestContextCreationService.createRequestContext(targetAgent),
                    createOrUpdatePackageRequest
                );
            }
            // Read back after either call: a created package is only known by name until then, and
            // a null result turns a silent failure into an error.
            targetIntegrationPackage = getIntegrationPackageIfExists(targetAgent, newPackageTechnicalName);
            if (targetIntegrationPackage == null) {
                throw new ApplicationException(String.format(
                    "Cannot create package %s",
                    newPackageTechnicalName
                ));
            }

            // Only an updated package can hold earlier documents; they are deleted before upload
            // so the target ends with the prev package's documents, and their tracked object ids
            // are kept on the target item for rollback.
            if (updatePackageOperation) {
                List<TrackedObject> documentsOfTargetPackage = retrieveDocumentsFromPackageTechnicalName(
                    targetIntegrationPackage.getTechnicalName(),
                    targetAgent,
                    batchMode
                );

                if (CollectionUtils.isNotEmpty(documentsOfTargetPackage)) {
                    executeDocumentDeletionToTargetPackage(
                        documentsOfTargetPackage,
                        targetAgent,
                        transportProcess
                    );
                    targetTransportItem.getDeserializedAdditionalData().setCpiDocumentTrackedObjectIdsBeforeImport(
                        documentsOfTargetPackage.stream()
                            .map(AbstractEntity::getId)
                            .collect(Collectors.toList())
                    );
                    // Serializing writes the changed additional data into the item before the DAO
                    // update further down persists it.
                    targetTransportItem.serializeAdditionalData();
                }
            }

            // Documents are taken from the prev package tracked object, then uploaded using the
            // latest non-deleted versions of those tracked objects in the target agent's
            // organization.
            List<TrackedObject> documentsOfSourcePackage = getDocumentsOfPackage(prevPackage, batchMode);
            if (CollectionUtils.isNotEmpty(documentsOfSourcePackage)) {
                uploadDocumentsToTargetPackage(
                    targetIntegrationPackage,
                    buildDocumentsSearchCriteriaForImport(documentsOfSourcePackage, targetAgent),
                    transportProcess,
                    targetAgent,
                    batchMode
                );
            }

            // Custom tags are added whenever the prev package recorded a tag list; an empty list
            // is not null, so it is still passed on.
            if (Optional.ofNullable(prevPackage.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
                addCustomTagsToTargetPackage(
                    prevPackage.getDeserializedAdditionalData().getCustomTags(),
                    targetIntegrationPackage,
                    transportProcess,
                    targetAgent
                );
            }

            // The target item is persisted with SYNCHRONIZATION_REQUIRED and with the modification
            // date and technical name read back from the target.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(targetIntegrationPackage.getModificationDate());
            targetTransportItem.setObjectName(targetIntegrationPackage.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            // For a package, the transported object's name and its package name are both the new
            // package technical name.
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newPackageTechnicalName,
                newPackageTechnicalName,
                TrackedObjectType.PACKAGE
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handlePackageException(
                    cpiEntityIsLockedException,
                    objectTransportContext,
                    newPackageTechnicalName
            );
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Criteria for the latest non-deleted versions of the given documents, scoped to the target
     * agent's organization.
     */
    private TrackedObjectSearchCriteria buildDocumentsSearchCriteriaForImport(List<TrackedObject> persistedDocuments, Agent targetAgent) {
        return TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isDeleted(false)
            .isLastObjects(true)
            .trackedObjectIds(persistedDocuments.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
            .build();
    }

    /**
     * Imports one iflow: unless validation found the same version already on the target,
     * createIFlow writes the prev iflow's bundle, renamed where needed, into the target package.
     * Configuration is applied in both cases, deployment is triggered if needed, and the target
     * item and context are updated from the created iflow or the applied configuration.
     */
    private void transportCpiIFlow(
        Agent sourceAgent,
        Agent prevAgent, Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId,
        String newIFlowName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode,
        String ticketInfo
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject sourceIFlow = objectTransportContext.getSourceTrackedObject();
            TrackedObject prevIFlow = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            CpiIntegrationObjectData createdIFlow = null;

            // Loaded before any write, so a failure to obtain the configuration leaves the target
            // untouched.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                sourceIFlow,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
            );

            // OBJECT_ALREADY_EXISTS comes from validation when versions match; the content is then
            // not rewritten and createdIFlow stays null.
            if (!TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                createdIFlow = createIFlow(
                    prevAgent,
                    targetAgent,
                    prevPackage,
                    targetPackage,
                    prevIFlow,
                    newIFlowId,
                    newIFlowName,
                    targetLandscapeItem,
                    prevLandscapeItem,
                    targetTransportItem,
                    landscape,
                    sourceTransportItem.getTrackedObject(),
                    batchMode,
                    ticketInfo
                );
            }

            // True only when configuration differing from the target's was uploaded.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                currentTransportConfiguration,
                sourceAgent,
                targetAgent,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                targetTransportItem,
                newIFlowId,
                sourceIFlow,
                targetRequestContext,
                batchMode
            );

            // Receives both the created iflow and the configuration flag so the deployment
            // decision can take either change into account.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                targetPackage,
                targetLandscapeItem,
                targetTransportItem,
                targetRequestContext,
                createdIFlow,
                iFlowConfigurationApplied
            );

            objectTransportContext.setDeploymentTriggered(deploymentTriggered);
            updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                targetPackage, targetTransportItem, newIFlowId, objectTransportContext, createdIFlow, iFlowConfigurationApplied
            );

        } catch (CpiEntityIsLockedException cpiEntityScopedLockException) {
            // Lock failures are reported against the target package and the new iflow id.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(
                    cpiEntityScopedLockException,
                    objectTransportContext,
                    targetPackage.getTechnicalName(),
                    newIFlowId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one value mapping. Script collections, function libraries and message mappings
     * follow the same steps: read the prev object's archived bundle from the blob store, require
     * the artifact on the prev system for its description, rename inside the bundle when the id
     * changes, then update the existing target artifact, saving its id for rollback and passing
     * the ticket comment, or create a new one, read it back, deploy if the target landscape item
     * asks for it, and persist the outcome.
     */
    private void transportValueMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newValueMappingId,
        String newValueMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevValueMapping = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // The bundle comes from the archive id stored on the prev tracked object, not from a
            // download off the prev system.
            BlobStoreEntry valueMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevValueMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevValueMapping.getOrganizationId(),
                false
            );
            byte[] model = valueMappingBlobStoreEntry.getDecompressedPayload();

            String prevValueMappingId = prevValueMapping.getName();
            // The prev artifact must still exist on the prev system; only its description is used
            // from it.
            CpiIntegrationObjectData prevValueMappingData = getArtifactData(
                prevAgent,
                prevPackage,
                prevValueMappingId,
                TrackedObjectType.VALUE_MAPPING
            );
            Assert.notNull(prevValueMappingData, "Couldn't find prev value mapping" + prevValueMappingId);

            // Null here means the value mapping does not yet exist in the target package and is
            // created below.
            CpiIntegrationObjectData newValueMappingData = getArtifactData(
                targetAgent,
                targetPackage,
                newValueMappingId,
                TrackedObjectType.VALUE_MAPPING
            );

            ValueMappingModel valueMappingModel = ValueMappingModel.create(prevValueMappingId, model);

            // Renaming rewrites ids and names inside the bundle only when the landscape mapped the
            // id to something new; an identical id keeps the bundle as archived.
            if (!prevValueMappingId.equals(newValueMappingId)) {
                valueMappingModel.replacePartsOfValueMappingIfNeeds(prevValueMappingId, newValueMappingId, newValueMappingName);
            }

            if (newValueMappingData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newValueMappingId,
                    TrackedObjectType.VALUE_MAPPING,
                    batchMode
                );
                // Updates address the existing artifact by its target external id and carry the
                // ticket text as a comment; the create request below has no comment.
                UpdateValueMappingRequest updateValueMappingRequest = UpdateValueMappingRequest.builder()
                    .id(newValueMappingData.getExternalId())
                    .name(newValueMappingName)
                    .description(prevValueMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .comment(ticketInfo)
                    .bundledModel(valueMappingModel.getBundledModel())
                    .build();
                cpiValueMappingClient.updateValueMapping(targetRequestContext, updateValueMappingRequest);
            } else {
                CreateValueMappingRequest createValueMappingRequest = CreateValueMappingRequest.builder()
                    .id(newValueMappingId)
                    .name(newValueMappingName)
                    .description(prevValueMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .bundledModel(valueMappingModel.getBundledModel())
                    .build();

                cpiValueMappingClient.createValueMapping(targetRequestContext, createValueMappingRequest);
            }
            // Read back after either call to get the external id needed for deployment and the
            // modification date stored on the item; null becomes an error.
            newValueMappingData = getArtifactData(targetAgent, targetPackage, newValueMappingId, TrackedObjectType.VALUE_MAPPING);
            if (newValueMappingData == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find value mapping %s",
                    newValueMappingId
                ));
            }

            // Deployment depends only on the target landscape item's setting, not on whether the
            // artifact content changed.
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiValueMappingClient.deployValueMapping(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newValueMappingData.getExternalId()
                );
            }

            // The target item is persisted before the context is marked, so a persistence failure
            // leaves the context status for the default handler to set.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newValueMappingData.getModificationDate());
            targetTransportItem.setObjectName(newValueMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newValueMappingId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.VALUE_MAPPING
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(
                    cpiEntityIsLockedException,
                    objectTransportContext,
                    targetPackage.getTechnicalName(),
                    newValueMappingId
            );
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one script collection with the same steps as transportValueMapping; its deploy call
     * also passes the artifact's technical name.
     */
    private void transportScriptCollection(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newScriptCollectionId,
        String newScriptCollectionName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevScriptCollection = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry scriptCollectionBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevScriptCollection.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevScriptCollection.getOrganizationId(),
                false
            );
            byte[] model = scriptCollectionBlobStoreEntry.getDecompressedPayload();

            String prevScriptCollectionId = prevScriptCollection.getName();
            CpiIntegrationObjectData prevScriptCollectionData = getArtifactData(
                prevAgent,
                prevPackage,
                prevScriptCollectionId,
                TrackedObjectType.SCRIPT_COLLECTION
            );
            Assert.notNull(prevScriptCollectionData, "Couldn't find prev script collection" + prevScriptCollectionId);

            CpiIntegrationObjectData newScriptCollectionData = getArtifactData(
                targetAgent,
                targetPackage,
                newScriptCollectionId,
                TrackedObjectType.SCRIPT_COLLECTION
            );

            // The model is opened under the prev id, the name the bundle was archived with, before
            // any renaming.
            ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(prevScriptCollectionId, model);

            if (!prevScriptCollectionId.equals(newScriptCollectionId)) {
                scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(
                    prevScriptCollectionId,
                    newScriptCollectionId,
                    newScriptCollectionName
                );
            }

            if (newScriptCollectionData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newScriptCollectionId,
                    TrackedObjectType.SCRIPT_COLLECTION,
                    batchMode
                );
                UpdateScriptCollectionRequest updateScriptCollectionRequest = UpdateScriptCollectionRequest.builder()
                    .id(newScriptCollectionData.getExternalId())
                    .name(newScriptCollectionName)
                    .description(prevScriptCollectionData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .comment(ticketInfo)
                    .bundledModel(scriptCollectionModel.getBundledModel())
                    .build();
                cpiScriptCollectionClient.updateScriptCollection(targetRequestContext, updateScriptCollectionRequest);
            } else {
                CreateScriptCollectionRequest createScriptCollectionRequest = CreateScriptCollectionRequest.builder()
                    .id(newScriptCollectionId)
                    .name(newScriptCollectionName)
                    .description(prevScriptCollectionData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .bundledModel(scriptCollectionModel.getBundledModel())
                    .build();

                cpiScriptCollectionClient.createScriptCollection(targetRequestContext, createScriptCollectionRequest);
            }
            newScriptCollectionData = getArtifactData(targetAgent, targetPackage, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);
            if (newScriptCollectionData == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find script collection %s",
                    newScriptCollectionId
                ));
            }

            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiScriptCollectionClient.deployScriptCollection(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newScriptCollectionData.getExternalId(),
                    newScriptCollectionData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newScriptCollectionData.getModificationDate());
            targetTransportItem.setObjectName(newScriptCollectionData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newScriptCollectionId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.SCRIPT_COLLECTION
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(
                    cpiEntityIsLockedException,
                    objectTransportContext,
                    targetPackage.getTechnicalName(),
                    newScriptCollectionId
            );
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one binary partner directory parameter. The tracked object name encodes the partner
     * id and parameter id, which the utility splits for both the prev and the new name. The prev
     * parameter must exist on the prev system; whether the target one exists decides between
     * update, after saving its id for rollback, and create. The payload comes from the prev
     * tracked object's stored blob and may be rewritten by landscape rules.
     */
    private void transportBinaryParameter(
        TransportProcess transportProcess,
        Agent prevAgent,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newBinaryParamName,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            TrackedObject prevBinaryParam = objectTransportContext.getPrevTrackedObject();
            String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(prevBinaryParam.getName());
            String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(prevBinaryParam.getName());

            Optional<PartnerDirectoryParameter> prevBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(
                paramId,
                pid,
                prevAgent
            );

            // Assert.isTrue throws inside the try, so a missing prev parameter is reported through
            // the default handler.
            Assert.isTrue(prevBinaryParameter.isPresent(), "Couldn't find prev binary parameter" + prevBinaryParam.getName());

            String targetParamId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(newBinaryParamName);
            String targetPid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(newBinaryParamName);

            Optional<PartnerDirectoryParameter> targetBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(
                targetParamId,
                targetPid,
                targetAgent
            );

            // Stored payload of the prev tracked object, read by payload id and organization.
            BlobStoreEntry binaryParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevBinaryParam.getPayloadId(),
                prevBinaryParam.getOrganizationId(),
                false
            );

            byte[] payload = retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(
                paramId, prevBinaryParam, binaryParamBlobStoreEntry, landscape
            );

            // The facade builds the target request from the target ids, the prepared payload, the
            // prev tracked object and the target agent id.
            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest =
                partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
                    targetParamId,
                    targetPid,
                    payload,
                    prevBinaryParam,
                    targetAgent.getId()
                );

            PartnerDirectoryParameter newBinaryParameter;
            if (targetBinaryParameter.isPresent()) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem, targetAgent, newBinaryParamName, TrackedObjectType.BINARY_PARAMETER, batchMode
                );
                // The creator of the transport process is passed as the acting user on both update
                // and create.
                newBinaryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            } else {
                newBinaryParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            }
            if (newBinaryParameter == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find binary param %s",
                    newBinaryParamName
                ));
            }

            // The item name is rebuilt from the pid and id the target returned rather than copied
            // from newBinaryParamName.
            String transportItemName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(
                newBinaryParameter.getPid(),
                newBinaryParameter.getId()
            );
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newBinaryParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                transportItemName,
                TrackedObjectType.BINARY_PARAMETER
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one string partner directory parameter with the same steps as
     * transportBinaryParameter; only payload preparation differs, as content type plays no part
     * and only InboundConversionEndpoint values are rewritten.
     */
    private void transportStringParameter(
        TransportProcess transportProcess,
        Agent prevAgent,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newStringParamName,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            TrackedObject prevStringParam = objectTransportContext.getPrevTrackedObject();
            String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(prevStringParam.getName());
            String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(prevStringParam.getName());

            Optional<PartnerDirectoryParameter> prevStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(
                paramId,
                pid,
                prevAgent
            );

            Assert.isTrue(prevStringParameter.isPresent(), "Couldn't find prev string parameter" + prevStringParam.getName());

            String targetParamId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(newStringParamName);
            String targetPid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(newStringParamName);

            Optional<PartnerDirectoryParameter> targetStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(
                targetParamId,
                targetPid,
                targetAgent
            );

            BlobStoreEntry stringParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevStringParam.getPayloadId(),
                prevStringParam.getOrganizationId(),
                false
            );

            byte[] payload = retrieveStringParameterPayloadUsingParamIdCriteria(
                paramId, stringParamBlobStoreEntry, landscape
            );

            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest =
                partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
                    targetParamId,
                    targetPid,
                    payload,
                    prevStringParam,
                    targetAgent.getId()
                );

            PartnerDirectoryParameter newStringParameter;
            if (targetStringParameter.isPresent()) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem, targetAgent, newStringParamName, TrackedObjectType.STRING_PARAMETER, batchMode
                );
                newStringParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            } else {
                newStringParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            }
            if (newStringParameter == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find string param %s",
                    newStringParamName
                ));
            }

            String transportItemName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(
                newStringParameter.getPid(),
                newStringParameter.getId()
            );
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newStringParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                transportItemName,
                TrackedObjectType.STRING_PARAMETER
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one security content object of the given type. It requires a stored credential for
     * the source object, builds the request from that credential and the source object's JSON
     * payload, and chooses update or create from whether the target agent's tracked objects hold
     * the object, not from a live lookup. The credential id is kept on the target item.
     */
    private void transportSecurityContentObject(
        TrackedObjectType objectType,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newSecurityContentObjectName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            SecurityContentCredential sourceSecurityContentCredential =
                securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
            // Same absence handling as during validation; the method then returns, leaving
            // whatever status the handler set.
            if (sourceSecurityContentCredential == null) {
                handleSecurityContentCredentialAbsence(
                    targetTransportItem,
                    objectTransportContext,
                    objectType,
                    sourceTrackedObject.getName()
                );
                return;
            }

            // Unlike the other types, the payload is read from the source tracked object rather
            // than the prev one.
            BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(sourceTrackedObject.getPayloadId(), batchMode);
            // The stringified payload is parsed as a JSON object and passed to the request factory
            // alongside the stored credential.
            JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());

            // A null result means the target agent has no tracked object of this name and type, so
            // a new object is created below.
            TrackedObject targetTrackedObject = trackedObjectsServiceFacade.getLastVersionOfObjectByNameTypeAndAgentId(
                newSecurityContentObjectName,
                objectType,
                targetAgent.getId(),
                targetAgent.getOrganizationId(),
                true,
                batchMode
            );

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            SecurityContentRequest securityContentRequest =
                SecurityContentRequestFactory.createSecurityContentRequest(
                    objectType,
                    newSecurityContentObjectName,
                    sourceSecurityContentCredential,
                    jsonObject
                );

            SecurityContent newSecurityContentObject = null;
            if (targetTrackedObject != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newSecurityContentObjectName,
                    objectType,
                    batchMode);

                newSecurityContentObject = securityContentObjectsServiceFacade
                    .updateSecurityContentObject(
                        targetRequestContext,
                        securityContentRequest,
                        objectType
                    );
            } else {
                newSecurityContentObject = securityContentObjectsServiceFacade
                    .createSecurityContentObject(
                        targetRequestContext,
                        securityContentRequest,
                        objectType
                    );
            }

            if (newSecurityContentObject == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find newSecurityContentObject %s",
                    newSecurityContentObjectName
                ));
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            // The deployment timestamp returned by the target serves as the item's modification
            // date.
            targetTransportItem.setObjectModificationDate(newSecurityContentObject.getDeployedOn());
            targetTransportItem.setObjectName(newSecurityContentObjectName);
            targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(
                sourceSecurityContentCredential.getId()
            );
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newSecurityContentObjectName,
                objectType
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one function library with the steps of transportValueMapping. Updates go through the
     * runtime artifact client, while creation and deployment use the function libraries client.
     */
    private void transportFunctionLibraries(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newFunctionLibrariesId,
        String newFunctionLibrariesName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevFunctionLibraries = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry functionLibrariesBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevFunctionLibraries.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevFunctionLibraries.getOrganizationId(),
                false
            );
            byte[] model = functionLibrariesBlobStoreEntry.getDecompressedPayload();

            String prevFunctionLibrariesId = prevFunctionLibraries.getName();
            CpiIntegrationObjectData prevFunctionLibrariesData = getArtifactData(
                prevAgent,
                prevPackage,
                prevFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );
            Assert.notNull(prevFunctionLibrariesData, "Couldn't find prev function libraries" + prevFunctionLibrariesId);

            CpiIntegrationObjectData newFunctionLibrariesData = getArtifactData(
                targetAgent,
                targetPackage,
                newFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );

            CpiFunctionLibrariesModel functionLibrariesModel = CpiFunctionLibrariesModel.create(
                prevFunctionLibrariesId,
                model
            );

            if (!prevFunctionLibrariesId.equals(newFunctionLibrariesId)) {
                functionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                    prevFunctionLibrariesId,
                    newFunctionLibrariesId,
                    newFunctionLibrariesName
                );
            }

            if (newFunctionLibrariesData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem,
                    targetAgent,
                    newFunctionLibrariesId,
                    TrackedObjectType.CPI_FUNCTION_LIBRARIES,
                    batchMode
                );
                UpdateFunctionLibrariesRequest updateFunctionLibrariesRequest = UpdateFunctionLibrariesRequest.builder()
                    .id(newFunctionLibrariesData.getExternalId())
                    .name(newFunctionLibrariesName)
                    .description(prevFunctionLibrariesData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .comment(ticketInfo)
                    .bundledModel(functionLibrariesModel.getBundledModel())
                    .build();
                cpiRuntimeArtifactClient.updateArtifact(targetRequestContext, updateFunctionLibrariesRequest);
            } else {
                CreateFunctionLibrariesRequest createFunctionLibrariesRequest = CreateFunctionLibrariesRequest.builder()
                    .id(newFunctionLibrariesId)
                    .name(newFunctionLibrariesName)
                    .description(prevFunctionLibrariesData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .bundledModel(functionLibrariesModel.getBundledModel())
                    .build();

                cpiFunctionLibrariesClient.createFunctionLibraries(targetRequestContext, createFunctionLibrariesRequest);
            }
            newFunctionLibrariesData = getArtifactData(
                targetAgent,
                targetPackage,
                newFunctionLibrariesId,
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            );
            if (newFunctionLibrariesData == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find function libraries collection %s",
                    newFunctionLibrariesId
                ));
            }

            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiFunctionLibrariesClient.deployFunctionLibraries(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newFunctionLibrariesData.getExternalId(),
                    newFunctionLibrariesData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newFunctionLibrariesData.getModificationDate());
            targetTransportItem.setObjectName(newFunctionLibrariesData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newFunctionLibrariesId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(
                    cpiEntityIsLockedException,
                    objectTransportContext,
                    targetPackage.getTechnicalName(),
                    newFunctionLibrariesId
            );
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Imports one message mapping with the steps of transportValueMapping, plus a single retry on
     * creation.
     */
    private void transportCpiMessageMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newCpiMessageMappingId,
        String newCpiMessageMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevCpiMessageMapping = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry cpiMessageMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevCpiMessageMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevCpiMessageMapping.getOrganizationId(),
                false
            );
            byte[] model = cpiMessageMappingBlobStoreEntry.getDecompressedPayload();

            String prevCpiMessageMappingId = prevCpiMessageMapping.getName();
            CpiIntegrationObjectData prevCpiMessageMappingData = getArtifactData(
                prevAgent,
                prevPackage,
                prevCpiMessageMappingId,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );
            Assert.notNull(prevCpiMessageMappingData, "Couldn't find prev cpi message mapping" + prevCpiMessageMappingId);

            CpiIntegrationObjectData newCpiMessageMappingData = getArtifactData(
                targetAgent,
                targetPackage,
                newCpiMessageMappingId,
                TrackedObjectType.CPI_MESSAGE_MAPPING
            );

            CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(prevCpiMessageMappingId, model);

            if (!prevCpiMessageMappingId.equals(newCpiMessageMappingId)) {
                cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                    prevCpiMessageMappingId,
                    newCpiMessageMappingId,
                    newCpiMessageMappingName
                );
            }

            if (newCpiMessageMappingData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                    targetTransportItem, targetAgent, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING, batchMode
                );
                UpdateMessageMappingRequest updateMessageMappingRequest = UpdateMessageMappingRequest.builder()
                    .id(newCpiMessageMappingData.getExternalId())
                    .name(newCpiMessageMappingName)
                    .description(prevCpiMessageMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .comment(ticketInfo)
                    .bundledModel(cpiMessageMappingModel.getBundledModel())
                    .build();
                cpiMessageMappingClient.updateMessageMapping(targetRequestContext, updateMessageMappingRequest);
            } else {
                CreateMessageMappingRequest createMessageMappingRequest = CreateMessageMappingRequest.builder()
                    .id(newCpiMessageMappingId)
                    .name(newCpiMessageMappingName)
                    .description(prevCpiMessageMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .bundledModel(cpiMessageMappingModel.getBundledModel())
                    .build();

                // Creation is retried once without the meta info file when the target rejects the
                // bundle with a message containing "meta info file not found"; the warning names
                // both agents' platform types and system ids. Any other error, or a failure of the
                // retry, propagates to the outer handlers. Updates have no retry.
                try {
                    cpiMessageMappingClient.createMessageMapping(targetRequestContext, createMessageMappingRequest);
                } catch (Exception ex) {
                    if (StringUtils.contains(ex.getMessage(), "meta info file not found")) {
                        log.warn(
                            "Meta info file not found exception occurred during transport the " +
                                "cpi message mapping with name: {} from {} agent: {} to {} agent: {}",
                            prevCpiMessageMappingId,
                            prevAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                            prevAgent.getSystemId(),
                            targetAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                            targetAgent.getSystemId()
                        );
                        // Removing the file changes the model, so the bundle is rebuilt into the
                        // same request before the second attempt.
                        cpiMessageMappingModel.deleteMetaInfoFile();
                        createMessageMappingRequest.setBundledModel(cpiMessageMappingModel.getBundledModel());
                        cpiMessageMappingClient.createMessageMapping(
                            targetRequestContext,
                            createMessageMappingRequest
                        );
                    } else {
                        throw ex;
                    }
                }
            }
            newCpiMessageMappingData = getArtifactData(targetAgent, targetPackage, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING);
            if (newCpiMessageMappingData == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find cpi message mapping %s",
                    newCpiMessageMappingId
                ));
            }

            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiMessageMappingClient.deployMessageMapping(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newCpiMessageMappingData.getExternalId()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newCpiMessageMappingData.getModificationDate());
            targetTransportItem.setObjectName(newCpiMessageMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newCpiMessageMappingId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.CPI_MESSAGE_MAPPING
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(
                    cpiEntityIsLockedException,
                    objectTransportContext,
                    targetPackage.getTechnicalName(),
                    newCpiMessageMappingId
            );
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Writes the prev iflow's archived bundle into the target package and returns the target's
     * data for it. It needs the prev iflow on the prev system for its description, gathers the
     * source iflow's first-level child objects of external resource types, and rewrites the
     * bundle: fully when the iflow id changes, or only the manifest resource information when the
     * id is kept but external resources exist. An existing target iflow is updated after saving
     * its id for rollback, otherwise created.
     */
    private CpiIntegrationObjectData createIFlow(Agent prevAgent, Agent targetAgent, IntegrationPackage prevPackage,
                                                 IntegrationPackage targetPackage, TrackedObject prevIFlow,
                                                 String newIFlowId, String newIFlowName,
                                                 LandscapeItem targetLandscapeItem, LandscapeItem prevLandscapeItem, TransportItem targetTransportItem,
                                                 Landscape landscape, TrackedObject sourceTrackedObject, boolean batchMode, String ticketInfo
    ) {
        String prevIFlowId = prevIFlow.getName();
        // Unlike the reads for the other artifact types, this one honours batchMode.
        BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            prevIFlow.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
            prevIFlow.getOrganizationId(),
            batchMode
        );

        byte[] bundledModel = cpiArtifactBlobStoreEntry.getDecompressedPayload();

        CpiIntegrationObjectData prevIflowData = getArtifactData(prevAgent, prevPackage, prevIFlowId, TrackedObjectType.CPI_IFLOW);
        Assert.notNull(prevIflowData, "Couldn't find prev integration flow " + prevIFlowId);

        CpiIntegrationObjectData newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        // Child objects come from the source iflow, not the prev one, filtered to external
        // resource types; their reference information is mapped between the prev and target
        // landscape items.
        List<TrackedObject> externalResourcesFromSourceIFlow = trackedObjectsServiceFacade.getChildObjects1stLevel(
            sourceTrackedObject.getAgentId(),
            sourceTrackedObject.getId(),
            sourceTrackedObject.getOrganizationId(),
            batchMode
        ).stream()
            .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
            .collect(Collectors.toList());

        IFlowModel iFlowModel = IFlowModel.create(prevIFlowId, bundledModel);

        // A changed id needs a full replacement pass over the model; an unchanged id still needs
        // the manifest's resource references updated when external resources exist, otherwise the
        // bundle is sent as archived.
        if (!prevIFlowId.equals(newIFlowId)) {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(
                sourceTrackedObject.getPayloadId(), sourceTrackedObject.getOrganizationId(), batchMode
            );
            // The parameters include the source payload's message flow to URL map, the landscape's
            // common name mapping rules, and two flags computed here: whether the target differs
            // from the landscape's source item, and whether the landscape is not binary.
            IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
                false,
                iFlowModel.getTechnicalName(),
                newIFlowId,
                newIFlowName,
                SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA,
                !targetLandscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId()),
                !landscape.isBinary(),
                landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                targetLandscapeItem
            );
            CpiObjectModelFactory.enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                parameters,
                externalResourcesFromSourceIFlow,
                landscape,
                targetLandscapeItem,
                prevLandscapeItem
            );
            IFlowModelParser.replacePartsOfIFlowIfNeeds(
                iFlowModel,
                parameters
            );
        } else {
            if (!externalResourcesFromSourceIFlow.isEmpty()) {
                IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters();
                CpiObjectModelFactory.enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                    parameters,
                    externalResourcesFromSourceIFlow,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                IFlowModelParser.replaceResourcesInfoInManifestIfNeeds(
                    iFlowModel,
                    parameters
                );
            }
        }

        // An existing target iflow is updated in place with the ticket text as comment; otherwise
        // a new one is created without a comment.
        if (newIflowData != null) {
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(
                targetTransportItem, targetAgent, newIFlowId, TrackedObjectType.CPI_IFLOW, batchMode
            );
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(newIflowData.getExternalId())
                .name(newIFlowName)
                .description(prevIflowData.getDescription())
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .bundledModel(iFlowModel.getBundledModel())
                .comment(ticketInfo)
                .build();
            cpiIntegrationFlowClient.updateIFlow(targetRequestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(newIFlowId)
                .name(newIFlowName)
                .description(prevIflowData.getDescription())
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .bundledModel(iFlowModel.getBundledModel())
                .build();
            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
        }
        // Read back so callers get the modification date and technical name the target actually
        // holds; a missing iflow throws.
        newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
        if (newIflowData == null) {
            throw new ApplicationException(String.format("Couldn't find integration flow %s", newIFlowId));
        }
        return newIflowData;
    }

    /**
     * Prepares and uploads the iflow's external configuration for the target. For a configuration
     * stored on the source item it first refreshes security content reference information for the
     * source and target items, then collects references not found on the target and saves them on
     * the target item. It records the configuration as a tracked object under the "SYSTEM" user
     * and uploads the target configuration only when it differs from the target iflow's current
     * one. Returns true only after an upload.
     */
    private boolean applyIFlowConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        Agent sourceAgent,
        Agent targetAgent,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId, TrackedObject sourceIFlow,
        RequestContext targetRequestContext,
        boolean batchMode
    ) {
        // With a single argument isNoneBlank is true for a non-blank id, so only configurations
        // stored for the source item get their references refreshed.
        if (StringUtils.isNoneBlank(sourceTransportItem.getStoredTransportConfigurationId())) {
            cpiIFlowTransportConfigurationService.enrichTransportConfigurationSecurityContentReferencesInfo(
                currentTransportConfiguration,
                landscape,
                sourceIFlow,
                Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                batchMode
            );
        }
        // The list obtained from the configuration is extended in place, so the configuration
        // object also carries the added entries.
        List<SecurityContentReference> notFoundSecurityContentReferences = currentTransportConfiguration.getLandscapeItemIdToNotFoundSecurityContentReferencesMap()
            .get(targetLandscapeItem.getId());
        List<SecurityContentReference> simpleSecurityContentReferences = currentTransportConfiguration.getSimpleSecurityContentReferences();
        SecurityContentReferenceStorage securityContentReferenceStorage = currentTransportConfiguration.getLandscapeItemIdToSecurityContentReferenceStorageMap()
            .get(targetLandscapeItem.getId());
        // With a reference storage for the target, each simple reference it cannot resolve is
        // appended to the not-found list.
        if (securityContentReferenceStorage != null) {
            notFoundSecurityContentReferences.addAll(
                cpiSecurityContentReferenceService.checkSecurityContentReferences(
                    simpleSecurityContentReferences,
                    securityContentReferenceStorage
                )
            );
        }

        // Set and serialized here; the caller persists the item afterwards through
        // updateTargetTransportItemAndTransportTrackedObjectsResultItem.
        targetTransportItem.getDeserializedAdditionalData().setNotFoundSecurityContentReferences(notFoundSecurityContentReferences);
        targetTransportItem.serializeAdditionalData();

        // External configurations as they apply to the target landscape item; an empty result
        // means nothing is uploaded and false is returned.
        List<CpiExternalConfiguration> cpiExternalConfigurations = CpiTransportConfigurationUtils.getCpiExternalConfigurations(
            targetLandscapeItem,
            currentTransportConfiguration
        );

        //Save source version of transport configuration
        cpiIFlowTransportConfigurationService.createTransportConfigurationTrackedObjectIfNecessary(
            sourceAgent.getOrganizationId(),
            "SYSTEM",
            landscape,
            sourceIFlow,
            currentTransportConfiguration.getTransportConfigurationData()
        );

        //uploading transport configuration
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurations)) {
            // Comparing with the target iflow first avoids an upload, and the true result, when
            // its configuration already matches.
            DiffReport diffReport = compareIFlowConfigurations(
                targetAgent,
                newIFlowId,
                cpiExternalConfigurations
            );
            if (diffReport.isDiffExists()) {
                integrationContentClient.uploadCpiExternalConfiguration(
                    targetRequestContext,
                    newIFlowId,
                    cpiExternalConfigurations
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Finalizes an iflow item. A created iflow sets SYNCHRONIZATION_REQUIRED plus the target's
     * date and name; configuration alone marks only the context as created, leaving the item
     * status from validation; with neither the context keeps its status. The item is persisted in
     * every case, which also saves additional data serialized in applyIFlowConfiguration, and the
     * transported object is recorded.
     */
    private void updateTargetTransportItemAndTransportTrackedObjectsResultItem(
        IntegrationPackage targetPackage,
        TransportItem targetTransportItem,
        String newIFlowId, ObjectTransportContext objectTransportContext,
        CpiIntegrationObjectData createdIFlow, boolean iFlowConfigurationApplied) {
        if (createdIFlow != null) {
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(createdIFlow.getModificationDate());
            targetTransportItem.setObjectName(createdIFlow.getTechnicalName());
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } else if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        transportDao.updateTransportItem(targetTransportItem);

        objectTransportContext.setTransportedObject(new TransportedCpiObject(
            newIFlowId,
            targetPackage.getTechnicalName(),
            TrackedObjectType.CPI_IFLOW
        ));
    }

    /**
     * Fetches the live package on the prev and on the target system, each under the name the
     * naming rules produce from the source package name for that landscape item; either side is
     * null when that package is absent.
     */
    private Pair<IntegrationPackage, IntegrationPackage> getPrevAndTargetPackage(
        Agent prevAgent,
        Agent targetAgent,
        String sourcePackageTechnicalName,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        Landscape landscape
    ) {
        IntegrationPackage prevIntegrationPackage = getIntegrationPackageIfExists(
            prevAgent,
            CpiTransportConfigurationUtils.createNewTechnicalName(sourcePackageTechnicalName, prevLandscapeItem, TrackedObjectType.PACKAGE, landscape)
        );
        IntegrationPackage targetIntegrationPackage = getIntegrationPackageIfExists(
            targetAgent,
            CpiTransportConfigurationUtils.createNewTechnicalName(
                sourcePackageTechnicalName,
                targetLandscapeItem,
                TrackedObjectType.PACKAGE,
                landscape
            )
        );

        return new ImmutablePair<>(prevIntegrationPackage, targetIntegrationPackage);
    }

    /**
     * Looks up the target tracked object for the new name and has the factory load its model from
     * the target system.
     */
    private Optional<CpiObjectModel> getExistingCpiObjectModel(
        TransportEntitiesContext transportEntitiesContext,
        String newCpiObjectId,
        boolean batchMode
    ) {
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newCpiObjectId, false, batchMode);

        return cpiObjectModelFactory.loadFromTargetSystem(transportEntitiesContext, targetTrackedObject, newCpiObjectId);
    }

    /**
     * Method object used by getIFlowBpmnPayload: invoke must run before the getters, which return
     * null until then. As a non-static inner class it uses the outer service's context factory.
     */
    private class GetTransportEntitiesContextAndNewIFlowMetadata {
        private String targetTransportItemId;
        private String organizationId;
        private TransportEntitiesContext transportEntitiesContext;
        private TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName;

        public GetTransportEntitiesContextAndNewIFlowMetadata(String targetTransportItemId, String organizationId) {
            this.targetTransportItemId = targetTransportItemId;
            this.organizationId = organizationId;
        }

        public TransportEntitiesContext getTransportEntitiesContext() {
            return transportEntitiesContext;
        }

        public TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName() {
            return newTechnicalNameAndNewDisplayedName;
        }

        /**
         * Throws ApplicationException when the target agent is not on CPI or the source object is
         * not an iflow, before any name is computed.
         */
        public GetTransportEntitiesContextAndNewIFlowMetadata invoke() {
            transportEntitiesContext = transportEntitiesContextFactory.create(targetTransportItemId, organizationId, false);
            if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
                throw new ApplicationException(String.format("CPI platform was expected but %s was received",
                    transportEntitiesContext.getTargetAgent().getPlatform()));
            }
            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            if (!TrackedObjectType.CPI_IFLOW.equals(sourceTrackedObject.getObjectType())) {
                throw new ApplicationException(String.format("CPI_IFLOW was expected but %s was received",
                    sourceTrackedObject.getObjectType()));
            }
            Landscape landscape = transportEntitiesContext.getLandscape();
            newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                landscape
            );
            return this;
        }
    }

    /**
     * True only when the parameter id is exactly "interfaceDetermination" and the tracked object
     * lists interface determination URLs to rewrite.
     */
    private boolean checkIfInterfaceDetermination(TrackedObject trackedObject, String paramId) {
        return CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls())
            && paramId.equals("interfaceDetermination");
    }

    /**
     * Exact, case-sensitive match on the parameter id.
     */
    private boolean checkIfInboundConversionEndpoint(String paramId) {
        return paramId.equals("InboundConversionEndpoint");
    }

    /**
     * Produces the binary payload for the target. Blobs whose content type is in
     * CONTENT_TYPES_WITHOUT_COMPRESSION are sent as stored and others are decompressed: a "zip"
     * parameter keeps its bytes, an "xml" one is inflated. An interface determination payload is
     * then rewritten by the landscape rules unless the landscape's iflow technical name rule is
     * NO_ACTION.
     */
    private byte[] retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(
        String paramId,
        TrackedObject previousTrackedObject,
        BlobStoreEntry blobStoreEntry,
        Landscape landscape
    ) {
        byte[] payload;
        if (CONTENT_TYPES_WITHOUT_COMPRESSION
            .contains(previousTrackedObject.getDeserializedAdditionalData().getContentType())) {
            payload = blobStoreEntry.getPayload();
        } else {
            payload = blobStoreEntry.getDecompressedPayload();
        }

        // Reads the landscape's technical name rule for iflows; a missing rule counts as not
        // NO_ACTION, so rewriting still applies.
        ParameterMappingRule parameterMappingRule = landscape
            .getDeserializedAdditionalData()
            .getCommonObjectNameMappingRules()
            .getObjectTypeToTechnicalNameMappingRuleMap()
            .get(TrackedObjectType.CPI_IFLOW);
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null &&
            parameterMappingRule.getRuleType() == RuleType.NO_ACTION;
        // Both the parameter id and the URLs recorded on the object must point to interface
        // determination; otherwise the payload is returned as read.
        if (checkIfInterfaceDetermination(previousTrackedObject, paramId) && !isIFlowTechnicalNameNoAction) {
            payload = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(
                landscape,
                payload,
                previousTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
            );
        }
        return payload;
    }

    /**
     * Produces the string payload for the target. An InboundConversionEndpoint value is mapped to
     * the target URL path, unless the iflow technical name rule is NO_ACTION; every other value is
     * the decompressed blob unchanged.
     */
    private byte[] retrieveStringParameterPayloadUsingParamIdCriteria(
        String paramId,
        BlobStoreEntry blobStoreEntry,
        Landscape landscape
    ) {
        byte[] payload;
        ParameterMappingRule parameterMappingRule = landscape
            .getDeserializedAdditionalData()
            .getCommonObjectNameMappingRules()
            .getObjectTypeToTechnicalNameMappingRuleMap()
            .get(TrackedObjectType.CPI_IFLOW);
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null
            && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;
        if (checkIfInboundConversionEndpoint(paramId) && !isIFlowTechnicalNameNoAction) {
            // The stored value is decoded as UTF-8 and handed to getTargetUrlPath with a null
            // second argument; its result, encoded again as UTF-8, replaces the payload entirely.
            String targetInboundConversionEndpointUrl = landscape.getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules()
                .getTargetUrlPath(new String(blobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8), null);
            payload = targetInboundConversionEndpointUrl.getBytes(StandardCharsets.UTF_8);
        } else {
            payload = blobStoreEntry.getDecompressedPayload();
        }
        return payload;
    }
}
