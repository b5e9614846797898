/*
 * Runs change-tracking synchronization of an agent's tracked objects as a chain of Camel bean
 * steps, each reading the agent, synchronization id and options from message headers and calling a
 * registry- or platform-specific service. A request becomes an empty CttSynchronizationResult in
 * initCttSynchronizationResult. joinSynchronizations then either registers it as the agent's
 * running run, folds it into a running or queued run that covers it, or queues it. Per-object
 * outcomes from syncObjectVersion go to the "cttObjectSynchronizationResults" multimap under a
 * "synchronizationId|TYPE" key. aggregateProcessedObjects turns them into items and
 * mergeSynchronizationResultItemToSynchronizationResultSynchronized folds those into the shared
 * result. completeSynchronization finishes the result, frees the agent's slot, sends finished
 * events and starts the next queued request, while initialize registers one cron-driven scheduler
 * route per eligible agent at startup.
 */
package com.garravan.irt.changetracking.synchronization;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.irt.changetracking.ApiHubObjectService;
import com.garravan.irt.changetracking.ApiManagementObjectsService;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.PiTpmObjectService;
import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.synchronization.git.ApiManagementGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.GitIntegrationService;
import com.hazelcast.core.HazelcastInstance;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.service.webpagescraping.dto.AgentGlobalConfiguration;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds and coordinates one CTT synchronization per agent. The methods are Camel bean steps that
 * read the agent and request from message headers. Running, joined and waiting synchronizations
 * are shared across nodes through the Hazelcast maps "cttAgentSynchronizations",
 * "cttAgentSynchronizationResults" and "cttSynchronizationWaitingQueue".
 *
 * Service, that is responsible for agent synchronization procedure.
 * It represents routes of synchronization.
 *
 * <p>Service for orchestration of {@link TrackedObject} synchronisation.</p>
 *
 * <p>Besides, the service provides methods for processing synchronization request on scheduled basis.</p>
 */
@Service
@Slf4j
public class TrackedObjectsSynchronizationService {

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final ProTrackedObjectsService proTrackedObjectsService;
    private final PiTpmObjectService piTpmObjectService;

    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;
    private final PartnerDirectoryTrackedObjectsLinkingService partnerDirectoryTrackedObjectsLinkingService;
    private final SecurityContentTrackedObjectsLinkingService securityContentTrackedObjectsLinkingService;

    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;
    private final PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService;
    private final SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService;

    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService;
    private final SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService;

    private final CpiObjectService cpiObjectService;

    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService;
    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiManagementTrackedObjectsLinkingService apiManagementTrackedObjectsLinkingService;
    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;

    private final ApiHubObjectService apiHubObjectService;
    private final ApiHubTrackedObjectsLinkingService apiHubTrackedObjectsLinkingService;


    /**
     * Mapper injected under the batchTrackedObjectsMapper qualifier; it serves the channel-link
     * updates, the transport-item matching searches and the shared-resource lookup below.
     */
    private final TrackedObjectsMapper batchTrackedObjectMapper;

    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService;
    private final ProIntegrationObjectsSynchronizationService proIntegrationObjectsSynchronizationService;
    private final ProTrackedObjectsLinkingService proTrackedObjectsLinkingService;

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CpiIntegrationObjectsSynchronizationService cpiIntegrationObjectsSynchronizationService;
    private final CpiResourcesSynchronizationService cpiResourcesSynchronizationService;
    private final CpiTrackedObjectsLinkingService cpiTrackedObjectsLinkingService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;

    private final GitIntegrationService gitIntegrationService;
    private final AgentService agentService;
    private final CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;
    private final RequestContextCreationService requestContextCreationService;
    private final StartTransportProcessApi startTransportProcessApi;


    private final TrackedObjectDao trackedObjectDao;
    private final OrganizationDao organizationDao;

    /**
     * Mapper injected under the batchTransportMapper qualifier; it finds transport items without a
     * tracked object and writes each matched item back.
     */
    private final TransportMapper batchTransportMapper;
    private final AgentMapper agentMapper;
    private final TransportDao transportDao;

    private final SecurityContentCredentialDao securityContentCredentialDao;

    private final CamelContext camelContext;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    /**
     * Bound to irt.git-integration.suppress-errors-during-synchronization, true when unset. When
     * true, Git failures in repository initialization, gradle settings update and push are logged
     * (and for the latter two added as warnings) instead of rethrown, so the run continues without
     * Git.
     */
    private final Boolean gitSuppressErrorsDuringSynchronization;
    /**
     * Bound to irt.ctt.skip-synchronization-of-pro-transports, false when unset; when true,
     * transport object types are removed from every run regardless of the request's own skip flag.
     */
    private final boolean skipSynchronizationOfProTransportsGlobally;
    /**
     * Hazelcast-backed idempotent repository used by every scheduler route; a second exchange with
     * a jobRunId already stored in it is dropped, so a cron firing is processed once per key.
     */
    private final HazelcastIdempotentRepository repository;
    private final IntegrationContentClient integrationContentClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final TaggingRuleDao taggingRuleDao;
    private final TaggingService taggingService;

    /**
     * Constructor injection only; no work happens here, and the scheduler routes are created
     * afterwards in initialize once all collaborators are set.
     */
    public TrackedObjectsSynchronizationService(SynchronizationProcessManager synchronizationProcessManager,
                                                ProTrackedObjectsService proTrackedObjectsService,
                                                PiTpmObjectService piTpmObjectService,
                                                SecurityContentTrackedObjectsLinkingService securityContentTrackedObjectsLinkingService,
                                                CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService,
                                                CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService,
                                                PartnerDirectoryTrackedObjectsLinkingService partnerDirectoryTrackedObjectsLinkingService,
                                                PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService,
                                                SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService,
                                                CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService,
                                                PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService,
                                                SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService,
                                                CpiObjectService cpiObjectService,
                                                ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService,
                                                ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService,
                                                ApiManagementObjectsService apiManagementObjectsService,
                                                ApiManagementTrackedObjectsLinkingService apiManagementTrackedObjectsLinkingService,
                                                ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService,
                                                ApiHubObjectService apiHubObjectService,
                                                ApiHubTrackedObjectsLinkingService apiHubTrackedObjectsLinkingService,
                                                @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectMapper,
                                                ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService,
                                                ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService,
                                                ProIntegrationObjectsSynchronizationService proIntegrationObjectsSynchronizationService,
                                                ProTrackedObjectsLinkingService proTrackedObjectsLinkingService,
                                                CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService,
                                                CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService,
                                                CpiIntegrationObjectsSynchronizationService cpiIntegrationObjectsSynchronizationService,
                                                CpiResourcesSynchronizationService cpiResourcesSynchronizationService,
                                                CpiTrackedObjectsLinkingService cpiTrackedObjectsLinkingService,
                                                CpiGitRepositoryManagementService cpiGitRepositoryManagementService,
                                                AgentService agentService,
                                                CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService,
                                                RequestContextCreationService requestContextCreationService,
                                                StartTransportProcessApi startTransportProcessApi,
                                                TrackedObjectDao trackedObjectDao,
                                                TaggingRuleDao taggingRuleDao,
                                                AgentMapper agentMapper,
                                                GitIntegrationService gitIntegrationService,
                                                OrganizationDao organizationDao,
                                                SecurityContentCredentialDao securityContentCredentialDao,
                                                @Value("${irt.git-integration.suppress-errors-during-synchronization:true}") Boolean gitSuppressErrorsDuringSynchronization,
                                                @Value("${irt.ctt.skip-synchronization-of-pro-transports:false}") boolean skipSynchronizationOfProTransportsGlobally,
                                                @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper,
                                                TransportDao transportDao,
                                                @Qualifier("cttSynchronizationIdempotentRepository") HazelcastIdempotentRepository repository,
                                                HazelcastInstance hazelcastInstance,
                                                CamelContext camelContext,
                                                ProducerTemplate producerTemplate,
                                                IntegrationContentClient integrationContentClient,
                                                ApplicationEventPublisher applicationEventPublisher,
                                                TaggingService taggingService) {
        this.synchronizationProcessManager = synchronizationProcessManager;
        this.proTrackedObjectsService = proTrackedObjectsService;
        this.piTpmObjectService = piTpmObjectService;
        this.securityContentTrackedObjectsLinkingService = securityContentTrackedObjectsLinkingService;
        this.cloudTpmTrackedObjectTypeSynchronizationService = cloudTpmTrackedObjectTypeSynchronizationService;
        this.partnerDirectoryTrackedObjectTypeSynchronizationService = partnerDirectoryTrackedObjectTypeSynchronizationService;
        this.securityContentTrackedObjectTypeSynchronizationService = securityContentTrackedObjectTypeSynchronizationService;
        this.cloudTpmTrackedObjectSynchronizationService = cloudTpmTrackedObjectSynchronizationService;
        this.cloudTpmTrackedObjectsLinkingService = cloudTpmTrackedObjectsLinkingService;
        this.partnerDirectoryTrackedObjectsLinkingService = partnerDirectoryTrackedObjectsLinkingService;
        this.partnerDirectoryTrackedObjectSynchronizationService = partnerDirectoryTrackedObjectSynchronizationService;
        this.securityContentTrackedObjectSynchronizationService = securityContentTrackedObjectSynchronizationService;
        this.cpiObjectService = cpiObjectService;
        this.apiManagementTrackedObjectTypeSynchronizationService = apiManagementTrackedObjectTypeSynchronizationService;
        this.apiManagementTrackedObjectSynchronizationService = apiManagementTrackedObjectSynchronizationService;
        this.apiManagementObjectsService = apiManagementObjectsService;
        this.apiManagementTrackedObjectsLinkingService = apiManagementTrackedObjectsLinkingService;
        this.apiManagementGitRepositoryManagementService = apiManagementGitRepositoryManagementService;
        this.apiHubObjectService = apiHubObjectService;
        this.apiHubTrackedObjectsLinkingService = apiHubTrackedObjectsLinkingService;
        this.batchTrackedObjectMapper = batchTrackedObjectMapper;
        this.proTrackedObjectTypeSynchronizationService = proTrackedObjectTypeSynchronizationService;
        this.proTrackedObjectSynchronizationService = proTrackedObjectSynchronizationService;
        this.proIntegrationObjectsSynchronizationService = proIntegrationObjectsSynchronizationService;
        this.proTrackedObjectsLinkingService = proTrackedObjectsLinkingService;
        this.cpiTrackedObjectTypeSynchronizationService = cpiTrackedObjectTypeSynchronizationService;
        this.cpiTrackedObjectSynchronizationService = cpiTrackedObjectSynchronizationService;
        this.cpiIntegrationObjectsSynchronizationService = cpiIntegrationObjectsSynchronizationService;
        this.cpiResourcesSynchronizationService = cpiResourcesSynchronizationService;
        this.cpiTrackedObjectsLinkingService = cpiTrackedObjectsLinkingService;
        this.cpiGitRepositoryManagementService = cpiGitRepositoryManagementService;
        this.agentService = agentService;
        this.cpiIFlowDistributionConfigManagementService = cpiIFlowDistributionConfigManagementService;
        this.requestContextCreationService = requestContextCreationService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.trackedObjectDao = trackedObjectDao;
        this.agentMapper = agentMapper;
        this.gitIntegrationService = gitIntegrationService;
        this.organizationDao = organizationDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.batchTransportMapper = batchTransportMapper;
        this.transportDao = transportDao;
        this.taggingRuleDao = taggingRuleDao;
        this.gitSuppressErrorsDuringSynchronization = gitSuppressErrorsDuringSynchronization;
        this.skipSynchronizationOfProTransportsGlobally = skipSynchronizationOfProTransportsGlobally;
        this.hazelcastInstance = hazelcastInstance;
        this.camelContext = camelContext;
        this.producerTemplate = producerTemplate;
        this.repository = repository;
        this.integrationContentClient = integrationContentClient;
        this.applicationEventPublisher = applicationEventPublisher;
        this.taggingService = taggingService;
    }

    /**
     * Runs once after injection and registers scheduler routes for the agents of every active
     * organization. Each organization is wrapped in its own try block, so an error while loading
     * or scheduling one organization's agents is logged and the remaining organizations are still
     * processed.
     */
    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Limiting the search to platforms available for CTT synchronization means agents
                // of other platforms never get a scheduler route from this loop.
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCttSynchronization());
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // Decentral adapter engine agents are skipped. Agents with null additional
                    // data are passed on, and updateSynchronizationSchedulerRoute leaves them
                    // untouched.
                    if (agent.getDeserializedAdditionalData() != null && agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                        continue;
                    }
                    // Called also for agents with automatic synchronization turned off; for them
                    // it only removes a scheduler route that may already exist.
                    updateSynchronizationSchedulerRoute(agent);
                }
            } catch (Exception e) {
                log.error("Cannot initialize Synchronization Scheduler Route for organization {}", organizationId, e);
            }
        }
    }

    /**
     * Invoked by each scheduler route to build the synchronizationRequest header. With the header
     * flag false the default request is returned unchanged; with it true the request is widened to
     * rebuild links, recheck metadata of all existent objects and synchronize tracked objects
     * forcibly.
     */
    public CttSynchronizationRequest createDefaultRequest(@Header("processAutomaticCttSynchronizationForcibly") boolean processAutomaticCttSynchronizationForcibly) {
        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createDefaultRequest();
        if (processAutomaticCttSynchronizationForcibly) {
            cttSynchronizationRequest.setRebuildLinksForcefully(true);
            cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects(true);
            cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(true);
        }
        return cttSynchronizationRequest;
    }

    /**
     * Replaces the agent's cron route. Agents without deserialized additional data are left
     * untouched, including any route they already have. Otherwise the old route is removed first
     * and a new one added only when automatic synchronization is enabled. Failures while removing
     * the old route propagate from cancelScheduling; failures while parsing the expression or
     * adding the route are only logged, leaving the agent without a scheduler route.
     */
    public void updateSynchronizationSchedulerRoute(Agent agent) {
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData != null) {
            // Removing before the enabled check means turning automatic synchronization off, or
            // saving an expression that fails validation, leaves the agent with no route at all.
            cancelScheduling(agentId);
            if (!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled()) {
                return;
            }
            String cronExpression = deserializedAdditionalData.getSynchronizationCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                // Fallback when the stored expression is blank. Read in the six-field,
                // seconds-first order it fires at minute 30 of every second hour; it then goes
                // through the same normalization and validation as a stored expression.
                cronExpression = "0 30 */2 * * *";
            }
            try {
                // SchedulerUtils normalizes the expression before Quartz validates it;
                // validateExpression throws ParseException for an invalid result, which the first
                // catch logs with the offending expression.
                cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
                CronExpression.validateExpression(cronExpression);
                // The route id is the scheduler route id plus "-" and the agent id, the same id
                // cancelScheduling looks up, so each agent has at most one scheduler route.
                camelContext.addRoutes(
                    createCttSynchronizationScheduledRouter(agent, cronExpression)
                );
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    /**
     * Stops and removes the agent's scheduler route; an absent route is only logged at debug level
     * and is not an error. Every other failure, including removeRoute returning false, is rethrown
     * as ApplicationException, so the caller's new route is not added.
     */
    private void cancelScheduling(String agentId) {
        try {
            String routeId = Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId;
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            // The queue of the CTT synchronization route endpoint is purged through SchedulerUtils
            // before the scheduler route is stopped.
            SchedulerUtils.purgeQueue(camelContext, camelContext.getEndpointRegistry(), Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE.routeId);

            // Stopping waits up to 60 seconds for in-flight exchanges; Camel removes only stopped
            // routes, so removeRoute follows the stop.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);

            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing so code further up the stack can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            log.error("InterruptedException occurred while canceling scheduling", ex);
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the empty result describing what one run will cover. Decentral adapter engine and
     * virtual agents are rejected; the request is projected onto the agent's platform; registries
     * and requested types are expanded into a closed set of types, adding the parents and
     * resources each type depends on; then the request's option flags are copied onto the result.
     * The returned result is what joinSynchronizations registers, merges or queues.
     */
    public CttSynchronizationResult initCttSynchronizationResult(@Header("agent") Agent agent, @Header("synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest) {
        log.debug("initCttSynchronizationResult(Agent agent,  CttSynchronizationRequest cttSynchronizationRequest): {}", cttSynchronizationRequest);

        // The additional data is read here without a null check, so this step relies on the agent
        // arriving with deserialized additional data.
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(String.format("Synchronization is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId()));
        }

        if (agent.isVirtual()) {
            throw new ApplicationException(String.format("Couldn't start synchronization for agent %s, because it's virtual!", agent.getSystemId()));
        }

        // Throws when the platform projection leaves no registry or type to synchronize, before
        // any expansion is done.
        CttSynchronizationRequest filteredRequest = filterAndCheckIfEmptySynchronizationRequest(agent, cttSynchronizationRequest);
        // Insertion-ordered and duplicate-free: PACKAGE added by both a CPI_IFLOW request and a
        // MAPPING request appears once, after the registry-derived types.
        Set<TrackedObjectType> trackedObjectTypesToSynchronize = new LinkedHashSet<>();
        // PRO agents asking only for Integration Directory objects take that registry's types and
        // ignore the registry list; the flag is read from the unprojected request, the registries
        // from the projection.
        if (agent.getPlatform().equals(Platform.PRO) && cttSynchronizationRequest.isSynchronizeOnlyIntegrationDirectoryObjects()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(RegistryType.INTEGRATION_DIRECTORY));
        } else {
            filteredRequest.getRegistryTypes().forEach(
                    registryType -> trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(registryType))
            );
        }

        // Explicit types pull in the types they are synchronized through. Example: a request for
        // SCRIPT alone adds CPI_IFLOW and PACKAGE; SCRIPT itself is not added by this switch, and
        // the CPI resource types are added in bulk below once an owning type is present.
        for (TrackedObjectType trackedObjectType : filteredRequest.getTrackedObjectTypes()) {
            switch (trackedObjectType) {
                // Necessary package synchronization using CPI_IFLOW, VALUE_MAPPING, FILE_DOCUMENT and URL_DOCUMENT
                case CPI_IFLOW:
                case VALUE_MAPPING:
                case FILE_DOCUMENT:
                case URL_DOCUMENT:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                // Necessary IFlow synchronization using MAPPING, SCRIPT, ARCHIVE, SCHEMA and CPI IFLOW CONFIGURATION
                case MAPPING:
                case SCRIPT:
                case ARCHIVE:
                case SCHEMA:
                case CPI_IFLOW_CONFIGURATION:
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.CPI_IFLOW);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                // Necessary API Proxy synchronization using API Management object types
                case API_DOCUMENTATION:
                case API_FILE_RESOURCE:
                case API_POLICY:
                case API_PROXY_ENDPOINT:
                case API_RESOURCE:
                case API_TARGET_ENDPOINT:
                    // Only API_PROXY is added for an API Management resource type; the resource
                    // types are added in bulk below once API_PROXY is in the set.
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PROXY);
                    break;
                // Necessary Api synchronization using API HUB object types
                case REST_API:
                case ODATA_API:
                case ODATAV4_API:
                case SOAP_API:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    // API Hub API types need their API_PACKAGE, so both the requested type and
                    // API_PACKAGE are added.
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PACKAGE);
                    break;
                default:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
            }
        }

        // If any type that owns CPI resources is present, all CPI resource types are added, so
        // resources are counted and synchronized alongside their owners.
        if (!SetUtils.intersection(TrackedObjectType.getCpiObjectWithResourcesTypes(), trackedObjectTypesToSynchronize).isEmpty()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getCpiResourceTypes());
        }
        // CPI_IFLOW_CONFIGURATION is kept only when CPI_IFLOW is also in the set; otherwise it is
        // removed.
        if (!trackedObjectTypesToSynchronize.contains(TrackedObjectType.CPI_IFLOW)) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        }

        // With API_PROXY present, every API Management resource type joins the set so proxy inner
        // objects have result items to count into.
        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PROXY)) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        }

        // Any run covering API_PACKAGE replaces the request's filter with a fresh API Hub filter;
        // syncObjectVersion later writes the synchronized package name into it and the child API
        // types read it back.
        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PACKAGE)) {
            filteredRequest.setTrackedObjectsSynchronizationFilter(new ApiHubTrackedObjectsSynchronizationFilter());
        }

        // Transport types are removed when either the global property or the per-request flag asks
        // for it.
        if (skipSynchronizationOfProTransportsGlobally || filteredRequest.isSkipSynchronizationOfProTransport()) {
            TrackedObjectType.getTransportObjectTypes().forEach(trackedObjectTypesToSynchronize::remove);
        }

        // DATA_TYPE is dropped only when the request asks to skip data types.
        if (filteredRequest.isSkipSynchronizationOfDataTypes()) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.DATA_TYPE);
        }

        // The result starts with empty items for the chosen types; totals and counts are filled by
        // the later per-type steps.
        CttSynchronizationResult synchronizationResult = CttSynchronizationResult.createEmptyResult(
                filteredRequest.getSynchronizationId(),
                trackedObjectTypesToSynchronize,
                filteredRequest.getTrackedObjectsSynchronizationFilter(),
                agent
        );

        // When the request names a destination route, its event headers plus organizationId are
        // stored on the result under that route id; completeSynchronization later sends one
        // SynchronizationFinishedEvent per stored header map to that route.
        Map<String, Object> eventHeaders = filteredRequest.getSynchronizationFinishedEventHeaders();
        Object destinationRouteId = eventHeaders.get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());

        if (destinationRouteId != null) {
            List<Map<String, Object>> eventHeaderForDestinationRoute = synchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
            if (eventHeaderForDestinationRoute == null) {
                eventHeaderForDestinationRoute = new ArrayList<>();
            }
            eventHeaders.put("organizationId", agent.getOrganizationId());
            eventHeaderForDestinationRoute.add(eventHeaders);
            synchronizationResult.getDestinationRouteIdToEventHeadersList().put((String) destinationRouteId, eventHeaderForDestinationRoute);
        }

        // Excluded tagging rule ids travel in the event headers under TAGGING_RULE_IDS and are
        // read from the unprojected request; a missing entry means nothing is excluded.
        @SuppressWarnings("unchecked")
        List<String> excludedTaggingRuleIds = (List<String>) cttSynchronizationRequest.getSynchronizationFinishedEventHeaders().get("TAGGING_RULE_IDS");

        // Rules are resolved once per run and kept on the result, so syncObjectVersion evaluates
        // CPI objects against them without querying the rules again.
        synchronizationResult.setTaggingRules(getFilteredTaggingRules(excludedTaggingRuleIds, agent));

        // The flags are copied because later steps read them from the shared result, for example
        // checkMetadataOfAllExistentObjects, initializeGitRepository and
        // synchronizeTrackedObjectsForcibly, not from the request.
        synchronizationResult.setRebuildLinksForcefully(filteredRequest.isRebuildLinksForcefully());

        synchronizationResult.setCheckMetadataOfAllExistentObjects(filteredRequest.isCheckMetadataOfAllExistentObjects());

        synchronizationResult.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(
                filteredRequest.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects()
        );
        synchronizationResult.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(
                filteredRequest.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects()
        );
        synchronizationResult.setSkipSynchronizationOfProTransports(filteredRequest.isSkipSynchronizationOfProTransport());
        synchronizationResult.setSkipSynchronizationOfDataTypes(filteredRequest.isSkipSynchronizationOfDataTypes());
        synchronizationResult.setInitializeGitRepository(filteredRequest.isInitializeGitRepository());
        synchronizationResult.setSynchronizeUsedSapRepositoryObjects(filteredRequest.isSynchronizeUsedSapRepositoryObjects());
        synchronizationResult.setSynchronizeAllDependentSapObjectsRecursively(filteredRequest.isSynchronizeAllDependentSapObjectsRecursively());
        synchronizationResult.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(filteredRequest.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        synchronizationResult.setDontJoinAnotherSynchronizationRequest(filteredRequest.isDontJoinAnotherSynchronizationRequest());
        synchronizationResult.setClearLastChangeDateOfTrackedObjectTypes(filteredRequest.getClearLastChangeDateOfTrackedObjectTypes());
        synchronizationResult.setSynchronizeTrackedObjectsForcibly(filteredRequest.isSynchronizeTrackedObjectsForcibly());
        synchronizationResult.setSynchronizeOnlyIntegrationDirectoryObjects(filteredRequest.isSynchronizeOnlyIntegrationDirectoryObjects());
        return synchronizationResult;
    }

    /**
     * The returned set becomes a header; it is a new HashSet, so a later step changing it leaves
     * the request's registry list as it was.
     */
    public Set<RegistryType> setRegistryTypesHeader(@Header("synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest) {
        return new HashSet<>(cttSynchronizationRequest.getRegistryTypes());
    }

    /**
     * Decides how a new result enters cluster-wide state in up to three locked steps. First the
     * agent's running id is read or, if absent, set to the new result's id. Under that id the new
     * result then becomes the running result, or is covered by the running one and takes its id,
     * or is refused. Only when refused is the agent's waiting queue checked, where the result
     * merges into a covering queued request or is appended. The stage on the returned result tells
     * the route which case occurred.
     */
    public CttSynchronizationResult joinSynchronizations(@Header("agent") Agent agent, CttSynchronizationResult newCttSynchronizationResult) {
        log.debug("#joinSynchronizations(Agent agent, CttSynchronizationResult newCttSynchronizationResult): {}", newCttSynchronizationResult);
        String agentId = agent.getId();

        // Maps an agent id to the id of its running synchronization; completeSynchronization
        // removes the entry when a run ends.
        IMap<String, String> cttAgentSynchronizationsMap = hazelcastInstance.getMap("cttAgentSynchronizations");

        // Each step locks the key it reads with a five-minute acquisition limit and fails with the
        // given message when the lock can't be taken in time.
        String synchronizationId = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                cttAgentSynchronizationsMap,
                agentId,
                (existingSynchronizationId, synchronizedMap) -> getOrRegisterSynchronizationId(
                        agent, newCttSynchronizationResult, agentId, existingSynchronizationId, synchronizedMap
                ),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent %s while checking whether synchronization had been already started. Time elapsed.", agent.getSystemId()),
                "Interrupted exception occurred while checking whether synchronization had been already started.",
                null
        );

        // When the new result registered its own id in the step above, no result exists under that
        // id yet and joinRunningSynchronization stores it as READY_TO_START.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult cttSynchronizationResult = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                cttAgentSynchronizationResultsMap,
                synchronizationId,
                (existentResult, synchronizedMap) -> joinRunningSynchronization(
                        newCttSynchronizationResult, synchronizationId, existentResult, synchronizedMap
                ),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent while checking whether synchronization with id %s among running synchronizations. Time elapsed.", synchronizationId),
                String.format("Interrupted exception occurred while checking whether synchronization with id %s among running synchronizations.", synchronizationId),
                null
        );
        // null means another synchronization is running that does not cover this one, or this
        // request refuses to join, so it goes to the agent's waiting queue.
        if (cttSynchronizationResult == null) {
            IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
            cttSynchronizationResult = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                    cttSynchronizationWaitingQueue, agentId,
                    (existentResults, synchronizedMap) -> joinWaitingQueue(
                            newCttSynchronizationResult, agentId, existentResults, synchronizedMap
                    ),
                    5, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for agent while checking whether synchronization with id %s among waiting synchronizations. Time elapsed.", synchronizationId),
                    "Interrupted exception occurred while checking whether synchronization with id %s among waiting synchronizations.",
                    null
            );
        }

        log.debug("cttSynchronizationResult is initialized: {}", cttSynchronizationResult);
        return cttSynchronizationResult;
    }

    /**
     * Route predicate: true when the run includes CPI packages or API Hub packages.
     */
    public boolean checkIfItNeedsToSynchronizePackages(Set<TrackedObjectType> synchronizedObjectTypes) {
        return synchronizedObjectTypes.contains(TrackedObjectType.PACKAGE) || synchronizedObjectTypes.contains(TrackedObjectType.API_PACKAGE);
    }

    /**
     * Refreshes the agent's timezone and, when automatic search is enabled, its global ICO staging
     * and logging configuration from the remote system, writing the agent only if a value changed.
     * Each fetch failure is logged as a warning and does not stop synchronization; a failed
     * timezone fetch still lets the global options be refreshed.
     */
    public void tryToUpdateAgentWithRelevantAdditionalProperties(@Header("agent") Agent agent) {
        log.debug("#tryToUpdateAgentWithRelevantAdditionalProperties(Agent agent)");

        boolean needToUpdate = false;

        // fetch timezone and update agent if needed

        try {
            String timezone = agentService.fetchTimezone(agent);
            // A missing stored timezone counts as a change, so the fetched value is saved.
            if (!Objects.equals(agent.getDeserializedAdditionalData().getTimezone(), timezone)) {
                agent.getDeserializedAdditionalData().setTimezone(timezone);
                needToUpdate = true;
            }
        } catch (Exception ex) {
            log.warn("Can't fetch timezone from the server: ", ex);
        }

        if (agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            // fetch agent global options including staging and logging configuration and update agent if needed

            try {
                AgentGlobalConfiguration agentGlobalOptions = agentService.fetchAgentGlobalOptions(agent);
                // Each of the two configurations is compared and replaced separately, so a change
                // in either marks the agent for update.
                if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(), agentGlobalOptions.getGlobalIcoStagingConfiguration())) {
                    agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(agentGlobalOptions.getGlobalIcoStagingConfiguration());
                    needToUpdate = true;
                }
                if (!Objects.equals(agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(), agentGlobalOptions.getGlobalIcoLoggingConfiguration())) {
                    agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(agentGlobalOptions.getGlobalIcoLoggingConfiguration());
                    needToUpdate = true;
                }
            } catch (Exception ex) {
                log.warn("Can't fetch agent global options from the server: ", ex);
            }
        }

        // Additional data is serialized before the update so the stored form carries the changes;
        // one update covers every change made above.
        if (needToUpdate) {
            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }
    }

    /**
     * Types for the main per-type loop: the selected types minus CPI resources, packages of both
     * kinds and API Management proxy resources. Resources are synchronized inside their owner's
     * syncObjectVersion call and packages in the step guarded by
     * checkIfItNeedsToSynchronizePackages. PRO_IFLOW is also left out for PRO 7.1 systems.
     */
    public List<TrackedObjectType> getObjectTypesForMainSynchronizationAlgorithm(@Body CttSynchronizationResult synchronizationResult, @Header("agent") Agent agent) {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(synchronizationResult.getSynchronizedObjectTypes());

        trackedObjectTypes.removeAll(TrackedObjectType.getCpiResourceTypes());
        trackedObjectTypes.remove(TrackedObjectType.PACKAGE);
        trackedObjectTypes.remove(TrackedObjectType.API_PROXY_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_DOCUMENTATION);
        trackedObjectTypes.remove(TrackedObjectType.API_FILE_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_POLICY);
        trackedObjectTypes.remove(TrackedObjectType.API_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_TARGET_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_PACKAGE);
        if (ProSystemVersion.PRO_7_1.equals(agent.getDeserializedAdditionalData().getProSystemVersion())) {
            trackedObjectTypes.remove(TrackedObjectType.PRO_IFLOW);
        }
        return trackedObjectTypes;
    }

    /**
     * Removes stored last-change-date entries from the agent's additional data. With
     * checkMetadataOfAllExistentObjects, every type passed in is cleared and the agent is flagged
     * to synchronize integration and tracked objects forcibly; otherwise only the types in the
     * result's clear list are cleared. The agent row is written only when one of these applies,
     * and the type list passes through unchanged as the route body.
     */
    @Transactional
    public List<TrackedObjectType> clearObjectTypeLastChangeDateMapIfNecessary(
            List<TrackedObjectType> trackedObjectTypes,
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent
    ) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");

        // Read without the result lock; only flags copied at initialization are used, and this
        // step does not change them.
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        if (synchronizationResult.isCheckMetadataOfAllExistentObjects() || CollectionUtils.isNotEmpty(synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes())) {
            Map<String, String> objectTypeLastChangeDate = agent.getDeserializedAdditionalData().getObjectTypeLastChangeDate();

            if (synchronizationResult.isCheckMetadataOfAllExistentObjects()) {
                for (TrackedObjectType trackedObjectType : trackedObjectTypes) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
                // finishSynchronizationResult resets the tracked-object forcing flag at the end of
                // the run; the integration-object forcing flag is not reset anywhere in this
                // class.
                agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(true);
                agent.getDeserializedAdditionalData().setSynchronizeTrackedObjectsForcibly(true);
            } else {
                // Without the all-objects flag, only the listed types are cleared, whether or not
                // they are among the types being synchronized in this loop.
                for (TrackedObjectType trackedObjectType : synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes()) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
            }

            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }

        return trackedObjectTypes;
    }

    /**
     * Returns a Git handle for CPI and API Management agents with Git integration, after cloning
     * or pulling the agent's repository, and initializes the repository content for the platform
     * when the run asks for it. Other agents get null, and later Git steps return early on a null
     * handle. Errors are logged; with suppression off they are rethrown, with it on the method
     * returns whatever handle was obtained before the failure, possibly null.
     */
    public Git initializeGitRepositoryIfNecessary(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        if (
                !(Platform.CPI.equals(agent.getPlatform()) || Platform.API_MANAGEMENT.equals(agent.getPlatform())) ||
                        !agent.getDeserializedAdditionalData().isGitIntegrationEnabled()
        ) {
            return null;
        }
        Git git = null;
        try {
            final Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
            if (deserializedAdditionalData.isGitIntegrationEnabled()) {
                Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
                git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData());

                IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                // initializeGitRepository comes from the request through the shared result;
                // pushChangesToGit checks the same flag to choose its commit message.
                if (synchronizationResult.isInitializeGitRepository()) {
                    if (Platform.CPI.equals(agent.getPlatform())) {
                        cpiGitRepositoryManagementService.initializeGitCpiRepository(repoDirectoryPath, synchronizationId, agent, git);
                    } else {
                        apiManagementGitRepositoryManagementService.initializeGitApiManagementRepository(repoDirectoryPath, agent, git);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Cannot initializeGitRepositoryIfNecessary: ", ex);
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException("Cannot initialize git repository: ", ex);
            }
        }
        return git;
    }

    /**
     * Writes the stage from the synchronizationStage header onto the shared result under its lock,
     * waiting up to five minutes for the lock before failing.
     */
    public void setSynchronizationStage(@Header("synchronizationId") String synchronizationId,
                                        @Header("agent") Agent agent,
                                        @Header("synchronizationStage") CttSynchronizationStage synchronizationStage) {
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> setResultStage(synchronizationStage, synchronizationResult),
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while setting synchronization stage '%s'. Time elapsed. Agent: %s", synchronizationId, synchronizationStage, agent),
            String.format("Interrupted exception occurred while setting synchronization stage '%s' for synchronization result %s. Agent: %s", synchronizationStage, synchronizationId, agent)
        );
    }

    /**
     * Runtime artifacts are fetched only for CPI agents whose run includes the Cloud Integration
     * registry; every other case gets an empty list rather than null.
     */
    public List<IntegrationContent> loadIntegrationRuntimeArtifactsForCpiAgent(@Header("agent") Agent agent,
                                                                               @Header("synchronizedRegistries") Set<RegistryType> synchronizedRegistries) {
        log.debug("#loadIntegrationRuntimeArtifactsForCpiAgent(Agent agent): {}", agent);
        if (Platform.CPI.equals(agent.getPlatform()) && checkIfRegistryTypeIncludesCloudIntegration(synchronizedRegistries)) {
            return integrationContentClient.getAllIntegrationRuntimeArtifacts(
                requestContextCreationService.createRequestContext(agent)
            );
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * For PRO agents, asks the PRO service for extra object types, depending on whether transports
     * are skipped, registers them on the shared result under lock and returns them for the route
     * to process. Non-PRO agents and an empty answer return an empty list and leave the result
     * untouched.
     */
    public List<TrackedObjectType> addAdditionalObjectTypes(@Header("synchronizationId") String synchronizationId,
                                                            @Header("agent") Agent agent,
                                                            @Header("skipSynchronizationOfProTransports") boolean skipSynchronizationOfProTransports) {
        log.debug("#addAdditionalObjectTypes(String synchronizationId, Agent agent, boolean skipSynchronizationOfProTransports): {}, {}, {}",
            synchronizationId, agent, skipSynchronizationOfProTransports
        );
        // Collected in a HashSet, so duplicates from the service are dropped and the order of the
        // returned list is not defined.
        Set<TrackedObjectType> additionalObjectTypes = new HashSet<>();
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return Collections.emptyList();
        }
        additionalObjectTypes.addAll(proTrackedObjectsService.getAdditionalObjectTypes(skipSynchronizationOfProTransports));
        if (CollectionUtils.isEmpty(additionalObjectTypes)) {
            return Collections.emptyList();
        }
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> addAdditionalObjectTypesToResult(additionalObjectTypes, synchronizationResult),
            5, TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while adding additional object types. Time elapsed. Agent: %s",
                synchronizationId, agent
            ),
            String.format(
                "Interrupted exception occurred while adding additional object types for synchronization result %s. Agent: %s",
                synchronizationId, agent
            )
        );
        return new ArrayList<>(additionalObjectTypes);
    }

    /**
     * Loads the versions to compare for one object type from the registry named in the header and
     * returns them as pairs for per-object synchronization. Dispatch is by registry type, casting
     * the filter header to that registry's filter class. The pair count becomes the type's total
     * on the shared result, and a count of zero marks the type finished immediately. Any failure
     * is logged and rethrown as ApplicationException naming type, registry and agent.
     */
    public List<ObjectVersionsPair> prepareObjectsForSync(@Header("synchronizationId") String synchronizationId,
                                                          @Header("registry") RegistryType registryType,
                                                          @Header("objectType") TrackedObjectType objectType,
                                                          @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                          @Header("agent") Agent agent,
                                                          @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                          @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                          @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#prepareObjectsForSync(" +
                "String synchronizationId, " +
                "RegistryType registryType, " +
                "TrackedObjectType objectType, " +
                "TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter, " +
                "Agent agent, " +
                "Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, " +
                "ObjectTypeSynchronizationContext objectTypeSynchronizationContext, " +
                "Map<String, List<CpiArtifact>> packageNameToCpiArtifacts" +
                "): {}, {}, {}, {}, {}, {}, {}, size - {}",
            synchronizationId, registryType, objectType, trackedObjectsSynchronizationFilter, agent,
            updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, MapUtils.size(packageNameToCpiArtifacts)
        );
        try {
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // The three PRO registries share one preparation; false with two null sets and
                    // false selects the plain mode, while prepareNonSapObjectsForSync calls the
                    // same method with true and collecting sets.
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, false,
                        null, null, false
                    );
                    break;
                case PI_TPM:
                    preparedObjects = piTpmObjectService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case CLOUD_TPM:
                    preparedObjects = cloudTpmTrackedObjectTypeSynchronizationService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case PARTNER_DIRECTORY:
                    // The filter header is cast to the registry's filter class; a filter of
                    // another class fails with ClassCastException, which the catch below wraps
                    // with type, registry and agent.
                    preparedObjects = partnerDirectoryTrackedObjectTypeSynchronizationService.preparePartnerDirectoryObjectsForSync(
                        agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case SECURITY_CONTENT:
                    preparedObjects = securityContentTrackedObjectTypeSynchronizationService.prepareSecurityContentObjectsForSync(
                        agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case CLOUD_INTEGRATION:
                    preparedObjects = cpiTrackedObjectTypeSynchronizationService.prepareCpiObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter,
                        packageNameToCpiArtifacts
                    );
                    break;
                case API_MANAGEMENT:
                    preparedObjects = apiManagementTrackedObjectTypeSynchronizationService.prepareApiManagementObjectsForSync(
                        agent, objectType, (ApiManagementTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case API_HUB:
                    // For API Hub the API_PACKAGE type itself is loaded with null package names,
                    // while every other API Hub type is limited to the package names stored in the
                    // run's filter by the package step.
                    Set<String> changedApiPackageNames;
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                    } else {
                        // Unlocked read of the shared result; only the filter set during the
                        // package step is used.
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
                            hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult.getTrackedObjectsSynchronizationFilter()
                            .getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }

                    preparedObjects = apiHubObjectService.prepareApiHubObjectsForSync(agent, objectType, changedApiPackageNames);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            // Copied into an effectively final local so the lambda below can use it.
            int processedObjectsCount = preparedObjects.size();
            // The count replaces, rather than adds to, the type's total on the shared result.
            synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                synchronizationResult -> prepareObjectsResult(
                    objectType, processedObjectsCount, registryType, duplicateProObjectsMap, synchronizationResult
                ),
                5, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );

            return preparedObjects;
        } catch (Exception ex) {
            // The message embeds the exception's string form and the exception is also chained as
            // the cause.
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * PRO-only variant that calls prepareProObjectsForSync with true and two collecting sets, so
     * preparation also reports linked objects and processed external object and SWC ids. These are
     * recorded on the shared result; linked objects not yet processed are queued there and later
     * handed to findSapObjectsForSynchronization by getSapObjectsForSynchronization.
     */
    public List<ObjectVersionsPair> prepareNonSapObjectsForSync(@Header("synchronizationId") String synchronizationId,
                                                                @Header("registry") RegistryType registryType,
                                                                @Header("objectType") TrackedObjectType objectType,
                                                                @Header("agent") Agent agent,
                                                                @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                                @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                                @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively) {
        log.debug("#prepareNonSapObjectsForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, boolean synchronizeAllDependentSapObjectsRecursively): {}, {}, {}, {}, {}, {}, {}",
            synchronizationId, registryType, objectType, agent, updatedAgentObjectTypeToLastChangeDateEntries,
            objectTypeSynchronizationContext, synchronizeAllDependentSapObjectsRecursively
        );
        try {
            // Both sets are filled by prepareProObjectsForSync as a side effect and then merged
            // into the shared result under its lock.
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();
            Set<String> processedExternalObjectAndSwcIds = new HashSet<>();
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, true,
                        linkedObjectsToSynchronize, processedExternalObjectAndSwcIds, synchronizeAllDependentSapObjectsRecursively
                    );
                    int processedObjectsCount = preparedObjects.size();
                    synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        synchronizationResult -> prepareNonSapObjectsResult(
                            objectType, processedObjectsCount, linkedObjectsToSynchronize, processedExternalObjectAndSwcIds,
                            duplicateProObjectsMap, synchronizationResult
                        ),
                        5, TimeUnit.MINUTES,
                        String.format(
                            "Couldn't acquire a lock for synchronization result %s while preparing %s non sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId,
                            objectType.getTitle(),
                            registryType.getTitle(),
                            agent
                        ),
                        String.format(
                            "Interrupted exception occurred while preparing %s non sap objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(),
                            registryType.getTitle(),
                            synchronizationId,
                            agent
                        )
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            return preparedObjects;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Prepares one repository object from the message body for synchronization, in the REPOSITORY
     * registry only. The pair is kept only when the object's changeBy is exactly "sap"; otherwise
     * both versions are cleared and the method returns before touching the shared result, so such
     * objects are neither counted nor marked processed. Failures are logged and rethrown as
     * ApplicationException naming the object.
     */
    public ObjectVersionsPair prepareSapObjectForSync(@Header("synchronizationId") String synchronizationId,
                                                      @Header("registry") RegistryType registryType,
                                                      @Header("objectType") TrackedObjectType objectType,
                                                      @Header("agent") Agent agent,
                                                      @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                      @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping,
                                                      @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively,
                                                      @Body ProObject proObjectToSynchronize) {
        log.debug("#prepareSapObjectForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, Map<String, LinkedHashSet<String>> swcIdsMapping, boolean synchronizeAllDependentSapObjectsRecursively, ProObject proObjectToSynchronize): {}, {}, {}, {}, {}, {}, {}, {}",
            synchronizationId, registryType, objectType, agent, updatedAgentObjectTypeToLastChangeDateEntries, CollectionUtils.size(swcIdsMapping), synchronizeAllDependentSapObjectsRecursively,
            proObjectToSynchronize
        );
        try {
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();
            ObjectVersionsPair preparedObject;
            switch (registryType) {
                case REPOSITORY:
                    preparedObject = proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                        agent, (ESRepositoryObject) proObjectToSynchronize, updatedAgentObjectTypeToLastChangeDateEntries,
                        linkedObjectsToSynchronize, swcIdsMapping, synchronizeAllDependentSapObjectsRecursively
                    );
                    // Only the children found in the linked set of this one object are taken, and
                    // only types listed as child types.
                    if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
                        // for a parent object, its direct child objects among the linked objects are prepared as well
                        Set<ESRepositoryObject> directChildrenOfParentObject = new HashSet<>();
                        for (ProObject linkedObjectToSynchronize : linkedObjectsToSynchronize) {
                            if (TrackedObjectType.getChildObjectTypes().contains(linkedObjectToSynchronize.getObjectType())) {
                                directChildrenOfParentObject.add((ESRepositoryObject) linkedObjectToSynchronize);
                            }
                        }

                        for (ESRepositoryObject childObject : directChildrenOfParentObject) {
                            // The returned pairs are not kept; what the loop contributes is any
                            // further links added to linkedObjectsToSynchronize, which
                            // prepareSapObjectResult then records.
                            proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                                agent,
                                childObject,
                                updatedAgentObjectTypeToLastChangeDateEntries,
                                linkedObjectsToSynchronize,
                                swcIdsMapping,
                                synchronizeAllDependentSapObjectsRecursively
                            );
                        }
                    }

                    // changeBy comes from the new version when present, otherwise from the old
                    // one; with both versions absent it stays null.
                    String changedBy = null;
                    if (preparedObject.getNewVersionObject() != null) {
                        changedBy = preparedObject.getNewVersionObject().getChangeBy();
                    } else if (preparedObject.getOldVersionObject() != null) {
                        changedBy = preparedObject.getOldVersionObject().getChangeBy();
                    }
                    // Exact, case-sensitive comparison: null, "SAP" or any other user name counts
                    // as a non-"sap" change and is cleared.
                    if (!"sap".equals(changedBy)) {
                        //ignore if changed non-sap
                        preparedObject.setNewVersionObject(null);
                        preparedObject.setOldVersionObject(null);
                        return preparedObject;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            // Counts the object only when a version exists, marks its id and SWC id as processed
            // and queues newly linked objects not yet processed, all under the result lock.
            synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                synchronizationResult -> prepareSapObjectResult(
                    objectType, preparedObject, proObjectToSynchronize, linkedObjectsToSynchronize, synchronizationResult
                ),
                5, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s sap object with name %s of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s sap object with name %s of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );

            if (preparedObject.getNewVersionObject() == null && preparedObject.getOldVersionObject() == null) {
                log.info(
                    "Pro object with name {} of {} type wasn't loaded from SAP system and wasn't found in IRT",
                    proObjectToSynchronize.getName(),
                    proObjectToSynchronize.getObjectType()
                );
            }

            return preparedObject;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize sap object with name  %s of type %s in %s registry, agent: %s. Cause: %s",
                proObjectToSynchronize.getName(),
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Only PRO agents get a software-component mapping; other platforms get null, not an empty
     * map.
     */
    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(@Header("agent") Agent agent) {
        log.debug("#querySoftwareVersionComponentsMap(Agent agent): {}", agent);
        Map<String, LinkedHashSet<String>> swcIdsMapping = null;
        if (Platform.PRO.equals(agent.getPlatform())) {
            swcIdsMapping = proTrackedObjectsLinkingService.querySoftwareVersionComponentsMap(agent);
        }
        return swcIdsMapping;
    }

    /**
     * PRO agents only; other platforms get null, not an empty map.
     */
    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(@Header("agent") Agent agent) {
        log.debug("#buildChildIdAndSwcIdToParentObject(Agent agent): {}", agent);
        Map<String, ProObject> childIdAndSwcIdToParentObject = null;

        if (Platform.PRO.equals(agent.getPlatform())) {
            childIdAndSwcIdToParentObject = proTrackedObjectsService.buildChildIdAndSwcIdToParentObject(agent);
        }

        return childIdAndSwcIdToParentObject;
    }

    /**
     * Under the result lock, asks the PRO service which SAP objects to synchronize given the
     * linked objects gathered so far, then empties the result's linked-object set. Prepare steps
     * add to that set under the same lock, so no link can be added between the read and the reset.
     */
    public Set<ProObject> getSapObjectsForSynchronization(@Header("synchronizationId") String synchronizationId,
                                                          @Header("registry") RegistryType registryType,
                                                          @Header("agent") Agent agent,
                                                          @Header("childIdAndSwcIdToParentObject") Map<String, ProObject> childIdAndSwcIdToParentObject,
                                                          @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping) {

        log.debug("#getSapObjectsForSynchronization(String synchronizationId, RegistryType registryType, Agent agent, Map<String, ProObject> childIdAndSwcIdToParentObject, Map<String, LinkedHashSet<String>> swcIdsMapping): {}, {}, {}, {}, {}",
            synchronizationId, registryType, agent, CollectionUtils.size(childIdAndSwcIdToParentObject), CollectionUtils.size(swcIdsMapping));

        Set<ProObject> sapObjectsForSynchronization = new HashSet<>();

        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> collectSapObjectsForSynchronization(
                sapObjectsForSynchronization,
                childIdAndSwcIdToParentObject,
                swcIdsMapping,
                cttSynchronizationResult
            ),
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while getting sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, registryType.getTitle(), agent),
            String.format("Interrupted exception occurred while getting sap objects of %s registry for synchronization %s. Agent: %s",
                registryType.getTitle(), synchronizationId, agent)
        );

        return sapObjectsForSynchronization;
    }

    /**
     * Synchronizes one old/new version pair from the body and stores one or more results in the
     * "cttObjectSynchronizationResults" multimap under "synchronizationId|TYPE". A pair with both
     * versions null returns with nothing stored. CPI and API Management objects also synchronize
     * their resources or inner objects, producing extra results. Any exception becomes a failed
     * result for the object, plus failed resource results for iFlows, so one bad object does not
     * stop its type.
     */
    public void syncObjectVersion(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("git") Git git,
        @Header("productLicense") ProductLicense productLicense,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        @Header("currentArtifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
        @Body ObjectVersionsPair newAndOldObjectState
    ) {
        log.debug("syncObjectVersion: agent: {}, registry type: {}, object type: {}, pair: {}",
            agent.getSystemId(), registryType, objectType, newAndOldObjectState);
        boolean batchMode = true;

        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();
        if (newVersionObject == null && oldVersionObject == null) {
            return;
        }
        // Elapsed time is measured around the whole pair, resources included, and later set on
        // every result stored under the requested type.
        long startTime = System.nanoTime();
        // Keyed by type because PRO synchronization can return results for several types; the
        // other registries put all their results under the requested type.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> cttObjectSynchronizationResultsMap = new HashMap<>();
        try {
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // PRO synchronization receives the whole shared result, read without a lock,
                    // plus the per-type context and license.
                    cttObjectSynchronizationResultsMap.putAll(
                        proTrackedObjectSynchronizationService.syncProObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            objectTypeSynchronizationContext,
                            productLicense
                        )
                    );
                    break;
                case PI_TPM:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            piTpmObjectService.syncTpmObject(agent, newAndOldObjectState, productLicense)
                        )
                    );
                    break;
                case CLOUD_TPM:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            cloudTpmTrackedObjectSynchronizationService.syncTpmObject(newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true)
                        )
                    );
                    break;
                case PARTNER_DIRECTORY:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            partnerDirectoryTrackedObjectSynchronizationService.syncPartnerDirectoryObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true
                            )
                        )
                    );
                    break;
                case SECURITY_CONTENT:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            securityContentTrackedObjectSynchronizationService.syncSecurityContentObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true
                            )
                        )
                    );
                    break;
                case CLOUD_INTEGRATION: {
                    // Holder through which syncCpiObject hands the loaded artifact to the resource
                    // synchronization below.
                    Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder = new Wrapper<>();

                    // Unlocked read of the shared result; its forcing flag, tagging rules and Git
                    // initialization flag are used below.
                    IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance
                        .getMap("cttAgentSynchronizationResults");
                    CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(
                        cpiTrackedObjectSynchronizationService.syncCpiObject(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedArtifactResultHolder,
                            productLicense,
                            integrationRuntimeArtifacts
                        )
                    );
                    // Worked case: an unchanged object in a non-forced run gives
                    // needToSynchronizeResources false and needToAddToExistedTrackedObjects true,
                    // and a changed object gives true and false; a forced run synchronizes
                    // resources even when the object is unchanged.
                    if (TrackedObjectType.getCpiObjectWithResourcesTypes().contains(objectType)) {
                        boolean needToAddToExistedTrackedObjects = cttObjectSynchronizationResults.get(0).isVersionsAreEqual();
                        boolean needToSynchronizeResources = !cttObjectSynchronizationResults.get(0).isVersionsAreEqual() ||
                            synchronizationResult.isSynchronizeTrackedObjectsForcibly();
                        cttObjectSynchronizationResults.addAll(
                            cpiResourcesSynchronizationService.prepareAndSyncExternalConfigurationAndResources(
                                agent,
                                registryType,
                                objectType,
                                newAndOldObjectState,
                                productLicense,
                                loadedArtifactResultHolder,
                                artifactReferencesThatShouldBeSynchronized,
                                needToSynchronizeResources,
                                needToAddToExistedTrackedObjects,
                                true
                            )
                        );
                    } else {
                        // Types without resources go through restoreObjectIfNeeded with the same
                        // old and new versions instead.
                        cpiTrackedObjectSynchronizationService
                            .restoreObjectIfNeeded(oldVersionObject, newVersionObject, true);
                    }

                    // Tagging rules are evaluated only for created or updated objects of types the
                    // platform supports for tagging, against the rules cached on the result at
                    // initialization.
                    if (shouldEvaluateTaggingRulesForCpiMainObject(newAndOldObjectState, objectType, agent.getPlatform())) {
                        taggingService.evaluateTrackedObjectWithTaggingRules(newAndOldObjectState.getNewVersionObject(),
                            synchronizationResult.getTaggingRules(), true);
                    }
                    // Adds the non-failed resource results to the totals of their resource types
                    // under the lock; the main type's total was already set during preparation.
                    processCpiSynchronizationResult(agent, registryType, objectType, synchronizationId, cttObjectSynchronizationResults);

                    // Documentation is built only with a Git handle, when enabled on the agent,
                    // for CPI_IFLOW pairs of an allowed change type or when the run initializes
                    // the repository.
                    buildIFlowDocumentationIfNecessary(
                        cttSynchronizationResultMap,
                        synchronizationResult,
                        synchronizationId,
                        agent,
                        git,
                        newAndOldObjectState,
                        objectType,
                        true
                    );
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );
                    break;
                }
                case API_MANAGEMENT: {
                    // Filled by syncApiManagementObjects with the loaded proxy, which is reused
                    // below to prepare the proxy's inner objects.
                    Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder = new Wrapper<>();
                    CttObjectSynchronizationResult apiManagementSynchronizationResult =
                        apiManagementTrackedObjectSynchronizationService.syncApiManagementObjects(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedApiProxyResultHolder,
                            productLicense
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>(
                        Collections.singletonList(apiManagementSynchronizationResult)
                    );
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );

                    boolean needToAddToExistedTrackedObjects = apiManagementSynchronizationResult.isVersionsAreEqual();
                    List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();
                    // Inner objects are prepared and synchronized again only for an API_PROXY
                    // whose versions differ; for an unchanged proxy, the existing inner objects of
                    // its latest version are appended as results instead.
                    if (TrackedObjectType.API_PROXY.equals(objectType)) {
                        if (!cttObjectSynchronizationResults.get(0).isVersionsAreEqual()) {

                            LoadedApiManagementObjectResult loadedApiProxyResult = loadedApiProxyResultHolder.getItem();
                            ApiProxyModel apiProxyModel = null;
                            // The loaded model is passed on only when it is an ApiProxyModel;
                            // otherwise null is passed to the preparation.
                            if (loadedApiProxyResult != null && loadedApiProxyResult.getApiManagementObjectModel() instanceof ApiProxyModel) {
                                apiProxyModel = (ApiProxyModel) loadedApiProxyResult.getApiManagementObjectModel();
                            }

                            // Preparation failures are collected in failedSynchronizationResults
                            // rather than thrown, and are appended after the counts below.
                            List<ObjectVersionsPair> preparedApiProxyInnerObject = apiManagementTrackedObjectTypeSynchronizationService.prepareApiProxyInnerObjectsForSync(
                                agent,
                                newAndOldObjectState,
                                apiProxyModel,
                                failedSynchronizationResults
                            );

                            // clear unnecessary memory
                            loadedApiProxyResultHolder.setItem(null);

                            List<String> insertedResourceIds = new ArrayList<>();
                            List<String> existedResourceIds = new ArrayList<>();
                            // Each inner object is synchronized on its own; the ids of inserted
                            // and already existing resources are gathered for the linking call
                            // that follows.
                            syncApiProxyInnerObjects(
                                agent,
                                registryType,
                                cttObjectSynchronizationResults,
                                preparedApiProxyInnerObject,
                                insertedResourceIds,
                                existedResourceIds,
                                productLicense
                            );

                            // Links the proxy with the inner objects whose ids were gathered
                            // during synchronization.
                            apiManagementTrackedObjectSynchronizationService.addLinksBetweenApiProxyAndChildren(newAndOldObjectState,
                                needToAddToExistedTrackedObjects,
                                insertedResourceIds,
                                existedResourceIds);
                        } else {
                            List<TrackedObject> existentInnerTrackedObjectsForLatestApiProxyVersion =
                                apiManagementObjectsService.getInnerTrackedObjectsForApiProxy(agent, oldVersionObject, true);
                            existentInnerTrackedObjectsForLatestApiProxyVersion.forEach(existentInnerTrackedObject ->
                                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                                    existentInnerTrackedObject.getId(),
                                    null,
                                    existentInnerTrackedObject.getName(),
                                    existentInnerTrackedObject.getObjectType(),
                                    existentInnerTrackedObject.getGroupId(),
                                    false,
                                    true,
                                    false
                                ))
                            );

                        }
                    }

                    // The grouping is built before failed results are appended, so
                    // addApiManagementResourceCounts only sees results that were produced by
                    // synchronization.
                    Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsForApiProxiesMap =
                        Utils.buildMultiValueMapFromList(
                            cttObjectSynchronizationResults,
                            CttObjectSynchronizationResult::getObjectType,
                            CttObjectSynchronizationResult::getSelf
                        );

                    // Adds the number of results per API Management resource type to that type's
                    // total under the lock.
                    synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> addApiManagementResourceCounts(objectTypeToSyncResultsForApiProxiesMap, cttSynchronizationResult),
                        5, TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                        String.format("Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                    );

                    // Failed preparation results are stored with the others, so aggregation
                    // reports them as failures, but they were not part of the totals added above.
                    cttObjectSynchronizationResults.addAll(failedSynchronizationResults);

                    break;
                }
                case API_HUB: {
                    Set<String> changedApiPackageNames;
                    // For an API_PACKAGE pair that is not unchanged, the package name is written
                    // into the run's API Hub filter under lock and the package is synchronized
                    // with null names; the other API Hub types read the stored names back from the
                    // filter.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                        synchronizationProcessManager.processSynchronizationResult(
                            synchronizationId,
                            cttSynchronizationResult -> setApiPackageNameFromVersion(newAndOldObjectState, newVersionObject, oldVersionObject, cttSynchronizationResult),
                            5, TimeUnit.MINUTES,
                            String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                            String.format("Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                        );
                    } else {
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance
                            .getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult
                            .getTrackedObjectsSynchronizationFilter()
                            .getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }

                    // Synchronized with the package names determined above; a single result is
                    // stored under the requested type.
                    CttObjectSynchronizationResult cpiObjectSynchronizationResult =
                        apiHubObjectService.syncApiHubObject(
                            agent,
                            newAndOldObjectState,
                            productLicense,
                            changedApiPackageNames
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(cpiObjectSynchronizationResult);
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
        } catch (Exception ex) {
            log.error("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: ",
                newVersionObject, oldVersionObject, registryType.getTitle(), agent, ex);
            // Name and group come from the old version when present, else from the new one; the
            // early return at the top ensures at least one exists.
            String name;
            String groupId;
            if (oldVersionObject != null) {
                name = oldVersionObject.getName();
                groupId = oldVersionObject.getGroupId();
            } else {
                name = newVersionObject.getName();
                groupId = newVersionObject.getGroupId();
            }
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
            // The failed result carries both version ids where present and the root-cause message
            // of the exception for reporting.
            cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                newVersionObject != null ? newVersionObject.getId() : null,
                oldVersionObject != null ? oldVersionObject.getId() : null,
                name,
                objectType,
                groupId,
                oldVersionObject == null,
                false,
                true,
                ExceptionUtils.getRootCauseMessage(ex)
            ));

            // A failed iFlow also gets failed results for its resources from the CPI service.
            if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
                cttObjectSynchronizationResults.addAll(
                    cpiTrackedObjectSynchronizationService.createFailedSynchronizationResultsForIFlowResources(agent, newAndOldObjectState, ex)
                );
            }
            cttObjectSynchronizationResultsMap.put(
                objectType,
                cttObjectSynchronizationResults
            );
        }
        // Elapsed nanoseconds for the whole pair, for example 250000000 for a quarter second, set
        // on each result stored under the requested type.
        long processingTime = System.nanoTime() - startTime;
        for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResultsMap.get(objectType)) {
            cttObjectSynchronizationResult.setProcessingTime(processingTime);
        }
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMultiMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        for (Map.Entry<TrackedObjectType, List<CttObjectSynchronizationResult>> entry : cttObjectSynchronizationResultsMap.entrySet()) {
            TrackedObjectType trackedObjectType = entry.getKey();
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = entry.getValue();
            for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResults) {
                // The multimap keeps every result under its key; aggregateProcessedObjects reads
                // them back and the merge step removes the key afterwards.
                cttObjectSynchronizationResultsMultiMap.put(
                    buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, trackedObjectType),
                    cttObjectSynchronizationResult
                );
            }
        }
    }

    /**
     * For CPI agents with a filter, asks the CPI service which further types the referenced
     * artifacts require; the service also updates the filter. Types without an item yet are added
     * to the shared result under lock and the list is returned. Other platforms, or a null filter,
     * get an empty list. Failures are rethrown as ApplicationException.
     */
    public List<TrackedObjectType> getObjectTypesWithShouldBeSynchronizedAdditionally(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent,
            @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap
    ) {
        log.debug("#getObjectTypesWithShouldBeSynchronizedAdditionally(" +
                "String synchronizationId, " +
                "Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized, " +
                "TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter): {}, {}, {}", synchronizationId, artifactReferencesThatShouldBeSynchronized, trackedObjectsSynchronizationFilter);
        try {
            if (Platform.CPI.equals(agent.getPlatform()) && trackedObjectsSynchronizationFilter != null) {
                List<TrackedObjectType> objectTypesWithShouldBeSynchronizedAdditionally = cpiTrackedObjectSynchronizationService
                        .getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                                objectTypeToAlreadySynchronizedObjectNamesMap,
                                artifactReferencesThatShouldBeSynchronized,
                                (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                        );
                synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> addObjectTypesToSynchronize(objectTypesWithShouldBeSynchronizedAdditionally, cttSynchronizationResult),
                        5L,
                        TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while adding resource object types. Time elapsed. Agent: %s", synchronizationId, agent),
                        String.format("Interrupted exception occurred while adding resource object types for synchronization result %s. Agent: %s", synchronizationId, agent)
                );
                return objectTypesWithShouldBeSynchronizedAdditionally;
            } else {
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            String errorMessage = String.format("Couldn't determine object types which should be additionally synchronize for %s platform, agent: %s. Cause: %s", agent.getPlatform(), agent, ex);
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * After an iFlow step, adds the artifact references in the message body, read as a Set, into
     * the header set in place; the header must be a mutable set. Bodies produced for other types
     * are ignored.
     */
    public void updateArtifactReferencesThatShouldBeSynchronizedHeader(
            @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            @Header("objectType") TrackedObjectType objectType,
            Exchange exchange
    ) {
        if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            artifactReferencesThatShouldBeSynchronized.addAll(exchange.getIn().getBody(Set.class));
        }
    }

    public boolean isItNeededToSynchronizePackages(
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap
    ) {
        // True when the filter names a package not yet synchronized in this run. Example: filter
        // names {A, B} and already synchronized {A} leave {B}, so packages are synchronized again.
        return !SetUtils.difference(
                trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE),
                objectTypeToAlreadySynchronizedObjectNamesMap.get(TrackedObjectType.PACKAGE)
        ).isEmpty();
    }

    /**
     * Turns the raw results stored for one type into result items, one per object type found under
     * the key, so resource results stored under their owner's key land in their own items. Each
     * item starts from the shared result's item for that type and gathers new, updated, deleted
     * and failed counts, download statistics and timings. For a parent type the child type's items
     * are computed recursively and appended. The items are written back later by the merge step.
     */
    public List<CttSynchronizationResultItem> aggregateProcessedObjects(@Header("synchronizationId") String synchronizationId, @Header("objectType") TrackedObjectType objectType) {
        log.debug("#aggregateProcessedObjects(String synchronizationId, TrackedObjectType objectType) : {}, {}", synchronizationId, objectType);
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        Collection<CttObjectSynchronizationResult> cttObjectSynchronizationResultsOfCurrentType = cttObjectSynchronizationResultsMap.get(
                buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType)
        );

        // Unlocked read; the items taken from it are changed here and merged back under the lock
        // later.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
        Map<TrackedObjectType, CttSynchronizationResultItem> objectTypeToCttSynchronizationResultItemMap = new HashMap<>();
        cttObjectSynchronizationResultsOfCurrentType.forEach(cttObjectSynchronizationResult -> {
            if (!objectTypeToCttSynchronizationResultItemMap.containsKey(cttObjectSynchronizationResult.getObjectType())) {
                objectTypeToCttSynchronizationResultItemMap.put(
                        cttObjectSynchronizationResult.getObjectType(),
                        synchronizationResult.getObjectInfoByObjectType(cttObjectSynchronizationResult.getObjectType())
                );
            }
            CttSynchronizationResultItem synchronizationResultItem = objectTypeToCttSynchronizationResultItemMap.get(cttObjectSynchronizationResult.getObjectType());
            // Classification: a first version increments new and new versions, a deletion
            // increments deleted versions, an existing object increments new versions only when
            // its versions differ, and a failure counts only as a failure.
            if (cttObjectSynchronizationResult.isSynchronizationFailed()) {
                synchronizationResultItem.incFailedObjectSynchronizations();
                synchronizationResultItem.addFailedObject(cttObjectSynchronizationResult);
            } else {
                if (cttObjectSynchronizationResult.isFirstVersion()) {
                    synchronizationResultItem.incNewVersions();
                    synchronizationResultItem.incNew();
                } else if (cttObjectSynchronizationResult.isDeleted()) {
                    synchronizationResultItem.incDeletedVersions();
                } else {
                    if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                        synchronizationResultItem.incNewVersions();
                    }
                }
            }

            // Group ids are gathered for every result, failed or not.
            synchronizationResultItem.getProcessedGroupIds().add(cttObjectSynchronizationResult.getGroupId());

            if (!cttObjectSynchronizationResult.isSynchronizationFailed()) {
                // Only results with a positive download time count as downloads. Example:
                // downloads of 100 and 300 give count 2, total 400, average 200 by integer
                // division and maximum 300.
                if (cttObjectSynchronizationResult.getDownloadTime() > 0) {
                    synchronizationResultItem.setDownloadCount(synchronizationResultItem.getDownloadCount() + 1);
                    synchronizationResultItem.setDownloadedDataSize(synchronizationResultItem.getDownloadedDataSize() + cttObjectSynchronizationResult.getDownloadedPayloadSize());
                    synchronizationResultItem.setTotalDownloadTime(synchronizationResultItem.getTotalDownloadTime() + cttObjectSynchronizationResult.getDownloadTime());
                    synchronizationResultItem.setAverageDownloadTime(
                            Long.valueOf(synchronizationResultItem.getTotalDownloadTime() / synchronizationResultItem.getDownloadCount())
                    );
                    if (cttObjectSynchronizationResult.getDownloadTime() > synchronizationResultItem.getMaxDownloadTime()) {
                        synchronizationResultItem.setMaxDownloadTime(cttObjectSynchronizationResult.getDownloadTime());
                    }
                }

                // Created ids, deleted ids and (parent id, id) pairs for updated objects are used
                // later, for example by channel linking and the file-transport import check.
                synchronizationResultItem.incProcessed();
                if (cttObjectSynchronizationResult.isFirstVersion()) {
                    synchronizationResultItem.getCreatedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (cttObjectSynchronizationResult.isDeleted()) {
                    synchronizationResultItem.getDeletedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                    synchronizationResultItem.getUpdatedObjectIds().add(new ImmutablePair<>(cttObjectSynchronizationResult.getParentTrackedObjectId(), cttObjectSynchronizationResult.getTrackedObjectId()));
                }
            }
            // The average is elapsed time since the run started divided by objects processed so
            // far, not the mean of per-object times; 10 seconds with 5 processed objects gives 2
            // seconds, in nanoseconds.
            synchronizationResultItem.setTotalProcessedObjects(synchronizationResultItem.getTotalProcessedObjects() + 1);
            synchronizationResultItem.setAverageObjectProcessingTime((System.nanoTime() - synchronizationResult.getStartTime()) / synchronizationResultItem.getTotalProcessedObjects());
            if (cttObjectSynchronizationResult.getProcessingTime() > synchronizationResultItem.getMaxObjectProcessingTime()) {
                synchronizationResultItem.setMaxObjectProcessingTime(cttObjectSynchronizationResult.getProcessingTime());
            }

            // For child types the total is set to the processed count after each result.
            if (TrackedObjectType.getChildObjectTypes().contains(objectType)) {
                synchronizationResultItem.setCountTotal(synchronizationResultItem.getCountProcessed());
            }
        });
        List<CttSynchronizationResultItem> cttSynchronizationResultItems = new ArrayList<>(objectTypeToCttSynchronizationResultItemMap.values());
        // Recursion ends at a type without a child type; the child's results are read from the
        // child type's own key.
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(objectType);
        if (childObjectType != null) {
            log.debug("Call aggregateProcessedObjects recursively for {}", childObjectType);
            cttSynchronizationResultItems.addAll(aggregateProcessedObjects(synchronizationId, childObjectType));
        }
        return cttSynchronizationResultItems;
    }

    /**
     * PRO only. When channels were created or got new versions in this run, each name link on
     * those channels that matches the name of a non-deleted business system is marked as a SYSTEM
     * link, and only channels with such a match are written. Returns early when there are no new
     * channels or no business systems.
     */
    public void initObjectNameLinksBetweenChannelsAndSystems(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#initObjectNameLinksBetweenChannelsAndSystems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        CttSynchronizationResultItem channelObjectsInfo = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL);
        // && binds tighter than ||: returns when no channel item exists, or when it has neither
        // new objects nor new versions.
        if (channelObjectsInfo == null || channelObjectsInfo.getCountNew() == 0 && channelObjectsInfo.getCountNewVersions() == 0) {
            return;
        }

        TrackedObjectSearchCriteria businessSystemsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        businessSystemsSearchCriteria.setAgentId(agent.getId());
        businessSystemsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SYSTEM));
        businessSystemsSearchCriteria.setIsDeleted(false);
        // Systems are keyed by name because channels refer to them by name only.
        Map<String, TrackedObject> businessSystems = Utils.buildMapFromList(
                trackedObjectDao.searchByCriteria(businessSystemsSearchCriteria, true),
                TrackedObject::getName,
                TrackedObject::getSelf
        );
        if (MapUtils.isEmpty(businessSystems)) {
            return;
        }

        List<String> newOrUpdatedChannelIds = new ArrayList<>();
        newOrUpdatedChannelIds.addAll(channelObjectsInfo.getCreatedObjectIds());
        // Updated channels are taken from the right element of each pair, the tracked object id
        // recorded by aggregateProcessedObjects.
        newOrUpdatedChannelIds.addAll(Utils.getValuesList(channelObjectsInfo.getUpdatedObjectIds(), Pair::getRight));

        TrackedObjectSearchCriteria newOrUpdatedChannelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        newOrUpdatedChannelsSearchCriteria.setAgentId(agent.getId());
        newOrUpdatedChannelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
        newOrUpdatedChannelsSearchCriteria.setTrackedObjectIds(newOrUpdatedChannelIds);
        newOrUpdatedChannelsSearchCriteria.setIsDeleted(false);
        List<TrackedObject> newOrUpdatedChannels = trackedObjectDao.searchByCriteria(newOrUpdatedChannelsSearchCriteria, true);
        for (TrackedObject newOrUpdatedChannel : newOrUpdatedChannels) {
            // Channels without name links are skipped without a write.
            if (CollectionUtils.isEmpty(newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                continue;
            }

            boolean updated = false;
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                if (businessSystems.containsKey(linkedTrackedObjectName.getName())) {
                    linkedTrackedObjectName.setObjectType(TrackedObjectType.SYSTEM);
                    updated = true;
                }
            }
            if (updated) {
                newOrUpdatedChannel.serializeAdditionalData();
                batchTrackedObjectMapper.update(newOrUpdatedChannel);
            }
        }
    }

    /**
     * PRO only. For latest-version child objects without a payload id, copies the payload id from
     * a linked parent of the matching kind: operations from service interfaces, external messages
     * from external definitions, archive programs from imported archives and RFC messages from
     * function modules. Parents are found through the stored child-to-parent links.
     */
    public void linksChildObjectsWithPayloads(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#linksChildObjectsWithPayloads(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        boolean batchMode = true;
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        List<TrackedObject> operations = new ArrayList<>();
        List<TrackedObject> externalMessages = new ArrayList<>();
        List<TrackedObject> archivePrograms = new ArrayList<>();
        List<TrackedObject> rfcMessages = new ArrayList<>();

        List<TrackedObject> serviceInterfaces = new ArrayList<>();
        List<TrackedObject> externalDefinitions = new ArrayList<>();
        List<TrackedObject> importedArchives = new ArrayList<>();
        List<TrackedObject> functionModules = new ArrayList<>();

        TrackedObjectSearchCriteria childObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        childObjectsSearchCriteria.setAgentId(agent.getId());
        childObjectsSearchCriteria.setIsLastObjects(true);
        childObjectsSearchCriteria.setHasNullPayloadId(true);
        childObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> childObjectsWithoutInitializedPayloadId = trackedObjectDao.searchByCriteria(childObjectsSearchCriteria, true);
        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            // Child types other than these four fall through the switch without a default branch
            // and are not updated.
            switch (childObject.getObjectType()) {
                case OPERATION:
                    operations.add(childObject);
                    break;
                case EXTERNAL_MESSAGE:
                    externalMessages.add(childObject);
                    break;
                case ARCHIVE_PROGRAM:
                    archivePrograms.add(childObject);
                    break;
                case RFC_MESSAGE:
                    rfcMessages.add(childObject);
                    break;
            }
        }

        // Groups link rows by child id; links (c1,p1), (c1,p2), (c2,p3) become {c1: [p1, p2], c2:
        // [p3]}.
        Map<String, List<String>> childObjectIdToParentObjectIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                        childObjectsWithoutInitializedPayloadId.stream().map(AbstractEntity::getId).collect(Collectors.toList()), true)
                .stream()
                .collect(Collectors.groupingBy(
                        TrackedObjectToTrackedObjectLink::getChildId,
                        Collectors.mapping(TrackedObjectToTrackedObjectLink::getParentId, Collectors.toList()))
                );

        Set<String> allParentIds = new HashSet<>();
        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            if (childObjectIdToParentObjectIds.containsKey(childObject.getId())) {
                List<String> parentIds = childObjectIdToParentObjectIds.get(childObject.getId());
                // Parent ids are set on the child object, where updatePayloadIds reads them;
                // children without links keep whatever parent ids they already had.
                childObject.setParentObjectIds(parentIds);
                allParentIds.addAll(parentIds);
            }
        }

        TrackedObjectSearchCriteria parentObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        parentObjectsSearchCriteria.setAgentId(agent.getId());
        parentObjectsSearchCriteria.setIsLastObjects(true);
        parentObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getParentObjectTypes());
        // Parents must also be latest versions of parent types; link targets outside that set are
        // not matched.
        parentObjectsSearchCriteria.setTrackedObjectIds(new ArrayList<>(allParentIds));
        List<TrackedObject> parentObjects = trackedObjectDao.searchByCriteria(parentObjectsSearchCriteria, true);

        for (TrackedObject parentObject : parentObjects) {
            switch (parentObject.getObjectType()) {
                case SERVICE_INTERFACE:
                    serviceInterfaces.add(parentObject);
                    break;
                case EXTERNAL_DEFINITION:
                    externalDefinitions.add(parentObject);
                    break;
                case IMPORTED_ARCHIVE:
                    importedArchives.add(parentObject);
                    break;
                case FUNCTION_MODULE:
                    functionModules.add(parentObject);
                    break;
            }
        }

        // Each call pairs one child kind with its parent kind; updatePayloadIds limits every child
        // to its own linked parents.
        updatePayloadIds(operations, serviceInterfaces, batchMode);
        updatePayloadIds(externalMessages, externalDefinitions, batchMode);
        updatePayloadIds(archivePrograms, importedArchives, batchMode);
        updatePayloadIds(rfcMessages, functionModules, batchMode);
    }

    public void updateSettingsIrtGradleFileInGitRepository(
            @Header("synchronizationId") String synchronizationId,
            @Header("git") Git git,
            @Header("agent") Agent agent,
            @Header("synchronizedRegistries") Set<RegistryType> registryTypes
    ) {
        // Runs for CPI agents only, with a Git handle and with the Cloud Integration registry in
        // the run; an IO failure becomes a warning on the result and is rethrown only with
        // suppression off.
        if (Platform.CPI.equals(agent.getPlatform()) && git != null && checkIfRegistryTypeIncludesCloudIntegration(registryTypes)) {
            try {
                cpiTrackedObjectSynchronizationService.updateSettingsIrtGradleFileInGitRepository(synchronizationId, git, agent);
            } catch (IOException ex) {
                String errorMessage = "Can't add/update gradle settings file in repository:";
                log.error(errorMessage, ex);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
                if (!gitSuppressErrorsDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                }
            }
        }
    }
    
    /**
     * Method, which pushes actual code state to Git repository.
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void pushChangesToGit(@Header("synchronizationId") String synchronizationId,
                                 @Header("git") Git git,
                                 @Header("agent") Agent agent) {
        if (!Platform.CPI.equals(agent.getPlatform()) && !Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            return;
        }
        try {
            if (git == null) {
                return;
            }
            // Each file is overwritten from its template only when the agent enables it, and is
            // staged before the status check, so the copy itself can count as a change.
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateBuildGradleAutomatically(), "build-irt.gradle", "build.gradle");
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateSettingsGradleAutomatically(), "settings-irt.gradle", "settings.gradle");
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateGitIgnoreAutomatically(), ".gitignore-irt", ".gitignore");
            // JGit's uncommitted changes cover added, changed, removed, missing, modified and
            // conflicting paths, not untracked files; with none, no commit is made.
            Set<String> uncommittedChanges = git.status().call().getUncommittedChanges();
            if (uncommittedChanges.isEmpty()) {
                log.debug("there is no uncommitted changes");
                return;
            }
            IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
            String commitMessage;
            // A run that initializes the repository uses a fixed message; otherwise the message
            // lists changed objects derived from the changed paths.
            if (synchronizationResult.isInitializeGitRepository()) {
                commitMessage = "Initialize or update Git repository";
            } else {
                Set<String> changedObjects = new HashSet<>();
                if (Platform.CPI.equals(agent.getPlatform())) {
                    for (String uncommittedFileName : uncommittedChanges) {
                        // CPI paths with at least two slashes contribute the text between the
                        // first two slashes; "packages/Orders/iflow.xml" gives "Orders".
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            changedObjects.add(StringUtils.substringBetween(uncommittedFileName, "/", "/"));
                        }
                    }
                } else {
                    for (String uncommittedFileName : uncommittedChanges) {
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            // API Management paths contribute their first segment;
                            // "ProxyA/policies/p.xml" gives "ProxyA". Paths with fewer than two
                            // slashes are left out of the message on both platforms.
                            changedObjects.add(StringUtils.substringBefore(uncommittedFileName, "/"));
                        }
                    }
                }
                // Names are joined with a comma and newline in HashSet order, so duplicates from
                // several files of one object appear once.
                commitMessage = String.format("The following objects were updated: %s", StringUtils.join(changedObjects, ",\n"));
            }
            gitIntegrationService.commitAndPush(git, agent, commitMessage);
        } catch (Exception ex) {
            String errorMessage = "Can't push changes to git:";
            log.error(errorMessage, ex);
            synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException(errorMessage, ex);
            }
        }
    }
            
    /**
     * Method, that enriches some data in synchronization result.
     *
     * @param synchronizationId                          - id of current synchronization
     * @param agent                                      - current agent
     * @param updatedAgentObjectTypeToLastChangeDateEntries - map of tracked object type to last change date
     */
    public void enrichSyncResult(@Header("synchronizationId") String synchronizationId,
                                 @Header("agent") Agent agent,
                                 @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries) {
        log.debug("#enrichSyncResult(String synchronizationId, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries): {}, {}, {}", synchronizationId, agent, updatedAgentObjectTypeToLastChangeDateEntries);
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        // Sums countTotal over all items read without the lock, then writes the sum and the
        // last-change-date entries onto the result under the lock.
        int countOfAllActiveObjects = 0;
        for (CttSynchronizationResultItem cttSynchronizationResultItem : synchronizationResult.getObjectsInfo().values()) {
            countOfAllActiveObjects += cttSynchronizationResultItem.getCountTotal();
        }
        int countOfAllActiveObjectsConst = countOfAllActiveObjects;
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            result -> enrichSynchronizationResultCounts(countOfAllActiveObjectsConst, updatedAgentObjectTypeToLastChangeDateEntries, result),
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while enriching result. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while enriching synchronization result %s. Agent: %s", synchronizationId, agent)
        );
    }
            
    /**
     * Method for checking of not synchronized transport items on platforms
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void checkNotSynchronizedTransportItems(@Header("synchronizationId") String synchronizationId,
                                                   @Header("agent") Agent agent) {
        log.debug("#checkNotSynchronizedTransportItems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // Transport items of this agent that still lack a tracked object id are the ones matched
        // in this step.
        List<TransportItem> notSynchronizedTransportItems = batchTransportMapper.getTransportItemsNotHavingTrackedObjectIdByAgentId(agent.getId());
        if (CollectionUtils.isEmpty(notSynchronizedTransportItems)) {
            log.debug("Not synchronized transport items were not found for agent {}", agent.getSystemId());
            return;
        }

        // Each target item points to its source item, whose tracked object supplies the object
        // type used to narrow the search. Example: target t1, source s1, tracked object o1 of type
        // SCENARIO makes t1 searched as a SCENARIO.
        Map<String, String> targetTransportItemToSourceTransportItemMap = Utils.buildMapFromList(notSynchronizedTransportItems, AbstractEntity::getId, TransportItem::getSourceTransportItemId);

        Set<String> sourceTransportItemIds = new HashSet<>(targetTransportItemToSourceTransportItemMap.values());
        List<TransportItem> sourceTransportItems = transportDao.getTransportItemsByIds(new ArrayList<>(sourceTransportItemIds), true);
        Map<String, String> sourceTransportItemIdToTrackedObjectIdMap = Utils.buildMapFromList(sourceTransportItems, AbstractEntity::getId, TransportItem::getTrackedObjectId);

        Set<String> trackedObjectIds = new HashSet<>(sourceTransportItemIdToTrackedObjectIdMap.values());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildMapFromList(trackedObjects, AbstractEntity::getId, TrackedObject::getSelf);

        for (TransportItem notSynchronizedTransportItem : notSynchronizedTransportItems) {
            try {
                
                // The type stays null when the source item or its tracked object is not found; the
                // search then runs without a type restriction.
                TrackedObjectType trackedObjectType = null;
                if (sourceTransportItemIdToTrackedObjectIdMap.containsKey(notSynchronizedTransportItem.getSourceTransportItemId()) &&
                        idToTrackedObjectMap.containsKey(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId()))) {
                    trackedObjectType = idToTrackedObjectMap.get(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId())).getObjectType();
                }
                // Items with external transport management are matched through their transport;
                // others by modification date, which can itself fall back to the transport for
                // such items.
                if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                    tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
                } else {
                    tryToFindRelatedObjectUsingObjectModificationDate(agent, notSynchronizedTransportItem, trackedObjectType, true);
                }
                // The item is written whatever the outcome; a failure for one item becomes a
                // warning on the result and the loop continues with the next item.
                batchTransportMapper.updateTransportItem(notSynchronizedTransportItem);
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "Error occurred while processing not synchronized transport item %s (agent: %s): %s",
                    notSynchronizedTransportItem, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }
            
    /**
     * Method for checking of not synchronized shared resources on CPI
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void checkNotSynchronizedSharedResources(@Header("synchronizationId") String synchronizationId,
                                                    @Header("agent") Agent agent,
                                                    @Header("productLicense") ProductLicense productLicense) {
        log.debug("#checkNotSynchronizedSharedResources(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkNotSynchronizedSharedResources is relevant only for CPI objects");
            return;
        }
        // Shared resources of this agent selected for synchronization are each synchronized on
        // their own; a failure for one becomes a warning and the others still run.
        Set<TrackedObject> notSynchronizedSharedResources = batchTrackedObjectMapper.selectSharedResourceForSynchronization(
            agent.getOrganizationId(), agent.getId(), TrackedObjectType.getCpiSharedResourceTypes());
        if (CollectionUtils.isEmpty(notSynchronizedSharedResources)) {
            log.debug("Not synchronized shared resources were not found for agent {}", agent.getSystemId());
            return;
        }
        for (TrackedObject sharedResource : notSynchronizedSharedResources) {
            try {
                cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, true);
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "Error occurred while processing not synchronized shared resource %s (agent: %s): %s",
                    sharedResource, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }
            
    public void checkAndUpdateDistributionConfigurations(@Header("synchronizationId") String synchronizationId,
                                                         @Header("agent") Agent agent,
                                                         @Header("dontUpdateCpiIFlowDistributionConfigurationAutomatically") boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically) {
        log.debug("#checkAndUpdateDistributionConfigurations(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkAndUpdateDistributionConfigurations is relevant only for CPI objects");
            return;
        }
        boolean batchMode = true;
        // The service checks the distribution configurations and decides, using the header flag,
        // whether to update them automatically; it returns the target iFlow entries to update.
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateTargetIFlowsRequest =
            cpiIFlowDistributionConfigManagementService.checkAndUpdateDistributionConfigurations(agent, dontUpdateCpiIFlowDistributionConfigurationAutomatically, batchMode);
        if (CollectionUtils.isNotEmpty(updateTargetIFlowsRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries())) {
            String requestId = UUID.randomUUID().toString();
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", agent.getId());
            headers.put("organizationId", agent.getOrganizationId());
            headers.put("requestId", requestId);
            headers.put("needInitialSynchronization", false);
            // Sent InOnly to the update route with a fresh request id and
            // needInitialSynchronization false, so this step does not wait for the update to run.
            producerTemplate.sendBodyAndHeaders("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint", ExchangePattern.InOnly, updateTargetIFlowsRequest, headers);
        }
    }
            
    /**
     * Dispatches link building by platform, reading the shared result without a lock. For CPI,
     * main objects are linked unless the run covered only TPM, only partner directory or only
     * security content; TPM, partner directory and security content links are built when included;
     * CPI linking warnings are appended to the result under lock. Platforms without a branch do
     * nothing.
     */
    public void buildLinksBetweenTrackedObjects(@Header("synchronizationId") String synchronizationId,
                                                @Header("agent") Agent agent,
                                                @Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds) {
        log.debug("#buildLinksBetweenTrackedObjects(String synchronizationId, Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}", synchronizationId, agent);
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        // One set is shared by all CPI linking calls, so iFlow links to additional objects built
        // by one call are visible to the next.
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks = new HashSet<>();
        switch (agent.getPlatform()) {
            case CPI -> {
                List<String> linkingObjectsWarnings = new ArrayList<>();
                if (!(CttSynchronizationResult.checkIfSyncIsOnlyTmp(synchronizationResult) || CttSynchronizationResult.checkIfSyncIsOnlyPD(synchronizationResult) || CttSynchronizationResult.checkIfSyncIsOnlySecurityContent(synchronizationResult))) {
                    cpiTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(synchronizationResult, agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks);
                }
                if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
                    cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(synchronizationResult, agent);
                }
                if (needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(synchronizationResult)) {
                    // The iFlows are loaded once and reused by both the partner directory and the
                    // security content linking.
                    List<TrackedObject> iflowTrackedObjects = trackedObjectDao.getCpiIFlows(agent.getId(), agent.getOrganizationId(), true);
                    if (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult)) {
                        partnerDirectoryTrackedObjectsLinkingService.buildLinksBetweenPartnerDirectoryTrackedObjects(synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent);
                    }
                    if (CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult)) {
                        securityContentTrackedObjectsLinkingService.buildLinksSecurityContentObjectsAndIFlowTrackedObjects(synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent);
                    }
                }
                synchronizationProcessManager.processSynchronizationResult(
                    synchronizationId,
                    result -> addLinkingObjectsWarnings(linkingObjectsWarnings, result),
                    5L, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for synchronization result %s while linking cpi objects. Time elapsed. Agent: %s",
                        synchronizationId, agent),
                    String.format("Interrupted exception occurred while linking cpi objects for synchronization %s. Agent: %s",
                        synchronizationId, agent)
                );
            }
            case PRO -> proTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(synchronizationResult, agent, linkedTransportTrackedObjectIds);
            case API_MANAGEMENT -> apiManagementTrackedObjectsLinkingService.buildLinksBetweenApiPoliciesAndKeyValueMaps(synchronizationResult, agent, true);
            case API_HUB -> apiHubTrackedObjectsLinkingService.buildLinksBetweenApiPackageAndItsChildren(synchronizationResult, agent);
            default -> {
            }
        }
    }
    
    /**
     * Partner directory and security content linking runs only when one of them is in the run and
     * either links are rebuilt forcefully or objects of either kind were modified.
     */
    private boolean needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(CttSynchronizationResult synchronizationResult) {
        return (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult) || CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult)) &&
            (synchronizationResult.isRebuildLinksForcefully() ||
                !synchronizationResult.getModifiedSecurityContentObjectIds().isEmpty() ||
                !synchronizationResult.getModifiedPartnerDirectoryObjectIds().isEmpty());
    }
    
    /**
     * Marks all result items of the given object type as finished.
     *
     * @param synchronizationId - id of current synchronization
     * @param objectType        - type of object, that is going to be synchronized
     * @param agent             - current agent
     */
    public List<CttSynchronizationResultItem> finishSynchronizationResultItems(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#finishSynchronizationResultItems(String synchronizationId, TrackedObjectType objectType, Agent agent, List<CttSynchronizationResultItem> resultItems): {}, {}, {}, {} (size)", synchronizationId, objectType, agent, CollectionUtils.size(resultItems));
        // Items are changed in place and the same list is returned as the body for the merge step.
        for (CttSynchronizationResultItem resultItem : resultItems) {
            resultItem.setSynchronizationFinished(true);
        }
        return resultItems;
    }
            
    /**
     * Merges result items of the given object type into the shared synchronization result under its lock.
     *
     * @param synchronizationId - id of current synchronization
     * @param objectType        - type of object, that is going to be marked as synchronized
     * @param agent             - current agent
     */
    public void mergeSynchronizationResultItemToSynchronizationResultSynchronized(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#mergeSynchronizationResultItemToSynchronizationResultSynchronized: synchronizationId={}, objectType={}, agent={}", synchronizationId, objectType, agent.getSystemId());
        // Runs the merge under the result lock with a five-minute acquisition limit, so concurrent
        // per-type merges don't overwrite each other's items.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            result -> mergeSynchronizationResultItemSynchronized(
                objectType,
                resultItems,
                synchronizationId,
                objectTypeToAlreadySynchronizedObjectNamesMap,
                result
            ),
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while merging synchronization result of %s objects. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), agent),
            String.format("Interrupted exception occurred while merging synchronization result of %s objects to synchronization result %s. Agent: %s",
                objectType.getTitle(), synchronizationId, agent)
        );
    }

    /**
     * Stores items by type title, replacing any earlier item of the same type, then recomputes the
     * run's totals from scratch over all items, skipping failed ones. Example: items with download
     * counts 2 and 3 and download times 400 and 900 give count 5, total 1300 and average 260.
     */
    public void mergeSynchronizationResultItemToSynchronizationResult(CttSynchronizationResult cttSynchronizationResult, TrackedObjectType objectType, List<CttSynchronizationResultItem> resultItems) {
        for (CttSynchronizationResultItem resultItem : resultItems) {
            cttSynchronizationResult.getObjectsInfo().put(resultItem.getObjectType().getTitle(), resultItem);
        }

        // Resetting before summing lets each merge produce totals over all items rather than
        // adding to totals from earlier merges.
        cttSynchronizationResult.setDownloadCount(0);
        cttSynchronizationResult.setMaxDownloadTime(0);
        cttSynchronizationResult.setTotalDownloadTime(0);
        cttSynchronizationResult.setAverageDownloadTime(0);
        cttSynchronizationResult.setDownloadedDataSize(0);

        cttSynchronizationResult.setTotalProcessedObjects(0);
        cttSynchronizationResult.setMaxObjectProcessingTime(0);
        cttSynchronizationResult.setAverageObjectProcessingTime(0);

        for (CttSynchronizationResultItem synchronizationResultItem : cttSynchronizationResult.getObjectsInfo().values()) {
            if (!synchronizationResultItem.isSynchronizationFailed()) {

                // Items with no download time contribute nothing to the download totals, which
                // keeps the division below from seeing a zero count.
                if (synchronizationResultItem.getTotalDownloadTime() > 0) {
                    cttSynchronizationResult.setDownloadCount(cttSynchronizationResult.getDownloadCount() + synchronizationResultItem.getDownloadCount());
                    cttSynchronizationResult.setDownloadedDataSize(cttSynchronizationResult.getDownloadedDataSize() + synchronizationResultItem.getDownloadedDataSize());
                    cttSynchronizationResult.setTotalDownloadTime(cttSynchronizationResult.getTotalDownloadTime() + synchronizationResultItem.getTotalDownloadTime());
                    cttSynchronizationResult.setAverageDownloadTime(cttSynchronizationResult.getTotalDownloadTime() / cttSynchronizationResult.getDownloadCount());
                    if (synchronizationResultItem.getMaxDownloadTime() > cttSynchronizationResult.getMaxDownloadTime()) {
                        cttSynchronizationResult.setMaxDownloadTime(synchronizationResultItem.getMaxDownloadTime());
                    }
                }

                cttSynchronizationResult.setTotalProcessedObjects(cttSynchronizationResult.getTotalProcessedObjects() + synchronizationResultItem.getTotalProcessedObjects());
                if (cttSynchronizationResult.getTotalProcessedObjects() > 0) {
                    // Like the per-item value, this is elapsed time since the run started divided
                    // by all processed objects.
                    cttSynchronizationResult.setAverageObjectProcessingTime((System.nanoTime() - cttSynchronizationResult.getStartTime()) / cttSynchronizationResult.getTotalProcessedObjects());
                }
                if (synchronizationResultItem.getMaxObjectProcessingTime() > cttSynchronizationResult.getMaxObjectProcessingTime()) {
                    cttSynchronizationResult.setMaxObjectProcessingTime(synchronizationResultItem.getMaxObjectProcessingTime());
                }
            }
        }
    }

    public void processFailedSynchronizationByObjectType(
            @Header("synchronizationId") String synchronizationId,
            @Header("objectType") TrackedObjectType objectType,
            Exchange exchange
    ) {
        // Error handler for one type: takes the caught exception from the exchange and marks the
        // type's item finished and failed with its message, under the lock; the exception property
        // is expected to be set.
        log.debug("#processFailedSynchronizationByObjectType(String synchronizationId, TrackedObjectType objectType, Exchange exchange): {}, {}, {}", synchronizationId, objectType, exchange);
        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of %s objects failed: %s", synchronizationId, objectType.getTitle(), thrownException.getMessage()), thrownException);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> markObjectTypeSynchronizationFailed(objectType, thrownException, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization of %s objects. Time elapsed.", synchronizationId, objectType.getTitle()),
                String.format("Interrupted exception occurred while processing failed synchronization %s of %s objects", synchronizationId, objectType.getTitle()));
    }

    /**
     * Error handler for a single SAP object: stores a failed result with zero processing time
     * under the object's own type key, so aggregation counts it. It writes the multimap directly,
     * without taking the result lock.
     */
    public void processFailedSynchronizationSapObject(
            @Header("synchronizationId") String synchronizationId,
            @Header("proObject") ESRepositoryObject proObject,
            @Header("agent") Agent agent,
            Exchange exchange) {
        log.debug("#processFailedSynchronizationSapObject(String synchronizationId, ESRepositoryObject proObject, Agent agent, Exchange exchange): {}, {}, {}, {}", synchronizationId, proObject, agent, exchange);

        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of sap object with name %s of type %s failed: %s", synchronizationId, proObject.getName(), proObject.getObjectType(), thrownException.getMessage()), thrownException);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                null,
                null,
                proObject.getName(),
                proObject.getObjectType(),
                null,
                true,
                false,
                true,
                ExceptionUtils.getRootCauseMessage(thrownException));
        cttObjectSynchronizationResult.setProcessingTime(0L);

        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        cttObjectSynchronizationResultsMap.put(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, proObject.getObjectType()), cttObjectSynchronizationResult);
    }

    /**
     * Marks the whole run failed with the root-cause message under the lock;
     * checkIfSynchronizationIsNotFailed turns this into an exception for event consumers.
     */
    public void processFailedSynchronization(@Header("synchronizationId") String synchronizationId, Exchange exchange) {
        log.debug("#processFailedSynchronization(String synchronizationId, Exchange exchange): {}, {}", synchronizationId, exchange);

        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s failed. Cause: %s.", synchronizationId, thrownException.getMessage()), thrownException);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> markSynchronizationFailed(thrownException, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization. Time elapsed.", synchronizationId),
                String.format("Interrupted exception occurred while processing failed synchronization %s", synchronizationId));
    }

    /**
     * Ends a run in a fixed order: finish the shared result under lock, free the agent's running
     * slot, publish SynchronizationFinishedEvent in-process and to every destination route stored
     * on the result, then start the next waiting request. The slot is freed before dequeuing, so
     * the dequeued request can register itself as running when it passes through the join route.
     */
    public void completeSynchronization(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#completeSynchronization: synchronizationId={}, agent={}", synchronizationId, agent);

        synchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> finishSynchronizationResult(agent, syncResult),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while completing synchronization. Time elapsed. Agent: %s", synchronizationId, agent),
                String.format("Interrupted exception occurred while while completing synchronization %s. Agent: %s", synchronizationId, agent));

        IMap<String, String> cttAgentSynchronizationsMap = hazelcastInstance.getMap("cttAgentSynchronizations");
        // Frees the agent's slot so the next request can register a new running id.
        cttAgentSynchronizationsMap.remove(agent.getId());

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // Read after the locked finish, so the published events carry the finished state, end time
        // and duration.
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        applicationEventPublisher.publishEvent(new SynchronizationFinishedEvent(synchronizationId, synchronizationResult));

        for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : synchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
            String destinationRouteId = destinationRouteEntry.getKey();
            for (Map<String, Object> eventHeaders : destinationRouteEntry.getValue()) {
                try {
                    // A separate event is built for each header map, so headers of different
                    // joined callers don't mix; a failed send is logged and the other sends
                    // continue.
                    SynchronizationFinishedEvent synchronizationFinishedEvent = new SynchronizationFinishedEvent(synchronizationId, synchronizationResult);
                    synchronizationFinishedEvent.getEventHeaders().putAll(eventHeaders);
                    log.debug("Sending SynchronizationFinishedEvent to destination {}, eventHeaders: {}", SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), eventHeaders);
                    producerTemplate.sendBodyAndHeaders(destinationRouteId, synchronizationFinishedEvent, null);
                } catch (Exception ex) {
                    log.error(String.format("Cannot send SynchronizationFinishedEvent to destination %s: ", SynchronizationFinishedEvent.EventHeader.DESTINATION.name()), ex);
                }
            }
        }

        IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
        // The queue is changed under the agent key's lock, so a concurrent join cannot append
        // while the head is being removed.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                cttSynchronizationWaitingQueue,
                agent.getId(),
                (cttSynchronizationResultsInWaitingQueue, synchronizedMap) -> sendNextWaitingSynchronization(agent, cttSynchronizationResultsInWaitingQueue, synchronizedMap),
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for agent %s while getting synchronization from the waiting queue. Time elapsed.", agent.getSystemId()),
                "Interrupted exception occurred while getting synchronization from the waiting queue.");
    }

    public TrackedObjectsSynchronizationFilter getCopyOfFilterIfItsNeeded(
            @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        // A copy lets later steps change the filter without touching the header's original; null
        // stays null.
        return trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null;
    }

    /**
     * Synchronizes integration-level objects per platform. CPI needs CPI_IFLOW in the run, returns
     * when the filter skips packages or iFlows, and otherwise passes the filter's iFlow and
     * package names, or empty lists without a filter. PRO works only with the Integration
     * Directory registry. API Management and API Hub do nothing, and any other platform throws.
     */
    public void synchronizeIntegrationObjects(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent,
            @Header("initialTrackedObjectSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
            @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
            @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {

                List<String> artifactTechnicalNames = new ArrayList<>();
                List<String> packageTechnicalNames = new ArrayList<>();
                if (!synchronizationResult.getSynchronizedObjectTypes().contains(TrackedObjectType.CPI_IFLOW)) {
                    return;
                }

                if (trackedObjectsSynchronizationFilter != null) {
                    if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE) || trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.CPI_IFLOW)) {
                        log.debug("CPI integration objects synchronization will be skipped: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectsSynchronizationFilter);
                        return;
                    } else {
                        artifactTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.CPI_IFLOW));
                        packageTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE));
                    }
                }
                cpiIntegrationObjectsSynchronizationService.syncWithAgent(agent, artifactTechnicalNames, packageTechnicalNames, integrationRuntimeArtifacts, packageNameToCpiArtifacts);
                break;
            }
            case PRO: {
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("synchronizeIntegrationObjects: nothing to do for api management objects");
                break;
            }
            case API_HUB: {
                log.debug("synchronizeIntegrationObjects: nothing to do for api hub objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

    /**
     * PRO only: attaches the agent's decentral adapter engine agents, when there are any, to the
     * agent object carried in the header.
     */
    public void enrichAgentModelWithDecentralAdapterEnginesIfNeeds(
            @Header("agent") Agent agent
    ) {
        log.debug("#enrichAgentModelWithDecentralAdapterEnginesIfNeeds(Agent agent): {}", agent);

        if (!agent.getPlatform().equals(Platform.PRO)) {
            return;
        }
        List<Agent> decentralAgentsForParentAgent = agentService.getDecentralAgentsForParentAgent(agent.getId(), agent.getOrganizationId(), true);
        if (CollectionUtils.isNotEmpty(decentralAgentsForParentAgent)) {
            agent.setRelatedProDecentralAdapterEngines(decentralAgentsForParentAgent);
        }
    }

    /**
     * Same dispatch shape as synchronizeIntegrationObjects: only PRO with the Integration
     * Directory registry does work, and unknown platforms throw.
     */
    public void fillIntegrationObjectsAdditionalParameters(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent
    ) {
        log.debug("#fillIntegrationObjectsAdditionalParameters(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for hcp objects");
                break;
            }
            case PRO: {
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.fillIntegrationObjectsAdditionalParameters(agent, synchronizationResult);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api management objects");
                break;
            }
            case API_HUB: {
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api hub objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

    /**
     * Only PRO with the Integration Directory registry links agreements; CPI and API Management
     * only log, and platforms other than CPI, PRO and API Management throw.
     */
    public void agreementsLinking(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        switch (agent.getPlatform()) {
            case CPI: {
                log.debug("agreementsLinking: nothing to do for hcp objects");
                break;
            }
            case PRO: {
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)){
                    proIntegrationObjectsSynchronizationService.agreementsLinking(agent);
                }
                break;
            }
            case API_MANAGEMENT: {
                log.debug("agreementsLinking: nothing to do for api management objects");
                break;
            }
            default: {
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
            }
        }
    }

    /**
     * PRO only. Adds ids of file-transport objects created or given new versions in this run to
     * the linked-transport header set, keeps the objects whose name ends with "|Import", finds
     * in-progress transports with a matching external id whose landscape targets this agent, and
     * sends one check-import request for all of them. Nothing is sent when no transport qualifies.
     */
    public void checkImportForIfNewlySynchronizedFileTransportsIfNeeds(
		@Header("synchronizationId") String synchronizationId,
		@Header("agent") Agent agent,
		@Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds
	) {
		log.debug("#checkImportForIfNewlySynchronizedFileTransportsIfNeeds(Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}", agent, linkedTransportTrackedObjectIds);
		boolean batchMode = false;

		if (!Platform.PRO.equals(agent.getPlatform())) {
			return;
		}

		IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap =
			hazelcastInstance.getMap("cttAgentSynchronizationResults");
		CttSynchronizationResult cttSynchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

		List<String> newTrackedObjectIds = new ArrayList<>();
		for (TrackedObjectType fileTransportObjectType : TrackedObjectType.getFileTransportObjectTypes()) {
			CttSynchronizationResultItem cttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(fileTransportObjectType);
			if (cttSynchronizationResultItem != null) {
				newTrackedObjectIds.addAll(cttSynchronizationResultItem.getCreatedObjectIds());
				newTrackedObjectIds.addAll(cttSynchronizationResultItem.getNewVersionIds());
			}
		}
		// The header set itself grows, so later steps reading the header see these ids as well.
		linkedTransportTrackedObjectIds.addAll(newTrackedObjectIds);

		List<TrackedObject> piFileTransportsWithImportType = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria
			.builder(agent.getOrganizationId())
			.trackedObjectIds(new ArrayList<>(linkedTransportTrackedObjectIds))
			.build(), false)
			.stream()
			.filter(trackedObject -> trackedObject.getName().endsWith("|Import"))
			.collect(Collectors.toList());

		log.debug("Found {} synchronized file transport objects with type Import: {}", piFileTransportsWithImportType.size(), piFileTransportsWithImportType);

		Set<String> garravanTransportIdsToCheckImport = new HashSet<>();
		for (TrackedObject piFileTransportTrackedObject : piFileTransportsWithImportType) {
			// Transports are searched per object by its external version id, limited to
			// in-progress transports with automatic lookup and without integrated transport
			// management.
			List<Transport> transports = transportDao.searchByCriteria(
				TransportSearchCriteria.builder(agent.getOrganizationId())
					.transportStatuses(Collections.singleton(TransportStatus.IN_PROGRESS))
					.externalId(piFileTransportTrackedObject.getExternalVersionId())
					.useIntegratedTransportManagement(false)
					.lookupTransportsAutomatically(true)
					.build(),
				false
			);

			for (Transport transport : transports) {
				// Only transports with a target landscape item for this agent are checked; a Set
				// keeps a transport found through several objects once.
				boolean landscapeHasTargetLandscapeItemWithSynchronizedAgentId = transport.getLandscape().getTargetLandscapeItems().stream()
					.anyMatch(targetLandscapeItem -> targetLandscapeItem.getAgentId().equals(agent.getId()));
				if (landscapeHasTargetLandscapeItemWithSynchronizedAgentId) {
					garravanTransportIdsToCheckImport.add(transport.getId());
				}
			}
		}

		if (garravanTransportIdsToCheckImport.isEmpty()) {
			return;
		}

		log.debug("Sending check import requests for transports: {}", garravanTransportIdsToCheckImport);
		// Builds a single request covering all collected transports for this agent, issued as a
		// system request within the agent's organization.
		CheckImportRequest checkImportOfPiFileTransportsRequest = CheckImportRequest.create(
			new ArrayList<>(garravanTransportIdsToCheckImport),
			agent.getId(),
			true,
			"SYSTEM",
			"systemUser@mail.example",
			agent.getOrganizationId(),
			false
		);

		startTransportProcessApi.checkImportForPiFileOrCtsTransports(checkImportOfPiFileTransportsRequest);

	}

	/**
	 * Guard for event consumers: throws with the stored error message when the finished run was
	 * marked failed, and passes otherwise.
	 */
	public void checkIfSynchronizationIsNotFailed(
		@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
	) {
		log.debug("#checkIfSynchronizationIsNotFailed(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
		CttSynchronizationResult synchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
		if (synchronizationResult.isSynchronizationFailed()) {
			throw new ApplicationException(String.format(
				"Synchronization with id %s is failed: %s",
				synchronizationResult.getSynchronizationResultId(),
				synchronizationResult.getErrorMessage()
			));
		}
	}

    /**
     * Replaces the named file in the directory with the resource's content and stages it; JGit
     * takes the file name as a path relative to the work tree root.
     */
    private void copyFileToGitRepository(Path directoryPath, Git git, Resource resourceToCopy, String newFileName) throws IOException, GitAPIException {
		Path newFilePath = Paths.get(directoryPath.toString(), newFileName);
		Files.deleteIfExists(newFilePath);
		Files.copy(resourceToCopy.getInputStream(), newFilePath);
		git.add().addFilepattern(newFileName).call();
	}

	/**
	 * Appends the new result's header lists for each destination route onto the existing result,
	 * creating a list for routes it did not have yet, so the caller of a covered request still
	 * receives a finished event.
	 */
	@SuppressWarnings("unchecked")
	private void mergeEventHeadersForDestinationRoute(
			CttSynchronizationResult newCttSynchronizationResult,
			CttSynchronizationResult existentCttSynchronizationResult
	) {
		for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : newCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
			String destinationRouteId = destinationRouteEntry.getKey();
			List<Map<String, Object>> existingEventHeaderForDestinationRoute = existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
			if (existingEventHeaderForDestinationRoute == null) {
				existingEventHeaderForDestinationRoute = new ArrayList<>();
				existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().put(destinationRouteId, existingEventHeaderForDestinationRoute);
			}
			existingEventHeaderForDestinationRoute.addAll(destinationRouteEntry.getValue());
		}
	}

	/**
	 * Chooses among several candidate objects for a transport item by using the transport's own
	 * tracked object and taking the first candidate whose external id and SWC id are among its
	 * linked ids. Each missing link in that chain, such as no external id, no transport object, no
	 * linked ids or no match, logs a warning and falls back to the first candidate.
	 */
	private TrackedObject getRelevantRelatedTrackedObjectFromList(Agent agent, TransportItem notSynchronizedTransportItem, List<TrackedObject> relatedTrackedObjects) {

		Transport transport = batchTransportMapper.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
		if (transport.getExternalId() == null) {
			log.warn(
					"several related tracked objects were found for {} but transport {} doesn't have externalId. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transport.getTechnicalTransportId()
			);
			return relatedTrackedObjects.get(0);
		}

		TrackedObjectSearchCriteria transportTrackedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
		transportTrackedObjectsSearchCriteria.setAgentId(agent.getId());
		transportTrackedObjectsSearchCriteria.setExternalVersionIds(Collections.singletonList(transport.getExternalId()));

		List<TrackedObject> transportTrackedObjects = batchTrackedObjectMapper.searchByCriteria(transportTrackedObjectsSearchCriteria);
		if (CollectionUtils.isEmpty(transportTrackedObjects)) {
			log.warn(
					"several related tracked objects were found for {} but transport tracked objects with external version id {} were not found. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transport.getTechnicalTransportId()
			);
			return relatedTrackedObjects.get(0);
		}

		// When several transport objects share the external id, only the first one is consulted.
		TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
		Set<String> linkedTrackedObjectExternalVersionAndSwcIds = transportTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds();
		if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
			log.warn(
					"several related tracked objects were found for {} but transport tracked object {} doesn't have linkedTrackedObjectExternalVersionAndSwcIds. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transportTrackedObject.getName()
			);
			return relatedTrackedObjects.get(0);
		}

		TrackedObject relatedTrackedObject = null;

		for (TrackedObject currentRelatedTrackedObject : relatedTrackedObjects) {
			if (linkedTrackedObjectExternalVersionAndSwcIds.contains(currentRelatedTrackedObject.getExternalIdAndSwcId())) {
				relatedTrackedObject = currentRelatedTrackedObject;
				break;
			}
		}

		if (relatedTrackedObject == null) {
			log.warn(
					"several related tracked objects were found for {} but none of them match transport tracked object {} by external version id. So the first related tracked object will be used",
					notSynchronizedTransportItem.getObjectName(),
					transportTrackedObject.getName()
			);
			relatedTrackedObject = relatedTrackedObjects.get(0);
		}

		return relatedTrackedObject;
	}

    /**
     * Builds the multimap key; synchronization id "abc" and type CPI_IFLOW give "abc|CPI_IFLOW".
     * Writers and readers all build keys through this method.
     */
    private String buildSynchronizationIdAndTrackedObjectTypeNameKey(
        @Header("synchronizationId") String synchronizationId,
        TrackedObjectType trackedObjectType
    ) {
        return StringUtils.join(Arrays.asList(
            synchronizationId,
            trackedObjectType.name()
        ), "|");
    }

	private CttSynchronizationRequest filterAndCheckIfEmptySynchronizationRequest(Agent agent, CttSynchronizationRequest synchronizationRequest) {
		// The request is first projected onto what the agent's platform supports; an empty
		// projection is rejected with a message naming agent and platform.
		CttSynchronizationRequest filteredRequest = synchronizationRequest.makeProjectionToAgentPlatform(agent);
		if (filteredRequest.isEmpty()) {
			throw new ApplicationException(String.format(
					"Select object types and/or registries to synchronize agent %s(%s)!",
					agent.getSystemId(),
					agent.getPlatform().name()
			));
		}
		return filteredRequest;
	}

	// jobRunId is agentId-fireTime and serves as the idempotency key of a scheduled run
	private RouteBuilder createCttSynchronizationScheduledRouter(final Agent agent, final String cronExpression) {
		// The scheduler route fires on the agent's cron, sets agent and organization headers and
		// the forcibly flag, builds the default request, drops duplicate jobRunIds, waits 50 ms
		// and forwards to the filtering route. Any Throwable there is caught and logged as a
		// warning, so a failed run does not stop the scheduler.
		return new RouteBuilder() {
			public void configure() {
				String agentId = agent.getId();
				// Minute resolution: two firings in the same minute produce the same jobRunId,
				// which ends in the hour and minute, for example 0230 for a firing at 02:30.
				FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

                // The agent id is inserted before the query part of the scheduler URI so each
                // agent gets its own endpoint, and whitespace in the cron is replaced by '+' for
                // use as a URI parameter.
                fromF(StringUtils.replace(
                    Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.sourceChannel,
                    "?",
                    "-" + agentId + "?"
                ), cronExpression.replaceAll("\\s", "+"))
                    .routeId(Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId)
                    .setHeader("agentId", simple(agentId))
                    .setHeader("organizationId", simple(agent.getOrganizationId()))
                    .setHeader(
                        "processAutomaticCttSynchronizationForcibly",
                        simple(String.valueOf(agent.getDeserializedAdditionalData().isProcessAutomaticCttSynchronizationForcibly()), Boolean.class)
                    )
                    .process(exchange -> exchange.getIn().setHeader(
                        "jobRunId",
                        String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                    ))
                    .log(LoggingLevel.INFO, log, "Started scheduled synchronization for agent ${header.agentId} at ${header.fireTime}, jobRunId: ${header.jobRunId}")
                    .setHeader("synchronizationRequest").method("trackedObjectsSynchronizationService", "createDefaultRequest")
                    .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .delay(50).doTry()
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .doCatch(Throwable.class)
                    .log(LoggingLevel.WARN, log, "Scheduled ctt synchronization failed. Cause: ${exchangeProperty.CamelExceptionCaught.message}.")
                    .end();

			}
		};
	}

	/**
	 * Synchronizes each prepared inner object on its own; a failure is logged at debug level and
	 * added as a failed result whose id, name and type are taken from the new version of the pair.
	 */
	private void syncApiProxyInnerObjects(
			Agent agent,
			RegistryType registryType,
			List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
			List<ObjectVersionsPair> preparedResources,
			List<String> insertedResourceIds,
			List<String> existedResourceIds,
			ProductLicense productLicense
	) {
		for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
			try {
				cttObjectSynchronizationResults.add(
						apiManagementTrackedObjectSynchronizationService.syncApiProxyInnerObject(
								resourceObjectVersionsPair,
								insertedResourceIds,
								existedResourceIds,
								productLicense,
								agent
						)
				);
			} catch (Exception ex) {
				log.debug("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}", resourceObjectVersionsPair.getNewVersionObject(), resourceObjectVersionsPair.getOldVersionObject(), registryType.getTitle(), agent, ex);
				cttObjectSynchronizationResults.add(
						new CttObjectSynchronizationResult(
								resourceObjectVersionsPair.getNewVersionObject().getId(),
								resourceObjectVersionsPair.getOldVersionObject() == null ? null : resourceObjectVersionsPair.getOldVersionObject().getId(),
								resourceObjectVersionsPair.getNewVersionObject().getName(),
								resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
								resourceObjectVersionsPair.getOldVersionObject() != null ? resourceObjectVersionsPair.getOldVersionObject().getGroupId() : resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
								resourceObjectVersionsPair.getOldVersionObject() == null,
								false,
								true,
								ExceptionUtils.getRootCauseMessage(ex)
						)
				);
			}
		}
	}


    /**
     * Matches a transport item to a non-deleted tracked object whose last change date equals the
     * item's modification date. Scenarios are searched by the item name followed by "|%", other
     * types by exact name. The outcome sets the item's status to REVERT_FAILED,
     * HANDLED_BY_ANOTHER_TRANSPORT, REVERTED or IMPORTED_SUCCESSFULLY, or hands externally managed
     * items to the transport-based search.
     */
    private void tryToFindRelatedObjectUsingObjectModificationDate(
        Agent agent,
        TransportItem notSynchronizedTransportItem,
        TrackedObjectType trackedObjectType,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria;
        if (trackedObjectType != null && trackedObjectType.equals(TrackedObjectType.SCENARIO)) {
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(Collections.singletonList(trackedObjectType))
                .trackedObjectFilter(TrackedObjectFilter.builder(agent.getOrganizationId())
                    .name(notSynchronizedTransportItem.getObjectName() + "|%")
                    .build()
                )
                .build();
        } else {
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(trackedObjectType != null ?
                    Collections.singletonList(trackedObjectType) : null)
                .objectNames(Collections.singletonList(notSynchronizedTransportItem.getObjectName()))
                .build();
        }
        List<TrackedObject> foundTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
        List<TrackedObject> relatedTrackedObjects = new ArrayList<>();
        for (TrackedObject foundTrackedObject : foundTrackedObjects) {
            if (foundTrackedObject.getLastChangeDate()
                .equals(notSynchronizedTransportItem.getObjectModificationDate()) &&
                !foundTrackedObject.isDeleted()
            ) {
                relatedTrackedObjects.add(foundTrackedObject);
            }
        }
        TrackedObject relatedTrackedObject = null;
        // One candidate is used directly; several are narrowed through the transport's linked ids;
        // none leaves the related object null.
        if (CollectionUtils.size(relatedTrackedObjects) == 1) {
            relatedTrackedObject = relatedTrackedObjects.get(0);
        } else if (CollectionUtils.size(relatedTrackedObjects) > 1) {
            relatedTrackedObject = getRelevantRelatedTrackedObjectFromList(
                agent,
                notSynchronizedTransportItem,
                relatedTrackedObjects
            );
        }
        // The latest version is the found object with no next version. It is null when no such
        // object was found, for example when the object is not tracked yet.
        TrackedObject lastVersion = foundTrackedObjects.stream()
            .filter(trackedObject -> trackedObject.getNextVersionId() == null)
            .findFirst().orElse(null);

        // A rollback item without a stored pre-import object id expects the object to be gone; a
        // live latest version means the revert failed.
        if (lastVersion != null && !lastVersion.isDeleted() && notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()
            && StringUtils.isBlank(notSynchronizedTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERT_FAILED);
            // foundTrackedObjects is non-empty here because lastVersion was taken from it.
            notSynchronizedTransportItem.setErrorMessage(String.format("Couldn't delete object with name %s during reverting", foundTrackedObjects.get(0).getName()));
        } else if (relatedTrackedObject != null) {
            log.debug("Found matching tracked object for not synchronized transport item. Agent: {}. Tracked Object: {}. Transport Item: {}",
                agent.getSystemId(), relatedTrackedObject, notSynchronizedTransportItem
            );
            TransportItemStatus status;
            // Status precedence: handled by another transport first, then reverted for rollback
            // items, otherwise imported successfully.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().getTransportItemIdThatHandledTransportForCurrentItem() != null) {
                status = TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT;
            } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
                status = TransportItemStatus.REVERTED;
            } else {
                status = TransportItemStatus.IMPORTED_SUCCESSFULLY;
            }
            notSynchronizedTransportItem.setTrackedObjectId(relatedTrackedObject.getId());
            notSynchronizedTransportItem.setStatus(status);
            notSynchronizedTransportItem.setErrorMessage(null);
            // For security content objects with a source credential id, the source credential is
            // copied into a new row for the matched target object.
            if (TrackedObjectType.isSecurityContentObject(trackedObjectType) && notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId() != null) {
                SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectById(notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId(), batchMode);
                if (sourceSecurityContentCredential != null) {
                    SecurityContentCredential targetSecurityContentCredential = new SecurityContentCredential();
                    targetSecurityContentCredential.setTrackedObjectId(relatedTrackedObject.getId());
                    targetSecurityContentCredential.setCredential(sourceSecurityContentCredential.getCredential());
                    securityContentCredentialDao.insert(targetSecurityContentCredential, batchMode);
                }
            }
        } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERTED);
            notSynchronizedTransportItem.setErrorMessage(null);
        } else {
            log.debug("Matching tracked object for not synchronized transport item wasn't found. " +
                    " Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            // Last attempt for externally managed PRO transports: match through the reference
            // metadata of the transport's tracked object.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
            }
        }
    }

    /**
     * Looks up the transport's own tracked object by the transport's external id; zero or several
     * matches set OBJECT_NOT_FOUND with an added message. With one match, the reference metadata
     * whose object id equals the item's external object id identifies the object and version; the
     * item is linked to the first tracked object found or, if none exists, keeps the metadata, and
     * both cases end IMPORTED_SUCCESSFULLY.
     */
    private void tryToFindRelatedObjectUsingTransport(Agent agent, TransportItem notSynchronizedTransportItem, TrackedObjectType trackedObjectType) {

        Transport transport = batchTransportMapper.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(
            transport.getExternalId()
        ));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> transportTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            log.debug("Matching transport tracked object wasn't found for not synchronized transport item. " +
                    "Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find transport tracked object by external id %s", transport.getExternalId()));
        } else if (CollectionUtils.size(transportTrackedObjects) > 1) {
            log.debug("Found {} transport tracked objects for not synchronized transport item which is unexpected. " +
                    "Agent: {}. Transport Item: {}",
                CollectionUtils.size(transportTrackedObjects), agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find unique transport tracked object by external id %s", transport.getExternalId()));
        } else {
            TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
            XiReferenceMetadata relatedXiReferenceMetadata = null;
            for (XiReferenceMetadata xiReferenceMetadata : transportTrackedObject
                .getDeserializedAdditionalData()
                .getXiReferenceMetadataList()
            ) {
                if (xiReferenceMetadata.getObjectId().equals(notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId())) {
                    relatedXiReferenceMetadata = xiReferenceMetadata;
                    break;
                }
            }
            // No metadata entry for the item's external object id also ends as OBJECT_NOT_FOUND,
            // with the id, type and agent in the message.
            if (relatedXiReferenceMetadata == null) {
                log.debug("Matching link wasn't found for not synchronized transport item. " +
                        "Agent: {}. Transport Item: {}",
                    agent.getSystemId(), notSynchronizedTransportItem
                );
                notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
                notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find link by id %s (type: %s, agent: %s) ",
                    notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId(),
                    trackedObjectType,
                    agent.getSystemId()
                ));
            } else {
                trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                trackedObjectSearchCriteria.setAgentId(agent.getId());
                // Both the object id and the version id are joined with the SWC id through
                // IrtUtils.joinIds, so the search requires the exact object and version in that
                // software component.
                trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(
                        relatedXiReferenceMetadata.getObjectId(),
                        relatedXiReferenceMetadata.getSwcId()
                    )
                ));
                trackedObjectSearchCriteria.setExternalVersionAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(
                        relatedXiReferenceMetadata.getVersionId(),
                        relatedXiReferenceMetadata.getSwcId()
                    )
                ));
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> relatedTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
                if (CollectionUtils.isNotEmpty(relatedTrackedObjects)) {
                    notSynchronizedTransportItem.setTrackedObjectId(
                        relatedTrackedObjects.get(0).getId()
                    );
                } else {
                    // Without a stored object, the matched metadata is kept on the item and its
                    // additional data re-serialized so it is saved by the caller's update.
                    notSynchronizedTransportItem.getDeserializedAdditionalData().setXiReferenceMetadata(
                        relatedXiReferenceMetadata
                    );
                    notSynchronizedTransportItem.serializeAdditionalData();
                }
                notSynchronizedTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                notSynchronizedTransportItem.setErrorMessage(null);
            }
        }
    }

    /**
     * Overwrites the target file in the work tree root with the template file and stages it; a
     * missing template makes Files.copy throw, which pushChangesToGit handles.
     */
    private void updateNeededFileAutomaticallyIfNecessary(
        Git git,
        boolean updateNeededFileAutomatically,
        String irtFileName,
        String gradleFileName
    ) throws IOException, GitAPIException {
        if (updateNeededFileAutomatically) {
            Path sourceFile = Paths.get(git.getRepository().getWorkTree().getPath(), irtFileName);
            Path targetFile = Paths.get(git.getRepository().getWorkTree().getPath(), gradleFileName);
            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            git.add().addFilepattern(gradleFileName).call();
        }
    }

    /**
     * Groups the object's results by type and, under the lock, adds the non-failed results of each
     * CPI resource type to that type's total.
     */
    private void processCpiSynchronizationResult(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        String synchronizationId,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults
    ) {
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsMap =
            Utils.buildMultiValueMapFromList(
                cttObjectSynchronizationResults,
                CttObjectSynchronizationResult::getObjectType,
                CttObjectSynchronizationResult::getSelf
            );

        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> addCpiResourceCounts(
                objectTypeToSyncResultsMap,
                synchronizationResult
            ),
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while preparing %s objects " +
                    "of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent
            ),
            String.format(
                "Interrupted exception occurred while preparing %s objects of %s registry " +
                    "for synchronization %s. Agent: %s",
                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent
            )
        );
    }



    /**
     * For each child, intersects its parent ids with the given parents and copies the payload id
     * of the first match in the child's own parent order; more than one match only logs a warning.
     */
    private void updatePayloadIds(
        List<TrackedObject> childObjects,
        List<TrackedObject> parentObjects,
        boolean batchMode
    ) {
        // Parents indexed by id for the payload lookup below.
        Map<String, TrackedObject> idToParentObjectMap = parentObjects.stream()
            .collect(Collectors.toMap(
                AbstractEntity::getId,
                Function.identity()
            ));
        Set<String> parentObjectIds = idToParentObjectMap.keySet();
        childObjects.forEach(childObject -> {
                Set<String> parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated = SetUtils.intersection(
                    new LinkedHashSet<>(childObject.getParentObjectIds()),
                    parentObjectIds
                );
                if (parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size() > 1) {
                    log.warn("Child object {} of type {} has {} parent objects that provides a payload " +
                            "for current child object, payload id for child object will be initialized " +
                            "by the value from only one of parents.",
                        childObject.getName(), childObject.getObjectType().getTitle(),
                        parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size()
                    );
                }
                if (!parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.isEmpty()) {
                    String parentObjectId = new ArrayList<>(parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated).get(0);
                    trackedObjectDao.updatePayloadIdById(
                        idToParentObjectMap.get(parentObjectId).getPayloadId(),
                        childObject.getId(),
                        batchMode
                    );
                }
            }
        );
    }

    /**
     * Chooses the new version when the change type allows documentation and a new version exists,
     * otherwise the old version, as for an unchanged iFlow during repository initialization.
     */
    private void buildIFlowDocumentationIfNecessary(
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        CttSynchronizationResult synchronizationResult,
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        if (git != null && agent.getDeserializedAdditionalData().isAddScenarioDocumentation() &&
            TrackedObjectType.CPI_IFLOW.equals(objectType) && (ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType()) ||
            synchronizationResult.isInitializeGitRepository())
        ) {
            TrackedObject trackedObject = ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType()) &&
                objectVersionsPair.getNewVersionObject() != null ?
                objectVersionsPair.getNewVersionObject() : objectVersionsPair.getOldVersionObject();
            cpiGitRepositoryManagementService.buildIFlowDocumentationAndAddToGitSynchronized(
                git,
                trackedObject,
                agent,
                cttSynchronizationResultMap,
                synchronizationId,
                batchMode
            );
        }
    }

    /**
     * A null or empty set counts as not including Cloud Integration.
     */
    private boolean checkIfRegistryTypeIncludesCloudIntegration(Set<RegistryType> registryTypes) {
        return CollectionUtils.isNotEmpty(registryTypes) && registryTypes.contains(RegistryType.CLOUD_INTEGRATION);
    }

    /**
     * Unlocked read of the shared result for callers that only read it.
     */
    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        return cttSynchronizationResultMap.get(synchronizationId);
    }


    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(String organizationId) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Loads the organization's tagging rules with their agents, keeps those assigned to this agent
     * and then drops excluded ids. Example: rules R1 with agents a1 and a2 and R2 with a2,
     * excluding R1, give [R2] for agent a2.
     */
    private List<TaggingRule> getFilteredTaggingRules(List<String> excludedTaggingRuleIds, Agent agent) {
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(createTaggingRuleSearchCriteria(agent.getOrganizationId()));

        if (CollectionUtils.isEmpty(taggingRules)) {
            log.debug("no taggingRules found, agentId={}", agent.getId());
            return Collections.emptyList();
        }

        // filtering by agentId
        List<TaggingRule> filteredTaggingRulesByAgentId = taggingRules.stream()
            .filter(taggingRule -> taggingRule.getAgents().stream().map(AbstractEntity::getId).toList().contains(agent.getId()))
            .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(excludedTaggingRuleIds)) {
            log.debug("no excludedTaggingRules found, filteredTaggingRulesByAgentId={}", filteredTaggingRulesByAgentId);
            return filteredTaggingRulesByAgentId;
        }

        // filtering by excludedTaggingRuleIds
        List<TaggingRule> filteredTaggingRulesByExcludedTaggingRuleIds = filteredTaggingRulesByAgentId.stream()
            .filter(taggingRule -> !excludedTaggingRuleIds.contains(taggingRule.getId()))
            .collect(Collectors.toList());
        log.debug("filteredTaggingRulesByExcludedTaggingRuleIds={}", filteredTaggingRulesByExcludedTaggingRuleIds);
        return filteredTaggingRulesByExcludedTaggingRuleIds;
    }

    /**
     * True only for created or updated pairs whose type is supported for tagging on the platform.
     */
    private boolean shouldEvaluateTaggingRulesForCpiMainObject(ObjectVersionsPair objectVersionsPair, TrackedObjectType trackedObjectType, Platform platform) {
        return (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED)
            || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED))
            && TrackedObjectType.getSupportedObjectTypesForTaggingRules(platform).contains(trackedObjectType);
    }

    /**
     * Adds the non-failed results of each CPI resource type to that type's total; 3 script results
     * with 1 failure add 2. Types outside the resource list are skipped.
     */
    private static void addCpiResourceCounts(
            Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        List<TrackedObjectType> resourceTypes = TrackedObjectType.getCpiResourceTypes();
        for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsMap.keySet()) {
            if (resourceTypes.contains(trackedObjectType)) {
                CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                int countOfNonFailedResults = (int) objectTypeToSyncResultsMap.get(trackedObjectType).stream()
                        .filter(cpiObjectSynchronizationResult -> !cpiObjectSynchronizationResult.isSynchronizationFailed())
                        .count();
                resultItem.setCountTotal(countOfNonFailedResults + resultItem.getCountTotal());
            }
        }
    }

    /**
     * Removes the head of the agent's queue, increments its attempt count, writes the shortened
     * queue back and sends the request to the join route with the headers a run needs. A null or
     * empty queue does nothing.
     */
    private void sendNextWaitingSynchronization(
            Agent agent,
            List<CttSynchronizationResult> cttSynchronizationResultsInWaitingQueue,
            IMap<String, List<CttSynchronizationResult>> synchronizedMap
    ) {
        if (CollectionUtils.isNotEmpty(cttSynchronizationResultsInWaitingQueue)) {
            CttSynchronizationResult cttSynchronizationResultInWaitingQueue = cttSynchronizationResultsInWaitingQueue.remove(0);
            cttSynchronizationResultInWaitingQueue.incSynchronizationAttemptsNumber();
            // Hazelcast map values are not written back automatically, so the shortened list has
            // to be put again.
            synchronizedMap.put(agent.getId(), cttSynchronizationResultsInWaitingQueue);

            Map<String, Object> headers = new HashMap<>();
            headers.put("synchronizationId", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
            headers.put("updatedAgentObjectTypeToLastChangeDateEntries", cttSynchronizationResultInWaitingQueue.getUpdatedAgentObjectTypeToLastChangeDateEntries());
            headers.put("agent", agent);
            headers.put("synchronizedRegistries", cttSynchronizationResultInWaitingQueue.getSynchronizedRegistries());
            log.debug("Sending CttSynchronizationResult {} to CTT_JOIN_SYNCHRONIZATION_ROUTE", cttSynchronizationResultInWaitingQueue);
            producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel, cttSynchronizationResultInWaitingQueue, headers);
        }
    }

    /**
     * Writes the run's collected last-change dates into the agent and clears the tracked-object
     * forcing flag, saving the agent once if either changed. Then all items and the result are
     * marked finished and the end time and duration are recorded in nanoseconds.
     */
    private void finishSynchronizationResult(Agent agent, CttSynchronizationResult synchronizationResult) {
        boolean needToUpdateAgent = false;
        if (!synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().isEmpty()) {
            // Keys are TrackedObjectType names, so valueOf turns each back into a type.
            synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().forEach((objectType, lastChangeDateValue) ->
                    agent.getDeserializedAdditionalData().updateLastChangeDateByObjectType(TrackedObjectType.valueOf(objectType), lastChangeDateValue));
            needToUpdateAgent = true;
        }
        if (agent.getDeserializedAdditionalData().isSynchronizeTrackedObjectsForcibly()) {
            agent.getDeserializedAdditionalData().setSynchronizeTrackedObjectsForcibly(false);
            needToUpdateAgent = true;
        }

        if (needToUpdateAgent) {
            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }
        for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
            resultItem.setSynchronizationFinished(true);
        }
        synchronizationResult.setSynchronizationFinished(true);
        synchronizationResult.setStage(CttSynchronizationStage.SYNCHRONIZATION_FINISHED);
        synchronizationResult.setEndTime(System.nanoTime());
        synchronizationResult.setDuration(synchronizationResult.getEndTime() - synchronizationResult.getStartTime());
    }

    private static void markSynchronizationFailed(
            Exception thrownException,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.setSynchronizationFailed(true);
        cttSynchronizationResult.setErrorMessage(ExceptionUtils.getRootCauseMessage(thrownException));
    }

    /**
     * Marks the type's item finished and failed with the exception's message; an item for the type
     * is expected to exist.
     */
    private static void markObjectTypeSynchronizationFailed(
            TrackedObjectType objectType,
            Exception thrownException,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem failedCttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        failedCttSynchronizationResultItem.setSynchronizationFinished(true);
        failedCttSynchronizationResultItem.setSynchronizationFailed(true);
        failedCttSynchronizationResultItem.setErrorMessage(thrownException.getMessage());
    }

    /**
     * Runs under the result lock: merges the items, removes the type's raw results from the
     * multimap, and also the child type's for parent types, then adds this type's synchronized
     * object names to the already-synchronized map when that map tracks the type. After removal a
     * later pass over the same type starts with an empty key.
     */
    private void mergeSynchronizationResultItemSynchronized(
            TrackedObjectType objectType,
            List<CttSynchronizationResultItem> resultItems,
            String synchronizationId,
            Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        mergeSynchronizationResultItemToSynchronizationResult(cttSynchronizationResult, objectType, resultItems);
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        Collection<CttObjectSynchronizationResult> objectSynchronizationResults = cttObjectSynchronizationResultsMap.remove(
                buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType)
        );
        if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
            cttObjectSynchronizationResultsMap.remove(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, TrackedObjectType.getChildTypeByParentType(objectType)));
        }
        if (objectTypeToAlreadySynchronizedObjectNamesMap != null && objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType)) {
            // The header map is changed in place; only results of exactly this type add names, and
            // resource results stored under the same key are ignored.
            objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType).addAll(
                    objectSynchronizationResults.stream()
                            .filter(
                                    cttObjectSynchronizationResult -> objectType.equals(cttObjectSynchronizationResult.getObjectType())
                            )
                            .map(CttObjectSynchronizationResult::getTrackedObjectName).collect(Collectors.toSet())
            );
        }
    }

    private static void addLinkingObjectsWarnings(
            List<String> linkingObjectsWarnings,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // Warnings gathered during CPI linking are appended to the result's warnings.
        cttSynchronizationResult.getSynchronizationWarnings().addAll(linkingObjectsWarnings);
    }

    private static void enrichSynchronizationResultCounts(
            int countOfAllActiveObjectsConst,
            Map updatedAgentObjectTypeToLastChangeDateEntries,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // The count replaces the stored one; the last-change entries are merged into the existing
        // map, later values replacing earlier ones for the same key.
        cttSynchronizationResult.setCountOfAllObjects(countOfAllActiveObjectsConst);
        cttSynchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().putAll(updatedAgentObjectTypeToLastChangeDateEntries);
    }

    private static void addObjectTypesToSynchronize(
            List<TrackedObjectType> objectTypesWithShouldBeSynchronizedAdditionally,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // Only types without an item yet, compared by title, are added, so existing items and
        // their counts are left as they are.
        Set<TrackedObjectType> additionalObjectTypes = objectTypesWithShouldBeSynchronizedAdditionally.stream()
                .filter(
                        objectType -> !cttSynchronizationResult.getObjectsInfo().containsKey(objectType.getTitle())
                )
                .collect(Collectors.toSet());
        CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
    }

    private static void setApiPackageNameFromVersion(
            ObjectVersionsPair newAndOldObjectState,
            TrackedObject newVersionObject,
            TrackedObject oldVersionObject,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // Unchanged packages leave the filter untouched; otherwise the new version's name, or the
        // old one's when no new version exists, is stored in the API Hub filter.
        if (!ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(newAndOldObjectState.getType())) {
            ((ApiHubTrackedObjectsSynchronizationFilter) cttSynchronizationResult.getTrackedObjectsSynchronizationFilter()).setApiPackageName(
                    newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName()
            );
        }
    }

    /**
     * Unlike the CPI counterpart, every result is counted, failed or not; failed preparation
     * results are appended only after this runs.
     */
    private static void addApiManagementResourceCounts(
            Map<TrackedObjectType, ? extends List<?>> objectTypeToSyncResultsForApiProxiesMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        List<TrackedObjectType> resourceTypes = TrackedObjectType.getApiManagementResourceObjectTypes();
        for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsForApiProxiesMap.keySet()) {
            if (resourceTypes.contains(trackedObjectType)) {
                CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                resultItem.setCountTotal(objectTypeToSyncResultsForApiProxiesMap.get(trackedObjectType).size() + resultItem.getCountTotal());
            }
        }
    }

    private void collectSapObjectsForSynchronization(
            Set<ProObject> sapObjectsForSynchronization,
            Map childIdAndSwcIdToParentObject,
            Map swcIdsMapping,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // The PRO service sees the linked objects gathered so far, and the set is reset right
        // after, while the lock is held.
        sapObjectsForSynchronization.addAll(
                proTrackedObjectsService.findSapObjectsForSynchronization(
                        childIdAndSwcIdToParentObject,
                        swcIdsMapping,
                        cttSynchronizationResult
                )
        );
        cttSynchronizationResult.setLinkedObjectsToSynchronize(new HashSet<>());
    }

    /**
     * Marks the object processed and queues linked objects not yet processed. The object is marked
     * first, so an object that appears among its own links is not queued.
     */
    private static void prepareSapObjectResult(
            TrackedObjectType objectType,
            ObjectVersionsPair preparedObject,
            ProObject proObjectToSynchronize,
            Set<ProObject> linkedObjectsToSynchronize,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        if (preparedObject.getNewVersionObject() != null || preparedObject.getOldVersionObject() != null) {
            resultItem.incTotal();
        }
        cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().add(proObjectToSynchronize.getIdAndSwcId());
        for (ProObject proObject : linkedObjectsToSynchronize) {
            if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
            }
        }
    }

    /**
     * Sets the type total to the prepared count (zero marks the type finished), adds the processed
     * ids, then queues linked objects not among them. Example: processed {x|s1} and linked {x|s1,
     * y|s1} queue only y|s1.
     */
    private static void prepareNonSapObjectsResult(
            TrackedObjectType objectType,
            int processedObjectsCount,
            Set<ProObject> linkedObjectsToSynchronize,
            Set<String> processedExternalObjectAndSwcIds,
            Map<String, List<ProObject>> duplicateProObjectsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        resultItem.setCountTotal(processedObjectsCount);
        if (processedObjectsCount == 0) {
            resultItem.setSynchronizationFinished(true);
        }
        if (CollectionUtils.isNotEmpty(linkedObjectsToSynchronize) || CollectionUtils.isNotEmpty(processedExternalObjectAndSwcIds)) {
            cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().addAll(processedExternalObjectAndSwcIds);
            for (ProObject proObject : linkedObjectsToSynchronize) {
                if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                    cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
                }
            }
            for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                cttSynchronizationResult.getSynchronizationWarnings().add(
                        String.format(
                                "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization " +
                                        "in software components: %s. " +
                                        "These objects were skipped during synchronization.",
                                esRepositoryObject.getObjectType(),
                                esRepositoryObject.getId(),
                                esRepositoryObject.getName(),
                                esRepositoryObject.getNameSpace(),
                                StringUtils.join(
                                        Utils.getValuesList(
                                                proObjects,
                                                proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())
                                        ),
                                        ", "
                                )
                        )
                );
            }
        }
    }

    /**
     * Sets the type total, marks an empty type finished and, for the repository registry, adds one
     * warning per group of duplicates naming each object's software component and version.
     */
    private static void prepareObjectsResult(
            TrackedObjectType objectType,
            int processedObjectsCount,
            RegistryType registryType,
            Map<String, List<ProObject>> duplicateProObjectsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        resultItem.setCountTotal(processedObjectsCount);
        if (processedObjectsCount == 0) {
            resultItem.setSynchronizationFinished(true);
        }
        if (RegistryType.REPOSITORY.equals(registryType)) {
            for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                cttSynchronizationResult.getSynchronizationWarnings().add(
                        String.format(
                                "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization " +
                                        "in software components: %s. " +
                                        "These objects were skipped during synchronization.",
                                esRepositoryObject.getObjectType(),
                                esRepositoryObject.getId(),
                                esRepositoryObject.getName(),
                                esRepositoryObject.getNameSpace(),
                                StringUtils.join(
                                        Utils.getValuesList(
                                                proObjects,
                                                proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())
                                        ),
                                        ", "
                                )
                        )
                );
            }
        }
    }

    private static void addAdditionalObjectTypesToResult(
            Set<TrackedObjectType> additionalObjectTypes,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
    }

    private static void setResultStage(
            CttSynchronizationStage synchronizationStage,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.setStage(synchronizationStage);
    }

    /**
     * An empty or missing queue gets the request as its only entry. Otherwise queued requests are
     * checked in order; at the first one that covers it, the new request takes that id and adds
     * its destination headers to the queued one; if none covers it, it is appended. The list is
     * put back under the agent key in every case.
     */
    private CttSynchronizationResult joinWaitingQueue(
            CttSynchronizationResult newCttSynchronizationResult,
            String agentId,
            List<CttSynchronizationResult> cttSynchronizationResults,
            IMap<String, List<CttSynchronizationResult>> synchronizedMap
    ) {
        if (CollectionUtils.isEmpty(cttSynchronizationResults)) {
            if (cttSynchronizationResults == null) {
                cttSynchronizationResults = new ArrayList<>();
            }
            newCttSynchronizationResult.setStage(CttSynchronizationStage.ADDED_TO_WAITING_QUEUE);
            log.debug("Adding CTT synchronization to cttSynchronizationWaitingQueue {}", newCttSynchronizationResult.getSynchronizationResultId());
            cttSynchronizationResults.add(newCttSynchronizationResult);
            // The list is a value copy of the map entry, so it must be put back for the added
            // request to be kept.
            synchronizedMap.put(agentId, cttSynchronizationResults);
            return newCttSynchronizationResult;
        }
        for (CttSynchronizationResult cttSynchronizationResultInWaitingQueue : cttSynchronizationResults) {
            log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
            if (newCttSynchronizationResult.isCoveredBy(cttSynchronizationResultInWaitingQueue)) {
                newCttSynchronizationResult.setStage(CttSynchronizationStage.COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION);
                newCttSynchronizationResult.setSynchronizationResultId(
                        cttSynchronizationResultInWaitingQueue.getSynchronizationResultId()
                );
                mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
                synchronizedMap.put(agentId, cttSynchronizationResults);
                log.debug("newCttSynchronizationResult is covered by request from the waiting queue {}", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
                return newCttSynchronizationResult;
            }
        }
        newCttSynchronizationResult.setStage(CttSynchronizationStage.ADDED_TO_WAITING_QUEUE);
        log.debug("newCttSynchronizationResult is not covered by any request from the waiting queue");
        cttSynchronizationResults.add(newCttSynchronizationResult);
        synchronizedMap.put(agentId, cttSynchronizationResults);
        return newCttSynchronizationResult;
    }

    // Returns null when the new request can neither start nor join the running synchronization
    private CttSynchronizationResult joinRunningSynchronization(
            CttSynchronizationResult newCttSynchronizationResult,
            String synchronizationId,
            CttSynchronizationResult existentCttSynchronizationResult,
            IMap<String, CttSynchronizationResult> synchronizedMap
    ) {
        // No result under the id: the new request is stored there and returned READY_TO_START.
        if (existentCttSynchronizationResult == null) {
            newCttSynchronizationResult.setStage(CttSynchronizationStage.READY_TO_START);
            log.debug("Adding CTT synchronization to cttAgentSynchronizationResultsMap {}", newCttSynchronizationResult.getSynchronizationResultId());
            synchronizedMap.put(synchronizationId, newCttSynchronizationResult);
            return newCttSynchronizationResult;
        }

        log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, existentCttSynchronizationResult);
        // Joining needs both the request's consent and coverage; the joined caller takes the
        // running id, its destination headers are merged into the running result, and that result
        // is put back so the merge is kept.
        if (!newCttSynchronizationResult.isDontJoinAnotherSynchronizationRequest() && newCttSynchronizationResult.isCoveredBy(existentCttSynchronizationResult)) {
            newCttSynchronizationResult.setStage(CttSynchronizationStage.COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION);
            newCttSynchronizationResult.setSynchronizationResultId(
                    existentCttSynchronizationResult.getSynchronizationResultId()
            );
            mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, existentCttSynchronizationResult);
            synchronizedMap.put(synchronizationId, existentCttSynchronizationResult);
            log.debug("newCttSynchronizationResult is covered by request with id {}", existentCttSynchronizationResult.getSynchronizationResultId());
            return newCttSynchronizationResult;
        }
        log.debug("newCttSynchronizationResult is not covered by any request which is in progress");
        return null;
    }

    /**
     * Returns the agent's running id, registering this request's id when there is none; the check
     * and put run under the agent key's lock, so two concurrent requests can't both register.
     */
    private static String getOrRegisterSynchronizationId(
            Agent agent,
            CttSynchronizationResult newCttSynchronizationResult,
            String agentId,
            String existingSynchronizationId,
            IMap<String, String> synchronizedMap
    ) {
        if (existingSynchronizationId == null) {
            log.debug("synchronizationId is not found for agent {}. So new CttSynchronizationResult will be registered", agent.getSystemId());
            String newSynchronizationId = newCttSynchronizationResult.getSynchronizationResultId();
            synchronizedMap.put(agentId, newSynchronizationId);
            return newSynchronizationId;
        }
        return existingSynchronizationId;
    }

}
