/*
 * Resets the sender, receiver and interface of stored messages for the requested test suites to
 * the literal marker "${determineDuringFirstRun}". doReset validates the request, then the private
 * worker goes from test suites to their test-case links, collects distinct test-case ids, and
 * loads the organization's messages for those cases. It rewrites only the messages whose source
 * platform is PRO, updating both the message row and its message data row. All of this runs in one
 * transaction, and the return value counts the rewritten messages.
 */
package com.garravan.irt.testing;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.request.ResetMessageInterfacesForReinitializationDuringFirstRunRequest;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ResetMessageInterfacesForReinitializationDuringFirstRunService {

    private static final Logger log = LoggerFactory.getLogger(ResetMessageInterfacesForReinitializationDuringFirstRunService.class);

    private final TestingTemplateDao testingTemplateDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;

    /**
     * Validation runs before any lookup, so an invalid request fails without touching data;
     * batchMode is passed unchanged to every DAO call.
     */
    @Transactional
    public int doReset(ResetMessageInterfacesForReinitializationDuringFirstRunRequest request, String organizationId, boolean batchMode) {
        log.debug("#doReset(ResetMessageInterfacesForReinitializationDuringFirstRunRequest request, String organizationId, boolean batchMode): {}, {}, {}", request, organizationId, batchMode);

        request.validate();

        return doResetByTestSuiteIds(request.getTestSuiteIds(), organizationId, batchMode);
    }

    private int doResetByTestSuiteIds(List<String> testSuiteIds, String organizationId, boolean batchMode) {
        // A MutableInt is used because the counter is incremented inside the forEach lambda, where
        // a local int could not be reassigned.
        MutableInt countOfUpdatedMessages = new MutableInt();

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(
            TestingTemplateSearchCriteria.builder(organizationId)
                .testingTemplateIds(testSuiteIds)
                .build(),
            batchMode
        );

        // Test-case ids are deduplicated because several test suites may link the same test case;
        // without distinct() the message criteria would carry repeated ids.
        List<String> testCaseIds = testCaseDao
            .selectTestingTemplateToTestCaseLinksByTestingTemplateIds(
                Utils.getValuesList(testingTemplates, AbstractEntity::getId),
                batchMode
            )
            .stream()
            .map(TestingTemplateToTestCaseLink::getTestCaseId)
            .distinct()
            .collect(Collectors.toList());

        messageDao.searchByCriteria(
            MessageSearchCriteria.builder(organizationId)
                .testCaseIds(testCaseIds)
                .build(),
            batchMode
        ).forEach(message -> {
            Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();

            switch (messageAdditionalData.getSourceSystemPlatform()) {
                case PRO: {

                    messageAdditionalData.setFrom(CommunicationComponentID.builder()
                        .partyID("${determineDuringFirstRun}")
                        .componentID("${determineDuringFirstRun}")
                        .build());

                    messageAdditionalData.setTo(CommunicationComponentID.builder()
                        .partyID("${determineDuringFirstRun}")
                        .componentID("${determineDuringFirstRun}")
                        .build());

                    messageAdditionalData.setInterfaceInfo(DesignObjectID.builder()
                        .name("${determineDuringFirstRun}")
                        .namespace("${determineDuringFirstRun}")
                        .build());

                    // Serializing here, before messageDao.update, puts the edited additional data
                    // into the message that is then stored.
                    message.serializeAdditionalData();

                    // A fresh MessageData is built from the edited additional data; it gets the
                    // message's existing data id so the update targets that row.
                    MessageData messageData = messageAdditionalData.buildMessageData();
                    messageData.setId(message.getMessageDataId());

                    messageDataDao.update(messageData, batchMode);
                    messageDao.update(message, batchMode);

                    countOfUpdatedMessages.increment();
                    break;
                }
                // CPI messages and any other platform are left as they are and are not counted.
                case CPI:
                    break;
                default:
                    break;
            }
        });

        // For example, three matching messages of which two are PRO return 2.
        return countOfUpdatedMessages.getValue();
    }
}
