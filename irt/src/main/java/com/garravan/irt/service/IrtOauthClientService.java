/*
 * Manages the OAuth API clients of an organization: it lists them, finds one by client id,
 * registers new ones and deletes them. Registration rejects a duplicate client name and generates
 * a random client id and secret. It then writes an OauthClientDetails record with the encoded
 * secret and grant settings, and an IrtOauthClient record that ties the client id to the
 * organization and its creator, and publishes an account-created audit event. Deletion removes the
 * IrtOauthClient record, the client's access tokens and its details record, then publishes
 * account-deletion and user-deleted events.
 */
package com.garravan.irt.service;

import com.garravan.irt.audit.events.AccountCreatedEvent;
import com.garravan.irt.audit.events.AccountDeletionEvent;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IrtOauthClientServiceFacade;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.event.UserDeletedEvent;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IrtOauthClientService implements IrtOauthClientServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(IrtOauthClientService.class);
    /**
     * Alphabet for generated client ids and secrets; every character of both is drawn from this
     * string.
     */
    private static final String VALID_CHARS = "abcdefgjklmnprstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789";
    private final IrtOauthClientDao irtOauthClientDao;
    private final IrtOauthClientMapper irtOauthClientMapper;
    /**
     * Encodes client secrets before they are stored.
     */
    private final PasswordEncoder passwordEncoder;
    /**
     * Publishes the audit and user events for registration and deletion.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    public List<IrtOauthClient> getIrtOauthClients(String organizationId) {
        log.debug("#getIrtOauthClients(String organizationId): {}", organizationId);
        // The criteria carry only the organization, so every client of that organization is
        // returned.
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        return irtOauthClientMapper.searchByCriteria(irtOauthClientSearchCriteria);
    }

    /**
     * Looks up by generated client id with no organization filter, unlike the other reads here.
     */
    public IrtOauthClient getByClientId(String clientId) {
        log.debug("#getByClientId(String clientId): {}", clientId);
        boolean batchMode = false;
        return irtOauthClientDao.selectByClientId(clientId, batchMode);
    }

    @Transactional
    public RegisterOauthClientResponse registerOauthClient(RegisterOauthClientRequest registerOauthClientRequest, String organizationId, String currentUserName) {
        log.debug("#registerOauthClient(RegisterOauthClientRequest registerOauthClientRequest, String organizationId, String currentUserName): {}, {}, {}", registerOauthClientRequest, organizationId, currentUserName);

        // If the search built from this organization and client name returns anything,
        // registration stops with an exception before anything is written.
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        irtOauthClientSearchCriteria.setClientName(registerOauthClientRequest.getClientName());
        List<IrtOauthClient> foundIrtOauthClients = irtOauthClientMapper.searchByCriteria(irtOauthClientSearchCriteria);
        if (CollectionUtils.isNotEmpty(foundIrtOauthClients)) {
            throw new ApplicationException(String.format("IrtOauthClient with clientName %s already exists", registerOauthClientRequest.getClientName()));
        }

        int validCharsLength = VALID_CHARS.length();
        char[] validCharsArray = VALID_CHARS.toCharArray();
        // With start 0, end set to the alphabet length and both letter and number flags false,
        // RandomStringUtils picks each character by index from the whole array using a
        // SecureRandom. This yields a 15-character id here and a 30-character secret below.
        String clientId = RandomStringUtils.random(15, 0, validCharsLength, false, false, validCharsArray, new SecureRandom());
        String clientSecret = RandomStringUtils.random(30, 0, validCharsLength, false, false, validCharsArray, new SecureRandom());

        OauthClientDetails oauthClientDetails = new OauthClientDetails();
        oauthClientDetails.setClientId(clientId);
        // Only the encoded secret is stored; the plain value leaves this method solely through the
        // response.
        oauthClientDetails.setClientSecret(passwordEncoder.encode(clientSecret));
        // The details record stores scopes joined by commas, so ["read", "write"] becomes
        // "read,write".
        oauthClientDetails.setScope(StringUtils.join(registerOauthClientRequest.getScopes(), ","));
        oauthClientDetails.setGrantTypes("client_credentials");
        // 86400 is the number of seconds in one day.
        oauthClientDetails.setAccessTokenValidity(86400);
        oauthClientDetails.setAutoapprove(true);
        // The details record is written before the IrtOauthClient record that refers to the same
        // client id.
        irtOauthClientMapper.insertOauthClientDetails(oauthClientDetails);

        IrtOauthClient irtOauthClient = new IrtOauthClient();
        irtOauthClient.setClientName(registerOauthClientRequest.getClientName());
        irtOauthClient.setClientId(clientId);
        irtOauthClient.setOrganizationId(organizationId);
        irtOauthClient.setCreatedBy(currentUserName);
        irtOauthClient.setCreationDate(new Date());
        // The additional data holds the same scopes joined by spaces, for example "read write".
        irtOauthClient.getDeserializedAdditionalData().setScope(StringUtils.join(registerOauthClientRequest.getScopes(), " "));
        // This is called after the scope is set and before the insert, so the serialized form
        // reflects it.
        irtOauthClient.serializeAdditionalData();
        irtOauthClientMapper.insert(irtOauthClient);
        // The audit event records the requested scopes as the roles granted.
        publishClientRegistrationEvent(irtOauthClient, registerOauthClientRequest.getScopes());

        RegisterOauthClientResponse registerOauthClientResponse = new RegisterOauthClientResponse();
        registerOauthClientResponse.setClientId(clientId);
        // The plain secret is returned only here; the caller cannot recover it later from the
        // stored encoded value.
        registerOauthClientResponse.setClientSecret(clientSecret);
        return registerOauthClientResponse;
    }

    @Transactional
    public void deleteOauthClient(String irtOauthClientId, String organizationId, String currentUserName) {
        log.debug("#deleteOauthClient(String irtOauthClientId, String organizationId): {}, {}", irtOauthClientId, organizationId);
        // The lookup is scoped to the organization, so an id belonging to another organization
        // gets the same not-found exception as an unknown id.
        IrtOauthClient irtOauthClient = irtOauthClientMapper.selectByIdAndOrganizationId(irtOauthClientId, organizationId);
        if (irtOauthClient == null) {
            throw new ApplicationException(String.format("Cannot find IrtOauthClient by id %s", irtOauthClientId));
        }
        // The client id is read before the row is deleted, because the token and details deletes
        // key on it.
        String clientId = irtOauthClient.getClientId();
        irtOauthClientMapper.deleteById(irtOauthClientId);
        irtOauthClientMapper.deleteOauthAccessTokenByClientId(clientId);
        irtOauthClientMapper.deleteOauthClientDetailsByClientId(clientId);
        publishClientDeletionEvents(irtOauthClient, organizationId, currentUserName);
    }

    private void publishClientRegistrationEvent(IrtOauthClient irtOauthClient, List<String> scopes) {
        // The account is labeled name:clientId, so client name "billing" with id X appears as
        // "billing:X".
        String clientNameTemplate = irtOauthClient.getClientName() + ":" + irtOauthClient.getClientId();
        AccountCreatedEvent event = new AccountCreatedEvent(this, irtOauthClient.getCreatedBy(), irtOauthClient.getOrganizationId())
            .withTargetUserAccount(clientNameTemplate)
            .withAccountType(AccountType.API_KEY)
            .withRolesGranted(scopes);
        applicationEventPublisher.publishEvent(event);
    }

    private void publishClientDeletionEvents(IrtOauthClient irtOauthClient, String organizationId, String currentUserName) {
        // Same name:clientId label as at registration, but the acting user is the deleting user
        // rather than the creator.
        String clientNameTemplate = irtOauthClient.getClientName() + ":" + irtOauthClient.getClientId();
        AccountDeletionEvent accountDeletionEvent = new AccountDeletionEvent(this, currentUserName, organizationId)
            .withTargetUserAccount(clientNameTemplate)
            .withAccountType(AccountType.API_KEY);
        applicationEventPublisher.publishEvent(accountDeletionEvent);
        // The user-deleted event carries the client name alone, without the client id.
        applicationEventPublisher.publishEvent(new UserDeletedEvent(irtOauthClient.getClientName(), organizationId, false));
    }

    /**
     * Spring injects the four collaborators through this single constructor.
     */
    public IrtOauthClientService(
        final IrtOauthClientDao irtOauthClientDao,
        final IrtOauthClientMapper irtOauthClientMapper,
        final PasswordEncoder passwordEncoder,
        final ApplicationEventPublisher applicationEventPublisher
    ) {
        this.irtOauthClientDao = irtOauthClientDao;
        this.irtOauthClientMapper = irtOauthClientMapper;
        this.passwordEncoder = passwordEncoder;
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
