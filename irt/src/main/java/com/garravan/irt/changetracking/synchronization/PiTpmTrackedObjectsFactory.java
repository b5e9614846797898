/*
 * Builds a TrackedObject for a PI TPM document with its payload BlobStoreEntry attached. The
 * externalId is derived from the name through HashBuilder, and the change author is the fixed text
 * "unresolved". The raw document itself is not placed in the entry; only a hash of it is written
 * into the entry's additional data.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

public class PiTpmTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createAndFillTpmTrackedObject(
        Agent agent,
        TrackedObjectType objectType,
        String name,
        byte[] rawDocument
    ) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A fresh random group id is drawn on each call, so objects built by separate calls get
        // different groups.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PI_TPM);
        trackedObject.setName(name);
        trackedObject.setExternalId(HashBuilder.init().append(name).build());
        trackedObject.setObjectType(objectType);
        trackedObject.setChangeBy("unresolved");
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(new Date());

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        // The entry is left without payload content; the document is represented only by the hash
        // set just below.
        payloadEntry.clearPayload();
        payloadEntry.setCreationDate(new Date());

        payloadEntry.setAdditionalData(BlobStoreEntry.serializeAdditionalData(
            new BlobStoreEntry.AdditionalData(getHashFromPayload(rawDocument))
        ));

        // The entry's id is read straight after construction and stored as payloadId, linking the
        // object to its entry.
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);

        return trackedObject;
    }

    /**
     * Decodes the bytes as UTF-8 and hashes the resulting text, so the hash depends on the decoded
     * string, not the raw bytes; a null payload fails with NullPointerException in the String
     * constructor.
     */
    private static String getHashFromPayload (byte[] payload) {
        String encoding = "UTF-8";
        String payloadHash;
        try {
            payloadHash = new String(payload, encoding);
        } catch (UnsupportedEncodingException ex) {
            String message = String.format("Error occurred while encode with encoding %s.", encoding);
            throw new RuntimeException(message, ex);
        }
        return HashBuilder.init().append(payloadHash).build();
    }
}
