/*
 * Manages saved message monitor filters for an agent and uses them to query a remote message
 * processing log service. Filters are stored through the mappers and the DAO. Each filter carries
 * a period, an artifact strategy, a sender, a receiver, a custom status, allowed statuses and two
 * access roles that decide which users may see it. Read paths combine a filter with request values
 * into an OData filter string: a date clause followed by clauses that each start with " and ".
 * They send that string through the clients with a request context built from the filter's agent,
 * and page results 500 at a time. Logs fetched by custom header are re-checked in memory against
 * the same rules.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.dto.structmapper.MessageMonitorFilterStructMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.exception.MessageMonitorFilterNotFoundException;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.daowrapper.MessageMonitorFilterDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Apart from its injected collaborators and two configuration values, the service holds no state.
 */
@Service
public class MessageMonitorFilterService {
    private static final Logger log = LoggerFactory.getLogger(MessageMonitorFilterService.class);

    private final AgentMapper agentMapper;

    private final TrackedObjectsMapper trackedObjectsMapper;

    private final MessageMonitorFilterMapper messageMonitorFilterMapper;

    private final UserMapper userMapper;

    private final MessageMonitorFilterDao messageMonitorFilterDao;

    private final RequestContextCreationService requestContextCreationService;

    private final IntegrationContentClient integrationContentClient;

    private final MessageProcessingLogClient messageProcessingLogClient;

    private final DataStoreEntriesClient dataStoreEntriesClient;

    /**
     * Upper bound for CSV export, in thousands of rows. getMessageProcessingLogsForExport turns it
     * into a page count with integer division by the page size.
     */
    private final int csvExportMaxRowsInThousands;

    /**
     * Page size used in four places: as the top count of every log query, for skip offsets, for
     * the export page count and for the total page count. Changing it changes all four together.
     */
    private static final int MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER = 500;

    public MessageMonitorFilterService(
        AgentMapper agentMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        MessageMonitorFilterMapper messageMonitorFilterMapper,
        UserMapper userMapper,
        MessageMonitorFilterDao messageMonitorFilterDao,
        RequestContextCreationService requestContextCreationService,
        IntegrationContentClient integrationContentClient,
        MessageProcessingLogClient messageProcessingLogClient,
        DataStoreEntriesClient dataStoreEntriesClient,
        @Value("${irt.monitoring.cpi-message-monitor.csv-export-max-rows-in-thousands}") int csvExportMaxRowsInThousands
    ) {
        this.agentMapper = agentMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.messageMonitorFilterMapper = messageMonitorFilterMapper;
        this.userMapper = userMapper;
        this.messageMonitorFilterDao = messageMonitorFilterDao;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationContentClient = integrationContentClient;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.dataStoreEntriesClient = dataStoreEntriesClient;
        this.csvExportMaxRowsInThousands = csvExportMaxRowsInThousands;
    }

    /**
     * Lists the filters of one agent that the user may see, each with a live log count and a
     * readable filtering condition. The remote count endpoint is called for every stored filter,
     * over the filter's default period ending now. Filters the user may not see are dropped only
     * afterwards, so the count call is made for excluded filters too.
     */
    public List<MessageMonitorFilter> getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User user) {
        log.debug("#getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User user): {}, {}, {}", agentId, organizationId, user);

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setAgentId(agentId);

        List<MessageMonitorFilter> foundMessageMonitorFilters = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);
        // The agent is loaded once for all filters, while a new request context is created for
        // each filter inside the loop.
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        List<MessageMonitorFilter> messageMonitorFilters = new ArrayList<>();
        for (MessageMonitorFilter messageMonitorFilter : foundMessageMonitorFilters) {
            MessageMonitorFilterData messageMonitorFilterData =
                MessageMonitorFilterStructMapper.INSTANCE.transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter);
            // Each filter gets its own "now", so the windows of later filters end slightly later
            // than those of earlier ones.
            Date toDate = new Date();
            // The stored period decides how far back from toDate the window starts; that
            // computation is in MessageMonitorFilterPeriod.
            Date fromDate = MessageMonitorFilterPeriod.getDateByValue(messageMonitorFilter.getPeriod(), toDate);
            // Only the filter's own sender, receiver and custom status are passed as request
            // values. The count therefore applies the filter's statuses and artifact strategy with
            // no request-level narrowing.
            String filterParameter = buildFilterParameter(messageMonitorFilterData, fromDate, toDate,
                messageMonitorFilter.getSender(), messageMonitorFilter.getReceiver(), messageMonitorFilter.getCustomStatus()
            );
            messageMonitorFilter.setMessageProcessingLogsCount(
                messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(
                    requestContextCreationService.createRequestContext(agent), filterParameter
                )
            );
            // Gives the same text as the filter part of the query without the date clause, for
            // example "Status eq 'S1' and Sender eq 'X'".
            messageMonitorFilter.setFilteringCondition(buildFilteringCondition(messageMonitorFilterData));
            if (isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
                messageMonitorFilters.add(messageMonitorFilter);
            }
        }

        return messageMonitorFilters;
    }

    /**
     * Loads one filter within the organization. A missing filter and a filter the user may not see
     * both raise ApplicationException, and only the message differs.
     */
    public MessageMonitorFilter getMessageMonitorFilterById(String id, String organizationId, User user) {
        log.debug("#getMessageMonitorFilterById(String id, String organizationId, User user): {}, {}, {}", id, organizationId, user);
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find Message Monitor Filter by %s", id));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        return messageMonitorFilter;
    }

    /**
     * Finds a filter by the agent's system id and the filter name instead of by ids. Zero matches
     * raise MessageMonitorFilterNotFoundException. An unknown agent, several matches or a user
     * without access raise ApplicationException, so "not found" can be told apart from the other
     * failures by exception type.
     */
    public MessageMonitorFilter getMessageMonitorFilterBySystemIdAndName(String systemId, String name,
                                                                         String organizationId, User user) {
        log.debug("#getMessageMonitorFilterBySystemIdAndName(String systemId, String name, String organizationId, User user): {}, {}, {}, {}",
            systemId, name, organizationId, user
        );
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by systemId %s", systemId));
        }

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setAgentId(agent.getId());
        messageMonitorFilterSearchCriteria.setName(name);

        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);

        MessageMonitorFilter messageMonitorFilter = null;

        // Create and update keep names unique per agent, so more than one hit is treated as an
        // error instead of picking one of them.
        if (CollectionUtils.isNotEmpty(messageMonitorFilters)) {
            if (messageMonitorFilters.size() > 1) {
                throw new ApplicationException(String.format(
                    "Found more than one Message Monitor Filter with name '%s' for the agent %s, but name must be unique", name, systemId
                ));
            }
            messageMonitorFilter = messageMonitorFilters.get(0);
        }

        if (messageMonitorFilter == null) {
            throw new MessageMonitorFilterNotFoundException(
                String.format("Cannot find Message Monitor Filter by %s on agent %s", name, systemId)
            );
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        return messageMonitorFilter;
    }

    /**
     * Produces the same readable condition that stored filters get, but from an unsaved request:
     * it maps the request to filter data and reuses the private builder.
     */
    public String buildFilteringCondition(MessageMonitorFilterRequest messageMonitorFilterRequest) {
        log.debug("#buildFilteringCondition(MessageMonitorFilterRequest messageMonitorFilterRequest): {}", messageMonitorFilterRequest);

        return buildFilteringCondition(MessageMonitorFilterStructMapper.INSTANCE.transformMessageMonitorFilterRequestToMessageMonitorFilterData(messageMonitorFilterRequest));
    }

    /**
     * Creates a filter after three checks, in this order: the name is unused for the agent,
     * SELECTED_ARTIFACTS has at least one artifact, and the agent exists in the organization. The
     * whole call runs in one transaction.
     */
    @Transactional
    public MessageMonitorFilter createMessageMonitorFilter(MessageMonitorFilterRequest createMessageMonitorFilterRequest, String organizationId) {
        log.debug("#createMessageMonitorFilter(MessageMonitorFilterRequest createMessageMonitorFilterRequest, String organizationId): {}, {}",
            createMessageMonitorFilterRequest, organizationId
        );

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setName(createMessageMonitorFilterRequest.getName());
        messageMonitorFilterSearchCriteria.setAgentId(createMessageMonitorFilterRequest.getAgentId());

        // The search matches organization, agent and name, and any hit at all blocks creation.
        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);
        if (CollectionUtils.isNotEmpty(messageMonitorFilters)) {
            throw new ApplicationException(String.format(
                "Message Monitor Filter with name %s already exists for this Agent. The name must be unique", createMessageMonitorFilterRequest.getName()
            ));
        }

        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(createMessageMonitorFilterRequest.getStrategy())
            && CollectionUtils.isEmpty(createMessageMonitorFilterRequest.getArtifacts())) {
            throw new ApplicationException("Strategy SELECTED_ARTIFACTS should have at least one selected artifact");
        }

        Agent agent = agentMapper.getByIdAndOrganizationId(createMessageMonitorFilterRequest.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", createMessageMonitorFilterRequest.getAgentId()));
        }
        // The agent's system id is stored inside the filter's additional data, next to its
        // artifacts and statuses.
        String agentSystemId = agent.getSystemId();

        MessageMonitorFilter messageMonitorFilter = new MessageMonitorFilter();
        fillMessageMonitorFilterFields(createMessageMonitorFilterRequest, agentSystemId, organizationId, messageMonitorFilter);
        messageMonitorFilterMapper.insert(messageMonitorFilter);

        return messageMonitorFilter;
    }

    /**
     * Updates a filter in place. The name must not be used by another filter of the target agent,
     * SELECTED_ARTIFACTS still needs artifacts, and the target agent must exist. User role links
     * are moved before the row is written, all in one transaction.
     */
    @Transactional
    public MessageMonitorFilter updateMessageMonitorFilter(String id, MessageMonitorFilterRequest updateMessageMonitorFilterRequest,
                                                           String organizationId) {
        log.debug("#updateMessageMonitorFilter(MessageMonitorFilterRequest updateMessageMonitorFilterRequest, String organizationId): {}, {}",
            updateMessageMonitorFilterRequest, organizationId
        );

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", id));
        }

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setName(updateMessageMonitorFilterRequest.getName());
        messageMonitorFilterSearchCriteria.setAgentId(updateMessageMonitorFilterRequest.getAgentId());

        List<MessageMonitorFilter> messageMonitorFiltersWithTheSameName = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);
        // Only a single same-name hit is examined. If that hit has this filter's own id, keeping
        // the current name is allowed.
        if (CollectionUtils.size(messageMonitorFiltersWithTheSameName) == 1) {
            MessageMonitorFilter messageMonitorFilterWithTheSameName = messageMonitorFiltersWithTheSameName.get(0);
            if (!messageMonitorFilterWithTheSameName.getId().equals(id)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter with name %s already exists for this Agent. The name must be unique",
                    updateMessageMonitorFilterRequest.getName()
                ));
            }
        }

        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(updateMessageMonitorFilterRequest.getStrategy())
            && CollectionUtils.isEmpty(updateMessageMonitorFilterRequest.getArtifacts())) {
            throw new ApplicationException("Strategy SELECTED_ARTIFACTS should have at least one selected artifact");
        }

        // These values are read before fillMessageMonitorFilterFields overwrites the entity,
        // because the comparison and relinking below need the values from before the change.
        String oldName = messageMonitorFilter.getName();
        String oldMetadataAccessRole = messageMonitorFilter.getMetadataAccessRole();
        String oldFullAccessRole = messageMonitorFilter.getFullAccessRole();
        Agent agent = agentMapper.getByIdAndOrganizationId(updateMessageMonitorFilterRequest.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", updateMessageMonitorFilterRequest.getAgentId()));
        }
        String agentSystemId = agent.getSystemId();

        fillMessageMonitorFilterFields(updateMessageMonitorFilterRequest, agentSystemId, organizationId, messageMonitorFilter);

        // When the name or the metadata role differs from before, users linked to each old role
        // value are relinked to the matching new value. This is done for both the metadata role
        // and the full access role.
        if (!messageMonitorFilter.getName().equals(oldName) || !oldMetadataAccessRole.equals(messageMonitorFilter.getMetadataAccessRole())) {
            userMapper.updateLinkToMessageMonitorFilterRole(oldMetadataAccessRole, messageMonitorFilter.getMetadataAccessRole());
            userMapper.updateLinkToMessageMonitorFilterRole(oldFullAccessRole, messageMonitorFilter.getFullAccessRole());
        }

        messageMonitorFilterMapper.update(messageMonitorFilter);
        return messageMonitorFilter;
    }

    /**
     * Removes the user links for both roles first and then the filter row. Both steps run in one
     * transaction, so a runtime failure rolls back both.
     */
    @Transactional
    public void deleteMessageMonitorFilter(String id, String organizationId) {
        log.debug("#deleteMessageMonitorFilter(String id, String organizationId): {}, {}", id, organizationId);

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", id));
        }

        userMapper.deleteLinkToMessageMonitorFilterRoleByRole(messageMonitorFilter.getMetadataAccessRole());
        userMapper.deleteLinkToMessageMonitorFilterRoleByRole(messageMonitorFilter.getFullAccessRole());

        messageMonitorFilterMapper.deleteById(id);
    }

    /**
     * Combines every artifact the agent's runtime reports with the tracked iFlows of the agent
     * that are not deployed; those extra iFlows are marked NOT_DEPLOYED.
     */
    public List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> getRuntimeArtifacts(String agentId, String organizationId) {
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }

        List<IntegrationContent> integrationContentList = integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContextCreationService.createRequestContext(agent));

        // Tracked objects are limited to the latest, non-deleted iFlow records of this agent. They
        // supply the package technical name that is shown as the component.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(agentId);

        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        // Keyed by iFlow name, so if two tracked objects share a name, the package of the later
        // one wins.
        Map<String, String> iFlowTechnicalNameToPackageTechnicalName = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            iFlowTechnicalNameToPackageTechnicalName.put(trackedObject.getName(), trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
        }

        List<String> deployedIFlowNames = new ArrayList<>();
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorRuntimeArtifacts = new ArrayList<>();

        for (IntegrationContent integrationContent : integrationContentList) {
            MessageMonitorFilter.MessageMonitorRuntimeArtifact runtimeArtifact = new MessageMonitorFilter.MessageMonitorRuntimeArtifact();
            runtimeArtifact.setName(integrationContent.getId());
            // A deployed artifact with no tracked record gets a null component, because the map
            // lookup returns null for it.
            runtimeArtifact.setComponent(iFlowTechnicalNameToPackageTechnicalName.get(integrationContent.getId()));
            runtimeArtifact.setStatus(integrationContent.getStatus());
            messageMonitorRuntimeArtifacts.add(runtimeArtifact);
            deployedIFlowNames.add(integrationContent.getId());
        }

        // This second pass adds only tracked iFlows missing from the runtime list, so an iFlow
        // that is both tracked and deployed is not listed twice.
        for (TrackedObject trackedObject : trackedObjects) {
            if (!deployedIFlowNames.contains(trackedObject.getName())) {
                MessageMonitorFilter.MessageMonitorRuntimeArtifact runtimeArtifact = new MessageMonitorFilter.MessageMonitorRuntimeArtifact();
                runtimeArtifact.setName(trackedObject.getName());
                runtimeArtifact.setComponent(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
                runtimeArtifact.setStatus("NOT_DEPLOYED");
                messageMonitorRuntimeArtifacts.add(runtimeArtifact);
            }
        }

        return messageMonitorRuntimeArtifacts;
    }

    /**
     * Collects logs for export by walking pages from 1 with custom headers expanded, stopping
     * early once everything reported has been read. It writes the page number into the caller's
     * request object, so afterwards the request holds the last page read.
     */
    public List<MessageProcessingLog> getMessageProcessingLogsForExport(
        GetMessageProcessingLogsRequest request,
        String organizationId,
        User user
    ) {
        List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();

        // Integer arithmetic: a limit of 10 gives 10 * 1000 / 500 = 20 pages, so at most 10,000
        // rows. With a reported total of 1,200, pages 1 to 3 are read (500 + 500 + 200) before the
        // sizes match.
        int totalPages = (csvExportMaxRowsInThousands * 1000) / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER;
        for (int i = 1; i <= totalPages; i++) {
            request.setPageNumber(i);
            GetMessageProcessingLogsResponse response = getMessageProcessingLogs(request, organizationId, user, true);
            messageProcessingLogs.addAll(response.getMessageProcessingLogs());
            // Exact equality is the only early stop. If the collected count never equals the
            // reported total, the loop runs on to totalPages.
            if (messageProcessingLogs.size() == response.getTotalMessagesCount()) {
                break;
            }
        }

        return messageProcessingLogs;
    }

    /**
     * Returns one page of logs for a saved filter, after the same organization and visibility
     * checks as the other read methods. When both a custom header name and value are set, it
     * switches to a header query that is re-filtered in memory. Otherwise all request criteria are
     * compiled into one OData filter. The filter's default window is returned in the response in
     * both cases.
     */
    public GetMessageProcessingLogsResponse getMessageProcessingLogs(
        GetMessageProcessingLogsRequest getMessageProcessingLogsRequest,
        String organizationId,
        User user,
        boolean expandCustomHeaders
    ) {
        log.debug(
            "#getMessageProcessingLogs(GetMessageProcessingLogsRequest getMessageProcessingLogsRequest, String organizationId, User user): {}, {}, {}",
            getMessageProcessingLogsRequest, organizationId, user
        );

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterMapper.getByIdAndOrganizationId(
            getMessageProcessingLogsRequest.getMessageMonitorFilterId(), organizationId
        );
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", getMessageProcessingLogsRequest.getMessageMonitorFilterId()));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get Message Processing Logs related to this filter", user.getName()));
        }

        Date defaultToDate = new Date();
        Date defaultFromDate = MessageMonitorFilterPeriod.getDateByValue(messageMonitorFilter.getPeriod(), defaultToDate);

        Date fromDate;
        Date toDate;
        // One date alone is ignored; both request dates must be present to replace the default
        // window.
        if (getMessageProcessingLogsRequest.getFromDate() != null && getMessageProcessingLogsRequest.getToDate() != null) {
            fromDate = getMessageProcessingLogsRequest.getFromDate();
            toDate = getMessageProcessingLogsRequest.getToDate();
        } else {
            fromDate = defaultFromDate;
            toDate = defaultToDate;
        }
        // The agent is loaded by the id stored on the filter, and the filter itself was loaded
        // within organizationId.
        Agent agent = agentMapper.getById(messageMonitorFilter.getAgentId());
        // Page numbers below 1 are treated as 1. For example, page 3 gives skip = 2 * 500 = 1000.
        int pageNumber = Math.max(getMessageProcessingLogsRequest.getPageNumber(), 1);
        int skip = (pageNumber - 1) * MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER;
        MessageMonitorFilterData messageMonitorFilterData = MessageMonitorFilterStructMapper.INSTANCE.transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter);
        Integer totalMessagesCount;
        List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Both header fields must be non-empty. If only one is set, the call takes the ordinary
        // filter branch, which does not use either header field.
        if (StringUtils.isNotEmpty(getMessageProcessingLogsRequest.getCustomHeaderName()) && StringUtils.isNotEmpty(getMessageProcessingLogsRequest.getCustomHeaderValue())) {
            // This query matches custom header entries, so none of the filter's own conditions are
            // in it; they are applied below, log by log.
            String filterParameter = String.format("Name eq '%s' and Value eq '%s'", escapeODataValue(getMessageProcessingLogsRequest.getCustomHeaderName()),
                escapeODataValue(getMessageProcessingLogsRequest.getCustomHeaderValue())
            );
            Pair<List<MessageProcessingLog>, Integer> messageProcessingLogsPair = messageProcessingLogClient.getMessageProcessingLogsByCustomHeader(
                requestContext, MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER, skip, filterParameter
            );

            // The commons-lang3 Pair holds the page of logs on the left and, on the right, the
            // total number of matches the service reports.
            totalMessagesCount = messageProcessingLogsPair.getRight();
            List<MessageProcessingLog> messageProcessingLogsByCustomHeader = messageProcessingLogsPair.getLeft();

            // Logs that fail the filter's rules or the request criteria are dropped, and each drop
            // lowers the total by one. Only the fetched page is checked, so the total reflects
            // only the rejections seen on this page.
            for (MessageProcessingLog messageProcessingLog : messageProcessingLogsByCustomHeader) {
                if (checkIfMessageProcessingLogSatisfyFilter(messageProcessingLog, messageMonitorFilterData, getMessageProcessingLogsRequest, fromDate, toDate)) {
                    messageProcessingLogs.add(messageProcessingLog);
                } else {
                    totalMessagesCount--;
                }
            }

            // Results of the header query are read again by GUID with headers expanded. The filter
            // branch instead asks the client to expand headers in the same call.
            if (expandCustomHeaders) {
                messageProcessingLogs = getMessageProcessingLogsWithCustomHeaders(messageProcessingLogs, requestContext);
            }

        } else {
            // Every request criterion goes into the OData string here. buildMainPartOfFilter
            // throws when a request value conflicts with the filter's sender, receiver, custom
            // status or artifact list.
            String filterParameter = buildFilterParameter(
                messageMonitorFilterData,
                fromDate,
                toDate,
                getMessageProcessingLogsRequest.getIflowNames(),
                getMessageProcessingLogsRequest.getStatuses(),
                getMessageProcessingLogsRequest.getCorrelationId(),
                getMessageProcessingLogsRequest.getSender(),
                getMessageProcessingLogsRequest.getReceiver(),
                getMessageProcessingLogsRequest.getCustomStatus(),
                getMessageProcessingLogsRequest.getMessageGuid(),
                getMessageProcessingLogsRequest.getApplicationMessageId(),
                getMessageProcessingLogsRequest.getApplicationMessageType()
            );

            Pair<List<MessageProcessingLog>, Integer> messageProcessingLogsPair = messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContext, MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER, skip, filterParameter, expandCustomHeaders
            );

            messageProcessingLogs = messageProcessingLogsPair.getLeft();
            totalMessagesCount = messageProcessingLogsPair.getRight();
        }

        GetMessageProcessingLogsResponse getMessageProcessingLogsResponse = new GetMessageProcessingLogsResponse();
        getMessageProcessingLogsResponse.setMessageProcessingLogs(messageProcessingLogs);
        getMessageProcessingLogsResponse.setTotalMessagesCount(totalMessagesCount);
        getMessageProcessingLogsResponse.setCurrentPageNumber(pageNumber);
        // Ceiling division: 1000 logs give 2 pages, 1001 give 1000 / 500 + 1 = 3, and 0 give 0.
        if (getMessageProcessingLogsResponse.getTotalMessagesCount() % MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER == 0) {
            getMessageProcessingLogsResponse.setTotalPagesCount(getMessageProcessingLogsResponse.getTotalMessagesCount() / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER);
        } else {
            getMessageProcessingLogsResponse.setTotalPagesCount(getMessageProcessingLogsResponse.getTotalMessagesCount() / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER + 1);
        }
        getMessageProcessingLogsResponse.setDefaultFromDate(defaultFromDate);
        getMessageProcessingLogsResponse.setDefaultToDate(defaultToDate);

        return getMessageProcessingLogsResponse;
    }

    /**
     * Returns both roles of every filter in the organization: the metadata role and then the full
     * access role, for each filter. Duplicates are not removed.
     */
    public List<String> getAllMessageMonitorFilterRoles(String organizationId) {
        log.debug("#getAllMessageMonitorFilterRoles(String organizationId): {}", organizationId);

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);
        List<String> messageMonitorFilterRoles = new ArrayList<>();
        for (MessageMonitorFilter messageMonitorFilter : messageMonitorFilters) {
            messageMonitorFilterRoles.add(messageMonitorFilter.getMetadataAccessRole());
            messageMonitorFilterRoles.add(messageMonitorFilter.getFullAccessRole());
        }
        return messageMonitorFilterRoles;
    }

    /**
     * Returns details of one message of a filter: payload entries, GUID, correlation id, error
     * text, custom headers and a logs link. Seeing the filter needs either of its roles. Payload
     * entries need the full access role or an admin or configurator role; without them the list is
     * empty and no error is raised.
     */
    public GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinks(String id, String messageGuid,
                                                                                 String organizationId, User user) {
        log.debug("#getAttachmentsMetadataAndLinks(String id, String messageGuid, String organizationId, User user): {}, {}, {}, {}",
            id, messageGuid, organizationId, user
        );

        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", id));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        Agent agent = agentMapper.getById(messageMonitorFilter.getAgentId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The message must be one the filter shows, in any period the user may choose.
        MessageProcessingLog messageProcessingLog = messageProcessingLogClient.getMessageProcessingLogByGuid(requestContext, messageGuid);
        // With an empty request and the widest Date range, only the filter's stored artifacts,
        // sender, receiver, custom status and statuses decide whether the message belongs. A log
        // the client does not find is rejected too.
        if (messageProcessingLog == null || !checkIfMessageProcessingLogSatisfyFilter(messageProcessingLog,
            MessageMonitorFilterStructMapper.INSTANCE.transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter),
            new GetMessageProcessingLogsRequest(), new Date(0), new Date(Long.MAX_VALUE))) {
            throw new ApplicationException(String.format("Message %s doesn't belong to Message Monitor Filter %s", messageGuid, messageMonitorFilter.getName()));
        }

        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse = new GetAttachmentsMetadataAndLinksResponse();

        // Unlike isUserAllowedToGetMessageMonitorFilter, the metadata role alone is not enough
        // here.
        if (user.hasUserRole(UserRole.IRT_ADMIN.getName())
            || user.hasUserRole(UserRole.IRT_CONFIGURATOR.getName())
            || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole())) {
            // Entries come from three sources, in this order: attachments, message store entries,
            // then data store entries for the same message GUID.
            List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
            additionalPayloadEntries.addAll(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageGuid));
            additionalPayloadEntries.addAll(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageGuid));
            additionalPayloadEntries.addAll(dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageGuid));

            getAttachmentsMetadataAndLinksResponse.setAdditionalPayloadEntries(additionalPayloadEntries);
        } else {
            log.debug("User {} is not allowed to get attachments of {} Message Monitor Filter", user.getName(), messageMonitorFilter.getName());
            getAttachmentsMetadataAndLinksResponse.setAdditionalPayloadEntries(new ArrayList<>());
        }

        // Everything below is extra detail. Any exception is logged as a warning, and the response
        // is returned with whatever fields were set before the failure.
        try {
            getAttachmentsMetadataAndLinksResponse.setMessageGuid(messageProcessingLog.getMessageGuid());
            getAttachmentsMetadataAndLinksResponse.setCorrelationId(messageProcessingLog.getCorrelationId());
            // Error text is fetched only for logs with status FAILED or ABANDONED, which costs one
            // more remote call.
            if ("FAILED".equals(messageProcessingLog.getStatus()) || "ABANDONED".equals(messageProcessingLog.getStatus())) {
                String errorInformationValue = messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLog.getMessageGuid());
                getAttachmentsMetadataAndLinksResponse.setErrorMessage(errorInformationValue);
            }

            List<CustomHeaderProperty> customHeaders = messageProcessingLogClient.getCustomHeaderProperties(requestContext, messageGuid);
            getAttachmentsMetadataAndLinksResponse.setCustomHeaderProperties(customHeaders);

            List<MessageProcessingLogRun> runsMetadata = messageProcessingLogClient.getRunsMetadata(requestContext, messageGuid);
            // With no runs there is no logs link, and the response is returned early with the
            // custom headers already set.
            if (CollectionUtils.isEmpty(runsMetadata)) {
                return getAttachmentsMetadataAndLinksResponse;
            }

            // Only the first run returned is used, and a link is built only when its log level is
            // DEBUG or TRACE.
            MessageProcessingLogRun messageProcessingLogRun = runsMetadata.get(0);
            if (messageProcessingLogRun.getLogLevel().equals("DEBUG") || messageProcessingLogRun.getLogLevel().equals("TRACE")) {
                IntegrationContent runtimeArtifact = integrationContentClient
                    .getIntegrationRuntimeArtifactByName(requestContext, messageProcessingLog.getIntegrationFlowName());

                String logsLink = buildLogsLink(agent, messageGuid, messageProcessingLog, messageProcessingLogRun, runtimeArtifact);
                getAttachmentsMetadataAndLinksResponse.setLogsLink(logsLink);
            }
        } catch (Exception ex) {
            log.warn(String.format("Cannot add additional information for messageProcessingLog %s", messageGuid), ex);
        }

        return getAttachmentsMetadataAndLinksResponse;
    }

    /**
     * Downloads one payload for an agent of the organization, choosing the client call by payload
     * type.
     */
    public byte[] getAttachment(DownloadAttachmentRequest downloadAttachmentRequest, String agentId, String organizationId) {
        log.debug("#getAttachment(DownloadAttachmentRequest downloadAttachmentRequest, String agentId, String organizationId): {}, {}, {}",
            downloadAttachmentRequest, agentId, organizationId
        );

        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        byte[] payload = null;

        // A payload type not handled by one of the three cases leaves payload null.
        switch (downloadAttachmentRequest.getPayloadType()) {
            case PERSISTED_MESSAGE: {
                payload = messageProcessingLogClient.getPersistedAttachment(requestContext, downloadAttachmentRequest.getAttachmentId());
                break;
            }
            case MPL_ATTACHMENT: {
                payload = messageProcessingLogClient.getAttachment(requestContext, downloadAttachmentRequest.getAttachmentId());
                break;
            }
            case DATA_STORE_ENTRY: {
                DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(
                    requestContext, downloadAttachmentRequest.getAttachmentId(), downloadAttachmentRequest.getAttachmentName(),
                    downloadAttachmentRequest.getIntegrationFlow(), downloadAttachmentRequest.getDataStoreEntryType()
                );
                // Only the full archive of the data store entry is returned; the other parts of
                // DataStoreEntryPayload are not used here.
                payload = dataStoreEntryPayload.getFullArchive();
                break;
            }
        }

        return payload;
    }

    /**
     * Reads the given logs again by their GUIDs with custom headers expanded. Empty input returns
     * an empty list without a remote call. Duplicate GUIDs collapse in the set, and the order of
     * the result is whatever the client returns.
     */
    private List<MessageProcessingLog> getMessageProcessingLogsWithCustomHeaders(List<MessageProcessingLog> messageProcessingLogs,
                                                                                 RequestContext requestContext) {
        List<MessageProcessingLog> messageProcessingLogsWithCustomHeaders = new ArrayList<>();
        if (messageProcessingLogs.isEmpty()) {
            return messageProcessingLogsWithCustomHeaders;
        }

        Set<String> messageGuids = messageProcessingLogs.stream().map(message -> message.getMessageGuid()).collect(Collectors.toSet());
        messageProcessingLogsWithCustomHeaders = messageProcessingLogClient.getMessageProcessingLogsByMessageGuids(requestContext, messageGuids, true);
        return messageProcessingLogsWithCustomHeaders;
    }

    /**
     * Builds a readable condition for display from the filter's own values only, with no dates and
     * no request values.
     */
    private String buildFilteringCondition(MessageMonitorFilterData messageMonitorFilterData) {
        String filterParameter = buildMainPartOfFilter(messageMonitorFilterData,
            messageMonitorFilterData.getSender(),
            messageMonitorFilterData.getReceiver(),
            messageMonitorFilterData.getCustomStatus()
        );
        // drop the leading "and " left over from the main part of the filter
        filterParameter = filterParameter.trim();
        if (filterParameter.startsWith("and ")) {
            // For example, " and Status eq 'S1'" is trimmed to "and Status eq 'S1'" and then
            // becomes "Status eq 'S1'". A string without that prefix, or an empty one, is returned
            // as trimmed.
            filterParameter = filterParameter.replaceFirst("and ", "");
        }
        return filterParameter;
    }

    /**
     * Copies request values onto the entity and rebuilds its additional data from scratch.
     * Artifacts and statuses are replaced by the request's values, null included. The access roles
     * are not set here.
     */
    private void fillMessageMonitorFilterFields(MessageMonitorFilterRequest messageMonitorFilterRequest, String agentSystemId,
                                                String organizationId, MessageMonitorFilter messageMonitorFilter) {
        messageMonitorFilter.setAgentId(messageMonitorFilterRequest.getAgentId());
        messageMonitorFilter.setName(messageMonitorFilterRequest.getName());
        messageMonitorFilter.setPeriod(messageMonitorFilterRequest.getPeriod());
        messageMonitorFilter.setStrategy(messageMonitorFilterRequest.getStrategy());
        messageMonitorFilter.setSender(messageMonitorFilterRequest.getSender());
        messageMonitorFilter.setReceiver(messageMonitorFilterRequest.getReceiver());
        messageMonitorFilter.setCustomStatus(messageMonitorFilterRequest.getCustomStatus());
        messageMonitorFilter.setOrganizationId(organizationId);

        MessageMonitorFilter.AdditionalData deserializedAdditionalData = new MessageMonitorFilter.AdditionalData();
        deserializedAdditionalData.setArtifacts(messageMonitorFilterRequest.getArtifacts());
        deserializedAdditionalData.setAgentSystemId(agentSystemId);
        deserializedAdditionalData.setStatuses(messageMonitorFilterRequest.getStatuses());

        // serializeAdditionalData runs after setDeserializedAdditionalData so that the serialized
        // form matches the object just built.
        messageMonitorFilter.setDeserializedAdditionalData(deserializedAdditionalData);
        messageMonitorFilter.serializeAdditionalData();
    }

    /**
     * Short form used for counts, in which iFlow names, statuses, correlation id, GUID,
     * application message id and application message type are all null.
     */
    private String buildFilterParameter(MessageMonitorFilterData messageMonitorFilterData,
                                        Date fromDate,
                                        Date toDate,
                                        String sender,
                                        String receiver,
                                        String customStatus) {
        return buildFilterParameter(
            messageMonitorFilterData,
            fromDate,
            toDate,
            null,
            null,
            null,
            sender,
            receiver,
            customStatus,
            null,
            null,
            null
        );
    }

    /**
     * Joins the date clause with the main clauses. Each main clause already starts with " and ",
     * so no separator is added. Example: "LogEnd ge datetime'F' and LogStart le datetime'T' and
     * Sender eq 'S'".
     */
    private String buildFilterParameter(MessageMonitorFilterData messageMonitorFilterData,
                                        Date fromDate,
                                        Date toDate,
                                        List<String> iFlowNames,
                                        List<MessageMonitorFilterStatus> statuses,
                                        String correlationId,
                                        String sender,
                                        String receiver,
                                        String customStatus,
                                        String messageGuid,
                                        String applicationMessageId,
                                        String applicationMessageType) {
        String datePartOfFilter = buildDatePartOfFilter(fromDate, toDate);
        String mainPartOfFilter = buildMainPartOfFilter(
            messageMonitorFilterData, iFlowNames, statuses, correlationId, sender, receiver, customStatus, messageGuid,
            applicationMessageId, applicationMessageType
        );

        return String.format("%s%s", datePartOfFilter, mainPartOfFilter);
    }

    /**
     * Matches every log whose run overlaps the window, not only logs that lie fully inside it: a
     * log is included if it ends at or after fromDate and starts at or before toDate.
     */
    private String buildDatePartOfFilter(Date fromDate, Date toDate) {
        StringBuilder filterBuilder = new StringBuilder();
        // Both dates are written in GMT without milliseconds or a zone suffix, so sub-second parts
        // of the window are cut off.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"));
        String toDateFormatted = dateFormat.format(toDate);
        String fromDateFormatted = dateFormat.format(fromDate);

        filterBuilder.append(
            String.format(
                "LogEnd ge datetime'%s' and LogStart le datetime'%s'",
                fromDateFormatted,
                toDateFormatted
            )
        );

        return filterBuilder.toString();
    }

    /**
     * Used for the display condition: only sender, receiver and custom status are passed, and the
     * other request values are null.
     */
    private String buildMainPartOfFilter(MessageMonitorFilterData messageMonitorFilterData,
                                         String sender,
                                         String receiver,
                                         String customStatus) {
        return buildMainPartOfFilter(messageMonitorFilterData, null, null, null, sender, receiver, customStatus, null, null, null);
    }

    /**
     * Appends clauses that each start with " and ", in a fixed order: statuses, artifacts,
     * correlation id, sender, receiver, custom status, GUID, application message id and
     * application message type. An empty result means no restriction beyond the dates.
     */
    private String buildMainPartOfFilter(MessageMonitorFilterData messageMonitorFilterData,
                                         List<String> iFlowNames,
                                         List<MessageMonitorFilterStatus> statuses,
                                         String correlationId,
                                         String sender,
                                         String receiver,
                                         String customStatus,
                                         String messageGuid,
                                         String applicationMessageId,
                                         String applicationMessageType) {
        StringBuilder filterBuilder = new StringBuilder();
        // The resolved statuses can be null, which gives no status clause, or a list. An empty
        // list also gives no clause, because buildStatusesString returns "" for it.
        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = defineMessageMonitorFilterStatuses(
            statuses, messageMonitorFilterData.getStatuses()
        );
        if (resolvedMessageMonitorFilterStatuses != null) {
            filterBuilder.append(buildStatusesString(resolvedMessageMonitorFilterStatuses));
        }
        // Four strategy cases. SELECTED_ARTIFACTS with no requested names uses the filter's
        // artifacts. ALL_ARTIFACTS with requested names uses those names. SELECTED_ARTIFACTS with
        // requested names requires them to be a subset of the filter's artifacts and throws
        // otherwise. ALL_ARTIFACTS with no requested names adds no artifact clause, and neither
        // does a null strategy.
        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isEmpty(iFlowNames)) {
            addIntegrationArtifactNamesToTheFilterBuilder(
                Utils.getValuesList(messageMonitorFilterData.getArtifacts(), MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName),
                filterBuilder
            );
        } else if (MessageMonitorFilterStrategy.ALL_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isNotEmpty(iFlowNames)) {
            addIntegrationArtifactNamesToTheFilterBuilder(iFlowNames, filterBuilder);
        } else if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isNotEmpty(iFlowNames)) {
            List<String> messageMonitorFilterArtifactNames = Utils.getValuesList(
                messageMonitorFilterData.getArtifacts(), MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName
            );
            if (!messageMonitorFilterArtifactNames.containsAll(iFlowNames)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with some of the IFlows from the list: %s",
                    messageMonitorFilterData.getName(), iFlowNames.toString()
                ));
            }
            addIntegrationArtifactNamesToTheFilterBuilder(iFlowNames, filterBuilder);
        }
        // Correlation id, GUID and the application message fields are taken only from the
        // arguments, with no counterpart on the filter.
        if (StringUtils.isNotBlank(correlationId)) {
            filterBuilder.append(String.format(" and CorrelationId eq '%s'", escapeODataValue(correlationId)));
        }
        // When both the filter and the argument name a sender, they must be equal or the call
        // throws; a sender argument alone is added as given. A sender stored only on the filter
        // adds no clause, so it narrows the query only when a caller passes it as the argument, as
        // the count path does.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getSender()) && StringUtils.isNotBlank(sender)) {
            if (!messageMonitorFilterData.getSender().equals(sender)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with sender %s",
                    messageMonitorFilterData.getName(), sender
                ));
            }
            filterBuilder.append(String.format(" and Sender eq '%s'", escapeODataValue(sender)));
        } else if (StringUtils.isNotBlank(sender)) {
            filterBuilder.append(String.format(" and Sender eq '%s'", escapeODataValue(sender)));
        }
        // Receiver follows the same rule as sender: the values must be equal when both are given,
        // an argument alone is added, and a filter value alone adds nothing.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getReceiver()) && StringUtils.isNotBlank(receiver)) {
            if (!messageMonitorFilterData.getReceiver().equals(receiver)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with receiver %s",
                    messageMonitorFilterData.getName(), receiver
                ));
            }
            filterBuilder.append(String.format(" and Receiver eq '%s'", escapeODataValue(receiver)));
        } else if (StringUtils.isNotBlank(receiver)) {
            filterBuilder.append(String.format(" and Receiver eq '%s'", escapeODataValue(receiver)));
        }
        // Custom status follows the same rule: the values must be equal when both are given, an
        // argument alone is added, and a filter value alone adds nothing.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getCustomStatus()) && StringUtils.isNotBlank(customStatus)) {
            if (!messageMonitorFilterData.getCustomStatus().equals(customStatus)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with custom status %s",
                    messageMonitorFilterData.getName(), customStatus
                ));
            }
            filterBuilder.append(String.format(" and CustomStatus eq '%s'", escapeODataValue(customStatus)));
        } else if (StringUtils.isNotBlank(customStatus)) {
            filterBuilder.append(String.format(" and CustomStatus eq '%s'", escapeODataValue(customStatus)));
        }
        if (StringUtils.isNotBlank(messageGuid)) {
            filterBuilder.append(String.format(" and MessageGuid eq '%s'", escapeODataValue(messageGuid)));
        }
        if (StringUtils.isNotBlank(applicationMessageId)) {
            filterBuilder.append(String.format(" and ApplicationMessageId eq '%s'", escapeODataValue(applicationMessageId)));
        }
        if (StringUtils.isNotBlank(applicationMessageType)) {
            filterBuilder.append(String.format(" and ApplicationMessageType eq '%s'", escapeODataValue(applicationMessageType)));
        }
        return filterBuilder.toString();
    }

    // single quotes are doubled so that the value stays a literal inside the OData filter
    private String escapeODataValue(String value) {
        // Example: it's becomes it''s. A null value stays null, as StringUtils.replace returns
        // null for null input.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Combines the requested statuses with the filter's stored ones and returns null when no
     * status clause is needed. Trace with four supported statuses and a filter storing {A, B}: no
     * request gives an empty intersection and 2 ≠ 4, so [A, B]; a request for {B, C} gives [B].
     * With all four stored and no request, the intersection is empty and 0 ≠ 4, so an empty list.
     * Requested statuses outside the stored set are dropped, so a request cannot widen the filter.
     */
    private List<MessageMonitorFilterStatus> defineMessageMonitorFilterStatuses(
        List<MessageMonitorFilterStatus> statuses, List<MessageMonitorFilterStatus> messageMonitorFilterStatuses
    ) {
        Set<MessageMonitorFilterStatus> statusesIntersection = SetUtils.intersection(
            new HashSet<>(messageMonitorFilterStatuses),
            new HashSet<>(ListUtils.defaultIfNull(statuses, new LinkedList<>()))
        );
        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = null;
        if (statusesIntersection.isEmpty() && messageMonitorFilterStatuses.size() != MessageMonitorFilterStatus.supportedStatuses().size()) {
            resolvedMessageMonitorFilterStatuses = messageMonitorFilterStatuses;
        } else if (statusesIntersection.size() != MessageMonitorFilterStatus.supportedStatuses().size()) {
            // The list is built from a HashSet, so the order of statuses in the clause is not
            // fixed.
            resolvedMessageMonitorFilterStatuses = new ArrayList<>(statusesIntersection);
        }
        return resolvedMessageMonitorFilterStatuses;
    }

    /**
     * Expects a non-empty list, because the closing parenthesis replaces the last " or " written.
     * Names A and B give " and (IntegrationArtifact/Id eq 'A' or IntegrationArtifact/Id eq 'B')".
     */
    private void addIntegrationArtifactNamesToTheFilterBuilder(List<String> integrationArtifactNames, StringBuilder filterBuilder) {
        filterBuilder.append(" and (");
        for (String iFlowNameIntegrationArtifactName : integrationArtifactNames) {
            filterBuilder.append(String.format("IntegrationArtifact/Id eq '%s' or ",
                escapeODataValue(iFlowNameIntegrationArtifactName)
            ));
        }
        int lastOrIndex = filterBuilder.lastIndexOf(" or ");
        filterBuilder.replace(lastOrIndex, lastOrIndex + 4, ")");
    }

    /**
     * Renders the statuses through their toString values. One status gives " and Status eq 'S1'".
     * Three give " and (Status eq 'S1' or Status eq 'S2' or Status eq 'S3')", where the
     * parentheses stop the or group from binding with the surrounding and clauses.
     */
    private String buildStatusesString(List<MessageMonitorFilterStatus> messageMonitorFilterStatuses) {
        StringBuilder stringBuilder = new StringBuilder();
        if (messageMonitorFilterStatuses.size() == 0) {
            return "";
        }
        if (messageMonitorFilterStatuses.size() == 1) {
            stringBuilder.append(String.format(
                " and Status eq '%s'",
                messageMonitorFilterStatuses.get(0)
            ));
        } else {
            stringBuilder.append(String.format(
                " and (Status eq '%s' or",
                messageMonitorFilterStatuses.get(0)
            ));
            // The loop covers only the middle elements. The first and last are written outside it
            // to place the opening parenthesis, the closing parenthesis and the "or" between them.
            for (int ind = 1; ind < messageMonitorFilterStatuses.size() - 1; ind++) {
                stringBuilder.append(String.format(
                    " Status eq '%s' or",
                    messageMonitorFilterStatuses.get(ind)
                ));
            }
            stringBuilder.append(String.format(
                " Status eq '%s')",
                messageMonitorFilterStatuses.get(messageMonitorFilterStatuses.size() - 1)
            ));
        }
        return stringBuilder.toString();
    }

    /**
     * In-memory counterpart of the OData filter, used where the remote query did not apply the
     * filter's rules. The checks run in this order: dates, request iFlow names, filter artifacts,
     * filter sender, receiver and custom status, resolved statuses, then request correlation id,
     * sender, receiver, GUID and application message id. The first mismatch returns false.
     */
    private boolean checkIfMessageProcessingLogSatisfyFilter(
        MessageProcessingLog messageProcessingLog,
        MessageMonitorFilterData messageMonitorFilterData,
        GetMessageProcessingLogsRequest request,
        Date fromDate, Date toDate
    ) {
        // The comparisons are strict, so a log ending exactly at fromDate or starting exactly at
        // toDate still counts as inside, the same as the ge and le in buildDatePartOfFilter.
        if (messageProcessingLog.getLogEnd().before(fromDate)) {
            return false;
        }
        if (messageProcessingLog.getLogStart().after(toDate)) {
            return false;
        }

        // Requested iFlow names are checked before the filter's artifact list, and a log must pass
        // both checks.
        if (CollectionUtils.isNotEmpty(request.getIflowNames())
            && !request.getIflowNames().contains(messageProcessingLog.getIntegrationFlowName())) {
            return false;
        }

        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy())
            && !Utils.getValuesList(messageMonitorFilterData.getArtifacts(), MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName)
                .contains(messageProcessingLog.getIntegrationFlowName())) {
            return false;
        }

        if (StringUtils.isNotEmpty(messageMonitorFilterData.getSender())
            && !messageMonitorFilterData.getSender().equals(messageProcessingLog.getSender())) {
            return false;
        }

        if (StringUtils.isNotEmpty(messageMonitorFilterData.getReceiver())
            && !messageMonitorFilterData.getReceiver().equals(messageProcessingLog.getReceiver())) {
            return false;
        }

        if (StringUtils.isNotEmpty(messageMonitorFilterData.getCustomStatus())
            && !messageMonitorFilterData.getCustomStatus().equals(messageProcessingLog.getCustomStatus())) {
            return false;
        }

        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = defineMessageMonitorFilterStatuses(
            request.getStatuses(), messageMonitorFilterData.getStatuses()
        );
        // A null or empty resolved list puts no limit on status. Otherwise the log's status string
        // must equal the toString value of one resolved status.
        if (CollectionUtils.isNotEmpty(resolvedMessageMonitorFilterStatuses)) {
            List<String> resolvedMessageMonitorFilterStatusStringValues = Utils.getValuesList(resolvedMessageMonitorFilterStatuses, Enum::toString);
            if (!resolvedMessageMonitorFilterStatusStringValues.contains(messageProcessingLog.getStatus())) {
                return false;
            }
        }

        if (StringUtils.isNotEmpty(request.getCorrelationId())
            && !request.getCorrelationId().equals(messageProcessingLog.getCorrelationId())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getSender()) && !request.getSender().equals(messageProcessingLog.getSender())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getReceiver()) && !request.getReceiver().equals(messageProcessingLog.getReceiver())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getMessageGuid()) && !request.getMessageGuid().equals(messageProcessingLog.getMessageGuid())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getApplicationMessageId()) && !request.getApplicationMessageId().equals(messageProcessingLog.getApplicationMessageId())) {
            return false;
        }

        return true;
    }

    /**
     * Builds a link into the agent's monitoring UI from the agent URL, its prefix and a fixed
     * path, then appends a JSON object of run details as plain text. The dates inside use the
     * pattern MMMM dd, yyyy, HH:mm:ss with US month names, in the JVM default time zone.
     */
    private String buildLogsLink(Agent agent, String messageGuid, MessageProcessingLog messageProcessingLog,
                                 MessageProcessingLogRun messageProcessingLogRun,
                                 IntegrationContent runtimeArtifact) {
        StringBuilder logsLinkBuilder = new StringBuilder(agent.getUrl());
        logsLinkBuilder.append(agent.getItspacesPrefix()).append("/shell/monitoring/MessageProcessingRun/");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("messageProcessingLog", messageGuid);
        jsonObject.put("ArtifactType", runtimeArtifact.getType());
        jsonObject.put("IFlow", messageProcessingLog.getIntegrationFlowName());
        jsonObject.put("RunId", messageProcessingLogRun.getId());
        jsonObject.put("LogLevel", messageProcessingLogRun.getLogLevel());
        jsonObject.put("Status", messageProcessingLogRun.getOverallState());
        FastDateFormat dateFormat = FastDateFormat.getInstance("MMMM dd, yyyy, HH:mm:ss", Locale.US);
        jsonObject.put("LogStart", dateFormat.format(messageProcessingLogRun.getRunStart()));
        jsonObject.put("LogEnd", dateFormat.format(messageProcessingLogRun.getRunStop()));
        jsonObject.put("DeployedOn", dateFormat.format(runtimeArtifact.getDeployedOn()));

        logsLinkBuilder.append(jsonObject.toString());

        return logsLinkBuilder.toString();
    }

    /**
     * Admin and configurator roles see every filter. Other users need either the metadata role or
     * the full access role of that filter, so full access also gives metadata access.
     */
    private boolean isUserAllowedToGetMessageMonitorFilter(User user, MessageMonitorFilter messageMonitorFilter) {
        return user.hasUserRole(UserRole.IRT_ADMIN.getName())
            || user.hasUserRole(UserRole.IRT_CONFIGURATOR.getName())
            || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getMetadataAccessRole())
            || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());
    }

}
