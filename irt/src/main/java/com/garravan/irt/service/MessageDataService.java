/*
 * Stores MessageData built from the deserialized additional data of a message or a test run
 * result. It updates the row when the owner already holds a message data id and inserts otherwise.
 * The public methods only choose between the default mapper and the one qualified as
 * batchMessageDataMapper. The two private overloads do the actual insert or update.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.MessageDataMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageDataService {

    private static final Logger log = LoggerFactory.getLogger(MessageDataService.class);

    private final MessageDataMapper messageDataMapper;
    /**
     * A second MessageDataMapper bean chosen by qualifier, used on every batch-mode path.
     */
    private final MessageDataMapper batchMessageDataMapper;

    public MessageDataService(
            final MessageDataMapper messageDataMapper,
            @Qualifier("batchMessageDataMapper") final MessageDataMapper batchMessageDataMapper
    ) {
        this.messageDataMapper = messageDataMapper;
        this.batchMessageDataMapper = batchMessageDataMapper;
    }

    @Transactional
    public void insertOrUpdateByMessageAdditionalData(Message message, boolean batchMode) {
        // Dispatches on batchMode only; both paths run the same insert-or-update logic with
        // different mappers.
        if (batchMode) {
            insertOrUpdateByMessageAdditionalDataBatchMode(message);
        } else {
            insertOrUpdateByMessageAdditionalData(message);
        }
    }

    @Transactional
    public void insertOrUpdateByMessageAdditionalData(Message message) {
        insertOrUpdateByMessageAdditionalData(message, messageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByMessageAdditionalDataBatchMode(Message message) {
        insertOrUpdateByMessageAdditionalData(message, batchMessageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByTestRunResultAdditionalData(TestRunResult testRunResult) {
        insertOrUpdateByTestRunResultAdditionalData(testRunResult, messageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByTestRunResultAdditionalDataBatchMode(TestRunResult testRunResult) {
        insertOrUpdateByTestRunResultAdditionalData(testRunResult, batchMessageDataMapper);
    }

    private void insertOrUpdateByMessageAdditionalData(Message message, MessageDataMapper messageDataMapper) {
        MessageData messageData = message.getDeserializedAdditionalData().buildMessageData();
        // A non-null id on the owner means an update. The freshly built data takes the existing id
        // so the stored row is overwritten rather than duplicated.
        if (message.getMessageDataId() != null) {
            messageData.setId(message.getMessageDataId());
            messageDataMapper.update(messageData);
        } else {
            // On insert the owner takes the id already held by the built data, so buildMessageData
            // must assign it before this point. The owner is changed only in memory and is not
            // saved here.
            message.setMessageDataId(messageData.getId());
            messageDataMapper.insert(messageData);
        }
    }

    private void insertOrUpdateByTestRunResultAdditionalData(TestRunResult testRunResult, MessageDataMapper messageDataMapper) {
        MessageData messageData = testRunResult.getDeserializedAdditionalData().buildMessageData();
        // Same insert-or-update rule as for messages, keyed on the test run result's message data
        // id.
        if (testRunResult.getMessageDataId() != null) {
            messageData.setId(testRunResult.getMessageDataId());
            messageDataMapper.update(messageData);
        } else {
            testRunResult.setMessageDataId(messageData.getId());
            messageDataMapper.insert(messageData);
        }
    }
}
