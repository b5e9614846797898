/*
 * Carries out the separate steps of a security content management process, each taking the process
 * as the Camel message body. Submission and deletion look up the agent named in the request, build
 * a request context from it and call the security content objects service. Submission first turns
 * the DTO into a platform request by object type, decrypting its one secret field, then dispatches
 * on create or update. After a successful call it inserts a changed-by-Garravan record dated with
 * the returned deployment date. The credential step talks to no remote service: it finds the
 * latest tracked version of the object and stores a credential row against it in one transaction.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.OAuth2ClientCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureParameterRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.UserCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.synchronization.ObjectVersionChangedByGarravanService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.service.SecurityContentObjectsService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Collections;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class SecurityContentManagementService {

    /**
     * All six collaborators arrive through the Lombok all-args constructor in declaration order,
     * so Spring fills them by constructor injection.
     */
    private final AgentDao agentDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectsService trackedObjectsService;
    private final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;
    private final SecurityContentObjectsService securityContentObjectsService;

    /**
     * Builds the platform request for the DTO's object type, sends it as a create or update on the
     * agent's tenant, then records the change as made by Garravan.
     */
    public void submitSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("submitSecurityContentObject: submitSecurityContentObject = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());
        // The agent lookup and context creation run before the type and operation checks, so they
        // happen even for requests that are rejected below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        TrackedObjectType objectType = securityContentRequestDto.getObjectType();
        SecurityContentRequest securityContentRequest;
        // The declared type must match the DTO's runtime class. For example, USER_CREDENTIALS on a
        // DTO that is not a UserCredentialsRequestDto throws ClassCastException, not
        // ApplicationException. A null type throws NullPointerException from the switch.
        switch (objectType) {
            case USER_CREDENTIALS:
                securityContentRequest = buildUserCredentialsRequest((UserCredentialsRequestDto) securityContentRequestDto);
                break;
            case OAUTH2_CLIENT_CREDENTIALS:
                securityContentRequest = buildOAuth2ClientCredentialsRequest((OAuth2ClientCredentialsRequestDto) securityContentRequestDto);
                break;
            case SECURE_PARAMETER:
                securityContentRequest = buildSecureParameterRequest((SecureParameterRequestDto) securityContentRequestDto);
                break;
            // Any other tracked object type is rejected before any remote call, so nothing is
            // created or recorded.
            default:
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }

        SecurityContent securityContent;
        // Only CREATE and UPDATE reach the service. Any other operation throws after the request
        // has been built, with its secret already decrypted, but before anything is sent.
        switch (securityContentRequestDto.getOperation()) {
            case CREATE:
                securityContent = securityContentObjectsService.createSecurityContentObject(
                    requestContext,
                    securityContentRequest,
                    objectType
                );
                break;
            case UPDATE:
                securityContent = securityContentObjectsService.updateSecurityContentObject(
                    requestContext,
                    securityContentRequest,
                    objectType
                );
                break;
            default:
                throw new ApplicationException(String.format("Unexpected operation: %s", securityContentRequestDto.getOperation()));
        }

        // Reached only when the create or update returned without throwing. The deployment date of
        // the returned object becomes the recorded change date, so the record matches the
        // platform's own timestamp rather than the local clock.
        createObjectVersionChangedByGarravan(securityContentManagementProcessRequest, securityContent.getDeployedOn());
    }

    /**
     * Deletes by name and type only; unlike submission, no change-by-Garravan entry is written here.
     */
    public void deleteSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("deleteSecurityContentObject: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Only the name and type are sent. No request body is built here, so no secret is
        // decrypted and the DTO's subclass does not matter.
        securityContentObjectsService.deleteSecurityContentObject(
            requestContext,
            securityContentRequestDto.getName(),
            securityContentRequestDto.getObjectType()
        );
    }

    /**
     * The tracked-object lookup and the credential insert share one Spring transaction when the
     * method is called through the bean's proxy, so a runtime exception from the insert rolls back
     * the new row.
     */
    @Transactional
    public void updateSecurityContentCredentialObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("updateSecurityContentCredentialObject: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        // Here the DTO must be a SecurityContentSubmissionRequestDto or the cast throws. The agent
        // id is then read from this DTO, not from the process request as in the other two steps.
        SecurityContentSubmissionRequestDto requestDto = (SecurityContentSubmissionRequestDto) securityContentManagementProcessRequest.getSecurityContentRequestDto();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(securityContentManagementProcessRequest.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(requestDto.getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(requestDto.getName()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(requestDto.getObjectType()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        // Picks the latest tracked version matching name, type, agent and organization. Its id
        // ties the stored credential to that exact version rather than to the object in general.
        TrackedObject securityObject = trackedObjectsService.getLastVersionOfObjectByNameTypeAndAgentId(
            requestDto.getName(),
            requestDto.getObjectType(),
            requestDto.getAgentId(),
            securityContentManagementProcessRequest.getOrganizationId()
        );

        SecurityContentCredential securityContentCredential = new SecurityContentCredential();
        securityContentCredential.setTrackedObjectId(securityObject.getId());
        // The credential is stored as the DTO supplies it, without the decryption that the request
        // builders apply to their secret fields.
        securityContentCredential.setCredential(requestDto.getCredential());
        // Writes a new row each time. Repeating the step for the same version adds another row
        // rather than replacing one, as far as this code goes.
        securityContentCredentialDao.insert(securityContentCredential);
    }

    /**
     * Copies the DTO fields one to one except the password, which passes through a new
     * GarravanCipher before it goes into the platform request.
     */
    private UserCredentialsRequest buildUserCredentialsRequest(UserCredentialsRequestDto requestDto) {
        UserCredentialsRequest request = new UserCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setKind(requestDto.getKind());
        request.setUser(requestDto.getUser());
        request.setPassword(GarravanCipher.create().decrypt(requestDto.getPassword()));
        request.setCompanyId(requestDto.getCompanyId());
        return request;
    }

    /**
     * Follows the same pattern, and only the client secret is decrypted. The token URL, client
     * authentication, scope, scope content type, resource and audience are passed through
     * unchanged.
     */
    private OAuth2ClientCredentialsRequest buildOAuth2ClientCredentialsRequest(OAuth2ClientCredentialsRequestDto requestDto) {
        OAuth2ClientCredentialsRequest request = new OAuth2ClientCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setTokenServiceUrl(requestDto.getTokenServiceUrl());
        request.setClientId(requestDto.getClientId());
        request.setClientSecret(GarravanCipher.create().decrypt(requestDto.getClientSecret()));
        request.setClientAuthentication(requestDto.getClientAuthentication());
        request.setScope(requestDto.getScope());
        request.setScopeContentType(requestDto.getScopeContentType());
        request.setResource(requestDto.getResource());
        request.setAudience(requestDto.getAudience());
        return request;
    }

    /**
     * Sets just name, description and the decrypted secure parameter, since this type carries no
     * user, kind or client fields.
     */
    private SecureParameterRequest buildSecureParameterRequest(SecureParameterRequestDto requestDto) {
        SecureParameterRequest request = new SecureParameterRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setSecureParam(GarravanCipher.create().decrypt(requestDto.getSecureParam()));
        return request;
    }

    /**
     * Records that this object was last changed by Garravan at the given date, keyed by organization,
     * agent, type and name, along with the user who asked.
     */
    private void createObjectVersionChangedByGarravan(
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest,
        Date lastChangeDate
    ) {
        // The record keeps neither the operation nor any submitted values. A create and an update
        // of the same object therefore produce entries of the same shape, differing only in date
        // and requesting user.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            securityContentManagementProcessRequest.getOrganizationId(),
            securityContentManagementProcessRequest.getAgentId(),
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getObjectType(),
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getName(),
            lastChangeDate,
            securityContentManagementProcessRequest.getCurrentUserTechnicalId()
        );
        objectVersionChangedByGarravanService.insert(objectVersionChangedByGarravan);
    }
}
