/*
 * Manages agent records, the stored connection settings for PRO, CPI, API management and API hub
 * systems of an organization. It covers lookups, which filter and sort results and run them
 * through Agent.replacePasswordByStub, and creation and update, which add validation, license
 * limits, secret encryption and Camel notifications. It also covers connection testing. save must
 * call validateAndPrepareAgent, then tryToFetchAdditionalProperties, then insertAgent, so that the
 * agent is checked and its secrets are encrypted before any remote call or insert. update reloads
 * the stored row and restores secrets sent back as the literal "SECURED". It then re-encrypts
 * them, validates, fetches remote properties, stores the row and notifies several direct: routes.
 * Remote lookups run only when a field is empty or automatic search is on, and any failure aborts
 * the save.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.InfrastructureClient;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.AgentServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.CloudPlatformType;
import com.garravan.irt.common.model.Agent.PartialTestCaseRunningSettings;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.exceptions.AgentGlobalConfigurationException;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.webpagescraping.AgentGlobalConfigurationService;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.ws.client.WebServiceTransportException;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.Platform.API_MANAGEMENT;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static com.garravan.irt.common.model.enumeration.Platform.PRO;
import static com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay.AGENT_COMPONENT;
import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;
import static com.garravan.irt.util.IrtCipher.decrypt;
import static com.garravan.irt.util.IrtCipher.encrypt;

/**
 * Spring bean whose only state is its constructor-injected collaborators. No agent data is kept
 * between calls; everything is read from and written back to the database or remote systems.
 */
@Service
public class AgentService implements AgentServiceFacade {
    private static final Logger log = LoggerFactory.getLogger(AgentService.class);

    /**
     * Used for direct queries and for insert and update, without the batchMode flag that agentDao
     * lookups take.
     */
    private final AgentMapper agentMapper;
    /**
     * Lookup path that takes a batchMode flag. getById, getLicensedSystems, searchByCriteria and
     * the decentral-agent searches go through it.
     */
    private final AgentDao agentDao;

    /**
     * Holds the certificate and private key entries that update deletes when the agent asks for a
     * certificate reset.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Gives consumer counts per agent id for getWithNumberOfRelatedObjects.
     */
    private final ConsumerMapper consumerMapper;
    /**
     * Gives integration object counts per agent id for getWithNumberOfRelatedObjects.
     */
    private final IntegrationObjectMapper integrationObjectMapper;

    /**
     * Sends the saved agent to the direct: notifier routes after insert or update, so other
     * components can react to changed settings.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Each tester receives only the agents of its own platform from
     * testAgentsConfigurationForAgents.
     */
    private final ProConfigurationTester proConfigurationTester;

    private final CpiConfigurationTester cpiConfigurationTester;

    private final ApiManagementConfigurationTester apiManagementConfigurationTester;
    private final ApiHubConfigurationTester apiHubConfigurationTester;

    /**
     * Tells the agent component of a non-virtual PRO agent which integration type to use (JMS, WS
     * polling or none) before the row is written.
     */
    private final RecordingClient recordingClient;

    /**
     * Supplies the web application id sent with every integration type update for the agent's
     * organization.
     */
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    /**
     * Registers the OAuth client used for IdP signing and looks up an existing one by client id
     * during update.
     */
    private final IrtOauthClientService irtOauthClientService;

    /**
     * Reads global staging and logging configuration from a PRO system when automatic search is
     * enabled.
     */
    private final AgentGlobalConfigurationService agentGlobalConfigurationService;

    /**
     * Enforces the licensed limits on the number of agents and on agents with git integration.
     */
    private final LicenseService licenseService;

    /**
     * Builds the request context for a CPI agent that infrastructureClient needs to fetch the
     * IFLMap host.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Its date query supplies the timezone stored for PRO agents that have none set.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final InfrastructureClient infrastructureClient;

    /**
     * Receives an agent-created event only after save has inserted the row.
     */
    private final OrganizationProgressNotifier organizationProgressNotifier;

    /**
     * Plain constructor injection; no call is made here, so assignment order does not matter.
     */
    public AgentService(AgentMapper agentMapper, AgentDao agentDao, BlobStoreEntryDao blobStoreEntryDao,
                        ConsumerMapper consumerMapper, IntegrationObjectMapper integrationObjectMapper,
                        ProducerTemplate producerTemplate, ProConfigurationTester proConfigurationTester,
                        CpiConfigurationTester cpiConfigurationTester, ApiManagementConfigurationTester apiManagementConfigurationTester,
                        ApiHubConfigurationTester apiHubConfigurationTester,
                        RecordingClient recordingClient, WebApplicationIdSupplier webApplicationIdSupplier,
                        IrtOauthClientService irtOauthClientService,
                        AgentGlobalConfigurationService agentGlobalConfigurationService,
                        LicenseService licenseService, RequestContextCreationService requestContextCreationService,
                        AdapterMessageMonitorClient adapterMessageMonitorClient,
                        InfrastructureClient infrastructureClient,
                        OrganizationProgressNotifier organizationProgressNotifier) {
        this.agentMapper = agentMapper;
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.consumerMapper = consumerMapper;
        this.integrationObjectMapper = integrationObjectMapper;
        this.producerTemplate = producerTemplate;
        this.proConfigurationTester = proConfigurationTester;
        this.cpiConfigurationTester = cpiConfigurationTester;
        this.apiManagementConfigurationTester = apiManagementConfigurationTester;
        this.apiHubConfigurationTester = apiHubConfigurationTester;
        this.recordingClient = recordingClient;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.irtOauthClientService = irtOauthClientService;
        this.agentGlobalConfigurationService = agentGlobalConfigurationService;
        this.licenseService = licenseService;
        this.requestContextCreationService = requestContextCreationService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.infrastructureClient = infrastructureClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
    }

    /**
     * Parameters are bound from Camel message headers. A missing batchMode header arrives as null
     * and is replaced by false before the lookup. Unlike getAgentByIdAndOrganizationId, the DAO
     * result is returned without a null check.
     */
    public Agent getById(@Header("agentId") String id, @Header("organizationId") String organizationId, @Header("batchMode") Boolean batchMode) {
        log.debug("#getById(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        if (batchMode == null) {
            log.warn("batchMode is null so false will be used instead");
            batchMode = false;
        }
        return agentDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * Same lookup as getById but for Java callers. An agent that does not exist in the
     * organization becomes an ApplicationException instead of a null result.
     */
    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getAgentByIdAndOrganizationId(String agentId, String organizationId, boolean batchMode): {}, {}, {}", agentId, organizationId, batchMode);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find Agent by id %s", agentId));
        }
        return agent;
    }

    /**
     * Reads the agent through the mapper, without batchMode, and runs it through
     * replacePasswordByStub before returning it.
     */
    public Agent getByIdWithStubbedPassword(String id, String organizationId) {
        log.debug("#getByIdWithStubbedPassword(String id, String organizationId: {}, {}", id, organizationId);
        Agent agent = agentMapper.getByIdAndOrganizationId(id, organizationId);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * Lookup by the user-facing system id instead of the primary key; otherwise the same as
     * getByIdWithStubbedPassword.
     */
    public Agent getBySystemIdWithStubbedPassword(String systemId, String organizationId) {
        log.debug("#getBySystemIdWithStubbedPassword(String systemId, String organizationId): {}, {}", systemId, organizationId);
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * Maps getLicensedSystems to system ids, keeping the order in which the DAO returned the
     * agents.
     */
    public List<String> getPersistedLicensedSystemIds(String organizationId, boolean excludeProductionSystems, boolean batchMode) {
        List<Agent> licensedSystems = getLicensedSystems(organizationId, excludeProductionSystems, batchMode);
        return getValuesList(licensedSystems, Agent::getSystemId);
    }

    /**
     * Searches with organization-only criteria and goes directly to agentDao. Decentral and
     * unsecured agents are therefore not removed and the list is not sorted, unlike
     * searchByCriteria.
     */
    public List<Agent> getLicensedSystems(String organizationId, boolean excludeProductionSystems, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Filters the list in place. With excludeProductionSystems false the predicate is always
        // true and every agent stays. With true, agents flagged as production systems are removed:
        // for three agents of which one is production, two remain.
        CollectionUtils.filter(agents, agent ->
                !excludeProductionSystems || !agent.getDeserializedAdditionalData().isProductionSystem()
        );
        Agent.replacePasswordByStub(agents);
        return agents;
    }

    /**
     * Goes through searchByCriteria, so its decentral and secured filters and the sort by system
     * id apply to the platform-restricted result.
     */
    public List<Agent> getLicensedTestSystems(List<Platform> platforms, String organizationId, boolean batchMode) {
        AgentSearchCriteria licensedTestSystemsSearchCriteria = new AgentSearchCriteria(organizationId);
        licensedTestSystemsSearchCriteria.setPlatforms(platforms);
        List<Agent> agents = searchByCriteria(licensedTestSystemsSearchCriteria, batchMode);
        Agent.replacePasswordByStub(agents);
        return agents;
    }

    /**
     * Filters the DAO result in place, then sorts it. Callers receive a list whose content depends
     * on the two include flags of the criteria as well as on the query itself.
     */
    public List<Agent> searchByCriteria(AgentSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(AgentSearchCriteria searchCriteria, boolean batchMode): {}, {}", searchCriteria, batchMode);
        List<Agent> agents = agentDao.searchByCriteria(searchCriteria, batchMode);

        // Decentral adapter engine agents are dropped unless the criteria ask for them.
        if (!searchCriteria.isIncludeDecentralAdapterEngines()) {
            CollectionUtils.filter(agents, agent -> !agent.getDeserializedAdditionalData().isDecentralAdapterEngine());
        }

        // Unless the criteria include unsecured agents, only agents marked as secured test systems
        // are kept. With the flag off, a list of five agents of which two are secured shrinks to
        // two.
        if (!searchCriteria.isIncludeNotSecuredAgents()) {
            CollectionUtils.filter(agents, agent -> agent.isSecuredTestSystem());
        }

        // Sorted by system id so callers get a stable alphabetical order whatever order the DAO
        // used.
        agents.sort(Comparator.comparing(Agent::getSystemId));
        return agents;
    }

    /**
     * Finds the decentral adapter engine child of a parent agent by its label. Only non-virtual
     * PRO agents are searched and the first match wins. parentAgentId must not be null, because
     * equals is called on it. When nothing matches, an ApplicationException names both values.
     */
    public Agent getDecentralAgent(String decentralAdapterEngineLabel, String parentAgentId, String organizationId, boolean batchMode) {
        log.debug("#getDecentralAgent(String decentralAdapterEngineLabel, String parentAgentId, String organizationId, boolean batchMode): {}, {}, {}, {}",
                decentralAdapterEngineLabel, parentAgentId, organizationId, batchMode);
        // An empty label becomes null so that StringUtils.equals below matches children that have
        // no label. With "" and a child whose label is null, the comparison is null against null,
        // which is true.
        if (StringUtils.isEmpty(decentralAdapterEngineLabel)) {
            decentralAdapterEngineLabel = null;
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
        agentSearchCriteria.setVirtual(false);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        for (Agent agent : agents) {
            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()
                    && parentAgentId.equals(agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getParentAgentId())
                    && StringUtils.equals(decentralAdapterEngineLabel, agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getDecentralAdapterEngineLabel())
            ) {
                return agent;
            }
        }
        throw new ApplicationException(String.format("Agent is not found by parentAgentId = %s, decentralAdapterEngineLabel = %s", parentAgentId, decentralAdapterEngineLabel));
    }

    /**
     * Same search as getDecentralAgent but without the label test. Every decentral child of the
     * parent is collected, and an empty list is returned when there are none.
     */
    public List<Agent> getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode) {
        log.debug("#getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode): {}, {}, {}", parentAgentId, organizationId, batchMode);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
        agentSearchCriteria.setVirtual(false);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        List<Agent> decentralAgent = new ArrayList<>();
        for (Agent agentToCheck : agents) {
            if (agentToCheck.getDeserializedAdditionalData().isDecentralAdapterEngine()
                    && parentAgentId.equals(agentToCheck.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getParentAgentId())) {
                decentralAgent.add(agentToCheck);
            }
        }
        return decentralAgent;
    }

    /**
     * Loads all agents of the organization and attaches consumer and integration object counts
     * from two grouped count queries. The counts are matched to agents through an id-to-agent map.
     */
    public List<Agent> getWithNumberOfRelatedObjects(String organizationId) {
        log.debug("#getWithNumberOfRelatedObjects(String organizationId): {}", organizationId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        Map<String, Agent> agentMap = buildIdToObjectMap(agents, Agent::getId);
        List<String> ids = getValuesList(agents, Agent::getId);

        // Only agents that appear in the count result get a value set. Given agents A and B and
        // the pair (A, 3), A gets 3 consumers and B keeps whatever the Agent object already held.
        List<PairOfStringAndInteger> countOfConsumersByAgentIds = consumerMapper.getCountOfConsumersByAgentIds(ids);
        for (PairOfStringAndInteger pair : countOfConsumersByAgentIds) {
            agentMap.get(pair.getLeft()).setNumberOfConsumers(pair.getRight());
        }

        List<PairOfStringAndInteger> countOfIntegrationObjectsByAgentIds = integrationObjectMapper.getCountOfIntegrationObjectsByAgentIds(ids);
        for (PairOfStringAndInteger pair : countOfIntegrationObjectsByAgentIds) {
            agentMap.get(pair.getLeft()).setNumberOfIntegrationObjects(pair.getRight());
        }

        // Sorted by system id after the counts are attached; the map refers to the same objects,
        // so the sort does not disturb the counts.
        agents.sort(Comparator.comparing(Agent::getSystemId));
        return agents;
    }

    /**
     * Returns every agent of the organization with no filtering or sorting, only passed through
     * replacePasswordByStub.
     */
    public List<Agent> getAgentsWithStubbedPassword(String organizationId) {
        log.debug("#getAgentsWithStubbedPassword(String organizationId): {}", organizationId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        Agent.replacePasswordByStub(agents);
        return agents;
    }

    /**
     * Create flow in one transaction. The agent is validated and prepared, remote properties are
     * fetched, and the row is inserted and broadcast. The organization progress event comes last,
     * so it is only published when the insert did not throw.
     */
    @Transactional
    public void save(Agent agent, String organizationId, String currentUserName) {
        log.debug("#save(Agent agent, String organizationId, String currentUserName): {}, {}, {}", agent, organizationId, currentUserName);

        // The returned instance must be used from here on, because an API hub agent is replaced by
        // a newly built object.
        agent = validateAndPrepareAgent(agent, organizationId, currentUserName, false);

        // Remote fetches run after validation, so an invalid agent causes no remote call. They run
        // before the insert, so the fetched values are stored with the row.
        tryToFetchAdditionalProperties(agent);

        insertAgent(agent);

        organizationProgressNotifier.publishAgentCreatedOrganizationProgressEvent(agent);

    }

    /**
     * Checks and normalizes an agent for creation and returns it with encrypted secrets and
     * serialized additional data. delayedInitialization true skips the username/password check and
     * the Cloud Foundry credential checks in validateAgent. Throws ApplicationException for a
     * duplicate system id, missing permission or failed checks, and IllegalArgumentException from
     * the Assert calls.
     */
    public Agent validateAndPrepareAgent(Agent agent, String organizationId, String currentUserName, boolean delayedInitialization) {
        boolean batchMode = false;
        // For API hub the request is rebuilt on a fixed https endpoint. Only id, system id,
        // credentials and synchronization settings are carried over.
        if (Platform.API_HUB.equals(agent.getPlatform())) {
            agent = createApiHubAgent(agent);
        }

        // System ids are unique per organization; any existing agent with the same system id
        // rejects the creation.
        Agent existedAgent = agentMapper.getBySystemIdAndOrganizationId(agent.getSystemId(), organizationId);
        if (existedAgent != null) {
            throw new ApplicationException(String.format("Agent System %s already exists.", agent.getSystemId()));
        }

        // Plus one because the new agent is not stored yet. With 4 licensed agents stored, the
        // license check is asked to allow 5.
        int countOfExistentLicensedAgents = agentMapper.getCountOfLicensedAgentsByOrganizationId(organizationId);
        licenseService.validateNumberOfAgents(countOfExistentLicensedAgents + 1, organizationId, false);

        // Counts the agents that searchByCriteria returns with git enabled, after its default
        // filters, and adds one for the new agent. Default ignore files are then added to the new
        // agent.
        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            List<Agent> agents = searchByCriteria(agentSearchCriteria, false);

            CollectionUtils.filter(agents, currentAgent -> currentAgent.getDeserializedAdditionalData().isGitIntegrationEnabled());
            licenseService.validateNumberOfAgentsWithGitIntegration(agents.size() + 1, organizationId, false);
            addDefaultIgnoreFiles(agent);
        }

        // Registration happens before the encryption steps below, so the client secret it stores
        // on the agent is encrypted by the IdP secret step.
        if (agent.getDeserializedAdditionalData().isUseCustomIdp()) {
            registerIdpApiClient(agent, organizationId, currentUserName);
        }

        // Blank secrets are left as they are instead of being encrypted, so an absent value stays
        // absent.
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getGitPassword())) {
            agent.getDeserializedAdditionalData().setGitPassword(encrypt(agent.getDeserializedAdditionalData().getGitPassword()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(encrypt(agent.getDeserializedAdditionalData().getClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }

        // Passes when the agent is neither marked as having confidential data nor as a secured
        // test system. Otherwise the current user must hold ROLE_IRTSensitivePayloadViewer. Create
        // checks only the new flags, while update also checks the stored ones.
        if ((!agent.isHasConfidentialData() && !agent.isSecuredTestSystem())
                || isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")
        ) {
            agent.setOrganizationId(organizationId);
            // Validation runs after the additional-data secrets are encrypted but before the main
            // password is. The not-blank checks therefore see encrypted secrets, and the
            // 100-character password limit applies to the plain password.
            validateAgent(agent, delayedInitialization);

            // With no password the username is cleared too, so an agent never keeps a username
            // without a password.
            if (StringUtils.isNotBlank(agent.getPassword())) {
                agent.setPassword(encrypt(agent.getPassword()));
            } else {
                agent.setUsername(null);
                agent.setPassword(null);
            }

            // Applies only to PRO agents without automatic search; their manually entered staging
            // and logging configuration is normalized.
            normalizeGlobalIcoConfigurationIfNecessary(agent);

            // Additional data is edited through its deserialized form, so it is written back into
            // the agent here. Any later change must serialize again.
            agent.serializeAdditionalData();

            return agent;
        } else {
            throw new ApplicationException("Current user doesn't have permissions to assign/edit parameters 'Has Confidential Data' or 'Secured Test System'!");
        }
    }

    /**
     * Runs the three conditional remote lookups, each limited to its platform, and serializes the
     * additional data once afterwards so that the fetched values reach the stored row. Any failed
     * lookup throws and the caller's save stops.
     */
    public void tryToFetchAdditionalProperties(Agent agent) {
        tryToFetchTimezoneIfNecessary(agent);
        tryToFetchMessageProcessingHostIfNecessary(agent);
        tryToFetchIcoStagingAndLoggingOptionsIfNecessary(agent);

        agent.serializeAdditionalData();
    }

    /**
     * Inserts the agent and then broadcasts it to five direct: routes. Every exception, including
     * one from the agent component call or a route, is rethrown as an ApplicationException that
     * carries the original message.
     */
    public void insertAgent(Agent agent) {
        try {
            // The agent component is updated before the insert. If that call fails with a 404, no
            // row is written.
            if (agent.getPlatform().equals(Platform.PRO) && !agent.isVirtual()) {
                updateIntegrationTypeOnAgentComponentIfPossible(agent);
            }

            agentMapper.insert(agent);

            // This route receives a single-element list while the other routes receive the agent
            // itself.
            producerTemplate.sendBody("direct:agentUpdateNotifier", Collections.singletonList(agent));

            producerTemplate.sendBody("direct:agentWsPollingUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentMonitoredMessagesPollingUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentTestCaseRunningSchedulerUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentSynchronizationSettingsUpdateNotifier", agent);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while saving agent: " + ex.getMessage(), ex);
        }
    }

    /**
     * Update flow in one transaction. The stored agent is checked against the request for system
     * id, platform and permissions. Secrets sent back as "SECURED" are restored, the data is
     * encrypted, validated and enriched, and then stored and broadcast. Extra notifications follow
     * when credentials or analyzer-relevant settings changed.
     */
    @Transactional
    public void update(Agent agent, String organizationId, String currentUserName) {
        log.debug("#update(Agent agent, String organizationId, String currentUserName): {}, {}, {}", agent, organizationId, currentUserName);
        boolean batchMode = false;
        // Rebuilt the same way as on create, so an API hub update only keeps the fields copied by
        // createApiHubAgent.
        if (Platform.API_HUB.equals(agent.getPlatform())) {
            agent = createApiHubAgent(agent);
        }
        // The stored agent is looked up by id within the organization. An id from another
        // organization yields null and therefore ObjectNotFoundException.
        Agent existedAgent = agentMapper.getByIdAndOrganizationId(agent.getId(), organizationId);
        if (existedAgent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agent.getSystemId()));
        }

        // The system id is fixed after creation; it is compared with the stored value, not looked
        // up again.
        if (!existedAgent.getSystemId().equals(agent.getSystemId())) {
            throw new ApplicationException("There is no possibility to update the system id!");
        }

        // Stricter than create: if either the stored or the incoming agent has confidential data
        // or is a secured test system, the role is required. A user without the role can therefore
        // neither set nor clear these flags.
        if (!isAuthorityGranted("ROLE_IRTSensitivePayloadViewer") &&
                (existedAgent.isSecuredTestSystem() ||
                        agent.isSecuredTestSystem() ||
                        existedAgent.isHasConfidentialData() ||
                        agent.isHasConfidentialData()
                )
        ) {
            throw new ApplicationException("Current user doesn't have permissions to assign/edit parameters 'Has Confidential Data' or 'Secured Test System'");
        }

        // Platform is immutable; changing it would make the stored platform-specific additional
        // data inconsistent with the checks below.
        if (!existedAgent.getPlatform().equals(agent.getPlatform())) {
            throw new ApplicationException("Platform can't be changed!");
        }

        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            List<Agent> agents = searchByCriteria(agentSearchCriteria, false);

            CollectionUtils.filter(agents, currentAgent -> currentAgent.getDeserializedAdditionalData().isGitIntegrationEnabled());

            // The search already includes this agent if it was stored with git enabled. Two
            // enabled agents, this one among them, give 2. If this agent is enabling git now, the
            // count becomes 3.
            int countOfAgentsWithGitIntegration = agents.size();

            // if we turned on git integration for agent, we need to increase counter
            if (!existedAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
                countOfAgentsWithGitIntegration++;
            }
            licenseService.validateNumberOfAgentsWithGitIntegration(countOfAgentsWithGitIntegration, organizationId, false);
            addDefaultIgnoreFiles(agent);
        }

        // A new IdP client is registered only when custom IdP is being switched on. That happens
        // when no client id is stored, or when the stored id no longer resolves to a client;
        // otherwise the existing client is kept.
        if (!existedAgent.getDeserializedAdditionalData().isUseCustomIdp() && agent.getDeserializedAdditionalData().isUseCustomIdp()) {
            String idpApiClientId = existedAgent.getDeserializedAdditionalData().getIdpApiClientId();
            if (StringUtils.isEmpty(idpApiClientId)) {
                registerIdpApiClient(agent, organizationId, currentUserName);
            } else {
                IrtOauthClient irtOauthClient = irtOauthClientService.getByClientId(idpApiClientId);
                if (irtOauthClient == null) {
                    registerIdpApiClient(agent, organizationId, currentUserName);
                }
            }
        }

        // The organization comes from the caller, not from the request body.
        agent.setOrganizationId(organizationId);

        // A password sent back as the literal "SECURED" means unchanged. The stored value is
        // decrypted here, and it is encrypted again after validation, so plain and encrypted
        // values never mix.
        if ("SECURED".equals(agent.getPassword())) {
            agent.setPassword(decrypt(existedAgent.getPassword()));
        }

        // Same restore rule for the additional-data secrets. They are re-encrypted immediately
        // below, unlike the main password.
        if ("SECURED".equals(agent.getDeserializedAdditionalData().getGitPassword())) {
            agent.getDeserializedAdditionalData().setGitPassword(decrypt(existedAgent.getDeserializedAdditionalData().getGitPassword()));
        }

        if ("SECURED".equals(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(decrypt(existedAgent.getDeserializedAdditionalData().getClientSecret()));
        }

        if ("SECURED".equals(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(decrypt(existedAgent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }

        if ("SECURED".equals(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(decrypt(existedAgent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }

        // Every non-blank secret is encrypted here, whether it was restored above or newly
        // entered.
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getGitPassword())) {
            agent.getDeserializedAdditionalData().setGitPassword(encrypt(agent.getDeserializedAdditionalData().getGitPassword()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(encrypt(agent.getDeserializedAdditionalData().getClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }

        // A parent agent pushes its message retrieving and downloading way to all of its decentral
        // children. Only children whose values differ are rewritten, and each is serialized before
        // its row update because the mapper stores the serialized form.
        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            List<Agent> decentralAgents = getDecentralAgentsForParentAgent(agent.getId(), organizationId, false);
            for (Agent decentralAgent : decentralAgents) {
                if (!Objects.equals(decentralAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay(), agent.getDeserializedAdditionalData().getProMessagesRetrievingWay()) ||
                        !Objects.equals(decentralAgent.getDeserializedAdditionalData().getProMessagesDownloadingWay(), agent.getDeserializedAdditionalData().getProMessagesDownloadingWay())) {
                    decentralAgent.getDeserializedAdditionalData().setProMessagesRetrievingWay(agent.getDeserializedAdditionalData().getProMessagesRetrievingWay());
                    decentralAgent.getDeserializedAdditionalData().setProMessagesDownloadingWay(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
                    decentralAgent.serializeAdditionalData();

                    agentMapper.update(decentralAgent);
                }
            }
        }

        // delayedInitialization is always false on update, so required credentials must be
        // present.
        validateAgent(agent, false);

        // Encrypted only after validation, so the 100-character limit applies to the plain
        // password. With no password, the username is cleared as on create.
        if (StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(encrypt(agent.getPassword()));
        } else {
            agent.setUsername(null);
            agent.setPassword(null);
        }

        normalizeGlobalIcoConfigurationIfNecessary(agent);

        // Remote lookups run after normalization, so the normalized manual configuration is used
        // when automatic search is off.
        tryToFetchAdditionalProperties(agent);

        // A reset deletes both stored blob entries, clears their ids and the SAML URL. Only ids
        // that are present are deleted.
        if (agent.isResetCertificateAndPrivateKey()) {
            String certificateEntryId = agent.getDeserializedAdditionalData().getCertificateEntryId();
            if (certificateEntryId != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(certificateEntryId), false);
                agent.getDeserializedAdditionalData().setCertificateEntryId(null);
            }
            String privateKeyEntryId = agent.getDeserializedAdditionalData().getPrivateKeyEntryId();
            if (privateKeyEntryId != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(privateKeyEntryId), false);
                agent.getDeserializedAdditionalData().setPrivateKeyEntryId(null);
            }
            agent.getDeserializedAdditionalData().setSamlUrl(null);
        }

        // Serialized again because the reset block changed additional data after
        // tryToFetchAdditionalProperties had already serialized it.
        agent.setAdditionalData(Agent.serializeAdditionalData(agent.getDeserializedAdditionalData()));

        try {
            // Same agent component update as insertAgent; a 404 aborts the update before the row
            // is written.
            if (agent.getPlatform().equals(Platform.PRO) && !agent.isVirtual()) {
                updateIntegrationTypeOnAgentComponentIfPossible(agent);
            }

            agentMapper.update(agent);

            producerTemplate.sendBody("direct:agentUpdateNotifier", Collections.singletonList(agent));

            producerTemplate.sendBody("direct:agentWsPollingUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentMonitoredMessagesPollingUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentTestCaseRunningSchedulerUpdateNotifier", agent);

            producerTemplate.sendBody("direct:agentSynchronizationSettingsUpdateNotifier", agent);

            // Both agents are decrypted so the credential comparison works on plain values rather
            // than on stored encrypted text.
            decryptPasswords(agent);
            decryptPasswords(existedAgent);

            if (isNeedToSendAgentCredentialsUpdateNotification(agent, existedAgent)) {
                // Both are re-encrypted before the agent is sent, so the credentials route
                // receives the same encrypted form that is stored.
                encryptPasswords(agent);
                encryptPasswords(existedAgent);

                producerTemplate.sendBody("direct:agentCredentialsUpdateNotifier", agent);
            }

            if (isNeedToSendIntegrationObjectAnalyzerNotification(agent, existedAgent)) {
                producerTemplate.sendBody("direct:integrationObjectsAnalyzerNotifier", agent);
            }

        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while updating agent: " + ex.getMessage(), ex);
        }
    }

    /**
     * Registers an OAuth client named after the system id with the single scope idp:sign. The
     * returned id and plain secret are stored on the agent's additional data; both callers run
     * this before their encryption steps, so the secret is encrypted before it is stored.
     */
    public void registerIdpApiClient(Agent agent, String organizationId, String currentUserName) {
        RegisterOauthClientRequest registerOauthClientRequest = new RegisterOauthClientRequest();
        registerOauthClientRequest.setClientName(String.format("idp:sign for %s", agent.getSystemId()));
        registerOauthClientRequest.setScopes(Collections.singletonList("idp:sign"));
        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(registerOauthClientRequest, organizationId, currentUserName);
        agent.getDeserializedAdditionalData().setIdpApiClientId(registerOauthClientResponse.getClientId());
        agent.getDeserializedAdditionalData().setIdpApiClientSecret(registerOauthClientResponse.getClientSecret());
    }

    /**
     * A null or empty id list fails the Assert with an IllegalArgumentException. Ids that do not
     * belong to the organization are absent from the mapper result and are not tested.
     */
    public TestConfigurationResultV1 testAgentsConfiguration(List<String> agentIds, String organizationId) {
        log.debug("#testAgentsConfiguration(List<String> agentIds, String organizationId):{}, {}", agentIds, organizationId);

        Assert.isTrue(CollectionUtils.isNotEmpty(agentIds), "AgentIds list bust be not empty!");

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
        return testAgentsConfigurationForAgents(agents);
    }

    /**
     * Removes virtual agents from the caller's list in place, then tests each platform group with
     * its own tester. Every tester is called even when its group is empty. All entries are
     * collected into the PRO result in the order PRO, CPI, API management, API hub.
     */
    public TestConfigurationResultV1 testAgentsConfigurationForAgents(List<Agent> agents) {
        CollectionUtils.filter(agents, agent -> !agent.isVirtual());

        // After filtering, a list that is empty or holds only virtual agents cannot be tested and
        // is rejected.
        if (agents.isEmpty()) {
            throw new ApplicationException("Couldn't test configuration. Selected agents list is empty or all agents are virtual.");
        }

        List<Agent> proAgents = new ArrayList<>();
        List<Agent> hcpAgents = new ArrayList<>();
        List<Agent> apiManagementAgents = new ArrayList<>();
        List<Agent> apiHubAgents = new ArrayList<>();
        for (Agent agent : agents) {
            // There is no default branch, so an agent of any other platform is left out of every
            // group and does not appear in the result.
            switch (agent.getPlatform()) {
                case PRO: {
                    proAgents.add(agent);
                    break;
                }
                case CPI: {
                    hcpAgents.add(agent);
                    break;
                }
                case API_MANAGEMENT: {
                    apiManagementAgents.add(agent);
                    break;
                }
                case API_HUB: {
                    apiHubAgents.add(agent);
                    break;
                }
            }
        }

        TestConfigurationResultV1 proTestConfigurationResult = proConfigurationTester.testConnectionProperties(proAgents);
        TestConfigurationResultV1 hcpTestConfigurationResult = cpiConfigurationTester.testConnectionProperties(hcpAgents);
        TestConfigurationResultV1 apiManagementTestConfigurationResult = apiManagementConfigurationTester.testConnectionProperties(apiManagementAgents);
        TestConfigurationResultV1 apiHubTestConfigurationResult = apiHubConfigurationTester.testConnectionProperties(apiHubAgents);

        proTestConfigurationResult.getEntries().addAll(hcpTestConfigurationResult.getEntries());
        proTestConfigurationResult.getEntries().addAll(apiManagementTestConfigurationResult.getEntries());
        proTestConfigurationResult.getEntries().addAll(apiHubTestConfigurationResult.getEntries());

        return proTestConfigurationResult;
    }

    /**
     * Returns the time zone id of the calendar that the date query returns. If the value carries
     * an offset of +02:00, toGregorianCalendar yields a zone with id GMT+02:00; if it carries no
     * offset, the JVM default zone is used.
     */
    public String fetchTimezone(Agent agent) {
        XMLGregorianCalendar xmlGregorianCalendar = adapterMessageMonitorClient.getDateUsingEmptyFilter(agent);
        return xmlGregorianCalendar.toGregorianCalendar().getTimeZone().getID();
    }

    public AgentGlobalConfiguration fetchAgentGlobalOptions(Agent agent) {
        return agentGlobalConfigurationService.fetchAgentGlobalConfiguration(agent);
    }

    /**
     * Decides whether the credentials route must hear about the update; the caller passes
     * decrypted agents. Only CPI and API management agents qualify. A forced HTTP client reset
     * always counts. Otherwise any change of cloud platform type, username or password, or custom
     * IdP flag counts. For Cloud Foundry agents, changes to the client ids and secrets, the OAuth
     * URL or the authentication type also count.
     */
    boolean isNeedToSendAgentCredentialsUpdateNotification(Agent agent, Agent existedAgent) {
        if (!CPI.equals(agent.getPlatform()) && !API_MANAGEMENT.equals(agent.getPlatform())) {
            return false;
        }

        if (agent.isResetHttpClientForcibly()) {
            return true;
        }

        // Enum values are compared by identity, and this is null-safe: null against CLOUD_FOUNDRY
        // counts as a change.
        boolean isCloudPlatformTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() != existedAgent.getDeserializedAdditionalData().getCloudPlatformType();
        boolean areAgentCredentialsChanged = !StringUtils.equals(agent.getUsername(), existedAgent.getUsername())
                || !StringUtils.equals(agent.getPassword(), existedAgent.getPassword());

        // These checks apply only when the new agent is Cloud Foundry. A Cloud Foundry agent whose
        // only change is the OAuth URL makes isOauthUrlChanged true, and the method returns true.
        boolean areClientCredentialsChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CloudPlatformType.CLOUD_FOUNDRY
                && (!StringUtils.equals(agent.getDeserializedAdditionalData().getClientId(), existedAgent.getDeserializedAdditionalData().getClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getClientSecret(), existedAgent.getDeserializedAdditionalData().getClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientId(), existedAgent.getDeserializedAdditionalData().getPublicApiClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientSecret(), existedAgent.getDeserializedAdditionalData().getPublicApiClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getIdpApiClientSecret(), existedAgent.getDeserializedAdditionalData().getIdpApiClientSecret()));

        boolean isOauthUrlChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CloudPlatformType.CLOUD_FOUNDRY
                && !StringUtils.equals(agent.getDeserializedAdditionalData().getOauthUrl(), existedAgent.getDeserializedAdditionalData().getOauthUrl());

        boolean isAuthTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CloudPlatformType.CLOUD_FOUNDRY
                && !Objects.equals(agent.getDeserializedAdditionalData().getAuthenticationType(), existedAgent.getDeserializedAdditionalData().getAuthenticationType());

        boolean isUseCustomIdpChanged = !Objects.equals(agent.getDeserializedAdditionalData().isUseCustomIdp(), existedAgent.getDeserializedAdditionalData().isUseCustomIdp());

        return isCloudPlatformTypeChanged || areAgentCredentialsChanged || areClientCredentialsChanged || isOauthUrlChanged || isAuthTypeChanged || isUseCustomIdpChanged;
    }

    /**
     * For PRO agents only, any change to the per-scenario retrieving option, the retrieving way,
     * the global logging or staging configuration, or the manual-update-only option triggers the
     * integration object analyzer. The checks are ordered, and the first difference found returns
     * true.
     */
    private boolean isNeedToSendIntegrationObjectAnalyzerNotification(Agent agent, Agent existedAgent) {
        if (!PRO.equals(agent.getPlatform())) {
            return false;
        }

        if (!Objects.equals(agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(), existedAgent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario())) {
            return true;
        }

        if (!Objects.equals(agent.getDeserializedAdditionalData().getProMessagesRetrievingWay(), existedAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay())) {
            return true;
        }

        if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(), existedAgent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration())) {
            return true;
        }

        if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(), existedAgent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration())) {
            return true;
        }

        if (!Objects.equals(agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate(), existedAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate())) {
            return true;
        }

        return false;
    }

    /**
     * Encrypts the main password and the three client secrets in additional data, skipping blank
     * ones. The git password is not part of this set.
     */
    private void encryptPasswords(Agent agent) {
        if (StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(encrypt(agent.getPassword()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(encrypt(agent.getDeserializedAdditionalData().getClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(encrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }
    }

    /**
     * Counterpart of encryptPasswords for the same four fields, with the same blank skipping. Each
     * value must currently be in encrypted form.
     */
    private void decryptPasswords(Agent agent) {
        if (StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(decrypt(agent.getPassword()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(decrypt(agent.getDeserializedAdditionalData().getClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(decrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(decrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }
    }

    /**
     * Builds a fresh API hub agent on a fixed https host and port 443. Only id, system id,
     * credentials and the synchronization settings are copied, so every other field sent by the
     * client, such as confidentiality flags, is dropped. The organization is set later by the
     * caller.
     */
    private Agent createApiHubAgent(Agent agentFromRequest) {
        Agent agent = new Agent();
        agent.setProtocol(Protocol.https);
        agent.setHost("api.sap.com");
        agent.setPort(443);
        agent.setPlatform(Platform.API_HUB);
        agent.setId(agentFromRequest.getId());
        agent.setSystemId(agentFromRequest.getSystemId());
        agent.setUsername(agentFromRequest.getUsername());
        agent.setPassword(agentFromRequest.getPassword());

        agent.getDeserializedAdditionalData().setAutomaticCttSynchronizationEnabled(agentFromRequest.getDeserializedAdditionalData().isAutomaticCttSynchronizationEnabled());
        agent.getDeserializedAdditionalData().setProcessAutomaticCttSynchronizationForcibly(agentFromRequest.getDeserializedAdditionalData().isProcessAutomaticCttSynchronizationForcibly());
        agent.getDeserializedAdditionalData().setSynchronizationCronExpression(agentFromRequest.getDeserializedAdditionalData().getSynchronizationCronExpression());

        return agent;
    }

    /**
     * Tells the agent component which integration type to use, based on the retrieving way; a null
     * retrieving way would fail at the switch.
     */
    private void updateIntegrationTypeOnAgentComponentIfPossible(Agent agent) {
        switch (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay()) {
            // Agent component retrieval selects JMS or WS polling from the JMS flag. A transport
            // error whose message contains 404 aborts the save. Other transport errors are
            // ignored, and other exception types propagate to the caller.
            case AGENT_COMPONENT:
                try {
                    recordingClient.updateIntegrationType(extractConnectionPropertiesFromAgent(agent),
                            webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                            agent.getDeserializedAdditionalData().isJmsIntegrationEnabled() ? IntegrationType.JMS : IntegrationType.WS_POLLING);
                } catch (WebServiceTransportException ex) {
                    if (ex.getMessage().contains("404")) {
                        throw new ApplicationException("Couldn't access Agent component WS for agent " + agent.getSystemId() + ". Possible reason - Agent component is not available. Cause: " + ex.getMessage(), ex);
                    }
                }
                break;
            // Any other retrieving way sets the type to NONE, and every failure is only logged at
            // debug level, so an unreachable component does not block the save.
            default:
                try {
                    recordingClient.updateIntegrationType(extractConnectionPropertiesFromAgent(agent),
                            webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                            IntegrationType.NONE);
                } catch (Exception ex) {
                    log.debug("Couldn't set integration type NONE for agent {}. Possible reason - agent component is not available. Cause: {}", agent.getSystemId(), ex.getMessage());
                }
                break;
        }
    }

    /**
     * Adds the six fixed build and documentation paths to the agent's ignore files, creating the
     * set if it is null. Because it is a set, repeated updates do not produce duplicates.
     */
    private void addDefaultIgnoreFiles(Agent agent) {
        Set<String> ignoreFiles = agent.getDeserializedAdditionalData().getIgnoreFiles();
        if (ignoreFiles == null) {
            ignoreFiles = new HashSet<>();
        }
        ignoreFiles.add("src/test");
        ignoreFiles.add("build.gradle");
        ignoreFiles.add("gradle.properties");
        ignoreFiles.add("settings.gradle");
        ignoreFiles.add("Documentation.xlsx");
        ignoreFiles.add("pipeline-validation.txt");
        agent.getDeserializedAdditionalData().setIgnoreFiles(ignoreFiles);
    }

    /**
     * Checks an agent's fields with Spring Assert, which throws IllegalArgumentException with the
     * given message; the dual stack checks throw ApplicationException. delayedInitialization skips
     * the username/password checks and the Cloud Foundry credential checks.
     */
    private void validateAgent(Agent agent, boolean delayedInitialization) {
        Assert.isTrue(StringUtils.isNotBlank(agent.getSystemId()), "SystemID must be not empty!");
        Assert.isTrue(agent.getSystemId().length() <= 100, "100 characters is a max length for SystemID!");
        // PRO system ids may use letters, digits and '-', and other platforms also allow '_'. So
        // "ABC_1" is accepted for CPI but rejected for PRO.
        if (agent.getPlatform().equals(Platform.PRO)) {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-]+$"), "'System ID' must contain only characters, digits and '-' symbol");
        } else {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-_]+$"), "'System ID' must contain only characters, digits, '-' and '_' symbols");
        }

        // Whether credentials are required is decided by the agent itself. When they are, username
        // is limited to 50 characters and password to 100, measured on plain text.
        if (agent.usernameAndPasswordMustBeProvided() && !delayedInitialization) {
            Assert.isTrue(StringUtils.isNotBlank(agent.getUsername()), "Username must be not empty!");
            Assert.isTrue(agent.getUsername().length() <= 50, "50 characters is a max length for Username!");
            Assert.isTrue(StringUtils.isNotBlank(agent.getPassword()), "Password must be not empty!");
            Assert.isTrue(agent.getPassword().length() <= 100, "100 characters is a max length for Password!");
        }

        // The host must be a bare host name: scheme prefixes and one specific literal host value
        // are rejected.
        Assert.isTrue(StringUtils.isNotBlank(agent.getHost()), "Host must be not empty!");
        Assert.isTrue(agent.getHost().length() <= 100, "100 characters is a max length for Host!");
        Assert.isTrue(!agent.getHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid host");
        Assert.isTrue(!agent.getHost().startsWith("http://") && !agent.getHost().startsWith("https://"), "Host shouldn't start with 'http://' or 'https://'");
        Assert.isTrue(agent.getProtocol() != null, "Protocol must be not empty!");
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        Assert.notNull(deserializedAdditionalData, "Additional data must be not empty!");

        switch (agent.getPlatform()) {
            case PRO:
                // The PRO timezone is checked only if one was given explicitly. "Europe/Berlin"
                // passes ZoneId.of, while an unknown id throws DateTimeException and is reported
                // as IllegalArgumentException.
                String agentTimezoneId = deserializedAdditionalData.getTimezoneWithoutUsingDefaultTimezone();
                if (StringUtils.isNotEmpty(agentTimezoneId)) {
                    try {
                        ZoneId.of(agentTimezoneId);
                    } catch (DateTimeException ex) {
                        throw new IllegalArgumentException(String.format("%s is not a valid timezone", agentTimezoneId));
                    }
                }

                // The JMS host, labeled P4 in messages, is optional, but when given it is at most
                // 100 characters and has no scheme prefix. The JMS port is always required for
                // PRO.
                Assert.isTrue(StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || deserializedAdditionalData.getJmsHost().length() <= 100, "100 characters is a max length for P4 host!");
                Assert.isTrue((StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("http://"))
                        && (StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("https://")), "P4 host shouldn't start with 'http://' or 'https://'");
                Assert.isTrue(deserializedAdditionalData.getJmsPort() != null, "P4 port must be not empty!");
                // A secured test system requires AGENT_COMPONENT retrieval and must not be a
                // production system. AGENT_COMPONENT retrieval in turn excludes the per-scenario
                // retrieving option.
                Assert.isTrue(AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay()) || !agent.isSecuredTestSystem(), "System can marked as secured only if 'Messages retrieving way' is AGENT_COMPONENT");
                Assert.isTrue(!agent.isSecuredTestSystem() || !deserializedAdditionalData.isProductionSystem(), "Production system can't be marked as secured test system");
                Assert.isTrue(!AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay()) || !agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(),
                        "'Use the most appropriate messages retrieving way by default per scenario' option can't be used if 'Messages retrieving way' is AGENT_COMPONENT");
                // A decentral adapter engine agent may not be virtual, confidential or secured. It
                // may not have a default splitter, and polling, automatic synchronization, dual
                // stack recording and on-demand repository synchronization must all be off.
                if (deserializedAdditionalData.isDecentralAdapterEngine()) {
                    Assert.isTrue(!agent.isVirtual(), "System can't be marked as virtual because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isHasConfidentialData(), "System can't have confidential data because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isSecuredTestSystem(), "System can't be marked as secured test system because it is Decentral Adapter Engine system");
                    Assert.isTrue(StringUtils.isEmpty(deserializedAdditionalData.getDefaultSplitterScenarioId()), "Default splitter can't be set because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isProdWsPollingEnabled(), "Messages polling is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled(), "Automatic synchronization is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isEnableDualStackRecording(), "Dual stack recording is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isSynchronizeUsedSapRepositoryObjectsOnDemand(), "'Synchronize used sap repository objects on demand' must be false because it is Decentral Adapter Engine system");
                }
                // Partial test case running needs a positive per-interval maximum and a non-empty
                // cron expression; a null maximum fails the same check as zero.
                if (deserializedAdditionalData.isUsePartialTestCaseRunning()) {
                    PartialTestCaseRunningSettings partialTestCaseRunningSettings = deserializedAdditionalData.getPartialTestCaseRunningSettings();
                    Assert.isTrue(partialTestCaseRunningSettings.getMaxNumberInOneInterval() != null && partialTestCaseRunningSettings.getMaxNumberInOneInterval() > 0,
                            "Max number of messages in one interval must be greater than zero");
                    Assert.isTrue(StringUtils.isNotEmpty(partialTestCaseRunningSettings.getCronExpression()),
                            "Cron expression for sending messages must be not empty");
                }
                break;
            // For CPI the IFLMap host is optional; when present it follows the same length,
            // literal and scheme rules as the main host. Git settings are checked only if git
            // integration is on.
            case CPI:
                if (StringUtils.isNotEmpty(deserializedAdditionalData.getMessageProcessingHost())) {
                    Assert.isTrue(deserializedAdditionalData.getMessageProcessingHost().length() <= 100, "100 characters is a max length for IFLMap host!");
                    Assert.isTrue(!deserializedAdditionalData.getMessageProcessingHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid IFLMap host");
                    Assert.isTrue(!deserializedAdditionalData.getMessageProcessingHost().startsWith("http://") && !deserializedAdditionalData.getMessageProcessingHost().startsWith("https://"),
                            "IFLMap host shouldn't start with 'http://' or 'https://'");
                }
                validateGitIntegrationProperties(deserializedAdditionalData);

                // Cloud Foundry requires client id, client secret and SSO URL. An OAuth token URL
                // is also required when OAuth is used for testing or as the authentication type,
                // and public API client credentials only for the OAUTH type.
                if (CloudPlatformType.CLOUD_FOUNDRY.equals(deserializedAdditionalData.getCloudPlatformType()) && !delayedInitialization) {
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientId()), "IFlow Client Id must not be empty!");
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientSecret()), "IFlow Client Secret must not be empty!");
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getSsoUrl()), "SSO Url must not be empty!");

                    if (agent.getDeserializedAdditionalData().isDoUseOAuthForTesting() ||
                            AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())
                    ) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getOauthUrl()), "OAuth token url must not be empty!");
                    }

                    if (AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientId()), "IFlow Public Api Client Id must not be empty!");
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientSecret()), "IFlow Public Api Client Secret must not be empty!");
                    }
                }
                break;
            // API management has only the git checks. API hub has no platform-specific checks at
            // all.
            case API_MANAGEMENT:
                validateGitIntegrationProperties(deserializedAdditionalData);
                break;
        }

        // Dual stack recording needs the system number and client JCo properties; a missing or
        // empty one throws ApplicationException.
        if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
            Properties dualStackProperties = agent.getDualStackProperties();
            if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.sysnr"))) {
                throw new ApplicationException("jco.client.sysnr is required for JCo integration");
            }
            if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.client"))) {
                throw new ApplicationException("jco.client.client is required for JCo integration");
            }
        }

        // When an iflow is kept in trace mode, the timeout must be set and greater than zero.
        if (agent.getDeserializedAdditionalData().isKeepIflowInTraceModeForActiveRecordingAndTesting()) {
            Assert.isTrue(agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() != null
                            && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() > 0,
                    "Recording/Testing timeout must be greater than zero!");
        }

    }

    /**
     * Runs only with git integration on. Remote URL, branch, username and password must then all
     * be non-blank; the password is checked after it has been encrypted.
     */
    private void validateGitIntegrationProperties(Agent.AdditionalData deserializedAdditionalData) {
        if (deserializedAdditionalData.isGitIntegrationEnabled()) {
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitRemoteUrl()), "Git Remote Url must be not empty!");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getBranchName()), "Branch name must be not empty!");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitUsername()), "Git username must be not empty!");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitPassword()), "Git password must be not empty!");
        }
    }

    /**
     * Only PRO agents with no explicit timezone are queried. Any failure is reported as an
     * ApplicationException that suggests setting the timezone manually.
     */
    private void tryToFetchTimezoneIfNecessary(Agent agent) {
        if (PRO.equals(agent.getPlatform()) && StringUtils.isEmpty(agent.getDeserializedAdditionalData().getTimezoneWithoutUsingDefaultTimezone())) {
            try {
                agent.getDeserializedAdditionalData().setTimezone(fetchTimezone(agent));
            } catch (Exception ex) {
                throw new ApplicationException("Can't fetch timezone from the server. You can define a valid timezone manually", ex);
            }
        }
    }

    /**
     * Only CPI agents with no IFLMap host are queried. The fetched host is stored, and any failure
     * stops the save with a hint to enter the host manually.
     */
    private void tryToFetchMessageProcessingHostIfNecessary(Agent agent) {
        if (CPI.equals(agent.getPlatform()) && StringUtils.isEmpty(agent.getDeserializedAdditionalData().getMessageProcessingHost())) {
            try {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
                String iflMapHost = infrastructureClient.fetchIflMapHost(requestContext);
                agent.getDeserializedAdditionalData().setMessageProcessingHost(iflMapHost);
            } catch (Exception ex) {
                throw new ApplicationException("Can't fetch IFLMap Host from the CPI system. You can define it manually", ex);
            }
        }
    }

    /**
     * Only PRO agents with automatic search enabled are queried; both configurations are
     * overwritten with the fetched values. Any failure becomes an
     * AgentGlobalConfigurationException with a detailed message.
     */
    private void tryToFetchIcoStagingAndLoggingOptionsIfNecessary(Agent agent) {
        if (PRO.equals(agent.getPlatform()) && agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            try {
                AgentGlobalConfiguration agentGlobalConfiguration = fetchAgentGlobalOptions(agent);
                agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(agentGlobalConfiguration.getGlobalIcoStagingConfiguration());
                agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(agentGlobalConfiguration.getGlobalIcoLoggingConfiguration());
            } catch (Exception ex) {
                throw createAgentGlobalConfigurationException(ex);
            }
        }
    }

    /**
     * Builds the user message from the exception message and adds the root cause only when it
     * differs. For a RuntimeException "x" caused by an IOException "y", both "RuntimeException: x"
     * and "IOException: y" are shown. Without a cause both texts are equal and only the first
     * appears.
     */
    private AgentGlobalConfigurationException createAgentGlobalConfigurationException(Exception ex) {
        String errorMessage = ExceptionUtils.getMessage(ex);
        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(ex);
        StringBuilder detailedErrorMessageBuilder = new StringBuilder(String.format(
                "Couldn’t fetch global staging/logging configuration from agent system, see error details below. " +
                        "You can ignore it and proceed agent creation/update without automatic determination of global staging/logging configuration " +
                        "but that may increase amount of manual steps required to configure integration objects for testing. " +
                        "As an alternative, you can define global staging/logging configuration manually as described in help article. " +
                        "Click on (?) button near the checkbox to learn more about it.\n"
                        + "Error details: %s",
                errorMessage));

        if (!errorMessage.equals(rootCauseMessage)) {
            detailedErrorMessageBuilder.append(". Root cause: ").append(rootCauseMessage);
        }

        String detailedErrorMessage = detailedErrorMessageBuilder.toString();
        return new AgentGlobalConfigurationException(detailedErrorMessage, ex);
    }

    /**
     * Only for PRO agents whose configuration was entered manually: the two values are wrapped in
     * an AgentGlobalConfiguration so its normalize step applies, and the results are written back.
     */
    private void normalizeGlobalIcoConfigurationIfNecessary(Agent agent) {
        if (PRO.equals(agent.getPlatform()) && !agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            AgentGlobalConfiguration agentGlobalConfiguration = new AgentGlobalConfiguration(
                    agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(),
                    agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration()
            );
            agentGlobalConfiguration.normalize();

            agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(agentGlobalConfiguration.getGlobalIcoStagingConfiguration());
            agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(agentGlobalConfiguration.getGlobalIcoLoggingConfiguration());
        }
    }
}
