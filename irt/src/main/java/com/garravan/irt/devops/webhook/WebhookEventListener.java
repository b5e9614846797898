/*
 * Turns ticket and transport webhook events into JSON payloads and POSTs each payload to the
 * external integrations configured on the landscape for that event type, recording one audit entry
 * per delivery. Both handlers run asynchronously and are bound to the publishing transaction. Each
 * one loads its entities by id within the event's organization, builds a DTO and serializes it
 * once with ObjectMapper. A transport payload embeds one ticket DTO per ticket attached to the
 * transport. handleExternalIntegrations sends the same body to each integration and appends a
 * success or failure audit entry to the caller's list. The caller then links each entry to the
 * ticket or transport and saves it.
 */
package com.garravan.irt.devops.webhook;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.webhook.dto.WebhookLandscapeDto;
import com.garravan.irt.devops.webhook.dto.WebhookTicketDto;
import com.garravan.irt.devops.webhook.dto.WebhookTrackedObjectDto;
import com.garravan.irt.devops.webhook.dto.WebhookTransportDto;
import com.garravan.irt.devops.webhook.event.WebhookEvent;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;
import com.garravan.irt.util.IrtCipher;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.web.client.RestTemplate;

@Service
public class WebhookEventListener {

    private static final Logger log = LoggerFactory.getLogger(WebhookEventListener.class);

    private final LandscapeDao landscapeDao;
    private final ExternalIntegrationDao externalIntegrationDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;
    private final AuditService auditService;
    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper objectMapper;
    /**
     * Every DAO and search call in this listener passes batchMode as false.
     */
    private final boolean batchMode = false;

    public WebhookEventListener(
        LandscapeDao landscapeDao,
        ExternalIntegrationDao externalIntegrationDao,
        TransportDao transportDao,
        TicketSearchService ticketSearchService,
        AuditService auditService,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        ObjectMapper objectMapper) {
        this.landscapeDao = landscapeDao;
        this.externalIntegrationDao = externalIntegrationDao;
        this.transportDao = transportDao;
        this.ticketSearchService = ticketSearchService;
        this.auditService = auditService;
        this.httpClientsFactory = httpClientsFactory;
        this.objectMapper = objectMapper;
    }

    @Async
    @TransactionalEventListener(fallbackExecution = true)
    @Transactional
    public void handleWebhookTicketEvent(WebhookTicketEvent webhookEvent) throws Exception {
        log.debug("#handleWebhookTicketEvent(WebhookTicketEvent webhookEvent): {}", webhookEvent);
        String organizationId = webhookEvent.getOrganizationId();

        Landscape landscape = landscapeDao.getByIdAndOrganizationId(webhookEvent.getLandscapeId(), organizationId, batchMode);
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(webhookEvent.getTicketId(), organizationId, batchMode, false);
        WebhookTicketDto webhookTicketDto = buildWebhookTicketDto(webhookEvent, landscape, ticket);

        String webhookTicketDtoJson = objectMapper.writeValueAsString(webhookTicketDto);
        List<AuditEntry> auditEntries = new ArrayList<>();
        // All HTTP deliveries finish before any audit entry is saved; entries are linked to the
        // ticket only after every integration has been tried.
        handleExternalIntegrations(auditEntries, webhookEvent, webhookTicketDtoJson, landscape);
        for (AuditEntry auditEntry : auditEntries) {
            AuditService.addTicketLinkToAuditEntry(auditEntry, ticket);
            auditService.save(auditEntry);
        }
    }

    /**
     * This handler has no fallbackExecution, so a transport event published outside a transaction
     * is not handled. By default the listener runs after the publishing transaction commits.
     */
    @Async
    @TransactionalEventListener
    public void handleWebhookTransportEvent(WebhookTransportEvent webhookEvent) throws Exception {
        log.debug("#handleWebhookTransportEvent(WebhookTransportEvent webhookEvent): {}", webhookEvent);
        String organizationId = webhookEvent.getOrganizationId();

        Transport transport = transportDao.getByIdAndOrganizationId(webhookEvent.getTransportId(), organizationId, batchMode);
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(transport.getLandscapeId(), organizationId, batchMode);
        // Every ticket attached to the transport is loaded in full and becomes a ticket DTO
        // carrying the transport event's type and time, so the payload lists all of them.
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId(), batchMode);

        List<WebhookTicketDto> webhookTicketDtoList = new ArrayList<>();
        for (String ticketId : ticketIds) {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, batchMode, false);
            WebhookTicketDto webhookTicketDto = buildWebhookTicketDto(
                    webhookEvent.getWebhookEventType(),
                    webhookEvent.getEventTime(),
                    landscape,
                    ticket
            );
            webhookTicketDtoList.add(webhookTicketDto);
        }

        WebhookTransportDto webhookTransportDto = buildWebhookTransportDto(webhookEvent, transport, landscape, webhookTicketDtoList);
        String webhookTransportDtoJson = objectMapper.writeValueAsString(webhookTransportDto);

        List<AuditEntry> auditEntries = new ArrayList<>();
        handleExternalIntegrations(auditEntries, webhookEvent, webhookTransportDtoJson, landscape);
        for (AuditEntry auditEntry : auditEntries) {
            AuditService.addTransportLinkToAuditEntry(auditEntry, transport);
            auditService.save(auditEntry);
        }
    }

    /**
     * Overload that takes the event type and time from a ticket event and delegates to the general
     * builder.
     */
    private WebhookTicketDto buildWebhookTicketDto(WebhookTicketEvent webhookTicketEvent, Landscape landscape, Ticket ticket) {
        return buildWebhookTicketDto(
                webhookTicketEvent.getWebhookEventType(),
                webhookTicketEvent.getEventTime(),
                landscape,
                ticket
        );
    }

    /**
     * The release name is null when the ticket has no release; the landscape block and the
     * tracked-object list come from the helpers below.
     */
    private WebhookTicketDto buildWebhookTicketDto(WebhookEventType eventType, Date eventTime, Landscape landscape, Ticket ticket) {
        return WebhookTicketDto.builder()
                .eventType(eventType)
                .eventTime(eventTime)
                .garravanEntityId(ticket.getId())
                .technicalTicketId(ticket.getTechnicalTicketId())
                .name(ticket.getName())
                .releaseName(ticket.getRelease() != null ? ticket.getRelease().getTitle() : null)
                .assignee(ticket.getAssigneeEmail())
                .externalTicketId(ticket.getExternalTicketId())
                .externalTicketLink(ticket.getExternalTicketLink())
                .status(ticket.getStatus().getId())
                .landscape(buildWebhookLandscapeDto(landscape))
                .tags(Utils.getValuesList(ticket.getTags(), Tag::getName))
                .description(ticket.getDescriptionLog())
                .creationDate(ticket.getCreationDate())
                .createdBy(ticket.getCreatedBy())
                .trackedObjects(getWebhookTrackedObjectDtoList(ticket))
                .build();
    }

    private WebhookTransportDto buildWebhookTransportDto(
            WebhookTransportEvent webhookEvent,
            Transport transport,
            Landscape landscape,
            List<WebhookTicketDto> webhookTicketDtoList
    ) {
        // Sorts the approvals newest first by approval date, so index 0 below is the latest; a
        // null approval date makes the comparator throw NullPointerException.
        List<TransportApprovalData> transportApprovalDataList = transport.getDeserializedAdditionalData().getTransportApprovalDataList();
        transportApprovalDataList.sort(Comparator.comparing(TransportApprovalData::getApprovalDate).reversed());

        return WebhookTransportDto.builder()
                .eventType(webhookEvent.getWebhookEventType())
                .eventTime(webhookEvent.getEventTime())
                .garravanEntityId(transport.getId())
                .technicalTransportId(transport.getTechnicalTransportId())
                .landscape(buildWebhookLandscapeDto(landscape))
                .status(transport.getStatus())
                .active(transport.isActive())
                .valid(Boolean.TRUE.equals(transport.getValid()))
                .importedBy(transport.getImportedBy())
                .importDate(transport.getDeserializedAdditionalData().getImportDate())
                .lastTransportApprovalData(CollectionUtils.isNotEmpty(transportApprovalDataList) ? transportApprovalDataList.get(0) : null)
                .webhookTicketDtoList(webhookTicketDtoList)
                .build();
    }

    /**
     * Keeps only tracked objects whose type is among the main tracked object types and wraps each
     * one in a DTO.
     */
    private List<WebhookTrackedObjectDto> getWebhookTrackedObjectDtoList(Ticket ticket) {
        return ticket.getCttProObjects().stream()
                .filter(trackedObject -> TrackedObjectType.getMainTrackedObjectTypes().contains(trackedObject.getObjectType()))
                .map(WebhookTrackedObjectDto::new)
                .collect(Collectors.toList());
    }

    /**
     * The target system comes only from the landscape's first target agent system; any others are
     * left out of the payload.
     */
    private WebhookLandscapeDto buildWebhookLandscapeDto(Landscape landscape) {
        return WebhookLandscapeDto.builder()
                .garravanEntityId(landscape.getId())
                .name(landscape.getName())
                .platform(landscape.getPlatform())
                .sourceSystemId(landscape.getSourceAgentSystemId())
                .targetSystemId(landscape.getFirstTargetAgentSystemId())
                .compositeLandscapeId(landscape.getCompositeLandscapeId())
                .orderNumber(landscape.getOrderNumber())
                .build();
    }

    /**
     * One random group id is shared by every audit entry of a single event, which ties its
     * deliveries together. The integration ids come from the landscape's webhook configuration
     * keyed by event type, and an event type with no entry yields an empty id list.
     */
    private void handleExternalIntegrations(List<AuditEntry> auditEntries, WebhookEvent webhookEvent, String body, Landscape landscape) throws URISyntaxException {
        String auditEntryGroupId = UUID.randomUUID().toString();

        List<String> externalIntegrationIds = landscape.getDeserializedAdditionalData()
                .getWebhookIntegrations()
                .getOrDefault(webhookEvent.getWebhookEventType(), Collections.emptyList());

        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(webhookEvent.getOrganizationId());
        externalIntegrationSearchCriteria.setExternalIntegrationIds(externalIntegrationIds);

        // The search is limited to the event's organization and the configured ids.
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, batchMode);

        for (ExternalIntegration externalIntegration : externalIntegrations) {
            String urlString = externalIntegration.getDeserializedAdditionalData().getUrl();
            // The URI is built outside the try. A malformed URL therefore throws
            // URISyntaxException out of this method, which skips the remaining integrations and
            // never reaches the caller's save loop.
            URI url = new URI(urlString);

            try {
                log.debug("trying to send POST request to {}. Body: {}", urlString, body);
                // Each integration gets a fresh RestTemplate from the cloud-integration factory.
                RestTemplate restTemplate = httpClientsFactory.createRestTemplate();

                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                // Basic auth uses the integration's username and its stored password after
                // IrtCipher.decrypt, encoded as UTF-8.
                headers.setBasicAuth(
                        externalIntegration.getDeserializedAdditionalData().getUsername(),
                        IrtCipher.decrypt(externalIntegration.getDeserializedAdditionalData().getPassword()),
                        StandardCharsets.UTF_8
                );

                HttpEntity<String> requestEntity = new HttpEntity<>(body, headers);

                // The response body is read as a String but not used. Reaching the next line only
                // means the call returned without throwing.
                restTemplate.exchange(
                        url,
                        HttpMethod.POST,
                        requestEntity,
                        String.class
                );

                AuditEntry auditEntry = getAuditEntry(body, EventName.WEBHOOK_SUCCESSFUL, auditEntryGroupId, webhookEvent.getOrganizationId(), webhookEvent.getUsername());
                auditEntry.setMessageHeader(String.format("Request is sent successfully to %s", urlString));
                auditEntries.add(auditEntry);

            } catch (Exception ex) {
                log.error("Can't execute webhook integration: ", ex);
                AuditEntry auditEntry = getAuditEntry(body, EventName.WEBHOOK_FAILED, auditEntryGroupId, webhookEvent.getOrganizationId(), webhookEvent.getUsername());
                auditEntry.setMessageHeader(String.format("Request is failed: %s. Error message: %s", urlString, ExceptionUtils.getMessage(ex)));
                auditEntries.add(auditEntry);
            }
        }
    }

    /**
     * Success and failure entries share event type WEBHOOK_INTEGRATION and level INFO and differ
     * only in event name. The message holds the full JSON body, and the creation time is set when
     * the entry is built, after the request has finished.
     */
    private AuditEntry getAuditEntry(String body, EventName eventName, String auditEntryGroupId, String organizationId, String currentUserName) {
        AuditEntry entry = new AuditEntry();
        entry.setEventType(EventType.WEBHOOK_INTEGRATION);
        entry.setEventName(eventName);
        entry.setEventLevel(EventLevel.INFO);
        entry.setCreatedBy(currentUserName);
        entry.setCreationDate(new Date());
        entry.setGroupId(auditEntryGroupId);
        entry.setOrganizationId(organizationId);
        entry.setMessage(body);

        return entry;
    }
}
