/*
 * Receives the filter fields of a v1 test run result search and turns them into a
 * TestRunResultSearchCriteria. A caller fills the bean through setters, then calls
 * toTestRunResultSearchCriteria with an organization id that the bean itself does not hold. That
 * method copies each field positionally into the criteria. Getters, setters and toString only read
 * and write the fields.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrunresult;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TestRunResultsSearchRequestV1 {

    /**
     * Handed to the criteria as the same reference, so null stays null and later changes to this
     * list are visible to the criteria.
     */
    private List<String> testRunIds;

    private String inboundMessageId;

    private String groupId;

    private String expectedMessageId;

    private String receiverHash;

    private String orderNumber;

    /**
     * Enum filters like this one pass through unchanged; a null value reaches the criteria as
     * null.
     */
    private MessageProcessingStage stage;

    private ProcessingType processingType;

    private FileType messageType;

    private RunStatus runStatus;

    private ResultStatus resultStatus;

    /**
     * Hidden from the generated OpenAPI schema but still has a public setter and still reaches the
     * criteria, so hiding only affects the API documentation.
     */
    @Schema(hidden = true)
    private String remotePayloadId;

    /**
     * Hidden from the schema like remotePayloadId and forwarded the same way.
     */
    @Schema(hidden = true)
    private String externalId;

    /**
     * Hidden from the schema like remotePayloadId and forwarded the same way.
     */
    @Schema(hidden = true)
    private String externalMessageId;

    /**
     * Passed by reference like testRunIds; an empty list is forwarded as empty, not turned into
     * null.
     */
    private List<String> testRunResultIds;

    /**
     * organizationId comes from the caller rather than from the request fields, so the caller
     * decides the scope of each criteria; a null id is passed on unchecked.
     */
    public TestRunResultSearchCriteria toTestRunResultSearchCriteria(String organizationId) {
        // Arguments are positional and several neighbours are Strings, so their order must match
        // the criteria constructor's parameters, and a swap would still compile.
        // Collections.singletonList wraps expectedMessageId even when it is null, which gives an
        // immutable one-element list holding null; with the id "m1" the criteria gets the list
        // [m1].
        return new TestRunResultSearchCriteria(
            organizationId,
            testRunIds,
            inboundMessageId,
            groupId,
            Collections.singletonList(expectedMessageId),
            receiverHash,
            orderNumber,
            stage,
            processingType,
            messageType,
            runStatus,
            resultStatus,
            remotePayloadId,
            externalId,
            externalMessageId,
            testRunResultIds
        );
    }

    public List<String> getTestRunIds() {
        return testRunIds;
    }

    public String getInboundMessageId() {
        return inboundMessageId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Returns the single id; the list form exists only in the criteria built by
     * toTestRunResultSearchCriteria.
     */
    public String getExpectedMessageId() {
        return expectedMessageId;
    }

    public String getReceiverHash() {
        return receiverHash;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public MessageProcessingStage getStage() {
        return stage;
    }

    public ProcessingType getProcessingType() {
        return processingType;
    }

    public FileType getMessageType() {
        return messageType;
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public String getRemotePayloadId() {
        return remotePayloadId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getExternalMessageId() {
        return externalMessageId;
    }

    public List<String> getTestRunResultIds() {
        return testRunResultIds;
    }

    /**
     * Stores the caller's list without copying it, so later edits to that list change this filter
     * too.
     */
    public void setTestRunIds(final List<String> testRunIds) {
        this.testRunIds = testRunIds;
    }

    public void setInboundMessageId(final String inboundMessageId) {
        this.inboundMessageId = inboundMessageId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public void setExpectedMessageId(final String expectedMessageId) {
        this.expectedMessageId = expectedMessageId;
    }

    public void setReceiverHash(final String receiverHash) {
        this.receiverHash = receiverHash;
    }

    public void setOrderNumber(final String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setStage(final MessageProcessingStage stage) {
        this.stage = stage;
    }

    public void setProcessingType(final ProcessingType processingType) {
        this.processingType = processingType;
    }

    public void setMessageType(final FileType messageType) {
        this.messageType = messageType;
    }

    public void setRunStatus(final RunStatus runStatus) {
        this.runStatus = runStatus;
    }

    public void setResultStatus(final ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    public void setRemotePayloadId(final String remotePayloadId) {
        this.remotePayloadId = remotePayloadId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public void setExternalMessageId(final String externalMessageId) {
        this.externalMessageId = externalMessageId;
    }

    public void setTestRunResultIds(final List<String> testRunResultIds) {
        this.testRunResultIds = testRunResultIds;
    }

    @Override
    public String toString() {
        // Lists the fields through the getters in declaration order; the hidden fields are
        // included as well, and null values print as null.
        return "TestRunResultsSearchRequestV1(testRunIds=" + this.getTestRunIds() + ", inboundMessageId=" + this.getInboundMessageId() + ", groupId=" + this.getGroupId() + ", expectedMessageId=" + this.getExpectedMessageId() + ", receiverHash=" + this.getReceiverHash() + ", orderNumber=" + this.getOrderNumber() + ", stage=" + this.getStage() + ", processingType=" + this.getProcessingType() + ", messageType=" + this.getMessageType() + ", runStatus=" + this.getRunStatus() + ", resultStatus=" + this.getResultStatus() + ", remotePayloadId=" + this.getRemotePayloadId() + ", externalId=" + this.getExternalId() + ", externalMessageId=" + this.getExternalMessageId() + ", testRunResultIds=" + this.getTestRunResultIds() + ")";
    }
}
