/*
 * Fills in a received integration-platform alert with message metadata, the decoded message
 * payload and the related integration object. `enrich` runs three steps in a fixed order. The
 * metadata step queries the adapter message monitor by the alert's message id. The payload step
 * downloads bytes by the message key taken from that metadata. The matching step resolves the
 * integration object by scenario id, and failing that, through a channel tracked object and the
 * objects linked to it. Missing results are logged and leave the fields unset. Only the payload
 * step catches exceptions, so client or mapper failures in the other two steps reach the caller.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.PiMessageData;
import com.garravan.irt.monitoring.alert.response.ProReceivedAlert;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.ParsePIMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose constructor is generated for the five final fields; no per-alert state is kept
 * in fields, so each call works only on the request it is given.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class ProReceivedAlertEnricher implements ReceivedAlertEnricher<ProReceivedAlert> {

    /**
     * Used both for the metadata query and for downloading message bytes, each time with
     * connection properties built from the agent.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Used only in the scenario-id path, which calls it without a batch flag.
     */
    private final IntegrationObjectMapper integrationObjectMapper;

    /**
     * Used in the channel path to find the channel by name and to read the ids of objects that
     * link to it.
     */
    private final TrackedObjectsMapper trackedObjectsMapper;
    /**
     * The two DAO wrappers are used only in the channel path, where they are called with the local
     * batch flag, which is false.
     */
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;

    @Override
    public void enrich(HandleAlertRequest<ProReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<ProReceivedAlert> handleAlertRequest): {}", handleAlertRequest);

        ProReceivedAlert proReceivedAlert = handleAlertRequest.getReceivedAlert();
        Agent agent = handleAlertRequest.getConsumer().getAgent();
        enrichMessageMetadata(proReceivedAlert, agent);
        enrichMessagePayload(proReceivedAlert, agent);
        enrichMatchingIntegrationObjects(handleAlertRequest.getConsumer().getAgent(), proReceivedAlert);
    }

    private void enrichMessageMetadata(ProReceivedAlert proReceivedAlert, Agent agent) {
        // Without a message id the alert is left untouched, and the payload step that follows is
        // skipped as well because no metadata gets set.
        if (proReceivedAlert.getMsgId() != null) {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            PiMessageData messageMetaData = findAndCreatePiMsgData(connectionProperties, proReceivedAlert.getMsgId());
            // Null here means the monitor returned no entry for the id; clearing msgId keeps
            // messageMetadata null, so enrichMessagePayload does nothing for this alert.
            if (messageMetaData == null) {
                log.error(String.format("Message metadata wasn't found by msgId = '%s'. Removing msgId value from alert.", proReceivedAlert.getMsgId()));
                proReceivedAlert.setMsgId(null);
            } else {
                proReceivedAlert.setMessageMetadata(messageMetaData);
            }
        }
    }

    private void enrichMessagePayload(ProReceivedAlert proReceivedAlert, Agent agent) {
        // Runs only when the metadata step succeeded on this same alert object.
        if (proReceivedAlert.getMessageMetadata() != null) {
            // Any failure in the download, Base64 decoding or payload parsing is logged with its
            // root cause, and messagePayload stays unset; enrichment then continues with matching.
            try {
                proReceivedAlert.setMessagePayload(getPayloadFromBytes(agent, proReceivedAlert.getMessageMetadata().getMessageKey()));
            } catch (Exception ex) {
                log.warn(String.format("Couldn't load message payload for msgKey = '%s': %s", proReceivedAlert.getMessageMetadata().getMessageKey(), ExceptionUtils.getRootCause(ex)));
            }
        }
    }

    private PiMessageData findAndCreatePiMsgData(
        ConnectionProperties connectionProperties,
        String msgId
    ) {
        log.debug("#findAndCreatePiMsgData(ConnectionProperties connectionProperties, String msgId): {}", msgId);

        AdapterFrameworkData msgData = getMsgDataByMsgId(connectionProperties, msgId);

        if (msgData == null) {
            log.warn(String.format("Cannot find data for message with id = %s", msgId));
            return null;
        }

        // A missing or empty key only produces a warning; the metadata is still built and
        // returned, and getPayloadFromBytes later skips the download because the key is blank.
        if (msgData.getMessageKey() == null || StringUtils.isEmpty(msgData.getMessageKey().getValue())) {
            log.warn(String.format("Cannot find message key for message with id = %s", msgId));
        }

        return createPiMessageData(msgData);
    }

    /**
     * Asks for a single id and takes the first returned entry, ignoring any further ones; a null
     * or empty result list yields null.
     */
    private AdapterFrameworkData getMsgDataByMsgId(ConnectionProperties connectionProperties, String msgId) {
        List<AdapterFrameworkData> msgDataList = adapterMessageMonitorClient.getAdapterFrameworkDataList(
            connectionProperties,
            Collections.singletonList(msgId)
        );
        if (CollectionUtils.isEmpty(msgDataList)) {
            return null;
        }
        return msgDataList.get(0);
    }

    /**
     * Every field goes through getJaxbValue, so an absent or nil element becomes null in the
     * result instead of throwing.
     */
    private PiMessageData createPiMessageData(AdapterFrameworkData msgData) {
        PiMessageData piMessageData = new PiMessageData();
        piMessageData.setMessageId(getJaxbValue(msgData.getMessageID()));
        piMessageData.setReferenceId(getJaxbValue(msgData.getReferenceID()));
        piMessageData.setParentId(getJaxbValue(msgData.getParentID()));

        piMessageData.setMessageKey(getJaxbValue(msgData.getMessageKey()));
        piMessageData.setDirection(getJaxbValue(msgData.getDirection()));

        piMessageData.setQualityOfService(getJaxbValue(msgData.getQualityOfService()));
        XMLGregorianCalendar startTimeCalendar = getJaxbValue(msgData.getStartTime());
        // The XML calendar is converted through GregorianCalendar to a Date, and a missing start
        // time becomes null.
        piMessageData.setStartTime(startTimeCalendar != null ? startTimeCalendar.toGregorianCalendar().getTime() : null);
        piMessageData.setStatus(getJaxbValue(msgData.getStatus()));
        piMessageData.setScenarioId(getJaxbValue(msgData.getScenarioIdentifier()));
        piMessageData.setTimesFailed((int) msgData.getTimesFailed());

        MessageParty messageSenderParty = getJaxbValue(msgData.getSenderParty());
        // Sender party, receiver party and interface are nested elements: if the outer element is
        // absent, the inner name or namespace is set to null.
        piMessageData.setSenderParty(messageSenderParty != null ? getJaxbValue(messageSenderParty.getName()) : null);
        piMessageData.setSenderService(getJaxbValue(msgData.getSenderName()));

        MessageInterface messageInterface = getJaxbValue(msgData.getInterface());
        piMessageData.setInterfaceName(messageInterface != null ? getJaxbValue(messageInterface.getName()) : null);
        piMessageData.setInterfaceNamespace(messageInterface != null ? getJaxbValue(messageInterface.getNamespace()) : null);

        MessageParty messageReceiverParty = getJaxbValue(msgData.getReceiverParty());
        piMessageData.setReceiverParty(messageReceiverParty != null ? getJaxbValue(messageReceiverParty.getName()) : null);
        piMessageData.setReceiverService(getJaxbValue(msgData.getReceiverName()));

        BooleanAttribute restartableElem = getJaxbValue(msgData.getRestartable());
        // An absent restartable or cancelable attribute is treated as false.
        piMessageData.setRestartable(restartableElem != null ? getJaxbValue(restartableElem.getValue()) : false);
        BooleanAttribute cancelableElem = getJaxbValue(msgData.getCancelable());
        piMessageData.setCancelable(cancelableElem != null ? getJaxbValue(cancelableElem.getValue()) : false);

        return piMessageData;
    }

    private void enrichMatchingIntegrationObjects(Agent agent, ProReceivedAlert proReceivedAlert) {
        // Stays false for the whole method and is passed to both DAO calls in the channel path.
        boolean batchMode = false;
        // The alert's own scenario id wins; the metadata's scenario id is used only when the alert
        // has none.
        String scenarioId = proReceivedAlert.getScenarioId();
        if (scenarioId == null && proReceivedAlert.getMessageMetadata() != null) {
            scenarioId = proReceivedAlert.getMessageMetadata().getScenarioId();
        }
        if (scenarioId != null) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(
                agent.getOrganizationId()
            );
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setScenarioIds(Collections.singletonList(scenarioId));
            // Candidates are restricted to the agent's organization, the agent itself and this
            // single scenario.
            List<IntegrationObject> foundIntegrationObjects = integrationObjectMapper.selectProObjectsByCriteria(integrationObjectSearchCriteria);
            if (!CollectionUtils.isEmpty(foundIntegrationObjects)) {
                // Once any objects are found, the method returns even if no primary one could be
                // chosen, so the channel path is skipped. For example, two sender agreements for
                // the scenario give null, and no related-object fields are set.
                IntegrationObject relatedIntegrationObject = selectPrimaryIntegrationObject(agent, foundIntegrationObjects);
                if (relatedIntegrationObject != null) {
                    proReceivedAlert.setRelatedIntegrationObjectType(relatedIntegrationObject.getObjectType());
                    proReceivedAlert.setRelatedIntegrationObjectName(relatedIntegrationObject.getObjectData().getTitle());
                    proReceivedAlert.setRelatedIntegrationObjectId(relatedIntegrationObject.getId());
                }
                return;
            } else {
                log.warn(String.format(
                    "PRO Integration objects with scenarioId = '%s' were not found on agent '%s'. Organization id: %s",
                    scenarioId,
                    agent.getSystemId(),
                    agent.getOrganizationId()
                ));
            }
        }
        // Reached when there is no scenario id or the scenario search found nothing. Service and
        // channel name must be non-blank; the channel party may be blank, and it is passed as is
        // to the name builder.
        if (StringUtils.isNotBlank(proReceivedAlert.getChannelService()) && StringUtils.isNotBlank(proReceivedAlert.getChannelName())) {
            // try to find a channel tracked object
            TrackedObjectSearchCriteria channelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            channelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
            // The tracked object name is composed from party, service and channel name, and it
            // must match the stored name exactly for the search to find the channel.
            String channelName = TrackedObject.buildNameForProCommunicationChannel(
                proReceivedAlert.getChannelParty(), proReceivedAlert.getChannelService(), proReceivedAlert.getChannelName());
            channelsSearchCriteria.setObjectNames(Collections.singletonList(channelName));
            List<TrackedObject> foundChannelTrackedObjects = trackedObjectsMapper.searchByCriteria(channelsSearchCriteria);
            if (CollectionUtils.isEmpty(foundChannelTrackedObjects)) {
                log.warn(String.format(
                    "Channel Tracked object '%s' was not found on agent '%s'. Organization id: %s",
                    channelName,
                    agent.getSystemId(),
                    agent.getOrganizationId()
                ));
            } else {
                // Duplicate channel names are tolerated: the warning lists their ids, and only the
                // first object in the list is used below.
                if (foundChannelTrackedObjects.size() > 1) {
                    log.warn(String.format(
                        "%d channels with name '%s' were found on agent '%s' but only 1 was expected. Found channel ids: [%s]. Only the first channel will be used. Organization id: %s",
                        foundChannelTrackedObjects.size(),
                        channelName,
                        agent.getSystemId(),
                        StringUtils.join(Utils.getValuesList(foundChannelTrackedObjects, AbstractEntity::getId), ", "),
                        agent.getOrganizationId()
                    ));
                }
                // search tracked objects related to the found channel
                List<String> parentChannelObjectIds = trackedObjectsMapper.getAllParentLinksByObjectId(foundChannelTrackedObjects.get(0).getId());
                // The parent links of the channel are the ids of the tracked objects linked to it.
                // This search narrows them to ICOs and sender and receiver agreements that are the
                // latest and not deleted.
                TrackedObjectSearchCriteria trackedObjectsRelatedToIntegrationObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setObjectTypes(Arrays.asList(
                    TrackedObjectType.ICO,
                    TrackedObjectType.SENDER_AGREEMENT,
                    TrackedObjectType.RECEIVER_AGREEMENT
                ));
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setTrackedObjectIds(parentChannelObjectIds);
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setIsLastObjects(true);
                trackedObjectsRelatedToIntegrationObjectsSearchCriteria.setIsDeleted(false);
                List<TrackedObject> trackedObjectsRelatedToIntegrationObjects = trackedObjectDao.searchByCriteria(
                    trackedObjectsRelatedToIntegrationObjectsSearchCriteria,
                    batchMode
                );

                // search integration objects related to the found tracked objects
                Map<String, TrackedObject> groupIdToFoundTrackedObjectMap = Utils.buildMapFromList(
                    trackedObjectsRelatedToIntegrationObjects,
                    TrackedObject::getGroupId,
                    TrackedObject::getSelf
                );

                // Only the group ids of the related tracked objects are used; they are the map's
                // keys and select integration objects on the same agent.
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(
                    agent.getOrganizationId()
                );
                integrationObjectSearchCriteria.setAgentId(agent.getId());
                integrationObjectSearchCriteria.setTrackedObjectGroupIds(
                    new ArrayList<>(groupIdToFoundTrackedObjectMap.keySet())
                );
                List<IntegrationObject> foundIntegrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
                // As in the scenario path, a non-empty result ends the method whether or not a
                // primary object was chosen.
                if (!CollectionUtils.isEmpty(foundIntegrationObjects)) {
                    IntegrationObject relatedIntegrationObject = selectPrimaryIntegrationObject(agent, foundIntegrationObjects);
                    if (relatedIntegrationObject != null) {
                        proReceivedAlert.setRelatedIntegrationObjectType(relatedIntegrationObject.getObjectType());
                        proReceivedAlert.setRelatedIntegrationObjectName(relatedIntegrationObject.getObjectData().getTitle());
                        proReceivedAlert.setRelatedIntegrationObjectId(relatedIntegrationObject.getId());
                    }
                    return;
                } else {
                    log.warn(String.format(
                        "PRO Integration objects were not found by tracked object group ids [%s] on agent '%s'. Organization id: %s",
                        StringUtils.join(groupIdToFoundTrackedObjectMap.keySet(), ", "),
                        agent.getSystemId(),
                        agent.getOrganizationId()
                    ));
                }
            }
        }
    }

    /**
     * Sender agreements take priority over ICOs, and exactly one object of the chosen type is
     * required. One sender agreement plus three ICOs returns the sender agreement. Two sender
     * agreements plus one ICO returns null, because the ICO is never considered.
     */
    private IntegrationObject selectPrimaryIntegrationObject(Agent agent, List<IntegrationObject> integrationObjects) {
        Map<IntegrationObjectType, List<IntegrationObject>> integrationObjectsPerTypeMap = Utils.buildMultiValueMapFromList(
            integrationObjects,
            IntegrationObject::getObjectType,
            IntegrationObject::getSelf
        );
        if (integrationObjectsPerTypeMap.containsKey(IntegrationObjectType.SENDER_AGREEMENT)) {
            if (integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).size() != 1) {
                List<String> integrationObjectNames = new ArrayList<>();
                integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).forEach(
                    integrationObject -> integrationObjectNames.add(integrationObject.getObjectData().getTitle())
                );
                log.warn(String.format(
                    "Couldn't determine a primary integration object during enriching related integration object data for received PRO alert. Multiple (%d) sender endpoints (sender agreements) were found but only one was expected. Agent: %s. List of found sender agreements:\n%s",
                    integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).size(),
                    agent.getSystemId(),
                    StringUtils.join(integrationObjectNames, ",\n")
                ));
                return null;
            }
            return integrationObjectsPerTypeMap.get(IntegrationObjectType.SENDER_AGREEMENT).get(0);
        }
        // Reached only when no sender agreement is present at all.
        if (integrationObjectsPerTypeMap.containsKey(IntegrationObjectType.ICO)) {
            if (integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).size() != 1) {
                List<String> integrationObjectNames = new ArrayList<>();
                integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).forEach(
                    integrationObject -> integrationObjectNames.add(integrationObject.getObjectData().getTitle())
                );
                log.warn(String.format(
                    "Couldn't determine a primary integration object during enriching related integration object data for received PRO alert. Multiple (%d) sender endpoints (integrated configurations) were found but only one was expected. Agent: %sList of found integrated configurations:\n%s",
                    integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).size(),
                    agent.getSystemId(),
                    StringUtils.join(integrationObjectNames, ",\n")
                ));
                return null;
            }
            return integrationObjectsPerTypeMap.get(IntegrationObjectType.ICO).get(0);
        }
        // A list holding only other types, such as receiver agreements, produces no primary
        // object.
        return null;
    }

    /**
     * Returns null for a blank key or a null response. Otherwise the response is treated as Base64
     * text, decoded, read as UTF-8, reduced to the payload by ParsePIMessage and re-encoded as
     * UTF-8 bytes.
     */
    private byte[] getPayloadFromBytes(Agent agent, String messageKey) {
        if (StringUtils.isBlank(messageKey)) {
            log.warn(String.format("Payload lookup is skipped because message key is empty. Agent: %s, organization: %s.", agent.getSystemId(), agent.getOrganizationId()));
            return null;
        }
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        byte[] messageBytesResponse = adapterMessageMonitorClient.getMessageBytes(
            connectionProperties,
            messageKey
        );

        if (messageBytesResponse == null) {
            log.warn(String.format("Cannot find message payload for message with key = %s. Agent: %s, organization: %s.", messageKey, agent.getSystemId(), agent.getOrganizationId()));
            return null;
        }

        // Invalid Base64 makes the decoder throw IllegalArgumentException, which
        // enrichMessagePayload catches and logs.
        byte[] decode = Base64.getDecoder().decode(messageBytesResponse);
        String piMsgPayload = ParsePIMessage.getPayload(new String(decode, StandardCharsets.UTF_8));
        return piMsgPayload.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Unwraps an element to its value, returning null both when the element is absent and when it
     * is marked nil.
     */
    private <T> T getJaxbValue(JAXBElement<T> element) {
        if (element == null) {
            return null;
        }

        if (element.isNil()) {
            return null;
        }

        return element.getValue();
    }
}
