/*
 * Turns an uploaded zip archive of payload files plus a CSV manifest into outbound messages, and
 * later looks up the processing status of messages listed in a second CSV. sendMessages unpacks
 * the archive into a temporary directory and resolves each CSV row's system id to an agent and an
 * integration object. It then picks the sender channel and the agent to connect to, and passes
 * every payload file in the row's folder to ProMessageSender. checkMessages groups the listed
 * message ids by system id, queries the adapter message monitor once per agent, and attaches each
 * returned record to the matching result row. Both methods reject the whole request before any
 * network call when a requested system id has no agent in the organization.
 */
package com.garravan.irt.service.messagesender;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.service.AdapterMessageMonitorService;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.TestCaseRunner;
import com.garravan.irt.service.messagesender.dto.CheckMessageResult;
import com.garravan.irt.service.messagesender.dto.CheckMessagesParsedRequest;
import com.garravan.irt.service.messagesender.dto.MessageSenderAbstractDto;
import com.garravan.irt.service.messagesender.dto.SendMessageResult;
import com.garravan.irt.service.messagesender.dto.SendMessagesParsedRequest;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.garravan.irt.util.ProcessingTypeValidator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.zeroturnaround.zip.ZipUtil;

@Service
@AllArgsConstructor
public class MessageSenderService {

    private static final Logger log = LoggerFactory.getLogger(MessageSenderService.class);

    private final AgentDao agentDao;
    private final IntegrationObjectService integrationObjectService;
    private final AgentService agentService;
    private final ProMessageSender proMessageSender;
    private final AdapterMessageMonitorService adapterMessageMonitorService;
    private final MessageSenderCsvParser messageSenderCsvParser;

    /**
     * Returns one SendMessageResult per payload file sent, in row order and then in the order
     * listFiles yields the files; a row whose folder holds no files adds nothing. The checks run
     * per row inside the loop, so a failing check on a later row throws after the earlier rows'
     * messages were already sent.
     */
    public List<SendMessageResult> sendMessages(InputStream inputStream, String organizationId) throws Exception {
        log.debug("#sendMessages(InputStream inputStream, String organizationId): {}", organizationId);
        boolean batchMode = false;

        List<SendMessageResult> sendMessageResults = new ArrayList<>();
        // The temporary directory is removed in the finally block whether parsing, validation or
        // sending fails.
        Path path = Files.createTempDirectory("sendMessagesRequest");
        try {
            ZipUtil.unpack(inputStream, path.toFile());

            // The manifest must sit at the archive root under this exact name; without it reading
            // throws and no message is sent.
            byte[] csvPayload = FileUtils.readFileToByteArray(Paths.get(path.toString(), "send-messages-request.csv").toFile());

            SendMessagesParsedRequest sendMessagesParsedRequest = messageSenderCsvParser.parseSendMessagesRequest(csvPayload);
            List<SendMessagesParsedRequest.Item> items = sendMessagesParsedRequest.getItems();

            Set<String> requestedSystemIds = Utils.getValuesSet(items, SendMessagesParsedRequest.Item::getSystemId);
            // Agents for all distinct system ids are fetched in one query, then validated together
            // so every missing id is reported in a single exception.
            Map<String, Agent> systemIdToAgentMap = getSystemIdToAgentMap(requestedSystemIds, organizationId, batchMode);
            validateAgentExistence(requestedSystemIds, systemIdToAgentMap);

            Map<String, Agent> decentralAdapterEngineAgentsMap = new HashMap<>();

            for (SendMessagesParsedRequest.Item item : items) {

                Agent agent = systemIdToAgentMap.get(item.getSystemId());
                MessageHeaderID messageHeaderId = TrackedObject.getMessageHeaderIdFromName(item.getIntegrationObjectName());

                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setInitObjectData(true);
                integrationObjectSearchCriteria.setDeleted(false);
                integrationObjectSearchCriteria.setAgentId(agent.getId());
                integrationObjectSearchCriteria.setHeader(messageHeaderId);

                // The search is limited to the row's agent, the header parsed from the integration
                // object name, and non-deleted objects, with object data loaded so
                // getConcreteObjectData below has data to read.
                IntegrationObject integrationObject = integrationObjectService.getSingleObjectByCriteria(integrationObjectSearchCriteria, batchMode);

                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                ProcessingType processingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
                // A row whose processing type cannot be resolved for this object type and
                // retrieval way stops the whole request, because that type is written into every
                // sent envelope.
                if (ProcessingTypeValidator.checkIfUndefined(
                    processingType,
                    integrationObject.getObjectType(),
                    ProMessagesRetrievingWayResolver.resolve(agent, integrationObject)
                )) {
                    throw new ApplicationException(String.format("processingType of %s is undefined", integrationObject.getTitle()));
                }

                if (proIntegrationObjectData.isDefaultAdapterModulesValidationFailed()) {
                    throw new ApplicationException(String.format("Default adapter modules of %s are not defined", integrationObject.getTitle()));
                }

                // By default messages go to the row's own agent through a fixed channel; a sender
                // channel bound to a named adapter engine switches both the agent to connect to
                // and the channel.
                CommunicationChannelID xiSenderChannelID = IntegrationConstants.ProTestingConstants.DEFAULT_XI_CHANNEL;
                ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();
                String adapterEngineName = senderChannel.getAdapterEngineName();
                Agent agentToConnect = agent;
                if (StringUtils.isNotEmpty(adapterEngineName)) {
                    // computeIfAbsent keeps one decentral agent per adapter engine name for the
                    // whole request, so rows sharing an engine cause only one lookup.
                    Agent decentralAgent = decentralAdapterEngineAgentsMap.computeIfAbsent(
                        adapterEngineName,
                        adapterEngineNameLabel -> agentService.getDecentralAgent(adapterEngineNameLabel, agent.getId(), agent.getOrganizationId(), batchMode)
                    );
                    agentToConnect = decentralAgent;
                    xiSenderChannelID = TestCaseRunner.getCommonXiChannelIDForAgent(decentralAgent);
                }

                String payloadsFolderPath = item.getPayloadsFolderPath();
                Path basePath = path.toAbsolutePath().normalize();
                // Resolving the row's folder against the archive root and requiring the normalized
                // result to stay under it rejects a folder such as ../other, which would normalize
                // to a sibling of the temporary directory rather than a path inside the upload.
                Path subPath = Paths.get(path.toString(), payloadsFolderPath).toAbsolutePath().normalize();
                if (!subPath.startsWith(basePath)) {
                    throw new ApplicationException(String.format("Payloads folder path %s is outside of the uploaded archive", payloadsFolderPath));
                }
                File dir = FileUtils.getFile(subPath.toFile());
                // Only regular files directly inside the folder are taken, not subfolders;
                // listFiles returns null when the path is not a directory, and then the row sends
                // nothing.
                File[] files = dir.listFiles(File::isFile);

                if (files != null) {
                    for (File file : files) {

                        // Skips the manifest when a row points at the archive root, so it is never
                        // sent as a payload.
                        if (!file.getName().equals("send-messages-request.csv")) {

                            byte[] payload = FileUtils.readFileToByteArray(file);
                            // sendMessage reports HTTP and transport failures inside its result
                            // instead of throwing, so one failed file does not stop the remaining
                            // files.
                            SendMessageResult sendMessageResult = proMessageSender.sendMessage(
                                agentToConnect,
                                xiSenderChannelID,
                                messageHeaderId,
                                processingType,
                                payload
                            );
                            sendMessageResults.add(sendMessageResult);
                        }
                    }
                }
            }
            return sendMessageResults;

        } finally {
            if (path != null) {
                FileUtils.deleteDirectory(path.toFile());
            }
        }

    }

    /**
     * Unlike sendMessages this takes the CSV bytes directly and sends nothing; it returns one
     * result per CSV row, each carrying the row's sent data plus whatever monitor records were
     * matched to it.
     */
    public List<CheckMessageResult> checkMessages(byte[] csvPayload, String organizationId) throws Exception {
        log.debug("#checkMessages(InputStream inputStream, String organizationId): {}", organizationId);
        boolean batchMode = false;

        CheckMessagesParsedRequest checkMessagesParsedRequest = messageSenderCsvParser.parseCheckMessagesRequest(csvPayload);

        List<CheckMessageResult> checkMessageResults = checkMessagesParsedRequest.getItems().stream()
                .map(checkMessageRequestItem -> new CheckMessageResult(
                        checkMessageRequestItem.getIntegrationObjectName(),
                        checkMessageRequestItem.getSystemId(),
                        checkMessageRequestItem.getMessageId(),
                        checkMessageRequestItem.getTimeSent(),
                        checkMessageRequestItem.getStatusCode()
                ))
                .collect(Collectors.toList());

        // The map holds the same objects as the returned list, so records added through the map
        // below show up in the returned results.
        Map<String, CheckMessageResult> checkMessageResultMap = Utils.buildIdToObjectMap(checkMessageResults, MessageSenderAbstractDto::getMessageId);

        // Grouping message ids by system id lets each agent's monitor be queried once with all of
        // its ids.
        Map<String, List<String>> systemIdToMessageIds = Utils.buildMultiValueMapFromList(
                checkMessagesParsedRequest.getItems(),
                MessageSenderAbstractDto::getSystemId,
                MessageSenderAbstractDto::getMessageId
        );

        // As in sendMessages, every system id must map to a known agent.
        Map<String, Agent> systemIdToAgentMap = getSystemIdToAgentMap(systemIdToMessageIds.keySet(), organizationId, batchMode);
        validateAgentExistence(systemIdToMessageIds.keySet(), systemIdToAgentMap);

        for (Map.Entry<String, List<String>> entry : systemIdToMessageIds.entrySet()) {
            String systemId = entry.getKey();
            List<String> messageIds = entry.getValue();

            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(systemIdToAgentMap.get(systemId));
            List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList = adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, messageIds);

            for (AdapterFrameworkIrtData adapterFrameworkIrtData : adapterFrameworkIrtDataList) {
                // A record whose own message id differs from any sent id can still be attached
                // through its reference id or parent id.
                CheckMessageResult checkMessageResult = findCheckMessageResult(checkMessageResultMap, adapterFrameworkIrtData);
                // Records that match no requested id are logged and dropped rather than failing
                // the whole check.
                if (checkMessageResult == null) {
                    log.warn("Can't find checkMessageResult for afd {}", adapterFrameworkIrtData);
                    continue;
                }
                checkMessageResult.getAdapterFrameworkIrtDataList().add(adapterFrameworkIrtData);
            }

        }

        return checkMessageResults;
    }

    /**
     * Returns the first hit in the order message id, reference id, parent id; for example a record
     * with an unknown message id but a reference id equal to a sent id maps to that sent row.
     * Returns null when none of the three match.
     */
    private CheckMessageResult findCheckMessageResult(Map<String, CheckMessageResult> checkMessageResultMap, AdapterFrameworkIrtData adapterFrameworkIrtData) {
        if (checkMessageResultMap.containsKey(adapterFrameworkIrtData.getMessageId())) {
            return checkMessageResultMap.get(adapterFrameworkIrtData.getMessageId());
        } else if (checkMessageResultMap.containsKey(adapterFrameworkIrtData.getReferenceId())) {
            return checkMessageResultMap.get(adapterFrameworkIrtData.getReferenceId());
        } else if (checkMessageResultMap.containsKey(adapterFrameworkIrtData.getParentId())) {
            return checkMessageResultMap.get(adapterFrameworkIrtData.getParentId());
        } else {
            return null;
        }
    }

    /**
     * Builds a map keyed by each found agent's system id; requested ids with no agent are simply
     * absent from it, which validateAgentExistence then detects.
     */
    private Map<String, Agent> getSystemIdToAgentMap(Set<String> systemIds, String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(systemIds));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(agents, Agent::getSystemId);
    }

    /**
     * Registers one error per system id without an agent in the map and throws a single
     * IllegalArgumentException listing them.
     */
    private void validateAgentExistence(Set<String> systemIds, Map<String, Agent> systemIdToAgentMap) {
        Validator<IllegalArgumentException> validator = new Validator<>(
                IllegalArgumentException::new,
                true,
                "Following agent systems from request are not defined in the tool: "
        );
        for (String systemId : systemIds) {
            validator.requireObjectIsNotNull(systemIdToAgentMap.get(systemId), systemId);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
