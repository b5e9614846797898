/*
 * Tracks message entries being polled from adapter framework data. In-progress
 * MessageEntryPollingRequest objects live in the Hazelcast map named
 * messageEntryPollingRequestsMap, while a set held in this bean records which ids have been seen.
 * At startup init fills that set from stored inbound messages, each save adds the saved entry's
 * id, and checkIfRootAfdIdWasAlreadyProcessed answers from it. remove deletes only the map entry,
 * so a removed id still counts as processed.
 */
package com.garravan.irt.service.polling;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.service.polling.pi.utils.AdapterFrameworkDataUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageEntriesCache {


    private static final Logger log = LoggerFactory.getLogger(MessageEntriesCache.class);

    public static final int MAX_HISTORICAL_LOOKUP_PERIOD_IN_DAYS = 14;

    private final MessageDao messageDao;
    private final OrganizationDao organizationDao;
    private final IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap;
    /**
     * Thread-safe set backed by ConcurrentHashMap; nothing in this class removes ids from it, so
     * it only grows.
     */
    private final Set<String> processedRootAfdIds = ConcurrentHashMap.newKeySet();

    public MessageEntriesCache(
        MessageDao messageDao, OrganizationDao organizationDao,
        HazelcastInstance hazelcastInstance
    ) {
        this.messageDao = messageDao;
        this.organizationDao = organizationDao;
        this.messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");
    }

    public static Date getLeftBoundDate() {
        // Counts back from the current moment, so a call at 10:00 yields 10:00 fourteen days
        // earlier; the time of day is kept, not truncated to midnight.
        return DateUtils.addDays(new Date(), -MAX_HISTORICAL_LOOKUP_PERIOD_IN_DAYS);
    }

    @PostConstruct
    public void init() {
        // Computed once before the loop so every organization is searched with the same cutoff.
        Date leftBoundDate = getLeftBoundDate();
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        // Each active organization is queried separately for inbound ICO, sender agreement and
        // receiver determination messages newer than the cutoff.
        for (String organizationId : organizationIds) {

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setDirection(Direction.INBOUND);
            messageSearchCriteria.setObjectTypes(
                Arrays.asList(
                    IntegrationObjectType.ICO, IntegrationObjectType.SENDER_AGREEMENT, IntegrationObjectType.RECEIVER_DETERMINATION
                )
            );
            messageSearchCriteria.setLeftBoundDate(leftBoundDate);
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
            for (Message message : messages) {
                // Only messages carrying an external id contribute, and that id is what later
                // lookups compare against.
                if (message.getDeserializedAdditionalData().getExternalId() != null) {
                    processedRootAfdIds.add(message.getDeserializedAdditionalData().getExternalId());
                }
            }
        }
    }

    public MessageEntryPollingRequest getOrCreateMessageEntryPollingRequest(
        AdapterFrameworkData adapterFrameworkData, String integrationObjectId, String ownerEntityId
    ) {
        String messageEntryId = (String) adapterFrameworkData.getMessageID().getValue();
        // When the id is absent, a new IN_PROGRESS request is built from the given integration
        // object, owner and the entry's start time; when present, the stored request is used.
        MessageEntryPollingRequest messageEntryPollingRequest =
            messageEntryPollingRequestsMap.getOrDefault(
                messageEntryId,
                MessageEntryPollingRequest.create(
                    messageEntryId,
                    integrationObjectId,
                    false,
                    ownerEntityId,
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    adapterFrameworkData.getStartTimeAsDate()
                )
            );

        // Fills the message interface only when missing, so an existing value is not overwritten
        // by later adapter data.
        if (messageEntryPollingRequest.getMessageInterface() == null) {
            messageEntryPollingRequest.setMessageInterface(
                AdapterFrameworkDataUtils.createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData)
            );
        }

        // Writing back stores the new or updated request in the map and marks its id as processed.
        save(messageEntryPollingRequest);
        return messageEntryPollingRequest;
    }

    public MessageEntryPollingRequest get(String messageEntryId) {
        return messageEntryPollingRequestsMap.get(messageEntryId);
    }

    public void save(MessageEntryPollingRequest messageEntryPollingRequest) {
        messageEntryPollingRequestsMap.put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
        processedRootAfdIds.add(messageEntryPollingRequest.getMessageEntryId());
    }

    public void remove(String messageEntryId) {
        messageEntryPollingRequestsMap.remove(messageEntryId);
    }


    public boolean checkIfRootAfdIdWasAlreadyProcessed(String rootAfdId) {
        return processedRootAfdIds.contains(rootAfdId);
    }
}
