/*
 * Defines the Camel routes that turn test run ids into regression test messages and send them. The
 * entry route splits the ids and may substitute receiver channels per agent. The selection route
 * then registers one automatic polling request, builds send data for each agent and passes it to
 * the core sending route. That route puts each message on a Hazelcast-backed SEDA queue, whose
 * consumers load the test run and inbound message and send it. Every consumed message, sent or
 * failed, then goes to the processing route, which may start automatic polling and delete the
 * polling request.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.exception.IFlowIsNotDeployedException;
import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TestRunnerMessageSenderRouter extends RouteBuilder {

    private static final Logger log = LoggerFactory.getLogger(TestRunnerMessageSenderRouter.class);

    private static final String ERROR_MESSAGE_HEADER = "errorMessage";
    /**
     * Resolves to the simple expression ${header.errorMessage}, so the error logs print whatever
     * the error handlers stored in that header.
     */
    private static final String ERROR_MESSAGE_HEADER_VALUE = "${header." + ERROR_MESSAGE_HEADER + "}";
    private static final String BODY_VALUE_VALUE = "${body.value}";
    private static final String BODY_VALUE = "${body}";

    /**
     * A plain SEDA endpoint is an in-memory queue, so post-send processing runs on its own
     * consumer thread rather than in the sending thread.
     */
    private static final String ROUTE_PROCESSING_SENT_MESSAGE = "seda:processingSentMessage";

    /**
     * Sets concurrentConsumers on the Hazelcast SEDA sending queue and defaults to 5, so each
     * application instance sends at most five messages at the same time.
     */
    private final int messageSendingConcurrentConsumersLimit;
    /**
     * Defaults to true. The processing route copies it into a header, and false there stops
     * automatic polling from being started.
     */
    private final boolean startPollingMessagesAutomatically;

    public TestRunnerMessageSenderRouter(
        @Value("${irt.testing.message-sending-concurrent-consumers-limit:5}") int messageSendingConcurrentConsumersLimit,
        @Value("${irt.testing.cpi.start-polling-messages-automatically:true}") boolean startPollingMessagesAutomatically
    ) {
        this.messageSendingConcurrentConsumersLimit = messageSendingConcurrentConsumersLimit;
        this.startPollingMessagesAutomatically = startPollingMessagesAutomatically;
    }

    @Override
    public void configure() throws Exception {

        // The substitution split runs only when the mock-data map is non-empty. A Camel split
        // without an aggregation strategy passes on the original body, so the selection route
        // still receives the splitTestRunIds result either way.
        from("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary")
            .routeId("testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessaryRoute")
            .bean("testCaseService", "splitTestRunIds")
            .choice()
                .when(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.size()} > 0"))
                .split(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.entrySet}"))
                .setHeader("agentId", simple("${body.key}"))
                .setBody(simple("${body.value}"))
                .bean("beScenarioManagementService", "substituteBeReceiverChannelsIfNecessary")
                .end()
                .endChoice()
            .end()
            .to("direct:testing/selectRegressionTestMessageForTestRuns");

        // Registering the polling request replaces the body with its id, so the splitTestRunIds
        // result is parked in a header first and restored before the per-agent split. Each agent
        // entry runs in its own try block. The resendingMessages header chooses between resend
        // data and freshly selected messages, and CPI agents get the polling request id written
        // into their group data. If one agent fails, its error is logged and reported and its test
        // run ids are dropped from the polling request, while the other agents go on. The finally
        // block deletes the polling request only when the service's deletion check passes.
        from("direct:testing/selectRegressionTestMessageForTestRuns")
            .routeId("testing/selectRegressionTestMessageForTestRuns")
            .log(LoggingLevel.INFO, log, "direct:testing/selectRegressionTestMessageForTestRuns: ${body}")
            .setHeader("splitTestRunIdsResult", body())
            .bean("wsPollingService", "registerNewAutomaticMessagePollingRequest")
            .setHeader("automaticMessagePollingRequestId", body())
            .setBody(simple("${header.splitTestRunIdsResult}"))
            .doTry()
                .split(simple("${body.agentIdToTestRunIds.entrySet}"))
                    .doTry()
                        .setHeader("agentId", simple("${body.key}"))
                        .setHeader("testRunIds", simple("${body.value}"))
                        .setBody(simple("${body.value}"))
                        .choice()
                            .when(simple("${header.resendingMessages}"))
                                .bean("testRunService", "getTestMessageGroupDataListForResendMessages")
                            .endChoice()
                            .otherwise()
                                .bean("testRunMapper", "selectMessagesForRegressionTestRunning")
                            .endChoice()
                        .end()
                        .setHeader("testMessageGroupDataList", simple("${body}"))
                        .setBody(simple("${header.agentId}"))
                        .bean("agentMapper", "getById")
                        .setHeader("organizationId", simple("${body.organizationId}"))
                        .choice()
                            .when(simple("${body.platform} == 'CPI'"))
                                .bean("wsPollingService", "updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData")
                            .endChoice()
                        .end()
                        .to("direct:testing/prepareSendMessageDataList")
                    .endDoTry()
                    .doCatch(Throwable.class)
                        .setHeader("errorMessage", simple("Select and prepare send message data for test run ids ${header.testRunIds} failed. Cause: ${exception.message}. "
                            + "Stacktrace:\n ${exception.stacktrace}"))
                        .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
                        .bean("testCaseRunner", "handleErrorDuringTestCaseRunning")
                        .bean("wsPollingService", "deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest")
                    .endDoTry()
                    .end()
            .endDoTry()
            .doFinally()
                .choice()
                    .when(method("wsPollingService", "checkAutomaticMessagePollingRequestDeletionConditions"))
                    .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
                .endChoice()
            .end()
            .end();

        // With partial test case running, the messages are stored in a queue and only the needed
        // part is sent now. Otherwise the full send message data list is built. The body must be a
        // collection in both cases, because the next route splits it element by element.
        from("direct:testing/prepareSendMessageDataList")
            .routeId("testing/prepareSendMessageDataList")
            .choice()
                .when(simple("${body.deserializedAdditionalData.isUsePartialTestCaseRunning()}"))
                    .bean("partialTestCaseRunningService", "storeMessagesIntoQueue")
                    .bean("partialTestCaseRunningService", "getNeededPartOfMessages")
                .endChoice()
                .otherwise()
                    .bean("testCaseRunningHelperService", "getSendMessageDataList")
                .endChoice()
            .end()
            .to(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);

        // Copies each item's ids and polling flag into headers before queueing. The consumer reads
        // them back from headers, which transferExchange=true carries across the Hazelcast queue
        // together with the body.
        from(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.order)
            .log(LoggingLevel.INFO, log, String.format("%s: ${body}", Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel))
            .split(body())
            .setHeader("testRunId", simple("${body.testRunId}"))
            .setHeader("inboundMessageId", simple("${body.inboundMessageId}"))
            .setHeader("automaticMessagePollingRequestId", simple("${body.automaticMessagePollingRequestId}"))
            .setHeader("disableAutomaticPolling", simple("${body.disableAutomaticPolling}"))
            .to("hazelcast-seda:testing/sendRegressionTestMessage?transferExchange=true")
            .end();

        // IFlowIsNotDeployedException is retried every 5 seconds up to 47 times, about 235 seconds
        // after the first attempt. After that its handler reports the error and finishes sending.
        // Any other Throwable is reported but not finished. A missing test run or inbound message
        // is only logged. Every one of these paths still reaches the processing route.
        fromF("hazelcast-seda:testing/sendRegressionTestMessage?concurrentConsumers=%d&transferExchange=true", messageSendingConcurrentConsumersLimit)
            .routeId("testing/sendRegressionTestMessageRoute")
            .log(LoggingLevel.INFO, log, "testing/sendRegressionTestMessageRoute: ${body}")
            .onException(IFlowIsNotDeployedException.class)
                .log(LoggingLevel.INFO, log, "OnExceptionMethodCalled")
                .redeliveryDelay(5000)
                .maximumRedeliveries(47)
                .to(ROUTE_PROCESSING_SENT_MESSAGE)
                .setHeader(ERROR_MESSAGE_HEADER,
                simple("Error occurred while sending message ${header.inboundMessageId} for test run ${header.testRunId}: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
                .bean("testCaseRunner", "handleErrorDuringMessageSending")
                .bean("testCaseRunner", "finishMessageSending")
            .end()
            .onException(Throwable.class)
                .setHeader(ERROR_MESSAGE_HEADER,
                simple("Error occurred while sending message ${header.inboundMessageId} for test run ${header.testRunId}: ${exception.message}"))
                .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
                .bean("testCaseRunner", "handleErrorDuringMessageSending")
                .to(ROUTE_PROCESSING_SENT_MESSAGE)
            .end()
            .log(LoggingLevel.INFO, log, "Sending regression test message for testRun: ${header.testRunId}, inboundMessageId: ${header.inboundMessageId}")
            .setBody(simple("${header.testRunId}"))
            .bean("testRunMapper", "getById")
            .setHeader("testRun", simple("${body}"))
            .setBody(simple("${header.inboundMessageId}"))
            .bean("messageMapper", "selectById")
            .setHeader("inboundMessage", simple("${body}"))
            .choice()
                .when(simple("${header.testRun} == null"))
                .log(LoggingLevel.ERROR, log, "Test run with id ${header.testRunId} was not found")
               .endChoice()
               .when(simple("${header.inboundMessage} == null"))
               .log(LoggingLevel.ERROR, log, "Inbound message with id ${header.inboundMessageId} was not found")
               .endChoice()
               .otherwise()
               .bean("testCaseRunner", "sendMessage")
               .bean("testCaseRunner", "finishMessageSending")
            .endChoice()
            .end()
            .to(ROUTE_PROCESSING_SENT_MESSAGE);

        // Runs the rollback on the SEDA consumer thread, so whoever enqueues it does not wait for
        // the rollback to finish.
        from("seda:testing/rollbackBeReceiverChannelsIfNecessary")
            .routeId("testing/rollbackBeReceiverChannelsIfNecessaryRoute")
            .bean("beScenarioManagementService", "rollbackBeReceiverChannelsIfNecessary");

        // When processingSentMessage returns null, nothing more happens. With a non-null result,
        // polling is queued only if the property header is "true" and disableAutomaticPolling is
        // false. The polling request is deleted in both branches. Example: with the flag true and
        // disableAutomaticPolling true, the first condition fails and the second branch only
        // deletes.
        from(ROUTE_PROCESSING_SENT_MESSAGE)
            .routeId("processingSentMessageRoute")
            .bean("wsPollingService", "processingSentMessage")
            .setHeader("startPollingMessagesAutomatically", simple(String.valueOf(startPollingMessagesAutomatically)))
            .choice()
            .when(simple("${body} != null && ${header.startPollingMessagesAutomatically} && ${header.disableAutomaticPolling} == false"))
            .to("seda:startAutomaticMessagesPolling")
            .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .when(simple("${body} != null"))
            .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .end();
    }
}
