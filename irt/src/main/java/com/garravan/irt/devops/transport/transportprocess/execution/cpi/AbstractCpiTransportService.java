/*
 * Helpers that transport integration content (packages, integration flows, documents and custom
 * tags) to a target system; subclasses call them during a transport run. Each helper turns the
 * target Agent into a RequestContext through requestContextCreationService, then calls the
 * matching client, while stored state comes from trackedObjectDao and blobStoreEntryDao. The
 * document helpers work as a set: retrieveDocumentsFromPackageTechnicalName finds what the target
 * package currently holds, executeDocumentDeletionToTargetPackage removes those documents, and
 * uploadDocumentsToTargetPackage pushes the selected ones through the private uploadDocuments.
 * Short progress lines go to the TransportProcess passed in, and details go to the debug log.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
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
import com.garravan.integration.cpi.entity.cpi_api_package.document.AdditionalAttributes;
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileMetaData;
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileUploadRequest;
import com.garravan.integration.cpi.entity.cpi_api_package.document.UrlUploadRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.cpi.entity.tags.CustomTagsConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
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
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own: every field is final and set once in the constructor, so each
 * helper depends only on its arguments and on what the clients and DAOs return.
 */
public abstract class AbstractCpiTransportService extends AbstractTransportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractCpiTransportService.class);

    /**
     * Clients and facades for the target system are protected, so subclasses can call them
     * directly as well as through the helpers below.
     */
    protected final SecurityContentCredentialDao securityContentCredentialDao;
    protected final IntegrationContentClient integrationContentClient;
    protected final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    protected final CpiValueMappingClient cpiValueMappingClient;
    protected final CpiScriptCollectionClient cpiScriptCollectionClient;
    protected final CpiMessageMappingClient cpiMessageMappingClient;
    protected final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    protected final IntegrationPackageClient integrationPackageClient;
    protected final CpiClientsDecoratorFacade cpiClientsDecoratorFacade;
    protected final TargetTransportItemHandler targetTransportItemHandler;
    protected final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    protected final CustomTagsConfigurationClient customTagsConfigurationClient;
    protected final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;
    protected final RequestContextCreationService requestContextCreationService;
    protected final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    protected final SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade;

    /**
     * Type markers written into the upload requests; uploadDocuments picks URL or FILE from the
     * document's TrackedObjectType.
     */
    private static final String URL = "Url";
    private static final String FILE = "File";
    // maps the xpath of a tag in the stored package payload to the request property it fills
    private static final ImmutableMap<String, BiConsumer<String, CreateOrUpdatePackageRequest>> XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER = ImmutableMap.of(
        "/entry/content/m:properties/d:Products", (product, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setProduct(product),
        "/entry/content/m:properties/d:Industries", (industry, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setIndustry(industry),
        "/entry/content/m:properties/d:Keywords", (keyword, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setKeyword(keyword),
        "/entry/content/m:properties/d:LineOfBusiness", (lineOfBusiness, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setLineOfBusiness(lineOfBusiness),
        "/entry/content/m:properties/d:Countries", (country, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setCountry(country)
    );

    /**
     * Passes the shared mappers, DAOs and services to AbstractTransportService and keeps the
     * integration-specific clients for this class and its subclasses.
     */
    protected AbstractCpiTransportService(
        TicketMapper ticketMapper,
        TransportMapper transportMapper,
        TransportMapper batchTransportMapper,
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
        ObjectMapper jsonObjectMapper,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiValueMappingClient cpiValueMappingClient,
        CpiScriptCollectionClient cpiScriptCollectionClient,
        CpiMessageMappingClient cpiMessageMappingClient,
        CpiClientsDecoratorFacade cpiClientsDecoratorFacade,
        IntegrationPackageClient integrationPackageClient,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TargetTransportItemHandler targetTransportItemHandler,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade
    ) {
        // The superclass takes its arguments in its own order, which differs from this
        // constructor's parameter list (landscapeService and jsonObjectMapper come before the DAOs
        // here). Check the positions when adding or moving a parameter.
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            trackedObjectsServiceFacade,
            agentDao
        );
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.integrationContentClient = integrationContentClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiClientsDecoratorFacade = cpiClientsDecoratorFacade;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiValueMappingClient = cpiValueMappingClient;
        this.cpiScriptCollectionClient = cpiScriptCollectionClient;
        this.cpiMessageMappingClient = cpiMessageMappingClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.integrationPackageCustomTagsClient = integrationPackageCustomTagsClient;
        this.customTagsConfigurationClient = customTagsConfigurationClient;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
        this.securityContentObjectsServiceFacade = securityContentObjectsServiceFacade;
    }

    /**
     * Builds a diff between the external configuration the target flow has now and the
     * configuration about to be applied. Any RequestContext the caller already holds is not reused
     * here; a fresh one is created from targetAgent.
     */
    protected DiffReport compareIFlowConfigurations(
        Agent targetAgent,
        String newIFlowId,
        List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        List<CpiExternalConfiguration> existingCpiExternalConfigurations = integrationContentClient.getCpiExternalConfigurations(
            targetRequestContext,
            newIFlowId
        );
        try {
            // Both lists are written with the same pretty-printing writer, so their layout matches
            // and only content differences reach the comparison. The target's current list is
            // passed first and the incoming list second.
            ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
            byte[] existingVersion = objectWriter.writeValueAsBytes(existingCpiExternalConfigurations);
            byte[] newVersion = objectWriter.writeValueAsBytes(cpiExternalConfigurations);
            return trackedObjectsComparisonServiceFacade.compareAndBuildReport(existingVersion, newVersion, FileType.JSON);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Can't write IFlow configuration to byte array: ", ex);
        }
    }

    /**
     * Returns true only when a deploy call was made. The caller reports whether a flow was created
     * (createdIFlow non-null) or only had its configuration applied.
     */
    protected boolean deployIFlowIfNecessary(
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        RequestContext targetRequestContext,
        CpiIntegrationObjectData createdIFlow,
        boolean iFlowConfigurationApplied
    ) {
        // Nothing is deployed unless the target landscape item's additional data asks for
        // deployment after transport; in that case the result is false whatever else happened.
        if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            // A newly created flow takes priority and is deployed using its own external id and
            // technical name.
            if (createdIFlow != null) {
                cpiIntegrationFlowClient.deployIFlow(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    createdIFlow.getExternalId(),
                    createdIFlow.getTechnicalName()
                );
                return true;
            } else if (iFlowConfigurationApplied) {
                TrackedObject targetTrackedObject = targetTransportItem.getTrackedObject();
                cpiIntegrationFlowClient.deployIFlow(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    targetTrackedObject.getExternalId(),
                    targetTrackedObject.getName()
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Compares dot-separated versions segment by segment and returns a negative, zero or positive
     * value like compareTo. Example: "1.10" against "1.9" gives 1 = 1, then 10 > 9, so the result
     * is positive. "2" against "2.0.1" pads to 2.0.0, and 0 < 1 gives a negative result.
     */
    protected int compareVersions(String version1, String version2) {
        // Null is treated as an empty version, so split never sees null. An empty string splits
        // into one empty segment, which then falls back to string comparison: null against "1"
        // compares "" with "1" and is negative.
        if (version1 == null) {
            version1 = "";
        }
        if (version2 == null) {
            version2 = "";
        }

        List<String> version1List = new ArrayList<>(Arrays.asList(version1.split("\\.")));
        List<String> version2List = new ArrayList<>(Arrays.asList(version2.split("\\.")));
        // The shorter list is padded with "0" segments until both lists have the same length, so a
        // missing trailing segment counts as zero and "1.0" equals "1".
        if (version1List.size() < version2List.size()) {
            while (version1List.size() < version2List.size()) {
                version1List.add("0");
            }
        } else if (version2List.size() < version1List.size()) {
            while (version2List.size() < version1List.size()) {
                version2List.add("0");
            }
        }

        for (int i = 0; i < version1List.size(); i++) {
            int result;
            String stringValue1 = version1List.get(i);
            String stringValue2 = version2List.get(i);
            // When both segments pass NumberUtils.isNumber, they are compared as integers so that
            // "10" ranks above "9". Otherwise plain String order applies, and there "10" sorts
            // before "9".
            if (NumberUtils.isNumber(stringValue1) && NumberUtils.isNumber(stringValue2)) {
                Integer value1 = Integer.parseInt(stringValue1);
                Integer value2 = Integer.parseInt(stringValue2);
                result = value1.compareTo(value2);
            } else {
                result = stringValue1.compareTo(stringValue2);
            }
            // The first segment that differs decides the result; later segments are not looked at.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Finds an artifact of the given type inside a package by its technical name. The package's
     * artifacts come from cpiClientsDecoratorFacade, and null is returned when no artifact
     * matches.
     */
    protected CpiIntegrationObjectData getArtifactData(
        Agent agent,
        IntegrationPackage integrationPackage,
        String artifactTechnicalName,
        TrackedObjectType trackedObjectType
    ) {
        List<CpiIntegrationObjectData> artifactsInThePackage = cpiClientsDecoratorFacade.getArtifactsByPackage(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            trackedObjectType
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        // Linear scan with case-sensitive equals; if several artifacts share the name, the first
        // one in the returned list wins.
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        if (artifactCpiIntegrationObjectData != null) {
            return artifactCpiIntegrationObjectData;
        }
        return null;
    }

    /**
     * Looks a package up on the target by technical name through a filter expression. Returns null
     * when nothing is found, the package when exactly one matches, and throws when more than one
     * match.
     */
    protected IntegrationPackage getIntegrationPackageIfExists(Agent agent, String packageTechnicalName) {
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", packageTechnicalName)
        );
        // More than one hit means the name does not identify a single package, so the method
        // refuses to pick one and throws with the count and the name.
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        } else if (integrationPackagesSearchResult.size() > 1) {
            throw new ApplicationException(String.format(
                "Unexpected state: %d integration packages were found by name %s.",
                integrationPackagesSearchResult.size(),
                packageTechnicalName
            ));
        }
        return null;
    }

    /**
     * Deletes each given document from the target, logging a count first and then one progress
     * line per document. One request context is created up front and shared by all deletions.
     */
    protected void executeDocumentDeletionToTargetPackage(List<TrackedObject> documents, Agent targetAgent, TransportProcess transportProcess) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        transportProcess.logProgress(String.format("Deleting %d documents", documents.size()));
        documents.forEach(document -> {
            // The lower-cased type title is used only in the progress message.
            String trackedObjectType = document.getObjectType().getTitle().toLowerCase();
            transportProcess.logProgress(String.format("Deleting %s %s, version : %s", trackedObjectType, document.getDisplayedName(), document.getVersion()));
            // Deletion is addressed by the enum constant name of the object type and the
            // document's name, not by its displayed name or external id.
            cpiIntegrationDocumentClient.deleteDocument(targetRequestContext, document.getObjectType().name(), document.getName());
        });
    }

    /**
     * Returns the tracked documents that the stored target package with this technical name
     * currently holds, or an empty list when no such package is tracked for the agent.
     */
    protected List<TrackedObject> retrieveDocumentsFromPackageTechnicalName(String targetTechnicalName, Agent targetAgent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForTargetPackage = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .agentId(targetAgent.getId())
            .isLastObjects(true)
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .objectNames(Collections.singletonList(targetTechnicalName))
            .build();
        // The search is limited to the agent's organization and id, to PACKAGE objects with this
        // name, and to last versions only.
        List<TrackedObject> packagesOfTargetSystem = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteriaForTargetPackage, batchMode);

        if (packagesOfTargetSystem.isEmpty()) {
            log.debug("not available package persisted -- agent {},name {}", targetAgent.getSystemId(), targetTechnicalName);
            return Collections.emptyList();
        }

        // If several packages match, the first search result is used.
        List<TrackedObject> persistedDocuments = getDocumentsOfPackage(packagesOfTargetSystem.get(0), batchMode);
        // The child ids are searched again with isDeleted(false) and isLastObjects(true), so only
        // undeleted, last-version documents are returned.
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForPersistedDocuments = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isDeleted(false)
            .isLastObjects(true)
            .trackedObjectIds(persistedDocuments.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteriaForPersistedDocuments, batchMode);
    }

    /**
     * Copies the descriptive tags from the previous package's stored XML payload into the
     * create-or-update request before it is sent. The payload is loaded by its id, scoped to the
     * package's organization, and decompressed.
     */
    protected void enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(CreateOrUpdatePackageRequest createOrUpdatePackageRequest, TrackedObject prevPackage, boolean batchMode) {
        log.debug("start enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload technicalName : {}", createOrUpdatePackageRequest.getTechnicalName());
        BlobStoreEntry packagePayload = blobStoreEntryDao.getByIdAndOrganizationId(prevPackage.getPayloadId(), prevPackage.getOrganizationId(), batchMode);
        byte[] decompressedPayload = packagePayload.getDecompressedPayload();

        Document document = XMLUtils.parseDocument(decompressedPayload);

        // Each xpath in the map is evaluated on its own. A tag is copied only when exactly one
        // element matches, so an absent or repeated tag leaves that request property as it was.
        XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER.forEach((xpath, createOrUpdatePackageRequestPropertySetter) -> {
            List<Element> elements = XMLUtils.selectNodes(document, xpath);
            if (elements.size() != 1) {
                return;
            }
            createOrUpdatePackageRequestPropertySetter.accept(elements.get(0).getText(), createOrUpdatePackageRequest);
        });
    }

    /**
     * Documents are the stored children of the package's id whose type is FILE_DOCUMENT or
     * URL_DOCUMENT; other child types are not returned.
     */
    protected List<TrackedObject> getDocumentsOfPackage(TrackedObject prevPackage, boolean batchMode) {
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(Collections.singletonList(prevPackage.getId()), ImmutableList.of(TrackedObjectType.FILE_DOCUMENT, TrackedObjectType.URL_DOCUMENT), batchMode);
    }

    /**
     * Uploads each tracked document selected by the caller's criteria into the target package,
     * writing one progress line per document.
     */
    protected void uploadDocumentsToTargetPackage(IntegrationPackage targetIntegrationPackage,
                                                  TrackedObjectSearchCriteria trackedObjectSearchCriteria,
                                                  TransportProcess transportProcess,
                                                  Agent agent,
                                                  boolean batchMode) {
        log.debug("start uploadDocumentsToTargetPackage to package {}", targetIntegrationPackage.getDisplayedName());
        List<TrackedObject> documentsAsTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // With nothing to upload, the method returns before creating a request context and logs no
        // progress.
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documentsAsTrackedObjects in package {}", targetIntegrationPackage.getDisplayedName());
            return;
        }
        // One request context is created and reused for every upload in this call.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        transportProcess.logProgress(String.format("Uploading %d documents", documentsAsTrackedObjects.size()));
        documentsAsTrackedObjects.forEach(
            documentAsTrackedObject -> {
                String trackedObjectType = documentAsTrackedObject.getObjectType().getTitle().toLowerCase();
                transportProcess.logProgress(String.format("Uploading %s %s, version : %s", trackedObjectType, documentAsTrackedObject.getDisplayedName(), documentAsTrackedObject.getVersion()));
                uploadDocuments(targetIntegrationPackage, documentAsTrackedObject, targetRequestContext, batchMode);
            }
        );
    }

    /**
     * Makes the target package's custom tags match the source in three steps. First, tags
     * configured on the target but absent from the source are cleared on this package. Next,
     * source tags unknown to the target configuration are registered. Finally, every source tag is
     * written with its source value.
     */
    protected void addCustomTagsToTargetPackage(List<CustomTag> sourceSystemCustomTags, IntegrationPackage integrationPackage, TransportProcess transportProcess, Agent agent) {
        log.debug("start addCustomTagsToTargetPackage");
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        List<CustomTagsConfiguration> customTagsInTargetSystem = customTagsConfigurationClient.getCustomTagsConfiguration(targetRequestContext);
        // Step one compares names exactly; a target tag missing from the source has its value on
        // this package set to an empty string.
        customTagsInTargetSystem.forEach(existingCustomTag -> {
            Optional<CustomTag> tagToUpdate = sourceSystemCustomTags.stream()
                    .filter(customTagOfSourcePackage -> customTagOfSourcePackage.getName().equals(existingCustomTag.getTagName()))
                    .findFirst();
            if (!tagToUpdate.isPresent()) {
                transportProcess.logProgress(String.format("Proceed to empty tag %s in target system", existingCustomTag.getTagName()));
                log.debug("Proceed to empty custom tag {} that doesnt exist in source system", existingCustomTag.getTagName());
                integrationPackageCustomTagsClient.updateCustomTags(targetRequestContext, integrationPackage.getTechnicalName(), existingCustomTag.getTagName(), "");
            }
        });
        // Step two keeps only source tags whose names appear nowhere in the target configuration
        // fetched above.
        List<CustomTagsConfiguration> customTagsToBeAddedInTargetSystem = sourceSystemCustomTags.stream()
                .filter((customTagInSourceSystem) -> {
                    return customTagsInTargetSystem.stream()
                            .noneMatch(customTagInTargetSystem -> customTagInTargetSystem.getTagName().equals(customTagInSourceSystem.getName()));
                })
                .map((customTagInSourceSystem) -> {
                    // Because the filter kept only names absent from the target list, the
                    // isMandatory lookup finds no entry and falls back to false, so each new tag
                    // is registered as not mandatory.
                    return CustomTagsConfiguration.builder()
                            .tagName(customTagInSourceSystem.getName())
                            .isMandatory(customTagsInTargetSystem.stream()
                                    .filter((customTagConfiguration) -> customTagConfiguration.getTagName().equals(customTagInSourceSystem.getName()))
                                    .findFirst().orElse(CustomTagsConfiguration.builder().isMandatory(false).build())
                                    .isMandatory()
                            )
                            .build();
                }).collect(Collectors.toList());
        if (!customTagsToBeAddedInTargetSystem.isEmpty()) {
            transportProcess.logProgress(String.format("Proceed to create new %d tags globally", customTagsToBeAddedInTargetSystem.size()));
            log.debug("customTagsConfiguration is different in the target system, missing tags : {}", customTagsToBeAddedInTargetSystem);
            // New entries are appended to the fetched target list, and the whole list is sent, so
            // the call carries the existing configuration plus the new tags. Step one ran before
            // this append, so new tags were not cleared.
            customTagsInTargetSystem.addAll(customTagsToBeAddedInTargetSystem);
            customTagsConfigurationClient.createCustomTagsConfiguration(targetRequestContext, customTagsInTargetSystem);
        }
        // Step three runs after the registration, so every tag name being written is already in
        // the target configuration. For example, with source tags A and B and target tags B and C:
        // C is cleared, A is registered, then A and B are written.
        transportProcess.logProgress(String.format("Update %d tags", sourceSystemCustomTags.size()));
        sourceSystemCustomTags.forEach(customTag -> {
            transportProcess.logProgress(String.format("Update tag %s", customTag.getName()));
            log.debug("proceed to update custom tag {} with value {}", customTag.getName(), customTag.getValue());
            integrationPackageCustomTagsClient.updateCustomTags(targetRequestContext,
                    integrationPackage.getTechnicalName(),
                    customTag.getName(),
                    customTag.getValue()
            );
        });
    }

    /**
     * Records that a security content item can't be transported because no credential value is
     * stored for it. The item and context are marked as skipped rather than failed, and the
     * context's status is set to SKIPPED.
     */
    protected void handleSecurityContentCredentialAbsence(
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        String name
    ) {
        // Only the name goes into the message; objectType is used only for the
        // TransportedCpiObject below.
        String errorMessage = String.format(
            "%s doesn't have credential value stored in the Contoso tool",
            name
        );
        targetTransportItem.setErrorMessage(errorMessage);
        // The transport item is saved with its error before the context refers to it by id.
        transportDao.updateTransportItem(targetTransportItem);
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(new TransportedCpiObject(name, objectType));
        objectTransportContext.setErrorMessage(errorMessage);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
    }

    /**
     * Sends one stored document to the target package. URL documents are sent as a URL upload with
     * their link, and every other type is sent as a file upload built from the stored payload.
     */
    private void uploadDocuments(IntegrationPackage targetIntegrationPackage,
                                 TrackedObject documentAsTrackedObject,
                                 RequestContext targetRequestContext,
                                 boolean batchMode) {
        log.debug("start uploadDocuments documentName : {}", documentAsTrackedObject.getName());
        // Additional data is deserialized here for the URL and the file name, while descriptions
        // are read through getDeserializedAdditionalData.
        TrackedObject.AdditionalData additionalData = TrackedObject.deserializeAdditionalData(documentAsTrackedObject.getAdditionalData());
        // Only URL_DOCUMENT takes this branch; every other type, including FILE_DOCUMENT, goes to
        // the file branch.
        if (TrackedObjectType.URL_DOCUMENT.equals(documentAsTrackedObject.getObjectType())) {
            // The single stored URL is wrapped in a one-element list, the form
            // AdditionalAttributes takes.
            AdditionalAttributes additionalAttributes = AdditionalAttributes.builder()
                    .url(ImmutableList.of(additionalData.getUrl()))
                    .build();

            UrlUploadRequest urlUploadRequest = UrlUploadRequest.builder()
                    .type(URL)
                    .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
                    .artifactExternalId(documentAsTrackedObject.getExternalId())
                    .version(documentAsTrackedObject.getVersion())
                    .name(documentAsTrackedObject.getDisplayedName())
                    .description(additionalData.getDocumentDescription())
                    .additionalAttrs(additionalAttributes)
                    .build();

            cpiIntegrationDocumentClient.uploadUrl(
                    targetRequestContext,
                    targetIntegrationPackage.getExternalId(),
                    urlUploadRequest
            );
        } else {
            // The file payload is loaded by its id alone, with no organization check, and then
            // decompressed.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(documentAsTrackedObject.getPayloadId(), batchMode);
            byte[] file = blobStoreEntry.getDecompressedPayload();
            // ArrayUtils.isEmpty is true for both null and zero-length arrays; such a document is
            // skipped with only a debug line, so the caller's progress log still counts it as
            // uploaded.
            if (ArrayUtils.isEmpty(file)) {
                log.debug("file with empty content {}", additionalData.getFileName());
                return;
            }

            // The metadata carries the display name, version, external id and stored file name,
            // and is sent with the bytes in a single upload request.
            FileMetaData fileMetaData = FileMetaData.builder()
                    .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
                    .artifactExternalId(documentAsTrackedObject.getExternalId())
                    .version(documentAsTrackedObject.getVersion())
                    .name(documentAsTrackedObject.getDisplayedName())
                    .fileName(additionalData.getFileName())
                    .type(FILE)
                    .build();

            FileUploadRequest fileUploadRequest = FileUploadRequest.builder()
                    .file(file)
                    .fileMetaData(fileMetaData)
                    .build();

            cpiIntegrationDocumentClient.uploadFile(
                    targetRequestContext,
                    targetIntegrationPackage.getExternalId(),
                    fileUploadRequest
            );
        }
    }
}
