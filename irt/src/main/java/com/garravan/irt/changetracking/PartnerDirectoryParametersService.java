/*
 * Manages partner directory parameters for an agent of a given organization: it lists them from
 * stored tracked-object records, and creates, updates, batch-submits and deletes them on the
 * remote directory through PartnerDirectoryClient. The organization-scoped write methods first
 * check the license end date and resolve the agent by id and organization, and all of them except
 * batch submission validate the request before any remote call. Binary and string parameters take
 * separate branches at each step, chosen by the metadata type. After each successful create or
 * update, a change record with the pid/id-based object name, the remote timestamp and the user is
 * inserted through the change-record DAO. Each remote call carries a RequestContext built from the
 * target agent.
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
import com.garravan.irt.service.LicenseService;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class PartnerDirectoryParametersService implements PartnerDirectoryParametersServiceFacade {

    /**
     * Content types for which createPartnerDirectoryParameterRequest stores the payload as a
     * String value instead of raw bytes; for example a tracked object with content type "zip" gets
     * setValue(new String(payload)), while "xml" gets setValueBytes(payload). Matching uses
     * List.contains, so it is exact and case-sensitive.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");
    /**
     * Pid prefix that retrievePartnerDirectoryParameters drops from its result unless the caller
     * sets fetchSapTpmPid.
     */
    private static final String SAP_TPM_PID_PREFIX = "SAP_TPM";

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final AgentDao agentDao;

    /**
     * Remote directory client; every create, update, read and delete of a parameter goes through
     * it with a RequestContext built for the target agent.
     */
    private final PartnerDirectoryClient partnerDirectoryClient;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Receives one change record per successful create or update, holding who changed which
     * parameter and the remote timestamp of the change.
     */
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    /**
     * Consulted by the organization-scoped write methods before anything else is done.
     */
    private final LicenseService licenseService;

    /**
     * Lists the latest non-deleted partner-directory tracked objects of one agent after confirming
     * the agent belongs to the organization; an unknown or foreign agent throws
     * ApplicationException before any search. Each tracked object becomes a
     * PartnerDirectoryParameter, and each string one costs one blob lookup for its value. With
     * fetchSapTpmPid false a parameter whose pid starts with SAP_TPM_PID_PREFIX is dropped; with
     * true all are kept.
     */
    public List<PartnerDirectoryParameter> retrievePartnerDirectoryParameters(boolean fetchSapTpmPid, String agentId, String organizationId, boolean batchMode) {
        log.debug("#retrievePartnerDirectoryParameters: agentId={}, organizationId={}", agentId, organizationId);
        // Called only for the exception it can throw; the search below already filters by agentId,
        // so the returned agent is not needed.
        retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(agentId, organizationId), batchMode);
        return trackedObjects.stream()
            .map(trackedObject -> createParameterFromTrackedObject(trackedObject, batchMode))
            .filter(partnerDirectoryParameter -> fetchSapTpmPid || !partnerDirectoryParameter.getPid().startsWith(SAP_TPM_PID_PREFIX))
            .collect(Collectors.toList());
    }

    /**
     * Reads one binary parameter back from the remote directory for the given agent. The create
     * and update paths call it right after writing and treat an empty result as a failure.
     */
    @Override
    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveBinaryParameter(String paramId,
                                                                                                                          String pid,
                                                                                                                          Agent agent) {
        return partnerDirectoryClient.retrieveBinaryParameter(paramId, pid,
            requestContextCreationService.createRequestContext(agent));
    }

    /**
     * String counterpart of retrieveBinaryParameter, used the same way to confirm string creates
     * and updates.
     */
    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveStringParameter(String paramId,
                                                                                                                          String pid,
                                                                                                                          Agent agent) {
        return partnerDirectoryClient.retrieveStringParameter(paramId, pid,
            requestContextCreationService.createRequestContext(agent));
    }

    /**
     * Builds a request from a stored payload without contacting the remote directory: metadata
     * comes from the tracked object plus the given pid, paramId and agentId, and the payload goes
     * into value or valueBytes according to the tracked object's content type.
     * getDeserializedAdditionalData() is called for every tracked object, string ones included, so
     * the tracked object needs that data whatever its type.
     */
    public PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(String paramId, String pid, byte[] payload,
                                                                                   TrackedObject trackedObject, String agentId) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = createPartnerDirectoryParameterMetadata(trackedObject, pid, paramId,
            agentId);
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(trackedObject.getDeserializedAdditionalData()
            .getContentType())) {
            // Decoded with the JVM default charset via new String(byte[]).
            partnerDirectoryParameterRequest.setValue(new String(payload));
        } else {
            partnerDirectoryParameterRequest.setValueBytes(payload);
        }
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Agent-scoped update: unlike the organization-scoped overload it checks neither the license
     * nor agent ownership, so the caller supplies an already resolved Agent. It returns the
     * parameter as read back from the remote directory after the update.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                      Agent targetAgent,
                                                                      String userTechnicalId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterUpdateRequest={}, targetAgent={}", partnerDirectoryParameterRequest,
            targetAgent);
        // Validation runs before any remote call, so an invalid request leaves the remote
        // directory untouched.
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        return updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
    }

    /**
     * Organization-scoped update: license end date, then agent ownership, then request validation,
     * each able to stop the call before the remote update. The target agent comes from the agentId
     * in the request metadata, and the read-back parameter returned by the shared update path is
     * discarded.
     */
    @Transactional
    public void updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                String userTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterRequest={}, organizationId={}", partnerDirectoryParameterRequest,
            organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata()
            .getAgentId(), organizationId, batchMode);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
    }

    /**
     * Agent-scoped create that confirms the result by reading the new parameter back. Both value
     * and valueBytes of the request are passed on, and the byte array wins when it is non-empty.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                      Agent targetAgent,
                                                                      String userTechnicalId, boolean batchMode) {
        log.debug("#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, targetAgent={}", partnerDirectoryParameterRequest,
            targetAgent);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        return createParameterWithTargetSystemConfirmation(partnerDirectoryParameterRequest, partnerDirectoryParameterRequest.getValue(),
            partnerDirectoryParameterRequest.getValueBytes(), targetAgent, userTechnicalId, batchMode);
    }

    /**
     * Organization-scoped create: after the same license, ownership and validation steps as the
     * matching update overload, it creates through createParameter, which only checks that the
     * client response is non-null instead of reading the parameter back.
     */
    @Transactional
    public void createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        log.debug("#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, agentId={}, organizationId={}",
            partnerDirectoryParameterRequest, partnerDirectoryParameterMetadata.getAgentId(), organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(partnerDirectoryParameterMetadata.getAgentId(), organizationId, batchMode);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        createParameter(partnerDirectoryParameterRequest, partnerDirectoryParameterRequest.getValue(),
            partnerDirectoryParameterRequest.getValueBytes(), requestContextCreationService.createRequestContext(targetAgent), userTechnicalId, organizationId, batchMode);
    }

    /**
     * Pushes a batch of parameters to one agent. It fetches the metadata of the binary parameters
     * that already exist for the batch's pid once, then for each request in list order updates a
     * binary parameter whose pid and id already exist and creates everything else, so string
     * parameters are always sent as creates. An exception from any request ends the loop, with the
     * earlier requests already sent to the remote directory.
     */
    @Transactional
    public void submitPartnerDirectoryParameters(PartnerDirectoryParameterBatchRequest partnerDirectoryParameterBatchRequest,
                                                 String userTechnicalId,
                                                 String agentId, String organizationId,
                                                 boolean batchMode) {
        log.debug("#submitPartnerDirectoryParameters: partnerDirectoryParameterBatchRequest={}, agentId={}, organizationId={}",
            partnerDirectoryParameterBatchRequest, agentId, organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // One metadata call per batch, filtered by the batch pid; every existence check below uses
        // this snapshot, so two requests for the same new pid and id are both sent as creates.
        List<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> partnerDirectoryParameters = partnerDirectoryClient.retrieveBinaryParametersMetadata(
            targetRequestContext, new PartnerDirectoryParameterFilterRequest(partnerDirectoryParameterBatchRequest.getPid()));
        // Reduced to pid/id value objects so contains compares by equals; a remote parameter with
        // pid P1 and id K1 matches request metadata with pid P1 and id K1. A request whose
        // metadata pid differs from the batch pid is never found and is therefore created.
        List<PartnerDirectoryIdentifiers> partnerDirectoryIdentifiers = partnerDirectoryParameters.stream()
            .map(partnerDirectoryParameter -> new PartnerDirectoryIdentifiers(partnerDirectoryParameter.getPid(), partnerDirectoryParameter.getId()))
            .toList();
        partnerDirectoryParameterBatchRequest.getPartnerDirectoryParameterRequests()
                .forEach(partnerDirectoryParameterRequest -> {
                    PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
                    // Starts as the request value; only binary parameters may replace it with a
                    // value loaded from the source payload.
                    String paramValueToSubmit = partnerDirectoryParameterRequest.getValue();
                    if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                        // A non-blank value is kept; a blank one is filled from the stored payload
                        // when copyFromSource is set, otherwise it becomes an empty string.
                        paramValueToSubmit = finalizeValueForSubmission(partnerDirectoryParameterRequest.getValue(),
                            partnerDirectoryParameterMetadata.getPayloadId(), partnerDirectoryParameterBatchRequest.isCopyFromSource(), organizationId);
                        // binary parameters that already exist on the target are updated instead of created
                        if (partnerDirectoryIdentifiers.contains(new PartnerDirectoryIdentifiers(partnerDirectoryParameterMetadata.getPid(),
                            partnerDirectoryParameterMetadata.getId()))) {
                            // The update path reads the value from the request itself, so the
                            // finalized value is written back into the request before the update
                            // call.
                            partnerDirectoryParameterRequest.setValue(paramValueToSubmit);
                            updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
                            log.debug("partnerDirectoryParameterRequest {} was successfully updated", partnerDirectoryParameterRequest);
                            // Returns from the lambda only: the create below is skipped for this
                            // request and the loop moves on to the next one.
                            return;
                        }
                    }
                    // Bytes are passed as null, so creation always uses the string value; for a
                    // binary parameter that may be the Base64 text built by
                    // populateParamValueFromSourceObject.
                    createParameter(partnerDirectoryParameterRequest, paramValueToSubmit, null, targetRequestContext, userTechnicalId, organizationId, batchMode);
                    log.debug("getPartnerDirectoryParameterRequest {} was successfully created", partnerDirectoryParameterRequest);
                });

    }

    /**
     * Rewrites interface determination URLs inside a payload using the landscape's object-name
     * mapping rules: each given URL is mapped to its target URL path and all replacements are
     * applied in one XSLUtils call. On a null or empty list, or on any exception, the input model
     * is returned as it came in and the error is logged, so callers get the original payload
     * instead of an exception.
     */
    public byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] model,
                                                                          List<String> interfaceDeterminationUrls) {
        try {
            log.debug("#updateInterfaceDeterminationParamPayloadByLandscapeRule: landscape={}, interfaceDeterminationUrls={}", landscape.getName(),
                interfaceDeterminationUrls);
            if (CollectionUtils.isEmpty(interfaceDeterminationUrls)) {
                log.warn("interfaceDeterminationUrls list is empty");
                return model;
            }
            // Collectors.toMap throws IllegalStateException for a URL listed twice and
            // NullPointerException when a mapping rule yields null; both land in the catch below
            // and return the model unchanged.
            Map<String, String> oldInterfaceDeterminationToNew = interfaceDeterminationUrls
                .stream()
                .collect(Collectors.toMap(Function.identity(), interfaceDeterminationUrl -> landscape.getDeserializedAdditionalData()
                    .getCommonObjectNameMappingRules()
                    .getTargetUrlPath(interfaceDeterminationUrl, null)));
            return XSLUtils.updatePayloadWithMultipleValues(model, oldInterfaceDeterminationToNew);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return model;
        }
    }

    /**
     * Deletes parameters by key on the agent's remote directory after the license, ownership and
     * key validation checks. Each key picks the binary or string delete call by its type, keys are
     * handled in order, and no change record is written for deletions. An exception from one
     * delete stops the loop with earlier deletions already done.
     */
    public void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys,
                                                 String agentId, String organizationId, boolean batchMode) {
        log.debug("#deletePartnerDirectoryParameters: partnerDirectoryParameterIdentifiers={}, agentId={}, organizationId={}",
            partnerDirectoryParameterKeys, agentId, organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        PartnerDirectoryParameterValidator.validatePartnerDirectoryParameterKeys(partnerDirectoryParameterKeys);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        partnerDirectoryParameterKeys.forEach(partnerDirectoryParameter -> {
            if (partnerDirectoryParameter.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                partnerDirectoryClient.deleteBinaryParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(),
                    targetRequestContext);
            } else {
                partnerDirectoryClient.deleteStringParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(),
                    targetRequestContext);
            }
            log.debug("partnerDirectory parameter {} was successfully deleted", partnerDirectoryParameter);
        });
    }

    /**
     * Worked cases: "abc" is returned as is; null, "" or "  " with copyFromSource true returns the
     * Base64 text of the stored payload; the same blank values with copyFromSource false return
     * "".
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
     * Loads the payload by id within the organization and Base64-encodes its decompressed bytes,
     * so the bytes of "hi" become "aGk=". Uses the DAO overload that takes no batchMode.
     */
    private String populateParamValueFromSourceObject(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        return Base64.getEncoder().encodeToString(blobStoreEntry.getDecompressedPayload());
    }

    /**
     * Creates one parameter without reading it back: the metadata type picks the binary or string
     * creation request, a null client response raises ApplicationException, and only then is the
     * change record inserted with the response's creation time. The organization id in the record
     * comes from the caller, not from an agent.
     */
    private void createParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes,
                                 RequestContext requestContext,
                                 String userTechnicalId, String organizationId, boolean batchMode) {
        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter;
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(
                partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            createdPartnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, requestContext);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(
                partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            createdPartnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, requestContext);
        }
        // Must precede the change record, which needs the creation time of the response.
        validatePartnerDirectoryParameterResponseObject(createdPartnerDirectoryParameter, partnerDirectoryParameterRequest);
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter, userTechnicalId, organizationId, batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter);
    }

    /**
     * Creates one parameter and then reads it back by the id and pid from the create response,
     * throwing ApplicationException when the read returns nothing. The change record uses the
     * read-back creation time and the agent's organization id. A RequestContext is built here for
     * the create, and the retrieve method builds another one for the read.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createParameterWithTargetSystemConfirmation(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes, Agent agent,
                                              String userTechnicalId, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> createdPartnerDirectoryParameter;
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(
                partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, targetRequestContext);
            // Id and pid come from the create response rather than the request, so the read-back
            // uses the identifiers as returned by the create.
            createdPartnerDirectoryParameter = retrieveBinaryParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(
                partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, targetRequestContext);
            createdPartnerDirectoryParameter = retrieveStringParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        }
        if (createdPartnerDirectoryParameter.isEmpty()) {
            // The message quotes the pid and id of the request, which may differ from those used
            // for the read-back.
            String errorMsg = String.format("Couldn't create parameter with pid %s and id %s",
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(), partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId());
            throw new ApplicationException(errorMsg);
        }
        // Uses the read-back parameter, so the recorded time is the creation time the remote
        // directory reports on reading.
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter.get(), userTechnicalId, agent.getOrganizationId(), batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter.get());
        return createdPartnerDirectoryParameter.get();
    }

    /**
     * Writes the change record for a create: the object name is built from the metadata pid and id
     * by the name utility, the timestamp is the remote createdTime, and the agent id comes from
     * the request metadata rather than from the agent used for the remote call.
     */
    private void createObjectVersionChangedByGarravan(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter, String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        String objectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(partnerDirectoryParameterMetadata.getPid(),
            partnerDirectoryParameterMetadata.getId());
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(organizationId,
            partnerDirectoryParameterMetadata.getAgentId(),
            partnerDirectoryParameterMetadata.getType(),
            objectName,
            createdPartnerDirectoryParameter.getCreatedTime(),
            userTechnicalId);
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
    }

    /**
     * Only a null response counts as failure; the fields of a non-null response are not checked.
     */
    private void validatePartnerDirectoryParameterResponseObject(com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter, PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (createdPartnerDirectoryParameter == null) {
            String errorMsg = String.format("Couldn't create parameter with pid %s and id %s",
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(), partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId());
            throw new ApplicationException(errorMsg);
        }
    }

    /**
     * Criteria for the listing: latest versions only, not deleted, one agent, partner directory
     * registry type only, all within the organization passed to the constructor.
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
     * Looks the agent up by id and organization together, so an agent of another organization is
     * rejected with the same message as a missing one.
     */
    private Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return targetAgent;
    }

    /**
     * Maps a tracked object to the listing DTO. Binary parameters get only their content type,
     * read from the tracked object's additional data, with no blob read; string parameters load
     * their blob and carry its stringified payload as value. Pid and id are parsed back out of the
     * tracked-object name.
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
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(),
                trackedObject.getOrganizationId(), batchMode);
            blobStoreEntry.stringifyPayload();
            partnerDirectoryParameter.setValue(blobStoreEntry.getStringifiedPayload());
        }
        partnerDirectoryParameter.setPid(PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(trackedObject.getName()));
        partnerDirectoryParameter.setId(PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(trackedObject.getName()));
        partnerDirectoryParameter.setChangeBy(trackedObject.getChangeBy());
        partnerDirectoryParameter.setLastChangeDate(trackedObject.getLastChangeDate());
        return partnerDirectoryParameter;
    }

    /**
     * Shared update path: builds a RequestContext for the agent, sends the type-specific update,
     * then reads the parameter back. An empty read raises ApplicationException; otherwise a change
     * record with the remote modificationDate is inserted and the read-back parameter returned.
     * Because the update is sent before the check, a failure raised here comes after the remote
     * change was already requested.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameterAccordingToObjectType(
                                                                                PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                                                                              String userTechnicalId,
                                                                                                              Agent agent, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService
            .createRequestContext(agent);
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        // Built before the remote calls and used only for the change record.
        String objectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(partnerDirectoryParameterMetadata.getPid(),
            partnerDirectoryParameterMetadata.getId());
        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> updatedPartnerDirectoryParameterOpt;
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterUpdateRequest binaryParameterUpdateRequest = createBinaryParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateBinaryParameter(partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(), binaryParameterUpdateRequest, targetRequestContext);
            updatedPartnerDirectoryParameterOpt = retrieveBinaryParameter(partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(), agent);
        } else {
            StringParameterUpdateRequest stringParameterUpdateRequest = createStringParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateStringParameter(partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(), stringParameterUpdateRequest, targetRequestContext);
            updatedPartnerDirectoryParameterOpt = retrieveStringParameter(partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(), agent);
        }
        if (updatedPartnerDirectoryParameterOpt.isEmpty()) {
            String errorMsg = String.format("Couldn't update parameter with pid %s and id %s",
                partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId());
            throw new ApplicationException(errorMsg);
        }
        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatedPartnerDirectoryParameter = updatedPartnerDirectoryParameterOpt.get();
        // The organization id comes from the agent, while the agent id in the record comes from
        // the request metadata.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            agent.getOrganizationId(), partnerDirectoryParameterMetadata.getAgentId(),
            partnerDirectoryParameterMetadata.getType(),
            objectName, updatedPartnerDirectoryParameter.getModificationDate(), userTechnicalId);
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
        log.debug("updatedPartnerDirectoryParameter={} was updated", updatedPartnerDirectoryParameter);
        return updatedPartnerDirectoryParameter;
    }

    /**
     * Non-empty valueBytes win; null or a zero-length array falls back to the string value, so
     * valueBytes = new byte[0] with value "abc" sends "abc". The content type always comes from
     * the metadata.
     */
    private BinaryParameterUpdateRequest createBinaryParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {
            return new BinaryParameterUpdateRequest(
                partnerDirectoryParameterRequest.getValueBytes(), partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType());
        }
        return new BinaryParameterUpdateRequest(
            partnerDirectoryParameterRequest.getValue(), partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType());
    }

    /**
     * Same precedence as the binary case, but the bytes are decoded as UTF-8 text because a string
     * update carries only text.
     */
    private StringParameterUpdateRequest createStringParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {

            return new StringParameterUpdateRequest(new String(partnerDirectoryParameterRequest.getValueBytes(), StandardCharsets.UTF_8));
        }
        return new StringParameterUpdateRequest(partnerDirectoryParameterRequest.getValue());
    }

    /**
     * Same bytes-over-string precedence as the update requests: non-empty valueToSubmitBytes are
     * sent, otherwise valueToSubmit, which may be null or empty. Id, pid and content type all come
     * from the request metadata.
     */
    private BinaryParameterCreationRequest initializeBinaryParameterCreationRequest(
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
        String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new BinaryParameterCreationRequest(partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(), valueToSubmitBytes,
                    partnerDirectoryParameterMetadata.getContentType());
        }
        return new BinaryParameterCreationRequest(partnerDirectoryParameterMetadata.getId(),
            partnerDirectoryParameterMetadata.getPid(),
            valueToSubmit,
            partnerDirectoryParameterMetadata.getContentType());
    }

    /**
     * Static helper; the content type is set only for binary parameters, so string metadata built
     * here carries none.
     */
    private static PartnerDirectoryParameterMetadata createPartnerDirectoryParameterMetadata(TrackedObject trackedObject, String pid,
                                                                                      String paramId, String agentId) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata();
        partnerDirectoryParameterMetadata.setType(trackedObject.getObjectType());
        partnerDirectoryParameterMetadata.setPayloadId(trackedObject.getPayloadId());
        partnerDirectoryParameterMetadata.setPid(pid);
        partnerDirectoryParameterMetadata.setId(paramId);
        partnerDirectoryParameterMetadata.setAgentId(agentId);
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            partnerDirectoryParameterMetadata.setContentType(trackedObject.getDeserializedAdditionalData()
                .getContentType());
        }
        return partnerDirectoryParameterMetadata;
    }

    /**
     * String creation takes no content type; non-empty bytes are decoded with new String(byte[]),
     * the JVM default charset, otherwise valueToSubmit is sent.
     */
    private StringParameterCreationRequest initializeStringParameterCreationRequest(
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
        String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new StringParameterCreationRequest(partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(),
                    new String(valueToSubmitBytes));
        }
        return new StringParameterCreationRequest(partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                valueToSubmit);
    }

    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class PartnerDirectoryIdentifiers {

        private String pid;

        private String id;
    }
}
