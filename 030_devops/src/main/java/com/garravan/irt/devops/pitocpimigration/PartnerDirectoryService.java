/*
 * Publishes receiver-determination and interface-determination data for one migrated sender
 * interface into a Partner Directory through PartnerDirectoryClient. The data goes in either as an
 * XSLT stored in a binary parameter or as a plain string parameter. Each public upload method
 * builds a pid from the sender name and sender interface in the migration options, picks a
 * parameter id, and calls a private upsert helper. The helper reads the current parameter, creates
 * it when absent, updates it only when the value differs, and records the parameter's tracked name
 * in the context's synchronization map. The two build methods only return generated XSLT text and
 * write nothing to the directory.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterUpdateRequest;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildInterfaceDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PartnerDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(PartnerDirectoryService.class);

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;
    private final MigrationUtilsService migrationUtilsService;

    /**
     * Loads the integrated configuration for the request's PI object within the given organization
     * and returns the generated XSLT without uploading it.
     */
    public String buildReceiverDeterminationXslt(BuildReceiverDeterminationXsltRequest request, String organizationId) {
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(request.getPiIntegrationObjectId(), organizationId);
        return PartnerDirectoryXsltBuilder.buildReceiverDeterminationXslt(request.getReceiverSettingsList(), integratedConfiguration);
    }

    public String buildInterfaceDeterminationXslt(BuildInterfaceDeterminationXsltRequest request, String organizationId) {
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(request.getPiIntegrationObjectId(), organizationId);
        return PartnerDirectoryXsltBuilder.buildInterfaceDeterminationXslt(request.getInterfaceSettingsList(), integratedConfiguration);
    }

    /**
     * Uploads the receiver-determination XSLT as a binary parameter, then deletes any string
     * parameter with the same id and pid, so only the binary form remains. The delete runs after
     * the upload, so an upload that throws leaves an existing string parameter in place.
     */
    public void uploadReceiverDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        List<ReceiverSettings> receiverSettingsList,
        IntegratedConfiguration750 integratedConfiguration
    ) {
        log.debug("#uploadReceiverDeterminationXslt: receiverSettingsList = {}", receiverSettingsList);
        String senderName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderName();
        String interfaceName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderInterface();
        String receiverDeterminationXslt = PartnerDirectoryXsltBuilder.buildReceiverDeterminationXslt(receiverSettingsList, integratedConfiguration);
        // The pid depends only on sender name and sender interface, so all parameters written for
        // one sender interface share it and differ only by id.
        String pid = PartnerDirectoryParameterNameManagerUtils.buildPid(senderName, interfaceName);
        String paramId = getReceiverDeterminationParamId();
        uploadBinaryParameter(migrationProcessContext, paramId, pid, receiverDeterminationXslt);
        deleteStringParameterIfExists(migrationProcessContext, paramId, pid);
    }

    /**
     * Stores the service name as a string parameter under the same id and pid as the
     * receiver-determination XSLT. No binary parameter of that id is removed here.
     */
    public void uploadReceiverDeterminationStringParameter(
        MigrationProcessContext migrationProcessContext,
        String serviceName
    ) {
        log.debug("#uploadReceiverDeterminationStringParameter: serviceName = {}", serviceName);
        String senderName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderName();
        String interfaceName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderInterface();
        String pid = PartnerDirectoryParameterNameManagerUtils.buildPid(senderName, interfaceName);
        String paramId = getReceiverDeterminationParamId();
        uploadStringParameter(migrationProcessContext, paramId, pid, serviceName);
    }

    public void uploadInterfaceDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        List<InterfaceSettings> interfaceSettingsList,
        IntegratedConfiguration750 integratedConfiguration
    ) {
        log.debug("#uploadInterfaceDeterminationXslt: interfaceSettingsList = {}, serviceName = {}", interfaceSettingsList, serviceName);
        String senderName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderName();
        String interfaceName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderInterface();
        String interfaceDeterminationXslt = PartnerDirectoryXsltBuilder.buildInterfaceDeterminationXslt(interfaceSettingsList, integratedConfiguration);
        String pid = PartnerDirectoryParameterNameManagerUtils.buildPid(senderName, interfaceName);
        // The id carries the service name, e.g. "BS_A" gives "interfaceDetermination_BS_A", so
        // each receiver service gets its own parameter under the shared pid.
        String paramId = getInterfaceDeterminationParamId(serviceName);
        uploadBinaryParameter(migrationProcessContext, paramId, pid, interfaceDeterminationXslt);
        // Same binary-then-delete order as the receiver case: a string parameter under this
        // service-specific id is dropped once the XSLT is stored.
        deleteStringParameterIfExists(migrationProcessContext, paramId, pid);
    }

    public void uploadInterfaceDeterminationStringParameter(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        String url
    ) {
        log.debug("#uploadInterfaceDeterminationStringParameter: serviceName = {}, url = {}", serviceName, url);
        String senderName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderName();
        String interfaceName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderInterface();
        String pid = PartnerDirectoryParameterNameManagerUtils.buildPid(senderName, interfaceName);
        // Uses the same service-specific id as the XSLT variant but stores the URL as a string. It
        // does not delete a binary parameter of that id.
        String paramId = getInterfaceDeterminationParamId(serviceName);
        uploadStringParameter(migrationProcessContext, paramId, pid, url);
    }

    public void uploadInboundConversionEndpoint(MigrationProcessContext migrationProcessContext, String url) {
        String senderName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderName();
        String interfaceName = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getSenderInterface();
        String pid = PartnerDirectoryParameterNameManagerUtils.buildPid(senderName, interfaceName);
        // Fixed id with no binary counterpart, so nothing is deleted after this upload.
        String paramId = "InboundConversionEndpoint";
        uploadStringParameter(migrationProcessContext, paramId, pid, url);
    }

    /**
     * Upserts an XSLT as a binary parameter identified by id and pid, creating, updating or
     * skipping it depending on the current stored content.
     */
    private void uploadBinaryParameter(MigrationProcessContext migrationProcessContext, String id, String pid, String xslt) {
        log.debug("#uploadBinaryParameter: id = {}, pid = {}", id, pid);
        RequestContext requestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        String pdObjectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
        // The tracked name is added before any remote call, so it lands in the synchronization
        // list even when nothing changes or the client call fails. Repeated calls for the same
        // parameter add duplicate entries to the list.
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.BINARY_PARAMETER, k -> new ArrayList<>()).add(pdObjectName);
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional = partnerDirectoryClient.retrieveBinaryParameter(id, pid, requestContext);
        // The same content type is sent on both create and update.
        String contentType = "xsl";
        // The new value is compared as UTF-8 bytes, so equal text with different line endings or
        // whitespace still counts as a change.
        byte[] newXsltValue = xslt.getBytes(StandardCharsets.UTF_8);
        if (partnerDirectoryParameterOptional.isEmpty()) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = new BinaryParameterCreationRequest(id, pid, newXsltValue, contentType);
            partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, requestContext);
            migrationProcessContext.logProgress(String.format("Binary parameter '%s' is created", pdObjectName));
        } else {
            // The stored value comes back as Base64 text and is decoded before a byte-for-byte
            // comparison with the new XSLT.
            String existingBase64Value = partnerDirectoryParameterOptional.get().getValue();
            byte[] existingXsltValue = decodeBase64Value(existingBase64Value);
            // A value that fails to decode yields an empty array, so an update is issued unless
            // the new XSLT is also empty. For example, new XSLT "" gives zero bytes, which equals
            // the empty fallback, and the update is skipped.
            if (!Arrays.equals(existingXsltValue, newXsltValue)) {
                BinaryParameterUpdateRequest binaryParameterUpdateRequest = new BinaryParameterUpdateRequest(newXsltValue, contentType);
                partnerDirectoryClient.updateBinaryParameter(id, pid, binaryParameterUpdateRequest, requestContext);
                migrationProcessContext.logProgress(String.format("Binary parameter '%s' is updated", pdObjectName));
            } else {
                migrationProcessContext.logProgress(String.format("Binary parameter '%s' is not updated because it has the same value as the existing one", pdObjectName));
            }
        }
    }

    /**
     * String counterpart of the binary upsert: same tracking and create-or-update-or-skip
     * decision, but comparing plain text with no decoding step.
     */
    private void uploadStringParameter(MigrationProcessContext migrationProcessContext, String id, String pid, String value) {
        log.debug("#uploadStringParameter: id = {}, pid = {}, value = {}", id, pid, value);
        RequestContext requestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        String pdObjectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.STRING_PARAMETER, k -> new ArrayList<>()).add(pdObjectName);
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional = partnerDirectoryClient.retrieveStringParameter(id, pid, requestContext);
        if (partnerDirectoryParameterOptional.isEmpty()) {
            StringParameterCreationRequest stringParameterCreationRequest = new StringParameterCreationRequest(id, pid, value);
            partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, requestContext);
            migrationProcessContext.logProgress(String.format("String parameter '%s' is created", pdObjectName));
        } else {
            String existingValue = partnerDirectoryParameterOptional.get().getValue();
            // Objects.equals treats two nulls as equal, so a null value over a null stored value
            // causes no update.
            if (!Objects.equals(existingValue, value)) {
                StringParameterUpdateRequest stringParameterUpdateRequest = new StringParameterUpdateRequest(value);
                partnerDirectoryClient.updateStringParameter(id, pid, stringParameterUpdateRequest, requestContext);
                migrationProcessContext.logProgress(String.format("String parameter '%s' is updated", pdObjectName));
            } else {
                migrationProcessContext.logProgress(String.format("String parameter '%s' is not updated because it has the same value as the existing one", pdObjectName));
            }
        }
    }

    /**
     * Removes a string parameter under the given id and pid if one is stored. Its tracked name is
     * recorded only when a deletion actually happens.
     */
    private void deleteStringParameterIfExists(MigrationProcessContext migrationProcessContext, String id, String pid) {
        // A fresh request context is built for the target agent on every helper call rather than
        // reused from the upload step.
        RequestContext requestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional = partnerDirectoryClient.retrieveStringParameter(id, pid, requestContext);
        if (partnerDirectoryParameterOptional.isPresent()) {
//            If the parameter exists, we consider the P2P option disabled so we are to delete that parameter
            String pdObjectName = PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
            migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
                .computeIfAbsent(TrackedObjectType.STRING_PARAMETER, k -> new ArrayList<>()).add(pdObjectName);
            partnerDirectoryClient.deleteStringParameter(id, pid, requestContext);
            migrationProcessContext.logProgress(String.format("String parameter '%s' is deleted because 'P2P Scenario' option is disabled", pdObjectName));
        }
    }

    /**
     * Handles cases when the existing value failed in decoding.
     */
    private byte[] decodeBase64Value(String existingBase64Value) {
        try {
            // The basic Base64 decoder throws IllegalArgumentException for characters outside its
            // alphabet, including line breaks, which the catch below turns into an empty result.
            return Base64.getDecoder().decode(existingBase64Value);
        } catch (IllegalArgumentException ex) {
            log.error(String.format("Can't decode value '%s': ", existingBase64Value), ex);
            // The empty array makes the caller's comparison differ for any non-empty XSLT, so a
            // corrupt stored value gets overwritten instead of aborting the upload.
            return new byte[0];
        }
    }

    /**
     * Fixed id shared by the receiver-determination binary and string parameters. Both kinds use
     * it with the same pid, which lets each upload replace the other form.
     */
    private String getReceiverDeterminationParamId() {
        return "receiverDetermination";
    }

    /**
     * Builds "interfaceDetermination_" followed by the service name. A null service name gives the
     * literal text "null" in the id.
     */
    private String getInterfaceDeterminationParamId(String serviceName) {
        return String.format("interfaceDetermination_%s", serviceName);
    }

    /**
     * Single constructor, through which Spring supplies the three collaborators for this service.
     */
    public PartnerDirectoryService(
        final PartnerDirectoryClient partnerDirectoryClient,
        final RequestContextCreationService requestContextCreationService,
        final MigrationUtilsService migrationUtilsService
    ) {
        this.partnerDirectoryClient = partnerDirectoryClient;
        this.requestContextCreationService = requestContextCreationService;
        this.migrationUtilsService = migrationUtilsService;
    }
}
