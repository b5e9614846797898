/*
 * Short summary of a transport: the id and name handled by GeneralShortInfo, plus the technical id
 * and status.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportShortInfo extends GeneralShortInfo {
    private String technicalTransportId;
    private TransportStatus status;

    /**
     * Copies values from the given transport at construction time, so later changes to the
     * transport are not reflected; a null transport throws NullPointerException.
     */
    public TransportShortInfo(Transport transport) {
        super(transport.getId(), transport.getName());
        this.technicalTransportId = transport.getTechnicalTransportId();
        this.status = transport.getStatus();
    }
}
