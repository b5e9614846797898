/*
 * Abstract base for webhook payloads that holds the event type, event time and entity id common to
 * each payload, fills them through the constructor, and makes every concrete subclass name its own
 * entity type.
 */
package com.garravan.irt.devops.webhook.dto;

import com.garravan.irt.common.model.enumeration.WebhookEntityType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@Getter
@Setter
public abstract class WebhookEntityDto {

    private WebhookEventType eventType;

    private Date eventTime;

    private String garravanEntityId;

    public WebhookEntityDto(final WebhookEventType eventType, final Date eventTime, final String garravanEntityId) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.garravanEntityId = garravanEntityId;
    }

    /**
     * Each subclass returns one fixed constant, with no stored field behind it.
     */
    public abstract WebhookEntityType getEntityType();
}
