package com.garravan.irt.devops.transport.event;

import com.garravan.irt.common.model.transport.Transport;

/**
 * Event carrying the transport whose approval started or completed.
 * TransportEmailNotificationEventListener handles it after the publishing transaction commits.
 */
public class ApprovalStartedOrCompleted {

    private Transport transport;

    public ApprovalStartedOrCompleted(final Transport transport) {
        this.transport = transport;
    }

    /**
     * Get the value of {@link #transport } of type {@link Transport} .
     *
     * @return the transport
     */

    public Transport getTransport() {
        return this.transport;
    }

    /**
     * Set the value of {@link #transport} of type {@link Transport}.
     *
     * @param transport of type {@link Transport}
     */

    public void setTransport(final Transport transport) {
        this.transport = transport;
    }

    @Override
    public String toString() {
        return "ApprovalStartedOrCompleted(transport=" + this.getTransport() + ")";
    }
}
