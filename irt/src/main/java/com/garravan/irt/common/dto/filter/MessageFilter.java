/*
 * Message-level query filter: it adds a group id and a test case id to the criteria shared with
 * test run results and lists the sortable columns, GROUP_ID plus the common ones. All other
 * criteria, their conversion and paging come from MessageOrTestRunResultAbstractFilter. Only
 * groupId gets extra processing in wrapParams, after the parent's own processing.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * Filled once in an initializer block, with GROUP_ID first and then the common message and
     * test run result columns in their order.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<String>() {
        {
            add("GROUP_ID");
            addAll(MessageOrTestRunResultAbstractFilter.COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);
        }
    };

    // start message filter params
    private String groupId;
    /**
     * Stored as given; wrapParams does not rewrite it, unlike groupId.
     */
    private String testCaseId;
    // end message filter params

    public MessageFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Every argument except groupId and testCaseId is forwarded unchanged, in the same order, to
     * the parent constructor.
     */
    public MessageFilter(String organizationId,
                         List<SortEntity> sortEntities,
                         int countOfObjectsOnPage,
                         int countOfSkippedObjects,
                         String groupId,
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
                         String testCaseId) {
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
        this.groupId = groupId;
        this.testCaseId = testCaseId;
    }

    /**
     * The parent is processed first, then groupId is passed through the null-ignoring LIKE helper.
     */
    @Override
    public void wrapParams() {
        super.wrapParams();
        groupId = wrapParamForLikeStatementWithIgnoringNull(groupId);
    }

    /**
     * Returns the shared static list itself, not a copy, so a change made by a caller affects
     * every MessageFilter.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
