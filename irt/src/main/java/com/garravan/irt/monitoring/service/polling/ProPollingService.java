/*
 * Polls a remote adapter message monitor for messages that belong to one integration object's
 * scenario, then stores them as monitored messages with metadata and compressed payload blobs.
 * pollMessages only reads: it pages through a time window from the monitor's last polling date (or
 * a configured number of days back) up to now, drops repeated message keys, optionally fetches
 * parent messages, and re-fetches stored messages whose status is still "waiting" or
 * "toBeDelivered". handleProPollingMessagesResult then writes that result in one transaction,
 * inserting new messages and updating re-polled ones. downloadPayloads is a later step that stores
 * two logged stage payloads for one message and advances its post-processing status. The page size
 * in maxNumberOfMessages is shared by every polling call.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.MonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dao.daowrapper.ProMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;
import com.garravan.irt.monitoring.dto.polling.ProPollingMessagesResult;
import com.garravan.irt.monitoring.dto.polling.RePolledMessage;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.dto.GetMessagesByScenarioIdsResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
class ProPollingService {

    /**
     * Default page size requested from the monitor per call.
     */
    public static final int MAX_NUMBER_OF_MESSAGES = 500;

    private final MonitoredMessageDao monitoredMessageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final Jaxb2Marshaller adapterFrameworkDataMarshaller;

    /**
     * Number of days to look back when the monitor has no last polling date; the property defaults
     * to 3.
     */
    private final int monitoredMessagesPollingPeriod;
    /**
     * Page size for each request; a page returning exactly this many messages triggers another
     * request. setMaxNumberOfMessages changes it for later polls.
     */
    private int maxNumberOfMessages = MAX_NUMBER_OF_MESSAGES;

    public ProPollingService(MonitoredMessageDao monitoredMessageDao,
                             BlobStoreEntryDao blobStoreEntryDao,
                             ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao,
                             AdapterMessageMonitorClient adapterMessageMonitorClient,
                             Jaxb2Marshaller adapterFrameworkDataMarshaller,
                             @Value("${irt.monitoring.monitored-messages-polling-period:3}") int monitoredMessagesPollingPeriod) {
        this.monitoredMessageDao = monitoredMessageDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.proMonitoredMessageMetadataDao = proMonitoredMessageMetadataDao;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.adapterFrameworkDataMarshaller = adapterFrameworkDataMarshaller;
        this.monitoredMessagesPollingPeriod = monitoredMessagesPollingPeriod;
    }


    /**
     * Builds a ProPollingMessagesResult without writing anything; it makes remote calls and one
     * search query, and the caller must pass the result to handleProPollingMessagesResult to
     * persist it.
     */
    ProPollingMessagesResult pollMessages(IntegrationObjectMonitor integrationObjectMonitor, Agent agent, boolean batchMode) {
        IntegrationObject integrationObject = integrationObjectMonitor.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // Paging is keyed on the scenario id, so a missing id stops the poll with an
        // ApplicationException before any remote call.
        if (StringUtils.isEmpty(proIntegrationObjectData.getScenarioId())) {
            throw new ApplicationException(String.format("Scenario Id of %s is empty", integrationObject.getTitle()));
        }

        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // When this option is on, parent messages referenced by polled messages are fetched as
        // well, even if they fall outside the time window.
        boolean forcibleParentLookupEnabled = proIntegrationObjectData.getDeserializedAdditionalData().getPollingOptions().isForcibleParentLookupEnabled();

        // rightBoundDate stays fixed and is returned in the result as the poll time, while
        // currentRightBoundDate is replaced by each response's pagination date to move the window
        // for the next page.
        Date rightBoundDate = new Date();
        Date currentRightBoundDate = rightBoundDate;
        // Example: with the default period of 3 and no last polling date, a poll at noon covers
        // from noon three days earlier up to noon now.
        Date leftBoundDate = integrationObjectMonitor.getLastPollingDate() != null ?
                                integrationObjectMonitor.getLastPollingDate() :
                                DateUtils.addDays(rightBoundDate, -monitoredMessagesPollingPeriod);

        List<AdapterFrameworkData> allCollectedAdapterFrameworkDataList = new ArrayList<>();
        // Message keys seen on earlier pages, so a message returned on more than one page is
        // collected once; parentIds is a set so each parent is requested only once.
        Set<String> messageKeys = new HashSet<>();
        Set<String> parentIds = new HashSet<>();

        boolean needToDoNextIteration = true;

        List<AdapterFrameworkData> adapterFrameworkDataList;
        GetMessagesByScenarioIdsResult getMessagesByScenarioIdsResult;

        // keep paging while a full page was returned and a pagination date is available
        while (needToDoNextIteration) {
            getMessagesByScenarioIdsResult = adapterMessageMonitorClient.getMessagesByScenarioIds(
                connectionProperties, leftBoundDate, currentRightBoundDate, Collections.singletonList(proIntegrationObjectData.getScenarioId()), maxNumberOfMessages
            );

            adapterFrameworkDataList = getMessagesByScenarioIdsResult.getAdapterFrameworkDataList();

            for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
                String messageKey = adapterFrameworkData.getMessageKey().getValue();
                // Skips a message already collected from a previous page.
                if (messageKeys.contains(messageKey)) {
                    continue;
                }

                messageKeys.add(messageKey);
                allCollectedAdapterFrameworkDataList.add(adapterFrameworkData);

                // Parent ids are gathered only when the option is on and the parent id element and
                // its value are both present.
                if (forcibleParentLookupEnabled && adapterFrameworkData.getParentID() != null && adapterFrameworkData.getParentID().getValue() != null) {
                    parentIds.add(adapterFrameworkData.getParentID().getValue());
                }

            }

            currentRightBoundDate = getMessagesByScenarioIdsResult.getPaginationDate();
            // Example: with a page size of 500, a page of 500 with a pagination date causes
            // another request; a page of 499, or a null pagination date, ends the loop.
            needToDoNextIteration = currentRightBoundDate != null && CollectionUtils.size(adapterFrameworkDataList) == maxNumberOfMessages;
        }

        // All parents are fetched in a single call and appended after the scenario messages;
        // nothing is requested when the set is empty.
        if (CollectionUtils.isNotEmpty(parentIds)) {
            List<AdapterFrameworkData> parentAdapterFrameworkDataList = adapterMessageMonitorClient.getMessagesByIDsAndReturnAdapterFrameworkDataList(
                connectionProperties, new ArrayList<>(parentIds)
            );
            allCollectedAdapterFrameworkDataList.addAll(parentAdapterFrameworkDataList);
        }

        log.debug("allCollectedAdapterFrameworkDataList size = {}", CollectionUtils.size(allCollectedAdapterFrameworkDataList));

        // Stored messages still pending on the monitor are fetched again in the same poll so their
        // status can be refreshed.
        List<RePolledMessage> rePolledMessages = pollMessagesAgainIfNecessary(
                integrationObjectMonitor, connectionProperties, batchMode
        );

        return new ProPollingMessagesResult(
                integrationObjectMonitor, agent, rightBoundDate, allCollectedAdapterFrameworkDataList, rePolledMessages
        );
    }

    /**
     * Runs in one transaction. Both handlers catch and log failures per message, so one bad
     * message does not stop the rest; the returned list holds metadata only for messages that no
     * longer need polling.
     */
    @Transactional
    public List<MonitoredMessageMetadata> handleProPollingMessagesResult(ProPollingMessagesResult proPollingMessagesResult, String organizationId, boolean batchMode) {
        log.debug("#handlePollAdapterFrameworkDataListResult(ProPollingMessagesResult proPollingMessagesResult, String organizationId, boolean batchMode): {}, {}, {}",
            proPollingMessagesResult, organizationId, batchMode
        );
        List<MonitoredMessageMetadata> monitoredMessageMetadataList = new ArrayList<>();

        // New messages are handled first and re-polled ones after, both adding to the same list.
        handleAdapterFrameworkDataList(
            proPollingMessagesResult.getNewAdapterFrameworkDataList(), proPollingMessagesResult.getIntegrationObjectMonitor(),
            organizationId, batchMode, monitoredMessageMetadataList
        );

        handleRePolledMessages(
            proPollingMessagesResult.getRePolledMessages(), organizationId, batchMode, monitoredMessageMetadataList
        );

        return monitoredMessageMetadataList;
    }

    /**
     * Fetches the payloads logged at two stages for one message, stores each as a compressed blob
     * linked to its metadata, then moves the message to its next post-processing status.
     */
    @Transactional
    public void downloadPayloads(
            ProMonitoredMessageMetadata proMonitoredMessageMetadata,
            String organizationId,
            ConnectionProperties connectionProperties
    ) throws IOException {
        log.debug("#downloadPayloads(ProMonitoredMessageMetadata proMonitoredMessageMetadata, String organizationId, ConnectionProperties connectionProperties): {}, {}",
            proMonitoredMessageMetadata, organizationId
        );

        // This path always writes outside batch mode.
        boolean batchMode = false;
        // A stage with no logged bytes is skipped silently; the other stage is still tried.
        downloadAndStorePayload(
            connectionProperties, proMonitoredMessageMetadata, "irtLogStage1", organizationId, batchMode
        );
        downloadAndStorePayload(
            connectionProperties, proMonitoredMessageMetadata, "irtLogStage2", organizationId, batchMode
        );

        MonitoredMessage monitoredMessage = proMonitoredMessageMetadata.getMonitoredMessage();
        // The status advances even when neither stage returned a payload.
        monitoredMessage.switchToTheNextPostProcessingStatus();
        monitoredMessageDao.update(monitoredMessage, batchMode);
    }

    /**
     * Finds stored messages still pending and asks the monitor for their current data by message
     * id, pairing each response with its stored message.
     */
    private List<RePolledMessage> pollMessagesAgainIfNecessary(
            IntegrationObjectMonitor integrationObjectMonitor,
            ConnectionProperties connectionProperties,
            boolean batchMode
    ) {
        List<RePolledMessage> rePolledMessages = new ArrayList<>();
        List<MonitoredMessage> monitoredMessagesWhichNeedToBePolledAgain = getMonitoredMessagesWhichNeedToBePolledAgain(
                integrationObjectMonitor, batchMode
        );

        // Keyed by the monitor's message id, taken from each stored message's metadata, so each
        // response can be matched back to its stored message.
        Map<String, MonitoredMessage> messageIdToMonitoredMessage = new HashMap<>();
        for (MonitoredMessage monitoredMessage : monitoredMessagesWhichNeedToBePolledAgain) {
            ProMonitoredMessageMetadata proMonitoredMessageMetadata = (ProMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();
            messageIdToMonitoredMessage.put(proMonitoredMessageMetadata.getMessageId(), monitoredMessage);
        }

        // Skips the remote call when nothing is pending.
        if (MapUtils.isNotEmpty(messageIdToMonitoredMessage)) {
            List<AdapterFrameworkData> rePolledAdapterFrameworkDataList = adapterMessageMonitorClient.getMessagesByIDsAndReturnAdapterFrameworkDataList(
                connectionProperties, new ArrayList<>(messageIdToMonitoredMessage.keySet())
            );

            log.debug("rePolledAdapterFrameworkDataList size = {}", CollectionUtils.size(rePolledAdapterFrameworkDataList));

            for (AdapterFrameworkData rePolledAdapterFrameworkData : rePolledAdapterFrameworkDataList) {
                String messageId = rePolledAdapterFrameworkData.getMessageID().getValue();
                // Joins the response to the stored message by message id.
                MonitoredMessage monitoredMessage = messageIdToMonitoredMessage.get(messageId);
                RePolledMessage rePolledMessage = new RePolledMessage(monitoredMessage, rePolledAdapterFrameworkData);
                rePolledMessages.add(rePolledMessage);
            }
        }

        return rePolledMessages;
    }

    /**
     * Searches this monitor's messages, within its organization, whose status is "waiting" or
     * "toBeDelivered".
     */
    private List<MonitoredMessage> getMonitoredMessagesWhichNeedToBePolledAgain(IntegrationObjectMonitor integrationObjectMonitor, boolean batchMode) {
        MonitoredMessageSearchCriteria monitoredMessageSearchCriteria = new MonitoredMessageSearchCriteria(integrationObjectMonitor.getOrganizationId());
        monitoredMessageSearchCriteria.setIntegrationObjectMonitorId(integrationObjectMonitor.getId());
        monitoredMessageSearchCriteria.setStatuses(Arrays.asList("waiting", "toBeDelivered"));
        List<MonitoredMessage> monitoredMessages = monitoredMessageDao.searchProMonitoredMessagesByCriteria(monitoredMessageSearchCriteria, batchMode);

        return monitoredMessages;
    }

    /**
     * Inserts a monitored message and its metadata for each newly polled message; complete
     * messages also get a serialized payload blob and are added to the result list.
     */
    private void handleAdapterFrameworkDataList(
            List<AdapterFrameworkData> adapterFrameworkDataList,
            IntegrationObjectMonitor integrationObjectMonitor,
            String organizationId,
            boolean batchMode,
            List<MonitoredMessageMetadata> monitoredMessageMetadataList
    ) {
        for (AdapterFrameworkData adapterFrameworkData : adapterFrameworkDataList) {
            try {
                // The message is created from the monitor so its id exists before the metadata
                // that refers to it is built.
                MonitoredMessage monitoredMessage = integrationObjectMonitor.createMonitoredMessage();
                monitoredMessage.setIntegrationObjectMonitor(integrationObjectMonitor);
                ProMonitoredMessageMetadata proMonitoredMessageMetadata = createProMonitoredMessageMetadata(
                    adapterFrameworkData, monitoredMessage.getId()
                );

                // needToPollAgain decides between storing a complete message now and storing a
                // placeholder to be refreshed on a later poll.
                if (!proMonitoredMessageMetadata.needToPollAgain()) {
                    monitoredMessageDao.insert(monitoredMessage, batchMode);

                    BlobStoreEntry afdPayload = createAdapterFrameworkDataPayload(adapterFrameworkData, organizationId);
                    blobStoreEntryDao.insert(afdPayload, batchMode);

                    // The blob is inserted before its id is copied into the metadata, which links
                    // the metadata to the stored serialized data.
                    proMonitoredMessageMetadata.setSerializedAfdId(afdPayload.getId());
                    proMonitoredMessageMetadataDao.insert(proMonitoredMessageMetadata, batchMode);

                    proMonitoredMessageMetadata.setMonitoredMessage(monitoredMessage);
                    monitoredMessageMetadataList.add(proMonitoredMessageMetadata);
                } else {
                    // Pending messages are stored without a payload blob and are not returned;
                    // their metadata still carries the message id used later for re-polling.
                    monitoredMessage.setPostProcessingStatus(PostProcessingStatus.WILL_BE_POLLED_AGAIN);
                    monitoredMessageDao.insert(monitoredMessage, batchMode);
                    proMonitoredMessageMetadataDao.insert(proMonitoredMessageMetadata, batchMode);
                }
            } catch (Exception ex) {
                // The message key identifies the failed entry in the log; processing continues
                // with the next one.
                log.error(String.format("Can't handle adapter framework data %s", adapterFrameworkData.getMessageKey().getValue()), ex);
            }

        }
    }

    /**
     * Refreshes stored messages that were fetched again; those now complete get a payload blob and
     * are added to the result list, the rest only get updated metadata.
     */
    private void handleRePolledMessages(
            List<RePolledMessage> rePolledMessages,
            String organizationId,
            boolean batchMode,
            List<MonitoredMessageMetadata> monitoredMessageMetadataList
    ) {
        for (RePolledMessage rePolledMessage : rePolledMessages) {
            try {
                MonitoredMessage monitoredMessage = rePolledMessage.getMonitoredMessage();
                AdapterFrameworkData adapterFrameworkData = rePolledMessage.getAdapterFrameworkData();
                ProMonitoredMessageMetadata proMonitoredMessageMetadata = createProMonitoredMessageMetadata(
                        adapterFrameworkData, monitoredMessage.getId()
                );
                // Reuses the stored metadata id so the update overwrites the existing metadata row
                // instead of adding a new one.
                proMonitoredMessageMetadata.setId(monitoredMessage.getMonitoredMessageMetadata().getId());

                if (!proMonitoredMessageMetadata.needToPollAgain()) {
                    // A completed message is marked as needing its payload downloaded, which
                    // downloadPayloads handles later.
                    monitoredMessage.setPostProcessingStatus(PostProcessingStatus.REQUIRES_PAYLOAD_DOWNLOADING);
                    monitoredMessageDao.update(monitoredMessage, batchMode);

                    BlobStoreEntry afdPayload = createAdapterFrameworkDataPayload(adapterFrameworkData, organizationId);
                    blobStoreEntryDao.insert(afdPayload, batchMode);

                    proMonitoredMessageMetadata.setSerializedAfdId(afdPayload.getId());
                    proMonitoredMessageMetadataDao.update(proMonitoredMessageMetadata, batchMode);

                    proMonitoredMessageMetadata.setMonitoredMessage(monitoredMessage);
                    monitoredMessageMetadataList.add(proMonitoredMessageMetadata);
                } else {
                    // Still pending: only the metadata is refreshed and the message keeps its
                    // current status.
                    proMonitoredMessageMetadataDao.update(proMonitoredMessageMetadata, batchMode);
                }
            } catch (Exception ex) {
                log.error(String.format("Can't handle rePolledMessage %s", rePolledMessage), ex);
            }
        }
    }

    /**
     * Converts the monitor's data into metadata tied to the given monitored message id.
     */
    private ProMonitoredMessageMetadata createProMonitoredMessageMetadata(AdapterFrameworkData adapterFrameworkData, String monitoredMessageId) {
        AdapterFrameworkIrtData adapterFrameworkIrtData = AdapterFrameworkIrtData.buildFromAdapterFrameworkData(adapterFrameworkData);
        return adapterFrameworkIrtData.createProMonitoredMessageMetadata(monitoredMessageId);
    }

    /**
     * Serializes the adapter data with the JAXB marshaller and wraps it in a compressed blob entry
     * for the organization; the caller inserts it.
     */
    private BlobStoreEntry createAdapterFrameworkDataPayload(AdapterFrameworkData adapterFrameworkData, String organizationId) throws IOException {
        byte[] adapterFrameworkDataBytes = adapterFrameworkData.serializeAdapterFrameworkData(adapterFrameworkDataMarshaller);

        BlobStoreEntry afdPayload = new BlobStoreEntry();
        afdPayload.setOrganizationId(organizationId);
        afdPayload.setEntryType(BlobStoreEntryType.ADAPTER_FRAMEWORK_DATA);
        afdPayload.setCreationDate(new Date());
        afdPayload.setPayload(adapterFrameworkDataBytes);
        afdPayload.compress();

        return afdPayload;
    }

    /**
     * Asks the monitor for the bytes logged under the given stage caption and stores them only
     * when a response with content came back.
     */
    private void downloadAndStorePayload(
            ConnectionProperties connectionProperties,
            ProMonitoredMessageMetadata proMonitoredMessageMetadata,
            String caption,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        GetLoggedMessageBytesResponse getLoggedMessageBytesResponse = adapterMessageMonitorClient.getLoggedMessageBytes(
            connectionProperties, proMonitoredMessageMetadata.getMessageKey(), caption
        );

        // Both the response and its content may be absent; either case is skipped without error.
        if (getLoggedMessageBytesResponse != null &&
            getLoggedMessageBytesResponse.getResponse() != null) {

            addPayload(
                proMonitoredMessageMetadata,
                getLoggedMessageBytesResponse,
                caption,
                organizationId,
                batchMode
            );
        }
    }

    /**
     * Stores the logged bytes as a compressed message blob, then records a link from the metadata
     * to that blob under the caption.
     */
    private void addPayload(
            ProMonitoredMessageMetadata proMonitoredMessageMetadata,
            GetLoggedMessageBytesResponse messageBytesResponse,
            String caption,
            String organizationId,
            boolean batchMode
    ) throws IOException {
        BlobStoreEntry messageBytes = new BlobStoreEntry();
        messageBytes.setOrganizationId(organizationId);
        messageBytes.setEntryType(BlobStoreEntryType.XI_MESSAGE);

        messageBytes.setCreationDate(new Date());
        messageBytes.setPayload(messageBytesResponse.getResponse());
        messageBytes.compress();

        // Inserted before the link is built, because the link uses this blob's id.
        blobStoreEntryDao.insert(messageBytes, batchMode);

        // Links the metadata id, the blob id and the stage caption, so each stage's payload can be
        // found by caption.
        ProMonitoredMessagePayload proMonitoredMessagePayload = new ProMonitoredMessagePayload(
            proMonitoredMessageMetadata.getId(),
            messageBytes.getId(),
            caption
        );

        proMonitoredMessageMetadataDao.addLinkToPayload(proMonitoredMessagePayload, batchMode);
    }

    /**
     * Changes the page size used by later calls to pollMessages.
     */
    public void setMaxNumberOfMessages(final int maxNumberOfMessages) {
        this.maxNumberOfMessages = maxNumberOfMessages;
    }
}
