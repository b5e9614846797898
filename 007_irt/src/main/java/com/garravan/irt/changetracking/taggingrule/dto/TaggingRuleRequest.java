/*
 * Carries a client's tagging rule definition. It is used to build or update a TaggingRule and also
 * to drive the search for suggested objects during condition testing.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TaggingRuleRequest {

    private String id;
    private String tagName;
    private String displayedName;
    /**
     * These ids restrict both the agent lookup and the tracked-object search. When a rule is
     * built, a null or empty list skips the agent lookup.
     */
    private List<String> agentIds;
    private String complexityRate;
    private String description;
    private Platform platform;
    private EvaluatorType evaluatorType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
    private TrackedObjectType objectType;
    /**
     * Must be non-null when a rule is built, because the factory checks its properties without a
     * null check.
     */
    private ObjectScopeCriteria objectScopeCriteria;
}
