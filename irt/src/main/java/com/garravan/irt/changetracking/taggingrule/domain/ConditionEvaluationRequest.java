/*
 * Mutable holder for one tracked object's condition evaluation: its identity, group, type, agent,
 * the chosen payload id and the tagging rule ids to evaluate, with Lombok-generated accessors and
 * field-based equals and hashCode.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
public class ConditionEvaluationRequest {
    private String trackedObjectName;
    private String trackedObjectId;
    private String trackedObjectGroupId;
    private TrackedObjectType trackedObjectType;
    private String payloadId;
    private String agentId;
    private List<String> taggingRuleIds;
}
