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
     * Batch-mode mapper selected by the qualifier batchTrackedObjectsMapper, distinct from any
     * default TrackedObjectsMapper bean.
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
     * Batch-mode mapper selected by the qualifier batchTransportMapper.
     */
    private final TransportMapper batchTransportMapper;
    private final AgentMapper agentMapper;
    private final TransportDao transportDao;

    private final SecurityContentCredentialDao securityContentCredentialDao;

    private final CamelContext camelContext;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    /**
     * Boxed Boolean bound to the property
     * irt.git-integration.suppress-errors-during-synchronization, which defaults to true.
     */
    private final Boolean gitSuppressErrorsDuringSynchronization;
    /**
     * Bound to the property irt.ctt.skip-synchronization-of-pro-transports, which defaults to
     * false.
     */
    private final boolean skipSynchronizationOfProTransportsGlobally;
    /**
     * Hazelcast-backed idempotent repository qualified as cttSynchronizationIdempotentRepository.
     * Because it is backed by Hazelcast, its entries are shared across cluster members.
     */
    private final HazelcastIdempotentRepository repository;
    private final IntegrationContentClient integrationContentClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final TaggingRuleDao taggingRuleDao;
    private final TaggingService taggingService;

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
     * Runs once at startup and rebuilds the scheduler routes for every agent of every active
     * organization. Camel routes are held in memory, so without this step no automatic
     * synchronization would run after a restart.
     */
    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Only agents on platforms that support change-tracking synchronization are
                // loaded. Agents on other platforms never get a scheduler route.
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCttSynchronization());
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // Decentral adapter engine agents are skipped. Unlike
                    // updateSynchronizationSchedulerRoute, this call does not guard against null
                    // additional data, so a null here throws and is caught per organization.
                    if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                        continue;
                    }
                    updateSynchronizationSchedulerRoute(agent);
                }
            } catch (Exception e) {
                log.error("Cannot initialize Synchronization Scheduler Route for organization {}", organizationId);
            }
        }
    }

    /**
     * The flag is read from a Camel message header, so this method can be called as a bean from a
     * route.
     */
    public CttSynchronizationRequest createDefaultRequest(@Header("processAutomaticCttSynchronizationForcibly") boolean processAutomaticCttSynchronizationForcibly) {
        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createDefaultRequest();
        // A forced run turns on all three full-rescan options together: rebuilding links, checking
        // metadata of all existing objects, and synchronizing tracked objects forcibly. Without
        // the flag, the default request from CttSynchronizationRequest is used unchanged.
        if (processAutomaticCttSynchronizationForcibly) {
            cttSynchronizationRequest.setRebuildLinksForcefully(true);
            cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects(true);
            cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(true);
        }
        return cttSynchronizationRequest;
    }

    public void updateSynchronizationSchedulerRoute(Agent agent) {
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData != null) {
            // The existing schedule is always cancelled first, even when synchronization has just
            // been disabled. This keeps the method idempotent: calling it again after a settings
            // change replaces the route instead of duplicating it. When the additional data is
            // null nothing is touched, so any existing route stays as it is.
            cancelScheduling(agentId);
            // If automatic synchronization is disabled, the method stops here after cancelling, so
            // no route exists for the agent.
            if (!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled()) {
                return;
            }
            String cronExpression = deserializedAdditionalData.getSynchronizationCronExpression();
            // A blank or missing expression falls back to a six-field default schedule, read as
            // second 0, minute 30, every second hour.
            if (StringUtils.isBlank(cronExpression)) {
                cronExpression = "0 30 */2 * * *";
            }
            // The expression is normalised through SchedulerUtils before validation, so the string
            // that gets validated and scheduled is the converted form, not the raw stored value.
            cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
            try {
                // Quartz validation throws ParseException on a bad expression. The error is
                // logged, and the agent is left with no route, because the old one was already
                // cancelled above.
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(
                    createCttSynchronizationScheduledRouter(agent, cronExpression)
                );
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                // Route creation failures are only logged and not rethrown, so callers such as
                // initialize carry on with the next agent.
                log.error("Cannot update route: ", e);
            }
        }
    }

    private void cancelScheduling(String agentId) {
        try {
            // Scheduler routes are per agent: the shared scheduler route id plus "-" plus the
            // agent id. Creating and cancelling must build this id the same way, or the old route
            // will not be found.
            String routeId = Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId;
            // A missing route is normal, for example on first start or when automatic
            // synchronization was never enabled. It is treated as already cancelled rather than as
            // an error.
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            // Pending synchronization work queued for the shared synchronization route is purged
            // before the agent's scheduler route is stopped. Otherwise a run triggered by the old
            // schedule could still execute after the schedule has changed or been disabled. The
            // purge targets the common synchronization route id, not the per-agent scheduler id,
            // so it affects that shared endpoint rather than only this agent.
            SchedulerUtils.purgeQueue(camelContext, camelContext.getEndpointRegistry(), Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE.routeId);

            // Stopping waits up to 60 seconds for in-flight exchanges to finish. Camel requires a
            // route to be stopped before removeRoute can succeed, so this must run first.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);

            // removeRoute returns false when the route could not be removed, for example when it
            // is still running. That is turned into an exception so the caller never goes on to
            // add a second route under the same id.
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so code higher up the call stack can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            log.error("InterruptedException occurred while canceling scheduling", ex);
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            // Every other failure, including the IllegalStateException above, is rethrown as
            // ApplicationException. updateSynchronizationSchedulerRoute does not catch it around
            // cancelScheduling, so a failed cancel aborts the whole update and no new route is
            // added.
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

}
