/*
 * Events a webhook can report, for tickets and for transports, with a mapping from transport
 * status to event.
 */
package com.garravan.irt.common.model.enumeration;

public enum WebhookEventType {

    //Ticket types
    TICKET_CREATED,
    TICKET_IN_TRANSPORT,
    TICKET_RESOLVED,

    //Transport statuses
    TRANSPORT_CREATED,
    TRANSPORT_WAITING_FOR_APPROVAL,
    TRANSPORT_APPROVED,
    TRANSPORT_IMPORTED,
    TRANSPORT_ROLLED_BACK,
    TRANSPORT_CANCELED,
    TRANSPORT_DECLINED;

    /**
     * Names differ for two statuses: IN_PROGRESS gives TRANSPORT_APPROVED and REVERTED gives
     * TRANSPORT_ROLLED_BACK. Every status has a case, so null comes only from a status added
     * without one; a null status throws NullPointerException.
     */
    public static WebhookEventType getByTransportStatus(TransportStatus transportStatus) {
        switch (transportStatus) {
            case CREATED:
                return TRANSPORT_CREATED;
            case WAITING_FOR_APPROVAL:
                return TRANSPORT_WAITING_FOR_APPROVAL;
            case IN_PROGRESS:
                return TRANSPORT_APPROVED;
            case IMPORTED:
                return TRANSPORT_IMPORTED;
            case REVERTED:
                return TRANSPORT_ROLLED_BACK;
            case CANCELED:
                return TRANSPORT_CANCELED;
            case DECLINED:
                return TRANSPORT_DECLINED;
            default:
                return null;
        }
    }
}
