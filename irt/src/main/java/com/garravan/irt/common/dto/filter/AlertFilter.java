/*
 * Carries paging, sorting and per-column match values for querying alerts of one organization, and
 * lists the column names allowed across four kinds of alert. The constructors hand organization
 * and paging data to the superclass and store the alert-specific values as given. wrapParams later
 * rewrites the string values in place through the inherited LIKE helper. getPossibleColumnNames
 * merges the four static column lists into one list without duplicates.
 */
package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class AlertFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(AlertFilter.class);

    /**
     * Each constant lists the column names for one kind of alert. The kinds overlap heavily, and
     * in this class the lists are read only through their union in getPossibleColumnNames.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_PRO_ALERTS = Arrays.asList(
        "ALERT_TIME",
        "RULE_TITLE",
        "INT_OBJECT",
        "MESSAGE_ID",
        "STATUS",
        "NOTIFICATIONS_STATUS",
        "ERROR_MESSAGE",
        "ALERT_TYPE",
        "GROUP_ID",
        "ID",
        "CORRELATION_ID",
        "DAY_OF_WEEK"
    );

    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_CPI_ALERTS = Arrays.asList(
        "ALERT_TIME",
        "RULE_TITLE",
        "INT_OBJECT",
        "MESSAGE_ID",
        "STATUS",
        "NOTIFICATIONS_STATUS",
        "ERROR_MESSAGE",
        "ALERT_TYPE",
        "GROUP_ID",
        "ID",
        "DAY_OF_WEEK"
    );

    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_METRIC_ALERTS = Arrays.asList(
        "ALERT_TIME",
        "RULE_TITLE",
        "STATUS",
        "NOTIFICATIONS_STATUS",
        "GROUP_ID",
        "ID",
        "DAY_OF_WEEK"
    );

    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_API_MANAGEMENT_ALERTS = Arrays.asList(
        "ALERT_TIME",
        "RULE_TITLE",
        "MESSAGE_ID",
        "STATUS",
        "NOTIFICATIONS_STATUS",
        "ERROR_MESSAGE",
        "ALERT_TYPE",
        "GROUP_ID",
        "ID",
        "CORRELATION_ID",
        "DAY_OF_WEEK"
    );

    private String rule;
    private String integrationObject;
    private String messageId;
    private String status;
    private String notificationsStatus;
    private String errorMessage;
    private String alertType;
    private String groupId;
    private String alertId;
    private String correlationId;
    /**
     * dayOfWeek is the only non-string criterion, so wrapParams leaves it out.
     */
    private Integer dayOfWeek;

    public AlertFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * sortEntities, countOfObjectsOnPage and countOfSkippedObjects go to the superclass together
     * with the organization id. The remaining arguments are stored unchanged, because LIKE
     * wrapping happens only when wrapParams is called.
     */
    public AlertFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String rule,
        String integrationObject,
        String messageId,
        String status,
        String notificationsStatus,
        String errorMessage,
        String alertType,
        String groupId,
        String alertId,
        String correlationId,
        Integer dayOfWeek
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.rule = rule;
        this.integrationObject = integrationObject;
        this.messageId = messageId;
        this.status = status;
        this.notificationsStatus = notificationsStatus;
        this.errorMessage = errorMessage;
        this.alertType = alertType;
        this.groupId = groupId;
        this.alertId = alertId;
        this.correlationId = correlationId;
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * Replaces each of the ten string criteria with the result of
     * wrapParamForLikeStatementWithIgnoringNull, which changes this filter in place. dayOfWeek
     * keeps its value.
     */
    public void wrapParams() {
        this.rule = wrapParamForLikeStatementWithIgnoringNull(rule);
        this.integrationObject = wrapParamForLikeStatementWithIgnoringNull(integrationObject);
        this.messageId = wrapParamForLikeStatementWithIgnoringNull(messageId);
        this.status = wrapParamForLikeStatementWithIgnoringNull(status);
        this.notificationsStatus = wrapParamForLikeStatementWithIgnoringNull(notificationsStatus);
        this.errorMessage = wrapParamForLikeStatementWithIgnoringNull(errorMessage);
        this.alertType = wrapParamForLikeStatementWithIgnoringNull(alertType);
        this.groupId = wrapParamForLikeStatementWithIgnoringNull(groupId);
        this.alertId = wrapParamForLikeStatementWithIgnoringNull(alertId);
        this.correlationId = wrapParamForLikeStatementWithIgnoringNull(correlationId);
    }

    public List<String> getPossibleColumnNames() {
        // The HashSet drops names shared by several lists. The PRO list already holds all 12
        // distinct names, and the CPI, metric and API-management lists add none, so the result
        // always has 12 entries.
        Set<String> possibleColumnNames = new HashSet<>();
        possibleColumnNames.addAll(POSSIBLE_COLUMN_NAMES_FOR_PRO_ALERTS);
        possibleColumnNames.addAll(POSSIBLE_COLUMN_NAMES_FOR_CPI_ALERTS);
        possibleColumnNames.addAll(POSSIBLE_COLUMN_NAMES_FOR_METRIC_ALERTS);
        possibleColumnNames.addAll(POSSIBLE_COLUMN_NAMES_FOR_API_MANAGEMENT_ALERTS);

        // The order follows HashSet iteration and matches none of the source lists. A new
        // ArrayList is returned on each call, so callers can modify it without touching the
        // constants.
        return new ArrayList<>(possibleColumnNames);
    }
}
