/*
 * Combines the shared message criteria with criteria for the message run and its test run results.
 * Callers set the raw fields and then call wrapParams, which runs the parent's wrapping first. It
 * then trims the three status names into enum lists and wraps the remaining text fields.
 * reorderSortEntities rearranges sortEntities so message-run columns come first and a
 * MESSAGE_GROUP_ID sort is always present. getPossibleColumnNames exposes the merged list of 33
 * column names.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunWithTestRunResultsFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * reorderSortEntities moves sorts on these columns to the front. MESSAGE_RUN_STATUS is
     * distinct from RUN_STATUS in the next list, so the two status sorts land in different groups.
     */
    private static final List<String> MESSAGE_RUN_SPECIFIC_COLUMN_NAMES = Arrays.asList(
        "MESSAGE_GROUP_ID",
        "MESSAGE_RUN_STATUS",
        "SENDING_DATE",
        "ERROR_MESSAGE"
    );

    private static final List<String> TEST_RUN_RESULT_SPECIFIC_COLUMN_NAMES = Arrays.asList(
        "RUN_STATUS",
        "RESULT_STATUS",
        "DURATION",
        "RECEIVING_DATE"
    );

    /**
     * Filled by an instance initializer of an anonymous ArrayList subclass, which runs during
     * static initialization. The two lists above must be declared before this field, or addAll
     * would get null and throw. The superclass list is ready because the superclass is initialized
     * first. The order is 25 common names, then 4 message-run names, then 4 test-run-result names.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<String>() {
        {
            addAll(COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);
            addAll(MESSAGE_RUN_SPECIFIC_COLUMN_NAMES);
            addAll(TEST_RUN_RESULT_SPECIFIC_COLUMN_NAMES);
        }
    };

    private String testRunId;
    private String messageGroupId;
    private String messageRunStatusName;
    private String errorMessage;
    /**
     * runStatusName pairs with the RUN_STATUS column and messageRunStatusName with
     * MESSAGE_RUN_STATUS; both are converted through RunStatus.
     */
    private String runStatusName;
    private String resultStatusName;

    //filled by wrapParams from the status name fields
    private List<RunStatus> messageRunStatuses;
    private List<RunStatus> runStatuses;
    private List<ResultStatus> resultStatuses;

    public MessageRunWithTestRunResultsFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Sets only this class's fields. Every shared message field stays null, and sorting and paging
     * are left to the one-argument parent constructor.
     */
    public MessageRunWithTestRunResultsFilter(
        String organizationId,
        String testRunId,
        String messageGroupId,
        String messageRunStatusName,
        String errorMessage,
        String runStatusName,
        String resultStatusName,
        List<RunStatus> messageRunStatuses,
        List<RunStatus> runStatuses,
        List<ResultStatus> resultStatuses
    ) {
        super(organizationId);
        this.testRunId = testRunId;
        this.messageGroupId = messageGroupId;
        this.messageRunStatusName = messageRunStatusName;
        this.errorMessage = errorMessage;
        this.runStatusName = runStatusName;
        this.resultStatusName = resultStatusName;
        this.messageRunStatuses = messageRunStatuses;
        this.runStatuses = runStatuses;
        this.resultStatuses = resultStatuses;
    }

    public MessageRunWithTestRunResultsFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String directionName,
        String orderNumber,
        String processingTypeShortName,
        String stageNumberString,
        String payloadType,
        String fromParty,
        String fromComponent,
        String interfaceName,
        String interfaceNamespace,
        String toParty,
        String toComponent,
        String modelStepId,
        String stepName,
        Integer childCount,
        String branchId,
        String activity,
        Integer splitIndex,
        Integer multicastIndex,
        String garravanSplitIndex,
        String garravanMulticastIndex,
        String iflowTechnicalName,
        Boolean relatesToFirstMpl,
        String message,
        String partner,
        List<Direction> directions,
        List<ProcessingType> processingTypes,
        MessageProcessingStage stage,
        String testRunId,
        String messageGroupId,
        String messageRunStatusName,
        String errorMessage,
        String runStatusName,
        String resultStatusName,
        List<RunStatus> messageRunStatuses,
        List<RunStatus> runStatuses,
        List<ResultStatus> resultStatuses
    ) {
        super(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            directionName,
            orderNumber,
            processingTypeShortName,
            stageNumberString,
            payloadType,
            fromParty,
            fromComponent,
            interfaceName,
            interfaceNamespace,
            toParty,
            toComponent,
            modelStepId,
            stepName,
            childCount,
            branchId,
            activity,
            splitIndex,
            multicastIndex,
            garravanSplitIndex,
            garravanMulticastIndex,
            iflowTechnicalName,
            relatesToFirstMpl,
            message,
            partner,
            directions,
            processingTypes,
            stage
        );
        this.testRunId = testRunId;
        this.messageGroupId = messageGroupId;
        this.messageRunStatusName = messageRunStatusName;
        this.errorMessage = errorMessage;
        this.runStatusName = runStatusName;
        this.resultStatusName = resultStatusName;
        this.messageRunStatuses = messageRunStatuses;
        this.runStatuses = runStatuses;
        this.resultStatuses = resultStatuses;
    }

    @Override
    public void wrapParams() {
        // The parent runs first so the shared fields and enums are ready before this class adds
        // its own. As in the parent, there is no areParametersWrapped guard.
        super.wrapParams();
        testRunId = wrapParamForLikeStatementWithIgnoringNull(testRunId);
        messageGroupId = wrapParamForLikeStatementWithIgnoringNull(messageGroupId);
        // Each status name is trimmed before conversion so padding does not break the partial-name
        // match. The converted lists replace whatever the constructor was given.
        messageRunStatusName = Objects.nonNull(messageRunStatusName) ? messageRunStatusName.trim() : null;
        messageRunStatuses = RunStatus.convertFromPartOfName(messageRunStatusName);
        errorMessage = wrapParamForLikeStatementWithIgnoringNull(errorMessage);
        runStatusName = Objects.nonNull(runStatusName) ? runStatusName.trim() : null;
        resultStatusName = Objects.nonNull(resultStatusName) ? resultStatusName.trim() : null;
        runStatuses = RunStatus.convertFromPartOfName(runStatusName);
        resultStatuses = ResultStatus.convertFromPartOfName(resultStatusName);
    }

    /**
     * Splits the current sort list in one pass. Entries whose column is in
     * MESSAGE_RUN_SPECIFIC_COLUMN_NAMES go to the first group; every other entry (common or
     * test-run-result columns, or a null name) goes to the second. Each group keeps its relative
     * order. sortEntities must not be null here, or the loop throws.
     */
    public void reorderSortEntities() {
        List<SortEntity> messageRunSpecificSortEntities = new ArrayList<>();
        List<SortEntity> testRunResultSpecificSortEntities = new ArrayList<>();

        boolean hasMessageGroupIdSorting = false;
        for (SortEntity sortEntity : sortEntities) {
            // contains is case-sensitive, so a column named "sending_date" falls into the second
            // group.
            if (MESSAGE_RUN_SPECIFIC_COLUMN_NAMES.contains(sortEntity.getColumnName())) {
                messageRunSpecificSortEntities.add(sortEntity);
                if (sortEntity.getColumnName().equals("MESSAGE_GROUP_ID")) {
                    hasMessageGroupIdSorting = true;
                }
            } else {
                testRunResultSpecificSortEntities.add(sortEntity);
            }
        }

        // For example, [DURATION ASC, SENDING_DATE DESC] becomes [SENDING_DATE DESC,
        // MESSAGE_GROUP_ID DESC, DURATION ASC]. A later call finds the added entry, so running
        // this twice adds no second MESSAGE_GROUP_ID sort.
        if (!hasMessageGroupIdSorting) {
            messageRunSpecificSortEntities.add(new SortEntity("MESSAGE_GROUP_ID", SortEntity.SortDirection.DESC));
        }

        // A new list is assigned instead of clearing the old one, so a list the caller passed in
        // keeps its original order.
        sortEntities = new ArrayList<>();
        sortEntities.addAll(messageRunSpecificSortEntities);
        sortEntities.addAll(testRunResultSpecificSortEntities);
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
