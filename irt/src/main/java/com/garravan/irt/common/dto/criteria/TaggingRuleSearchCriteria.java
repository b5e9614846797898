/*
 * Holds tagging-rule filters for one organization as lists of rule ids, tag names, platforms,
 * tracked object types and condition types, plus an initAgents flag. The organization id goes to
 * the parent constructor. Instances come from either constructor or from builder(organizationId).
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TaggingRuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> taggingRuleIds;
    private List<String> tagNames;
    private List<Platform> platforms;
    private List<TrackedObjectType> trackedObjectTypes;
    private List<ConditionType> conditionTypes;
    /**
     * Because this is a primitive, it is false after the one-argument constructor or when a
     * builder leaves it unset.
     */
    private boolean initAgents;

    public TaggingRuleSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates hiddenBuilder() and toBuilder() from this constructor, and each list is
     * stored as the reference passed in.
     */
    @Builder(builderClassName = "TaggingRuleSearchCriteriaBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public TaggingRuleSearchCriteria(
            String organizationId,
            List<String> taggingRuleIds,
            List<String> tagNames,
            List<Platform> platforms,
            List<TrackedObjectType> trackedObjectTypes,
            List<ConditionType> conditionTypes,
            boolean initAgents
    ) {
        super(organizationId);
        this.taggingRuleIds = taggingRuleIds;
        this.tagNames = tagNames;
        this.platforms = platforms;
        this.trackedObjectTypes = trackedObjectTypes;
        this.conditionTypes = conditionTypes;
        this.initAgents = initAgents;
    }

    /**
     * Returns hiddenBuilder() with the organization id preset, so callers chain only the filters
     * they need.
     */
    public static TaggingRuleSearchCriteriaBuilder builder(String organizationId) {
        return TaggingRuleSearchCriteria.hiddenBuilder()
                .organizationId(organizationId);
    }
}
