package com.garravan.irt.changetracking.taggingrule.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Provides value-object of the possible object that may match new tagging rule.
 */
@Setter
@Getter
@ToString
public class SuggestedObject {
    /**
     * Lombok generates no equals or hashCode here, so sets of these keep duplicates.
     */
    private String objectName;
    private String agentSystemId;
    private String agentId;
    private String payloadId;
}
