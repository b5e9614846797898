/*
 * Query filter for monitored messages that holds per-column text criteria, an agent id and a date
 * range on top of the organization, paging and sorting that AbstractFilter holds. wrapParams
 * rewrites the text criteria in place and derives postProcessingStatuses from
 * postProcessingStatusStr. eraseRedundantSortsAndAddDefaultSortsIfNecessary narrows the inherited
 * sortEntities to the columns allowed for one platform and adds a REGISTRATION_DATE descending
 * sort when none was asked for. The two static column lists are shared by the sorting logic and
 * getPossibleColumnNames.
 */
package com.garravan.irt.monitoring.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.AbstractFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class MonitoredMessageFilter extends AbstractFilter {

    private static final Logger LOG = LoggerFactory.getLogger(MonitoredMessageFilter.class);

    /**
     * Columns a sort may name when the platform is PRO; a sort on any other column is dropped.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM = Arrays.asList(
        "REGISTRATION_DATE",
        "POST_PROCESSING_STATUS",
        "START_TIME",
        "END_TIME",
        "INTEGRATION_OBJECT_TITLE",
        "SCENARIO_ID",
        "STATUS",
        "SENDER_PARTY",
        "SENDER_COMPONENT",
        "INTERFACE_NAME",
        "INTERFACE_NAMESPACE",
        "RECEIVER_PARTY",
        "RECEIVER_COMPONENT",
        "MESSAGE_ID"
    );

    /**
     * Columns a sort may name when the platform is CPI; five names also appear in the PRO list,
     * REGISTRATION_DATE among them.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM = Arrays.asList(
        "REGISTRATION_DATE",
        "POST_PROCESSING_STATUS",
        "INTEGRATION_OBJECT_TITLE",
        "STATUS",
        "CUSTOM_STATUS",
        "MESSAGE_ID",
        "LOG_LEVEL",
        "LOG_START",
        "LOG_END",
        "APPLICATION_MESSAGE_ID",
        "APPLICATION_MESSAGE_TYPE",
        "SENDER",
        "RECEIVER",
        "CUSTOM_HEADERS"
    );

    /**
     * Raw status text, read only by wrapParams to fill postProcessingStatuses.
     */
    private String postProcessingStatusStr;
    private String integrationObjectTitle;
    private String scenarioId;
    private String status;
    private String customStatus;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
    private String messageId;
    private String logLevel;
    private String applicationMessageId;
    private String applicationMessageType;
    private String sender;
    private String receiver;
    private String customHeaders;

    /**
     * agentId and the two dates are not touched by wrapParams and keep the values that were set.
     */
    private String agentId;

    private Date fromDate;
    private Date toDate;

    /**
     * Stays null until wrapParams runs, since neither constructor sets it.
     */
    private List<PostProcessingStatus> postProcessingStatuses;

    public MonitoredMessageFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Only copies arguments; none of the criteria are wrapped here, so wrapParams still has to be
     * called to get the converted values.
     */
    public MonitoredMessageFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String postProcessingStatusStr,
        String integrationObjectTitle,
        String scenarioId,
        String status,
        String customStatus,
        String senderParty,
        String senderComponent,
        String interfaceName,
        String interfaceNamespace,
        String receiverParty,
        String receiverComponent,
        String messageId,
        String logLevel,
        String applicationMessageId,
        String applicationMessageType,
        String sender,
        String receiver,
        String customHeaders,
        String agentId,
        Date fromDate,
        Date toDate
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.postProcessingStatusStr = postProcessingStatusStr;
        this.integrationObjectTitle = integrationObjectTitle;
        this.scenarioId = scenarioId;
        this.status = status;
        this.customStatus = customStatus;
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
        this.messageId = messageId;
        this.logLevel = logLevel;
        this.applicationMessageId = applicationMessageId;
        this.applicationMessageType = applicationMessageType;
        this.sender = sender;
        this.receiver = receiver;
        this.customHeaders = customHeaders;
        this.agentId = agentId;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Each text criterion is replaced by the inherited helper's result, so after this call those
     * fields no longer hold the raw input.
     */
    public void wrapParams() {
        postProcessingStatuses = PostProcessingStatus.convertFromPartOfName(postProcessingStatusStr);

        integrationObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(integrationObjectTitle);
        scenarioId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(scenarioId);
        status = wrapParamForLikeStatementIfNeedsWithIgnoringNull(status);
        customStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(customStatus);
        senderParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderParty);
        senderComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderComponent);
        interfaceName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementIfNeedsWithIgnoringNull(interfaceNamespace);
        receiverParty = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverParty);
        receiverComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverComponent);
        messageId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(messageId);
        logLevel = wrapParamForLikeStatementIfNeedsWithIgnoringNull(logLevel);
        applicationMessageId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(applicationMessageId);
        applicationMessageType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(applicationMessageType);
        sender = wrapParamForLikeStatementIfNeedsWithIgnoringNull(sender);
        this.receiver = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiver);
        this.customHeaders = wrapParamForLikeStatementIfNeedsWithIgnoringNull(customHeaders);
    }

    /**
     * collate with two arguments merges by natural String order and keeps duplicates, so the
     * result has all 28 entries (14 + 14), with the five shared names each listed twice.
     */
    public List<String> getPossibleColumnNames() {
        return CollectionUtils.collate(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM, POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
    }

    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform platform) {
        // Keyed by column name and built from the caller's sorts before filtering;
        // REGISTRATION_DATE is in both platform lists, so a caller's sort on it always survives
        // filtering and the check below gives the same answer either way.
        Map<String, SortEntity> filteredSortEntitiesMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        List<SortEntity> filteredSortEntities;
        if (Platform.PRO.equals(platform)) {
            filteredSortEntities = filterSortEntities(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM);
        } else if (Platform.CPI.equals(platform)) {
            filteredSortEntities = filterSortEntities(POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
        } else {
            // Platform.PRO.equals(null) is false, so a null platform also ends up here.
            throw new ApplicationDaoException("Unexpected Agent Platform type: " + platform);
        }
        // Example on PRO: sorts [STATUS asc, LOG_LEVEL desc] become [STATUS asc], then
        // REGISTRATION_DATE DESC is appended, giving [STATUS asc, REGISTRATION_DATE DESC]; the
        // default goes after the caller's sorts.
        if (!filteredSortEntitiesMap.containsKey("REGISTRATION_DATE")) {
            filteredSortEntities.add(new SortEntity("REGISTRATION_DATE", SortEntity.SortDirection.DESC));
        }
        // Replaces the inherited list with a new list; the caller's original list object is not
        // modified.
        this.sortEntities = filteredSortEntities;
    }

    /**
     * Receives either platform list; keeps each allowed SortEntity unchanged and in the caller's
     * order, and returns a new modifiable list so a default sort can be appended.
     */
    private List<SortEntity> filterSortEntities(List<String> possibleColumnNamesForProSystem) {
        List<SortEntity> filteredSortEntities = new ArrayList<>();
        for (SortEntity sortEntity : sortEntities) {
            if (possibleColumnNamesForProSystem.contains(sortEntity.getColumnName())) {
                filteredSortEntities.add(sortEntity);
            }
        }
        return filteredSortEntities;
    }

}
