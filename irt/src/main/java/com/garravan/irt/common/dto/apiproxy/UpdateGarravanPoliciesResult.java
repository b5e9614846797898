/*
 * Progress result for a policy update, built from a request id and an organization id passed to
 * AbstractProgressResult. It carries the initial request, the affected tracked object and the
 * current stage.
 */
package com.garravan.irt.common.dto.apiproxy;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProgressResult;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateGarravanPoliciesResult extends AbstractProgressResult {

    private Stage stage;

    private UpdateGarravanPoliciesRequest initialRequest;

    private TrackedObject trackedObject;

    public UpdateGarravanPoliciesResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * Declaration order sets ordinal() and compareTo, so reordering these constants changes any
     * comparison based on them.
     */
    public enum Stage {
        PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        UPDATING_GARRAVAN_POLICIES,
        POST_SYNCHRONIZATION,
        FINISHED
    }

}
