/*
 * Detects and reports build version changes of CPI agents, and exposes the stored change history
 * for a single agent. At startup, if the scheduler property is enabled, a Camel route is
 * registered whose trigger calls collectAgentVersionChangeInfo on this bean by name. That method
 * walks the active organizations and, for each organization with change detection switched on,
 * joins the per-agent messages from BuildVersionsTrackingProcessor. It emails the result to the
 * organization's configured recipients. retrieveAgentVersionInfoHistory first verifies that the
 * agent belongs to the organization, then maps the stored entries, newest first, to DTOs with
 * UTC-based Date values.
 */
package com.garravan.irt.service.agenthistory;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.AgentVersionChangeInfoDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.PropertyService;
import com.garravan.irt.service.agenthistory.constants.AgentHistoryConstants.CoreRoutes;
import com.garravan.irt.service.agenthistory.domain.BuildVersionsTrackingProcessor;
import com.garravan.irt.service.agenthistory.dto.AgentVersionChangeInfoDto;
import com.garravan.irt.service.agenthistory.exception.BuildVersionsTrackingException;
import com.garravan.irt.service.mail.MailProperties;

import java.lang.reflect.Type;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.util.Objects.nonNull;

@Service
public class BuildVersionsTrackingService {

    private static final Logger log = LoggerFactory.getLogger(BuildVersionsTrackingService.class);

    /**
     * Global switch from application configuration. When false, no tracking route is created, but
     * history retrieval still works.
     */
    @Value("${irt.agent-history-tracking.scheduler-enabled}")
    private boolean agentHistoryTrackingSchedulerEnabled;

    private final CamelContext camelContext;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final BuildVersionsTrackingProcessor buildVersionsTrackingProcessor;

    private final PropertyService propertyService;

    private final AgentVersionChangeInfoDao  agentVersionChangeInfoDao;
    private final MailPropertiesService mailPropertiesService;
    private final EmailSenderFactory emailSenderFactory;
    /**
     * Not final because it can only be built after injection; init fills it from the factory.
     */
    private EmailSender emailSender;

    /**
     * Runs once after construction, once emailSenderFactory has been injected by the constructor.
     */
    @PostConstruct
    private void init() {
        this.emailSender = emailSenderFactory.createEmailSender();
    }

    /**
     * Entry point invoked by the Camel route. It iterates all active organizations returned by the
     * DAO, and nothing is sent for organizations whose switch is off.
     */
    public void collectAgentVersionChangeInfo() {
        log.debug("start #collectAgentVersionChangeInfo");

        // The scheduled path always uses non-batch mode for the DAO and processor calls.
        boolean batchMode = false;

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();

        // Each organization is wrapped in its own try, so a failure in one organization is logged
        // and the remaining ones are still processed.
        for(String orgId: organizationIds) {
            try {
                // process notification updates per organization
                processAgentVersionChangeInfoUpdatesPerOrganization(orgId, batchMode);
            } catch (Exception e) {
                log.error("Error processing organization with ID {}: {}", orgId, e.getMessage(), e);
            }
        }
    }

    private void processAgentVersionChangeInfoUpdatesPerOrganization(String organizationId, boolean batchMode) throws Exception {
        // check if the feature is deactivated for the specific organization
        Property property = propertyService.getByOrganizationIdAndName(organizationId, "enableChangesDetectionForCpiAgents");
        // Boolean.parseBoolean accepts "true" in any letter case. A missing property or any other
        // value means the organization is skipped without querying agents.
        if(property == null || !Boolean.parseBoolean(property.getValue())) {
            return;
        }

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Only agents on the CPI platform are considered for this organization.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        StringBuilder notificationMessageBuilder = new StringBuilder();
        // The current UTC time is taken once, so every agent in this organization is processed
        // with the same timestamp.
        LocalDateTime currentHour = LocalDateTime.now(Clock.systemUTC());
        for (Agent agent : agents) {
            // A failing agent adds nothing to the message, and the others are still appended.
            try {
                String perAgentMessage = buildVersionsTrackingProcessor.createBuildVersionsNotificationMessagePerAgent(currentHour, agent, batchMode);
                notificationMessageBuilder.append(perAgentMessage);
            } catch (Exception e) {
                log.error("Error creating notification message for agent with ID {}: {}", agent.getSystemId(), e.getMessage(), e);
            }
        }
        String createdNotificationMessage = notificationMessageBuilder.toString();
        // An email is sent only if at least one agent produced non-empty text. All agents' text
        // goes into a single email per organization.
        if (StringUtils.isNotEmpty(createdNotificationMessage)) {
            sendOrgSpecificValidatedEmail(createdNotificationMessage, organizationId);
        }
    }

    /**
     * Returns the agent's recorded version changes as DTOs, newest detection first. It throws
     * ApplicationException if the agent is not found within the given organization.
     */
    public List<AgentVersionChangeInfoDto> retrieveAgentVersionInfoHistory(String agentId, String organizationId, boolean batchMode) {

        log.debug("#retrieveAgentVersionInfoHistory: agentId={}, organizationId={}, batchMode={}", agentId, organizationId, batchMode);

        // The ownership check runs before the history query, so history is never read for an agent
        // outside the caller's organization.
        checkIfAgentBelongsToOrganization(agentId, organizationId, batchMode);

        List<AgentVersionChangeInfo> agentVersionChangeInfos = agentVersionChangeInfoDao.selectByAgentOrderByDetectedAtDesc(agentId, batchMode);

        // The anonymous TypeToken subclass captures the full generic type
        // List<AgentVersionChangeInfoDto>, so ModelMapper maps each element to that DTO class.
        Type agentVersionChangeInfoDtoType = new TypeToken<List<AgentVersionChangeInfoDto>>() {
        }.getType();

        // A new mapper with its own type map is built on every call, so the converter below
        // applies only to this mapping.
        ModelMapper modelMapper = new ModelMapper();
        // A null detectedAt stays null. Otherwise the LocalDateTime is read as UTC wall-clock
        // time, so a stored 10:00 becomes the instant 10:00 UTC.
        Converter<LocalDateTime, Date> toDate = context -> nonNull(context.getSource()) ? Date.from(context.getSource().toInstant(ZoneOffset.UTC)) : null;
        modelMapper.createTypeMap(
                AgentVersionChangeInfo.class,
                AgentVersionChangeInfoDto.class
        ).addMappings(
                mapper -> mapper.using(toDate).map(AgentVersionChangeInfo::getDetectedAt, AgentVersionChangeInfoDto::setDetectedAt)
        );

        return modelMapper.map(agentVersionChangeInfos, agentVersionChangeInfoDtoType);
    }

    /**
     * Failures while setting up the route are only logged, with the message alone, so bean
     * creation and application startup continue without the tracking route.
     */
    @PostConstruct
    private void initialize() {
        try {
            createBuildVersionsTrackingRouterIfEnabled();
        } catch (Exception e) {
            log.error("Cannot initialize buildVersionsTracking route {}", e.getMessage());
        }
    }

    /**
     * Public so the route can be rebuilt after startup. It removes any existing route with the
     * same id before adding a new one.
     */
    public void createBuildVersionsTrackingRouterIfEnabled() throws BuildVersionsTrackingException {
        log.debug("#createBuildVersionsTrackingRouterIfEnabled");
        // With the scheduler disabled, this returns before touching Camel, so any existing route
        // is left in place.
        if (!agentHistoryTrackingSchedulerEnabled) {
            return;
        }
        // An ApplicationException from cancelScheduling is thrown outside the try below, so it
        // reaches the caller unwrapped.
        cancelScheduling();
        try {
            camelContext.addRoutes(createBuildVersionsTrackingRouter());
        } catch (Exception e) {
            log.error("Cannot create build versions tracking router: ", e);
            // Camel's checked exception is rethrown as BuildVersionsTrackingException, keeping
            // only its message.
            throw new BuildVersionsTrackingException(e.getMessage());
        }
    }

    private RouteBuilder createBuildVersionsTrackingRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(CoreRoutes.BUILD_VERSIONS_TRACKING_ROUTE.sourceChannel)
                    .routeId(CoreRoutes.BUILD_VERSIONS_TRACKING_ROUTE.routeId)
                    .startupOrder(CoreRoutes.BUILD_VERSIONS_TRACKING_ROUTE.order)
                    .log(LoggingLevel.DEBUG, log, "Start tracking of build versions")
                    .bean("buildVersionsTrackingService", "collectAgentVersionChangeInfo")
                    .end()
                ;
            }
        };
    }

    /**
     * Removes the tracking route if one exists: purge its queue, stop it, then delete it. Any
     * failure in these steps surfaces as ApplicationException.
     */
    private void cancelScheduling() {
        try {
            String routeId = CoreRoutes.BUILD_VERSIONS_TRACKING_ROUTE.routeId;
            // A missing route is normal, for example on the first creation at startup, and is not
            // an error.
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            // Pending messages for the route are purged before stopping, so queued triggers do not
            // run against a route that is being removed.
            SchedulerUtils.purgeQueue(camelContext, camelContext.getEndpointRegistry(), CoreRoutes.BUILD_VERSIONS_TRACKING_ROUTE.routeId);
            // The route is given up to 60 seconds to stop gracefully before removal is attempted.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            boolean isRouteDeleted = camelContext.removeRoute(routeId);
            // removeRoute reports failure by returning false. This is turned into an exception,
            // which the generic catch below wraps into ApplicationException.
            if (!isRouteDeleted) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            log.error("InterruptedException occurred while canceling scheduling", ex);
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    /**
     * Looks the agent up by both id and organization, so an existing agent of another organization
     * is reported the same way as an unknown id.
     */
    private void checkIfAgentBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
    }

    /**
     * Recipients come from the organization's "emailsToNotifyAboutDetectedChanges" property. If it
     * is missing or empty, only a warning is logged and no email is sent.
     */
    private void sendOrgSpecificValidatedEmail(String emailBody, String organizationId) throws Exception {
        log.debug("#sendOrgSpecificValidatedEmail: emailBody={}, organizationId={}", emailBody, organizationId);

        MailProperties mailProperties = mailPropertiesService.getMailProperties();

        Property property = propertyService.getByOrganizationIdAndName(organizationId, "emailsToNotifyAboutDetectedChanges");

        if (!Optional.ofNullable(property).isPresent() || StringUtils.isEmpty(property.getValue())) {
            log.warn("no recipients of email found organizationId ={}",organizationId);
        } else {
            // The property value is placed as a whole into emailTo on the MailProperties instance
            // returned by the service.
            mailProperties.setEmailTo(property.getValue());

            MailSendRequest mailSendRequest = createMailSendRequest(mailProperties, emailBody);
            emailSender.sendEmail(mailSendRequest);
        }
    }

    /**
     * Builds an HTML email with a fixed subject. Both the request and its SMTP URL builder take
     * the recipient from the mail properties set just before.
     */
    private MailSendRequest createMailSendRequest(MailProperties mailProperties, String emailBody) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setEmailTo(mailProperties.getEmailTo());
        // The recipient string is captured now and embedded in the URL later, independent of the
        // properties object that the function receives.
        mailSendRequest.setSmtpUrlCreator(defineSmtpUrlCreator(mailSendRequest.getEmailTo()));
        mailSendRequest.setTypeOfContent("text/html; charset=UTF-8");
        mailSendRequest.setEmailBody(emailBody);
        // The sender is asked to validate the recipient value before sending.
        mailSendRequest.setCheckEmailTo(true);

        Map<String, String> headers = new HashMap<>();
        headers.put("subject", "Build Version Updates: Summary of Recent Changes");
        mailSendRequest.setHeaders(headers);

        mailSendRequest.setMailProperties(mailProperties);

        return mailSendRequest;
    }

    /**
     * The returned function is applied to a MailProperties instance to build the endpoint URL. The
     * port is formatted with %d, so getSmtpPort must return an integral type or formatting fails.
     * The STARTTLS flag is written as true or false.
     */
    private Function<MailProperties, String> defineSmtpUrlCreator(String emailTo) {
        // Credentials and addresses are passed as RAW values, and the protocol enum's name becomes
        // the URL scheme.
        return mailPropertiesForSmtpUrlCreation -> String.format(
            "%s://%s:%d?username=RAW(%s)&password=RAW(%s)&from=RAW(%s)&to=RAW(%s)&contentType=text/html&mail.smtp.starttls.enable=%s",
            mailPropertiesForSmtpUrlCreation.getMailProtocol().name(),
            mailPropertiesForSmtpUrlCreation.getSmtpHost(),
            mailPropertiesForSmtpUrlCreation.getSmtpPort(),
            mailPropertiesForSmtpUrlCreation.getSmtpUsername(),
            mailPropertiesForSmtpUrlCreation.getSmtpPassword(),
            mailPropertiesForSmtpUrlCreation.getEmailFrom(),
            emailTo,
            mailPropertiesForSmtpUrlCreation.isEnableStartTLS()
        );
    }

    public BuildVersionsTrackingService(
            final CamelContext camelContext,
            final OrganizationDao organizationDao,
            final AgentDao agentDao,
            final BuildVersionsTrackingProcessor buildVersionsTrackingProcessor,
            final PropertyService propertyService,
            final AgentVersionChangeInfoDao agentVersionChangeInfoDao,
            final MailPropertiesService mailPropertiesService,
            final EmailSenderFactory emailSenderFactory
    ) {
        this.camelContext = camelContext;
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.buildVersionsTrackingProcessor = buildVersionsTrackingProcessor;
        this.propertyService = propertyService;
        this.agentVersionChangeInfoDao = agentVersionChangeInfoDao;
        this.mailPropertiesService = mailPropertiesService;
        this.emailSenderFactory = emailSenderFactory;
    }
}
