/*
 * Builds change-tracking records from cloud TPM object metadata for one agent.
 * createTpmTrackedObject copies identity, version and administrative data onto a new
 * TrackedObject, then branches on its type: MIGs also get a version id and status, trading
 * partners and MIGs return without a payload, and agreements gain links to their referenced
 * objects plus target addresses scraped from their JSON payload. Additional data is edited through
 * its deserialized form, so each branch that changes it calls serializeAdditionalData before the
 * object can leave the method.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

public class CloudTpmTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Captures the quoted value of each "TargetAddress" field, allowing whitespace around the
     * colon; for "TargetAddress" : "host-a" group 1 is host-a.
     */
    private static final Pattern TARGET_ADDRESS_PATTERN = Pattern.compile("\"TargetAddress\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Maps the five referenceable TPM types to tracked types by matching name; a reference of any
     * other type gets a null object type from get.
     */
    private static final Map<TpmObjectType, TrackedObjectType> TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE = ImmutableMap.of(
        TpmObjectType.CLOUD_AGREEMENT, TrackedObjectType.CLOUD_AGREEMENT,
        TpmObjectType.CLOUD_AGREEMENT_TEMPLATE, TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
        TpmObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_TRADING_PARTNER,
        TpmObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_COMPANY_PROFILE,
        TpmObjectType.CLOUD_MIG, TrackedObjectType.CLOUD_MIG
    );

    /**
     * The metadata must carry administrative data and a type whose name exists in
     * TrackedObjectType, since valueOf throws IllegalArgumentException for an unknown name.
     */
    public static TrackedObject createTpmTrackedObject(TpmObjectMetadata tpmObjectMetadata, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A fresh random group id is drawn on every call, so two objects built from the same
        // metadata never share a group.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);
        trackedObject.setName(tpmObjectMetadata.getObjectId());
        trackedObject.setExternalId(tpmObjectMetadata.getObjectId());
        trackedObject.setVersion(tpmObjectMetadata.getVersion());
        trackedObject.setDisplayedName(tpmObjectMetadata.getDisplayedName());
        trackedObject.setObjectType(TrackedObjectType.valueOf(tpmObjectMetadata.getTpmObjectType().name()));
        trackedObject.setChangeBy(tpmObjectMetadata.getAdministrativeData().getModifiedBy());
        trackedObject.setCreationDate(tpmObjectMetadata.getAdministrativeData().getCreatedAt());
        trackedObject.setLastChangeDate(tpmObjectMetadata.getAdministrativeData().getModifiedAt());

        // Serialized here because MIGs return at the next check, before any later serialization.
        if (TrackedObjectType.CLOUD_MIG.equals(trackedObject.getObjectType())) {
            trackedObject.setExternalVersionId(tpmObjectMetadata.getVersionId());
            trackedObject.getDeserializedAdditionalData().setMigStatus(tpmObjectMetadata.getStatus());
            trackedObject.serializeAdditionalData();
        }

        // These two types leave without a blob store entry, so their payload id and payload entry
        // stay unset.
        if (TrackedObjectType.CLOUD_TRADING_PARTNER.equals(trackedObject.getObjectType())
            || TrackedObjectType.CLOUD_MIG.equals(trackedObject.getObjectType())) {
            return trackedObject;
        }

        // Links are built only for agreements that list at least one reference; an empty or null
        // list skips this step.
        if (CollectionUtils.isNotEmpty(tpmObjectMetadata.getTpmObjectReferences())
            && TrackedObjectType.CLOUD_AGREEMENT.equals(trackedObject.getObjectType())) {
            setLinksToTrackedObject(tpmObjectMetadata.getTpmObjectReferences(), trackedObject);
        }

        if (TrackedObjectType.CLOUD_AGREEMENT.equals(trackedObject.getObjectType())) {
            // find walks every match in order, so each occurrence is appended, repeats included; a
            // payload without the field leaves the list unchanged.
            Matcher matcher = TARGET_ADDRESS_PATTERN.matcher(tpmObjectMetadata.getJsonPayload());
            while (matcher.find()) {
                trackedObject.getDeserializedAdditionalData().getTargetAddresses().add(matcher.group(1));
            }
            trackedObject.serializeAdditionalData();
        }

        // The JSON payload is stored as UTF-8 bytes in a new entry owned by the agent's
        // organization.
        BlobStoreEntry payloadEntry = createBlobStoreEntry(
            tpmObjectMetadata.getJsonPayload().getBytes(StandardCharsets.UTF_8),
            agent.getOrganizationId()
        );
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }

    private static void setLinksToTrackedObject(List<TpmObjectReference> tpmObjectReferences, TrackedObject trackedObject) {
        // Each reference becomes one link, in list order; serialization happens once after all
        // links are added.
        tpmObjectReferences.forEach(
            tpmObjectReference -> addLinkToTrackedObject(
                tpmObjectReference,
                trackedObject,
                TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(tpmObjectReference.getTpmObjectType()))
        );
        trackedObject.serializeAdditionalData();
    }

    private static void addLinkToTrackedObject(
        TpmObjectReference tpmObjectReference,
        TrackedObject trackedObject,
        TrackedObjectType trackedObjectType
    ) {
        TrackedObject.AdditionalData.LinkToTrackedObjectByName linkToTrackedObjectByName = new TrackedObject.AdditionalData.LinkToTrackedObjectByName();
        linkToTrackedObjectByName.setName(tpmObjectReference.getObjectId());
        linkToTrackedObjectByName.setVersionId(tpmObjectReference.getObjectVersionId());
        // The owner id is read from a tracked object that has not been saved yet; it has its id
        // from creation.
        linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObject.getId());
        linkToTrackedObjectByName.setObjectType(trackedObjectType);
        trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().add(linkToTrackedObjectByName);
    }

    /**
     * Wraps a raw payload string and its download time in a result object, with no other
     * processing.
     */
    protected static PayloadDownloadResult createPayloadDownloadResult(String rawPayload, long downloadTime) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(rawPayload);
        payloadDownloadResult.setDownloadTime(downloadTime);
        return payloadDownloadResult;
    }

    /**
     * Creates an unsaved payload entry stamped with the current time and marked as a
     * tracked-object payload.
     */
    protected static BlobStoreEntry createBlobStoreEntry(byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        return payloadEntry;
    }
}
