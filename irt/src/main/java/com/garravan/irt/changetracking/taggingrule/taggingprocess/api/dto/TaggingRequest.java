/*
 * Carries the tagging rule identifiers and passes the user, organization and flag parameters to
 * the parent process request. validate registers the rule-id check and the parent's common checks
 * on one Validator, then calls throwIfAtLeastOneErrorRegistered.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class TaggingRequest extends AbstractProcessRequest {

    private final List<String> taggingRuleIds;

    public TaggingRequest(
        List<String> taggingRuleIds,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean skipInitialSynchronization,
        boolean useBatchSqlSession
    ) {
        // The parent constructor takes useBatchSqlSession before skipInitialSynchronization, the
        // reverse of this constructor's parameter order, so the two booleans must not be swapped
        // here.
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, skipInitialSynchronization);
        this.taggingRuleIds = taggingRuleIds;
    }

    /**
     * Static factory with the same parameter order as the constructor, so the same boolean
     * ordering applies to callers.
     */
    public static TaggingRequest create(
        List<String> taggingRuleIds,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean skipInitialSynchronization,
        boolean useBatchSqlSession
    ) {
        return new TaggingRequest(
            taggingRuleIds,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            skipInitialSynchronization,
            useBatchSqlSession
        );
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "TaggingRequest request is not valid: "
        );
        // An empty rule id list is only registered as an error here; throwing waits until the last
        // step.
        validator.requireCollectionIsNotEmpty(taggingRuleIds, "taggingRuleIds must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
