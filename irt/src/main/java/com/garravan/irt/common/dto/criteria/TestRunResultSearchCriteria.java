/*
 * Holds test-run-result filters for one organization. These are lists of run, result and expected
 * message ids; single message, group, order, payload and external identifiers; a receiver hash;
 * and enums for processing stage, processing type, file type, run status and result status. The
 * organization id goes to the parent constructor. Unlike the other criteria classes here, it has
 * no builder. Instances come from one of the two constructors, or from the copy method, which
 * rebuilds the object through setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.RunStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Search Criteria for TestRunResult
 */
@Getter
@Setter
@ToString
public class TestRunResultSearchCriteria extends AbstractEntitySearchCriteria {

    /**
     * The plural list fields match many ids at once, while fields such as inboundMessageId hold a
     * single value.
     */
    private List<String> testRunIds;
    private String inboundMessageId;
    private String groupId;
    private List<String> expectedMessageIds;
    private String receiverHash;
    private String orderNumber;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    /**
     * This is typed by FileType from a separate diff package rather than by this module's
     * enumerations.
     */
    private FileType messageType;
    private RunStatus runStatus;
    private ResultStatus resultStatus;
    private String remotePayloadId;
    private String externalId;
    private String externalMessageId;
    private List<String> testRunResultIds;

    /**
     * Sets only the organization id and leaves every filter null, and the copy method starts from
     * this constructor.
     */
    public TestRunResultSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Takes all sixteen values by position, with several String and List<String> parameters side
     * by side. Swapped arguments therefore still compile, so callers must keep this exact order.
     * Lists are stored as given.
     */
    public TestRunResultSearchCriteria(
        String organizationId,
        List<String> testRunIds,
        String inboundMessageId,
        String groupId,
        List<String> expectedMessageIds,
        String receiverHash,
        String orderNumber,
        MessageProcessingStage stage,
        ProcessingType processingType,
        FileType messageType,
        RunStatus runStatus,
        ResultStatus resultStatus,
        String remotePayloadId,
        String externalId,
        String externalMessageId,
        List<String> testRunResultIds
    ) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.inboundMessageId = inboundMessageId;
        this.groupId = groupId;
        this.expectedMessageIds = expectedMessageIds;
        this.receiverHash = receiverHash;
        this.orderNumber = orderNumber;
        this.stage = stage;
        this.processingType = processingType;
        this.messageType = messageType;
        this.runStatus = runStatus;
        this.resultStatus = resultStatus;
        this.remotePayloadId = remotePayloadId;
        this.externalId = externalId;
        this.externalMessageId = externalMessageId;
        this.testRunResultIds = testRunResultIds;
    }

    /**
     * Copies field by field with setters instead of the full constructor. A field added to this
     * class is carried over only if a setter line is added here. List fields are shared with the
     * original, so editing one list changes both objects.
     */
    public static TestRunResultSearchCriteria copyTestRunResultSearchCriteria(TestRunResultSearchCriteria oldTestRunResultSearchCriteria) {
        // Starts with only the organization id, and each remaining field stays null until its
        // setter below runs.
        TestRunResultSearchCriteria newTestRunResultSearchCriteria = new TestRunResultSearchCriteria(oldTestRunResultSearchCriteria.getOrganizationId());
        newTestRunResultSearchCriteria.setTestRunIds(oldTestRunResultSearchCriteria.getTestRunIds());
        newTestRunResultSearchCriteria.setInboundMessageId(oldTestRunResultSearchCriteria.getInboundMessageId());
        newTestRunResultSearchCriteria.setGroupId(oldTestRunResultSearchCriteria.getGroupId());
        newTestRunResultSearchCriteria.setExternalMessageId(oldTestRunResultSearchCriteria.getExternalMessageId());
        newTestRunResultSearchCriteria.setReceiverHash(oldTestRunResultSearchCriteria.getReceiverHash());
        newTestRunResultSearchCriteria.setOrderNumber(oldTestRunResultSearchCriteria.getOrderNumber());
        newTestRunResultSearchCriteria.setStage(oldTestRunResultSearchCriteria.getStage());
        newTestRunResultSearchCriteria.setProcessingType(oldTestRunResultSearchCriteria.getProcessingType());
        newTestRunResultSearchCriteria.setMessageType(oldTestRunResultSearchCriteria.getMessageType());
        newTestRunResultSearchCriteria.setRunStatus(oldTestRunResultSearchCriteria.getRunStatus());
        newTestRunResultSearchCriteria.setResultStatus(oldTestRunResultSearchCriteria.getResultStatus());
        newTestRunResultSearchCriteria.setRemotePayloadId(oldTestRunResultSearchCriteria.getRemotePayloadId());
        newTestRunResultSearchCriteria.setExternalId(oldTestRunResultSearchCriteria.getExternalId());
        newTestRunResultSearchCriteria.setExternalMessageId(oldTestRunResultSearchCriteria.getExternalMessageId());
        newTestRunResultSearchCriteria.setTestRunResultIds(oldTestRunResultSearchCriteria.getTestRunResultIds());
        newTestRunResultSearchCriteria.setExpectedMessageIds(oldTestRunResultSearchCriteria.getExpectedMessageIds());
        return newTestRunResultSearchCriteria;
    }
}
