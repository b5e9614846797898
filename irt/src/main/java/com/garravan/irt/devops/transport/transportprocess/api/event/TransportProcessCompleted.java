/*
 * Event object recording a finished transport process: its type, the transport involved and the
 * creator's technical id. Lombok generates getters, setters and toString, so every field stays
 * mutable after construction.
 */
package com.garravan.irt.devops.transport.transportprocess.api.event;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportProcessCompleted {

    private TransportProcessType transportProcessType;
    private Transport transport;
    private String transportProcessCreatorTechnicalId;

    /**
     * Stores all three arguments as given, with no null checks, so any field may be null.
     */
    public TransportProcessCompleted(final TransportProcessType transportProcessType, final Transport transport, final String transportProcessCreatorTechnicalId) {
        this.transportProcessType = transportProcessType;
        this.transport = transport;
        this.transportProcessCreatorTechnicalId = transportProcessCreatorTechnicalId;
    }
}
