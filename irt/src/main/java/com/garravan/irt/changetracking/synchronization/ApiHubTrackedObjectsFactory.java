/*
 * Builds new in-memory TrackedObject records for API Hub content, one kind for an API package and
 * one for an API specification inside a package. Both methods fill the organization and agent from
 * the given agent, a new random group id, the API_HUB registry type, a creation date of now, and
 * name, version, change author and dates from the source DTO. They finish with
 * serializeAdditionalData after the inherited setSystemIdToAdditionalData has run. A
 * specification's swcName is set to its package's name, and the linking service later matches
 * packages to children by that value.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.util.Date;
import java.util.UUID;

public class ApiHubTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Builds the record from the API package DTO alone, with a fixed object type of API_PACKAGE.
     */
    public static TrackedObject createTrackedObjectForApiPackage(Agent agent, ApiPackage apiPackage) {

        TrackedObject trackedObjectPackage = new TrackedObject();

        setSystemIdToAdditionalData(trackedObjectPackage, agent);
        trackedObjectPackage.setOrganizationId(agent.getOrganizationId());
        trackedObjectPackage.setAgentId(agent.getId());
        // A fresh UUID per call, so two records built here never share a group id.
        trackedObjectPackage.setGroupId(UUID.randomUUID().toString());
        trackedObjectPackage.setRegistryType(RegistryType.API_HUB);
        trackedObjectPackage.setName(apiPackage.getTechnicalName());
        // A package's swcName is its own technical name, the same value as its name. Children
        // built below store this name as their swcName.
        trackedObjectPackage.setSwcName(apiPackage.getTechnicalName());
        trackedObjectPackage.setObjectType(TrackedObjectType.API_PACKAGE);
        trackedObjectPackage.setExternalId(apiPackage.getExternalId());
        // Creation date is the moment of building, while the last change date comes from API Hub's
        // modification date.
        trackedObjectPackage.setCreationDate(new Date());
        trackedObjectPackage.setLastChangeDate(apiPackage.getModificationDate());
        trackedObjectPackage.setVersion(apiPackage.getVersion());
        trackedObjectPackage.setChangeBy(apiPackage.getModifiedBy());
        trackedObjectPackage.setDisplayedName(apiPackage.getDisplayedName());
        // Called after all fields and the system id are set, so none of them is missed.
        trackedObjectPackage.serializeAdditionalData();

        return trackedObjectPackage;
    }

    /**
     * The parent is passed as an already built TrackedObject, not as the DTO, and only its name is
     * read.
     */
    public static TrackedObject createTrackedObjectForApiObject(Agent agent, TrackedObject apiPackage, ApiSpecification apiSpecification) {

        TrackedObject trackedObjectApiSpecification = new TrackedObject();

        setSystemIdToAdditionalData(trackedObjectApiSpecification, agent);
        trackedObjectApiSpecification.setOrganizationId(agent.getOrganizationId());
        trackedObjectApiSpecification.setAgentId(agent.getId());
        trackedObjectApiSpecification.setGroupId(UUID.randomUUID().toString());
        trackedObjectApiSpecification.setRegistryType(RegistryType.API_HUB);
        trackedObjectApiSpecification.setName(apiSpecification.getTechnicalName());
        // Unlike the package method, the object type comes from the specification, so one method
        // serves every API object type.
        trackedObjectApiSpecification.setObjectType(apiSpecification.getTrackedObjectType());
        trackedObjectApiSpecification.setExternalId(apiSpecification.getExternalId());
        // The link key: the child's swcName equals the parent package's name, for example
        // "SalesOrders" for a package named "SalesOrders".
        trackedObjectApiSpecification.setSwcName(apiPackage.getName());
        trackedObjectApiSpecification.setCreationDate(new Date());
        trackedObjectApiSpecification.setLastChangeDate(apiSpecification.getModificationDate());
        trackedObjectApiSpecification.setChangeBy(apiSpecification.getModifiedBy());
        trackedObjectApiSpecification.setVersion(apiSpecification.getVersion());
        trackedObjectApiSpecification.setDisplayedName(apiSpecification.getDisplayedName());
        trackedObjectApiSpecification.serializeAdditionalData();

        return trackedObjectApiSpecification;
    }

}
