package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the tracked objects and payload entries of Partner Directory parameters. A parameter is
 * tracked under the name "pid|id"; a parameter with a content type is a binary parameter, one
 * without a string parameter.
 */
public class PartnerDirectoryTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Binary content types whose value is stored as it comes (its Base64 text), uncompressed;
     * values of the other types are stored decoded.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = Collections.unmodifiableList(Arrays.asList("zip", "gz", "zlib", "crt"));

    /**
     * A string parameter carries its value as the payload; the payload of a binary parameter is
     * downloaded separately.
     */
    public static TrackedObject createTrackedObject(PartnerDirectoryParameter partnerDirectoryParameter, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();

        setSystemIdToAdditionalData(trackedObject, agent);

        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        trackedObject.setName(PartnerDirectoryParameterNameManagerUtils.createTrackedObjectNameFromPdIdentifiers(
            partnerDirectoryParameter.getPid(),
            partnerDirectoryParameter.getId()
        ));
        trackedObject.setCreationDate(partnerDirectoryParameter.getCreatedTime());
        trackedObject.setLastChangeDate(
            partnerDirectoryParameter.getModificationDate() != null ? partnerDirectoryParameter.getModificationDate() : partnerDirectoryParameter.getCreatedTime()
        );

        if (StringUtils.isNotBlank(partnerDirectoryParameter.getContentType())) {
            trackedObject.setObjectType(TrackedObjectType.BINARY_PARAMETER);
            trackedObject.getDeserializedAdditionalData().setContentType(partnerDirectoryParameter.getContentType());
        } else {
            trackedObject.setObjectType(TrackedObjectType.STRING_PARAMETER);
            BlobStoreEntry payloadEntry = createBlobStoreEntry(
                StringUtils.defaultString(partnerDirectoryParameter.getValue()).getBytes(StandardCharsets.UTF_8),
                partnerDirectoryParameter.getId(),
                "txt",
                agent.getOrganizationId()
            );
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        }
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * The payload entry of a binary parameter from its Base64 value: decoded, or as it comes for
     * the content types stored without compression. A missing value gives an empty payload.
     */
    public static BlobStoreEntry createBlobStoreEntryForBinaryParam(String rawPayload, String paramId, String contentType, String organizationId) {
        String value = StringUtils.defaultString(rawPayload);
        byte[] payload = StringUtils.isNotBlank(contentType) && CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType)
            ? value.getBytes(StandardCharsets.UTF_8)
            : Base64.getMimeDecoder().decode(value);
        return createBlobStoreEntry(payload, paramId, contentType, organizationId);
    }

    public static PayloadDownloadResult createPayloadDownloadResult(PartnerDirectoryParameter partnerDirectoryParameter, long downloadTime) {
        String value = partnerDirectoryParameter.getValue();
        return new PayloadDownloadResult(value, downloadTime, value != null ? value.getBytes(StandardCharsets.UTF_8).length : 0);
    }

    private static BlobStoreEntry createBlobStoreEntry(byte[] payload, String name, String extension, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(name);
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
