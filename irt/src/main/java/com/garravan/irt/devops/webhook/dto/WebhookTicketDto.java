/*
 * Webhook payload for a ticket event. Beside the shared event type, time and entity id, it carries
 * the ticket's details, its landscape, its tags and its tracked objects, each already in webhook
 * form. Instances are built through the constructor builder, and the entity type reported is
 * TICKET.
 */
package com.garravan.irt.devops.webhook.dto;

import com.garravan.irt.common.model.enumeration.WebhookEntityType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class WebhookTicketDto extends WebhookEntityDto {

    private String technicalTicketId;

    private String name;

    private String releaseName;

    private String assignee;

    private String externalTicketId;

    private String externalTicketLink;

    private String status;

    private WebhookLandscapeDto landscape;

    private List<String> tags;

    private String description;

    private Date creationDate;

    private String createdBy;

    /**
     * Each entry is a WebhookTrackedObjectDto made from a TrackedObject, so no model object is
     * exposed in the payload.
     */
    private List<WebhookTrackedObjectDto> trackedObjects;

    /**
     * The builder sits on the constructor, not the class, so that it also takes the inherited
     * eventType, eventTime and garravanEntityId. A class-level builder would only see this class's
     * fields.
     */
    @Builder
    public WebhookTicketDto(
        WebhookEventType eventType,
        Date eventTime,
        String garravanEntityId,
        String technicalTicketId,
        String name,
        String releaseName,
        String assignee,
        String externalTicketId,
        String externalTicketLink,
        String status,
        WebhookLandscapeDto landscape,
        List<String> tags,
        String description,
        Date creationDate,
        String createdBy,
        List<WebhookTrackedObjectDto> trackedObjects
    ) {
        // The base constructor must run first and sets the three shared event fields. The
        // remaining arguments are assigned without checks, so any of them may be null.
        super(eventType, eventTime, garravanEntityId);
        this.technicalTicketId = technicalTicketId;
        this.name = name;
        this.releaseName = releaseName;
        this.assignee = assignee;
        this.externalTicketId = externalTicketId;
        this.externalTicketLink = externalTicketLink;
        this.status = status;
        this.landscape = landscape;
        // The list reference is kept as passed, so later changes to the caller's list show up in
        // this payload.
        this.tags = tags;
        this.description = description;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.trackedObjects = trackedObjects;
    }

    @Override
    public WebhookEntityType getEntityType() {
        // Constant for this subclass, which separates ticket payloads from transport payloads.
        return WebhookEntityType.TICKET;
    }
}
