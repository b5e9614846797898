/*
 * Builds CpiObjectModel instances for a transport comparison: one from the previous tracked
 * version stored in the blob store, and one from what now exists on the target system. create
 * reads the stored payload of the context's previous tracked object and picks a model class from
 * the source tracked object's type. When the new id differs from the previous one, it rewrites
 * identifiers in that model; for iFlows,
 * enrichIFlowModelReplacementParametersWithReferenceResourcesInfo also renames the referenced
 * external resources. loadFromTargetSystem fetches the artifact, package, partner directory
 * parameter or security content from the target agent through the injected clients and facades,
 * then attaches the target tracked object. The class keeps no mutable state of its own; every
 * input arrives through the TransportEntitiesContext or the method arguments.
 */
package com.garravan.irt.devops.transport.cpi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.BinaryParameterModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.SecurityContentObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.StringParameterModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor over every final field below, so Spring injects them all through
 * it; adding a field adds a constructor argument that must resolve to a bean.
 */
@Service
@AllArgsConstructor
@Slf4j
public class CpiObjectModelFactory {

    /**
     * Used only in loadFromTargetSystem, to download a whole package from the target by name.
     */
    private final IntegrationPackageClient integrationPackageClient;

    /**
     * Downloads single runtime artifacts from the target, addressed by package external id plus
     * artifact external id.
     */
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    /**
     * The blob store holds the saved payloads; the private helpers read with batchMode false,
     * while the iFlow branch of create passes the caller's batchMode.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Supplies the first-level children of an iFlow, which create filters down to external
     * resources.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * Builds the RequestContext for the target agent, which every remote call in
     * loadFromTargetSystem shares.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Serves two roles: rewriting the interfaceDetermination payload in create, and reading string
     * or binary parameters from the target.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;

    /**
     * Reads security content objects and their payloads from the target; the payload call can
     * throw JsonProcessingException.
     */
    private final SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade;

    /**
     * The model is parsed from the previous tracked object's payload under its old name, then
     * renamed in place when newCpiObjectId differs. The previous tracked object and the
     * landscape's name mapping rules must be present, because both are dereferenced without
     * checks. batchMode only affects the child lookup and the source payload read in the iFlow
     * branch.
     */
    public CpiObjectModel create(TransportEntitiesContext transportEntitiesContext, String newCpiObjectId, String newCpiObjectName, boolean batchMode) {
        TrackedObject prevTrackedObject = transportEntitiesContext.getPrevTrackedObject();
        byte[] bundledModel;
        // Packages are stored under payloadId and decompressed on read. Partner directory and
        // security content objects are read raw when their content type is on the uncompressed
        // list, otherwise decompressed. Every other type reads the archive id from additional data
        // instead of payloadId.
        if (TrackedObjectType.PACKAGE.equals(prevTrackedObject.getObjectType())) {
            bundledModel = retrieveDecompressedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
        } else if (TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(prevTrackedObject.getObjectType())) {
            if (CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(prevTrackedObject.getDeserializedAdditionalData().getContentType())) {
                bundledModel = retrievedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
            } else {
                bundledModel = retrieveDecompressedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
            }
        } else {
            bundledModel = retrieveDecompressedPayload(prevTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(), prevTrackedObject.getOrganizationId());
        }
        // The previous tracked object's name serves as the old id; every case below compares it
        // with newCpiObjectId to decide whether to rewrite.
        String prevCpiObjectId = prevTrackedObject.getName();

        // Fetches the naming rule for iFlow technical names; only the string and binary parameter
        // cases below consult it.
        ParameterMappingRule parameterMappingRule =
            transportEntitiesContext
                .getLandscape()
                .getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules()
                .getObjectTypeToTechnicalNameMappingRuleMap()
                .get(TrackedObjectType.CPI_IFLOW);
        // A missing rule counts as "not NO_ACTION". So with no rule configured, the
        // InboundConversionEndpoint and interfaceDetermination values are still remapped.
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;

        // The model class follows the source tracked object's type, although the bytes came from
        // the previous tracked object.
        switch (transportEntitiesContext.getSourceTrackedObject().getObjectType()) {
            case CPI_IFLOW:
                IFlowModel iFlowModel = IFlowModel.create(prevCpiObjectId, bundledModel);
                TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
                // Resources are collected from the source object's children. Both branches below
                // need them: one for a rename, and one for resource-only changes when the id stays
                // the same.
                List<TrackedObject> referenceResources = trackedObjectsServiceFacade.getChildObjects1stLevel(
                    sourceTrackedObject.getAgentId(), sourceTrackedObject.getId(), sourceTrackedObject.getOrganizationId(), batchMode
                ).stream()
                    .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
                    .collect(Collectors.toList());
                // A changed id triggers the full iFlow replacement, which also covers the resource
                // renames.
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    LandscapeItem targetLandscapeItem = transportEntitiesContext.getTargetLandscapeItem();
                    Landscape landscape = transportEntitiesContext.getLandscape();
                    // The message flow URLs are parsed from the source object's own payload, not
                    // from the previous object's bytes loaded above.
                    BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(sourceTrackedObject.getPayloadId(),
                        sourceTrackedObject.getOrganizationId(), batchMode);
                    // Arguments are positional. The sixth flag is true when the target landscape
                    // item is not the source item, and the seventh is the negation of the
                    // landscape's binary flag.
                    IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
                        false, iFlowModel.getTechnicalName(), newCpiObjectId, newCpiObjectName,
                        SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA, !targetLandscapeItem.getId().equals(transportEntitiesContext.getSourceLandscapeItem().getId()),
                        !landscape.isBinary(),
                        landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                        IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                        targetLandscapeItem
                    );
                    // Resource name pairs must be added before the replacement call, because that
                    // call reads them from the same parameters object.
                    enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                        parameters, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem()
                    );
                    // iFlowModel is returned unchanged after this call, so any replacement has to
                    // act on the model itself.
                    IFlowModelParser.replacePartsOfIFlowIfNeeds(
                        iFlowModel,
                        parameters
                    );
                } else if (!referenceResources.isEmpty()) {
                    // Same id but with resources: default parameters carry only the resource
                    // pairs, and only the manifest's resource info is rewritten.
                    IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters();
                    enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                        parameters, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem()
                    );
                    IFlowModelParser.replaceResourcesInfoInManifestIfNeeds(
                        iFlowModel,
                        parameters
                    );
                }
                return iFlowModel;
            // The next four cases follow one pattern: parse under the old id, then, if the id
            // changed, replace old id with new id and name inside the model.
            case VALUE_MAPPING:
                ValueMappingModel valueMappingModel = ValueMappingModel.create(prevCpiObjectId, bundledModel);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    valueMappingModel.replacePartsOfValueMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                return valueMappingModel;
            case SCRIPT_COLLECTION:
                ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(prevCpiObjectId, bundledModel);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                return scriptCollectionModel;
            case CPI_MESSAGE_MAPPING:
                CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(prevCpiObjectId, bundledModel);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                return cpiMessageMappingModel;
            case CPI_FUNCTION_LIBRARIES:
                CpiFunctionLibrariesModel cpiFunctionLibrariesModel = CpiFunctionLibrariesModel.create(prevCpiObjectId, bundledModel);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    cpiFunctionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                return cpiFunctionLibrariesModel;
            case PACKAGE:
                // The package rename receives only the new id and name, not the old id.
                PackageModel packageModel = PackageModel.create(prevCpiObjectId, bundledModel);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    packageModel.replacePartsOfPackageIfNeeds(newCpiObjectId, newCpiObjectName);
                }
                return packageModel;
            case STRING_PARAMETER:
                // The parameter id is taken from the previous object's stored name, not from the
                // new id.
                String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(prevTrackedObject.getName());
                byte[] finalizedModel;
                // Only the InboundConversionEndpoint value is a URL path that the landscape naming
                // rules map to the target; its bytes are read and written back as UTF-8.
                if (paramId.equals("InboundConversionEndpoint") && !isIFlowTechnicalNameNoAction) {
                    String targetUrl = transportEntitiesContext.getLandscape().getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                        .getTargetUrlPath(new String(bundledModel, StandardCharsets.UTF_8), null);
                    // The mapped URL path becomes the model content in place of the stored bytes.
                    finalizedModel = targetUrl.getBytes(StandardCharsets.UTF_8);
                } else {
                    finalizedModel = bundledModel;
                }
                // The model keeps prevCpiObjectId even when newCpiObjectId differs; only the value
                // may be mapped.
                return StringParameterModel.create(prevCpiObjectId, finalizedModel);
            case BINARY_PARAMETER:
                // paramId and finalizedModel reuse the variables declared in the STRING_PARAMETER
                // case, since all cases share one switch scope.
                paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(prevTrackedObject.getName());
                String contentType = prevTrackedObject.getDeserializedAdditionalData().getContentType();
                // The facade rewrites the interfaceDetermination payload from the landscape rule
                // and the URLs recorded on the previous tracked object.
                if (paramId.equals("interfaceDetermination") && !isIFlowTechnicalNameNoAction) {
                    finalizedModel = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(
                        transportEntitiesContext.getLandscape(),
                        bundledModel,
                        prevTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls());
                } else {
                    finalizedModel = bundledModel;
                }
                // The content type comes from the previous tracked object's additional data, so it
                // matches the bytes loaded above.
                return BinaryParameterModel.create(prevCpiObjectId, contentType, finalizedModel);
            case USER_CREDENTIALS:
            case OAUTH2_CLIENT_CREDENTIALS:
            case SECURE_PARAMETER:
                // Security content is neither renamed nor remapped; the model carries the previous
                // object's name and its stored bytes.
                return SecurityContentObjectModel.create(prevTrackedObject.getName(), bundledModel);
            default:
                // Any type without a case above ends the transport comparison with an
                // ApplicationException.
                throw new ApplicationException(String.format("Transport comparison is not implemented for %s", transportEntitiesContext.getSourceTrackedObject().getObjectType()));
        }
    }

    /**
     * Returns empty only when no target object exists. Otherwise it builds the live target version
     * under newCpiObjectId, or throws for unsupported types and unreadable security content.
     */
    public Optional<CpiObjectModel> loadFromTargetSystem(
        TransportEntitiesContext transportEntitiesContext,
        TrackedObject targetTrackedObject,
        String newCpiObjectId) {
        if (targetTrackedObject == null) {
            return Optional.empty();
        }
        // Every remote read below uses this target-agent context; nothing is read from the blob
        // store here.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(
            transportEntitiesContext.getTargetAgent()
        );
        // Stays null unless the source type is one of the runtime artifact types; the package case
        // downloads its own bytes further down.
        byte[] existingArtifact = null;
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

        if (TrackedObjectType.getCpiRuntimeArtifactTypes().contains(sourceTrackedObject.getObjectType())) {
            // The target tracked object supplies both ids, the package's external id coming from
            // its additional data.
            existingArtifact = cpiRuntimeArtifactClient.downloadArtifact(
                targetRequestContext,
                targetTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                targetTrackedObject.getExternalId()
            );
        }
        CpiObjectModel cpiObjectModel;
        switch (sourceTrackedObject.getObjectType()) {
            case CPI_IFLOW:
                cpiObjectModel = IFlowModel.create(newCpiObjectId, existingArtifact);
                break;
            case VALUE_MAPPING:
                cpiObjectModel = ValueMappingModel.create(newCpiObjectId, existingArtifact);
                break;
            case SCRIPT_COLLECTION:
                cpiObjectModel = ScriptCollectionModel.create(newCpiObjectId, existingArtifact);
                break;
            case CPI_MESSAGE_MAPPING:
                cpiObjectModel = CpiMessageMappingModel.create(newCpiObjectId, existingArtifact);
                break;
            case CPI_FUNCTION_LIBRARIES:
                cpiObjectModel = CpiFunctionLibrariesModel.create(newCpiObjectId, existingArtifact);
                break;
            case PACKAGE:
                // Packages are fetched by the target tracked object's name, replacing whatever the
                // runtime artifact download left in existingArtifact.
                existingArtifact = integrationPackageClient.downloadPackage(targetRequestContext, targetTrackedObject.getName());
                cpiObjectModel = PackageModel.create(newCpiObjectId, existingArtifact);
                break;
            case STRING_PARAMETER:
                // The parameter may be null when the target has none;
                // retrievePartnerDirectoryPayload then returns null, which becomes the model
                // content.
                PartnerDirectoryParameter partnerDirectoryParameter = retrievePartnerDirectory(targetTrackedObject, transportEntitiesContext);
                byte[] stringParamPayload = retrievePartnerDirectoryPayload(partnerDirectoryParameter, targetTrackedObject);
                cpiObjectModel = StringParameterModel.create(newCpiObjectId, stringParamPayload);
                break;
            case BINARY_PARAMETER:
                partnerDirectoryParameter = retrievePartnerDirectory(targetTrackedObject, transportEntitiesContext);
                byte[] binaryParamPayload = retrievePartnerDirectoryPayload(partnerDirectoryParameter, targetTrackedObject);
                // If the parameter is absent, partnerDirectoryParameter is null and the model is
                // built with no content type and a null payload.
                cpiObjectModel = BinaryParameterModel.create(newCpiObjectId,
                    partnerDirectoryParameter != null ? partnerDirectoryParameter.getContentType() : null, binaryParamPayload);
                break;
            case USER_CREDENTIALS:
            case OAUTH2_CLIENT_CREDENTIALS:
            case SECURE_PARAMETER:
                // The object type passed is the target tracked object's own type, not the
                // source's.
                SecurityContent securityContentObject = securityContentObjectsServiceFacade.getSecurityContentObject(targetRequestContext, targetTrackedObject.getName(), targetTrackedObject.getObjectType());
                try {
                    byte[] payload = securityContentObjectsServiceFacade.getSecurityContentObjectPayload(securityContentObject);
                    cpiObjectModel = SecurityContentObjectModel.create(targetTrackedObject.getName(), payload);
                } catch (JsonProcessingException ex) {
                    // The JSON failure is wrapped with the object's name, so the comparison stops
                    // instead of returning a partial model.
                    throw new ApplicationException(String.format("Can't get payload for Security Content object %s", targetTrackedObject.getName()), ex);
                }
                break;
            default:
                throw new ApplicationException(String.format("Transport comparison is not implemented for %s", transportEntitiesContext.getSourceTrackedObject().getObjectType()));
        }
        // Every branch that does not throw reaches this line, so the returned model always carries
        // the tracked object it was loaded for.
        cpiObjectModel.setTrackedObject(targetTrackedObject);
        return Optional.of(cpiObjectModel);
    }

    /**
     * Adds one old-to-new technical name pair per resource, keyed by resource type; an empty list
     * adds nothing. Both names are derived from the resource's stored name through the landscape's
     * naming rules.
     */
    public static void enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
        IFlowModelParser.IFlowModelReplacementParameters parameters,
        List<TrackedObject> referenceResources,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem) {
        for (TrackedObject referenceResource : referenceResources) {
            // The new name is the stored name mapped for the target landscape item.
            String newTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                referenceResource.getName(), targetLandscapeItem, referenceResource.getObjectType(), landscape
            );
            // If the previous item is not the landscape's source item, the resource already
            // carries the previous item's mapped name, so that name is rebuilt. Example: resource
            // "R" whose previous item is the source item gives old "R" and new "R" mapped for the
            // target item.
            String oldTechnicalName = !landscape.getSourceLandscapeItemId().equals(prevLandscapeItem.getId())
                ? CpiTransportConfigurationUtils.createNewTechnicalName(
                referenceResource.getName(), prevLandscapeItem, referenceResource.getObjectType(), landscape
            )
                : referenceResource.getName();
            parameters.addReferenceResourcesReplacementInfo(
                referenceResource.getObjectType(),
                oldTechnicalName,
                newTechnicalName
            );
        }
    }

    /**
     * Always reads with batchMode false and returns the decompressed bytes; it fails with a null
     * dereference if no entry is found.
     */
    private byte[] retrieveDecompressedPayload(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        return blobStoreEntry.getDecompressedPayload();
    }

    /**
     * Returns the stored bytes without decompression, for content types listed as uncompressed.
     */
    private byte[] retrievedPayload(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        return blobStoreEntry.getPayload();
    }

    /**
     * Returns the target's current string or binary parameter, or null when it has none. A name
     * that does not split into at least pid and parameter id is rejected.
     */
    private PartnerDirectoryParameter retrievePartnerDirectory(
        TrackedObject targetTrackedObject,
        TransportEntitiesContext transportEntitiesContext) {
        String[] pidAndId = PartnerDirectoryParameterNameManagerUtils.extractPidAndId(targetTrackedObject);
        if (pidAndId == null || pidAndId.length < 2) {
            throw new ApplicationException(
                String.format("PD objects do not contain a valid name: %s", transportEntitiesContext.getSourceTrackedObject().getName())
            );
        }
        String pid = pidAndId[0];
        String paramId = pidAndId[1];
        Optional<PartnerDirectoryParameter> partnerDirectoryParameter;
        // Any type other than STRING_PARAMETER is treated as a binary parameter.
        if (TrackedObjectType.STRING_PARAMETER.equals(targetTrackedObject.getObjectType())) {
            partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(
                paramId,
                pid,
                transportEntitiesContext.getTargetAgent()
            );
        } else {
            partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(
                paramId,
                pid,
                transportEntitiesContext.getTargetAgent()
            );
        }
        return partnerDirectoryParameter.orElse(null);
    }

    /**
     * Turns a parameter's text value into model bytes, or null when the parameter is missing or
     * its value is blank.
     */
    private byte[] retrievePartnerDirectoryPayload(PartnerDirectoryParameter partnerDirectoryParameter, TrackedObject trackedObject) {
        if (Optional.ofNullable(partnerDirectoryParameter).isPresent() && !StringUtils.isBlank(partnerDirectoryParameter.getValue())) {
            String partnerDirectoryParameterValue = partnerDirectoryParameter.getValue();
            // String parameters, and binary ones whose content type is on the uncompressed list,
            // store plain text and are encoded as UTF-8.
            if ((TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())
                && CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(partnerDirectoryParameter.getContentType()))
                || TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType())) {
                return partnerDirectoryParameterValue.getBytes(StandardCharsets.UTF_8);
            }
            // Other binary values are base64 text: every four characters decode to up to three
            // bytes, and invalid base64 makes the decoder throw IllegalArgumentException.
            return Base64.getDecoder().decode(partnerDirectoryParameterValue);
        }
        // Missing or blank values are only logged at debug level; the caller builds its model with
        // a null payload.
        log.debug("#retrievePartnerDirectoryPayload: empty payload for trackedObject {}", trackedObject.getName());
        return null;
    }
}
