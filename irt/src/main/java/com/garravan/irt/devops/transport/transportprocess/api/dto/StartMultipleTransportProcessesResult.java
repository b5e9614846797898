/*
 * Holds the ids of the transport processes registered by a multi-transport operation, and can be
 * serialized.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ToString
public class StartMultipleTransportProcessesResult implements Serializable {

    @Setter
    private List<String> registeredTransportProcessIds;

    /**
     * Replaces a null list with an empty ArrayList and keeps it, so callers never get null, even
     * after the no-argument constructor or setRegisteredTransportProcessIds(null).
     */
    public List<String> getRegisteredTransportProcessIds() {
        if (registeredTransportProcessIds == null) {
            registeredTransportProcessIds = new ArrayList<>();
        }
        return registeredTransportProcessIds;
    }

    public StartMultipleTransportProcessesResult() {
    }

    public StartMultipleTransportProcessesResult(final List<String> registeredTransportProcessIds) {
        this.registeredTransportProcessIds = registeredTransportProcessIds;
    }

}
