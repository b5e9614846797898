/*
 * Entities a webhook can concern: tickets or transports.
 */
package com.garravan.irt.common.model.enumeration;

public enum WebhookEntityType {
    TICKET, TRANSPORT
}
