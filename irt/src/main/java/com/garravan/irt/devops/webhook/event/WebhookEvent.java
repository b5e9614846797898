/*
 * Base class for webhook events. It holds the event type, organization id and username that a
 * subclass passes in, and a creation timestamp. Lombok generates read-only getters.
 */
package com.garravan.irt.devops.webhook.event;

import com.garravan.irt.common.model.enumeration.WebhookEventType;
import lombok.Getter;

import java.util.Date;

@Getter
public abstract class WebhookEvent {

    private final WebhookEventType webhookEventType;

    private final String organizationId;
    private final String username;

    public WebhookEvent(final WebhookEventType webhookEventType,
                        final String organizationId, final String username) {

        this.webhookEventType = webhookEventType;
        this.organizationId = organizationId;
        this.username = username;
    }

    /**
     * Set once, when the object is constructed, and there is no setter.
     */
    private final Date eventTime = new Date();
}
