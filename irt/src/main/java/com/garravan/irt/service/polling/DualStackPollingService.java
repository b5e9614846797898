/*
 * Pulls recorded message groups from a remote system through JCo remote function calls and hands
 * each message and its payload to ProMessageHandler for storage against recording requests.
 * pollMessagesFromDualStack works out how many inbound messages each in-progress recording request
 * still needs. It then pages backwards through a date window of the message list, groups entries
 * into one inbound entry plus its outbound children, and keeps the newest complete groups. Each
 * group goes to the first recording request that still needs messages and whose lookup period
 * covers the inbound execution time, and its inbound, outbound and response messages are fetched
 * by version and stored. Every attempt adds a MessagePollingResult to the shared
 * IntegrationObjectPollingRequest, and messages whose external-id hash is already in the database
 * are not fetched again.
 */
package com.garravan.irt.service.polling;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.DynamicPropertyDtoMapper;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageGroup;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.hazelcast.core.HazelcastInstance;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

/**
 * Polls messages from Dual Stack
 */
@Service
@ConditionalOnClass(JCo.class)
public class DualStackPollingService extends WsPollingCommonService {

    private static final Logger log = LoggerFactory.getLogger(DualStackPollingService.class);

    /**
     * Receives every built ProReceivedMessage; its HandleMessageResult decides whether a polling
     * result becomes SUCCESSFUL or FAILED.
     */
    private final ProMessageHandler proMessageHandler;
    /**
     * Formats and parses remote timestamps in GMT with an 18-character pattern: 14 date-time
     * digits, a dot and 3 millisecond digits. FastDateFormat is thread-safe, so one instance
     * serves concurrent polls.
     */
    private final FastDateFormat dateFormat;
    /**
     * Reads the JSON form of JCo tables into AbapMessageEntry lists.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Spring supplies the collaborators. The first five go to the base service, which provides the
     * messageMapper and messageDao used in this class.
     */
    protected DualStackPollingService(
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        ProMessageHandler proMessageHandler
    ) {
        super(messageMapper, recordingRequestDao, messageDao, integrationObjectPollingCache, hazelcastInstance);
        this.proMessageHandler = proMessageHandler;
        this.dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss.SSS", TimeZone.getTimeZone("GMT"));
        this.jsonMapper = new ObjectMapper();
        // Columns in a JCo result that AbapMessageEntry does not map are ignored instead of
        // failing the whole page.
        this.jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Handles one integration object in stages. It refreshes inbound counts, sets each in-progress
     * request's remaining quota, fetches the newest complete message groups between the left bound
     * and now, and hands them to the group handler one at a time. Any exception is logged and
     * rethrown as an ApplicationException that carries the root-cause message.
     */
    public void pollMessagesFromDualStack(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        try {
            List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
            List<RecordingRequest> recordingRequests = new ArrayList<>(
                Utils.getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest)
            );

            // Loads the number of inbound messages already stored for these requests in one query,
            // before the remaining quota is computed below.
            RecordingRequest.fillInboundCount(
                recordingRequests,
                messageDao.selectInboundCountByRecordingRequestIds(
                    Utils.getValuesList(recordingRequests, AbstractEntity::getId), false
                )
            );

            List<String> recordingRequestIds = new ArrayList<>();

            // Only IN_PROGRESS requests get a quota and count as active. For example, a message
            // count of 10 with 4 inbound messages already received leaves 6 groups to poll.
            for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
                if (WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                    RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
                    recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                        recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount()
                    );
                    recordingRequestIds.add(recordingRequest.getId());
                }
            }

            // With no active request there is nothing to poll. The reason is recorded on the
            // request instead of being thrown, and no remote call is made.
            if (CollectionUtils.isEmpty(recordingRequestIds)) {
                String errorMessage = "There is no either not skipped recording requests";
                log.debug(errorMessage);
                integrationObjectPollingRequest.setErrorMessage(errorMessage);
                return;
            }

            IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

            // The agent's system id is the JCo destination name, and this one destination serves
            // every remote call in the poll.
            JCoDestination destination = JCoDestinationManager.getDestination(agent.getSystemId());

            // A single timestamp is taken so that the filter's right bound, the left bound and
            // each request's lookup-period check all use the same moment.
            Date currentDate = new Date();
            // The requested amount sums every polling request's message count, not only the active
            // ones, and ignores what was already received. The fetch may therefore return more
            // groups than the quotas need, and the quota check in the group handler stops
            // assigning once a quota is met.
            List<AbapMessageGroup> messageGroups = fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(
                agent,
                integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                calculateTotalRequestedAmountOfMessageGroups(recordingRequestPollingRequests),
                stringifyDateForFilter(
                    defineLeftBoundDate(recordingRequestPollingRequests, new ArrayList<>(), currentDate)
                ),
                stringifyDateForFilter(currentDate),
                destination
            );

            // Both maps live for the whole poll. They map an inbound message id to the ids
            // generated for its group, so outbound entries can find their parent's ids by parent
            // id.
            Map<String, String> parentIdToGroupId = new HashMap<>();
            Map<String, String> parentIdToOutboundGroupId = new HashMap<>();

            // Groups arrive newest first, and each is given to at most one recording request.
            for (AbapMessageGroup abapMessageGroup : messageGroups) {
                handleOneMessageGroupForReceiverDetermination(agent, integrationObjectPollingRequest, integrationObject, destination, abapMessageGroup, currentDate, parentIdToGroupId, parentIdToOutboundGroupId);
            }
        } catch (Exception ex) {
            // getRootCauseMessage puts the innermost cause into the message, for example the JCo
            // communication error rather than a wrapper around it.
            String errorMessage = String.format(
                "Cannot pull messages from dual stack. Agent: %s, error message: %s",
                agent.getSystemId(),
                ExceptionUtils.getRootCauseMessage(ex)
            );
            log.error(errorMessage, ex);
            throw new ApplicationException(errorMessage, ex);
        }
    }


    /**
     * Request Abap group of messages from Dual Stack by Date Range filter.
     * We are trying to fetch for polling required amount of message groups - (1 inbound message + X outbound messages).
     * In case when outbound messages count doesn't match the value of childCount attribute in inbound messages,
     * we skip this entire group.
     *
     * @return result of request.
     */
    private List<AbapMessageGroup> fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(
        Agent agent,
        MessageHeaderID receiverDeterminationHeader,
        int totalRequestedAmountOfMessageGroups,
        String fromDate,
        String toDate,
        JCoDestination destination
    ) throws JCoException {
        log.debug("#fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(Agent agent, MessageHeaderID receiverDeterminationHeader, int totalRequestedAmountOfMessageGroups, String fromDate, String toDate, JCoDestination destination): {}, {}, {}, {}, {}, ...",
            agent, receiverDeterminationHeader, totalRequestedAmountOfMessageGroups, fromDate, toDate
        );
        // Holds groups that have an inbound entry. A group here can still receive outbound
        // children that arrive on later pages.
        List<AbapMessageGroup> fullyInitializedMessageGroups = new ArrayList<>();
        // Keyed by inbound message id, which is the parent id carried by outbound entries. A group
        // can stay in this map after it is counted in the result list, so later children still
        // attach to the same object.
        Map<String, AbapMessageGroup> partiallyInitializedMessageGroups = new HashMap<>();
        // The function object is fetched once and reused for every page;
        // requestMessagesFromDualStack overwrites its import values on each call.
        JCoFunction getMessageListFunction = destination.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
        // A function missing on the remote system stops the poll with an ApplicationException that
        // names the agent.
        if (getMessageListFunction == null) {
            throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", agent.getSystemId()));
        }

        int maxMessageCountInQueryResult = 1000; //page size of one query

        String dateFilterRightBound = toDate;

        // The loop ends when enough groups with an inbound entry are collected, when a page is
        // empty, or when a page has fewer than 1000 entries. Groups counted here can still be
        // dropped by the child-count filter below.
        while (fullyInitializedMessageGroups.size() < totalRequestedAmountOfMessageGroups) {
            JCoParameterList resultList = requestMessagesFromDualStack(receiverDeterminationHeader, fromDate, dateFilterRightBound, maxMessageCountInQueryResult, getMessageListFunction, destination);

            JCoTable messageDataList = resultList.getTable("EX_MESSAGE_DATA_LIST");
            // The next page uses the returned EX_FIRST_TS as its upper bound, while the lower
            // bound stays at fromDate.
            dateFilterRightBound = resultList.getString("EX_FIRST_TS");

            List<AbapMessageEntry> fetchedMessageEntries;
            try {
                // toJSON renders the JCo table as JSON, which Jackson maps to a list of entries.
                fetchedMessageEntries = jsonMapper.readValue(messageDataList.toJSON(), AbapMessageEntry.LIST_TYPE_REFERENCE);
            } catch (IOException ex) {
                String errorMessage = String.format("Couldn't parse response from JCo. Response: %s,\n error: %s", messageDataList.toJSON(), ExceptionUtils.getRootCause(ex));
                throw new ApplicationException(errorMessage, ex);
            }

            // An empty page ends paging; groups already collected are still filtered and returned.
            if (CollectionUtils.isEmpty(fetchedMessageEntries)) {
                break;
            }

            List<String> messageIdsToAddToTheFinishedList = new ArrayList<>();

            for (AbapMessageEntry abapMessageEntry : fetchedMessageEntries) {
                // Entries whose state is neither 003 nor 010 are dropped before grouping, so they
                // never count as inbound or outbound members.
                if (!abapMessageEntry.getMessageState().equals("003") && !abapMessageEntry.getMessageState().equals("010")) {
                    log.trace(
                        "Message entry {} is skipped because it's state = '{}', but '003' or '010' were expected.",
                        abapMessageEntry.getMessageId(), abapMessageEntry.getMessageState()
                    );
                    continue;
                }

                // A parent id that is empty or equal to the zero-filled constant means no parent.
                // Any other parent id marks an outbound child, which is attached to its parent's
                // group. If the parent has not been seen yet, a placeholder group with no inbound
                // entry is created.
                if (!StringUtils.isEmpty(abapMessageEntry.getParentId()) && !"00000000000000000000000000000000".equals(abapMessageEntry.getParentId())) {
                    if (partiallyInitializedMessageGroups.containsKey(abapMessageEntry.getParentId())) {
                        partiallyInitializedMessageGroups.get(abapMessageEntry.getParentId()).getOutboundMessageEntries().add(abapMessageEntry);
                    } else {
                        List<AbapMessageEntry> outboundMessageEntries = new LinkedList<>();
                        outboundMessageEntries.add(abapMessageEntry);
                        partiallyInitializedMessageGroups.put(
                            abapMessageEntry.getParentId(),
                            new AbapMessageGroup(null, outboundMessageEntries)
                        );
                    }
                } else {
                    // The parent was first seen as a placeholder created by its children. It now
                    // has its inbound entry, so it moves to the result list and leaves the map.
                    if (partiallyInitializedMessageGroups.containsKey(abapMessageEntry.getMessageId())) {
                        partiallyInitializedMessageGroups.get(abapMessageEntry.getMessageId()).setInboundMessageEntry(abapMessageEntry);
                        fullyInitializedMessageGroups.add(partiallyInitializedMessageGroups.get(abapMessageEntry.getMessageId()));
                        partiallyInitializedMessageGroups.remove(abapMessageEntry.getMessageId());
                    } else {
                        // The inbound entry arrived before any of its children. The group stays in
                        // the map so children on this or later pages still attach to it, and its
                        // id is queued for the result list.
                        partiallyInitializedMessageGroups.put(
                            abapMessageEntry.getMessageId(),
                            new AbapMessageGroup(abapMessageEntry)
                        );
                        messageIdsToAddToTheFinishedList.add(abapMessageEntry.getMessageId());
                    }
                }
            }

            // The queued groups are added only after the page loop, so each appears once in the
            // result list. The map lookup returns the same object that children are added to.
            for (String inboundMessageId : messageIdsToAddToTheFinishedList) {
                fullyInitializedMessageGroups.add(partiallyInitializedMessageGroups.get(inboundMessageId));
            }

            if (fetchedMessageEntries.size() < maxMessageCountInQueryResult) {
                break; //looks like this is the last page of results
            }
        }

        // Keeps a group only when the number of outbound entries collected equals the inbound
        // entry's childCount. For example, childCount 2 with two children is kept, and childCount
        // 2 with one child is dropped. childCount must be numeric, or parseInt throws.
        fullyInitializedMessageGroups = ListUtils.select(fullyInitializedMessageGroups, abapMessageGroup -> {
            int childCount = Integer.parseInt(abapMessageGroup.getInboundMessageEntry().getChildCount());
            if (childCount == 0) {
                return true; //in this case we expect no outbound messages
            }

            boolean messageGroupIsDownloadedFully = childCount == abapMessageGroup.getOutboundMessageEntries().size();
            if (!messageGroupIsDownloadedFully) {
                log.debug(
                    "Message group with inbound message {} is skipped because it doesn't have required amount of outbound entries. Expected value: {}, actual value: {}",
                    abapMessageGroup.getInboundMessageEntry().getMessageId(), childCount, abapMessageGroup.getOutboundMessageEntries().size()
                );
            }
            return messageGroupIsDownloadedFully;
        });

        // The early return also keeps the log below from calling get(0) on an empty list.
        if (fullyInitializedMessageGroups.isEmpty()) {
            log.debug("Message groups were not found in the date range {} - {} for object {}", fromDate, toDate, receiverDeterminationHeader);
            return fullyInitializedMessageGroups;
        }

        // Sorts newest first by inbound execution time, so the cut below keeps the most recent
        // groups.
        fullyInitializedMessageGroups.sort(Comparator.comparing(AbapMessageGroup::getInboundMessageEntryExecutionTime).reversed());

        // For example, 7 complete groups with a requested amount of 5 keep the 5 newest. subList
        // returns a view of the sorted list.
        int countOfMessageGroupsToTake = Math.min(fullyInitializedMessageGroups.size(), totalRequestedAmountOfMessageGroups);
        fullyInitializedMessageGroups = fullyInitializedMessageGroups.subList(0, countOfMessageGroupsToTake);
        log.debug(
            "{} message groups were found in the date range {} - {} for object {}, latest inbound entry: {}, oldest inbound entry: {}",
            fullyInitializedMessageGroups.size(), fromDate, toDate, receiverDeterminationHeader,
            fullyInitializedMessageGroups.get(0), fullyInitializedMessageGroups.get(fullyInitializedMessageGroups.size() - 1)
        );

        return fullyInitializedMessageGroups;
    }

    /**
     * Runs one page of the message-list query. It sets the page size and the time window, plus the
     * sender party, sender component and interface name and namespace taken from the header. It
     * then executes on the destination and returns the export list. Values from a previous call on
     * the same function are overwritten, not cleared.
     */
    private JCoParameterList requestMessagesFromDualStack(MessageHeaderID receiverDeterminationHeader, String fromDate,
                                                          String toDate, int maxMessageCountInResult,
                                                          JCoFunction jCoFunction, JCoDestination destination) throws JCoException {
        JCoStructure searchFilter = jCoFunction.getImportParameterList().getStructure("IM_FILTER");

        jCoFunction.getImportParameterList().setValue("IM_MESSAGE_COUNT", maxMessageCountInResult);
        searchFilter.setValue("FROM_TIME", fromDate);
        searchFilter.setValue("TO_TIME", toDate);
        searchFilter.setValue("OB_PARTY", receiverDeterminationHeader.getSenderPartyID());
        searchFilter.setValue("OB_SYSTEM", receiverDeterminationHeader.getSenderComponentID());
        searchFilter.setValue("OB_NAME", receiverDeterminationHeader.getInterfaceName());
        searchFilter.setValue("OB_NS", receiverDeterminationHeader.getInterfaceNamespace());
        jCoFunction.execute(destination);

        return jCoFunction.getExportParameterList();
    }

    /**
     * Queries the message list filtered only by one reference id and returns the raw
     * EX_MESSAGE_DATA_LIST table. It is used to find the messages linked to a best-effort inbound
     * message.
     */
    private JCoTable requestMessagesFromDualStackByReferenceMessageId(Agent agent, String referenceMessageId,
                                                                      JCoDestination destination) throws JCoException {
        log.debug("#requestMessagesFromDualStackByReferenceMessageId, referenceMessageId = {}", referenceMessageId);

        // The function is looked up on each call instead of reusing the one from the date-range
        // query.
        JCoFunction function = destination.getRepository().getFunction("SXMB_GET_MESSAGE_LIST");
        if (function == null) {
            throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_LIST is not found on Agent %s", agent.getSystemId()));
        }
        JCoStructure searchFilter = function.getImportParameterList().getStructure("IM_FILTER");
        JCoTable referenceIdsTable = searchFilter.getTable("REFERENCE_IDS");
        // Appends one row, writes the id into its first column and then sets the table back into
        // the filter structure.
        referenceIdsTable.appendRow();
        referenceIdsTable.setValue(0, referenceMessageId);
        searchFilter.setValue("REFERENCE_IDS", referenceIdsTable);

        function.execute(destination);

        return function.getExportParameterList().getTable("EX_MESSAGE_DATA_LIST");
    }

    /**
     * Assigns one group to the first recording request that is in progress, still below its quota,
     * and whose historic lookup period covers the inbound execution time, then stores every
     * message of the group for it. Requests passed over along the way are marked CANCELED if
     * flagged for cancellation, or COMPLETED once their quota is met. Statuses can therefore
     * change even when no request takes the group.
     */
    private void handleOneMessageGroupForReceiverDetermination(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        IntegrationObject integrationObject,
        JCoDestination destination,
        AbapMessageGroup abapMessageGroup,
        Date currentDate,
        Map<String, String> parentIdToGroupId,
        Map<String, String> parentIdToOutboundGroupId
    ) {
        log.debug("Handling abap message group with inbound message id: {}", abapMessageGroup.getInboundMessageEntry().getMessageId());
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                    recordingRequestPollingRequest.setFinished(true);
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                }
                continue;
            }
            // The polled count grows only on successful inbound messages. With a quota of 6, the
            // seventh group sees 6 >= 6 and marks the request COMPLETED.
            if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                recordingRequestPollingRequest.setFinished(true);
                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                continue;
            }

            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            AbapMessageEntry inboundMessageEntry = abapMessageGroup.getInboundMessageEntry();
            // Null when the execution time cannot be parsed, which skips the group for this
            // request.
            Date remoteProcessingDate = parseExetimestField(inboundMessageEntry.getExecutionTime());
            // The left bound comes from the request's own lookup period measured back from the
            // shared current date, so different requests can accept different ranges of groups.
            Date leftBoundOfRecordingRequest = recordingRequest.getDeserializedAdditionalData()
                .getDualStackHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);

            if (remoteProcessingDate == null || remoteProcessingDate.before(leftBoundOfRecordingRequest)) {
                log.debug(
                    "remoteProcessingDate {} should be after leftBoundOfRecordingRequest {} but it is not",
                    remoteProcessingDate, leftBoundOfRecordingRequest
                );
                continue;
            }

            // One entry request per group, keyed by the inbound message id; every message result
            // of the group is attached to it.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                inboundMessageEntry.getMessageId(),
                integrationObject.getId(),
                true,
                recordingRequest.getId(),
                MessageEntryPollingRequestStatus.IN_PROGRESS,
                null
            );

            try {
                // Inbound messages are always read at version 0.
                int versionNode = 0;

                ProcessingType processingType = ProcessingType.fromShortName(inboundMessageEntry.getProcessingType());

                // Fresh ids for each group. groupId links every stored message of the group, and
                // outboundGroupId links the outbound ones.
                String groupId = UUID.randomUUID().toString();
                String outboundGroupId = UUID.randomUUID().toString();
                // Registered before the outbound loop below, which looks the ids up by each
                // child's parent id.
                parentIdToGroupId.put(inboundMessageEntry.getMessageId(), groupId);
                parentIdToOutboundGroupId.put(inboundMessageEntry.getMessageId(), outboundGroupId);

                ProReceivedMessage inboundMessage = prepareInboundMessageForReceiverDetermination(
                    inboundMessageEntry,
                    processingType,
                    remoteProcessingDate,
                    groupId,
                    recordingRequest.getId()
                );

                processInboundMessageForReceiverDetermination(
                    destination,
                    inboundMessageEntry,
                    versionNode,
                    agent,
                    recordingRequestPollingRequest,
                    inboundMessage,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequest
                );

                // A best-effort inbound message also gets an after-sender-mapping copy of itself
                // and the reference-linked response messages. For other processing types that copy
                // is taken only when the group has no outbound children.
                if (ProcessingType.BEST_EFFORT.equals(processingType)) {
                    handle2ndStageMessage(agent, integrationObjectPollingRequest, inboundMessageEntry, recordingRequestPollingRequest, messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate, destination);
                    handle3rdAnd4thStageMessages(agent, integrationObjectPollingRequest, recordingRequestPollingRequest, messageEntryPollingRequest, inboundMessageEntry.getMessageId(), groupId, outboundGroupId, destination);
                } else {
                    // childCount is already known to be numeric, because the fetch filter parsed
                    // the same value.
                    int childCount = Integer.parseInt(inboundMessageEntry.getChildCount());

                    if (childCount == 0) {
                        handle2ndStageMessage(agent, integrationObjectPollingRequest, inboundMessageEntry, recordingRequestPollingRequest, messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate, destination);
                    }
                }


                // Each child is read at its own version count minus 2. The children were grouped
                // under this inbound id, so their parent id matches the key registered above.
                for (AbapMessageEntry outboundMessageEntry : abapMessageGroup.getOutboundMessageEntries()) {
                    outboundGroupId = parentIdToOutboundGroupId.get(outboundMessageEntry.getParentId());
                    groupId = parentIdToGroupId.get(outboundMessageEntry.getParentId());
                    if (outboundGroupId == null || groupId == null) {
                        throw new ApplicationException(String.format("Cannot find parent message by id %s", outboundMessageEntry.getParentId()));
                    }

                    handle2ndStageMessage(agent, integrationObjectPollingRequest, outboundMessageEntry, recordingRequestPollingRequest,
                        messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate, destination);
                }

                // Set to COMPLETED even when some messages failed, because the process methods
                // record failures as results instead of throwing.
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.COMPLETED);
            } catch (Exception ex) {
                log.error("Error occurred during handleOneMessageGroupForReceiverDetermination: ", ex);
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                // Reports the failure without a message result.
                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest,
                    recordingRequestPollingRequest.getRecordingRequest().getId(),
                    true,
                    null,
                    null
                );
            }

            // Reached after success or failure alike, so a group is never given to a second
            // request.
            break;
        }

    }

    /**
     * Stores the message at the after-sender-mapping stage, reading version versionsCount minus 2.
     * A count of 5 reads version 3, while a count of 1 gives -1 and ends as a FAILED result.
     */
    private void handle2ndStageMessage(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        AbapMessageEntry messageEntry,
        RecordingRequestPollingRequest recordingRequestPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        String groupId,
        String outboundGroupId,
        Date remoteProcessingDate,
        JCoDestination destination
    ) {
        int versionNode = Integer.parseInt(messageEntry.getVersionsCount()) - 2;
        processOutboundMessageForReceiverDetermination(
            destination,
            messageEntry,
            MessageProcessingStage.AFTER_SENDER_MAPPING,
            versionNode,
            agent,
            recordingRequestPollingRequest,
            integrationObjectPollingRequest,
            messageEntryPollingRequest,
            groupId,
            outboundGroupId,
            remoteProcessingDate
        );
    }

    /**
     * Fetches all messages that reference the given inbound id and stores each one twice. Version
     * 0 is stored as the synchronous response, and the version equal to its version count is
     * stored as after result mapping. Both are dated by the referencing message's own execution
     * time, which is null if it cannot be parsed. A JCo result that cannot be parsed escapes as an
     * ApplicationException.
     */
    private void handle3rdAnd4thStageMessages(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        RecordingRequestPollingRequest recordingRequestPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        String messageExternalId,
        String groupId,
        String outboundGroupId,
        JCoDestination destination
    ) throws JCoException {
        // A separate query for each inbound message, independent of the date window.
        JCoTable referenceTable = requestMessagesFromDualStackByReferenceMessageId(agent, messageExternalId, destination);

        int numRows = referenceTable.getNumRows();
        log.debug("{} rows found by reference id {}", numRows, messageExternalId);

        List<AbapMessageEntry> messageEntries;
        try {
            messageEntries = jsonMapper.readValue(referenceTable.toJSON(), AbapMessageEntry.LIST_TYPE_REFERENCE);
        } catch (IOException ex) {
            String errorMessage = String.format("Couldn't parse response from JCo. Response: %s,\n error: %s", referenceTable.toJSON(), ExceptionUtils.getRootCause(ex));
            throw new ApplicationException(errorMessage, ex);
        }

        for (AbapMessageEntry messageEntry : messageEntries) {
            Date referenceMessageRemoteProcessingDate = parseExetimestField(messageEntry.getExecutionTime());
            processOutboundMessageForReceiverDetermination(
                destination,
                messageEntry,
                MessageProcessingStage.SYNC_SERVICE_RESPONSE,
                0,
                agent,
                recordingRequestPollingRequest,
                integrationObjectPollingRequest,
                messageEntryPollingRequest,
                groupId,
                outboundGroupId,
                referenceMessageRemoteProcessingDate
            );
            processOutboundMessageForReceiverDetermination(
                destination,
                messageEntry,
                MessageProcessingStage.AFTER_RESULT_MAPPING,
                Integer.parseInt(messageEntry.getVersionsCount()),
                agent,
                recordingRequestPollingRequest,
                integrationObjectPollingRequest,
                messageEntryPollingRequest,
                groupId,
                outboundGroupId,
                referenceMessageRemoteProcessingDate
            );
        }
    }

    /**
     * Builds the inbound message header from the list entry alone. Payload, external id and
     * dynamic configuration are added later by processInboundMessageForReceiverDetermination.
     * Party, component and interface values pass through trimStringAndReturnNullIfBlank.
     */
    private ProReceivedMessage prepareInboundMessageForReceiverDetermination(
        AbapMessageEntry abapMessageEntry,
        ProcessingType processingType,
        Date remoteProcessingDate,
        String groupId,
        String recordingRequestId
    ) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();
        proReceivedMessage.setType(ReceivedMessage.Type.RECORDED_MESSAGE);
        proReceivedMessage.setMessageId(abapMessageEntry.getMessageId());
        proReceivedMessage.setDirection(Direction.INBOUND);
        proReceivedMessage.setStage(MessageProcessingStage.BEFORE_SENDER_MAPPING);
        proReceivedMessage.setGroupId(groupId);
        proReceivedMessage.setRemoteProcessingDate(remoteProcessingDate);
        proReceivedMessage.setObjectType(IntegrationObjectType.RECEIVER_DETERMINATION);
        proReceivedMessage.setProcessingType(processingType);
        // The order number is fixed at 1 here and for outbound messages.
        proReceivedMessage.setOrderNum("1");
        proReceivedMessage.setFrom(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getSenderParty()))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getSenderService()))
                .build()
        );
        proReceivedMessage.setInterfaceInfo(
            DesignObjectID.builder()
                .name(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getOutboundInterfaceName()))
                .namespace(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getOutboundInterfaceNamespace()))
                .build()
        );
        proReceivedMessage.setTo(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getReceiverParty()))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getReceiverService()))
                .build()
        );
        proReceivedMessage.setRecordingRequestId(recordingRequestId);
        return proReceivedMessage;
    }

    /**
     * Works like the inbound builder, but reads the header from the fetched XI message part and
     * takes the stage from the caller. It also sets the outbound group id and the part's dynamic
     * properties.
     */
    private ProReceivedMessage prepareOutboundMessageForReceiverDetermination(
        XiMessageData xiMessageData,
        MessageProcessingStage messageProcessingStage,
        ProcessingType processingType,
        Date remoteProcessingDate,
        String groupId,
        String outboundGroupId,
        String recordingRequestId
    ) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();
        proReceivedMessage.setType(ReceivedMessage.Type.RECORDED_MESSAGE);
        proReceivedMessage.setMessageId(xiMessageData.getMessageId());
        proReceivedMessage.setDirection(Direction.OUTBOUND);
        proReceivedMessage.setStage(messageProcessingStage);
        proReceivedMessage.setGroupId(groupId);
        proReceivedMessage.setOutboundGroupId(outboundGroupId);
        proReceivedMessage.setRemoteProcessingDate(remoteProcessingDate);
        proReceivedMessage.setObjectType(IntegrationObjectType.RECEIVER_DETERMINATION);
        proReceivedMessage.setProcessingType(processingType);
        proReceivedMessage.setOrderNum("1");
        proReceivedMessage.setFrom(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getSenderParty()))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getSenderComponent()))
                .build()
        );
        proReceivedMessage.setInterfaceInfo(
            DesignObjectID.builder()
                .name(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getInterfaceName()))
                .namespace(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getInterfaceNamespace()))
                .build()
        );
        proReceivedMessage.setTo(
            CommunicationComponentID.builder()
                .partyID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getReceiverParty()))
                .componentID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getReceiverComponent()))
                .build()
        );
        proReceivedMessage.setRecordingRequestId(recordingRequestId);

        setDynamicConfigurationForProReceivedMessageIfPossible(xiMessageData, proReceivedMessage);

        return proReceivedMessage;
    }

    /**
     * Stores the inbound message unless the hash of its message id plus version is already in the
     * database; only in that case is the XI message fetched remotely. In every case one
     * MessagePollingResult is added to the entry request and pushed to the integration polling
     * request.
     */
    private void processInboundMessageForReceiverDetermination(
        JCoDestination destination,
        AbapMessageEntry abapMessageEntry,
        int versionNode,
        Agent agent,
        RecordingRequestPollingRequest recordingRequestPollingRequest,
        ProReceivedMessage proReceivedMessage,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest
    ) {
        String messageId = proReceivedMessage.getMessageId();
        MessagePollingResult messagePollingResult = new MessagePollingResult();
        // A readable id: the message id followed by "|0" for version 0. The stored external id is
        // the hash below instead.
        messagePollingResult.setExternalId(String.format("%s|%s", messageId, versionNode));
        messagePollingResult.setMessageEntryId(messageId);
        String messageExternalIdHash = HashBuilder.init().append(messageId).append(String.valueOf(versionNode)).build();

        try {
            // Inside the try, so a negative version becomes a FAILED result instead of aborting
            // the group.
            if (versionNode < 0) {
                throw new ApplicationException(String.format("Version Node is lower than 0: %d", versionNode));
            }

            messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());

            proReceivedMessage.setExternalId(messageExternalIdHash);

            // Deduplication: a non-empty result means this message and version were already stored
            // by this poll or an earlier one.
            List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash);

            if (CollectionUtils.isEmpty(foundIdsByExternalId)) {
                XiMessage xiMessage = getXiMessage(agent, messageId, abapMessageEntry.getPid(), destination, versionNode);

                // Only the first message part supplies the inbound payload and dynamic
                // configuration.
                XiMessageData xiMessageData = xiMessage.getFirstXiMessageData();
                proReceivedMessage.setPayload(xiMessageData.getBody());
                // The payload bytes are passed on as fetched and marked as not compressed.
                proReceivedMessage.setNeedToDecompressPayload(false);

                setDynamicConfigurationForProReceivedMessageIfPossible(xiMessageData, proReceivedMessage);

                boolean handledSuccessfully = handleProReceivedMessage(recordingRequestPollingRequest, messagePollingResult, proReceivedMessage, agent.getOrganizationId());

                if (handledSuccessfully) {
                    log.debug("Stored message {} is processed.", messageId);
                } else {
                    log.warn("Stored message {} is not processed.", messageId);
                }
            } else {
                log.debug("Message with key {} is already stored in DB", messageExternalIdHash);
                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
            }
        } catch (Exception e) {
            log.error("Error occurred while processMessageForReceiverDetermination: ", e);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(e));
        }

        // Added after failures and duplicates too, so every attempted message appears in the
        // results.
        messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

        integrationObjectPollingRequest.updateIntegrationPollingRequest(
            messageEntryPollingRequest,
            proReceivedMessage.getRecordingRequestId(),
            true,
            messagePollingResult,
            null
        );
    }

    /**
     * Fetches one message version and stores each of its XI message parts as a separate outbound
     * message, with its own dedupe check and result. If the version is negative or the fetch
     * throws, a single FAILED result is recorded for the entry. Parts handled before an exception
     * keep their results.
     */
    private void processOutboundMessageForReceiverDetermination(
        JCoDestination destination,
        AbapMessageEntry abapMessageEntry,
        MessageProcessingStage messageProcessingStage,
        int versionNode,
        Agent agent,
        RecordingRequestPollingRequest recordingRequestPollingRequest,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        String groupId,
        String outboundGroupId,
        Date remoteProcessingDate
    ) {
        String abapMessageEntryMessageId = abapMessageEntry.getMessageId();
        try {
            if (versionNode < 0) {
                throw new ApplicationException(String.format("Version Node is lower than 0: %d", versionNode));
            }

            XiMessage xiMessage = getXiMessage(agent, abapMessageEntryMessageId, abapMessageEntry.getPid(), destination, versionNode);

            // Each part gets its own result; a message with no parts records nothing.
            for (XiMessageData xiMessageData : xiMessage.getXiMessageDataList()) {
                String messageId = xiMessageData.getMessageId();
                MessagePollingResult messagePollingResult = new MessagePollingResult();
                messagePollingResult.setExternalId(String.format("%s|%s", abapMessageEntryMessageId, versionNode));
                messagePollingResult.setMessageEntryId(abapMessageEntryMessageId);
                messagePollingResult.setMessageProcessingStage(messageProcessingStage);
                // The hash includes the part's own id as well as the entry id and version, so
                // several parts of one fetched message are deduplicated independently.
                String messageExternalIdHash = HashBuilder.init().append(abapMessageEntryMessageId).append(messageId).append(String.valueOf(versionNode)).build();

                // The processing type comes from each part's quality-of-service title, not from
                // the list entry.
                ProReceivedMessage proReceivedMessage = prepareOutboundMessageForReceiverDetermination(
                    xiMessageData,
                    messageProcessingStage,
                    ProcessingType.fromTitle(xiMessageData.getQualityOfService()),
                    remoteProcessingDate,
                    groupId,
                    outboundGroupId,
                    recordingRequestPollingRequest.getRecordingRequest().getId()
                );

                proReceivedMessage.setExternalId(messageExternalIdHash);

                byte[] body = xiMessageData.getBody();

                List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash);

                if (CollectionUtils.isEmpty(foundIdsByExternalId)) {
                    proReceivedMessage.setPayload(body);
                    proReceivedMessage.setNeedToDecompressPayload(false);

                    boolean handledSuccessfully = handleProReceivedMessage(recordingRequestPollingRequest, messagePollingResult, proReceivedMessage, agent.getOrganizationId());

                    if (handledSuccessfully) {
                        log.debug("Stored message {} is processed.", messageId);
                    } else {
                        log.warn("Stored message {} is not processed.", messageId);
                    }
                } else {
                    log.debug("Message with key {} is already stored in DB", messageExternalIdHash);
                    messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
                }

                messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest,
                    proReceivedMessage.getRecordingRequestId(),
                    true,
                    messagePollingResult,
                    null
                );
            }
        } catch (Exception e) {
            log.error("Error occurred while processMessageForReceiverDetermination: ", e);
            // This result carries no processing stage.
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(String.format("%s|%s", abapMessageEntry.getMessageId(), versionNode));
            messagePollingResult.setMessageEntryId(abapMessageEntry.getMessageId());
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(e));
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest,
                recordingRequestPollingRequest.getRecordingRequest().getId(),
                true,
                messagePollingResult,
                null
            );
        }
    }

    /**
     * Leaves the dynamic configuration unset when the part has no dynamic properties. Otherwise it
     * maps them and stores them in compressed form.
     */
    private void setDynamicConfigurationForProReceivedMessageIfPossible(XiMessageData xiMessageData, ProReceivedMessage proReceivedMessage) {
        if (CollectionUtils.isNotEmpty(xiMessageData.getDynamicProperties())) {
            List<DynamicProperty> dynamicProperties = DynamicPropertyDtoMapper.INSTANCE.xiMessageDataDynamicPropertiesToDynamicProperties(xiMessageData.getDynamicProperties());
            proReceivedMessage.setDynamicConfiguration(CompoundPropertyParser.compressDynamicProperties(dynamicProperties));
        }
    }

    /**
     * Passes the message to ProMessageHandler and copies the outcome into the polling result. Only
     * a successful INBOUND message increments the request's polled count, so outbound and response
     * messages do not use up the quota checked in handleOneMessageGroupForReceiverDetermination.
     */
    private boolean handleProReceivedMessage(RecordingRequestPollingRequest recordingRequestPollingRequest,
                                             MessagePollingResult messagePollingResult,
                                             ProReceivedMessage proReceivedMessage,
                                             String organizationId) {
        HandleMessageResult handleMessageResult = proMessageHandler.handleMessage(proReceivedMessage, organizationId);
        boolean handledSuccessfully = handleMessageResult.isSuccess();
        if (handledSuccessfully) {
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());
            messagePollingResult.setMessageInterface(proReceivedMessage.toMessageInterface());
            if (Direction.INBOUND.equals(proReceivedMessage.getDirection())) {
                recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
            }
        } else {
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
        return handledSuccessfully;
    }

    /**
     * Sums the message count of every recording request regardless of status. For example, counts
     * of 3 and 5 give 8 groups to fetch.
     */
    private int calculateTotalRequestedAmountOfMessageGroups(
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        int totalCountOfMessages = 0;
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            totalCountOfMessages += recordingRequestPollingRequest.getRecordingRequest().getMessageCount();
        }
        return totalCountOfMessages;
    }

    /**
     * Formats a date in GMT and appends four zeros, giving 22 characters: 14 date-time digits, a
     * dot and seven fraction digits.
     */
    private String stringifyDateForFilter(Date date) {
        return String.format("%s0000", dateFormat.format(date)); //pads the fraction of seconds with zeros
    }

    /**
     * Reads a remote execution timestamp with the shared pattern after dropping fraction digits
     * beyond milliseconds. It returns null on a ParseException, and callers handle that null. A
     * null or too-short string throws a runtime exception instead.
     */
    private Date parseExetimestField(String exetimest) {
        try {
            return dateFormat.parse(exetimest.substring(0, 18)); //only the first 18 characters are parsed as the date
        } catch (ParseException ex) {
            log.error(String.format("Cannot parse %s to date: ", exetimest), ex);
            return null;
        }
    }

    /**
     * Looks up the payload function on the agent's destination and reads the raw message bytes for
     * the given id, pid and version through getPayload.
     */
    private byte[] getPayloadForReceiverDeterminationMessage(
        Agent agent,
        String msgGuid,
        String pid,
        JCoDestination destination,
        int version
    ) throws JCoException {
        JCoFunction function = destination.getRepository().getFunction("SXMB_GET_MESSAGE_PAYLOAD");
        if (function == null) {
            throw new ApplicationException(String.format("Function SXMB_GET_MESSAGE_PAYLOAD is not found on Agent %s", agent.getSystemId()));
        }

        return getPayload(destination, msgGuid, pid, version, function);
    }

    /**
     * Reads the complete XI message bytes for a message id, pid and version and wraps them in an
     * XiMessage. Its parts supply the body, header fields and dynamic properties that the callers
     * use.
     */
    private XiMessage getXiMessage(
        Agent agent,
        String msgGuid,
        String pid,
        JCoDestination destination,
        int version
    ) throws JCoException {
        JCoFunction function = destination.getRepository().getFunction("SXMB_GET_XI_MESSAGE");
        if (function == null) {
            throw new ApplicationException(String.format("Function SXMB_GET_XI_MESSAGE is not found on Agent %s", agent.getSystemId()));
        }

        byte[] payload = getPayload(destination, msgGuid, pid, version, function);
        return new XiMessage(payload);
    }


    /**
     * Shared by both fetch paths: it fills the IM_MSGKEY structure and IM_VERSION, executes on the
     * destination and returns the EX_MSG_BYTES field.
     */
    private byte[] getPayload(JCoDestination destination, String msgGuid, String pid, int version,
                              JCoFunction function) throws JCoException {
        JCoStructure imMsgKey = function.getImportParameterList().getStructure("IM_MSGKEY");
        imMsgKey.setValue("MSGID", msgGuid);
        imMsgKey.setValue("PID", pid);
        JCoField versionField = function.getImportParameterList().getField("IM_VERSION");
        versionField.setValue(version);

        function.execute(destination);

        JCoField msg = function.getExportParameterList().getField("EX_MSG_BYTES");
        byte[] payload = msg.getByteArray();
        // Decoded as UTF-8 only for the debug log; the returned bytes are left as they are.
        String decodedString = new String(payload, StandardCharsets.UTF_8);
        log.debug("msgGuid = {}, payload = {}", msgGuid, decodedString);
        return payload;
    }
}
