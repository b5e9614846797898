/*
 * Holds the JSON filter body for listing message runs joined with test run results, and turns it
 * into the domain filter. Jackson fills the string and number fields from upper-case keys. The
 * enum lists and the stage are ignored by Jackson, so they can only be set through the Lombok
 * setters before conversion. toMessageRunWithTestRunResultsFilter then copies every passed field
 * positionally into a MessageRunWithTestRunResultsFilter and adds the organization id supplied by
 * the caller.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Setter
@ToString
@Getter
public class MessageRunWithTestRunResultsFilterRequest {

    /**
     * The sort list has no JsonProperty, so Jackson binds it under its Java name rather than an
     * upper-case key.
     */
    protected List<SortEntity> sortEntities;

    /**
     * Page size and offset are primitive ints, so when their keys are absent they stay 0 instead
     * of null.
     */
    protected int countOfObjectsOnPage;

    protected int countOfSkippedObjects;

    /**
     * testRunId has no JsonProperty either and binds by its Java name.
     */
    private String testRunId;

    @JsonProperty("MESSAGE_GROUP_ID")
    private String messageGroupId;

    @JsonProperty("MESSAGE_RUN_STATUS")
    private String messageRunStatusName;

    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;

    /**
     * Names such as DIRECTION, PROCESSING_TYPE and STAGE are kept as raw text and are not parsed
     * into enums here. The typed lists further down are separate fields that are passed on
     * unchanged.
     */
    @JsonProperty("DIRECTION")
    protected String directionName;

    @JsonProperty("ORDER_NUM")
    protected String orderNumber;

    @JsonProperty("PROCESSING_TYPE")
    protected String processingTypeShortName;

    @JsonProperty("STAGE")
    protected String stageNumberString;

    @JsonProperty("MSG_TYPE")
    protected String payloadType;

    @JsonProperty("FROM_PARTY")
    protected String fromParty;

    @JsonProperty("FROM_COMPONENT")
    protected String fromComponent;

    @JsonProperty("INTERFACE_NAME")
    protected String interfaceName;

    @JsonProperty("INTERFACE_NAMESPACE")
    protected String interfaceNamespace;

    @JsonProperty("TO_PARTY")
    protected String toParty;

    @JsonProperty("TO_COMPONENT")
    protected String toComponent;

    @JsonProperty("MODEL_STEP_ID")
    protected String modelStepId;

    @JsonProperty("STEP_NAME")
    protected String stepName;

    /**
     * childCount, splitIndex and multicastIndex are boxed, so a missing key leaves null rather
     * than 0 and the two cases stay distinguishable.
     */
    @JsonProperty("CHILD_COUNT")
    protected Integer childCount;

    @JsonProperty("BRANCH_ID")
    protected String branchId;

    @JsonProperty("ACTIVITY")
    protected String activity;

    @JsonProperty("SPLIT_INDEX")
    protected Integer splitIndex;

    @JsonProperty("MULTICAST_INDEX")
    protected Integer multicastIndex;

    @JsonProperty("GARRAVAN_SPLIT_INDEX")
    protected String garravanSplitIndex;

    @JsonProperty("GARRAVAN_MULTICAST_INDEX")
    protected String garravanMulticastIndex;

    @JsonProperty("IFLOW_TECHNICAL_NAME")
    protected String iflowTechnicalName;

    @JsonProperty("RELATES_TO_FIRST_MPL")
    protected Boolean relatesToFirstMpl;

    @JsonProperty("MESSAGE")
    protected String message;

    @JsonProperty("PARTNER")
    protected String partner;

    @JsonProperty("GROUP_ID")
    protected String groupId;

    /**
     * Because of JsonIgnore, Jackson neither reads nor writes this field, the other typed lists or
     * the stage. They stay null after deserialization until a setter fills them.
     */
    @JsonIgnore
    protected List<Direction> directions;

    @JsonIgnore
    protected List<ProcessingType> processingTypes;

    @JsonIgnore
    protected MessageProcessingStage stage;

    @JsonProperty("RUN_STATUS")
    protected String runStatusName;

    @JsonProperty("RESULT_STATUS")
    protected String resultStatusName;

    @JsonIgnore
    protected List<RunStatus> runStatuses;

    @JsonIgnore
    protected List<RunStatus> messageRunStatuses;

    @JsonIgnore
    protected List<ResultStatus> resultStatuses;

    /**
     * Every field goes to the constructor positionally, so this argument order must match the
     * constructor's parameter order exactly. Many arguments are adjacent Strings, so a swap would
     * still compile. Here messageRunStatuses is passed before runStatuses, the reverse of their
     * field order. organizationId comes from the caller, not from the request body.
     */
    public MessageRunWithTestRunResultsFilter toMessageRunWithTestRunResultsFilter(String organizationId) {
        return new MessageRunWithTestRunResultsFilter(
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
            stage,
            testRunId,
            messageGroupId,
            messageRunStatusName,
            errorMessage,
            runStatusName,
            resultStatusName,
            messageRunStatuses,
            runStatuses,
            resultStatuses
        );
    }

}
