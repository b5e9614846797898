/*
 * Carries one test run result out through the public v1 API as a mutable bean: callers fill it
 * through setters and read it back through getters, and toString renders every field. Identity
 * fields tie the result to its test run and to inbound and expected messages, status fields record
 * run and result outcomes, and two groups of optional fields are documented as applying only to
 * PRO or only to CPI source systems. No member validates or derives anything: each getter returns
 * its field as stored and each setter overwrites it, so the bean holds no state beyond its fields
 * and needs no particular call order.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrunresult;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * REQUIRED marks a field only in the generated OpenAPI schema; no constructor or setter here
 * rejects null, so a bean built in code can still leave those fields unset.
 */
public class TestRunResultV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testRunId;

    /**
     * Optional link to the inbound message record; not marked required, so it may be null when
     * serialized.
     */
    private String inboundMessageId;

    /**
     * Optional like inboundMessageId; both can be null on the same result, and nothing here
     * requires at least one of them.
     */
    private String expectedMessageId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String receiverHash;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String orderNumber;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private MessageProcessingStage stage;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ProcessingType processingType;

    private FileType messageType;

    /**
     * Stored and returned as the same mutable Date reference, so a caller that later changes the
     * Date it passed in or got back also changes this bean.
     */
    private Date receivingDate;

    /**
     * Primitive int, so a duration that was never set reads as 0, and a reader cannot tell an
     * unset duration from a zero one; the unit is not fixed by this class.
     */
    private int duration;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private RunStatus runStatus;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ResultStatus resultStatus;

    private String payloadId;

    /**
     * Not linked to the PRO-only or CPI-only fields below: any of them can be set whatever
     * platform is stored here.
     */
    private Platform sourceSystemPlatform;

    private String externalId;

    private String message;

    private String partner;

    private String contentType; //mime type

    /**
     * Start of the fields described as PRO-only; nothing here clears or rejects them when
     * sourceSystemPlatform names another platform.
     */
    @Schema(description = "Used only for PRO systems")
    private String refToMessageId;

    @Schema(description = "Used only for PRO systems")
    private String correlationId;

    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 from;

    @Schema(description = "Used only for PRO systems")
    private CommunicationComponentIDV1 to;

    @Schema(description = "Used only for PRO systems")
    private DesignObjectIDV1 interfaceInfo;

    /**
     * Kept as an already serialized string that this class never parses; a reader must deserialize
     * it itself.
     */
    @Schema(description = "Used only for PRO systems")
    private String serializedDynamicConfiguration;

    /**
     * Start of the fields described as CPI-only; like the PRO group, they are plain nullable
     * fields with no check against the platform.
     */
    @Schema(description = "Used only for CPI systems")
    private String modelStepId;

    /**
     * Boxed Integer, unlike duration, so null marks an absent count and stays separate from a real
     * count of 0.
     */
    @Schema(description = "Used only for CPI systems")
    private Integer childCount;

    @Schema(description = "Used only for CPI systems")
    private String branchId;

    @Schema(description = "Used only for CPI systems")
    private String activity;

    /**
     * Serialized text held as given, like serializedDynamicConfiguration; no parsing or validation
     * happens here.
     */
    @Schema(description = "Used only for CPI systems")
    private String serializedTraceMessageProperties;

    /**
     * Free text that is set independently of resultStatus; a result can carry an error message
     * with any status, or none.
     */
    private String errorMessage;

    public String getId() {
        return id;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getInboundMessageId() {
        return inboundMessageId;
    }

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

    /**
     * Returns the stored Date itself, not a copy, so changes made through the returned object show
     * up in this bean.
     */
    public Date getReceivingDate() {
        return receivingDate;
    }

    /**
     * Returns 0 when setDuration was never called, since the field is a primitive.
     */
    public int getDuration() {
        return duration;
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public Platform getSourceSystemPlatform() {
        return sourceSystemPlatform;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getMessage() {
        return message;
    }

    public String getPartner() {
        return partner;
    }

    public String getContentType() {
        return contentType;
    }

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public CommunicationComponentIDV1 getFrom() {
        return from;
    }

    public CommunicationComponentIDV1 getTo() {
        return to;
    }

    public DesignObjectIDV1 getInterfaceInfo() {
        return interfaceInfo;
    }

    public String getSerializedDynamicConfiguration() {
        return serializedDynamicConfiguration;
    }

    public String getModelStepId() {
        return modelStepId;
    }

    /**
     * May return null, so callers that unbox it to int must check for null first.
     */
    public Integer getChildCount() {
        return childCount;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getActivity() {
        return activity;
    }

    public String getSerializedTraceMessageProperties() {
        return serializedTraceMessageProperties;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setTestRunId(final String testRunId) {
        this.testRunId = testRunId;
    }

    public void setInboundMessageId(final String inboundMessageId) {
        this.inboundMessageId = inboundMessageId;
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

    /**
     * Keeps the caller's Date reference as is; passing null clears the receiving date.
     */
    public void setReceivingDate(final Date receivingDate) {
        this.receivingDate = receivingDate;
    }

    /**
     * Any int is accepted, including negative values; no range is enforced.
     */
    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public void setRunStatus(final RunStatus runStatus) {
        this.runStatus = runStatus;
    }

    public void setResultStatus(final ResultStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    public void setPayloadId(final String payloadId) {
        this.payloadId = payloadId;
    }

    public void setSourceSystemPlatform(final Platform sourceSystemPlatform) {
        this.sourceSystemPlatform = sourceSystemPlatform;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartner(final String partner) {
        this.partner = partner;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public void setRefToMessageId(final String refToMessageId) {
        this.refToMessageId = refToMessageId;
    }

    public void setCorrelationId(final String correlationId) {
        this.correlationId = correlationId;
    }

    public void setFrom(final CommunicationComponentIDV1 from) {
        this.from = from;
    }

    public void setTo(final CommunicationComponentIDV1 to) {
        this.to = to;
    }

    public void setInterfaceInfo(final DesignObjectIDV1 interfaceInfo) {
        this.interfaceInfo = interfaceInfo;
    }

    public void setSerializedDynamicConfiguration(final String serializedDynamicConfiguration) {
        this.serializedDynamicConfiguration = serializedDynamicConfiguration;
    }

    public void setModelStepId(final String modelStepId) {
        this.modelStepId = modelStepId;
    }

    /**
     * Accepts null, which clears the count, unlike setDuration.
     */
    public void setChildCount(final Integer childCount) {
        this.childCount = childCount;
    }

    public void setBranchId(final String branchId) {
        this.branchId = branchId;
    }

    public void setActivity(final String activity) {
        this.activity = activity;
    }

    public void setSerializedTraceMessageProperties(final String serializedTraceMessageProperties) {
        this.serializedTraceMessageProperties = serializedTraceMessageProperties;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Builds the text through the getters in field declaration order. Null fields appear as
        // the word null, and from, to and interfaceInfo are rendered through their own toString.
        // The message and errorMessage contents are included in full, so the output grows with
        // those strings.
        return "TestRunResultV1(id=" + this.getId() + ", testRunId=" + this.getTestRunId() + ", inboundMessageId=" + this.getInboundMessageId() + ", expectedMessageId=" + this.getExpectedMessageId() + ", receiverHash=" + this.getReceiverHash() + ", orderNumber=" + this.getOrderNumber() + ", stage=" + this.getStage() + ", processingType=" + this.getProcessingType() + ", messageType=" + this.getMessageType() + ", receivingDate=" + this.getReceivingDate() + ", duration=" + this.getDuration() + ", runStatus=" + this.getRunStatus() + ", resultStatus=" + this.getResultStatus() + ", payloadId=" + this.getPayloadId() + ", sourceSystemPlatform=" + this.getSourceSystemPlatform() + ", externalId=" + this.getExternalId() + ", message=" + this.getMessage() + ", partner=" + this.getPartner() + ", contentType=" + this.getContentType() + ", refToMessageId=" + this.getRefToMessageId() + ", correlationId=" + this.getCorrelationId() + ", from=" + this.getFrom() + ", to=" + this.getTo() + ", interfaceInfo=" + this.getInterfaceInfo() + ", serializedDynamicConfiguration=" + this.getSerializedDynamicConfiguration() + ", modelStepId=" + this.getModelStepId() + ", childCount=" + this.getChildCount() + ", branchId=" + this.getBranchId() + ", activity=" + this.getActivity() + ", serializedTraceMessageProperties=" + this.getSerializedTraceMessageProperties() + ", errorMessage=" + this.getErrorMessage() + ")";
    }
}
