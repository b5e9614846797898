/*
 * Collects the criteria, paging and sorting of a message query from a JSON body and converts them
 * into a MessageFilter. Most criteria bind from upper-case keys declared with @JsonProperty, while
 * sortEntities, the two paging counts and testCaseId bind by their bean names. JSON binding
 * ignores the three typed fields directions, processingTypes and stage, so any values for them
 * must come through their setters before toMessageFilter is called. toMessageFilter takes the
 * organization id as an argument rather than from the body.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import lombok.ToString;

import java.util.List;

@ToString
public class MessageFilterRequest {

    private List<SortEntity> sortEntities;

    /**
     * This is primitive, so a request without the key yields 0, and that 0 is passed on unchanged;
     * countOfSkippedObjects behaves the same way.
     */
    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    @JsonProperty("GROUP_ID")
    private String groupId;

    /**
     * This arrives as a raw string. The typed directions list below is a separate field, and
     * nothing in this class derives one from the other.
     */
    @JsonProperty("DIRECTION")
    private String directionName;

    @JsonProperty("ORDER_NUM")
    private String orderNumber;

    /**
     * This is kept as text, independent of the typed processingTypes list below.
     */
    @JsonProperty("PROCESSING_TYPE")
    private String processingTypeShortName;

    /**
     * The stage number is held as a string, independent of the typed stage field below.
     */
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
     * This is a boxed Integer, unlike the int paging fields, so an absent CHILD_COUNT stays null
     * instead of becoming 0. splitIndex, multicastIndex and relatesToFirstMpl are boxed the same
     * way.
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

    /**
     * This is held as a String, unlike SPLIT_INDEX above, which is an Integer.
     */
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

    @JsonIgnore
    private List<Direction> directions;

    @JsonIgnore
    private List<ProcessingType> processingTypes;

    @JsonIgnore
    private MessageProcessingStage stage;

    private String testCaseId;

    /**
     * Builds the filter from organizationId, which comes from the caller and not the request body,
     * followed by every field passed by position. Many neighbouring arguments are Strings, so this
     * order must match MessageFilter's constructor exactly. Swapping two of them would still
     * compile but would send values to the wrong criteria.
     */
    public MessageFilter toMessageFilter(String organizationId) {
        return new MessageFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            groupId,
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
            testCaseId
        );
    }

    public List<SortEntity> getSortEntities() {
        return sortEntities;
    }

    public int getCountOfObjectsOnPage() {
        return countOfObjectsOnPage;
    }

    public int getCountOfSkippedObjects() {
        return countOfSkippedObjects;
    }

    /**
     * The getters return the stored values as they are and apply no defaults or conversion.
     */
    public String getGroupId() {
        return groupId;
    }

    public String getDirectionName() {
        return directionName;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getProcessingTypeShortName() {
        return processingTypeShortName;
    }

    public String getStageNumberString() {
        return stageNumberString;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public String getFromParty() {
        return fromParty;
    }

    public String getFromComponent() {
        return fromComponent;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceNamespace() {
        return interfaceNamespace;
    }

    public String getToParty() {
        return toParty;
    }

    public String getToComponent() {
        return toComponent;
    }

    public String getModelStepId() {
        return modelStepId;
    }

    public String getStepName() {
        return stepName;
    }

    public Integer getChildCount() {
        return childCount;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getActivity() {
        return activity;
    }

    public Integer getSplitIndex() {
        return splitIndex;
    }

    public Integer getMulticastIndex() {
        return multicastIndex;
    }

    public String getGarravanSplitIndex() {
        return garravanSplitIndex;
    }

    public String getGarravanMulticastIndex() {
        return garravanMulticastIndex;
    }

    public String getIflowTechnicalName() {
        return iflowTechnicalName;
    }

    public Boolean getRelatesToFirstMpl() {
        return relatesToFirstMpl;
    }

    public String getMessage() {
        return message;
    }

    public String getPartner() {
        return partner;
    }

    public List<Direction> getDirections() {
        return directions;
    }

    public List<ProcessingType> getProcessingTypes() {
        return processingTypes;
    }

    public MessageProcessingStage getStage() {
        return stage;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    /**
     * The paging and sorting setters carry no annotation, so they bind under their camelCase bean
     * names.
     */
    public void setSortEntities(final List<SortEntity> sortEntities) {
        this.sortEntities = sortEntities;
    }

    public void setCountOfObjectsOnPage(final int countOfObjectsOnPage) {
        this.countOfObjectsOnPage = countOfObjectsOnPage;
    }

    public void setCountOfSkippedObjects(final int countOfSkippedObjects) {
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    @JsonProperty("GROUP_ID")
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    @JsonProperty("DIRECTION")
    public void setDirectionName(final String directionName) {
        this.directionName = directionName;
    }

    @JsonProperty("ORDER_NUM")
    public void setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @JsonProperty("PROCESSING_TYPE")
    public void setProcessingTypeShortName(final String processingTypeShortName) {
        this.processingTypeShortName = processingTypeShortName;
    }

    @JsonProperty("STAGE")
    public void setStageNumberString(final String stageNumberString) {
        this.stageNumberString = stageNumberString;
    }

    @JsonProperty("MSG_TYPE")
    public void setPayloadType(final String payloadType) {
        this.payloadType = payloadType;
    }

    @JsonProperty("FROM_PARTY")
    public void setFromParty(final String fromParty) {
        this.fromParty = fromParty;
    }

    @JsonProperty("FROM_COMPONENT")
    public void setFromComponent(final String fromComponent) {
        this.fromComponent = fromComponent;
    }

    @JsonProperty("INTERFACE_NAME")
    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @JsonProperty("INTERFACE_NAMESPACE")
    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    @JsonProperty("TO_PARTY")
    public void setToParty(final String toParty) {
        this.toParty = toParty;
    }

    @JsonProperty("TO_COMPONENT")
    public void setToComponent(final String toComponent) {
        this.toComponent = toComponent;
    }

    @JsonProperty("MODEL_STEP_ID")
    public void setModelStepId(final String modelStepId) {
        this.modelStepId = modelStepId;
    }

    @JsonProperty("STEP_NAME")
    public void setStepName(final String stepName) {
        this.stepName = stepName;
    }

    @JsonProperty("CHILD_COUNT")
    public void setChildCount(final Integer childCount) {
        this.childCount = childCount;
    }

    @JsonProperty("BRANCH_ID")
    public void setBranchId(final String branchId) {
        this.branchId = branchId;
    }

    @JsonProperty("ACTIVITY")
    public void setActivity(final String activity) {
        this.activity = activity;
    }

    @JsonProperty("SPLIT_INDEX")
    public void setSplitIndex(final Integer splitIndex) {
        this.splitIndex = splitIndex;
    }

    @JsonProperty("MULTICAST_INDEX")
    public void setMulticastIndex(final Integer multicastIndex) {
        this.multicastIndex = multicastIndex;
    }

    @JsonProperty("GARRAVAN_SPLIT_INDEX")
    public void setGarravanSplitIndex(final String garravanSplitIndex) {
        this.garravanSplitIndex = garravanSplitIndex;
    }

    @JsonProperty("GARRAVAN_MULTICAST_INDEX")
    public void setGarravanMulticastIndex(final String garravanMulticastIndex) {
        this.garravanMulticastIndex = garravanMulticastIndex;
    }

    @JsonProperty("IFLOW_TECHNICAL_NAME")
    public void setIflowTechnicalName(final String iflowTechnicalName) {
        this.iflowTechnicalName = iflowTechnicalName;
    }

    @JsonProperty("RELATES_TO_FIRST_MPL")
    public void setRelatesToFirstMpl(final Boolean relatesToFirstMpl) {
        this.relatesToFirstMpl = relatesToFirstMpl;
    }

    @JsonProperty("MESSAGE")
    public void setMessage(final String message) {
        this.message = message;
    }

    @JsonProperty("PARTNER")
    public void setPartner(final String partner) {
        this.partner = partner;
    }

    @JsonIgnore
    public void setDirections(final List<Direction> directions) {
        this.directions = directions;
    }

    @JsonIgnore
    public void setProcessingTypes(final List<ProcessingType> processingTypes) {
        this.processingTypes = processingTypes;
    }

    /**
     * Sets the typed stage. It is independent of stageNumberString, and setting one does not
     * update the other.
     */
    @JsonIgnore
    public void setStage(final MessageProcessingStage stage) {
        this.stage = stage;
    }

    public void setTestCaseId(final String testCaseId) {
        this.testCaseId = testCaseId;
    }
}
