/*
 * Decides whether an edited tagging rule differs from its stored version in any field that affects
 * which objects it matches: object scope criteria, object type, condition type, condition text,
 * agent list or the internal-payload flag. Any single difference returns true, while changes
 * limited to other fields, such as names, description, complexity or platform, return false.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

public class TaggingRuleComparator {

    public static boolean checkIfUpdatedRuleShouldBeOutDated(TaggingRule newTaggingRule, TaggingRule oldTaggingRule) {
        ObjectScopeCriteria newObjectScopeCriteria = newTaggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();
        ObjectScopeCriteria oldObjectScopeCriteria = oldTaggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();

        // The checks short-circuit left to right, so later getters are not reached once a
        // difference is found.
        return !newObjectScopeCriteria.equals(oldObjectScopeCriteria)
            || !trackedObjectTypesAreEqual(newTaggingRule.getObjectType(), oldTaggingRule.getObjectType())
            || !newTaggingRule.getConditionType().equals(oldTaggingRule.getConditionType())
            || !newTaggingRule.getCondition().equals(oldTaggingRule.getCondition())
            || !newTaggingRule.getAgents().equals(oldTaggingRule.getAgents())
            || newTaggingRule.isApplyConditionToInternalPayload() != oldTaggingRule.isApplyConditionToInternalPayload();
    }

    private static boolean trackedObjectTypesAreEqual(TrackedObjectType newTrackedObjectType, TrackedObjectType oldTrackedObjectType) {
        return newTrackedObjectType.equals(oldTrackedObjectType);
    }
}
