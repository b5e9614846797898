/*
 * Serves test run results for one organization and lets a user manually map an unexpected result
 * onto an expected one. Lookups and searches pass filter or criteria objects to the DAO wrappers,
 * and the filter path also fills in inbound payload ids. For manual mapping, an UNEXPECTED
 * result's interface data is copied onto the paired result that expects a message. That paired
 * result is then rewritten and stored, the UNEXPECTED row is deleted, and comparison of the
 * updated result is started by sending its id to a Camel route. Adapter framework data is fetched
 * through the agent configured on the result's test run.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.request.ChangeInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.dto.response.GetMessagesByFilterResponse;
import com.garravan.irt.common.dto.response.GetTestRunResultsByFilterResponse;
import com.garravan.irt.common.dto.response.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.common.dto.response.GetUnexpectedTestRunResultsResponse.MessageInterfaceShortDataItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent;

@Service
@Slf4j
@RequiredArgsConstructor
public class TestRunResultService {

    private final TestRunResultMapper testRunResultMapper;

    private final TestRunMapper testRunMapper;

    private final AgentMapper agentMapper;

    private final MessageDao messageDao;

    private final TestRunResultDao testRunResultDao;

    private final MessageRunDao messageRunDao;

    private final MessageService messageService;

    private final MessageDataService messageDataService;

    private final AdapterMessageMonitorService adapterMessageMonitorService;

    /**
     * Used only by updateTestRunResults to start comparison of a rewritten test run result.
     */
    private final ProducerTemplate producerTemplate;

    public TestRunResult getTestRunResultById(String id, String organizationId) {
        log.debug("#getTestRunResultById(String id, String organizationId): {}, {}", id, organizationId);
        // The lookup is scoped by organization id, so an id that exists in another organization
        // behaves the same as a missing one.
        TestRunResult testRunResult = testRunResultMapper.getByIdAndOrganizationId(id, organizationId);
        // Callers can rely on a non-null return: a missing row becomes an ApplicationException
        // here, so none of them repeat the null check.
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find TestRunResult by id %s", id));
        }
        return testRunResult;
    }

    @Transactional
    public GetTestRunResultsByFilterResponse getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter) {
        log.debug("#getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter): {}", testRunResultFilter);
        // Every DAO call in this method gets the same false flag, so the page query, the count
        // query and the payload link query run in one mode.
        boolean batchMode = false;
        List<TestRunResult> testRunResults = testRunResultDao.selectByFilter(testRunResultFilter, batchMode);
        // The total is counted by a separate query over the same filter, so it can be larger than
        // the page size of the returned list.
        int totalCountOfTestRunResults = testRunResultDao.getCountOfTestRunResultsByFilter(testRunResultFilter, batchMode);
        List<String> inboundMessageIds = getValuesList(testRunResults, TestRunResult::getInboundMessageId);
        if (CollectionUtils.isNotEmpty(inboundMessageIds)) {
            // Each pair returned by the DAO gives the inbound message id on the left and its
            // payload id on the right, so the map keys match getInboundMessageId.
            Map<String, String> inboundMessageIdToPayloadIdMap =
                buildMapFromList(
                    messageDao.selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(inboundMessageIds, batchMode),
                    MutablePair::getLeft,
                    MutablePair::getRight
                );
            // A result whose inbound message id has no link, or is null, gets a null payload id
            // through the null default, so no exception is thrown.
            testRunResults.forEach(
                testRunResult -> testRunResult.setInboundPayloadId(
                    MapUtils.getString(
                        inboundMessageIdToPayloadIdMap,
                        testRunResult.getInboundMessageId(),
                        null
                    )
                )
            );
        }

        List<String> expectedMessageIds = getValuesList(testRunResults, TestRunResult::getExpectedMessageId);
        // The group id conversion in TestRun is invoked only when the extracted list of expected
        // message ids is non-empty.
        if (CollectionUtils.isNotEmpty(expectedMessageIds)) {
            TestRun.calcResultsGroupIdIntegerRepresentation(testRunResults);
        }

        return new GetTestRunResultsByFilterResponse(
            totalCountOfTestRunResults,
            testRunResults
        );
    }

    public List<TestRunResult> searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria) {
        log.debug("#searchTestRunResults(TestRunResultSearchCriteria testRunResultSearchCriteria): {}", testRunResultSearchCriteria);
        // The search runs with the flag false and returns whatever the DAO yields, with no payload
        // ids filled in.
        return testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
    }

    public GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsByGroupId(GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest,
                                                                                    String organizationId) {
        log.debug(
            "#getUnexpectedTestRunResultsByGroupId(GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest, String organizationId): {}, {}",
            getUnexpectedTestRunResultsRequest, organizationId
        );
        // The criteria narrow the search to one test run, one group id and the UNEXPECTED status,
        // all within the caller's organization.
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(getUnexpectedTestRunResultsRequest.getTestRunId()));
        testRunResultSearchCriteria.setGroupId(getUnexpectedTestRunResultsRequest.getGroupId());
        testRunResultSearchCriteria.setResultStatus(ResultStatus.UNEXPECTED);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        List<MessageInterfaceShortDataItem> items = new ArrayList<>();
        // Each matching result becomes one item built from its deserialized additional data, so
        // the response holds exactly one item per found result and keeps the DAO's order.
        for (TestRunResult testRunResult : testRunResults) {
            items.add(new MessageInterfaceShortDataItem(
                testRunResult.getId(),
                testRunResult.getDeserializedAdditionalData().getModelStepId(),
                testRunResult.getDeserializedAdditionalData().getChildCount(),
                testRunResult.getDeserializedAdditionalData().getBranchId(),
                testRunResult.getDeserializedAdditionalData().getActivity(),

                testRunResult.getDeserializedAdditionalData().getSplitIndex(),
                testRunResult.getDeserializedAdditionalData().getMulticastIndex(),
                testRunResult.getDeserializedAdditionalData().getGarravanSplitIndex(),
                testRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex()
            ));
        }
        return new GetUnexpectedTestRunResultsResponse(items);
    }

    @Transactional
    public void changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest,
                                                           String organizationId) {
        log.debug(
            "#changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest, String organizationId): {}, {}",
            changeInterfaceMetadataRequest, organizationId
        );
        // The result that carries an expected message is loaded first, and it must have an
        // expectedMessageId because that message is the one whose interface gets rewritten.
        TestRunResult manuallyMappedTestRunResult = getTestRunResultById(
            changeInterfaceMetadataRequest.getManuallyMappedTestRunResultId(), organizationId
        );
        if (manuallyMappedTestRunResult.getExpectedMessageId() == null) {
            throw new ApplicationException(String.format("Test run result %s doesn't have expectedMessageId", manuallyMappedTestRunResult.getId()));
        }
        // The second result must be UNEXPECTED, and its interface data is the source copied onto
        // the messages and onto the first result.
        TestRunResult unexpectedTestRunResult = getTestRunResultById(
            changeInterfaceMetadataRequest.getUnexpectedTestRunResultId(), organizationId
        );
        if (!ResultStatus.UNEXPECTED.equals(unexpectedTestRunResult.getResultStatus())) {
            throw new ApplicationException(
                String.format(
                    "Only UNEXPECTED test run result can be selected for interface metadata changing but %s is %s",
                    unexpectedTestRunResult.getId(), unexpectedTestRunResult.getResultStatus()
                )
            );
        }
        // The test run id comes from the UNEXPECTED result and is used to scope the search for
        // similar expecting results in bulk mode.
        String testRunId = unexpectedTestRunResult.getTestRunId();

        // The message is loaded without its payload because only its additional data is read here
        // and passed on for the update.
        Message expectedMessage = messageService.getWithoutPayloadByIdAndOrganizationId(
            manuallyMappedTestRunResult.getExpectedMessageId(), organizationId
        );
        // Mapping is refused unless the expected message's additional data has the manual mapping
        // flag set.
        if (!expectedMessage.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()) {
            throw new ApplicationException(
                String.format(
                    "Interface of message %s doesn't have %s value",
                    manuallyMappedTestRunResult.getExpectedMessageId(), "${shouldBeMappedManually}"
                )
            );
        }
        // The loop below joins these maps: expected message id to expecting result, then that
        // result's group id to an unexpected result.
        List<Message> expectedMessages = new ArrayList<>();
        Map<String, TestRunResult> groupIdToUnexpectedTestRunResult = new HashMap<>();
        Map<String, TestRunResult> expectedMessageIdToManuallyMappedTestRunResult = new HashMap<>();
        // In single mode the maps hold only the two requested results. These still pair only if
        // both share a group id; for example, a result in group 4 and an unexpected result in
        // group 5 update nothing and raise no error.
        if (!changeInterfaceMetadataRequest.isApplyChangesToAllSimilarMessages()) {
            expectedMessages.add(expectedMessage);
            groupIdToUnexpectedTestRunResult.put(unexpectedTestRunResult.getGroupId(), unexpectedTestRunResult);
            expectedMessageIdToManuallyMappedTestRunResult.put(manuallyMappedTestRunResult.getExpectedMessageId(), manuallyMappedTestRunResult);
        } else {
            // In bulk mode, similar messages, similar UNEXPECTED results and similar expecting
            // results are each found by their own search. When several results share a key, which
            // one the map keeps depends on buildIdToObjectMap.
            expectedMessages.addAll(searchSimilarMessages(expectedMessage, organizationId));
            List<TestRunResult> similarUnexpectedTestRunResults =
                searchSimilarUnexpectedTestRunResults(unexpectedTestRunResult, organizationId);
            groupIdToUnexpectedTestRunResult.putAll(buildIdToObjectMap(similarUnexpectedTestRunResults, TestRunResult::getGroupId));
            List<TestRunResult> similarManuallyMappedTestRunResults =
                searchSimilarManuallyMappedTestRunResults(getValuesList(expectedMessages, Message::getId), testRunId, organizationId);
            expectedMessageIdToManuallyMappedTestRunResult.putAll(buildIdToObjectMap(similarManuallyMappedTestRunResults, TestRunResult::getExpectedMessageId));
        }

        for (Message currentExpectedMessage : expectedMessages) {
            TestRunResult currentManuallyMappedTestRunResult = expectedMessageIdToManuallyMappedTestRunResult.get(currentExpectedMessage.getId());
            // A message with no UNFINISHED, manually mapped result pointing at it is skipped
            // silently, as is a pair whose group has no unexpected result.
            if (currentManuallyMappedTestRunResult == null) {
                continue;
            }
            TestRunResult currentUnexpectedTestRunResult = groupIdToUnexpectedTestRunResult.get(currentManuallyMappedTestRunResult.getGroupId());
            if (currentUnexpectedTestRunResult == null) {
                continue;
            }
            // The message is updated before the results because updateTestRunResults deletes the
            // unexpected result whose data feeds this call.
            messageService.updateCpiMessageInterfaceByTestRunResultInterface(
                currentExpectedMessage, currentUnexpectedTestRunResult.getDeserializedAdditionalData()
            );
            updateTestRunResults(currentManuallyMappedTestRunResult, currentUnexpectedTestRunResult);
        }
        // The count logged is the number of candidate messages, not the number of pairs actually
        // updated.
        log.debug(
            "{} messages' interface were updated: {}",
            CollectionUtils.size(expectedMessages), unexpectedTestRunResult.getDeserializedAdditionalData()
        );
    }

    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList(String testRunResultId, String organizationId) {
        // The agent to connect to is read from the additional data of the result's test run, and
        // its connection properties are used for the monitor call.
        TestRunResult testRunResult = getTestRunResultById(testRunResultId, organizationId);
        TestRun testRun = testRunMapper.getById(testRunResult.getTestRunId());
        Agent agent = agentMapper.getById(testRun.getDeserializedAdditionalData().getIdOfAgentToConnect());
        ConnectionProperties connectionProperties = extractConnectionPropertiesFromAgent(agent);
        List<String> ids = new ArrayList<>();
        // A non-empty list of external message ids in the additional data wins; the single
        // external message id column is used only when that list is empty and the column is not
        // blank.
        if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds())) {
            ids.addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
        } else if (StringUtils.isNotBlank(testRunResult.getExternalMessageId())) {
            ids.add(testRunResult.getExternalMessageId());
        }
        // Without any external id the monitor call cannot be made, so the request fails here
        // instead.
        if (ids.isEmpty()) {
            throw new ApplicationException("External identifiers are not registered for chosen test run result. It's not possible to process request.");
        }
        return adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, ids);
    }

    private List<Message> searchSimilarMessages(Message expectedMessage, String organizationId) {
        MessageFilter messageFilter = new MessageFilter(organizationId);
        // One page of up to 100,000 messages starting at offset zero is requested, so every match
        // up to that limit comes back in a single call.
        messageFilter.setCountOfObjectsOnPage(100_000);
        messageFilter.setCountOfSkippedObjects(0);
        messageFilter.setTestCaseId(expectedMessage.getTestCaseId());
        // The filter copies the expected message's step, activity, branch, split and multicast
        // indexes, child count and first MPL flag. Only messages at the same position in the same
        // test case match.
        messageFilter.setModelStepId(expectedMessage.getDeserializedAdditionalData().getModelStepId());
        messageFilter.setActivity(expectedMessage.getDeserializedAdditionalData().getActivity());
        messageFilter.setBranchId(expectedMessage.getDeserializedAdditionalData().getBranchId());

        messageFilter.setSplitIndex(expectedMessage.getDeserializedAdditionalData().getSplitIndex());
        messageFilter.setMulticastIndex(expectedMessage.getDeserializedAdditionalData().getMulticastIndex());
        messageFilter.setGarravanSplitIndex(expectedMessage.getDeserializedAdditionalData().getGarravanSplitIndex());
        messageFilter.setGarravanMulticastIndex(expectedMessage.getDeserializedAdditionalData().getGarravanMulticastIndex());

        messageFilter.setChildCount(expectedMessage.getDeserializedAdditionalData().getChildCount());
        messageFilter.setRelatesToFirstMpl(expectedMessage.getDeserializedAdditionalData().isRelatesToFirstMpl());
        // Sender, interface and receiver criteria are set only when that part of the additional
        // data is present; otherwise those filter fields keep whatever the MessageFilter
        // constructor gave them.
        if (expectedMessage.getDeserializedAdditionalData().getFrom() != null) {
            messageFilter.setFromParty(expectedMessage.getDeserializedAdditionalData().getFrom().getPartyID());
            messageFilter.setFromComponent(expectedMessage.getDeserializedAdditionalData().getFrom().getComponentID());
        }
        if (expectedMessage.getDeserializedAdditionalData().getInterfaceInfo() != null) {
            messageFilter.setInterfaceName(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getName());
            messageFilter.setInterfaceNamespace(expectedMessage.getDeserializedAdditionalData().getInterfaceInfo().getNamespace());
        }
        if (expectedMessage.getDeserializedAdditionalData().getTo() != null) {
            messageFilter.setToParty(expectedMessage.getDeserializedAdditionalData().getTo().getPartyID());
            messageFilter.setToComponent(expectedMessage.getDeserializedAdditionalData().getTo().getComponentID());
        }
        GetMessagesByFilterResponse messagesByFilter = messageService.getMessagesByFilter(messageFilter);
        return messagesByFilter.getMessages();
    }

    private List<TestRunResult> searchSimilarUnexpectedTestRunResults(TestRunResult unexpectedTestRunResult,
                                                                      String organizationId) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        // Uses the same single large page as the message search, but also limits the match to the
        // UNEXPECTED status within the given result's own test run.
        testRunResultFilter.setCountOfObjectsOnPage(100_000);
        testRunResultFilter.setCountOfSkippedObjects(0);
        testRunResultFilter.setTestRunId(unexpectedTestRunResult.getTestRunId());
        testRunResultFilter.setResultStatuses(Collections.singletonList(ResultStatus.UNEXPECTED));
        testRunResultFilter.setModelStepId(unexpectedTestRunResult.getDeserializedAdditionalData().getModelStepId());
        testRunResultFilter.setActivity(unexpectedTestRunResult.getDeserializedAdditionalData().getActivity());
        testRunResultFilter.setBranchId(unexpectedTestRunResult.getDeserializedAdditionalData().getBranchId());

        testRunResultFilter.setSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getSplitIndex());
        testRunResultFilter.setMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getMulticastIndex());
        testRunResultFilter.setGarravanSplitIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanSplitIndex());
        testRunResultFilter.setGarravanMulticastIndex(unexpectedTestRunResult.getDeserializedAdditionalData().getGarravanMulticastIndex());

        // Unlike the message search, no sender, interface or receiver criteria are set, because
        // these UNEXPECTED results are the ones whose interface is being taken over.
        testRunResultFilter.setChildCount(unexpectedTestRunResult.getDeserializedAdditionalData().getChildCount());
        testRunResultFilter.setRelatesToFirstMpl(unexpectedTestRunResult.getDeserializedAdditionalData().isRelatesToFirstMpl());
        // Going through getTestRunResultsByFilter also fills inbound payload ids and runs the
        // group id conversion for the found results, though only group ids are used by the caller.
        GetTestRunResultsByFilterResponse testRunResultsByFilter = getTestRunResultsByFilter(testRunResultFilter);
        return testRunResultsByFilter.getTestRunResults();
    }

    private List<TestRunResult> searchSimilarManuallyMappedTestRunResults(List<String> expectedMessageIds,
                                                                          String testRunId,
                                                                          String organizationId) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(expectedMessageIds);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        // Only UNFINISHED results of the given test run that expect one of the listed messages are
        // candidates, so an expecting result in any other status is never paired in bulk mode.
        testRunResultSearchCriteria.setResultStatus(ResultStatus.UNFINISHED);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // The filter removes results without the manual mapping flag from the returned list in
        // place, so the DAO must return a modifiable list.
        CollectionUtils.filter(
            testRunResults, testRunResult -> testRunResult.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()
        );
        return testRunResults;
    }

    private void updateTestRunResults(TestRunResult manuallyMappedTestRunResult,
                                      TestRunResult unexpectedTestRunResult) {
        // Interface data is first copied into the expecting result's deserialized additional data.
        // serializeAdditionalData must follow so the update below stores the copied values and not
        // the old serialized form.
        messageService.fillCpiMessageInterfaceByTestRunResultInterface(
            manuallyMappedTestRunResult.getDeserializedAdditionalData(),
            unexpectedTestRunResult.getDeserializedAdditionalData()
        );
        manuallyMappedTestRunResult.serializeAdditionalData();

        // The run-time fields of the UNEXPECTED result are moved onto the expecting result, whose
        // status is reset to UNFINISHED so that comparison treats it as not yet judged.
        manuallyMappedTestRunResult.setMessageType(unexpectedTestRunResult.getMessageType());
        manuallyMappedTestRunResult.setProcessingType(unexpectedTestRunResult.getProcessingType());
        manuallyMappedTestRunResult.setReceivingDate(unexpectedTestRunResult.getReceivingDate());
        manuallyMappedTestRunResult.setDuration(unexpectedTestRunResult.getDuration());
        manuallyMappedTestRunResult.setRunStatus(unexpectedTestRunResult.getRunStatus());
        manuallyMappedTestRunResult.setResultStatus(ResultStatus.UNFINISHED);
        manuallyMappedTestRunResult.setExternalId(unexpectedTestRunResult.getExternalId());
        manuallyMappedTestRunResult.setPayloadId(unexpectedTestRunResult.getPayloadId());

        log.debug("test run result will be deleted: {}", unexpectedTestRunResult);
        // Links between message runs and the unexpected result are removed before the result row
        // itself, so no link is left referring to a deleted id.
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(
            Collections.singletonList(unexpectedTestRunResult.getId()), false
        );
        testRunResultDao.deleteByIds(Collections.singletonList(unexpectedTestRunResult.getId()), false);
        // The update happens after the deletion, and the message data row is written from the
        // now-serialized additional data of the rewritten result.
        testRunResultMapper.update(manuallyMappedTestRunResult);
        messageDataService.insertOrUpdateByTestRunResultAdditionalData(manuallyMappedTestRunResult);
        log.debug("test run result is successfully updated: {}", manuallyMappedTestRunResult);

        // trigger comparison of the updated test run result
        Map<String, Object> headers = new HashMap<>();
        // This header is false, so the comparison route does not fail a result that still has the
        // sent status. The organization and test run ids travel as headers, while the body carries
        // only the result id.
        headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
        headers.put("organizationId", manuallyMappedTestRunResult.getOrganizationId());
        headers.put("testRunId", manuallyMappedTestRunResult.getTestRunId());
        // A direct endpoint runs the comparison route in the calling thread, so this call returns
        // once the route has handled the updated result.
        producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", manuallyMappedTestRunResult.getId(), headers);
    }
}
