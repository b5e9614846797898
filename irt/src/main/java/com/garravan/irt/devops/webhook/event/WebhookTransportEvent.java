/*
 * Webhook event that carries a transport id alongside the base type, organization and user. Its
 * Lombok toString prints only transportId.
 */
package com.garravan.irt.devops.webhook.event;

import com.garravan.irt.common.model.enumeration.WebhookEventType;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class WebhookTransportEvent extends WebhookEvent {

    private final String transportId;

    public WebhookTransportEvent(WebhookEventType webhookEventType, String organizationId, String username, String transportId) {
        super(webhookEventType, organizationId, username);
        this.transportId = transportId;
    }
}
