/*
 * Holds one tracked object offered as a candidate for a tagging rule, together with its agent
 * identifiers and the rule's internal-payload flag.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SuggestedObject {

    private String objectName;
    private String agentSystemId;
    private String agentId;
    private String trackedObjectId;
    boolean applyConditionToInternalPayload;
}
