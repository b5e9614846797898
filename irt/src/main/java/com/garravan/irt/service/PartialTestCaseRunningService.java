/*
 * Keeps a per-agent queue of test message groups in the Hazelcast map "testMessageGroupDataQueue"
 * and releases it in portions on each agent's own Camel cron route. storeMessagesIntoQueue appends
 * groups, and the scheduled route sends the agent to PARTIAL_TEST_CASE_RUNNING_ROUTE.
 * getNeededPartOfMessages then takes a slice sized by the agent's per-interval limit and records
 * it in "currentlyProcessedSendMessageDataQueue". The cleaning methods drop queued groups that
 * belong to unfinished test runs of agents using partial running. Every read-modify-write of
 * either map goes through HazelcastUtils.processSynchronizedCallbackWithHazelcastMap, which is
 * keyed by agent id and waits up to 5 minutes.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Queue state lives in the two Hazelcast maps, not in fields, so the fields hold only
 * configuration and collaborators.
 */
@Service
public class PartialTestCaseRunningService {

    private static final Logger log = LoggerFactory.getLogger(PartialTestCaseRunningService.class);

    /**
     * Cap on the total inbound message count per agent, summed over getInboundMessagesCount of the
     * queued groups, not on the number of groups. It defaults to 1000000, and
     * storeMessagesIntoQueue rejects any batch that would exceed it.
     */
    private final int inboundQueueSize;

    /**
     * Extra capacity, as a percent of the agent's maxNumberInOneInterval, that only groups with
     * several messages may use. With a limit of 200 and 10 the extra is 200*10/100 = 20. The
     * default 0 gives no extra.
     */
    private final int queueOverloadingPercentage;

    private final OrganizationDao organizationDao;

    private final MessageDao messageDao;

    private final TestRunDao testRunDao;

    private final AgentMapper agentMapper;

    private final TestCaseRunningHelperService testCaseRunningHelperService;

    private final CamelContext camelContext;

    private final HazelcastInstance hazelcastInstance;

    /**
     * Idempotent store for the scheduler routes, keyed by jobRunId, so a second exchange with an
     * already-seen jobRunId is not forwarded.
     */
    private final HazelcastIdempotentRepository repository;

    /**
     * Used only by cancelScheduling, which hands leftover queued groups to the regression route.
     */
    private final ProducerTemplate producerTemplate;

    public PartialTestCaseRunningService(
            @Value("${irt.testing.partial-testcase-running.inbound-queue-size:1000000}") int inboundQueueSize,
            @Value("${irt.testing.partial-testcase-running.queue-overloading-percentage:0}") int queueOverloadingPercentage,
            OrganizationDao organizationDao,
            MessageDao messageDao,
            TestRunDao testRunDao,
            AgentMapper agentMapper,
            TestCaseRunningHelperService testCaseRunningHelperService,
            CamelContext camelContext,
            HazelcastInstance hazelcastInstance,
            @Qualifier("testCaseRunningIdempotentRepository") HazelcastIdempotentRepository repository,
            ProducerTemplate producerTemplate
    ) {
        this.inboundQueueSize = inboundQueueSize;
        this.queueOverloadingPercentage = queueOverloadingPercentage;
        this.organizationDao = organizationDao;
        this.messageDao = messageDao;
        this.testRunDao = testRunDao;
        this.agentMapper = agentMapper;
        this.testCaseRunningHelperService = testCaseRunningHelperService;
        this.camelContext = camelContext;
        this.hazelcastInstance = hazelcastInstance;
        this.repository = repository;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Runs once after construction and builds a scheduler route for every agent of every active
     * organization. A failure for one agent, or for a whole organization's agent search, is logged
     * and the loop goes on with the rest.
     */
    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    try {
                        updateTestCaseRunningRouter(agent);
                    } catch (Exception e) {
                        log.error("Cannot initialize Test Case Running Scheduler Route for agent {}", agent.getId(), e);
                    }
                }
            } catch (Exception e) {
                log.error("Cannot initialize Test Case Running Scheduler Route for organization {}", organizationId, e);
            }
        }
    }

    /**
     * Rebuilds the agent's schedule from its current settings. The existing route is always
     * cancelled first, and a new one is added only for a non-virtual, non-production agent with
     * partial running on, so calling this after turning the flag off just removes the route. Cron
     * and route-adding errors are only logged, but errors from cancelScheduling propagate as
     * ApplicationException.
     */
    public void updateTestCaseRunningRouter(Agent agent) {
        log.debug("#updateTestCaseRunningRouter(Agent agent): {}", agent);
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();

        // The route id depends only on the agent id, so the old route must be gone before a new
        // one with the same id is added. Cancelling also flushes leftover queued groups when
        // partial running has been turned off.
        cancelScheduling(agent);

        if (!agent.isVirtual()
                && !deserializedAdditionalData.isProductionSystem()
                && deserializedAdditionalData.isUsePartialTestCaseRunning()
        ) {

            String cronExpression = deserializedAdditionalData.getPartialTestCaseRunningSettings().getCronExpression();

            try {
                // The stored expression is normalised by SchedulerUtils and then checked by
                // Quartz. A bad expression ends in the ParseException branch and leaves the agent
                // with no route at all, because the old one was already removed.
                cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createTestCaseRunningScheduledRouter(agent, cronExpression));
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    public void storeMessagesIntoQueue(@Header("testMessageGroupDataList") List<TestMessageGroupData> newTestMessageGroupDataList, Agent agent) {
        log.debug("#storeMessagesIntoQueue(List<TestMessageGroupData> newTestMessageGroupDataList, Agent agent): {}, {}", CollectionUtils.size(newTestMessageGroupDataList), agent);
        String agentId = agent.getId();
        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");

        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                testMessageGroupDataQueue,
                agentId,
                (queueValue, synchronizedMap) -> {
                    // A null value means the agent has no queue entry yet.
                    List<TestMessageGroupData> testMessageGroupDataList = queueValue;
                    if (testMessageGroupDataList == null) {
                        testMessageGroupDataList = new ArrayList<>();
                    }
                    int numberOfNewMessages = getNumberOfInboundMessagesInList(newTestMessageGroupDataList);
                    int numberOfMessagesInQueue = getNumberOfInboundMessagesInList(testMessageGroupDataList);
                    int numberOfMessagesInQueueWhichWillBeAfterAdding = numberOfNewMessages + numberOfMessagesInQueue;
                    // The comparison is strict, so filling the queue exactly to inboundQueueSize
                    // is allowed.
                    if (numberOfMessagesInQueueWhichWillBeAfterAdding > inboundQueueSize) {
                        throw new ApplicationException(
                                String.format(
                                        "Test run message queue is overflowed for agent %s. Max number is %s but it was tried to put %s messages",
                                        agentId,
                                        inboundQueueSize,
                                        numberOfMessagesInQueueWhichWillBeAfterAdding
                                )
                        );
                    }
                    testMessageGroupDataList.addAll(newTestMessageGroupDataList);
                    log.debug("testMessageGroupDataList for agent {} after adding new part: {}", agent.getSystemId(), testMessageGroupDataList.size());
                    // Writing the list back under the same key is what persists the addition in
                    // the shared map.
                    testMessageGroupDataQueue.put(agentId, testMessageGroupDataList);
                },
                5L,
                TimeUnit.MINUTES,
                String.format(
                        "Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing storeMessagesIntoQueue. Time elapsed.",
                        agentId
                ),
                String.format(
                        "Interrupted exception occurred while doing storeMessagesIntoQueue. agentId: %s.",
                        agentId
                )
        );
    }

    /**
     * Returns the messages to send for this tick. With partial running off, the whole queue is
     * converted to SendMessageData and the list is stored back unmodified. With it on, the private
     * overload takes a bounded slice and removes the taken groups from the list. While this lock
     * is held, the overload locks the same agent key in currentlyProcessedSendMessageDataQueue, so
     * the two locks are nested in that order.
     */
    public List<SendMessageData> getNeededPartOfMessages(Agent agent) {
        log.debug("getNeededPartOfMessages(Agent agent): {}", agent);
        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        String agentId = agent.getId();
        String systemId = agent.getSystemId();
        // The lambda cannot return a value, so results are gathered into this list, which is
        // created outside it.
        List<SendMessageData> neededPartOfMessages = new ArrayList<>();
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                testMessageGroupDataQueue,
                agentId,
                (queueValue, synchronizedMap) -> {
                    List<TestMessageGroupData> testMessageGroupDataList = queueValue;
                    if (testMessageGroupDataList == null) {
                        testMessageGroupDataList = new ArrayList<>();
                    }

                    // The flag is read from the Agent passed in, which for the scheduled route is
                    // the object captured when the route was built.
                    if (!agent.getDeserializedAdditionalData().isUsePartialTestCaseRunning()) {
                        neededPartOfMessages.addAll(
                                testCaseRunningHelperService.getSendMessageDataList(testMessageGroupDataList, agent.getOrganizationId())
                        );
                    } else {
                        log.debug("testMessageGroupDataList for agent {} size before getting needed part: {}", systemId, testMessageGroupDataList.size());
                        neededPartOfMessages.addAll(getNeededPartOfMessages(agent, testMessageGroupDataList));
                        log.debug("testMessageGroupDataList for agent {} size after getting needed part: {}", systemId, testMessageGroupDataList.size());
                    }

                    // Stores the list back, which persists the removals the partial path made
                    // through removeAll.
                    synchronizedMap.put(agentId, testMessageGroupDataList);
                },
                5L,
                TimeUnit.MINUTES,
                String.format(
                        "Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing getNeededPartOfMessages. Time elapsed.",
                        agentId
                ),
                String.format(
                        "Interrupted exception occurred while doing getNeededPartOfMessages. agentId: %s.",
                        agentId
                )
        );
        return neededPartOfMessages;
    }

    /**
     * Passing null for messages makes the cleaner look up inbound messages per agent from the
     * database.
     */
    public void cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId) {
        log.debug("#cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId): {}, {}", CollectionUtils.size(testRuns), organizationId);
        cleanTestMessageGroupDataQueue(testRuns, null, organizationId);
    }

    /**
     * Only inbound messages linked to a test case can match queued groups, so the rest are
     * filtered out. The input list must not be null, because its size is logged first.
     */
    public void cleanTestMessageGroupDataQueueByMessages(List<Message> inputMessages, String organizationId) {
        log.debug("#cleanTestMessageGroupDataQueueByMessages(List<Message> inputMessages, String organizationId): {}, {}", inputMessages.size(), organizationId);

        // CollectionUtils.filter removes elements in place, so a copy keeps the caller's list
        // untouched.
        List<Message> messages = new ArrayList<>(inputMessages);

        CollectionUtils.filter(messages, message -> Direction.INBOUND.equals(message.getDirection()) && message.getTestCaseId() != null);

        // Returning here also avoids passing an empty list, which cleanTestMessageGroupDataQueue
        // rejects with an exception.
        if (CollectionUtils.isEmpty(messages)) {
            log.debug("queue cleaning makes sense only for INBOUND inputMessages related to test cases but none of these inputMessages suit this condition");
            return;
        }

        // Test runs are looked up by the test case ids of the remaining messages, so the cleaner
        // gets runs and messages for the same test cases.
        Map<String, List<Message>> testCaseIdToMessages = Utils.buildIdToObjectsMapFromList(messages, Message::getTestCaseId);
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestCaseIds(new ArrayList<>(testCaseIdToMessages.keySet()));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        cleanTestMessageGroupDataQueue(testRuns, messages, organizationId);
    }

    /**
     * Builds one cron-driven route per agent. Each '?' in the scheduler channel template becomes
     * '-<agentId>?', so agent "a1" turns "x?y" into "x-a1?y". Whitespace in the cron is replaced
     * with '+' for the URI, so "0 0/5 * * * ?" becomes "0+0/5+*+*+*+?". The body is the Agent
     * captured now, so setting changes take effect only after updateTestCaseRunningRouter rebuilds
     * the route.
     */
    private RouteBuilder createTestCaseRunningScheduledRouter(Agent agent, String cronExpression) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                String agentId = agent.getId();
                // FastDateFormat is thread-safe, so one instance is shared by all exchanges of the
                // route. Minute precision makes fires within the same minute share a jobRunId.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                fromF(
                        StringUtils.replace(
                                Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE.sourceChannel,
                                "?",
                                "-" + agentId + "?"
                        ),
                        cronExpression.replaceAll("\\s", "+")
                )
                        .routeId(Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE.routeId + "-" + agentId)
                        .process(
                                exchange -> exchange.getIn().setHeader(
                                        "jobRunId",
                                        String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))
                                )
                        )
                        .setBody(constant(agent))
                        .log(LoggingLevel.DEBUG, log, "Start Test Case running, jobRunId: ${header.jobRunId}")
                        .idempotentConsumer(simple("${header.jobRunId}"), repository)
                        .delay(50)
                        .to(Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel)
                        .end();
            }
        };
    }

    /**
     * Does nothing when the agent has no scheduler route. Otherwise, if the queue still holds
     * groups and the agent no longer uses partial running, they are sent synchronously to the
     * regression route with an agentId header; this method does not remove them from the map. Any
     * failure, including a route that cannot be removed, is rethrown as ApplicationException.
     */
    private void cancelScheduling(Agent agent) {
        try {
            String routeId = Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE.routeId + "-" + agent.getId();
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }

            //we need to know now if there are any messages left in the queue for this agent
            // and then send a regression test message in case when partial test case running is off
            IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
            // The map is read without taking the agent-key lock.
            List<TestMessageGroupData> testMessageGroupDataList = testMessageGroupDataQueue.get(agent.getId());
            if (CollectionUtils.isNotEmpty(testMessageGroupDataList) && !agent.getDeserializedAdditionalData().isUsePartialTestCaseRunning()) {
                log.debug("sending {} messages left in testMessageGroupDataQueue for agentId {}", testMessageGroupDataList.size(), agent.getSystemId());
                producerTemplate.sendBodyAndHeader(
                        "direct:testing/sendRegressionTestMessageForTestRuns",
                        testMessageGroupDataList,
                        "agentId",
                        agent.getId()
                );
            }

            // The route is stopped first, with up to 60 seconds to finish in-flight work. Camel's
            // removeRoute returns false for a route that is not stopped, which would trigger the
            // exception below.
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sums inbound counts per group and returns 0 for an empty list. A null list is not handled.
     */
    private int getNumberOfInboundMessagesInList(List<TestMessageGroupData> testMessageGroupDataList) {
        int totalInboundMessagesCount = 0;
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            totalInboundMessagesCount += testMessageGroupData.getInboundMessagesCount();
        }
        return totalInboundMessagesCount;
    }

    /**
     * Picks the next portion of queued groups for one agent and records the chosen messages as
     * currently processed. Take a limit of 100, 10% overloading and 95 messages in process, so
     * room = 5 and extra = 10. With groups of 2, 1 and 4 inbound messages, regular = min(7, 5) = 5
     * and consolidation = 15. All 3 groups fit, and 7 messages are taken, leaving 102 in process.
     */
    private List<SendMessageData> getNeededPartOfMessages(Agent agent, List<TestMessageGroupData> testMessageGroupDataList) {
        String agentId = agent.getId();
        String systemId = agent.getSystemId();
        List<SendMessageData> neededPartOfMessages = new ArrayList<>();

        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                currentlyProcessedSendMessageDataQueue,
                agentId,
                (queueValue, synchronizedMap) -> {
                    List<SendMessageData> currentlyProcessedSendMessageDataList = queueValue;
                    if (currentlyProcessedSendMessageDataList == null) {
                        currentlyProcessedSendMessageDataList = new ArrayList<>();
                    }

                    log.debug(
                            "size of currentlyProcessedSendMessageDataList for agent {} before trying to add new portion of messages: {}",
                            systemId,
                            currentlyProcessedSendMessageDataList.size()
                    );

                    int maxNumberOfMessagesInOneInterval = agent.getDeserializedAdditionalData().getPartialTestCaseRunningSettings().getMaxNumberInOneInterval();
                    // Integer arithmetic truncates, so a limit of 25 at 10% gives 250/100 = 2
                    // extra messages.
                    int maxNumberOfAdditionalMessages = maxNumberOfMessagesInOneInterval * queueOverloadingPercentage / 100;
                    // Goes negative once more messages are in process than the interval limit
                    // allows.
                    int maxNumberOfMessagesWhichCouldBeAdded = maxNumberOfMessagesInOneInterval - CollectionUtils.size(currentlyProcessedSendMessageDataList);
                    log.debug(
                            "agent {}: maxNumberOfMessagesInOneInterval = {}, maxNumberOfAdditionalMessages = {}, maxNumberOfMessagesWhichCouldBeAdded = {}",
                            systemId,
                            maxNumberOfMessagesInOneInterval,
                            maxNumberOfAdditionalMessages,
                            maxNumberOfMessagesWhichCouldBeAdded
                    );

                    // Throws only when messages in process exceed the limit plus the extra. With a
                    // limit of 100, extra 10 and 111 in process, -11 + 10 < 0, so nothing is
                    // taken.
                    if (maxNumberOfMessagesWhichCouldBeAdded + maxNumberOfAdditionalMessages < 0) {
                        throw new ApplicationException(
                                String.format("Currently processed test run messages queue is overflowed for agent %s", systemId)
                        );
                    }

                    int numberOfGroupsInTestMessageGroupDataList = CollectionUtils.size(testMessageGroupDataList);
                    int numberOfInboundMessagesInTestMessageGroupDataList = getNumberOfInboundMessagesInList(testMessageGroupDataList);

                    log.debug(
                            "agent {}: numberOfGroupsInTestMessageGroupDataList = {}, numberOfInboundMessagesInTestMessageGroupDataList = {}",
                            systemId,
                            numberOfGroupsInTestMessageGroupDataList,
                            numberOfInboundMessagesInTestMessageGroupDataList
                    );

                    // Equals the smaller of the queued inbound total and the remaining room, and
                    // it is negative whenever room is negative.
                    int numberOfInboundMessagesForRegularCase =
                            numberOfInboundMessagesInTestMessageGroupDataList > maxNumberOfMessagesWhichCouldBeAdded ?
                                    maxNumberOfMessagesWhichCouldBeAdded :
                                    numberOfInboundMessagesInTestMessageGroupDataList;
                    // The consolidation bound adds the extra capacity on top of the regular bound.
                    // With 105 in process, regular is -5 and consolidation is 5.
                    int numberOfInboundMessagesForConsolidationCase = numberOfInboundMessagesForRegularCase + maxNumberOfAdditionalMessages;

                    log.debug(
                            "agent {}: numberOfInboundMessagesForRegularCase = {}, numberOfInboundMessagesForConsolidationCase = {}",
                            systemId,
                            numberOfInboundMessagesForRegularCase,
                            numberOfInboundMessagesForConsolidationCase
                    );

                    List<TestMessageGroupData> testMessageGroupDataListWhichCanBeTaken;
                    // The message-count bound is used as a group-count bound, capped at the number
                    // of groups. A negative regular bound switches to the consolidation bound, so
                    // subList never gets a negative end while the check above passes. The result
                    // is a view of the queue list that is only read before the removeAll below
                    // changes that list.
                    testMessageGroupDataListWhichCanBeTaken = testMessageGroupDataList.subList(
                            0,
                            Math.min(
                                    numberOfGroupsInTestMessageGroupDataList,
                                    numberOfInboundMessagesForRegularCase < 0 ?
                                            numberOfInboundMessagesForConsolidationCase :
                                            numberOfInboundMessagesForRegularCase
                            )
                    );

                    log.debug("testMessageGroupDataListWhichCanBeTaken for agent {}: {}", systemId, testMessageGroupDataListWhichCanBeTaken.size());

                    List<TestMessageGroupData> testMessageGroupDataListWhichIsTaken = new ArrayList<>();
                    distributeTestMessageGroupDataList(
                            testMessageGroupDataListWhichCanBeTaken,
                            numberOfInboundMessagesForRegularCase,
                            numberOfInboundMessagesForConsolidationCase,
                            agent,
                            neededPartOfMessages,
                            testMessageGroupDataListWhichIsTaken
                    );

                    log.debug("neededPartOfMessages size for agent {}: {}", systemId, neededPartOfMessages.size());

                    // Removal relies on TestMessageGroupData equality and removes every queued
                    // entry equal to a taken one.
                    testMessageGroupDataList.removeAll(testMessageGroupDataListWhichIsTaken);
                    currentlyProcessedSendMessageDataList.addAll(neededPartOfMessages);
                    log.debug("size of currentlyProcessedSendMessageDataList for agent {} after adding new portion of messages: {}", systemId, currentlyProcessedSendMessageDataList.size());
                    synchronizedMap.put(agentId, currentlyProcessedSendMessageDataList);
                },
                5L,
                TimeUnit.MINUTES,
                String.format(
                        "Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing getNeededPartOfMessages. Time elapsed.",
                        agentId
                ),
                String.format(
                        "Interrupted exception occurred while doing getNeededPartOfMessages. agentId: %s.",
                        agentId
                )
        );
        return neededPartOfMessages;
    }

    /**
     * Walks the candidates in queue order. A group with several messages must fit the
     * consolidation bound, and a single-message group must fit the regular bound. The first group
     * that does not fit stops the walk, so later groups that would fit stay queued and order is
     * kept. For example, with regular -5 and consolidation 5, a leading 2-message group is taken,
     * but a following single-message group stops the walk.
     */
    private void distributeTestMessageGroupDataList(
            List<TestMessageGroupData> testMessageGroupDataListWhichCanBeTaken,
            int numberOfInboundMessagesForRegularCase,
            int numberOfInboundMessagesForConsolidationCase,
            Agent agent,
            List<SendMessageData> neededPartOfMessages,
            List<TestMessageGroupData> testMessageGroupDataListWhichIsTaken
    ) {
        // One helper call resolves the messages of all candidate groups, keyed by group id.
        Map<String, List<SendMessageData>> groupIdToSendMessageDataList = testCaseRunningHelperService.getGroupIdToSendMessageDataList(
                testMessageGroupDataListWhichCanBeTaken,
                agent.getOrganizationId()
        );
        boolean stopAddingSendMessageDataIntoQueue = false;
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataListWhichCanBeTaken) {

            // The stop flag is checked at the start of the next iteration, so the debug line below
            // still runs for the group that caused the stop.
            if (stopAddingSendMessageDataIntoQueue) {
                break;
            }

            List<SendMessageData> sendMessageDataListInOneGroup = groupIdToSendMessageDataList.get(testMessageGroupData.getGroupId());

            if (CollectionUtils.size(sendMessageDataListInOneGroup) > 1) {
                // consolidation case
                // switching to this case is possible only when we have extra capacity
                if (neededPartOfMessages.size() + CollectionUtils.size(sendMessageDataListInOneGroup) > numberOfInboundMessagesForConsolidationCase) {
                    stopAddingSendMessageDataIntoQueue = true;
                } else {
                    neededPartOfMessages.addAll(sendMessageDataListInOneGroup);
                    testMessageGroupDataListWhichIsTaken.add(testMessageGroupData);
                }
            } else if (CollectionUtils.size(sendMessageDataListInOneGroup) == 1) {
                if (neededPartOfMessages.size() + 1 > numberOfInboundMessagesForRegularCase) {
                    stopAddingSendMessageDataIntoQueue = true;
                } else {
                    neededPartOfMessages.addAll(sendMessageDataListInOneGroup);
                    testMessageGroupDataListWhichIsTaken.add(testMessageGroupData);
                }
            } else {
                // A group with no resolved messages is neither taken nor a reason to stop, so it
                // stays in the queue.
                log.error("sendMessageDataListInOneGroup is empty for groupId {} which is unexpected",
                        testMessageGroupData.getGroupId());
            }
            log.debug("neededPartOfMessages size for agent {} after handling group {}: {}",
                    agent.getSystemId(), testMessageGroupData.getGroupId(), neededPartOfMessages.size());
        }
    }

    /**
     * Removes queued groups of unfinished test runs that have an agent to connect, per agent, for
     * agents that use partial running. Null messages mean inbound messages are queried per agent.
     * An empty list is rejected, so callers must pass null or a non-empty list.
     */
    private void cleanTestMessageGroupDataQueue(List<TestRun> inputTestRuns, List<Message> messages, String organizationId) {
        log.debug("#cleanTestMessageGroupDataQueue(List<TestRun> inputTestRuns, List<Message> messages, String organizationId): {}, {}, {}",
                CollectionUtils.size(inputTestRuns), CollectionUtils.size(messages), organizationId);

        if (messages != null && messages.size() == 0) {
            throw new ApplicationException("Messages list needs to be either null (in this case inbound messages related to test runs will be found automatically) or not empty");
        }

        // A copy is filtered in place so the caller's list is untouched.
        List<TestRun> testRuns = new ArrayList<>(inputTestRuns);

        CollectionUtils.filter(testRuns,
                testRun -> ResultStatus.UNFINISHED.equals(testRun.getStatus())
                        && testRun.getIdOfAgentToConnect() != null
        );

        if (CollectionUtils.isEmpty(testRuns)) {
            log.debug("queue cleaning makes sense only for UNFINISHED test runs but all these test runs are already finished");
            return;
        }

        Map<String, List<TestRun>> agentIdToConnectToTestRuns = Utils.buildIdToObjectsMapFromList(testRuns, TestRun::getIdOfAgentToConnect);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIdToConnectToTestRuns.keySet()));
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        Map<String, Agent> agentsMap = new HashMap<>();
        for (Agent agent : agents) {
            if (agent.getDeserializedAdditionalData().isUsePartialTestCaseRunning()) {
                agentsMap.put(agent.getId(), agent);
            }
        }
        // Ids of agents that the search did not find, or that don't use partial test case
        // running, are dropped.
        agentIdToConnectToTestRuns.keySet().retainAll(agentsMap.keySet());

        if (MapUtils.isEmpty(agentIdToConnectToTestRuns)) {
            log.debug("All agents related to these test runs don't use partial test case running so queue should not be cleaned");
            return;
        }

        Map<String, List<Message>> testCaseIdToMessagesMapRelatedToAnyAgent = null;
        if (messages != null) {
            testCaseIdToMessagesMapRelatedToAnyAgent = Utils.buildIdToObjectsMapFromList(messages, Message::getTestCaseId);
        }
        for (Map.Entry<String, List<TestRun>> agentIdToConnectToTestRunEntry : agentIdToConnectToTestRuns.entrySet()) {
            Agent agent = agentsMap.get(agentIdToConnectToTestRunEntry.getKey());
            List<TestRun> testRunsForAgent = agentIdToConnectToTestRunEntry.getValue();
            Map<String, List<TestRun>> testCaseIdToTestRuns = Utils.buildIdToObjectsMapFromList(testRunsForAgent, TestRun::getTestCaseId);
            List<String> testCaseIds = new ArrayList<>(testCaseIdToTestRuns.keySet());
            Map<String, List<Message>> testCaseIdToMessagesMapRelatedToParticularAgent;
            if (testCaseIdToMessagesMapRelatedToAnyAgent == null) {
                MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
                messageSearchCriteria.setDirection(Direction.INBOUND);
                messageSearchCriteria.setTestCaseIds(testCaseIds);
                // Reassigning messages does not change the null map checked above, so every agent
                // in this loop gets its own database query.
                messages = messageDao.searchByCriteria(messageSearchCriteria, false);
                testCaseIdToMessagesMapRelatedToParticularAgent = Utils.buildIdToObjectsMapFromList(messages, Message::getTestCaseId);
            } else {
                testCaseIdToMessagesMapRelatedToParticularAgent = new HashMap<>();
                for (String testCaseId : testCaseIds) {
                    testCaseIdToMessagesMapRelatedToParticularAgent.put(testCaseId, testCaseIdToMessagesMapRelatedToAnyAgent.get(testCaseId));
                }
            }
            cleanTestMessageGroupDataQueueWithTheSameIdOfAgentToConnect(
                    agent,
                    testCaseIdToTestRuns,
                    testCaseIdToMessagesMapRelatedToParticularAgent
            );
        }
    }

    /**
     * Builds removal keys as the cross product of each test case's run ids and the group ids of
     * its messages. Runs r1 and r2 with messages in groups g1 and g2 give four entries: (r1,g1),
     * (r1,g2), (r2,g1) and (r2,g2). Repeated group ids only produce duplicate keys, which
     * removeAll tolerates.
     */
    private void cleanTestMessageGroupDataQueueWithTheSameIdOfAgentToConnect(
            Agent agent,
            Map<String, List<TestRun>> testCaseIdToTestRuns,
            Map<String, List<Message>> testCaseIdToMessages
    ) {
        List<TestMessageGroupData> testMessageGroupDataListToBeCleaned = new ArrayList<>();
        for (Map.Entry<String, List<Message>> testCaseIdToMessageEntry : testCaseIdToMessages.entrySet()) {
            String testCaseId = testCaseIdToMessageEntry.getKey();
            List<String> groupIds = Utils.getValuesList(testCaseIdToMessageEntry.getValue(), Message::getGroupId);
            List<String> testRunIds = Utils.getValuesList(testCaseIdToTestRuns.get(testCaseId), AbstractEntity::getId);
            for (String testRunId : testRunIds) {
                for (String groupId : groupIds) {
                    testMessageGroupDataListToBeCleaned.add(new TestMessageGroupData(testRunId, groupId));
                }
            }
        }
        cleanTestMessageGroupDataQueueForAgent(agent, testMessageGroupDataListToBeCleaned);
    }

    /**
     * Removes the given keys from the agent's queue under the agent-key lock. A missing or empty
     * queue returns without writing anything back.
     */
    private void cleanTestMessageGroupDataQueueForAgent(Agent agent, List<TestMessageGroupData> testMessageGroupDataListToBeCleaned) {
        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        String agentId = agent.getId();
        String systemId = agent.getSystemId();
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                testMessageGroupDataQueue,
                agentId,
                (queueValue, synchronizedMap) -> {
                    List<TestMessageGroupData> testMessageGroupDataList = queueValue;
                    if (CollectionUtils.isEmpty(testMessageGroupDataList)) {
                        log.debug("testMessageGroupDataList {} is empty so nothing to clean", systemId);
                        return;
                    }

                    log.debug("testMessageGroupDataList for agent {} size before cleaning: {}", systemId, testMessageGroupDataList.size());
                    testMessageGroupDataList.removeAll(testMessageGroupDataListToBeCleaned);
                    testMessageGroupDataQueue.put(agentId, testMessageGroupDataList);
                    log.debug("testMessageGroupDataList for agent {} size after cleaning: {}", systemId, testMessageGroupDataList.size());

                },
                5L,
                TimeUnit.MINUTES,
                String.format(
                        "Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing cleanTestMessageGroupDataQueueForAgent. Time elapsed.",
                        agentId
                ),
                String.format(
                        "Interrupted exception occurred while doing cleanTestMessageGroupDataQueueForAgent. agentId: %s.",
                        agentId
                )
        );
    }
}
