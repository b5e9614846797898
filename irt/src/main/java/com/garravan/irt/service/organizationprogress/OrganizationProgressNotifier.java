/*
 * Turns agent, ticket and transport actions and migration reports into OrganizationProgressEvent
 * objects and publishes them through Spring's ApplicationEventPublisher, where the listener in the
 * same package picks them up. Platform-specific event types come from static lookups on
 * OrganizationProgressEventType; tickets and transports first load their landscape to learn the
 * platform. Every path funnels into the public publishEvent, which drops the event when statistics
 * collection is switched off.
 */
package com.garravan.irt.service.organizationprogress;

import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class OrganizationProgressNotifier implements OrganizationProgressNotifierFacade {

    private static final Logger log = LoggerFactory.getLogger(OrganizationProgressNotifier.class);

    private final ApplicationEventPublisher applicationEventPublisher;
    private final LandscapeDao landscapeDao;
    /**
     * Read from irt.config.collect-organization-statistic and true when the property is absent.
     */
    private final boolean collectOrganizationStatistic;

    public OrganizationProgressNotifier(
        ApplicationEventPublisher applicationEventPublisher,
        LandscapeDao landscapeDao,
        @Value("${irt.config.collect-organization-statistic:true}") boolean collectOrganizationStatistic
    ) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.landscapeDao = landscapeDao;
        this.collectOrganizationStatistic = collectOrganizationStatistic;
    }

    public void publishAgentCreatedOrganizationProgressEvent(Agent agent) {
        log.debug("#publishAgentCreatedOrganizationProgressEvent(Agent agent): {}", agent);
        // Agents carry their own platform, so no landscape lookup is needed here.
        publishEvent(agent.getOrganizationId(), OrganizationProgressEventType.getAgentCreatedEventByPlatform(agent.getPlatform()));
    }

    public void publishTicketCreatedOrganizationProgressEvent(Ticket ticket, boolean batchMode) {
        log.debug("#publishTicketCreatedOrganizationProgressEvent(Ticket ticket, boolean batchMode): {}, {}", ticket, batchMode);
        // The landscape is fetched by the ticket's main landscape id within the ticket's
        // organization, only to get its platform.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            ticket.getMainLandscapeId(), ticket.getOrganizationId(), batchMode
        );
        publishEvent(ticket.getOrganizationId(), OrganizationProgressEventType.getTicketCreatedEventByPlatform(landscape.getPlatform()));
    }

    public void publishTransportCreatedOrganizationProgressEvent(Transport transport, boolean batchMode) {
        log.debug("#publishTransportCreatedOrganizationProgressEvent(Transport transport, boolean batchMode): {}, {}", transport, batchMode);
        // Same lookup as for tickets, but keyed by the transport's landscape id; the imported
        // variant below differs only in the event type chosen.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            transport.getLandscapeId(), transport.getOrganizationId(), batchMode
        );
        publishEvent(transport.getOrganizationId(), OrganizationProgressEventType.getTransportCreatedEventByPlatform(landscape.getPlatform()));
    }

    public void publishTransportImportedOrganizationProgressEvent(Transport transport, boolean batchMode) {
        log.debug("#publishTransportImportedOrganizationProgressEvent(Transport transport, boolean batchMode): {}, {}", transport, batchMode);
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            transport.getLandscapeId(), transport.getOrganizationId(), batchMode
        );
        publishEvent(transport.getOrganizationId(), OrganizationProgressEventType.getTransportImportedEventByPlatform(landscape.getPlatform()));
    }

    public void publishMigrationReportOrganizationProgressEvent(String organizationId) {
        log.debug("#publishMigrationReportOrganizationProgressEvent(String organizationId): {}", organizationId);
        // Migration reports use one fixed event type regardless of platform.
        publishEvent(organizationId, OrganizationProgressEventType.MIGRATION_REPORT);
    }

    public void publishEvent(OrganizationProgressEvent organizationProgressEvent) {
        log.debug("#publishEvent(OrganizationProgressEvent organizationProgressEvent): {}", organizationProgressEvent);
        // Checked here so both the typed helpers and direct callers of this overload are gated by
        // the same flag.
        if (!collectOrganizationStatistic) {
            log.debug("organization progress events are now allowed");
            return;
        }
        // The listener is async and transactional, so handling waits until the caller's
        // transaction commits, or starts at once when there is none.
        applicationEventPublisher.publishEvent(organizationProgressEvent);
    }

    private void publishEvent(String organizationId, OrganizationProgressEventType eventType) {
        // A null type from a platform lookup is logged and dropped rather than published.
        if (eventType == null) {
            log.warn("eventType is null");
            return;
        }
        publishEvent(new OrganizationProgressEvent(organizationId, eventType));
    }

}
