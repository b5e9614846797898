/*
 * Base for handlers that turn a received message of type T into stored records for one
 * organization, with subclasses supplying handleMessage and their own logger. The shared helpers
 * cover steps a handler can combine: find the single matching test run result, build an UNEXPECTED
 * result when needed, save a message with its additional data and a creation audit entry, link an
 * unexpected result to its message runs, and check whether an inbound message has exactly one
 * outbound message. All helpers work through the five collaborators that the generated constructor
 * sets once.
 */
package com.garravan.irt.common.integration;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.MessageDataService;
import lombok.RequiredArgsConstructor;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

@RequiredArgsConstructor
public abstract class MessageHandler<T extends ReceivedMessage> {

    protected final MessageDao messageDao;
    protected final TestRunResultDao testRunResultDao;
    protected final MessageRunDao messageRunDao;
    protected final MessageDataService messageDataService;
    protected final AuditService auditService;

    /**
     * Implementations return an outcome built with the HandleMessageResult factories;
     * organizationId is the organization the message is handled for.
     */
    public abstract HandleMessageResult handleMessage(T receivedMessage, String organizationId);

    /**
     * The helpers below log through this, so each subclass decides where their error messages go.
     */
    public abstract Logger getLogger();

    protected TestRunResult defineTestRunResult(
            ReceivedMessage receivedMessage,
            String receiverHash,
            String orderNumber,
            TestRunResultSearchCriteria testRunResultSearchCriteria) {
        // The criteria come from the caller, which decides how narrowly results are matched.
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // Stays null unless exactly one result matches. Both the zero case and the many case only
        // log an error and never throw, so callers must handle a null return.
        TestRunResult testRunResult = null;
        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            getLogger().error("Testing result\n{}\nwas received, but testing result entity with  testRunId: {}, inboundMessageId: {}, receiverHash: {}, orderNum: {} and stage: {}  wasn't found.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                receiverHash,
                orderNumber,
                receivedMessage.getStage().name());
        } else if (foundTestRunResults.size() > 1) {
            // The full list of clashing matches is appended to the message so the duplicates can
            // be identified from the log.
            String errorMsg = String.format("Testing result\n%s\nwas received, but several testing results with testRunId: %s, inboundMessageId: %s, receiverHash: %s, orderNumber: %s and stage: %s  were found:\n%s.",
                receivedMessage,
                receivedMessage.getTestRunId(),
                receivedMessage.getInboundMessageId(),
                receiverHash,
                orderNumber,
                receivedMessage.getStage().name(),
                foundTestRunResults);
            getLogger().error(errorMsg);
        } else {
            testRunResult = foundTestRunResults.get(0);
        }
        return testRunResult;
    }

    protected void updateDataInDB(Message message) {
        // The additional data is serialized first so that the data service call and the insert
        // that follow both see its serialized form.
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.insert(message);

        // The audit entry is written only after the insert; if any earlier call throws, no entry
        // is saved.
        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CREATED, "Message was created", message.getOrganizationId());
        AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
        auditService.saveInTheSameTransaction(messageAuditEntry);
    }

    protected TestRunResult createUnexpectedTestRunResult(
            ReceivedMessage receivedMessage,
            String organizationId,
            Message.AdditionalData receivedTestingResultAdditionalData,
            TestRun testRun,
            String receiverHash,
            String orderNumber) {
        // The result is only built in memory here; the caller must persist it, and it needs an id
        // before it can be passed to addLinkBetweenUnexpectedTestRunResultAndMessageRun.
        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(receivedMessage.getTestRunId());
        testRunResult.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResult.setGroupId(receivedMessage.getGroupId());
        testRunResult.setReceiverHash(receiverHash);
        testRunResult.setOrderNumber(orderNumber);
        testRunResult.setStage(receivedMessage.getStage());
        testRunResult.setResultStatus(ResultStatus.UNEXPECTED);
        // testRun must be non-null because its confidential-data flag is copied onto the result.
        testRunResult.setHasConfidentialData(testRun.isHasConfidentialData());
        testRunResult.setDeserializedAdditionalData(receivedTestingResultAdditionalData);
        return testRunResult;
    }

    protected void addLinkBetweenUnexpectedTestRunResultAndMessageRun(TestRunResult unexpectedTestRunResult, String organizationId) {
        // Message runs are matched by organization, test run id and inbound message id, the same
        // two ids stored on the unexpected result.
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(unexpectedTestRunResult.getTestRunId()));
        messageRunSearchCriteria.setInboundMessageIds(Collections.singletonList(unexpectedTestRunResult.getInboundMessageId()));
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false);
        // Every match is linked to the result's id; an empty search adds no links and reports
        // nothing.
        for (MessageRun messageRun : messageRuns) {
            messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRun.getId(), unexpectedTestRunResult.getId());
        }
    }

    protected boolean checkIfGroupHasOnlyOneOutboundMessage(String inboundMessageId) {
        int countOfOutboundMessagesInTheGroup = messageDao.selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
        // True only for a count of exactly 1; zero outbound messages gives false, just like two or
        // more.
        return countOfOutboundMessagesInTheGroup == 1;
    }

}
