/*
 * Describes a finished transport process: its type, the transport, an optional replication process
 * id and the creator's technical id. All four are set by the single constructor and stay mutable
 * through setters. Listeners call isRelatedToReplicationProcess to separate replication-driven
 * completions from the rest.
 */
package com.garravan.irt.devops.transport.transportprocess.api.event;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class TransportProcessCompletedEvent {

    private TransportProcessType transportProcessType;
    private Transport transport;
    private String replicationProcessId;
    private String transportProcessCreatorTechnicalId;

    /**
     * A null, empty or whitespace-only id counts as unrelated, per StringUtils.isNotBlank.
     */
    public boolean isRelatedToReplicationProcess() {
        return StringUtils.isNotBlank(replicationProcessId);
    }

    public TransportProcessCompletedEvent(
        final TransportProcessType transportProcessType,
        final Transport transport,
        final String replicationProcessId,
        final String transportProcessCreatorTechnicalId
    ) {
        this.transportProcessType = transportProcessType;
        this.transport = transport;
        this.replicationProcessId = replicationProcessId;
        this.transportProcessCreatorTechnicalId = transportProcessCreatorTechnicalId;
    }
}
