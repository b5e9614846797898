/*
 * Static helpers that turn one fetched security content item into an unsaved TrackedObject and the
 * BlobStoreEntry holding its payload.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityContentTrackedObjectsFactory extends TrackedObjectsFactory {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentTrackedObjectsFactory.class);

    /**
     * Gives every object a fresh random group id; the update path later replaces it with the
     * previous version's group. Both creation and last change dates come from the item's
     * deployment date.
     */
    public static TrackedObject createSecurityContentTrackedObject(SecurityContent securityContent, TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();

        setSystemIdToAdditionalData(trackedObject, agent);

        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.SECURITY_CONTENT);

        trackedObject.setName(securityContent.getName());
        trackedObject.setChangeBy(securityContent.getDeployedBy());
        trackedObject.setCreationDate(securityContent.getDeployedOn());
        trackedObject.setLastChangeDate(securityContent.getDeployedOn());
        trackedObject.setObjectType(trackedObjectType);
        return trackedObject;
    }

    /**
     * Builds a tracked-object payload entry stamped with the current time and labelled with the
     * item's name and a json extension. Additional data is serialized before returning, so the
     * name and extension are part of the stored entry.
     */
    public static BlobStoreEntry createBlobStoreEntryForSecurityContent(
        SecurityContent securityContent,
        byte[] securityContentObjectPayload,
        String organizationId
    ) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(securityContentObjectPayload);
        payloadEntry.setCreationDate(new Date());

        payloadEntry.getDeserializedAdditionalData().setName(securityContent.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
