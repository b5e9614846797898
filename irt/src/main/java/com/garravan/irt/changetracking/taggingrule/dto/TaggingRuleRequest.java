/*
 * Holds a tagging rule as a client submits it: tag naming, target agent ids, platform, object type
 * and scope criteria, and a condition with its condition type. The controller accepts this one
 * type for creating rules, editing rules and looking up suggested objects. Lombok generates
 * getters, setters and a toString that covers every field.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Provides value-object of the tagging rule for creating and updating operations.
 */
@Setter
@Getter
@ToString
public class TaggingRuleRequest {
    private String id;
    private String tagName;
    private String displayedName;
    private List<String> agentIds;
    private String complexityRate;
    private String description;
    private Platform platform;
    private ConditionType conditionType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    private TrackedObjectType objectType;
    private ObjectScopeCriteria objectScopeCriteria;
}
