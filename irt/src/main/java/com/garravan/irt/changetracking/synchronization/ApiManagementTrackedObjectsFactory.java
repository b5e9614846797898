/*
 * Builds the TrackedObject records for API management resources: API proxies, key-value maps and
 * objects nested inside a proxy. Every builder stamps the agent's organization and id, a fresh
 * random group id and the API_MANAGEMENT registry type. It sets the external id from a hash of the
 * name, or of the parent name plus the inner name, so the external id does not depend on the
 * random group id. The proxy builder copies change metadata from the source, while the
 * inner-object builder copies it from an already built proxy object, so a proxy has to be built
 * before its inner objects.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.UUID;

/**
 * Holds only static builders. Each one calls setSystemIdToAdditionalData from the parent factory
 * first, before any other additional data is set.
 */
public class ApiManagementTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createApiProxyTrackedObject(Agent agent, ApiProxyMetaData apiProxyMetaData) {
        TrackedObject trackedObjectApiProxy = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectApiProxy, agent);
        trackedObjectApiProxy.setOrganizationId(agent.getOrganizationId());
        trackedObjectApiProxy.setAgentId(agent.getId());
        // Every call draws a new random group id, so building the same proxy twice gives two
        // objects with different group ids but the same hash-based external id.
        trackedObjectApiProxy.setGroupId(UUID.randomUUID().toString());
        trackedObjectApiProxy.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObjectApiProxy.setName(apiProxyMetaData.getName());
        trackedObjectApiProxy.setObjectType(TrackedObjectType.API_PROXY);
        trackedObjectApiProxy.setExternalId(HashBuilder.init().append(apiProxyMetaData.getName()).build());

        // The creation date is the moment this object is built, while the last change date and
        // author come from the API management metadata.
        trackedObjectApiProxy.setCreationDate(new Date());
        trackedObjectApiProxy.setLastChangeDate(apiProxyMetaData.getModificationDate());
        trackedObjectApiProxy.setChangeBy(apiProxyMetaData.getModifiedBy());
        trackedObjectApiProxy.setVersion(apiProxyMetaData.getVersion());

        // These values go into the deserialized additional data and reach the stored form only
        // through serializeAdditionalData below, which runs after all of these setters.
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyTitle(apiProxyMetaData.getTitle());
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyApiType(apiProxyMetaData.getApiType());
        trackedObjectApiProxy.getDeserializedAdditionalData().setApiProxyDeploymentStatus(apiProxyMetaData.getState());
        trackedObjectApiProxy.getDeserializedAdditionalData().setVersioned(apiProxyMetaData.isVersioned());
        trackedObjectApiProxy.getDeserializedAdditionalData().setChanged(apiProxyMetaData.isChanged());

        trackedObjectApiProxy.serializeAdditionalData();
        return trackedObjectApiProxy;
    }


    public static TrackedObject createKeyValueMapTrackedObject(Agent agent, KeyMapEntryMetaData keyMapEntryMetaData) {
        TrackedObject trackedObjectKeyValueMap = new TrackedObject();
        setSystemIdToAdditionalData(trackedObjectKeyValueMap, agent);
        trackedObjectKeyValueMap.setOrganizationId(agent.getOrganizationId());
        trackedObjectKeyValueMap.setAgentId(agent.getId());
        trackedObjectKeyValueMap.setGroupId(UUID.randomUUID().toString());
        trackedObjectKeyValueMap.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObjectKeyValueMap.setName(keyMapEntryMetaData.getName());
        // The encrypted flag picks the type: an encrypted entry becomes ENCRYPTED_KEY_VALUE_MAP
        // and any other entry becomes KEY_VALUE_MAP. In both cases the external id hashes only the
        // name.
        trackedObjectKeyValueMap.setObjectType(keyMapEntryMetaData.isEncrypted() ? TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP : TrackedObjectType.KEY_VALUE_MAP);
        trackedObjectKeyValueMap.setExternalId(HashBuilder.init().append(keyMapEntryMetaData.getName()).build());

        trackedObjectKeyValueMap.setCreationDate(new Date());
        trackedObjectKeyValueMap.setLastChangeDate(keyMapEntryMetaData.getModificationDate());
        trackedObjectKeyValueMap.setChangeBy(keyMapEntryMetaData.getModifiedBy());

        return trackedObjectKeyValueMap;
    }


    public static TrackedObject createApiProxyInnerObject(
        Agent agent,
        TrackedObject apiProxyTrackedObject,
        ApiProxyMetaData apiProxyMetaData,
        String innerObjectName,
        TrackedObjectType trackedObjectType
    ) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObject.setName(TrackedObject.buildNameForCpiOrApiMgmtResource(apiProxyTrackedObject.getName(), innerObjectName));
        trackedObject.setObjectType(trackedObjectType);
        // The external id hashes the parent proxy name followed by the inner name, so inner
        // objects with the same name under two different proxies get different ids.
        trackedObject.setExternalId(HashBuilder.init().append(apiProxyTrackedObject.getName()).append(innerObjectName).build());

        trackedObject.setCreationDate(new Date());
        // Change date, author and version are taken from the parent tracked object rather than
        // from the metadata, so the parent must already carry them, as an object from
        // createApiProxyTrackedObject does.
        trackedObject.setLastChangeDate(apiProxyTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(apiProxyTrackedObject.getChangeBy());
        trackedObject.setVersion(apiProxyTrackedObject.getVersion());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
