/*
 * Merges tracked objects into a caller-supplied map of condition evaluation requests keyed by
 * tracked object id, so an object matched by several tagging rules ends up with one request
 * listing all their ids. The map is filled in place, so repeated calls for different rules
 * accumulate into it, and createConditionEvaluationRequest builds the request the first time an
 * object is seen.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionRequestPreparer {

    /**
     * Example: a call for rule R1 with objects O1 and O2, then one for R2 with O2, leaves O1
     * mapped to [R1] and O2 to [R1, R2]; the id list is not checked, so repeating a rule for an
     * object appends it again.
     */
    public static void prepareConditionEvaluationRequests(
            Map<String, ConditionEvaluationRequest> conditionEvaluationRequestsMap,
            List<TrackedObject> trackedObjects,
            String taggingRuleId,
            boolean applyConditionToInternalPayload
    ) {
        trackedObjects.forEach(trackedObject -> {
            ConditionEvaluationRequest conditionEvaluationRequest = conditionEvaluationRequestsMap.get(trackedObject.getId());
            // Later rules only append their id, so the payload id chosen by the first rule that
            // saw the object is kept and a later applyConditionToInternalPayload value has no
            // effect on it.
            if (conditionEvaluationRequest != null) {
                conditionEvaluationRequest.getTaggingRuleIds().add(taggingRuleId);
            } else {
                ConditionEvaluationRequest newConditionEvaluationRequest = createConditionEvaluationRequest(
                		taggingRuleId,
                        trackedObject,
                        applyConditionToInternalPayload
                );
                conditionEvaluationRequestsMap.put(trackedObject.getId(), newConditionEvaluationRequest);
            }
        });
    }

    private static ConditionEvaluationRequest createConditionEvaluationRequest(
    		String taggingRuleId,
            TrackedObject trackedObject,
            boolean applyConditionToInternalPayload
    ) {
        ConditionEvaluationRequest conditionEvaluationRequest = new ConditionEvaluationRequest();
        // The flag picks the internal payload id or the regular one; the remaining fields copy the
        // tracked object's values.
        if (applyConditionToInternalPayload) {
            conditionEvaluationRequest.setPayloadId(trackedObject.getInternalPayloadId());
        } else {
            conditionEvaluationRequest.setPayloadId(trackedObject.getPayloadId());
        }
        // A new mutable list is needed because later calls append rule ids to it.
        List<String> taggingRuleIds = new ArrayList<>();
        taggingRuleIds.add(taggingRuleId);
        conditionEvaluationRequest.setTaggingRuleIds(taggingRuleIds);
        conditionEvaluationRequest.setTrackedObjectName(trackedObject.getName());
        conditionEvaluationRequest.setTrackedObjectGroupId(trackedObject.getGroupId());
        conditionEvaluationRequest.setTrackedObjectType(trackedObject.getObjectType());
        conditionEvaluationRequest.setAgentId(trackedObject.getAgentId());
        conditionEvaluationRequest.setTrackedObjectId(trackedObject.getId());
        return conditionEvaluationRequest;
    }
}
