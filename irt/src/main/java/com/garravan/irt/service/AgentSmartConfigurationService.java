/*
 * Sets up a CPI agent in stages. createAgent builds and inserts a bare agent from one tenant URL.
 * configurePublicApi, configureIflowMessagesApi and configureWebApi each load an existing agent by
 * id within the organization, fill in credentials or endpoints for one kind of API, and update it.
 * createSampleCompositeLandscape builds a one-link sample landscape whose source and target are
 * both that agent. Every public method is transactional and passes batchMode false to agent
 * lookups and writes, and each secret or password the configure methods store goes through
 * IrtCipher.encrypt first.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.util.IrtCipher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with constructor injection of its final fields; it holds no state of its own
 * between calls.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class AgentSmartConfigurationService {

    private final AgentDao agentDao;
    private final AgentService agentService;
    private final CompositeLandscapeManagementService compositeLandscapeManagementService;
    private final OrganizationProgressNotifier organizationProgressNotifier;

    @Transactional
    public Agent createAgent(CreateAgentWithMinimalConfigurationRequest request, String organizationId, String currentUserEmail) {
        log.debug("#createAgent(CreateAgentWithMinimalConfigurationRequest request, String organizationId, String currentUserEmail): {}, {}, {}", request, organizationId, currentUserEmail);
        // The URL is parsed before anything is built, so a malformed URL fails with an
        // ApplicationException before any insert happens.
        URL url = buildUrlObject(request.getUrl());
        Agent agent = fillAgentForRequest(request, organizationId, url);
        // The returned agent replaces the local one, and that returned instance is what gets
        // inserted, announced and returned.
        agent = agentService.validateAndPrepareAgent(
            agent,
            organizationId,
            currentUserEmail,
            true
        );
        agentService.insertAgent(agent);
        // The event is published after the insert, inside the same transaction, so it only follows
        // an insert that did not throw.
        organizationProgressNotifier.publishAgentCreatedOrganizationProgressEvent(agent);
        return agent;
    }

    @Transactional
    public Agent configurePublicApi(PublicApiConfigurationRequest request, String organizationId) {
        log.debug("#configurePublicApi(PublicApiConfigurationRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = false;
        Agent agent = agentService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        // The two modes store credentials in different places: API_KEY puts OAuth client data in
        // additional data, while S_USER uses the agent's own username and password fields plus the
        // API URL.
        switch (request.getApiAccessMode()) {
            case API_KEY:
                // API_KEY access is recorded with authentication type OAUTH; the S_USER branch
                // leaves the authentication type as it was.
                agent.getDeserializedAdditionalData().setAuthenticationType(AuthenticationType.OAUTH);
                agent.getDeserializedAdditionalData().setPublicApiUrl(request.getApiUrl());
                agent.getDeserializedAdditionalData().setPublicApiClientId(request.getApiClientId());
                agent.getDeserializedAdditionalData().setPublicApiClientSecret(IrtCipher.encrypt(request.getApiClientSecret()));
                agent.getDeserializedAdditionalData().setOauthUrl(request.getApiTokenUrl());
                // Changes made through the deserialized view are serialized back before the
                // update, so the persisted agent carries them.
                agent.serializeAdditionalData();
                break;
            case S_USER:
                agent.setUsername(request.getUsername());
                agent.setPassword(IrtCipher.encrypt(request.getPassword()));
                agent.getDeserializedAdditionalData().setPublicApiUrl(request.getApiUrl());
                agent.serializeAdditionalData();
                break;
            default:
                // Any other access mode throws before agentDao.update, so the rollback of the
                // transaction leaves the agent unchanged.
                throw new ApplicationException(String.format("%s API access mode is not supported", request.getApiAccessMode()));
        }
        agentDao.update(agent, batchMode);
        return agent;
    }

    @Transactional
    public Agent configureIflowMessagesApi(IflowMessageApiConfigurationRequest request, String organizationId) {
        log.debug("#configureIflowMessagesApi(IflowMessageApiConfigurationRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = false;
        Agent agent = agentService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        URL url = buildUrlObject(request.getApiUrl());
        // Only the host of the API URL is kept; its scheme, port and path are dropped.
        String messageProcessingHost = url.getHost();
        // The branch is chosen by the platform type that createAgent derived from the tenant URL,
        // not by anything in this request.
        switch (agent.getDeserializedAdditionalData().getCloudPlatformType()) {
            case CLOUD_FOUNDRY:
                agent.getDeserializedAdditionalData().setMessageProcessingHost(messageProcessingHost);
                agent.getDeserializedAdditionalData().setClientId(request.getApiClientId());
                agent.getDeserializedAdditionalData().setClientSecret(IrtCipher.encrypt(request.getApiClientSecret()));
                agent.getDeserializedAdditionalData().setOauthUrl(request.getApiTokenUrl());
                // OAuth testing is switched on only when a token URL was given; a null or empty
                // token URL sets it to false.
                agent.getDeserializedAdditionalData().setDoUseOAuthForTesting(StringUtils.isNotEmpty(request.getApiTokenUrl()));
                agent.serializeAdditionalData();
                break;
            // For NEO only the message processing host is stored, and the client id, secret and
            // token URL in the request are ignored.
            case NEO:
                agent.getDeserializedAdditionalData().setMessageProcessingHost(messageProcessingHost);
                agent.serializeAdditionalData();
                break;
            default:
                throw new ApplicationException(String.format("%s cloud platform is not supported", agent.getDeserializedAdditionalData().getCloudPlatformType()));
        }
        agentDao.update(agent, batchMode);
        return agent;
    }

    @Transactional
    public Agent configureWebApi(WebApiConfigurationRequest request, String organizationId, String currentUserName) {
        log.debug("#configureWebApi(WebApiConfigurationRequest request, String organizationId, String currentUserName): {}, {}, {}", request, organizationId, currentUserName);
        boolean batchMode = false;
        Agent agent = agentService.getAgentByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        switch (request.getApiAccessMode()) {
            case CUSTOM_IDP:
                agent.getDeserializedAdditionalData().setUseCustomIdp(true);
                String ssoUrl = request.getSsoUrl();
                // The SSO URL is checked by substring; one containing either logout or token path
                // is rejected before any field is written to the agent.
                if (ssoUrl.contains("/SingleLogout/") || ssoUrl.contains("/oauth/token/")) {
                    throw new ApplicationException("Wrong SSO Url: it shouldn't contain '/SingleLogout/' or '/oauth/token/'. Usually it has '/saml/SSO/' part.");
                }
                agent.getDeserializedAdditionalData().setSsoUrl(ssoUrl);
                // An IDP API client is registered only when the agent has no client id yet, so
                // repeat calls reuse the existing registration and its secret.
                if (agent.getDeserializedAdditionalData().getIdpApiClientId() == null) {
                    agentService.registerIdpApiClient(agent, organizationId, currentUserName);
                    // Whatever secret the additional data holds after registration is replaced in
                    // place by its encrypted form before serialization.
                    agent.getDeserializedAdditionalData().setIdpApiClientSecret(IrtCipher.encrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
                }
                agent.serializeAdditionalData();
                break;
            case S_USER:
                // Credentials change only when the username differs; sending the same username
                // with a new password leaves the stored password as it was.
                if (!StringUtils.equals(agent.getUsername(), request.getUsername())) {
                    agent.setUsername(request.getUsername());
                    agent.setPassword(IrtCipher.encrypt(request.getPassword()));
                }
                break;
            default:
                throw new ApplicationException(String.format("%s API access mode is not supported", request.getApiAccessMode()));
        }
        agentDao.update(agent, batchMode);
        return agent;
    }

    @Transactional
    public CompositeLandscape createSampleCompositeLandscape(String agentId, String organizationId, String currentUserEmail) {
        log.debug("#createSampleCompositeLandscape(String agentId, String organizationId, String currentUserEmail): {}, {}, {}", agentId, organizationId, currentUserEmail);
        boolean batchMode = false;
        Agent agent = agentService.getAgentByIdAndOrganizationId(agentId, organizationId, batchMode);
        // Delegates to the private overload once the agent has been loaded and scoped to the
        // organization.
        return createSampleCompositeLandscape(agent, organizationId, currentUserEmail, batchMode);
    }

    /**
     * Wraps URL parsing so callers receive an ApplicationException carrying the parser's message
     * instead of a checked MalformedURLException.
     */
    private URL buildUrlObject(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new ApplicationException(String.format("Can't parse URL: %s", ExceptionUtils.getMessage(ex)));
        }
    }

    private Agent fillAgentForRequest(CreateAgentWithMinimalConfigurationRequest request, String organizationId, URL url) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setPlatform(Platform.CPI);
        agent.setSystemId(request.getSystemId());
        // Protocol.valueOf needs an enum constant whose name exactly matches the URL scheme
        // string; otherwise it throws IllegalArgumentException.
        agent.setProtocol(Protocol.valueOf(url.getProtocol()));
        agent.setHost(url.getHost());
        // getPort returns -1 when the URL names no port, so the scheme default is used: an https
        // URL without a port gets 443, one ending in :8443 gets 8443.
        agent.setPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        // Username and password start empty; the configure methods fill them in later for S_USER
        // access.
        agent.setUsername("");
        agent.setPassword("");
        // The raw request string is searched, so ".cfapps." anywhere in the URL, even in the path,
        // selects CLOUD_FOUNDRY, and any other URL is treated as NEO.
        Agent.CloudPlatformType cloudPlatformType = request.getUrl().contains(".cfapps.") ? Agent.CloudPlatformType.CLOUD_FOUNDRY : Agent.CloudPlatformType.NEO;
        agent.getDeserializedAdditionalData().setCloudPlatformType(cloudPlatformType);
        // Every new agent starts with BASIC authentication; configurePublicApi switches it to
        // OAUTH for API_KEY access.
        agent.getDeserializedAdditionalData().setAuthenticationType(AuthenticationType.BASIC);
        agent.serializeAdditionalData();
        return agent;
    }

    /**
     * Builds a composite landscape with a single binary link that points the agent at itself,
     * sampledev as source and sampleqa as target.
     */
    private CompositeLandscape createSampleCompositeLandscape(Agent agent, String organizationId, String currentUserEmail, boolean batchMode) {
        List<DefaultParameterMappingRules> defaultParameterMappingRules = generateDefaultParameterMappingRules(agent);

        CreateCompositeLandscapeRequest createCompositeLandscapeRequest = new CreateCompositeLandscapeRequest();
        createCompositeLandscapeRequest.setPlatform(Platform.CPI);
        createCompositeLandscapeRequest.setPreviewMode(false);
        // A fresh random UUID is used as the new landscape id on each call, so repeated calls
        // create separate landscapes.
        createCompositeLandscapeRequest.setNewCompositeLandscapeId(UUID.randomUUID().toString());
        createCompositeLandscapeRequest.setRequestedBy(currentUserEmail);
        createCompositeLandscapeRequest.setOrganizationId(organizationId);

        CreateBinaryLandscapeRequest createBinaryLandscapeRequest = new CreateBinaryLandscapeRequest();
        createBinaryLandscapeRequest.setPlatform(Platform.CPI);
        // For system id ABC this gives the name "sampledev(ABC)->sampleqa(ABC)".
        createBinaryLandscapeRequest.setName(String.format("sampledev(%s)->sampleqa(%s)", agent.getSystemId(), agent.getSystemId()));
        createBinaryLandscapeRequest.setSourceAgentId(agent.getId());
        createBinaryLandscapeRequest.setTargetAgentId(agent.getId());
        createBinaryLandscapeRequest.setSourceItemDescription("sampledev");
        createBinaryLandscapeRequest.setTargetItemDescription("sampleqa");
        // Only the first generated rule set is used; an empty result list makes get(0) throw
        // IndexOutOfBoundsException.
        createBinaryLandscapeRequest.setParameterMappingRules(defaultParameterMappingRules.get(0).getRules());
        // An empty TransportDenyingRules from its builder is attached to the link.
        createBinaryLandscapeRequest.setTransportDenyingRules(TransportDenyingRules.builder().build());

        createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests().add(createBinaryLandscapeRequest);

        // The composite landscape is created with the caller's batchMode, which is false on the
        // public path.
        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = compositeLandscapeManagementService.createCompositeLandscape(createCompositeLandscapeRequest, batchMode);

        return createCompositeLandscapeResponse.getCreatedCompositeLandscape();
    }

    /**
     * Asks the landscape service for default mapping rules between two environments of the same
     * system, told apart only by their sampledev and sampleqa descriptions.
     */
    private List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(Agent agent) {
        GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request
            = new GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest();
        request.setPlatform(Platform.CPI);

        List<Environment> environments = new ArrayList<>();
        // The environment descriptions match the item descriptions set on the binary landscape
        // request, so the generated rules line up with the source and target.
        environments.add(new Environment(agent.getSystemId(), "sampledev"));
        environments.add(new Environment(agent.getSystemId(), "sampleqa"));

        request.setEnvironments(environments);

        return compositeLandscapeManagementService.generateDefaultParameterMappingRules(request);
    }
}
