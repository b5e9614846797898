/*
 * Holds the search criteria for test run results. The shared message and test-run fields go to the
 * parent filter, and this class keeps its own test run id, group id and status fields. Callers
 * fill it through one of the two constructors or the Lombok setters, then call wrapParams, which
 * runs the parent's normalisation and turns the free-text status names into status enum lists.
 * getPossibleColumnNames exposes the column names this filter accepts: the parent's common set
 * plus five of its own.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestRunResultFilter extends MessageOrTestRunResultAbstractFilter {

    /**
     * Built once per class with an instance initializer. The common column names come first in
     * their original order, followed by the five test-run columns, so a common list of n names
     * gives a list of n + 5.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = new ArrayList<String>() {
        {
            addAll(COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT);
            add("GROUP_ID");
            add("RUN_STATUS");
            add("RESULT_STATUS");
            add("DURATION");
            add("RECEIVING_DATE");
        }
    };

    private String testRunId;
    private String runStatusName;
    private String resultStatusName;
    private String groupId;
    /**
     * Derived lists: wrapParams overwrites both from the status name fields, so values passed to
     * the constructor or setters here are replaced once wrapParams runs.
     */
    private List<RunStatus> runStatuses;
    private List<ResultStatus> resultStatuses;

    public TestRunResultFilter(String organizationId) {
        super(organizationId);
    }

    public TestRunResultFilter(String organizationId,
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
                               String groupId,
                               List<Direction> directions,
                               List<ProcessingType> processingTypes,
                               MessageProcessingStage stage,
                               String testRunId,
                               String runStatusName,
                               String resultStatusName,
                               List<RunStatus> runStatuses,
                               List<ResultStatus> resultStatuses) {
        // groupId is not among the arguments passed up and is kept in this class's own field
        // below.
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
        this.runStatusName = runStatusName;
        this.resultStatusName = resultStatusName;
        this.groupId = groupId;
        this.runStatuses = runStatuses;
        this.resultStatuses = resultStatuses;
    }

    @Override
    public void wrapParams() {
        // The parent's normalisation runs first, and the status names are trimmed before
        // conversion so surrounding spaces do not reach the name matching. For example, " abc " is
        // converted as "abc", and a null name stays null.
        super.wrapParams();
        this.runStatusName = Objects.nonNull(this.runStatusName) ? this.runStatusName.trim() : null;
        this.resultStatusName = Objects.nonNull(this.resultStatusName) ? this.resultStatusName.trim() : null;

        // Both lists are replaced on every call, whatever they held before, so calling wrapParams
        // again recomputes them from the current names.
        this.runStatuses = RunStatus.convertFromPartOfName(this.runStatusName);
        this.resultStatuses = ResultStatus.convertFromPartOfName(this.resultStatusName);
    }

    /**
     * Returns the shared static list itself rather than a copy, so every instance sees the same
     * column names.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
