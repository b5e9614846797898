package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An endpoint of a CPI iFlow: the adapter type (e.g. "ProcessDirect") and the address, inbound
 * for senders and outbound for receivers. Endpoints link iFlows that call each other.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class CpiEndpoint extends AbstractEntity {

    private String agentId;

    private String trackedObjectGroupId;

    private Direction direction;

    private String type;

    private String value;

    public TypeAndValue toTypeAndValue() {
        return new TypeAndValue(type, value);
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class TypeAndValue implements Serializable {

        private String type;

        private String value;
    }
}
