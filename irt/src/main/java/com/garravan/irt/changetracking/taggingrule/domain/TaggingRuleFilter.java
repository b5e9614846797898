package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Narrows tracked objects to the ones a tagging rule evaluates.
 */
public final class TaggingRuleFilter {

    private TaggingRuleFilter() {
    }

    /**
     * Keeps the objects of the rule's object type, then applies the rule's object scope criteria
     * when at least one criterion is set; without criteria every object of the type stays.
     */
    public static List<TrackedObject> filterTrackedObjectsByCriteria(
        List<TrackedObject> trackedObjects,
        ObjectScopeCriteria objectScopeCriteria,
        TrackedObjectType objectType,
        ConditionType conditionType
    ) {
        List<TrackedObject> trackedObjectsOfType = trackedObjects.stream()
            .filter(trackedObject -> trackedObject.getObjectType() == objectType)
            .collect(Collectors.toList());
        if (objectScopeCriteria == null || !objectScopeCriteria.atLeastOnePropertyExists()) {
            return trackedObjectsOfType;
        }
        return objectScopeCriteria.filterTrackedObjectsAccordingToObjectScopeCriteria(trackedObjectsOfType);
    }
}
