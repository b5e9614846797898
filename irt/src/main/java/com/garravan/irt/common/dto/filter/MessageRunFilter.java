/*
 * Carries filter criteria for message runs: test run id, message group id, run status and error
 * message, plus the organization, sort and paging settings held by AbstractFilter. wrapParams
 * converts the four text fields only once, guarded by the inherited areParametersWrapped flag.
 * getPossibleColumnNames reports the four column names this filter accepts.
 */
package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunFilter extends AbstractFilter {

    /**
     * Filled once in the static block below. The getter returns this same mutable list, so
     * anything added to it through the getter is seen by every instance.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<>();

    static {
        POSSIBLE_COLUMN_NAMES.add("MESSAGE_GROUP_ID");
        POSSIBLE_COLUMN_NAMES.add("RUN_STATUS");
        POSSIBLE_COLUMN_NAMES.add("SENDING_DATE");
        POSSIBLE_COLUMN_NAMES.add("ERROR_MESSAGE");
    }

    private String testRunId;
    private String messageGroupId;
    private String runStatus;
    private String errorMessage;

    public MessageRunFilter(String organizationId) {
        super(organizationId);
    }

    public MessageRunFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String testRunId,
        String messageGroupId,
        String runStatus,
        String errorMessage
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.testRunId = testRunId;
        this.messageGroupId = messageGroupId;
        this.runStatus = runStatus;
        this.errorMessage = errorMessage;
    }

    public void wrapParams() {
        // Returns early on a repeat call so already wrapped values are not wrapped again. The flag
        // is set only after all four fields are done.
        if (areParametersWrapped) {
            return;
        }
        testRunId = wrapParamForLikeStatementWithIgnoringNull(testRunId);
        messageGroupId = wrapParamForLikeStatementWithIgnoringNull(messageGroupId);
        runStatus = wrapParamForLikeStatementWithIgnoringNull(runStatus);
        errorMessage = wrapParamForLikeStatementWithIgnoringNull(errorMessage);
        areParametersWrapped = true;
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
