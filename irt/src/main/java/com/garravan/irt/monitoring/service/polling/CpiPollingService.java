/*
 * Pulls message processing logs for one monitored CPI integration flow and stores them locally in
 * two stages. pollMessages asks CPI for the flow's logs since the monitor's last polling date, or
 * a configured number of days back, and wraps them with the agent and the time the query started.
 * handleCpiPollingMessagesResult turns each log into a monitored message plus CPI metadata marked
 * as needing payload download. downloadPayloads then fetches, for one metadata record, whichever
 * of run traces, attachments, persisted messages and data store entries the monitor's CPI options
 * enable. Each item is stored as a compressed blob linked to the metadata, and the message's
 * post-processing status is then advanced.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogAttachment;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.MonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dto.polling.CpiPollingMessagesResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The main service for interaction with CPI and the processing of messages that are monitored on behalf of the {@link IntegrationObjectMonitor}
 */
@Service
@Slf4j
class CpiPollingService {

    /**
     * The two clients talk to CPI; the DAOs below persist what they return. Stage one uses the log
     * client, while stage two uses both clients and every DAO.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final DataStoreEntriesClient dataStoreEntriesClient;
    private final MonitoredMessageDao monitoredMessageDao;
    private final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao;
    private final CpiMonitoredMessageRunDao cpiMonitoredMessageRunDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Look-back window in days for a monitor that has never been polled; set by the property
     * irt.monitoring.monitored-messages-polling-period and 3 when that property is absent.
     */
    private final int monitoredMessagesPollingPeriod;

    /**
     * Spring supplies every collaborator through this constructor, and the polling period comes
     * from configuration.
     */
    public CpiPollingService(
            MessageProcessingLogClient messageProcessingLogClient,
            DataStoreEntriesClient dataStoreEntriesClient,
            MonitoredMessageDao monitoredMessageDao,
            CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao,
            CpiMonitoredMessageRunDao cpiMonitoredMessageRunDao,
            CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao,
            BlobStoreEntryDao blobStoreEntryDao,
            RequestContextCreationService requestContextCreationService,
            @Value("${irt.monitoring.monitored-messages-polling-period:3}") int monitoredMessagesPollingPeriod
    ) {
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.dataStoreEntriesClient = dataStoreEntriesClient;
        this.monitoredMessageDao = monitoredMessageDao;
        this.cpiMonitoredMessageMetadataDao = cpiMonitoredMessageMetadataDao;
        this.cpiMonitoredMessageRunDao = cpiMonitoredMessageRunDao;
        this.cpiMonitoredMessageRunStepDao = cpiMonitoredMessageRunStepDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;

        this.monitoredMessagesPollingPeriod = monitoredMessagesPollingPeriod;
    }

    /**
     * To download messages from CPI as they are. For the next processing.
     */
    CpiPollingMessagesResult pollMessages(IntegrationObjectMonitor integrationObjectMonitor, Agent agent) {
        IntegrationObject integrationObject = integrationObjectMonitor.getIntegrationObject();
        // The CPI-specific data of the integration object supplies the technical flow name used in
        // the query filter.
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        // The right bound is taken before the remote call, so logs written while the request runs
        // fall after it. Only the left bound goes to the client, and the right bound travels in
        // the result for the caller.
        Date rightBoundDate = new Date();
        // Falls back to now minus the polling period when there is no last polling date. For
        // example, with the default of 3 and a run at noon on the 10th, logs are requested from
        // noon on the 7th.
        Date leftBoundDate = integrationObjectMonitor.getLastPollingDate() != null
                ? integrationObjectMonitor.getLastPollingDate()
                : DateUtils.addDays(rightBoundDate, -monitoredMessagesPollingPeriod);

        // Builds the filter by quoting the technical name, so a flow named OrderFlow gives
        // "IntegrationFlowName eq 'OrderFlow' and CustomStatus ne 'NOLOGGING'". Logs whose custom
        // status is NOLOGGING are left out.
        String filter = String.format("IntegrationFlowName eq '%s' and CustomStatus ne 'NOLOGGING'", cpiIntegrationObjectData.getTechnicalName());
        // A fresh request context is built from the agent for this call alone.
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContextCreationService.createRequestContext(agent),
                filter,
                leftBoundDate
        );

        return new CpiPollingMessagesResult(integrationObjectMonitor, agent, rightBoundDate, messageProcessingLogs);
    }

    @Transactional
    public List<MonitoredMessageMetadata> handleCpiPollingMessagesResult(CpiPollingMessagesResult cpiPollingMessagesResult, String organizationId, boolean batchMode) {
        log.debug("#handleCpiPollingMessagesResult(CpiPollingMessagesResult cpiPollingMessagesResult, String organizationId, boolean batchMode): {}, {}, {}", cpiPollingMessagesResult, organizationId, batchMode);

        // Every monitored message created below is bound to this one monitor, which
        // downloadPayloads later reads back through the metadata.
        IntegrationObjectMonitor integrationObjectMonitor = cpiPollingMessagesResult.getIntegrationObjectMonitor();

        List<MonitoredMessageMetadata> monitoredMessageMetadataList = new ArrayList<>();

        // Each log is handled in its own try block, so one failing log is logged and left out of
        // the result while the remaining logs are still processed.
        for (MessageProcessingLog messageProcessingLog : cpiPollingMessagesResult.getMessageProcessingLogs()) {
            try {
                MonitoredMessage monitoredMessage = integrationObjectMonitor.createMonitoredMessage();
                monitoredMessage.setIntegrationObjectMonitor(integrationObjectMonitor);

                CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata = createCpiMonitoredMessageMetadata(monitoredMessage, messageProcessingLog);
                // When custom header download is enabled, this makes one extra remote call per
                // log; otherwise the headers stay null.
                cpiMonitoredMessageMetadata.setCustomHeaders(downloadCustomHeadersIfNecessary(cpiPollingMessagesResult.getAgent(), integrationObjectMonitor, messageProcessingLog.getMessageGuid()));

                // New messages are saved in the payload-download state, and downloadPayloads moves
                // them on with switchStatusAndUpdate.
                monitoredMessage.setPostProcessingStatus(PostProcessingStatus.REQUIRES_PAYLOAD_DOWNLOADING);

                // The monitored message is inserted before its metadata, in the batch mode the
                // caller chose.
                monitoredMessageDao.insert(monitoredMessage, batchMode);
                cpiMonitoredMessageMetadataDao.insert(cpiMonitoredMessageMetadata, batchMode);

                // The back-reference is needed later: downloadPayloads and switchStatusAndUpdate
                // reach the monitor and the status through getMonitoredMessage().
                cpiMonitoredMessageMetadata.setMonitoredMessage(monitoredMessage);
                monitoredMessageMetadataList.add(cpiMonitoredMessageMetadata);

            } catch (Exception ex) {
                // The message GUID in the log text identifies the skipped entry.
                log.error(String.format("Can't handle message processing log %s", messageProcessingLog.getMessageGuid()), ex);
            }
        }

        return monitoredMessageMetadataList;
    }

    @Transactional
    public void downloadPayloads(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, boolean checkMplExistence, String organizationId, RequestContext requestContext) throws IOException {
        log.debug("#downloadPayloads(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, boolean checkMplExistence, String organizationId, RequestContext requestContext): {}, {}, {}", cpiMonitoredMessageMetadata, checkMplExistence, organizationId);

        // Second-stage writes are never batched, whatever mode the first stage used.
        boolean batchMode = false;

        IntegrationObjectMonitor integrationObjectMonitor = cpiMonitoredMessageMetadata.getMonitoredMessage().getIntegrationObjectMonitor();
        // These options decide which of the four payload kinds are fetched below.
        IntegrationObjectMonitor.CpiOptions cpiOptions = integrationObjectMonitor.getDeserializedAdditionalData().getCpiOptions();

        // When asked, the log is first looked up by its GUID. If CPI no longer has it, the status
        // is still advanced and no payloads are fetched, so the message does not stay in the
        // download state.
        if (checkMplExistence) {
            MessageProcessingLog messageProcessingLog = messageProcessingLogClient.getMessageProcessingLogByGuid(requestContext, cpiMonitoredMessageMetadata.getMessageId());
            if (messageProcessingLog == null) {
                log.warn("message processing log with id {} doesn't exist anymore", cpiMonitoredMessageMetadata.getMessageId());
                switchStatusAndUpdate(cpiMonitoredMessageMetadata, batchMode);
                return;
            }
        }

        // The four downloads run in this fixed order. An IOException from any of them leaves this
        // method before the status switch at the end, so the status stays as it was.
        if (cpiOptions.isDownloadMessageProcessingLogs()) {
            downloadMessageProcessingLogs(requestContext, cpiMonitoredMessageMetadata, organizationId, batchMode);
        }
        if (cpiOptions.isDownloadAttachments()) {
            downloadAttachments(requestContext, cpiMonitoredMessageMetadata, organizationId, batchMode);
        }
        if (cpiOptions.isDownloadPersistedMessages()) {
            downloadPersistedMessages(requestContext, cpiMonitoredMessageMetadata, organizationId, batchMode);
        }
        if (cpiOptions.isDownloadDataStoreEntries()) {
            downloadDataStoreEntries(requestContext, cpiMonitoredMessageMetadata, organizationId, batchMode);
        }

        // The status is advanced only once every enabled download has finished without throwing.
        switchStatusAndUpdate(cpiMonitoredMessageMetadata, batchMode);
    }

    /**
     * Returns null when the option is off or CPI reports no headers. Otherwise it joins name=value
     * pairs with "; ", so headers A=1 and B=2 become "A=1; B=2".
     */
    private String downloadCustomHeadersIfNecessary(Agent agent, IntegrationObjectMonitor integrationObjectMonitor, String messageId) {
        IntegrationObjectMonitor.CpiOptions cpiOptions = integrationObjectMonitor.getDeserializedAdditionalData().getCpiOptions();
        if (!cpiOptions.isDownloadCustomHeaders()) {
            return null;
        }

        // Builds its own request context from the agent for each message rather than sharing one.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<CustomHeaderProperty> customHeaderProperties = messageProcessingLogClient.getCustomHeaderProperties(requestContext, messageId);

        if (CollectionUtils.isEmpty(customHeaderProperties)) {
            return null;
        }

        List<String> customHeaders = customHeaderProperties.stream()
                .map(customHeaderProperty -> String.format("%s=%s", customHeaderProperty.getName(), customHeaderProperty.getValue()))
                .collect(Collectors.toList());
        return StringUtils.join(customHeaders, "; ");
    }

    private void downloadMessageProcessingLogs(
            RequestContext requestContext,
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        // Fetches every run recorded for the message; each run is stored with its steps below.
        List<MessageProcessingLogRun> messageProcessingLogRuns = messageProcessingLogClient.getRunsMetadata(
                requestContext,
                cpiMonitoredMessageMetadata.getMessageId()
        );
        for (MessageProcessingLogRun messageProcessingLogRun : messageProcessingLogRuns) {
            // The cutoff is recomputed for each run as now minus one hour. At 12:00 a run that
            // started at 10:30 is skipped because 11:00 is after it, while one that started at
            // 11:15 is kept.
            Date leftBoundDate = DateUtils.addHours(new Date(), -1);
            if (leftBoundDate.after(messageProcessingLogRun.getRunStart())) {
                log.debug("Most likely trace data is already removed after one hour. messageGuid: {}, messageProcessingLogRunId: {}",
                        cpiMonitoredMessageMetadata.getMessageId(),
                        messageProcessingLogRun.getId()
                );

                continue;
            }

            // The run is inserted before its steps, because each step is built with the run's id.
            CpiMonitoredMessageRun cpiMonitoredMessageRun = createCpiMonitoredMessageRun(cpiMonitoredMessageMetadata, messageProcessingLogRun);
            cpiMonitoredMessageRunDao.insert(cpiMonitoredMessageRun, batchMode);

            // One remote call per kept run fetches its steps.
            List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(requestContext, messageProcessingLogRun.getId());
            for (MessageProcessingLogRunStep runStep : runSteps) {
                CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep = createCpiMonitoredMessageRunStep(runStep, cpiMonitoredMessageMetadata, cpiMonitoredMessageRun);
                cpiMonitoredMessageRunStepDao.insert(cpiMonitoredMessageRunStep, batchMode);

                // Only steps that carry a trace id get a stored payload; the rest are saved
                // without one.
                if (runStep.getTraceId() != null) {
                    BlobStoreEntry payload = createBlobStoreEntryForTraceMessagePayload(organizationId, requestContext, runStep.getTraceId());

                    // The blob is inserted before the link is built, so the link reads the blob's
                    // id as the insert leaves it.
                    blobStoreEntryDao.insert(payload, batchMode);

                    // The link label packs childCount, modelStepId and activity with pipes. A step
                    // with 2 children, model step Step_5 and activity Mapping gives
                    // "2|Step_5|Mapping".
                    CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload = new CpiMonitoredMessageRunStepPayload(
                            cpiMonitoredMessageRunStep.getId(),
                            payload.getId(),
                            String.format("%d|%s|%s", runStep.getChildCount(), runStep.getModelStepId(), runStep.getActivity())
                    );
                    cpiMonitoredMessageRunStepDao.addLinkToPayload(cpiMonitoredMessageRunStepPayload, batchMode);
                }
            }
        }
    }

    private void downloadAttachments(
            RequestContext requestContext,
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        // Reads attachment metadata first, then fetches each attachment's bytes with its own call,
        // so N attachments cost N+1 requests.
        List<MessageProcessingLogAttachment> attachmentsMetadataList = messageProcessingLogClient.getAttachmentsMetadata(
                requestContext,
                cpiMonitoredMessageMetadata.getMessageId()
        );
        for (MessageProcessingLogAttachment messageProcessingLogAttachment : attachmentsMetadataList) {
            byte[] attachmentPayload = messageProcessingLogClient.getAttachment(
                    requestContext,
                    messageProcessingLogAttachment.getId()
            );
            // Each attachment is stored as a LOGGED_ATTACHMENT blob named after the attachment
            // entry.
            storePayload(cpiMonitoredMessageMetadata, messageProcessingLogAttachment, attachmentPayload, BlobStoreEntryType.LOGGED_ATTACHMENT, organizationId, batchMode);
        }
    }

    private void downloadPersistedMessages(
            RequestContext requestContext,
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        // Same shape as downloadAttachments, but it reads the message store entries and fetches
        // their persisted content.
        List<MessageProcessingLogAttachment> attachmentsMetadataList = messageProcessingLogClient.getMessageStoreEntriesPayloads(
                requestContext,
                cpiMonitoredMessageMetadata.getMessageId()
        );
        for (MessageProcessingLogAttachment messageProcessingLogAttachment : attachmentsMetadataList) {
            byte[] persistedAttachment = messageProcessingLogClient.getPersistedAttachment(
                    requestContext,
                    messageProcessingLogAttachment.getId()
            );
            // The attachment entry doubles as the AdditionalPayloadEntry that supplies the link
            // name.
            storePayload(cpiMonitoredMessageMetadata, messageProcessingLogAttachment, persistedAttachment, BlobStoreEntryType.PERSISTED_ATTACHMENT, organizationId, batchMode);
        }
    }

    private void downloadDataStoreEntries(
            RequestContext requestContext,
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        // Data store entries are looked up by the message GUID through the separate data store
        // client.
        List<DataStoreEntry> dataStoreEntries = dataStoreEntriesClient.getDataStoreEntriesByMessageId(
                requestContext,
                cpiMonitoredMessageMetadata.getMessageId()
        );
        for (DataStoreEntry dataStoreEntry : dataStoreEntries) {
            // One call per entry fetches its payload, and only the full archive bytes are kept.
            DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, dataStoreEntry);
            byte[] persistedAttachment = dataStoreEntryPayload.getFullArchive();
            // The data store entry itself supplies the name for the payload link.
            storePayload(cpiMonitoredMessageMetadata, dataStoreEntry, persistedAttachment, BlobStoreEntryType.DATA_STORE_ENTRY_ATTACHMENT, organizationId, batchMode);
        }
    }

    /**
     * Fetches the trace payload bytes and returns a compressed, not yet inserted blob. The caller
     * inserts it and links it to the run step.
     */
    private BlobStoreEntry createBlobStoreEntryForTraceMessagePayload(String organizationId, RequestContext requestContext, String traceMessageId) throws IOException {
        byte[] payloadForMessage = messageProcessingLogClient.getPayloadForMessage(requestContext, traceMessageId);

        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(organizationId);
        payload.setEntryType(BlobStoreEntryType.CPI_RUN_STEP_PAYLOAD);
        payload.setCreationDate(new Date());
        payload.setPayload(payloadForMessage);
        // Compression happens here, before the caller's insert, so the stored bytes are the
        // compressed form.
        payload.compress();
        return payload;
    }

    /**
     * Copies the CPI step fields and ties the step to both the metadata and the stored run by
     * their ids, so both must already carry ids.
     */
    private CpiMonitoredMessageRunStep createCpiMonitoredMessageRunStep(
            MessageProcessingLogRunStep runStep,
            CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata,
            CpiMonitoredMessageRun cpiMonitoredMessageRun
    ) {
        CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep = new CpiMonitoredMessageRunStep();
        cpiMonitoredMessageRunStep.setCpiMonitoredMessageMetadataId(cpiMonitoredMessageMetadata.getId());
        // This is the local run record's id, while runId on the next line is the CPI run id the
        // step reports.
        cpiMonitoredMessageRunStep.setCpiMonitoredMessageRunId(cpiMonitoredMessageRun.getId());
        cpiMonitoredMessageRunStep.setRunId(runStep.getRunId());
        cpiMonitoredMessageRunStep.setChildCount(runStep.getChildCount());
        cpiMonitoredMessageRunStep.setStepStart(runStep.getStepStart());
        cpiMonitoredMessageRunStep.setStepStop(runStep.getStepStop());
        cpiMonitoredMessageRunStep.setStepId(runStep.getStepId());
        cpiMonitoredMessageRunStep.setModelStepId(runStep.getModelStepId());
        cpiMonitoredMessageRunStep.setBranchId(runStep.getBranchId());
        cpiMonitoredMessageRunStep.setStatus(runStep.getStatus());
        cpiMonitoredMessageRunStep.setError(runStep.getError());
        cpiMonitoredMessageRunStep.setActivity(runStep.getActivity());
        return cpiMonitoredMessageRunStep;
    }

    /**
     * Copies CPI run fields onto a new local run tied to the metadata; the CPI run id is stored as
     * runId.
     */
    private CpiMonitoredMessageRun createCpiMonitoredMessageRun(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, MessageProcessingLogRun messageProcessingLogRun) {
        CpiMonitoredMessageRun cpiMonitoredMessageRun = new CpiMonitoredMessageRun();
        cpiMonitoredMessageRun.setCpiMonitoredMessageMetadataId(cpiMonitoredMessageMetadata.getId());
        cpiMonitoredMessageRun.setRunId(messageProcessingLogRun.getId());
        cpiMonitoredMessageRun.setRunStart(messageProcessingLogRun.getRunStart());
        cpiMonitoredMessageRun.setRunStop(messageProcessingLogRun.getRunStop());
        cpiMonitoredMessageRun.setLogLevel(messageProcessingLogRun.getLogLevel());
        cpiMonitoredMessageRun.setOverallState(messageProcessingLogRun.getOverallState());
        cpiMonitoredMessageRun.setProcessId(messageProcessingLogRun.getProcessId());
        return cpiMonitoredMessageRun;
    }

    /**
     * Copies the log's identifying, status, timing, sender and receiver fields onto new metadata.
     * The caller sets the custom headers and the back-reference to the monitored message
     * separately.
     */
    private CpiMonitoredMessageMetadata createCpiMonitoredMessageMetadata(MonitoredMessage monitoredMessage, MessageProcessingLog messageProcessingLog) {
        CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata = new CpiMonitoredMessageMetadata();

        cpiMonitoredMessageMetadata.setMonitoredMessageId(monitoredMessage.getId());
        // The CPI message GUID becomes messageId, which the second stage uses to look up runs,
        // attachments, store entries and the log itself.
        cpiMonitoredMessageMetadata.setMessageId(messageProcessingLog.getMessageGuid());
        cpiMonitoredMessageMetadata.setCorrelationId(messageProcessingLog.getCorrelationId());
        cpiMonitoredMessageMetadata.setStatus(messageProcessingLog.getStatus());
        cpiMonitoredMessageMetadata.setCustomStatus(messageProcessingLog.getCustomStatus());
        cpiMonitoredMessageMetadata.setLogLevel(messageProcessingLog.getLogLevel());
        cpiMonitoredMessageMetadata.setLogStart(messageProcessingLog.getLogStart());
        cpiMonitoredMessageMetadata.setLogEnd(messageProcessingLog.getLogEnd());
        cpiMonitoredMessageMetadata.setApplicationMessageId(messageProcessingLog.getApplicationMessageId());
        cpiMonitoredMessageMetadata.setApplicationMessageType(messageProcessingLog.getApplicationMessageType());
        cpiMonitoredMessageMetadata.setSender(messageProcessingLog.getSender());
        cpiMonitoredMessageMetadata.setReceiver(messageProcessingLog.getReceiver());
        cpiMonitoredMessageMetadata.setAlternateWebLink(messageProcessingLog.getAlternateWebLink());

        return cpiMonitoredMessageMetadata;
    }

    /**
     * Stores one payload as a compressed blob of the given type, then links it to the metadata
     * under the entry's name.
     */
    private void storePayload(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, AdditionalPayloadEntry additionalPayloadEntry, byte[] attachmentPayload, BlobStoreEntryType attachmentType, String organizationId, boolean batchMode) throws IOException {

        BlobStoreEntry loggedAttachment = new BlobStoreEntry();
        loggedAttachment.setOrganizationId(organizationId);
        loggedAttachment.setEntryType(attachmentType);
        loggedAttachment.setCreationDate(new Date());
        loggedAttachment.setPayload(attachmentPayload);
        loggedAttachment.compress();
        // The link is built only after this insert, so it reads the blob's id as the insert leaves
        // it.
        blobStoreEntryDao.insert(loggedAttachment, batchMode);

        CpiMonitoredMessagePayload cpiMonitoredMessagePayload = new CpiMonitoredMessagePayload(
                cpiMonitoredMessageMetadata.getId(),
                loggedAttachment.getId(),
                additionalPayloadEntry.getName()
        );

        cpiMonitoredMessageMetadataDao.addLinkToPayload(cpiMonitoredMessagePayload, batchMode);
    }

    /**
     * Advances the status by exactly one step per call and writes the monitored message back. Both
     * the normal path and the missing-log path of downloadPayloads end here.
     */
    private void switchStatusAndUpdate(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, boolean batchMode) {
        MonitoredMessage monitoredMessage = cpiMonitoredMessageMetadata.getMonitoredMessage();
        monitoredMessage.switchToTheNextPostProcessingStatus();
        monitoredMessageDao.update(monitoredMessage, batchMode);
    }
}
