/*
 * Webhook event that adds a landscape id and a ticket id to the base fields. Lombok's toString
 * covers only these two fields, because callSuper defaults to false.
 */
package com.garravan.irt.devops.webhook.event;

import com.garravan.irt.common.model.enumeration.WebhookEventType;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class WebhookTicketEvent extends WebhookEvent {

    private final String landscapeId;
    private final String ticketId;

    public WebhookTicketEvent(WebhookEventType webhookEventType, String organizationId, String username,
                              String landscapeId, String ticketId) {
        // Passing to super also fixes the eventTime stamp.
        super(webhookEventType, organizationId, username);
        this.landscapeId = landscapeId;
        this.ticketId = ticketId;
    }
}
