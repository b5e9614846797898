/*
 * Holds the id of the one transport process registered by a single-transport operation, and can be
 * serialized.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@ToString
public class StartSingleTransportProcessResult implements Serializable {

    @Getter
    @Setter
    private String registeredTransportProcessId;

    /**
     * Leaves the id null until the setter is called.
     */
    public StartSingleTransportProcessResult() {
        //default constructor
    }

    public StartSingleTransportProcessResult(final String registeredTransportProcessId) {
        this.registeredTransportProcessId = registeredTransportProcessId;
    }

}
