/*
 * Polls one PI message group for each Camel split item and wraps the outcome in a
 * MessageGroupPollingResult. An item is either a MessageRun of a test run or the root message id
 * of a recording request. Both entry points find their per-item request in the polling context
 * that arrives as a header, then share pollMessageGroup. That method checks the shared
 * MessageEntriesCache by root AFD id and skips groups handled earlier. Otherwise it delegates to
 * the group polling processor and saves every later outcome back to the cache. For recordings,
 * results not skipped as PROCESSED_EARLIER are then passed to the handler and persistence calls.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.service.polling.MessageEntriesCache;
import com.garravan.irt.service.polling.pi.PiMessageGroupPollingProcessor;
import com.garravan.irt.service.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.service.polling.pi.PolledMessage;
import com.garravan.irt.service.polling.pi.dto.MessageGroupPollingResult;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.service.polling.pi.exception.AfdNotFoundException;
import com.garravan.irt.service.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils;

import java.util.Collections;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The Camel routes call this bean by the name "piMessagePollingService", which is Spring's default
 * name for this class, so renaming the class breaks those calls.
 */
@Service
class PiMessagePollingService {

    private static final Logger log = LoggerFactory.getLogger(PiMessagePollingService.class);

    private final PiMessageGroupPollingProcessor piMessageGroupPollingProcessor;
    private final ProMessageHandler proMessageHandler;
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    /**
     * Shared across all calls and keyed by root AFD id; it is what lets a group polled for one
     * test run or recording be skipped for another.
     */
    private final MessageEntriesCache messageEntriesCache;

    public PiMessagePollingService(PiMessageGroupPollingProcessor piMessageGroupPollingProcessor,
                                   ProMessageHandler proMessageHandler, PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
                                   MessageEntriesCache messageEntriesCache) {
        this.piMessageGroupPollingProcessor = piMessageGroupPollingProcessor;
        this.proMessageHandler = proMessageHandler;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.messageEntriesCache = messageEntriesCache;
    }

    /**
     * Bean method for the test route: the body is one MessageRun from the split list. It passes no
     * recording request, so pollMessageGroup sees only the message run.
     */
    public MessageGroupPollingResult pollTestMessageGroup(
            @Body MessageRun messageRun,
            @Header(PiMessagesPollingPipeline.PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER) PiTestMessagesPollingContext piTestMessagesPollingContext
    ) {

        log.trace("Polling {} message for test run {}", messageRun.getExternalMessageId(), messageRun.getTestRunId());

        // The test run is looked up by the message run's testRunId in the context built by
        // PiMessagesPollingPipeline.pollPiTestMessages.
        TestRunPollingRequest testRunPollingRequest = piTestMessagesPollingContext.getTestRunPollingRequests().get(messageRun.getTestRunId());
        TestRun testRun = testRunPollingRequest.getTestRun();

        return pollMessageGroup(
                messageRun.getExternalMessageId(),
                piTestMessagesPollingContext,
                testRun.getId(),
                messageRun,
                null
        );
    }

    /**
     * Bean method for the recording route: the body is one root message id string, which is also
     * used as the root AFD id.
     */
    public MessageGroupPollingResult pollMessageGroupForRecordingRequest(
            @Body String rootMessageId,
            @Header(PiMessagesPollingPipeline.PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER) PiRecordingRequestPollingContext piRecordingRequestPollingContext
    ) {

        log.trace("Polling {} message for recording request", rootMessageId);

        RecordingRequestPollingRequest recordingRequestPollingRequest = piRecordingRequestPollingContext.getRootMessageIdToRecordingRequestPollingRequest().get(rootMessageId);

        MessageGroupPollingResult messageGroupPollingResult = pollMessageGroup(
                rootMessageId,
                piRecordingRequestPollingContext,
                recordingRequestPollingRequest.getEntityId(),
                null,
                recordingRequestPollingRequest.getRecordingRequest()
        );
        // Handling is skipped only for PROCESSED_EARLIER. FAILED, COMPLETED and
        // SOME_PAYLOADS_NOT_LOADED entries all go through the two calls below.
        if (!MessageEntryPollingRequestStatus.PROCESSED_EARLIER.equals(messageGroupPollingResult.getMessageEntryPollingRequest().getStatus())) {
            PolledMessage polledMessage = new PolledMessage(
                    piRecordingRequestPollingContext.getIntegrationObjectPollingRequest(),
                    Collections.singletonList(messageGroupPollingResult.getMessageEntryPollingRequest())
            );
            // Order matters: the handler runs for this single recording request first, with
            // proMessageHandler::handleMessage. The persist call runs only afterwards, with
            // persistRecordedMessage and the payload processor's processHandleMessageResult.
            polledMessage.tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(recordingRequestPollingRequest.getRecordingRequest(), proMessageHandler::handleMessage);
            polledMessage.persistHandledMessages(proMessageHandler::persistRecordedMessage, piMessagePayloadPollingProcessor::processHandleMessageResult);
        }

        return messageGroupPollingResult;
    }

    /**
     * From the two callers here, exactly one of messageRun and recordingRequest is non-null. Both
     * are passed through unchanged to the group polling processor.
     */
    private MessageGroupPollingResult pollMessageGroup(
            String rootAfdId,
            PiMessagesPollingContext piMessagesPollingContext,
            String ownerEntityId,
            MessageRun messageRun,
            RecordingRequest recordingRequest
    ) {

        IntegrationObjectPollingRequest integrationObjectPollingRequest = piMessagesPollingContext.getIntegrationObjectPollingRequest();

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        log.debug("Integration object: {}, ownerEntityId {}, AFD: {}, messageRun: {}, recordingRequest: {}",
                proIntegrationObjectData.getCompressedHeader(), ownerEntityId, rootAfdId, messageRun, recordingRequest
        );

        // Every call starts a fresh IN_PROGRESS entry with no additional message. Each branch
        // below replaces that status before returning.
        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                rootAfdId,
                integrationObject.getId(),
                false,
                ownerEntityId,
                MessageEntryPollingRequestStatus.IN_PROGRESS,
                null
        );

        MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntriesCache.get(rootAfdId);
        // If the integration object asks to ignore the cache, a cached entry is dropped, so the
        // group is polled again as if it were new.
        if (messageEntryPollingRequestInCache != null && integrationObjectPollingRequest.isIgnoreMessagesCache()) {
            messageEntriesCache.remove(rootAfdId);
            messageEntryPollingRequestInCache = null;
        }
        // Skip rule: a cached entry with any status other than SOME_PAYLOADS_NOT_LOADED means
        // PROCESSED_EARLIER. For example, cached COMPLETED or FAILED is skipped, while cached
        // SOME_PAYLOADS_NOT_LOADED is polled again. This return happens before the try, so the
        // finally save does not run and the cached entry stays as it was.
        if (messageEntryPollingRequestInCache != null
                && !MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED.equals(messageEntryPollingRequestInCache.getStatus())
        ) {
            String errorMessage = String.format(
                    "AFD with id %s was already processed earlier for test runs or recording requests",
                    rootAfdId
            );
            log.trace(errorMessage);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.PROCESSED_EARLIER);
            messageEntryPollingRequest.setAdditionalMessage(errorMessage);
            return new MessageGroupPollingResult(
                    rootAfdId,
                    messageEntryPollingRequest
            );
        }

        try {
            PiMessageGroup piMessageGroup = piMessageGroupPollingProcessor.pollMessageGroup(
                    rootAfdId,
                    messageRun,
                    recordingRequest,
                    piMessagesPollingContext.getAgent(),
                    integrationObjectPollingRequest,
                    piMessagesPollingContext.getPollingHttpClient()
            );

            messageEntryPollingRequest.setMessagePollingResults(piMessageGroup.getMessagePollingResults());
            messageEntryPollingRequest.setStartTime(piMessageGroup.getRootAfd().getStartTime());
            messageEntryPollingRequest.setMessageInterface(
                    AdapterFrameworkDataUtils.createMessageInterfaceFromAdapterFrameworkIrtData(piMessageGroup.getRootAfd())
            );
            // Status comes from the individual results. One payload that is not loaded gives
            // SOME_PAYLOADS_NOT_LOADED, which the rule above lets a later poll retry; otherwise
            // the status is COMPLETED.
            boolean hasNotLoadedMessages = MessagePollingResult.checkIfMessagePollingRequestsHaveNotLoadedMessages(messageEntryPollingRequest.getMessagePollingResults());
            messageEntryPollingRequest.setStatus(hasNotLoadedMessages ? MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED : MessageEntryPollingRequestStatus.COMPLETED);
            // Only a success carries the root AFD; every failure result below has the id and the
            // entry only.
            return new MessageGroupPollingResult(
                    rootAfdId,
                    piMessageGroup.getRootAfd(),
                    messageEntryPollingRequest
            );

        } catch (AfdNotFoundException ex) {
            String errorMessage = String.format("Couldn't load message group: %s", ex.getMessage());
            log.debug(errorMessage);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
            messageEntryPollingRequest.setAdditionalMessage(errorMessage);
            return new MessageGroupPollingResult(
                    rootAfdId,
                    messageEntryPollingRequest
            );
        } catch (MessageIsNotDownloadedSuccessfullyException ex) {
            log.error(ex.getMessage());
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
            messageEntryPollingRequest.setAdditionalMessage(ex.getMessage());
            messageEntryPollingRequest.getMessagePollingResults().add(ex.getMessagePollingResult());
            return new MessageGroupPollingResult(
                    rootAfdId,
                    messageEntryPollingRequest
            );
        } catch (Exception ex) {
            log.error("Error while executing pollMessageGroup: ", ex);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
            messageEntryPollingRequest.setAdditionalMessage(String.format(
                    "Error while executing pollMessageGroup: %s",
                    ExceptionUtils.getMessage(ex)
            ));
            return new MessageGroupPollingResult(
                    rootAfdId,
                    messageEntryPollingRequest
            );
        } finally {
            // Runs for success and for every failure, after the cache check. A cached FAILED entry
            // is therefore skipped as PROCESSED_EARLIER on later polls, unless the cache is
            // ignored.
            messageEntriesCache.save(messageEntryPollingRequest);
        }
    }

}
