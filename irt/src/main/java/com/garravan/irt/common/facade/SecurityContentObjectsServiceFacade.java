/*
 * Declares list, read, create, update and delete operations on security content objects, each
 * addressed by a request context and a tracked object type, plus payload and per-agent listings.
 */
package com.garravan.irt.common.facade;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface SecurityContentObjectsServiceFacade {

    /**
     * Every CRUD method takes the object type, so one interface serves several kinds of security
     * content.
     */
    List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType trackedObjectType);

    SecurityContent getSecurityContentObject(RequestContext requestContext, String securityContentId, TrackedObjectType trackedObjectType);

    SecurityContent createSecurityContentObject(
            RequestContext requestContext,
            SecurityContentRequest securityContentRequest,
            TrackedObjectType trackedObjectType
    );

    SecurityContent updateSecurityContentObject(
            RequestContext requestContext,
            SecurityContentRequest securityContentRequest,
            TrackedObjectType trackedObjectType
    );

    void deleteSecurityContentObject(RequestContext requestContext, String securityContentId, TrackedObjectType trackedObjectType);

    /**
     * Declared to throw Jackson's JsonProcessingException, so callers handle a failure while
     * producing the payload bytes.
     */
    byte[] getSecurityContentObjectPayload(SecurityContent securityContent) throws JsonProcessingException;

    /**
     * Scoped by agent and organization ids instead of a request context, unlike the other methods.
     */
    List<SecurityContentGarravanObject> getSecurityContentGarravanObjects(String agentId, String organizationId);

    /**
     * Overload that narrows the listing to the given set of object names.
     */
    List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType objectType, Set<String> objectNames);
}
