/*
 * Holds the filter criteria shared by message and test-run-result searches, on top of the
 * organization, sorting and paging settings kept by AbstractFilter. Callers fill the raw fields
 * through the constructors or setters, then call wrapParams before the values are used. wrapParams
 * trims the direction, processing type and stage text and turns it into the enum fields. It also
 * passes the free-text fields through the inherited LIKE helper. Subclasses merge the shared
 * column-name list into their own lists of allowed column names.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString
public abstract class MessageOrTestRunResultAbstractFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(MessageOrTestRunResultAbstractFilter.class);

    /**
     * Fixed-size list from Arrays.asList, so add or remove would throw
     * UnsupportedOperationException. Subclasses copy these 25 names into a list of their own
     * rather than extending this one.
     */
    protected static final List<String> COMMON_POSSIBLE_COLUMN_NAMES_FOR_MESSAGE_OR_TEST_RUN_RESULT = Arrays.asList(
        "ID",
        "DIRECTION",
        "ORDER_NUM",
        "PROCESSING_TYPE",
        "STAGE",
        "MSG_TYPE",
        "FROM_PARTY",
        "FROM_COMPONENT",
        "INTERFACE_NAME",
        "INTERFACE_NAMESPACE",
        "TO_PARTY",
        "TO_COMPONENT",
        "MODEL_STEP_ID",
        "STEP_NAME",
        "CHILD_COUNT",
        "BRANCH_ID",
        "ACTIVITY",
        "SPLIT_INDEX",
        "MULTICAST_INDEX",
        "GARRAVAN_SPLIT_INDEX",
        "GARRAVAN_MULTICAST_INDEX",
        "IFLOW_TECHNICAL_NAME",
        "RELATES_TO_FIRST_MPL",
        "MESSAGE",
        "PARTNER"
    );

    /**
     * Raw text as typed; after wrapParams the derived directions list, not this string, is what
     * carries the parsed direction filter.
     */
    private String directionName;
    protected String orderNumber;
    protected String processingTypeShortName;
    protected String stageNumberString;
    protected String payloadType;
    protected String fromParty;
    protected String fromComponent;
    protected String interfaceName;
    protected String interfaceNamespace;
    protected String toParty;
    protected String toComponent;
    protected String modelStepId;
    protected String stepName;
    /**
     * childCount, splitIndex, multicastIndex, the two garravan index strings and relatesToFirstMpl
     * are never touched by wrapParams and keep the values given.
     */
    protected Integer childCount;
    protected String branchId;
    protected String activity;
    protected Integer splitIndex;
    protected Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private String iflowTechnicalName;
    protected String message;
    protected String partner;
    protected Boolean relatesToFirstMpl;

    //filled by wrapParams from the name fields
    protected List<Direction> directions;
    /**
     * wrapParams replaces any lists passed to the constructor. stage is replaced only when
     * stageNumberString is non-null and parses.
     */
    protected List<ProcessingType> processingTypes;
    protected MessageProcessingStage stage;

    public MessageOrTestRunResultAbstractFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Copies every argument as given; no trimming, conversion or wrapping happens until wrapParams
     * is called.
     */
    public MessageOrTestRunResultAbstractFilter(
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
        MessageProcessingStage stage
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.directionName = directionName;
        this.orderNumber = orderNumber;
        this.processingTypeShortName = processingTypeShortName;
        this.stageNumberString = stageNumberString;
        this.payloadType = payloadType;
        this.fromParty = fromParty;
        this.fromComponent = fromComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.toParty = toParty;
        this.toComponent = toComponent;
        this.modelStepId = modelStepId;
        this.stepName = stepName;
        this.childCount = childCount;
        this.branchId = branchId;
        this.activity = activity;
        this.splitIndex = splitIndex;
        this.multicastIndex = multicastIndex;
        this.garravanSplitIndex = garravanSplitIndex;
        this.garravanMulticastIndex = garravanMulticastIndex;
        this.iflowTechnicalName = iflowTechnicalName;
        this.relatesToFirstMpl = relatesToFirstMpl;
        this.message = message;
        this.partner = partner;
        this.directions = directions;
        this.processingTypes = processingTypes;
        this.stage = stage;
    }

    /**
     * Neither checks nor sets areParametersWrapped, unlike MessageRunFilter, so each call re-runs
     * every step on the current field values.
     */
    public void wrapParams() {
        // Trimming first keeps surrounding spaces from spoiling the partial-name lookups below.
        // orderNumber is only trimmed, never converted or wrapped.
        directionName = Objects.nonNull(directionName) ? directionName.trim() : null;
        orderNumber = Objects.nonNull(orderNumber) ? orderNumber.trim() : null;
        processingTypeShortName = Objects.nonNull(processingTypeShortName) ? processingTypeShortName.trim() : null;
        stageNumberString = Objects.nonNull(stageNumberString) ? stageNumberString.trim() : null;

        // Both conversions run even when the name is null, so directions and processingTypes
        // always become whatever the converter returns for the current text.
        directions = Direction.convertFromPartOfName(directionName);
        processingTypes = ProcessingType.convertFromPartOfShortName(processingTypeShortName);
        // A null stage text skips parsing and leaves stage as it was.
        if (stageNumberString != null) {
            try {
                stage = MessageProcessingStage.fromStageNumber(stageNumberString);
            } catch (IllegalArgumentException e) {
                // An unparsable stage is only logged and the rest of the filter still applies.
                // stage keeps its earlier value, which is null unless set by the constructor or a
                // setter.
                log.warn("Cannot parse {} to MessageProcessingStage", stageNumberString);
            }
        }

        // Each free-text field is replaced by the inherited helper's result; the enum-backed names
        // and the count and index fields are not among them.
        payloadType = wrapParamForLikeStatementWithIgnoringNull(payloadType);
        fromParty = wrapParamForLikeStatementWithIgnoringNull(fromParty);
        fromComponent = wrapParamForLikeStatementWithIgnoringNull(fromComponent);
        toParty = wrapParamForLikeStatementWithIgnoringNull(toParty);
        toComponent = wrapParamForLikeStatementWithIgnoringNull(toComponent);
        interfaceName = wrapParamForLikeStatementWithIgnoringNull(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementWithIgnoringNull(interfaceNamespace);
        modelStepId = wrapParamForLikeStatementWithIgnoringNull(modelStepId);
        stepName = wrapParamForLikeStatementWithIgnoringNull(stepName);
        branchId = wrapParamForLikeStatementWithIgnoringNull(branchId);
        activity = wrapParamForLikeStatementWithIgnoringNull(activity);
        iflowTechnicalName = wrapParamForLikeStatementWithIgnoringNull(iflowTechnicalName);
        message = wrapParamForLikeStatementWithIgnoringNull(message);
        partner = wrapParamForLikeStatementWithIgnoringNull(partner);
    }
}
