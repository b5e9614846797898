/*
 * Shared helpers for services that move CPI integration content (packages, their documents, custom
 * tags and integration flows) from a source system to a target system. Each helper that calls the
 * target first builds a RequestContext from the target Agent through requestContextCreationService
 * and reuses it for every call in that helper. Tracked-object records and blob payloads read
 * through the inherited DAOs supply the content to send, and TransportProcess.logProgress records
 * each step. No mutable state is held between calls: all fields are final collaborators set once
 * in the constructor.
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

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Abstract base: subclasses combine these protected helpers into a full transport run, and the
 * only private member, uploadDocuments, is reached through uploadDocumentsToTargetPackage.
 */
@Slf4j
public abstract class AbstractCpiTransportService extends AbstractTransportService {
    /**
     * Values sent as the document type, in UrlUploadRequest for link documents and in FileMetaData
     * for file documents.
     */
    private static final String URL = "Url";
    private static final String FILE = "File";
    /**
     * Maps an XPath into a stored package payload to the setter that copies the text found there
     * into a CreateOrUpdatePackageRequest. Guava's ImmutableMap keeps insertion order, so the
     * properties are applied in the listed order, and each key writes a different property, so the
     * order doesn't change the result.
     */
    private static final ImmutableMap<String, BiConsumer<String, CreateOrUpdatePackageRequest>> XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER =
        ImmutableMap.of(
            "/entry/content/m:properties/d:Products", (product, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setProduct(product),
            "/entry/content/m:properties/d:Industries", (industry, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setIndustry(industry),
            "/entry/content/m:properties/d:Keywords", (keyword, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setKeyword(keyword),
            "/entry/content/m:properties/d:LineOfBusiness", (lineOfBusiness, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setLineOfBusiness(lineOfBusiness),
            "/entry/content/m:properties/d:Countries", (country, createOrUpdatePackageRequest) -> createOrUpdatePackageRequest.setCountry(country)
        );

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
     * Passes the shared mappers, DAOs and services to AbstractTransportService, including
     * jsonObjectMapper, which compareIFlowConfigurations later reads as an inherited field. The
     * CPI clients and facades are stored here.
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
     * Builds a JSON diff between the external configuration the target system now holds for
     * newIFlowId and the configuration about to be applied. Both lists go through the same
     * pretty-printing writer, so layout differences don't show up as changes, and the existing
     * version is passed first and the new one second, so the report reads as old against new.
     */
    protected DiffReport compareIFlowConfigurations(
        Agent targetAgent,
        String newIFlowId,
        List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        // Reads the current configuration from the target agent, not the source, because the diff
        // is meant to show what will change on the target.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        List<CpiExternalConfiguration> existingCpiExternalConfigurations = integrationContentClient.getCpiExternalConfigurations(targetRequestContext, newIFlowId);
        try {
            ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
            byte[] existingVersion = objectWriter.writeValueAsBytes(existingCpiExternalConfigurations);
            byte[] newVersion = objectWriter.writeValueAsBytes(cpiExternalConfigurations);
            return trackedObjectsComparisonServiceFacade.compareAndBuildReport(
                existingVersion,
                newVersion,
                FileType.JSON
            );
        } catch (JsonProcessingException ex) {
            // Serialization failures are wrapped in the unchecked ApplicationException, so callers
            // don't declare JsonProcessingException.
            throw new ApplicationException("Can't write IFlow configuration to byte array: ", ex);
        }
    }

    /**
     * Returns true only when a deploy call was made. Nothing is deployed unless the target
     * landscape item asks for deployment after transport, and even then something must have
     * changed: either a flow was just created, or its configuration was applied.
     */
    protected boolean deployIFlowIfNecessary(
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        RequestContext targetRequestContext,
        CpiIntegrationObjectData createdIFlow,
        boolean iFlowConfigurationApplied
    ) {
        if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            // A newly created flow is deployed with its own external id and technical name. This
            // branch is checked first, so when both a new flow and applied configuration are
            // present, only one deploy is sent.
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
     * Lists every artifact of the given type in the package through the decorator facade, which is
     * queried by the package's technical name, displayed name and external id. Returns the first
     * artifact whose technical name equals artifactTechnicalName exactly (case-sensitive), or null
     * when none matches, including when the package has no artifacts of that type.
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

        // Linear scan that stops at the first match, so duplicate technical names resolve to the
        // earliest one in the facade's list.
        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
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
     * Asks the target for packages whose TechnicalName equals the given value, with a filter
     * string such as TechnicalName eq 'MyPackage'. Exactly one result returns it, none returns
     * null, and more than one is treated as an inconsistent system and throws.
     */
    protected IntegrationPackage getIntegrationPackageIfExists(Agent agent, String packageTechnicalName) {
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", packageTechnicalName)
        );

        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        }

        // For example three matches for 'MyPackage' throw with the message that 3 integration
        // packages were found by name MyPackage.
        if (integrationPackagesSearchResult.size() > 1) {
            throw new ApplicationException(
                String.format("Unexpected state: %d integration packages were found by name %s.",
                    integrationPackagesSearchResult.size(),
                    packageTechnicalName
                )
            );
        }
        return null;
    }

    /**
     * Deletes each given document from the target system one by one, identified by the enum name
     * of its object type and its tracked name, logging a total count first and then one line per
     * document. There's no early return, so an empty list still logs "Deleting 0 documents".
     */
    protected void executeDocumentDeletionToTargetPackage(
        List<TrackedObject> documents,
        Agent targetAgent,
        TransportProcess transportProcess
    ) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        transportProcess.logProgress(String.format("Deleting %d documents", documents.size()));
        documents.forEach(
            document -> {
                // The lowercase type title is used only in the progress message, while the delete
                // call gets the enum constant name.
                String trackedObjectType = document.getObjectType().getTitle().toLowerCase();
                transportProcess.logProgress(String.format("Deleting %s %s, version : %s", trackedObjectType, document.getDisplayedName(), document.getVersion()));
                cpiIntegrationDocumentClient.deleteDocument(
                    targetRequestContext,
                    document.getObjectType().name(),
                    document.getName()
                );
            }
        );
    }

    /**
     * Finds the documents currently recorded for a package on the target agent, in two
     * tracked-object queries. The first finds the latest PACKAGE record of this agent with the
     * given technical name; the second reloads its document children, keeping only latest,
     * non-deleted versions.
     */
    protected List<TrackedObject> retrieveDocumentsFromPackageTechnicalName(
        String targetTechnicalName,
        Agent targetAgent,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForTargetPackage = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .agentId(targetAgent.getId())
            .isLastObjects(true)
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .objectNames(Collections.singletonList(targetTechnicalName))
            .build();
        List<TrackedObject> packagesOfTargetSystem = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteriaForTargetPackage, batchMode);
        // No recorded package on the target means there is nothing to look up, so an empty list is
        // returned without querying documents.
        if (packagesOfTargetSystem.isEmpty()) {
            log.debug("not available package persisted -- agent {},name {}", targetAgent.getSystemId(), targetTechnicalName);
            return Collections.emptyList();
        }
        // Only the first package record is used; with isLastObjects set, the search is expected to
        // return the latest record for that name.
        List<TrackedObject> persistedDocuments = getDocumentsOfPackage(packagesOfTargetSystem.get(0), batchMode);
        // Child links can point at older or deleted document versions, so the ids are searched
        // again with isDeleted false and isLastObjects true to keep only current, live documents.
        TrackedObjectSearchCriteria trackedObjectSearchCriteriaForPersistedDocuments = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isDeleted(false)
            .isLastObjects(true)
            .trackedObjectIds(persistedDocuments.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
            .build();
        return trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteriaForPersistedDocuments,
            batchMode
        );
    }

    /**
     * Copies the product, industry, keyword, line-of-business and country values from the stored
     * payload of the previous package version into the request. The payload is read from the blob
     * store within the package's organization, decompressed and parsed as XML before the XPaths
     * are applied.
     */
    protected void enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
        CreateOrUpdatePackageRequest createOrUpdatePackageRequest,
        TrackedObject prevPackage,
        boolean batchMode
    ) {
        log.debug("start enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload technicalName : {}", createOrUpdatePackageRequest.getTechnicalName());
        BlobStoreEntry packagePayload = blobStoreEntryDao.getByIdAndOrganizationId(
            prevPackage.getPayloadId(),
            prevPackage.getOrganizationId(),
            batchMode
        );
        byte[] decompressedPayload = packagePayload.getDecompressedPayload();
        Document document = XMLUtils.parseDocument(decompressedPayload);

        // Each XPath is checked on its own. A property is set only when its XPath matches exactly
        // one element, so a missing element or several matching elements leave whatever value the
        // request already had.
        XPATHS_OF_TAGS_IN_CPI_PACKAGE_TO_CREATE_OR_UPDATE_PACKAGE_REQUEST_PROPERTY_SETTER
            .forEach((xpath, createOrUpdatePackageRequestPropertySetter) -> {
                List<Element> elements = XMLUtils.selectNodes(document, xpath);
                if (elements.size() != 1) {
                    return;
                }
                // The element's text content is passed as-is to the setter, so an element that is
                // present but empty sets an empty string.
                createOrUpdatePackageRequestPropertySetter.accept(elements.get(0).getText(), createOrUpdatePackageRequest);
            });
    }

    /**
     * Returns the FILE_DOCUMENT and URL_DOCUMENT children of the given package record; other child
     * types, such as artifacts, are left out.
     */
    protected List<TrackedObject> getDocumentsOfPackage(TrackedObject prevPackage, boolean batchMode) {
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
            Collections.singletonList(prevPackage.getId()),
            ImmutableList.of(TrackedObjectType.FILE_DOCUMENT, TrackedObjectType.URL_DOCUMENT),
            batchMode
        );
    }

    /**
     * Loads the documents selected by the caller's criteria and uploads each one to the target
     * package through uploadDocuments, all with one request context. The progress log gets a count
     * and then one line per document with its type, name and version.
     */
    protected void uploadDocumentsToTargetPackage(
        IntegrationPackage targetIntegrationPackage,
        TrackedObjectSearchCriteria trackedObjectSearchCriteria,
        TransportProcess transportProcess,
        Agent agent,
        boolean batchMode
    ) {
        log.debug("start uploadDocumentsToTargetPackage to package {}", targetIntegrationPackage.getDisplayedName());
        List<TrackedObject> documentsAsTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Returning here, before a request context is built, means a package with no matching
        // documents makes no call to the target at all.
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documentsAsTrackedObjects in package {}", targetIntegrationPackage.getDisplayedName());
            return;
        }
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        transportProcess.logProgress(String.format("Uploading %d documents", documentsAsTrackedObjects.size()));
        documentsAsTrackedObjects.forEach(
            documentAsTrackedObject -> {
                String trackedObjectType = documentAsTrackedObject.getObjectType().getTitle().toLowerCase();
                transportProcess.logProgress(String.format("Uploading %s %s, version : %s", trackedObjectType, documentAsTrackedObject.getDisplayedName(), documentAsTrackedObject.getVersion()));
                uploadDocuments(
                    targetIntegrationPackage,
                    documentAsTrackedObject,
                    targetRequestContext,
                    batchMode
                );
            }
        );
    }

    /**
     * Aligns the target's tags with the source package in three ordered steps. First, tags known
     * on the target but absent from the source are cleared on this package. Second, source tag
     * names missing from the target's global configuration are added to it. Third, every source
     * tag value is written to the package.
     */
    protected void addCustomTagsToTargetPackage(
        List<CustomTag> sourceSystemCustomTags,
        IntegrationPackage integrationPackage,
        TransportProcess transportProcess,
        Agent agent
    ) {
        log.debug("start addCustomTagsToTargetPackage");
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        List<CustomTagsConfiguration> customTagsInTargetSystem = customTagsConfigurationClient.getCustomTagsConfiguration(targetRequestContext);
        customTagsInTargetSystem.forEach(
            existingCustomTag -> {
                // Names are matched exactly. A target tag with no source tag of the same name is
                // cleared by writing an empty string, not removed, so the tag stays defined
                // globally and is blank for this package.
                Optional<CustomTag> tagToUpdate = sourceSystemCustomTags.stream()
                    .filter(
                        customTagOfSourcePackage -> customTagOfSourcePackage.getName().equals(existingCustomTag.getTagName())
                    ).findFirst();

                if (!tagToUpdate.isPresent()) {
                    transportProcess.logProgress(String.format("Proceed to empty tag %s in target system", existingCustomTag.getTagName()));
                    log.debug("Proceed to empty custom tag {} that doesnt exist in source system", existingCustomTag.getTagName());
                    integrationPackageCustomTagsClient.updateCustomTags(
                        targetRequestContext,
                        integrationPackage.getTechnicalName(),
                        existingCustomTag.getTagName(),
                        ""
                    );
                }
            }
        );

        // Collects source tags whose names don't appear in the target configuration. For example,
        // with target tags A and B and source tags B and C, only C is collected, and A was already
        // cleared above.
        List<CustomTagsConfiguration> customTagsToBeAddedInTargetSystem = sourceSystemCustomTags.stream()
            .filter(customTagInSourceSystem -> customTagsInTargetSystem.stream().noneMatch(customTagInTargetSystem -> customTagInTargetSystem.getTagName().equals(customTagInSourceSystem.getName())))
            .map(
                customTagInSourceSystem -> CustomTagsConfiguration.builder()
                    .tagName(customTagInSourceSystem.getName())
                    .isMandatory(customTagsInTargetSystem.stream()
                        .filter(customTagConfiguration -> customTagConfiguration.getTagName().equals(customTagInSourceSystem.getName()))
                        .findFirst()
                        .orElse(CustomTagsConfiguration.builder().isMandatory(false).build())
                        .isMandatory()
                    )
                    .build()
            )
            .collect(Collectors.toList());

        // The new entries are appended to the list read from the target and the whole combined
        // list is sent, so existing entries are included in the create call with the new ones.
        // This runs before the value updates below, so each source tag name is defined on the
        // target when its value is written.
        if (!customTagsToBeAddedInTargetSystem.isEmpty()) {
            transportProcess.logProgress(String.format("Proceed to create new %d tags globally", customTagsToBeAddedInTargetSystem.size()));
            log.debug("customTagsConfiguration is different in the target system, missing tags : {}", customTagsToBeAddedInTargetSystem);
            customTagsInTargetSystem.addAll(customTagsToBeAddedInTargetSystem);
            customTagsConfigurationClient.createCustomTagsConfiguration(targetRequestContext, customTagsInTargetSystem);
        }
        // Every source tag is written, including ones that already existed on the target, so their
        // values on this package are overwritten with the source values.
        transportProcess.logProgress(String.format("Update %d tags", sourceSystemCustomTags.size()));
        sourceSystemCustomTags.forEach(
            customTag -> {
                transportProcess.logProgress(String.format("Update tag %s", customTag.getName()));
                log.debug("proceed to update custom tag {} with value {}", customTag.getName(), customTag.getValue());
                integrationPackageCustomTagsClient.updateCustomTags(
                    targetRequestContext,
                    integrationPackage.getTechnicalName(),
                    customTag.getName(),
                    customTag.getValue()
                );
            }
        );
    }

    /**
     * Marks an object as skipped when its security content has no stored credential value. The
     * error is saved on the transport item through transportDao, and the object context gets the
     * same message, the item's id, a TransportedCpiObject for the name and type, and SKIPPED
     * status.
     */
    protected void handleSecurityContentCredentialAbsence(
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        String name
    ) {
        String errorMessage = String.format(
            "%s doesn't have credential value stored in the Contoso tool",
            name
        );
        // The item is saved before its id is read into the context, so the context refers to the
        // stored item.
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(new TransportedCpiObject(name, objectType));
        objectTransportContext.setErrorMessage(errorMessage);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
    }

    /**
     * Sends one tracked document to the target package. URL documents are sent as a link upload
     * built from the stored URL in the additional data. File documents load their payload from the
     * blob store by payload id and are sent as a file upload with metadata.
     */
    private void uploadDocuments(
        IntegrationPackage targetIntegrationPackage,
        TrackedObject documentAsTrackedObject,
        RequestContext targetRequestContext,
        boolean batchMode
    ) {
        log.debug("start uploadDocuments documentName : {}", documentAsTrackedObject.getName());
        // Additional data is deserialized once here to supply the URL and the file name.
        TrackedObject.AdditionalData additionalData = TrackedObject.deserializeAdditionalData(documentAsTrackedObject.getAdditionalData());
        if (TrackedObjectType.URL_DOCUMENT.equals(documentAsTrackedObject.getObjectType())) {
            // The single stored URL is wrapped in a one-element list for the attributes.
            AdditionalAttributes additionalAttributes = AdditionalAttributes.builder().url(ImmutableList.of(additionalData.getUrl())).build();
            UrlUploadRequest urlUploadRequest = UrlUploadRequest.builder()
                .type(URL)
                .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
                .artifactExternalId(documentAsTrackedObject.getExternalId())
                .version(documentAsTrackedObject.getVersion())
                .name(documentAsTrackedObject.getDisplayedName())
                .description(additionalData.getDocumentDescription())
                .additionalAttrs(additionalAttributes).build();
            cpiIntegrationDocumentClient.uploadUrl(
                targetRequestContext,
                targetIntegrationPackage.getExternalId(),
                urlUploadRequest
            );
            // URL documents stop here; only file documents need the blob store lookup below.
            return;
        }

        // Unlike the package payload lookup, this one is by id only, with no organization filter.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(
            documentAsTrackedObject.getPayloadId(),
            batchMode
        );
        byte[] file = blobStoreEntry.getDecompressedPayload();

        // ArrayUtils.isEmpty is true for both a null and a zero-length array, so a file with no
        // content is skipped with only a debug log, and the target receives no upload for it.
        if (ArrayUtils.isEmpty(file)) {
            log.debug("file with empty content {}", additionalData.getFileName());
            return;
        }
        // The metadata carries the tracked object's external id, version and displayed name, and
        // the file name comes from the deserialized additional data.
        FileMetaData fileMetaData = FileMetaData.builder()
            .description(documentAsTrackedObject.getDeserializedAdditionalData().getDocumentDescription())
            .artifactExternalId(documentAsTrackedObject.getExternalId())
            .version(documentAsTrackedObject.getVersion())
            .name(documentAsTrackedObject.getDisplayedName())
            .fileName(additionalData.getFileName())
            .type(FILE).build();

        FileUploadRequest fileUploadRequest = FileUploadRequest.builder()
            .file(file)
            .fileMetaData(fileMetaData)
            .build();

        // The decompressed bytes are uploaded together with the metadata to the package identified
        // by its external id on the target.
        cpiIntegrationDocumentClient.uploadFile(
            targetRequestContext,
            targetIntegrationPackage.getExternalId(),
            fileUploadRequest
        );
    }
}
