/*
 * Reads, creates, updates and deletes partner directory parameters for one agent, and records each
 * successful create or update as a version-change entry. Reads come from the local tracked-object
 * records. Writes go to a remote partner directory through the client, using a request context
 * built per agent. Most organization-scoped entry points follow the same order: confirm the agent
 * belongs to the organization, validate the request, build the request context, call the client
 * with a binary or string variant chosen from the metadata type, then insert a version-change
 * record that carries the remote timestamp. The batch submit path fetches the remote binary
 * metadata for one PID once, and uses it to decide between updating and creating each request.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.XSLUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterUpdateRequest;
import com.garravan.irt.changetracking.partnerdirectory.domain.PartnerDirectoryParameterValidator;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterBatchRequest;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose final collaborators are injected through the Lombok-generated
 * constructor. The batchMode flag is passed unchanged to every DAO call that accepts it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryParametersService implements PartnerDirectoryParametersServiceFacade {

    /**
     * Read by createPartnerDirectoryParameterRequest to decide whether the payload becomes a text
     * value or raw bytes. The lookup is an exact, case-sensitive List.contains on the content
     * type: "crt" puts new String(payload) into the value, while "ZIP" or "xml" keeps the bytes.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");

    private static final String SERVICE_INTERFACE_XPATH = "//Interface/Service";
    /**
     * Prefix matched with a case-sensitive startsWith against each parameter PID in
     * retrievePartnerDirectoryParameters; matching parameters are dropped unless the caller asks
     * for them.
     */
    private static final String SAP_TPM_PID_PREFIX = "SAP_TPM";

    /**
     * Classpath-relative resource path, resolved through the class loader in readFileFromResources
     * once at startup.
     */
    private static final String XSL_FILE_NAME = "xsl-scripts/xpath-replacer.xsl";

    /**
     * Filled by init after construction, so it is not final and not part of the generated
     * constructor. It stays null when the resource cannot be read, because readFileFromResources
     * swallows the error and returns null.
     */
    private String xslString;

    /**
     * Collaborators used as follows: tracked objects, blob store entries and agents are read from
     * the DAOs; remote calls go through the client with a context built by the request context
     * service; version-change records are written through the last DAO.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    /**
     * Runs once after injection. Because readFileFromResources catches every exception, a missing
     * or unreadable resource does not stop the bean from starting.
     */
    @PostConstruct
    private void init() {
        xslString = readFileFromResources();
    }

    /**
     * Lists the agent's parameters from the local tracked-object store rather than from the remote
     * directory. Each latest, non-deleted partner directory tracked object of the agent becomes
     * one parameter. String parameters cost one extra blob store lookup each, to load their value.
     * Binary parameters carry only their content type.
     */
    public List<PartnerDirectoryParameter> retrievePartnerDirectoryParameters(boolean fetchSapTpmPid, String agentId, String organizationId, boolean batchMode) {
        log.debug("#retrievePartnerDirectoryParameters: agentId={}, organizationId={}", agentId, organizationId);
        // The returned agent is discarded; the call is made only for its ownership check, which
        // throws ApplicationException when the agent is not found within the organization.
        retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(agentId, organizationId), batchMode);
        return trackedObjects.stream()
                             .map(
                                 trackedObject -> createParameterFromTrackedObject(trackedObject, batchMode)
                             )
                             .filter(
                                 partnerDirectoryParameter -> fetchSapTpmPid || !partnerDirectoryParameter.getPid().startsWith(SAP_TPM_PID_PREFIX)
                             )
                             .collect(Collectors.toList());
    }

    /**
     * Builds a fresh request context for the agent and delegates to the client. An empty Optional
     * means the client found nothing. The create and update paths also call this to read a
     * parameter back after writing it.
     */
    @Override
    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveBinaryParameter(String paramId, String pid, Agent agent) {
        return partnerDirectoryClient.retrieveBinaryParameter(paramId, pid, requestContextCreationService.createRequestContext(agent));
    }

    /**
     * String counterpart of retrieveBinaryParameter. The update path reads string parameters back
     * through this method.
     */
    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveStringParameter(String paramId, String pid, Agent agent) {
        return partnerDirectoryClient.retrieveStringParameter(paramId, pid, requestContextCreationService.createRequestContext(agent));
    }

    /**
     * Builds a request from a stored tracked object and its payload, so the parameter can be sent
     * to an agent. The value is set through exactly one of two setters. The content type is always
     * read from the tracked object's additional data here, even for string parameters, while the
     * metadata only keeps it for binary ones.
     */
    public PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(String paramId, String pid, byte[] payload, TrackedObject trackedObject, String agentId) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = createPartnerDirectoryParameterMetadata(
            trackedObject,
            pid,
            paramId,
            agentId
        );
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(trackedObject.getDeserializedAdditionalData().getContentType())) {
            // Decodes with the platform default charset, because the single-argument String
            // constructor is used. valueBytes is left unset on this branch.
            partnerDirectoryParameterRequest.setValue(new String(payload));
        } else {
            partnerDirectoryParameterRequest.setValueBytes(payload);
        }
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Copies type and payload id from the tracked object, and takes PID, parameter id and agent id
     * from the arguments. The content type is set only for BINARY_PARAMETER, so string metadata
     * leaves it unset.
     */
    private static PartnerDirectoryParameterMetadata createPartnerDirectoryParameterMetadata(TrackedObject trackedObject, String pid, String paramId, String agentId) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata();
        partnerDirectoryParameterMetadata.setType(trackedObject.getObjectType());
        partnerDirectoryParameterMetadata.setPayloadId(trackedObject.getPayloadId());
        partnerDirectoryParameterMetadata.setPid(pid);
        partnerDirectoryParameterMetadata.setId(paramId);
        partnerDirectoryParameterMetadata.setAgentId(agentId);
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            partnerDirectoryParameterMetadata.setContentType(trackedObject.getDeserializedAdditionalData().getContentType());
        }
        return partnerDirectoryParameterMetadata;
    }

    /**
     * Variant for a caller that already holds the target agent: no organization check is made
     * here. The request is validated, and the parameter is then updated on the agent and returned
     * as read back from the remote directory after the write.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, String userTechnicalId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterUpdateRequest={}, targetAgent={}", partnerDirectoryParameterRequest, targetAgent);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        return updatePartnerDirectoryParameterAccordingToObjectType(
            partnerDirectoryParameterRequest,
            userTechnicalId,
            targetAgent,
            batchMode
        );
    }

    /**
     * Organization-scoped update. The target agent id comes from the request metadata, and
     * ownership is checked before validation, so an unknown agent fails before the payload is
     * examined. The read-back parameter is discarded.
     */
    @Transactional
    public void updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String userTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterRequest={}, organizationId={}", partnerDirectoryParameterRequest, organizationId);
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(
            partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getAgentId(),
            organizationId,
            batchMode
        );
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
    }

    /**
     * Creates the parameter on the given agent and returns it as read back by id and PID. If that
     * read-back comes back empty, ApplicationException is thrown and no version-change record is
     * written.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, Agent targetAgent, String userTechnicalId, boolean batchMode) {
        log.debug("#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, targetAgent={}", partnerDirectoryParameterRequest, targetAgent);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        return createParameterWithTargetSystemConfirmation(
            partnerDirectoryParameterRequest,
            partnerDirectoryParameterRequest.getValue(),
            partnerDirectoryParameterRequest.getValueBytes(),
            targetAgent,
            userTechnicalId,
            batchMode
        );
    }

    /**
     * Organization-scoped create. Unlike the agent variant, it goes through createParameter, which
     * trusts the object returned by the create call instead of reading the parameter back.
     */
    @Transactional
    public void createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        log.debug(
            "#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, agentId={}, organizationId={}",
            partnerDirectoryParameterRequest,
            partnerDirectoryParameterMetadata.getAgentId(),
            organizationId
        );
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(
            partnerDirectoryParameterMetadata.getAgentId(),
            organizationId,
            batchMode
        );
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        createParameter(partnerDirectoryParameterRequest, partnerDirectoryParameterRequest.getValue(), partnerDirectoryParameterRequest.getValueBytes(), targetRequestContext, userTechnicalId, organizationId, batchMode);
    }

    /**
     * Upserts a batch of parameters on one agent. Every request is handled in list order within
     * one transaction. If one request throws, the remaining requests are not processed, and remote
     * writes already made for earlier requests are not undone by this method.
     */
    @Transactional
    public void submitPartnerDirectoryParameters(PartnerDirectoryParameterBatchRequest partnerDirectoryParameterBatchRequest, String userTechnicalId, String agentId, String organizationId,
                                                 boolean batchMode) {

        log.debug(
            "#submitPartnerDirectoryParameters: partnerDirectoryParameterBatchRequest={}, agentId={}, organizationId={}",
            partnerDirectoryParameterBatchRequest,
            agentId,
            organizationId
        );
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // Only binary parameter metadata is fetched, filtered by the batch PID. Only binary
        // requests can therefore be recognised as already existing; string requests always take
        // the create path.
        List<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> partnerDirectoryParameters = partnerDirectoryClient.retrieveBinaryParametersMetadata(
            targetRequestContext,
            new PartnerDirectoryParameterFilterRequest(partnerDirectoryParameterBatchRequest.getPid())
        );
        // Reduces the remote metadata to (pid, id) pairs. The contains check below compares these
        // by value, through the Lombok-generated equals of PartnerDirectoryIdentifiers.
        List<PartnerDirectoryIdentifiers> partnerDirectoryIdentifiers = partnerDirectoryParameters.stream()
                                                                                                  .map(
                                                                                                      partnerDirectoryParameter -> new PartnerDirectoryIdentifiers(
                                                                                                          partnerDirectoryParameter.getPid(),
                                                                                                          partnerDirectoryParameter.getId()
                                                                                                      )
                                                                                                  )
                                                                                                  .collect(Collectors.toList());
        partnerDirectoryParameterBatchRequest.getPartnerDirectoryParameterRequests()
                                             .forEach(
                                                 partnerDirectoryParameterRequest -> {
                                                     PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
                                                     // String requests keep this raw value untouched;
                                                     // only binary requests have it replaced below.
                                                     String paramValueToSubmit = partnerDirectoryParameterRequest.getValue();
                                                     if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                                                         // Example: a binary request with value "   " and
                                                         // copyFromSource true gets the Base64 form of its
                                                         // source blob; with copyFromSource false it gets "";
                                                         // a non-blank value is kept as is.
                                                         paramValueToSubmit = finalizeValueForSubmission(
                                                             partnerDirectoryParameterRequest.getValue(),
                                                             partnerDirectoryParameterMetadata.getPayloadId(),
                                                             partnerDirectoryParameterBatchRequest.isCopyFromSource(),
                                                             organizationId
                                                         );
                                                         // Example: a remote parameter with pid "P1" and id
                                                         // "cert" matches a request whose metadata has pid
                                                         // "P1" and id "cert", so that request is updated.
                                                         // Any other id falls through to creation.
                                                         if (partnerDirectoryIdentifiers.contains(
                                                             new PartnerDirectoryIdentifiers(partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId())
                                                         )) {
                                                             // Writes the finalized value back into the request,
                                                             // because the update path reads the value from the
                                                             // request object. If the request also carries
                                                             // non-empty valueBytes, those bytes take precedence
                                                             // in createBinaryParameterUpdateRequest.
                                                             partnerDirectoryParameterRequest.setValue(paramValueToSubmit);
                                                             updatePartnerDirectoryParameterAccordingToObjectType(
                                                                 partnerDirectoryParameterRequest,
                                                                 userTechnicalId,
                                                                 targetAgent,
                                                                 batchMode
                                                             );
                                                             log.debug(
                                                                 "partnerDirectoryParameterRequest {} was successfully updated",
                                                                 partnerDirectoryParameterRequest
                                                             );
                                                             // Returns from the lambda only, which skips creation
                                                             // for this one request while the forEach continues
                                                             // with the next.
                                                             return;
                                                         }
                                                     }
                                                     // Passing null bytes forces the text value to be
                                                     // used, since both creation-request builders fall
                                                     // back to the string when the byte array is null or
                                                     // empty.
                                                     createParameter(
                                                         partnerDirectoryParameterRequest,
                                                         paramValueToSubmit,
                                                         null,
                                                         targetRequestContext,
                                                         userTechnicalId,
                                                         organizationId,
                                                         batchMode
                                                     );
                                                     log.debug(
                                                         "getPartnerDirectoryParameterRequest {} was successfully created",
                                                         partnerDirectoryParameterRequest
                                                     );
                                                 }
                                             );
    }

    /**
     * Rewrites the model payload by mapping each interface determination URL to its target path
     * under the landscape's common object name mapping rules, then hands the old-to-new map to
     * XSLUtils. Every failure path returns the input model unchanged. That includes a null or
     * empty URL list, a null landscape, and any exception thrown while building the map or
     * updating the payload.
     */
    public byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] model, List<String> interfaceDeterminationUrls) {
        try {
            log.debug("#updateInterfaceDeterminationParamPayloadByLandscapeRule: landscape={}, interfaceDeterminationUrls={}", landscape.getName(), interfaceDeterminationUrls);
            if (CollectionUtils.isEmpty(interfaceDeterminationUrls)) {
                log.warn("interfaceDeterminationUrls list is empty");
                return model;
            }
            // Collectors.toMap throws on a duplicate URL in the list, and also when a mapped
            // target path is null. The catch below turns either case into returning the original
            // model.
            Map<String, String> oldInterfaceDeterminationToNew = interfaceDeterminationUrls.stream()
                                                                                           .collect(
                                                                                               Collectors.toMap(
                                                                                                   Function.identity(),
                                                                                                   interfaceDeterminationUrl -> landscape.getDeserializedAdditionalData()
                                                                                                                                         .getCommonObjectNameMappingRules()
                                                                                                                                         .getTargetUrlPath(
                                                                                                                                             interfaceDeterminationUrl,
                                                                                                                                             null
                                                                                                                                         )
                                                                                               )
                                                                                           );
            // The map keys are the original URLs and the values are their mapped paths; XSLUtils
            // applies all of them to the payload in one call.
            return XSLUtils.updatePayloadWithMultipleValues(model, oldInterfaceDeterminationToNew);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return model;
        }
    }

    /**
     * Deletes each key on the agent through one shared request context, choosing the binary or
     * string delete by key type. No version-change record is written for deletions. An exception
     * from the client stops the loop, so keys earlier in the list stay deleted and later ones are
     * not attempted.
     */
    public void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String agentId, String organizationId, boolean batchMode) {
        log.debug(
            "#deletePartnerDirectoryParameters: partnerDirectoryParameterIdentifiers={}, agentId={}, organizationId={}",
            partnerDirectoryParameterKeys,
            agentId,
            organizationId
        );
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        // Keys are validated only after the ownership check, so an agent outside the organization
        // is reported first.
        PartnerDirectoryParameterValidator.validatePartnerDirectoryParameterKeys(partnerDirectoryParameterKeys);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        partnerDirectoryParameterKeys.forEach(
            partnerDirectoryParameter -> {
                // Every type other than BINARY_PARAMETER is treated as a string parameter.
                if (partnerDirectoryParameter.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                    partnerDirectoryClient.deleteBinaryParameter(
                        partnerDirectoryParameter.getId(),
                        partnerDirectoryParameter.getPid(),
                        targetRequestContext
                    );
                } else {
                    partnerDirectoryClient.deleteStringParameter(
                        partnerDirectoryParameter.getId(),
                        partnerDirectoryParameter.getPid(),
                        targetRequestContext
                    );
                }
                log.debug("partnerDirectory parameter {} was successfully deleted", partnerDirectoryParameter);
            }
        );
    }

    /**
     * Decides the value sent for a binary request in the batch path. A non-blank value wins.
     * Otherwise the source blob is copied when copyFromSource is set. Otherwise an empty string is
     * sent.
     */
    private String finalizeValueForSubmission(String paramValueToSubmit, String payloadId, boolean copyFromSource, String organizationId) {
        if (!StringUtils.isBlank(paramValueToSubmit)) {
            return paramValueToSubmit;
        }
        if (copyFromSource) {
            return populateParamValueFromSourceObject(payloadId, organizationId);
        }
        return "";
    }

    /**
     * Loads the source blob scoped to the organization and returns its decompressed bytes as
     * Base64 text. This uses the DAO overload without the batchMode flag, unlike the lookup in
     * createParameterFromTrackedObject.
     */
    private String populateParamValueFromSourceObject(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        return Base64.getEncoder().encodeToString(blobStoreEntry.getDecompressedPayload());
    }

    /**
     * Creates the parameter with the request context the caller supplies, then records a
     * version-change entry from the object the create call returns. No read-back is made. The
     * organization id for the record comes from the caller, not from an agent.
     */
    private void createParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                 String valueToSubmit,
                                 byte[] valueToSubmitBytes,
                                 RequestContext requestContext,
                                 String userTechnicalId, String organizationId, boolean batchMode) {
        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter;
        // The metadata type alone picks the client endpoint; valueToSubmit and valueToSubmitBytes
        // are resolved inside the request builders.
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(
                partnerDirectoryParameterRequest,
                valueToSubmit,
                valueToSubmitBytes
            );
            createdPartnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, requestContext);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(
                partnerDirectoryParameterRequest,
                valueToSubmit,
                valueToSubmitBytes
            );
            createdPartnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, requestContext);
        }
        // This check must stay before the version record, because
        // createObjectVersionChangedByGarravan dereferences the response to get its created time.
        validatePartnerDirectoryParameterResponseObject(createdPartnerDirectoryParameter, partnerDirectoryParameterRequest);
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter, userTechnicalId, organizationId, batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter);
    }

    /**
     * Creates the parameter, then confirms it by reading it back from the target agent. The
     * returned object, and the created time in the version-change record, both come from that
     * read-back. The record's organization id is taken from the agent.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createParameterWithTargetSystemConfirmation(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                                                                                     String valueToSubmit,
                                                                                                                                     byte[] valueToSubmitBytes,
                                                                                                                                     Agent agent, String userTechnicalId,
                                                                                                                                     boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);

        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> createdPartnerDirectoryParameter;
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(
                partnerDirectoryParameterRequest,
                valueToSubmit,
                valueToSubmitBytes
            );
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, targetRequestContext);
            // The read-back uses the id and PID from the create response rather than from the
            // request metadata.
            createdPartnerDirectoryParameter = retrieveBinaryParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(
                partnerDirectoryParameterRequest,
                valueToSubmit,
                valueToSubmitBytes
            );
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, targetRequestContext);
            createdPartnerDirectoryParameter = retrieveStringParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        }
        // An empty read-back means the create could not be confirmed. The exception is thrown
        // before any version-change record is inserted.
        if (!createdPartnerDirectoryParameter.isPresent()) {
            String errorMsg = String.format(
                "Couldn't create parameter with pid %s and id %s",
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(),
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId()
            );
            throw new ApplicationException(errorMsg);
        }
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter.get(), userTechnicalId, agent.getOrganizationId(), batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter.get());
        return createdPartnerDirectoryParameter.get();
    }

    /**
     * Builds the tracked object name from the request's PID and parameter id, and inserts one
     * version-change record per created parameter. The agent id comes from the request metadata.
     * The timestamp is the created time of the remote object passed in.
     */
    private void createObjectVersionChangedByGarravan(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                   com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter,
                                                   String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        String objectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(
            partnerDirectoryParameterMetadata.getPid(),
            partnerDirectoryParameterMetadata.getId()
        );

        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            organizationId,
            partnerDirectoryParameterMetadata.getAgentId(),
            partnerDirectoryParameterMetadata.getType(),
            objectName,
            createdPartnerDirectoryParameter.getCreatedTime(),
            userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
    }

    /**
     * Guards createParameter: a null create response raises ApplicationException naming the
     * request's PID and id.
     */
    private void validatePartnerDirectoryParameterResponseObject(com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter,
                                                                 PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (createdPartnerDirectoryParameter == null) {
            String errorMsg = String.format(
                "Couldn't create parameter with pid %s and id %s",
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(),
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId()
            );
            throw new ApplicationException(errorMsg);
        }
    }

    /**
     * Limits the tracked object search to the organization and agent, to the partner directory
     * registry, and to latest, non-deleted objects. Each parameter therefore appears once, in its
     * current version.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        return trackedObjectSearchCriteria;
    }

    /**
     * Serves as the ownership guard for every organization-scoped entry point: the agent lookup is
     * scoped by organization id, and a null result becomes ApplicationException. Callers that only
     * need the check ignore the returned agent.
     */
    private Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return targetAgent;
    }

    /**
     * Converts a stored tracked object into the parameter view. PID and parameter id are split out
     * of the tracked object's name by the name utility. Binary parameters get only their content
     * type. Every other type loads its blob, scoped by the tracked object's organization, to fill
     * in the text value.
     */
    private PartnerDirectoryParameter createParameterFromTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        PartnerDirectoryParameter partnerDirectoryParameter = new PartnerDirectoryParameter();
        partnerDirectoryParameter.setType(trackedObject.getObjectType());
        partnerDirectoryParameter.setPayloadId(trackedObject.getPayloadId());
        partnerDirectoryParameter.setTrackedObjectId(trackedObject.getId());
        partnerDirectoryParameter.setAgentId(trackedObject.getAgentId());
        if (partnerDirectoryParameter.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            partnerDirectoryParameter.setContentType(trackedObject.getDeserializedAdditionalData().getContentType());
        } else {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                trackedObject.getPayloadId(),
                trackedObject.getOrganizationId(),
                batchMode
            );
            // The stringify call comes before the getter; the value set on the parameter is
            // whatever that call leaves on the entry.
            blobStoreEntry.stringifyPayload();
            partnerDirectoryParameter.setValue(blobStoreEntry.getStringifiedPayload());
        }

        partnerDirectoryParameter.setPid(PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(trackedObject.getName()));
        partnerDirectoryParameter.setId(PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(trackedObject.getName()));
        return partnerDirectoryParameter;
    }

    /**
     * Shared update path. It sends the update to the client, then reads the parameter back by the
     * request's id and PID, because the update call's own result is not used. An empty read-back
     * raises ApplicationException before anything is recorded. Otherwise one version-change record
     * is inserted with the read-back modification date, and the read-back parameter is returned.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameterAccordingToObjectType(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String userTechnicalId, Agent agent, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);

        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        // The name is derived the same way as in createObjectVersionChangedByGarravan, so create
        // and update records for one parameter share one object name.
        String objectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(
            partnerDirectoryParameterMetadata.getPid(),
            partnerDirectoryParameterMetadata.getId()
        );
        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> updatedPartnerDirectoryParameterOpt;
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterUpdateRequest binaryParameterUpdateRequest = createBinaryParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateBinaryParameter(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                binaryParameterUpdateRequest,
                targetRequestContext
            );
            updatedPartnerDirectoryParameterOpt = retrieveBinaryParameter(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                agent
            );
        } else {
            StringParameterUpdateRequest stringParameterUpdateRequest = createStringParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateStringParameter(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                stringParameterUpdateRequest,
                targetRequestContext
            );
            updatedPartnerDirectoryParameterOpt = retrieveStringParameter(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                agent
            );
        }
        if (!updatedPartnerDirectoryParameterOpt.isPresent()) {
            String errorMsg = String.format(
                "Couldn't update parameter with pid %s and id %s",
                partnerDirectoryParameterMetadata.getPid(),
                partnerDirectoryParameterMetadata.getId()
            );
            throw new ApplicationException(errorMsg);
        }
        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatedPartnerDirectoryParameter = updatedPartnerDirectoryParameterOpt.get();
        // Uses the modification date rather than the created time, unlike the create paths. The
        // organization id comes from the agent, and the agent id from the request metadata.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            agent.getOrganizationId(),
            partnerDirectoryParameterMetadata.getAgentId(),
            partnerDirectoryParameterMetadata.getType(),
            objectName,
            updatedPartnerDirectoryParameter.getModificationDate(),
            userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
        log.debug("updatedPartnerDirectoryParameter={} was updated", updatedPartnerDirectoryParameter);
        return updatedPartnerDirectoryParameter;
    }

    /**
     * Non-null, non-empty valueBytes take precedence over the text value. Example: valueBytes of
     * length 0, or null, falls back to getValue(); length 3 sends the three bytes. Either way, the
     * content type comes from the metadata.
     */
    private BinaryParameterUpdateRequest createBinaryParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {
            return new BinaryParameterUpdateRequest(
                partnerDirectoryParameterRequest.getValueBytes(),
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType()
            );
        }
        return new BinaryParameterUpdateRequest(
            partnerDirectoryParameterRequest.getValue(),
            partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType()
        );
    }

    /**
     * Same precedence as the binary builder. The bytes are decoded explicitly as UTF-8 before
     * being sent as a string.
     */
    private StringParameterUpdateRequest createStringParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {
            return new StringParameterUpdateRequest(
                new String(partnerDirectoryParameterRequest.getValueBytes(), StandardCharsets.UTF_8)
            );
        }
        return new StringParameterUpdateRequest(partnerDirectoryParameterRequest.getValue());
    }

    /**
     * Applies the bytes-before-text rule to creation: non-null, non-empty bytes are sent as bytes;
     * otherwise the string is sent, even when it is null or empty.
     */
    private BinaryParameterCreationRequest initializeBinaryParameterCreationRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                                    String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new BinaryParameterCreationRequest(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                valueToSubmitBytes,
                partnerDirectoryParameterMetadata.getContentType()
            );
        }
        return new BinaryParameterCreationRequest(
            partnerDirectoryParameterMetadata.getId(),
            partnerDirectoryParameterMetadata.getPid(),
            valueToSubmit,
            partnerDirectoryParameterMetadata.getContentType()
        );
    }

    /**
     * When bytes are present, they are converted with the single-argument String constructor,
     * which uses the platform default charset.
     */
    private StringParameterCreationRequest initializeStringParameterCreationRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                                    String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new StringParameterCreationRequest(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                new String(valueToSubmitBytes)
            );
        }
        return new StringParameterCreationRequest(
            partnerDirectoryParameterMetadata.getId(),
            partnerDirectoryParameterMetadata.getPid(),
            valueToSubmit
        );
    }

    /**
     * Loads the resource through the class loader, so the path is resolved from the classpath
     * root. A missing resource throws inside the try, so it is caught by the same handler as read
     * errors: the error is logged and null is returned. Try-with-resources closes the stream on
     * every path.
     */
    private String readFileFromResources() {
        try (InputStream resourceStream = this.getClass().getClassLoader().getResourceAsStream(XSL_FILE_NAME)) {
            if (resourceStream == null) {
                throw new IllegalArgumentException("File not found: " + XSL_FILE_NAME);
            }
            return IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Data
    public static class PartnerDirectoryIdentifiers {

        private final String pid;
        private final String id;
    }
}
