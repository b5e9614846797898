/*
 * Groups a correlation id, a model step id and four split and multicast indexes into one
 * immutable, Serializable key.
 */
package com.garravan.irt.common.dto.mockservice;

import lombok.Data;

import java.io.Serializable;

@Data
public class MockServiceDuplicatesResolverKey implements Serializable {

    private final String correlationId;
    private final String modelStepId;
    private final Integer splitIndex;
    private final Integer multicastIndex;
    private final String garravanSplitIndex;
    private final String garravanMulticastIndex;

    public MockServiceDuplicatesResolverKey(
            String correlationId,
            String modelStepId,
            Integer splitIndex,
            Integer multicastIndex,
            String garravanSplitIndex,
            String garravanMulticastIndex
    ) {
        this.correlationId = correlationId;
        this.modelStepId = modelStepId;
        this.splitIndex = splitIndex;
        this.multicastIndex = multicastIndex;
        this.garravanSplitIndex = garravanSplitIndex;
        this.garravanMulticastIndex = garravanMulticastIndex;
    }
}
