/*
 * Connects tracked security-content records with a remote security content client. Listing reads
 * tracked objects from the DAO and flags those that have stored credential rows. The other methods
 * switch on the object type to call the client's matching method for user credentials, OAuth2
 * client credentials or secure parameters. Create, update and delete send their request and then
 * poll by name until the object appears or disappears, throwing if polling ends in the wrong
 * state. Payload serialization uses the injected JSON mapper.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SecurityContentObjectsService implements SecurityContentObjectsServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentObjectsService.class);

    /**
     * Switch point between the two filtered fetch strategies: with at most this many names, each
     * object is fetched by name; above it, the whole list is fetched once and filtered locally.
     * For example, 10 names cause 10 single fetches, while 11 names cause one list call.
     */
    private static final int FETCH_THRESHOLD = 10;

    private final TrackedObjectDao trackedObjectDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    private final SecurityContentClient securityContentClient;
    /**
     * Used only by getSecurityContentObjectPayload to turn an object into bytes.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * The qualifier picks the mapper bean configured with indented output, so serialized payloads
     * are pretty-printed JSON.
     */
    public SecurityContentObjectsService(
        TrackedObjectDao trackedObjectDao,
        SecurityContentCredentialDao securityContentCredentialDao,
        SecurityContentClient securityContentClient,
        @Qualifier("jsonObjectMapperWithIndentOutput")
        ObjectMapper jsonObjectMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.securityContentClient = securityContentClient;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    @Override
    public List<SecurityContentGarravanObject> getSecurityContentGarravanObjects(String agentId, String organizationId) {
        log.debug("#getSecurityContentGarravanObjects: agentId = {}, organizationId = {}", agentId, organizationId);

        // Criteria limit the search to the latest, non-deleted SECURITY_CONTENT tracked objects of
        // the given agent within the organization.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        // Credentials for all found tracked objects are loaded in one batch query, then reduced to
        // a set of tracked object ids so the per-object flag below is a set lookup rather than a
        // query per object.
        List<SecurityContentCredential> securityContentCredentials = securityContentCredentialDao.selectByTrackedObjectIds(Utils.getValuesList(trackedObjects, AbstractEntity::getId));
        Set<String> trackedObjectIdsHavingSecurityContentCredentials = Utils.getValuesSet(securityContentCredentials, SecurityContentCredential::getTrackedObjectId);

        List<SecurityContentGarravanObject> securityContentGarravanObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // hasInitializedCredentials is true only when at least one credential row references
            // this tracked object's id; the other fields are copied straight from the tracked
            // object.
            SecurityContentGarravanObject securityContentGarravanObject = SecurityContentGarravanObject.builder()
                .trackedObjectId(trackedObject.getId())
                .trackedObjectGroupId(trackedObject.getGroupId())
                .agentId(trackedObject.getAgentId())
                .name(trackedObject.getName())
                .objectType(trackedObject.getObjectType())
                .payloadId(trackedObject.getPayloadId())
                .lastChangeDate(trackedObject.getLastChangeDate())
                .changeBy(trackedObject.getChangeBy())
                .hasInitializedCredentials(trackedObjectIdsHavingSecurityContentCredentials.contains(trackedObject.getId()))
                .build();
            securityContentGarravanObjects.add(securityContentGarravanObject);
        }

        // One entry per tracked object, in the DAO's result order; an empty search gives an empty
        // list.
        return securityContentGarravanObjects;
    }

    @Override
    public List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType objectType, Set<String> objectNames) {
        log.debug("#getSecurityContentObjects: objectType = {}, objectNames={}", objectType, objectNames);

        // A null or empty name set means no filter, so every object of the type is returned.
        if (CollectionUtils.isEmpty(objectNames)) {
            List<SecurityContent> allSecurityContentObjects = getSecurityContentObjects(requestContext, objectType);
            log.debug("No filter provided, returning all {} SecurityContent objects for type {}", allSecurityContentObjects.size(), objectType);
            return allSecurityContentObjects;

        } else if (objectNames.size() <= FETCH_THRESHOLD) {
            // Names are fetched concurrently on the common fork-join pool. Any failure is wrapped
            // in ApplicationException and escapes from collect, so one failed name fails the whole
            // call. Result order does not follow the input set.
            List<SecurityContent> securityContentObjects = objectNames
                .parallelStream()
                // fetch by name
                .map(objectName -> {
                    try {
                        return getSecurityContentObject(requestContext, objectName, objectType);
                    } catch (Exception e) {
                        throw new ApplicationException("Error occurred while fetching securityContentObject: " + e.getMessage(), e);
                    }
                })
                // filter out the objects that were not found
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            log.debug("Fetched {} securityContentObjects, names={}", securityContentObjects.size(), securityContentObjects.stream().map(SecurityContent::getName).collect(Collectors.toList()));
            return securityContentObjects;

        } else {
            // Names are matched exactly against each object's name; requested names that do not
            // exist remotely are simply absent from the result.
            List<SecurityContent> securityContentObjects = getSecurityContentObjects(requestContext, objectType).stream()
                .filter(securityContent -> objectNames.contains(securityContent.getName()))
                .collect(Collectors.toList());
            log.debug("Fetched all and filtered to {} securityContentObjects", securityContentObjects.size());
            return securityContentObjects;
        }
    }

    @Override
    public List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType objectType) {
        log.debug("#getSecurityContentObjects: objectType = {}", objectType);

        List<SecurityContent> securityContentObjects = new ArrayList<>();
        // Each supported type maps to one client list call; any other TrackedObjectType is
        // rejected with ApplicationException.
        switch (objectType) {
            case USER_CREDENTIALS: {
                securityContentObjects.addAll(securityContentClient.getUserCredentialsList(requestContext, true));
                break;
            }
            case OAUTH2_CLIENT_CREDENTIALS: {
                securityContentObjects.addAll(securityContentClient.getOAuth2ClientCredentialsList(requestContext));
                break;
            }
            case SECURE_PARAMETER: {
                securityContentObjects.addAll(securityContentClient.getSecureParameters(requestContext));
                break;
            }
            default: {
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
            }
        }
        return securityContentObjects;
    }

    /**
     * Returns the client's result as is; a null is treated as "not found" both by the filtered
     * fetch and by the polling helper.
     */
    @Override
    public SecurityContent getSecurityContentObject(RequestContext requestContext, String name, TrackedObjectType objectType) {
        log.debug("#getSecurityContentObject: name = {}, objectType = {}", name, objectType);

        switch (objectType) {
            case USER_CREDENTIALS: {
                return securityContentClient.getUserCredentials(requestContext, name);
            }
            case OAUTH2_CLIENT_CREDENTIALS: {
                return securityContentClient.getOAuth2ClientCredentials(requestContext, name);
            }
            case SECURE_PARAMETER: {
                return securityContentClient.getSecureParameter(requestContext, name);
            }
            default: {
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
            }
        }
    }

    @Override
    public SecurityContent createSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType objectType) {
        log.debug("#createSecurityContentObject: securityContentRequest = {}, objectType = {}", securityContentRequest, objectType);

        // The name is read before the request is sent so the new object can be looked up
        // afterwards.
        String securityContentObjectName = securityContentRequest.getName();
        switch (objectType) {
            case USER_CREDENTIALS: {
                // The request must be the subclass matching objectType; a mismatch fails the cast
                // with ClassCastException before any remote call.
                securityContentClient.createUserCredentials(requestContext, (UserCredentialsRequest) securityContentRequest);
                break;
            }
            case OAUTH2_CLIENT_CREDENTIALS: {
                securityContentClient.createOAuth2ClientCredentials(requestContext, (OAuth2ClientCredentialsRequest) securityContentRequest);
                break;
            }
            case SECURE_PARAMETER: {
                securityContentClient.createSecureParameter(requestContext, (SecureParameterRequest) securityContentRequest);
                break;
            }
            default: {
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
            }
        }

        // give some time to the system to update Security Content objects list
        // once this method returns the object should exist
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, false);

        // With expectNull false the helper returns the last lookup result, so null here means the
        // object was not found on any of the polling attempts.
        if (securityContent == null) {
            throw new ApplicationException(String.format(
                "Unexpected error: creation request didn't fail, but the object %s is still not found on the system",
                securityContentObjectName
            ));
        }
        return securityContent;
    }

    @Override
    public SecurityContent updateSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType objectType) {
        log.debug("#updateSecurityContentObject: securityContentRequest = {}, objectType = {}", securityContentRequest, objectType);

        // Captured up front because the poll after the update looks the object up by this name.
        String securityContentObjectName = securityContentRequest.getName();
        switch (objectType) {
            case USER_CREDENTIALS: {
                securityContentClient.updateUserCredentials(requestContext, (UserCredentialsRequest) securityContentRequest);
                break;
            }
            case OAUTH2_CLIENT_CREDENTIALS: {
                securityContentClient.updateOAuth2ClientCredentials(requestContext, (OAuth2ClientCredentialsRequest) securityContentRequest);
                break;
            }
            case SECURE_PARAMETER: {
                securityContentClient.updateSecureParameter(requestContext, (SecureParameterRequest) securityContentRequest);
                break;
            }
            default: {
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
            }
        }

        // give some time to the system to update Security Content objects list
        // once this method returns the object should exist
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, false);

        // Polling only confirms the object exists under this name; it does not check that the
        // updated values are visible yet.
        if (securityContent == null) {
            throw new ApplicationException(String.format(
                "Unexpected error: update request didn't fail, but the object %s is still not found on the system",
                securityContentObjectName
            ));
        }
        return securityContent;
    }

    @Override
    public void deleteSecurityContentObject(RequestContext requestContext, String securityContentObjectName, TrackedObjectType objectType) {
        log.debug("#deleteSecurityContentObject: securityContentObjectName = {}, objectType = {}", securityContentObjectName, objectType);

        switch (objectType) {
            case USER_CREDENTIALS: {
                securityContentClient.deleteUserCredentials(requestContext, securityContentObjectName);
                break;
            }
            case OAUTH2_CLIENT_CREDENTIALS: {
                securityContentClient.deleteOAuth2ClientCredentials(requestContext, securityContentObjectName);
                break;
            }
            case SECURE_PARAMETER: {
                securityContentClient.deleteSecureParameter(requestContext, securityContentObjectName);
                break;
            }
            default: {
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
            }
        }

        // give some time to the system to update Security Content objects list
        // once this method returns the object should not exist
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, true);

        // A non-null result means the object was still found after every polling attempt.
        if (securityContent != null) {
            throw new ApplicationException(String.format(
                "Unexpected error: deletion request didn't fail, but the object %s is still found on the system",
                securityContentObjectName
            ));
        }
    }

    @Override
    public byte[] getSecurityContentObjectPayload(SecurityContent securityContent) throws JsonProcessingException {
        // Serializes the whole SecurityContent object; a JsonProcessingException from Jackson
        // reaches the caller unchanged.
        return jsonObjectMapper.writeValueAsBytes(securityContent);
    }

    /**
     * Polls getSecurityContentObject by name until the result matches expectNull: null when true,
     * non-null when false. It makes at most 120 attempts 500 ms apart, so a lookup that never
     * succeeds blocks the calling thread for about 120 × 500 ms = 60 s of sleep plus the time of
     * the remote calls.
     */
    private SecurityContent getSecurityContentObjectWithDelay(
        RequestContext requestContext,
        String securityContentObjectName,
        TrackedObjectType objectType,
        boolean expectNull
    ) {
        final int MAX_RETRIES = 120;
        final int DELAY_MILLIS = 500;

        SecurityContent securityContentObject = null;
        int i = 1;
        // Attempts are counted from 1 to MAX_RETRIES inclusive, giving exactly 120 lookups when
        // the expected state never shows up.
        while (i <= MAX_RETRIES) {
            securityContentObject = getSecurityContentObject(requestContext, securityContentObjectName, objectType);

            // Early return once the object is gone, used by delete.
            if (expectNull && securityContentObject == null) {
                return null;
            }
            // Early return once the object exists, used by create and update.
            if (!expectNull && securityContentObject != null) {
                return securityContentObject;
            }

            // The counter moves before the sleep, so even the last failed attempt is followed by
            // one more delay before the loop ends.
            i++;

            try {
                Thread.sleep(DELAY_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends polling with ApplicationException instead of
                // returning a partial result.
                throw new ApplicationException(e);
            }
        }

        // Reached only when no attempt matched the expected state; the last lookup result is
        // returned so the caller's null check detects the failure.
        return securityContentObject;
    }
}
