/*
 * Carries the JSON body of a test-run-result search and converts it into a TestRunResultFilter for
 * one organization. Jackson binds most filter fields from upper-case keys, while sorting, paging
 * and testRunId use their field names. The enum lists and the stage are marked ignored, so they
 * are never read from the request and stay null until other code sets them through their setters.
 * toTestRunResultFilter hands every field, in constructor order, to the filter together with the
 * organization id.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TestRunResultFilterRequest {

    private List<SortEntity> sortEntities;

    /**
     * A primitive, so an absent key leaves this and countOfSkippedObjects at 0 rather than null.
     */
    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    @JsonProperty("DIRECTION")
    private String directionName;

    @JsonProperty("ORDER_NUM")
    private String orderNumber;

    @JsonProperty("PROCESSING_TYPE")
    private String processingTypeShortName;

    @JsonProperty("STAGE")
    private String stageNumberString;

    @JsonProperty("MSG_TYPE")
    private String payloadType;

    @JsonProperty("FROM_PARTY")
    private String fromParty;

    @JsonProperty("FROM_COMPONENT")
    private String fromComponent;

    @JsonProperty("INTERFACE_NAME")
    private String interfaceName;

    @JsonProperty("INTERFACE_NAMESPACE")
    private String interfaceNamespace;

    @JsonProperty("TO_PARTY")
    private String toParty;

    @JsonProperty("TO_COMPONENT")
    private String toComponent;

    @JsonProperty("MODEL_STEP_ID")
    private String modelStepId;

    @JsonProperty("STEP_NAME")
    private String stepName;

    /**
     * Boxed so that an absent key stays null and can be told apart from an explicit 0. The same
     * holds for splitIndex and multicastIndex, and for relatesToFirstMpl against false.
     */
    @JsonProperty("CHILD_COUNT")
    private Integer childCount;

    @JsonProperty("BRANCH_ID")
    private String branchId;

    @JsonProperty("ACTIVITY")
    private String activity;

    @JsonProperty("SPLIT_INDEX")
    private Integer splitIndex;

    @JsonProperty("MULTICAST_INDEX")
    private Integer multicastIndex;

    @JsonProperty("GARRAVAN_SPLIT_INDEX")
    private String garravanSplitIndex;

    @JsonProperty("GARRAVAN_MULTICAST_INDEX")
    private String garravanMulticastIndex;

    @JsonProperty("IFLOW_TECHNICAL_NAME")
    protected String iflowTechnicalName;

    @JsonProperty("RELATES_TO_FIRST_MPL")
    private Boolean relatesToFirstMpl;

    @JsonProperty("MESSAGE")
    private String message;

    @JsonProperty("PARTNER")
    private String partner;

    @JsonProperty("GROUP_ID")
    private String groupId;

    /**
     * Ignored by Jackson, so this, processingTypes and stage are null after deserialization. The
     * request itself carries only the string forms: directionName, processingTypeShortName and
     * stageNumberString.
     */
    @JsonIgnore
    private List<Direction> directions;

    @JsonIgnore
    private List<ProcessingType> processingTypes;

    @JsonIgnore
    private MessageProcessingStage stage;

    /**
     * Has no JsonProperty, so its JSON key is the field name testRunId, not an upper-case key.
     */
    private String testRunId;

    @JsonProperty("RUN_STATUS")
    private String runStatusName;

    @JsonProperty("RESULT_STATUS")
    private String resultStatusName;

    /**
     * Like runStatuses below, these lists are never filled from JSON. Only runStatusName and
     * resultStatusName come from the request body.
     */
    @JsonIgnore
    private List<RunStatus> runStatuses;

    @JsonIgnore
    private List<ResultStatus> resultStatuses;

    /**
     * Every argument is positional and many share the String type, so reordering fields here or in
     * the constructor compiles silently but misroutes values. The ignored fields are passed as
     * they stand, which is null unless a setter ran first.
     */
    public TestRunResultFilter toTestRunResultFilter(String organizationId) {
        return new TestRunResultFilter(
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
            groupId,
            directions,
            processingTypes,
            stage,
            testRunId,
            runStatusName,
            resultStatusName,
            runStatuses,
            resultStatuses
        );
    }
}
